/*
 * Builds a chat input bar with a text field that can be swapped for a hold-to-speak label, and a
 * send button that replaces the extend button while text is present. Two collapsible panels sit
 * below it: an emoji grid and an extend menu. Construction inflates the layout, collapses both
 * panels to height zero, builds the paged emoji list and then wires the listeners. Panels open and
 * close by changing their layout height, not their visibility. The container_mode field records
 * which panel is open, so the focus, click, back and hide paths know which one to close. Sends,
 * hold-to-speak touches and extend item clicks are handed to outside listeners.
 */
package com.vellanex.sobrr.base.widget.chatinputmenu;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.nineoldandroids.animation.IntEvaluator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * chat input menu with emoji and extend panels
 *
 */
public class ChatInputMenu extends LinearLayout {

    /**
     * Pixel heights a panel's layout height is set to when open. A height of 0 means closed, and
     * the open/close methods compare against these values so they do nothing when the panel is
     * already in the target state.
     */
    public static final int CONTAINER_EMOJI_HEIGHT = (int) SobrrConstants.dpToPixels(200);
    public static final int CONTAINER_EXTEND_HEIGHT = (int) SobrrConstants.dpToPixels(120);

	/**
	 * Used only by hideKeyboard, and only when no panel is open.
	 */
	private InputMethodManager inputManager;
    protected LayoutInflater layoutInflater; 
	private Button switchInputModeButton;
    /**
     * Public, so callers can read or change the draft directly. Any change to its text goes
     * through the TextWatcher and so updates the send/extend button swap.
     */
    public EditText inputEditText;

	private ImageView extendButton;
	private ImageView emojiButton;
	private TextView sendButton;

	private TextView holdToSpeakText;

	/**
	 * Both panels are children of containerLayout and stay VISIBLE; only their layout height
	 * decides whether they show.
	 */
	private ChatEmojiconMenu emojiconMenu;
	private ChatExtendMenu chatExtendMenu;
	private FrameLayout containerLayout;

	// which panel below the input is open
	private enum CONTAINER_MODE{
        CONTAINER_CLOSE,
        CONTAINER_EMOJI,
        CONTAINER_EXTEND
    };
    private CONTAINER_MODE container_mode = CONTAINER_MODE.CONTAINER_CLOSE;

	private ChatInputMenuListener listener;
	/**
	 * When true, the emoji panel's height is animated over 300 ms instead of being set at once.
	 * The extend panel is always resized instantly.
	 */
	private boolean showEmojiAnim = false;
	/**
	 * Holds emoji strings in pages of 28. Each page ends with the marker "delete", and a short
	 * last page is padded with empty strings. Positions reported by the emoji menu index straight
	 * into this list.
	 */
	private List<String> emojiChars = new ArrayList<String>();

	public ChatInputMenu(Context context) {
		super(context);
		init(context, null);
	}

	/**
	 * Delegates to the two-argument constructor, which runs init.
	 */
	public ChatInputMenu(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}

