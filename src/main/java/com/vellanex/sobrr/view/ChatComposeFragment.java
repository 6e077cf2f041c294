/*
 * Screen for composing a message in an existing chat thread, either text only (chatType 1) or a
 * chosen picture with an optional caption (chatType 2). chatType, chat, selectedImage and
 * fromChatList have to be set before the view is created, because onCreateView lays out the screen
 * from chatType. A text message goes straight to ApiClient; a picture first needs an upload token,
 * and sendChatMessageFrom gives outside code a way to upload selectedImage with its message. The
 * navigation drawer is locked while the screen is shown and unlocked by close and
 * returnToChatList.
 */
package com.vellanex.sobrr.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.vellanex.sobrr.MainActivity;
import com.vellanex.sobrr.R;
import com.vellanex.sobrr.util.CustomTypefaceSpan;
import com.makeramen.RoundedImageView;

import unnamed.ApiClient;
import unnamed.ChatThread;
import unnamed.FontManager;
import unnamed.ResourceUtils;
import unnamed.ChatEditTextClickListener;
import unnamed.ChatTextWatcher;
import unnamed.ChatUploadTokenCallback;
import unnamed.ChatImageUploadCallback;

public class ChatComposeFragment extends Fragment {
    @InjectView(R.id.chat_compose_backgroud_layout)
    RelativeLayout backgroudLayout;
    @InjectView(R.id.chat_compose_frame)
    FrameLayout chatComposeFrame;
    @InjectView(R.id.chat_chosen_image)
    RoundedImageView chatChosenImage;
    @InjectView(R.id.chat_cancel)
    RoundedImageView cancelButton;
    @InjectView(R.id.chat_send_button)
    Button sendButton;
    @InjectView(R.id.chat_edit_text)
    public EditText chatEditText;
    @InjectView(R.id.chat_add_text)
    public ImageView chatAddText;
    // 1 = text chat, 2 = picture chat
    public short chatType;
    public ChatThread chat;
    Bitmap selectedImage;
    int fromChatList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View expandableView = inflater.inflate(R.layout.chat_compose_view,
                null);
        ButterKnife.inject(this, expandableView);
        // Puts the send button's left edge 30dp left of the screen centre: on a 1080px screen at
        // density 3 that is 540 - 90 = 450.
        sendButton.setX(ResourceUtils.getScreenWidth() / 2F - ResourceUtils.dpToPx(30F));
        chatEditText.setOnClickListener(new ChatEditTextClickListener(this));

        chatEditText.addTextChangedListener(new ChatTextWatcher(this));
        chatAddText.setVisibility(View.INVISIBLE);
        // A text chat gets a square frame as wide as the screen, and the soft keyboard is forced
        // open on the text box.
        if (chatType == 1) {
            android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ResourceUtils.getScreenWidth(), ResourceUtils.getScreenWidth());
            chatComposeFrame.setLayoutParams(params);
            chatEditText.requestFocus();
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .toggleSoftInput(InputMethodManager.SHOW_FORCED,
                            InputMethodManager.HIDE_IMPLICIT_ONLY);

        } else if (chatType == 2) {
            // The picture frame starts 160dp left of centre: 540 - 480 = 60px on a 1080px screen
            // at density 3. y copies that x, so the frame sits as far from the top as from the
            // left.
            chatComposeFrame.setX(ResourceUtils.getScreenWidth() / 2F - ResourceUtils.dpToPx(160F));
            chatComposeFrame.setY(chatComposeFrame.getX());
            chatChosenImage.setImageBitmap(selectedImage);
            chatAddText.setVisibility(View.VISIBLE);

        }

        // Needed so onCreateOptionsMenu runs and replaces the menu with the compose menu.
        setHasOptionsMenu(true);

        return expandableView;
    }

    @OnClick(R.id.chat_cancel)
    public void close() {
        // Focus is cleared and the keyboard hidden before leaving, and the drawer is unlocked to
        // undo the lock set in onStart.
        chatEditText.clearFocus();
        ResourceUtils.hideKeyboard(chatEditText);
        getFragmentManager().d();
        ((MainActivity) getActivity()).unlockDrawer();
    }

    
    
    @OnClick(R.id.chat_send_button)
    public void send() {
        // Nothing is sent without a thread, and an empty text message is ignored and keeps the
        // screen open.
        if (chat != null) {
            if (chatType == 1) {
                if (chatEditText.getText().toString().length() > 0) {
                    ApiClient.sendChat(
                            chatEditText.getText().toString(), null, chatType,
                            chat.getId());
                    returnToChatList();
                }
            } else if (chatType == 2) {
                String thumbnailPhotoName = ResourceUtils.generateUniqueName() + ".jpeg";
                // Only the token request starts here; the screen returns to the list at once
                // without waiting for the upload.
                ApiClient.fetchUploadToken(new ChatUploadTokenCallback(this, thumbnailPhotoName));
                returnToChatList();

            }
        }
    }

    private void returnToChatList() {
        chatEditText.clearFocus();
        ResourceUtils.hideKeyboard(chatEditText);
        // fromChatList picks which named back-stack entry to pop: 0 uses "chatList_to_chatView"
        // and any other value uses "main_activity_to_chatView". POP_BACK_STACK_INCLUSIVE removes
        // that entry as well.
        if (fromChatList == 0) {
            getFragmentManager().a(
                    "chatList_to_chatView",
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            ((MainActivity) getActivity()).unlockDrawer();

        } else {
            getFragmentManager().a(
                    "main_activity_to_chatView",
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            ((MainActivity) getActivity()).unlockDrawer();

        }
    }

    public static void sendChatMessageFrom(ChatComposeFragment chatComposeFragment, String ownerId,
            String chatMessage, String chatImageUri) {

        chatComposeFragment.sendChatMessage(ownerId, chatMessage, chatImageUri);

    }

    private void sendChatMessage(String ownerId, String chatMessage, String chatImageUri) {
        // Uploads the bitmap this fragment holds, so selectedImage must still be set when this
        // runs.
        ApiClient.uploadChatImage(
                ownerId, selectedImage, chatMessage, chatImageUri, new ChatImageUploadCallback(this));
    }

    @Override
    public void onStart() {
        // The drawer is locked every time the fragment starts, which keeps it shut while
        // composing.
        super.onStart();
        ((MainActivity) getActivity()).lockDrawer();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	SpannableString s = new SpannableString(getResources().getString(R.string.new_chat));
		// The typeface span covers the whole title, from index 0 to its length.
		s.setSpan(new CustomTypefaceSpan("", FontManager.getTitleTypeface()), 0 , s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		getActivity().getActionBar().setTitle(s);
        menu.clear();
       ((MainActivity) getActivity()).lockDrawer();
        inflater.inflate(R.menu.compose_chat_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the send and home items it handles and false for any other item.
        boolean run = true;

        switch (item.getItemId()) {
        case R.id.action_send_chat:
            send();
            break;

        case android.R.id.home:
            close();
            break;

        default:
            run = false;
            break;
        }

        return run;
    }

}
