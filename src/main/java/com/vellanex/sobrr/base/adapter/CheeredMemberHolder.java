/*
 * Holds a grid cell's avatar view, so recycled cells skip findViewById.
 */
package com.vellanex.sobrr.base.adapter;

import com.makeramen.RoundedImageView;

class CheeredMemberHolder {
    RoundedImageView avatar;
}