	public ChatInputMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * Order matters here: the layout must be inflated before views are looked up, and the views
	 * must be bound before initEvent, because every listener reads these fields.
	 */
	private void init(Context context, AttributeSet attrs) {
		inputManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
        layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.widget_chat_input_menu, this);
		findViewById();
        initEvent();
	}

    /**
     * This no-argument overload binds the children of the inflated layout and builds both panels.
     * It calls View's findViewById(int) for each id.
     */
    private void findViewById() {
        switchInputModeButton = (Button) findViewById(R.id.chat_input_menu_switch_input_mode);
        // The tag is the mode flag read by the click handlers: "keyboard" means the text field is
        // showing, "other" means hold-to-speak is showing. The tag and the button background must
        // always change together.
        switchInputModeButton.setTag("keyboard");
        switchInputModeButton.setBackgroundResource(R.drawable.chat_input_menu_audio);

        inputEditText = (EditText) findViewById(R.id.chat_input_menu_edit_text);
        inputEditText.clearFocus();

        holdToSpeakText = (TextView) findViewById(R.id.chat_input_menu_hold_text);


        emojiButton = (ImageView) findViewById(R.id.chat_input_menu_emoji_button);
		extendButton = (ImageView) findViewById(R.id.chat_input_menu_extend_button);
		sendButton = (TextView) findViewById(R.id.chat_input_menu_send_button);

		containerLayout = (FrameLayout) findViewById(R.id.chat_input_menu_extend_container);

		// Each panel is added to the container before its height is set. addView gives the child
		// default layout params, so getLayoutParams is non-null on the next line.
		emojiconMenu = new ChatEmojiconMenu(getContext());
		emojiconMenu.setVisibility(View.VISIBLE);
		containerLayout.addView(emojiconMenu);
		emojiconMenu.getLayoutParams().height = 0;

		chatExtendMenu = new ChatExtendMenu(getContext());
		chatExtendMenu.setVisibility(View.VISIBLE);
		containerLayout.addView(chatExtendMenu);
		chatExtendMenu.getLayoutParams().height = 0;

        //fill arraylist with emojis

        emojiChars.add("\ud83d\ude04");		// Smile       0x1F604
        emojiChars.add("\ud83d\ude03");		// Smiley      0x1F603
        emojiChars.add("\ud83d\ude00");
        emojiChars.add("\ud83d\ude0a");
        emojiChars.add("\u263a");
        emojiChars.add("\ud83d\ude09");
        emojiChars.add("\ud83d\ude0d");
        emojiChars.add("\ud83d\ude18");
        emojiChars.add("\ud83d\ude1a");
        emojiChars.add("\ud83d\ude17");
        emojiChars.add("\ud83d\ude19");
        emojiChars.add("\ud83d\ude1c");
        emojiChars.add("\ud83d\ude1d");
        emojiChars.add("\ud83d\ude1b");
        emojiChars.add("\ud83d\ude33");
        emojiChars.add("\ud83d\ude01");
        emojiChars.add("\ud83d\ude14");
        emojiChars.add("\ud83d\ude0c");
        emojiChars.add("\ud83d\ude12");
        emojiChars.add("\ud83d\ude1e");
        emojiChars.add("\ud83d\ude23");
        emojiChars.add("\ud83d\ude22");
        emojiChars.add("\ud83d\ude02");
        emojiChars.add("\ud83d\ude2d");
        emojiChars.add("\ud83d\ude2a");
        emojiChars.add("\ud83d\ude25");
        emojiChars.add("\ud83d\ude30");
        emojiChars.add("\ud83d\ude05");
        emojiChars.add("\ud83d\ude13");		// Cold Sweat     0x1F613
        emojiChars.add("\ud83d\ude29");		// Weary          0x1F629
        emojiChars.add("\ud83d\ude2b");
        emojiChars.add("\ud83d\ude28");
        emojiChars.add("\ud83d\ude31");
        emojiChars.add("\ud83d\ude20");
        emojiChars.add("\ud83d\ude21");
        emojiChars.add("\ud83d\ude24");
        emojiChars.add("\ud83d\ude16");
        emojiChars.add("\ud83d\ude06");
        emojiChars.add("\ud83d\ude0b");
        emojiChars.add("\ud83d\ude37");
        emojiChars.add("\ud83d\ude0e");		// Sunglasses    0x1F60E
        emojiChars.add("\ud83d\ude34");
        emojiChars.add("\ud83d\ude35");
        emojiChars.add("\ud83d\ude32");
        emojiChars.add("\ud83d\ude1f");
        emojiChars.add("\ud83d\ude26");
        emojiChars.add("\ud83d\ude27");
        emojiChars.add("\ud83d\ude08");
        emojiChars.add("\ud83d\udc7f");
        emojiChars.add("\ud83d\ude2e");
        emojiChars.add("\ud83d\ude2c");
        emojiChars.add("\ud83d\ude10");
        emojiChars.add("\ud83d\ude15");
        emojiChars.add("\ud83d\ude2f");
        emojiChars.add("\ud83d\ude36");
        emojiChars.add("\ud83d\ude07");
        emojiChars.add("\ud83d\ude0f");
        emojiChars.add("\ud83d\ude11");
        emojiChars.add("\ud83d\udc72");
        emojiChars.add("\ud83d\udc73");
        emojiChars.add("\ud83d\udc6e");
        emojiChars.add("\ud83d\udc77");
        emojiChars.add("\ud83d\udc82");
        emojiChars.add("\ud83d\udc76");
        emojiChars.add("\ud83d\udc66");
        emojiChars.add("\ud83d\udc67");
        emojiChars.add("\ud83d\udc68");
        emojiChars.add("\ud83d\udc69");
        emojiChars.add("\ud83d\udc74");
        emojiChars.add("\ud83d\udc75");		// Older Woman     0x1F475
        emojiChars.add("\ud83d\udc71");
        emojiChars.add("\ud83d\udc7c");
        emojiChars.add("\ud83d\udc78");
        emojiChars.add("\ud83d\ude3a");
        emojiChars.add("\ud83d\ude38");
        emojiChars.add("\ud83d\ude3b");
        emojiChars.add("\ud83d\ude3d");
        emojiChars.add("\ud83d\ude3c");
        emojiChars.add("\ud83d\ude40");
        emojiChars.add("\ud83d\ude3f");
        emojiChars.add("\ud83d\ude39");
        emojiChars.add("\ud83d\ude3e");
        emojiChars.add("\ud83d\udc79");
        emojiChars.add("\ud83d\udc7a");
        emojiChars.add("\ud83d\ude48");
        emojiChars.add("\ud83d\ude49");
        emojiChars.add("\ud83d\ude4a");
        emojiChars.add("\ud83d\udc80");
        emojiChars.add("\ud83d\udc7d");
        emojiChars.add("\ud83d\udca9");
        emojiChars.add("\ud83d\udd25");
        emojiChars.add("\u2728");
        emojiChars.add("\ud83c\udf1f");
        emojiChars.add("\ud83d\udcab");
        emojiChars.add("\ud83d\udca5");
        emojiChars.add("\ud83d\udca2");
        emojiChars.add("\ud83d\udca6");
        emojiChars.add("\ud83d\udca7");
        emojiChars.add("\ud83d\udca4");
        emojiChars.add("\ud83d\udca8");
        emojiChars.add("\ud83d\udc42");
        emojiChars.add("\ud83d\udc40");
        emojiChars.add("\ud83d\udc43");
        emojiChars.add("\ud83d\udc45");
        emojiChars.add("\ud83d\udc44");
        emojiChars.add("\ud83d\udc4d");
        emojiChars.add("\ud83d\udc4e");
        emojiChars.add("\ud83d\udc4c");
        emojiChars.add("\ud83d\udc4a");
        emojiChars.add("\u270a");
        emojiChars.add("\u270c");
        emojiChars.add("\ud83d\udc4b");
        emojiChars.add("\u270b");
        emojiChars.add("\ud83d\udc50");
        emojiChars.add("\ud83d\udc46");
        emojiChars.add("\ud83d\udc47");
        emojiChars.add("\ud83d\udc49");
        emojiChars.add("\ud83d\udc48");
        emojiChars.add("\ud83d\ude4c");
        emojiChars.add("\ud83d\ude4f");
        emojiChars.add("\u261d");
        emojiChars.add("\ud83d\udc4f");
        emojiChars.add("\ud83d\udcaa");		// Muscle   0x1F4AA
        emojiChars.add("\ud83d\udeb6");
        emojiChars.add("\ud83c\udfc3");
        emojiChars.add("\ud83d\udc83");
        emojiChars.add("\ud83d\udc6b");
        emojiChars.add("\ud83d\udc6a");
        emojiChars.add("\ud83d\udc6c");
        emojiChars.add("\ud83d\udc6d");
        emojiChars.add("\ud83d\udc8f");
        emojiChars.add("\ud83d\udc91");
        emojiChars.add("\ud83d\udc6f");
        emojiChars.add("\ud83d\ude46");
        emojiChars.add("\ud83d\ude45");
        emojiChars.add("\ud83d\udc81");
        emojiChars.add("\ud83d\ude4b");
        emojiChars.add("\ud83d\udc86");
        emojiChars.add("\ud83d\udc87");
        emojiChars.add("\ud83d\udc85");
        emojiChars.add("\ud83d\udc70");
        emojiChars.add("\ud83d\ude4e");
        emojiChars.add("\ud83d\ude4d");
        emojiChars.add("\ud83d\ude47");
        emojiChars.add("\ud83c\udfa9");
        emojiChars.add("\ud83d\udc51");
        emojiChars.add("\ud83d\udc52");
        emojiChars.add("\ud83d\udc5f");
        emojiChars.add("\ud83d\udc5e");
        emojiChars.add("\ud83d\udc61");
        emojiChars.add("\ud83d\udc60");
        emojiChars.add("\ud83d\udc62");
        emojiChars.add("\ud83d\udc55");
        emojiChars.add("\ud83d\udc54");
        emojiChars.add("\ud83d\udc5a");
        emojiChars.add("\ud83d\udc57");
        emojiChars.add("\ud83c\udfbd");
        emojiChars.add("\ud83d\udc56");
        emojiChars.add("\ud83d\udc58");
        emojiChars.add("\ud83d\udc59");
        emojiChars.add("\ud83d\udcbc");
        emojiChars.add("\ud83d\udc5c");
        emojiChars.add("\ud83d\udc5d");
        emojiChars.add("\ud83d\udc5b");
        emojiChars.add("\ud83d\udc53");
        emojiChars.add("\ud83c\udf80");
        emojiChars.add("\ud83c\udf02");
        emojiChars.add("\ud83d\udc84");
        emojiChars.add("\ud83d\udc9b");
        emojiChars.add("\ud83d\udc99");
        emojiChars.add("\ud83d\udc9c");
        emojiChars.add("\ud83d\udc9a");
        emojiChars.add("\u2764");
        emojiChars.add("\ud83d\udc94");
        emojiChars.add("\ud83d\udc97");
        emojiChars.add("\ud83d\udc93");
        emojiChars.add("\ud83d\udc95");
        emojiChars.add("\ud83d\udc96");
        emojiChars.add("\ud83d\udc9e");
        emojiChars.add("\ud83d\udc98");
        emojiChars.add("\ud83d\udc8c");
        emojiChars.add("\ud83d\udc8b");
        emojiChars.add("\ud83d\udc8d");
        emojiChars.add("\ud83d\udc8e");
        emojiChars.add("\ud83d\udc64");
        emojiChars.add("\ud83d\udc65");
        emojiChars.add("\ud83d\udcac");
        emojiChars.add("\ud83d\udc63");
        emojiChars.add("\ud83d\udcad");

        // Add delete symbol to the end of each page of 28

        for(int i = 0; i < emojiChars.size()/28; i++ ) {
            emojiChars.add((i+1)*28-1, "delete");
        }
        // fill the array list to the end of the page
        while (emojiChars.size()%28 != 0) {
            emojiChars.add("");
        }

        // And replace the last blank with delete
        emojiChars.remove(emojiChars.size()-1);
        emojiChars.add("delete");


		// The emoji menu gets this same list, so the position it reports in onEmojiClick lines up
		// with emojiChars.
		emojiconMenu.init(emojiChars);
        chatExtendMenu.init();
	}

    private void initEvent() {

        // Toggles between text entry and hold-to-speak, using the tag as the current mode.
        switchInputModeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // If a panel is open this closes it; otherwise it hides the soft keyboard.
                hideKeyboard();
                if(switchInputModeButton.getTag().toString().equals("other")) {
                    switchInputModeButton.setTag("keyboard");
                    switchInputModeButton.setBackgroundResource(R.drawable.chat_input_menu_audio);
                    // When switching back to text, the setText call below fires the TextWatcher.
                    // That recomputes the send/extend buttons from the current draft, replacing
                    // the forced state set by the other branch.
                    inputEditText.setVisibility(View.VISIBLE);
                    holdToSpeakText.setVisibility(View.INVISIBLE);
                    // set edit content and move cursor to the end
                    inputEditText.setText(inputEditText.getText().toString());
                    inputEditText.setSelection(inputEditText.getText().toString().length());
                } else {
                    switchInputModeButton.setTag("other");
                    switchInputModeButton.setBackgroundResource(R.drawable.chat_input_menu_keyboard);
                    inputEditText.setVisibility(View.INVISIBLE);
                    holdToSpeakText.setVisibility(View.VISIBLE);
                    // In hold-to-speak mode the extend button is shown and send is hidden, even if
                    // the field still holds text.
                    extendButton.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.GONE);
                }
            }
        });


        inputEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus collapses whichever panel is open, so a panel and the keyboard are
                // not meant to show together.
                if (hasFocus) {
                    // make sure to hide the emoji and extend menu
                    if (container_mode == CONTAINER_MODE.CONTAINER_EMOJI) {
                        closeEmoji();
                    } else if (container_mode == CONTAINER_MODE.CONTAINER_EXTEND) {
                        closeExtend();
                    }
                    container_mode = CONTAINER_MODE.CONTAINER_CLOSE;
                }
            }
        });


        // Handles taps while the field already has focus; no focus change fires then, so the focus
        // listener would not close the panel.
        inputEditText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (container_mode == CONTAINER_MODE.CONTAINER_EMOJI) {
                    closeEmoji();
                } else if (container_mode == CONTAINER_MODE.CONTAINER_EXTEND) {
                    closeExtend();
                }
                container_mode = CONTAINER_MODE.CONTAINER_CLOSE;
            }
        });


        inputEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, typing "a" shows send and hides extend; deleting back to empty
                // reverses the swap. The same happens when the text is cleared after a send.
                if(!TextUtils.isEmpty(s)){
                    extendButton.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                }else{
                    extendButton.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.GONE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void afterTextChanged(Editable s) {}
        });


        holdToSpeakText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Without a listener the touch is left unconsumed by returning false. Otherwise
                // the listener's result is returned to the view system.
                return listener != null ? listener.onPressToSpeakBtnTouch(v, event) : false;
            }
        });


        emojiButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The mode is reset to CLOSE before hideKeyboard so that hideKeyboard takes its
                // keyboard-hiding branch instead of only closing a panel. For example, with the
                // extend panel open, the soft input is hidden here, and the extend panel keeps its
                // height until the delayed task calls closeExtend.
                if (container_mode != CONTAINER_MODE.CONTAINER_EMOJI) {
                    container_mode = CONTAINER_MODE.CONTAINER_CLOSE;

                    hideKeyboard();

                    // Opening a panel forces the bar back to text mode, using the same steps as
                    // the switch button.
                    if(switchInputModeButton.getTag().toString().equals("other")) {
                        switchInputModeButton.setTag("keyboard");
                        switchInputModeButton.setBackgroundResource(R.drawable.chat_input_menu_audio);
                        inputEditText.setVisibility(View.VISIBLE);
                        holdToSpeakText.setVisibility(View.INVISIBLE);
                        // set edit content and move cursor to the end
                        inputEditText.setText(inputEditText.getText().toString());
                        inputEditText.setSelection(inputEditText.getText().toString().length());
                    }


                    // The Handler posts to the calling thread's looper. About 200 ms later the
                    // mode becomes EMOJI, the emoji panel opens and the extend panel closes. Until
                    // then the mode stays CLOSE, so another tap in that window posts a second
                    // task.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            container_mode = CONTAINER_MODE.CONTAINER_EMOJI;
                            openEmoji();
                            closeExtend();
                        }
                    }, 200);

                } else {
                    // A second tap while the emoji panel is open just collapses it and leaves the
                    // keyboard alone.
                    container_mode = CONTAINER_MODE.CONTAINER_CLOSE;
                    closeEmoji();

                }
            }
        });


        extendButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Mirrors the emoji button: reset the mode, hide the keyboard, leave voice mode,
                // then open the extend panel 200 ms later and close the emoji panel.
                if (container_mode != CONTAINER_MODE.CONTAINER_EXTEND) {
                    container_mode = CONTAINER_MODE.CONTAINER_CLOSE;

                    hideKeyboard();


                    if(switchInputModeButton.getTag().toString().equals("other")) {
                        switchInputModeButton.setTag("keyboard");
                        switchInputModeButton.setBackgroundResource(R.drawable.chat_input_menu_audio);
                        inputEditText.setVisibility(View.VISIBLE);
                        holdToSpeakText.setVisibility(View.INVISIBLE);
                        // set edit content and move cursor to the end
                        inputEditText.setText(inputEditText.getText().toString());
                        inputEditText.setSelection(inputEditText.getText().toString().length());
                    }

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            container_mode = CONTAINER_MODE.CONTAINER_EXTEND;
                            openExtend();
                            closeEmoji();
                        }
                    }, 200);

                } else {
                    container_mode = CONTAINER_MODE.CONTAINER_CLOSE;
                    closeExtend();
                }
            }
        });

        sendButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no listener set, nothing happens and the draft is kept.
                if(listener != null){
					String message = inputEditText.getText().toString();
					// The field is cleared before the callback, and the TextWatcher swaps the send
					// button back to extend. The listener receives the text as read before
					// clearing.
					inputEditText.setText("");
					listener.onSendMessage(message);
                }
            }
        });


        emojiconMenu.setOnEmojiClickListener(new ChatEmojiconMenu.OnEmojiClickListener() {
            @Override
            public void onEmojiClick(int position) {

                // The position must fall within emojiChars. It may point at a "delete" marker or
                // an empty padding string as well as an emoji.
                String value = emojiChars.get(position);
                if(value.equals("delete")){
                    // Only a key-down DEL event is dispatched, flagged as coming from the soft
                    // keyboard, so the EditText handles it the way it handles a keyboard
                    // backspace.
                    KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                            KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                    inputEditText.dispatchKeyEvent(event);
                }else if(!TextUtils.isEmpty(value)){
					int start = inputEditText.getSelectionStart();
					Editable editable = inputEditText.getEditableText();
					// A negative start (no cursor) or a start at or past the end appends instead.
					// For example, with text "ab" and the cursor at 1, the emoji is inserted
					// between "a" and "b".
					if (start < 0 || start >= editable.length()) {
						editable.append(value);
					} else {
						editable.insert(start, value);
                    }
                }
            }
        });
    }

    /**
     * Despite its name, this only closes the open panel when one is open and resets the mode to
     * CLOSE. It hides the soft keyboard only when no panel is open.
     */
    public void hideKeyboard() {
        if(container_mode == CONTAINER_MODE.CONTAINER_EMOJI){
            closeEmoji();
            container_mode = CONTAINER_MODE.CONTAINER_CLOSE;
        }else if(container_mode == CONTAINER_MODE.CONTAINER_EXTEND){
            closeExtend();
            container_mode = CONTAINER_MODE.CONTAINER_CLOSE;
        }else {
            inputManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     *
     * @return true if neither the emoji nor the extend panel was open; otherwise closes it and returns false
     */
    public boolean onBackPressed() {
        if (container_mode == CONTAINER_MODE.CONTAINER_EMOJI) {
            closeEmoji();
            container_mode = CONTAINER_MODE.CONTAINER_CLOSE;
            return false;
        } else if (container_mode == CONTAINER_MODE.CONTAINER_EXTEND) {
            closeExtend();
            container_mode = CONTAINER_MODE.CONTAINER_CLOSE;
            return false;
        } else {
            // Because the mode is reset when a panel is closed, the next back press after that
            // returns true.
            return true;
        }
    }

    /**
     * Forwards to the extend menu; the item's listener is attached there, not in this class.
     */
    public void registerExtendMenuItem(int nameRes, int drawableRes, int itemId, ChatExtendMenu.ChatExtendMenuItemClickListener listener){
        chatExtendMenu.registerMenuItem(nameRes, drawableRes, itemId, listener);
    }


    public void setChatInputMenuListener(ChatInputMenuListener listener){
        this.listener = listener;
    }

    /**
     * Does nothing if the emoji panel is already at full height. Otherwise the height is set at
     * once, or animated when showEmojiAnim is true.
     */
    private void openEmoji() {
        if (emojiconMenu.getLayoutParams().height != CONTAINER_EMOJI_HEIGHT) {
            if(!showEmojiAnim){
                emojiconMenu.getLayoutParams().height = CONTAINER_EMOJI_HEIGHT;
                emojiconMenu.requestLayout();
            }else{
                // The animator runs from 1 to 100, and each value divided by 100 is the fraction
                // of the height. For example, 50 gives 0.5, so the height is half of
                // CONTAINER_EMOJI_HEIGHT. The first frame is already 1% open.
                ValueAnimator valueAnimator = ValueAnimator.ofInt(1, 100);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    private IntEvaluator mEvaluator = new IntEvaluator();
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        int currentValue = (Integer) animator.getAnimatedValue();
                        float fraction = currentValue / 100f;
                        emojiconMenu.getLayoutParams().height = mEvaluator.evaluate(fraction, 0, CONTAINER_EMOJI_HEIGHT);
                        emojiconMenu.requestLayout();
                    }
                });
                valueAnimator.setDuration(300).start();
            }
        }
    }

    /**
     * The reverse of openEmoji. It skips work at height 0; when animating, it evaluates from full
     * height down to 0, so a value of 100 leaves the height at 0.
     */
    private void closeEmoji() {
        if (emojiconMenu.getLayoutParams().height != 0) {
            if(!showEmojiAnim){
                emojiconMenu.getLayoutParams().height = 0;
                emojiconMenu.requestLayout();
            }else{
                ValueAnimator valueAnimator = ValueAnimator.ofInt(1, 100);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    private IntEvaluator mEvaluator = new IntEvaluator();
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        int currentValue = (Integer) animator.getAnimatedValue();
                        float fraction = currentValue / 100f;
                        emojiconMenu.getLayoutParams().height = mEvaluator.evaluate(fraction, CONTAINER_EMOJI_HEIGHT, 0);
                        emojiconMenu.requestLayout();
                    }
                });
                valueAnimator.setDuration(300).start();
            }
        }
    }

    /**
     * The extend panel is always resized in a single step, with no animation path.
     */
    private void openExtend() {
        if (chatExtendMenu.getLayoutParams().height != CONTAINER_EXTEND_HEIGHT) {
            chatExtendMenu.getLayoutParams().height = CONTAINER_EXTEND_HEIGHT;
            chatExtendMenu.requestLayout();
        }
    }

    /**
     * Safe to call while the panel is already closed; the height check makes the call do nothing
     * then.
     */
    private void closeExtend() {
        if (chatExtendMenu.getLayoutParams().height != 0) {
            chatExtendMenu.getLayoutParams().height = 0;
            chatExtendMenu.requestLayout();
        }
    }

    /**
     * The callbacks are supplied by the host. onPressToSpeakBtnTouch's return value becomes the
     * hold-to-speak touch result, and onSendMessage is called only from the send button.
     */
    public interface ChatInputMenuListener {
        void onBigExpressionClicked(Emojicon emojicon);
        boolean onPressToSpeakBtnTouch(View v, MotionEvent event);
        void onSendMessage(String content);
    }

}
