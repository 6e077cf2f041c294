package com.vellanex.sobrr.base.widget.chatinputmenu;

/**
 * A big expression (sticker) of the input menu's emoji panel. The panel holds plain emoji
 * characters only, so no big expression is ever passed on.
 */
public class Emojicon {
}
