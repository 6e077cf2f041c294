/*
 * Screen for composing a vibe from a chosen photo or recorded video, with optional text, hashtags
 * and @-mentioned members. The user either posts it publicly or sends it to picked friends. The
 * radio group switches between those modes and restyles the action bar's right-hand text, whose
 * click either collapses the friend picker or builds a Vibing and hands it to the VibeController
 * singleton. Hashtag and member picks come back from child activities as sticky EventBus events,
 * registered in onStart and unregistered in onStop. The friend picker is an EditText of "name; "
 * entries kept in step with the adapter's shareFriendList. It slides up over the preview through
 * showOrHideChangeFriend.
 */
package com.vellanex.sobrr.base.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.adapter.ComposeFeedListAdapter;
import com.vellanex.sobrr.base.adapter.HashTagListAdapter;
import com.vellanex.sobrr.base.component.Vibing;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.controller.VibeController;
import com.vellanex.sobrr.base.enums.FriendshipType;
import com.vellanex.sobrr.base.enums.GoogleAnalyticsTrackerCategory;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.event.SelectHashTagEvent;
import com.vellanex.sobrr.base.event.SelectMemberEvent;
import com.vellanex.sobrr.base.util.BitmapUtil;
import com.vellanex.sobrr.base.util.CustomTypefaceSpan;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;
import com.vellanex.sobrr.base.widget.RadioButtonCenter;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Child classes can override shareToSocialMedia, which runs when the controller's listener reports
 * an image URL and feed link after posting.
 */
public class ComposeFeedActivity extends SobrrBasicActivity {

    protected ToggleButton socialShareButton;

    /**
     * Image sent with the vibe: the photo scaled to 1080x1080, or the first grabbed video frame,
     * which is not cropped even though the preview shows a square crop.
     */
    protected Bitmap chosenBitmap;
    protected EditText composeFeedEditText;
    protected ProgressDialog progressDialog;
    protected VibeController vibeController;
    /**
     * Remote ids of members picked through SelectMemberActivity, in pick order. It is copied into
     * each Vibing so later picks do not change a vibe already handed over.
     */
    protected ArrayList<Long> taggedMembers = new ArrayList<>();
    protected boolean firstLogin = false;
    LinearLayout rootLayout;
    RadioGroup radioGroup;
    RadioButtonCenter postVibeRadioButton;
    RadioButtonCenter shareFriendRadioButton;
    View belowPostVibeButtonView;
    View belowShareFriendButtonView;
    ImageView composeFeedImageView;
    ImageView videoPlayButton;
    /**
     * Read from the "type" extra. Only the exact value "video" selects the video path; null or any
     * other value is handled as a photo.
     */
    String feed_type;
    String video_url;
    String video_camera;
    ProgressBar videoComposeProgressBar;
    RelativeLayout composeFeedPreviewLayout;
    RelativeLayout touchViewLayout;
    RelativeLayout editTextRelatedLayout;
    TextView editTextCount;
    FrameLayout replaceableFrame;
    Button hashTagButton;
    Button tagPeopleButton;
    /**
     * check whether has already start select hash activity
     */
    boolean alreadyStartedSelectHash;


    LinearLayout postVibeRelatedLayout;
    ListView hashTagListView;
    /**
     * Hashtags toggled on in the quick hashtag list. It is passed back to the adapter after each
     * click so checked rows match the text.
     */
    private HashSet<String> selectedTagSet = new HashSet<>();

    // start change friend list
    LinearLayout shareFriendRelatedLayout;
    EditText selectShareFriendEdit;
    ListView friendListView;
    public ToggleButton selectAllFriendButton;
    /**
     * Created in initShareFriendRelatedLayout. Its shareFriendList is the set of recipients that
     * shareVibe sends and that the picker text mirrors.
     */
    ComposeFeedListAdapter friendListAdapter;
    // end change friend list

    // animate parameter
    private boolean isShown = false;
    /**
     * Vertical offset of replaceableFrame, measured from getY on the first expand and reused as
     * the slide distance after that.
     */
    private float animHeight = 0;
    /**
     * Natural height of replaceableFrame, recorded once after the first layout pass. Collapsing
     * restores this height.
     */
    private int frameHeight = 0;

    /**
     * The init calls need this order: views are looked up first, and the friend adapter is built
     * after the edit-text watchers. This is fine because those watchers only use it once the user
     * types.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarIcon(R.drawable.exit_icon);
        setActionBarTitle(SobrrConstants.getSobrrString(R.string.new_vibing));
        setContentView(R.layout.compose_feed_view);

        // Video extras are read before initFeedVideoImage because that method needs video_url as
        // its data source.
        feed_type = getIntent().getStringExtra("type");
        initContentView();
        initRadioGroup();
        initComposeFeedEditText();

        initPostVibeRelatedLayout();
        initShareFriendRelatedLayout();
        if (feed_type != null && feed_type.equals("video")) {
            video_url = getIntent().getStringExtra("video_url");
            video_camera = getIntent().getStringExtra("video_camera");
            initFeedVideoImage();
            composeVideo();
        } else {
            initFeedImage();
        }
        firstLogin = SobrrSharedPreferences.getFirstLoginToShowShareNotice();
    }

    @Override
    public void onStart() {
        super.onStart();
        initTracker();
        // Sticky registration delivers any SelectMemberEvent or SelectHashTagEvent posted while a
        // child picker was in front as soon as this screen starts again.
        EventBus.getDefault().registerSticky(this);

        // The hashtag and tag-people buttons are disabled when they launch a picker and re-enabled
        // here when the screen returns. This blocks a second launch while the first is starting.
        hashTagButton.setEnabled(true);
        tagPeopleButton.setEnabled(true);
    }

    @Override
    public void onStop() {
        SobrrActionUtil.getSobrrAppInstance().setPageNameIntoTracker(null);
        // Unregistering in onStop pairs with registerSticky in onStart, so events are only handled
        // while the screen is visible.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing zero for both animations makes the screen close with no transition.
        overridePendingTransition(0, 0);
    }

    private void initContentView() {
        rootLayout = (LinearLayout) findViewById(R.id.compose_feed_root_layout);
        // Returning true consumes touches that reach the root layout itself rather than one of its
        // children.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        radioGroup = (RadioGroup) findViewById(R.id.compose_feed_radio_group);
        postVibeRadioButton = (RadioButtonCenter) findViewById(R.id.post_vibe_radio_button);
        shareFriendRadioButton = (RadioButtonCenter) findViewById(R.id.share_friend_radio_button);

        belowPostVibeButtonView = findViewById(R.id.below_post_vibe_button_view);
        belowShareFriendButtonView = findViewById(R.id.below_share_friend_button_view);

        composeFeedImageView = (ImageView) findViewById(R.id.compose_feed_image_view);
        composeFeedPreviewLayout = (RelativeLayout) findViewById(R.id.compose_feed_preview_layout);

        videoPlayButton = (ImageView) findViewById(R.id.video_play_btn);
        videoComposeProgressBar = (ProgressBar) findViewById(R.id.video_compose_progressbar);

        composeFeedEditText = (EditText) findViewById(R.id.compose_feed_edit_text);
        touchViewLayout = (RelativeLayout) findViewById(R.id.activity_compose_feed_view_touchview);
        editTextCount = (TextView) findViewById(R.id.compose_feed_text_count);
        editTextRelatedLayout = (RelativeLayout) findViewById(R.id.edit_text_related_layout);
        replaceableFrame = (FrameLayout) findViewById(R.id.compose_feed_replaceable_frame);

        postVibeRelatedLayout = (LinearLayout) findViewById(R.id.post_vibe_related_layout);
        hashTagListView = (ListView) findViewById(R.id.hash_tag_list);

        shareFriendRelatedLayout = (LinearLayout) findViewById(R.id.share_friend_related_layout);
        selectShareFriendEdit = (EditText) findViewById(R.id.compose_feed_share_friend_edit);
        selectShareFriendEdit.setTypeface(FontUtil.getLightTypeFace());
        friendListView = (ListView) findViewById(R.id.friend_list);
        hashTagButton = (Button) findViewById(R.id.compose_feed_hashtag_button);
        tagPeopleButton = (Button) findViewById(R.id.compose_feed_tag_people_button);

        hashTagButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSelectHashTagActivity();
            }
        });

        tagPeopleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSelectCrewActivity();
            }
        });

        socialShareButton = (ToggleButton) findViewById(R.id.social_share_button);
        selectAllFriendButton = (ToggleButton) findViewById(R.id.share_friend_select_all_button);
        selectAllFriendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectAllFriends(selectAllFriendButton.isChecked());
            }
        });

        // Tapping the friend field shows the keyboard explicitly, because showCursorHideKeyBoard
        // stops it from opening on focus. It expands the picker only if it is not already up.
        selectShareFriendEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SobrrConstants.showKeyBoard(selectShareFriendEdit);
                if (!isShown) {
                    showOrHideChangeFriend(true);
                }
            }
        });

        selectShareFriendEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showOrHideChangeFriend(true);
                }
            }
        });

        // Keeps the cursor in the friend field but stops the soft keyboard from popping up just
        // because the field gains focus.
        showCursorHideKeyBoard(this, selectShareFriendEdit);

        // get frame height
        ViewTreeObserver vto = replaceableFrame.getViewTreeObserver();
        // Runs once after the first layout. The listener removes itself before reading the height,
        // so frameHeight holds the unexpanded size and later resizes do not overwrite it.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                replaceableFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                frameHeight = replaceableFrame.getHeight();
            }
        });

        // Any touch on this overlay dismisses the keyboard and is consumed.
        touchViewLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                SobrrConstants.hideKeyBoard(v);
                return true;
            }
        });
    }

    private void initRadioGroup() {
        actionBarRightText.setVisibility(View.VISIBLE);
        postVibeRadioButton.setTypeface(FontUtil.getRegularTypeFace());
        shareFriendRadioButton.setTypeface(FontUtil.getRegularTypeFace());

        // The selected mode swaps the action text (post/send), the highlighted button and thicker
        // underline (3dp against 2dp), and which of the two related layouts is visible. INVISIBLE
        // keeps the hidden one's space reserved.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == R.id.post_vibe_radio_button) {
                    actionBarRightText.setText(SobrrConstants.getSobrrString(R.string.post));
                    postVibeRadioButton.setTextColor(getResources().getColor(R.color.theme));
                    postVibeRadioButton.setBackgroundColor(SobrrConstants.getSobrrColor(R.color.light_gray));
                    belowPostVibeButtonView.setBackgroundColor(getResources().getColor(R.color.theme));
                    belowPostVibeButtonView.getLayoutParams().height = (int) SobrrConstants.dpToPixels(3);

                    shareFriendRadioButton.setTextColor(getResources().getColor(R.color.gray_gold));
                    shareFriendRadioButton.setBackgroundColor(SobrrConstants.getSobrrColor(R.color.transparent));
                    belowShareFriendButtonView.setBackgroundColor(getResources().getColor(R.color.transparent_with_very_light_gray));
                    belowShareFriendButtonView.getLayoutParams().height = (int) SobrrConstants.dpToPixels(2);
                    postVibeRelatedLayout.setVisibility(View.VISIBLE);
                    shareFriendRelatedLayout.setVisibility(View.INVISIBLE);
                } else {
                    actionBarRightText.setText(SobrrConstants.getSobrrString(R.string.send));
                    shareFriendRadioButton.setTextColor(getResources().getColor(R.color.theme));
                    shareFriendRadioButton.setBackgroundColor(SobrrConstants.getSobrrColor(R.color.light_gray));
                    belowShareFriendButtonView.setBackgroundColor(getResources().getColor(R.color.theme));
                    belowShareFriendButtonView.getLayoutParams().height = (int) SobrrConstants.dpToPixels(3);

                    postVibeRadioButton.setTextColor(getResources().getColor(R.color.gray_gold));
                    postVibeRadioButton.setBackgroundColor(SobrrConstants.getSobrrColor(R.color.transparent));
                    belowPostVibeButtonView.setBackgroundColor(getResources().getColor(R.color.transparent_with_very_light_gray));
                    belowPostVibeButtonView.getLayoutParams().height = (int) SobrrConstants.dpToPixels(2);
                    postVibeRelatedLayout.setVisibility(View.INVISIBLE);
                    shareFriendRelatedLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // Checking here fires the listener just set, so the post-vibe styling is applied on start.
        // The listener must be attached before this call.
        radioGroup.check(R.id.post_vibe_radio_button);

        actionBarRightText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // While the friend picker is expanded, the action text reads "confirm" and only
                // collapses the picker. Otherwise the click submits.
                if (isShown) {
                    showOrHideChangeFriend(false);
                    SobrrConstants.hideKeyBoard(selectShareFriendEdit);

                } else {
                    shareVibe();
                    SobrrConstants.hideKeyBoard(composeFeedEditText);
                }
            }
        });
    }

    private void initComposeFeedEditText() {
        SpannableString styledString = new SpannableString(
                SobrrConstants.getSobrrString(R.string.compose_vibing_hint));
        // The hint is styled light italic across its full length through a span, since a plain
        // hint string cannot carry its own typeface.
        styledString.setSpan(new CustomTypefaceSpan("", FontUtil.getLightItalicTypeFace()), 0, styledString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        composeFeedEditText.setHint(styledString);
        composeFeedEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is 1 only when a single character was inserted, so s has at least one
                // character and the substring is in range. The check looks at the last character
                // of the whole text, not the insert position.
                if (count == 1 && s.toString().substring(s.length() - 1).equals("@")) {
                    startSelectMember();
                }

                if (count == 1 && s.toString().substring(s.length() - 1).equals("#")) {
                    startSelectHashTagActivity();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows how many of 140 characters remain. For example, 12 typed characters show
                // 128.
                editTextCount.setText(String.valueOf(140 - s.length()));
            }
        });

        // Both click and touch clear the hint. The touch listener returns false so the EditText
        // still handles the touch normally.
        composeFeedEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                composeFeedEditText.setHint("");
            }
        });

        composeFeedEditText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                composeFeedEditText.setHint("");
                return false;
            }
        });

        selectShareFriendEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Only edits that replace or remove exactly one character are handled. Deleting
                // inside a "name;" entry removes that whole friend from both the text and
                // shareFriendList.
                if (count == 1) {
                    // backspace
                    if (start != 0 && start == s.length() - 1 && s.toString().endsWith(";")) {
                        // The last character is the ';' ending the final entry. For "Ann; Bob;"
                        // (start 8), sep is 3, prefix is "Ann;" and deleteOne trims to "Bob". With
                        // no earlier ';', sep is -1 and the whole entry is removed.
                        int sep = s.toString().substring(0, s.length() - 1).lastIndexOf(";");
                        String prefix = s.toString().substring(0, sep + 1);
                        String deleteOne = s.toString().substring(sep + 1, s.length() - 1);
                        deleteSelectFriend(deleteOne.trim());

                        prefix.replace(";", "; ");
                        prefix.replace("  ", " ");

                        selectShareFriendEdit.setText(prefix);
                        selectShareFriendEdit.setSelection(prefix.length());
                    } else {
                        int sep = s.toString().lastIndexOf(";");
                        // Edits at or after the last ';' are inside the name still being typed as
                        // a filter, so they are left alone.
                        if (sep <= start) return;
                        // Spaces between entries can be deleted freely without dropping a friend.
                        if (s.charAt(start) == ' ') return;
                        int prefix, postfix;
                        // Deleting an entry's ';' removes from just after the previous ';' up to
                        // this one.
                        if (s.charAt(start) == ';') {
                            prefix = s.toString().substring(0, start).lastIndexOf(";") + 1;
                            postfix = start;
                        } else {
                            // Otherwise the entry runs from after the previous ';' to the next
                            // one. In "Ann; Bob; Cy;" with start 6 ('o'), prefix is 4 and postfix
                            // is 8, deleteOne trims to "Bob", and the joined text becomes "Ann;
                            // Cy;".
                            prefix = s.toString().substring(0, start).lastIndexOf(";") + 1;
                            postfix = s.toString().substring(start + 1, s.length()).indexOf(";") + start + 1;
                        }

                        // postfix + 1 skips the ';' that closes the removed entry, so the
                        // remaining entries are joined without a stray separator.
                        String prefixString = s.toString().substring(0, prefix);
                        String postfixString = s.toString().substring(postfix + 1, s.length());
                        String deleteOne = s.toString().substring(prefix, postfix);
                        deleteSelectFriend(deleteOne.trim());

                        prefixString = prefixString + postfixString;
                        prefixString.replace(";", "; ");
                        prefixString.replace("  ", " ");
                        selectShareFriendEdit.setText(prefixString);
                        selectShareFriendEdit.setSelection(prefixString.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the text after the last ';' is used as the filter. For "Ann; Bo" the list
                // filters on "Bo".
                String allString = selectShareFriendEdit.getText().toString();
                if (s.toString().length() > 0) {
                    int index = allString.lastIndexOf(";");
                    int start = index == -1 ? 0 : index + 1;
                    String filter = allString.substring(start, allString.length()).trim();

                    friendListAdapter.getFilter().filter(filter);
                } else {
                    // An emptied field clears the filter by passing null.
                    friendListAdapter.getFilter().filter(null);
                }
            }
        });
    }

    private void initPostVibeRelatedLayout() {
        // Quick-pick hashtags come from a comma-separated preference string. Each piece becomes
        // one row in stored order.
        List<String> initialHashTags = Arrays.asList(SobrrSharedPreferences.getHashTagListString().split(","));
        final HashTagListAdapter adapter = new HashTagListAdapter(this, initialHashTags, new HashSet<String>());

        hashTagListView.setAdapter(adapter);
        hashTagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String currentText = composeFeedEditText.getText().toString();
                // A space is appended to the live text first. The removal branch below then
                // rewrites the field from the text read before that append, so the space is only
                // kept when a tag is added.
                if (currentText.length() > 0 && currentText.charAt(currentText.length() - 1) != ' ') {
                    composeFeedEditText.append(" "); //add space after last hashtag if needed
                }
                if (selectedTagSet.contains(adapter.getItem(position).toString())) {
                    //remove hashTag from edit text
                    selectedTagSet.remove(adapter.getItem(position).toString());
                    // String.replace removes every occurrence of the tag text in the feed, not
                    // only the one this list added.
                    currentText = currentText.replace(adapter.getItem(position).toString(), "");
                    composeFeedEditText.setText(currentText);

                } else {
                    selectedTagSet.add(adapter.getItem(position).toString());
                    composeFeedEditText.append(adapter.getItem(position).toString());
                }
                // The adapter is given the current selection and redrawn so each row's checked
                // state follows the toggle.
                adapter.setCheckedTagSet(selectedTagSet);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void initShareFriendRelatedLayout() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ArrayList<DBFreeMember> friendList = new ArrayList<DBFreeMember>();

        // Recent contacts come first. Temporary friends, then full friends, follow only if their
        // remote id is not already among the recent contacts.
        for (int i = 0; i < MemberController.getInstance().getRecentContacts().size(); i++) {
            friendList.add(MemberController.getInstance().getRecentContacts().valueAt(i));
        }

        for (DBFreeMember member : MemberController.getInstance().fetchMembers(FriendshipType.TEMPORARY)) {
            if (MemberController.getInstance().getRecentContacts().get(member.getRemote_id().longValue()) == null) {
                friendList.add(member);
            }
        }

        for (DBFreeMember member : MemberController.getInstance().fetchMembers(FriendshipType.IS_FRIEND)) {
            if (MemberController.getInstance().getRecentContacts().get(member.getRemote_id().longValue()) == null) {
                friendList.add(member);
            }
        }

        // The current member is moved to the end: one matching entry is removed, then it is
        // appended once.
        if (friendList.contains(MemberController.getMe())) {
            friendList.remove(MemberController.getMe());
        }
        friendList.add(MemberController.getMe());

        friendListAdapter = new ComposeFeedListAdapter(this, friendList);
        friendListView.setAdapter(friendListAdapter);
    }

    private void initFeedImage() {
        Uri selectedImageUri = getIntent().getData();

        Bitmap modifiedBitmap;
        try {
            modifiedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
                    Uri.parse("file://" + selectedImageUri.getPath()));
            // The image is forced to 1080x1080 whatever its aspect ratio, with filtering for
            // smoother scaling.
            chosenBitmap = Bitmap.createScaledBitmap(modifiedBitmap, 1080, 1080, true);
            // The source is recycled only when scaling produced a new bitmap, so the bitmap being
            // shown is never recycled.
            if (chosenBitmap != modifiedBitmap) modifiedBitmap.recycle();
            if (chosenBitmap != null) {
                composeFeedImageView.setImageBitmap(chosenBitmap);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initFeedVideoImage() {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        try {
            media.setDataSource(video_url);
            // The full frame is kept for upload. Only the preview below uses the square crop,
            // which BitmapUtil returns and which may be null.
            chosenBitmap = media.getFrameAtTime();

            Bitmap cropImg = BitmapUtil.cropBitMapToSquare(chosenBitmap, false);
            if (cropImg != null) {
                composeFeedImageView.setImageBitmap(cropImg);
            }

            // The play button appears only if frame extraction did not throw. Any failure is
            // logged and the retriever is still released in finally.
            videoPlayButton.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                media.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void composeVideo() {
        // Tapping play opens VideoPreviewActivity with the local video path under "path".
        videoPlayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ComposeFeedActivity.this, VideoPreviewActivity.class);
                intent.putExtra("path", video_url);
                startActivity(intent);
            }
        });
    }

    /**
     * Delegates check-all or uncheck-all to the adapter, driven by the toggle's new state.
     */
    private void selectAllFriends(boolean isChecked) {
        friendListAdapter.selectAll(isChecked);
    }

    /**
     * Event type 2 is sent with the intent, and onEvent(SelectMemberEvent) only acts on events
     * whose eventType is 2.
     */
    public void startSelectMember() {
        SobrrConstants.hideKeyBoard(composeFeedEditText);
        Intent intent = new Intent();
        intent.putExtra("selectMemberEventType", 2);
        intent.setClass(ComposeFeedActivity.this, SelectMemberActivity.class);
        startActivity(intent);
    }

    private void startSelectHashTagActivity() {
        SobrrConstants.hideKeyBoard(composeFeedEditText);

        Intent intent = new Intent();
        // The hashtag picker is told how many of the 140 characters are left. For example, 100
        // typed characters pass 40.
        intent.putExtra("hashTagCharLimit", 140 - composeFeedEditText.getText().length());
        intent.setClass(ComposeFeedActivity.this, SelectHashTagActivity.class);
        startActivity(intent);
    }

    public void onEvent(SelectMemberEvent event) {
        if (event.eventType == 2) {
            DBFreeMember member = event.member;
            if (member != null) {
                if (!composeFeedEditText.getHint().equals("")) {
                    composeFeedEditText.setHint("");
                }

                String feedText = composeFeedEditText.getText().toString();
                String name = member.getUsername();
                if (feedText.length() == 0) {
                    feedText += "@" + name + " ";
                } else if (feedText.length() == 1) {
                    if (feedText.charAt(feedText.length() - 1) == '@') {
                        feedText += name + " ";
                    } else {
                        feedText += " @" + name + " ";
                    }
                } else if (feedText.length() >= 2) {
                    if (feedText.charAt(feedText.length() - 1) == '@') {
                        if (feedText.charAt(feedText.length() - 2) == ' ') {
                            feedText += name + " ";
                        } else {
                            feedText = feedText.substring(0, feedText.length() - 1) + " @" + name + " ";
                        }
                    } else if (feedText.charAt(feedText.length() - 1) == ' ') {
                        feedText += "@" + name + " ";
                    } else {
                        feedText += " @" + name + " ";
                    }
                }

                composeFeedEditText.setText(feedText);
                // The member's remote id is recorded alongside the text so the post carries the
                // tag separately from the visible mention.
                taggedMembers.add(member.getRemote_id());
            }

            composeFeedEditText.requestFocus();
            composeFeedEditText.setSelection(composeFeedEditText.getText().length());
            SobrrConstants.showKeyBoard(composeFeedEditText);
            // Removing the sticky event stops registerSticky in the next onStart from delivering
            // the same pick again.
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    /**
     * A trailing '#' typed to open the picker is dropped. A tag longer than two characters is
     * appended and followed by a space. A non-null shorter tag only strips that '#'. A null tag
     * leaves the text unchanged.
     */
    public void onEvent(SelectHashTagEvent event) {
        if (event.selectedHashTag != null) {
            if (!composeFeedEditText.getHint().equals("")) {
                composeFeedEditText.setHint("");
            }

            String feedText = composeFeedEditText.getText().toString();
            if (feedText.length() == 0) {
                if (event.selectedHashTag.length() > 2) {
                    //has selected whole hashtag other than hash char
                    feedText += event.selectedHashTag;

                    if (feedText.length() > 0 && feedText.charAt(feedText.length() - 1) != ' ') {
                        feedText += " ";
                    }

                }
            } else {
                if (feedText.endsWith("#")) {
                    feedText = feedText.substring(0, feedText.length() - 1);

                }
                // A space just before the tag is trimmed first, so the tag is joined right after
                // the preceding text.
                if (event.selectedHashTag.length() > 2) {
                    //has selected whole hashtag other than hash char
                    if (feedText.length() > 0 && feedText.charAt(feedText.length() - 1) == ' ') {
                        feedText = feedText.substring(0, feedText.length() - 1);
                    }
                    feedText += event.selectedHashTag;

                    if (feedText.length() > 0 && feedText.charAt(feedText.length() - 1) != ' ') {
                        feedText += " ";
                    }

                }
            }
            composeFeedEditText.setText(feedText);
        }

        // Focus, cursor at the end and keyboard are restored even when no tag was chosen, so the
        // user can keep typing.
        composeFeedEditText.requestFocus();
        composeFeedEditText.setSelection(composeFeedEditText.getText().length());
        SobrrConstants.showKeyBoard(composeFeedEditText);
        EventBus.getDefault().removeStickyEvent(event);
        // Cleared together with removing the sticky event, once the picker's result has been
        // applied.
        alreadyStartedSelectHash = false;
    }

    private void setItemEnable(boolean enable) {
        actionBarRightText.setEnabled(enable);
    }

    private void shareVibe() {
        // The action text is disabled first so a second tap cannot submit twice. It is re-enabled
        // only on the empty-recipient error.
        setItemEnable(false);
        // Send-to-friends mode requires at least one recipient. Otherwise an error banner is shown
        // and nothing is posted.
        if (shareFriendRadioButton.isChecked() && friendListAdapter.shareFriendList.size() == 0) {
            SobrrMessageBanner.showErrorBanner(SobrrErrorType.Share_Friend_List_Empty_Error);
            setItemEnable(true);
        } else {
            Vibing vibing = new Vibing();
            vibing.type = feed_type;
            if (feed_type != null && feed_type.equals("video")) {
                vibing.fileName = video_url;
                vibing.video_camera = video_camera;
            }
            vibing.bitmap = chosenBitmap;
            vibing.postVibe = postVibeRadioButton.isChecked();
            vibing.shareFriendList = friendListAdapter.shareFriendList;
            // The recipient list is passed as the adapter's own list. The tagged ids are copied
            // into a new list.
            vibing.taggedMembers = new ArrayList<>(taggedMembers);
            vibing.feedText = composeFeedEditText.getText().toString();

            vibing.shareToSocialMedia = socialShareButton.isChecked();

            // The listener is attached to the singleton controller once per screen instance.
            // onResult clears the controller's failed vibe only on success.
            if (vibeController == null) {
                vibeController = VibeController.getInstance();
                vibeController.setVibePostListener(new VibeController.VibePostListener() {
                    @Override
                    public void postToSocialMedia(String imageUrl, String feedLink) {
                        shareToSocialMedia(imageUrl, feedLink);
                    }

                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            vibeController.clearFailedVibe();
                        }
                    }
                });
            }
            // The screen reports RESULT_OK with its launch intent and closes right after handing
            // the vibe over. It does not wait for onResult.
            vibeController.postVibe(vibing);
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        }
    }

    /* override by the child instance*/
    protected void shareToSocialMedia(String imageUrl, String feedLink) {
    }

    public void showSelectHashTagActivity() {
        hashTagButton.setEnabled(false);
        startSelectHashTagActivity();
    }

    public void showSelectCrewActivity() {
        tagPeopleButton.setEnabled(false);
        startSelectMember();
    }

    private void initTracker() {
        SobrrActionUtil.getSobrrAppInstance().setPageNameIntoTracker(SobrrConstants.getSobrrString(R.string.compose_feed_page));
    }

    /**
     * Rebuilds the friend field as "Ann; Bob; " from shareFriendList, in list order, with the
     * cursor at the end. The deletion logic in the friend watcher parses this format.
     */
    public void updateShareFriendText() {
        StringBuilder sb = new StringBuilder();
        for (DBFreeMember member : friendListAdapter.shareFriendList) {
            sb.append(member.getShowingName());
            sb.append("; ");
        }
        selectShareFriendEdit.setText(sb.toString());
        selectShareFriendEdit.setSelection(sb.length());
        friendListAdapter.notifyDataSetChanged();
        SobrrConstants.hideKeyBoard(selectShareFriendEdit);
    }

    /**
     * Using SpannableString object as menu item title
     *
     * @param item      Menu item
     * @param menuTitle Title string
     */
    private void setMenuText(MenuItem item, String menuTitle) {
        // A null item is ignored. Below Jelly Bean, when the item has a condensed title, that
        // condensed title is set to the post string whatever menuTitle is, and the styled title is
        // not applied.
        if (item != null) {
            SpannableString title = new SpannableString(menuTitle);

            title.setSpan(new CustomTypefaceSpan("", FontUtil.getRegularTypeFace()), 0, title.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (SobrrConstants.sdkVersionLowerThanJellyBean() && item.getTitleCondensed() != null) {
                item.setTitleCondensed(SobrrConstants.getSobrrString(R.string.post));
            } else {
                item.setTitle(title);
            }
        }
    }

    /**
     * Recent contacts are saved as the screen is destroyed, before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        MemberController.getInstance().saveRecentContacts();
        super.onDestroy();
    }

    /**
     * Click tracking goes straight to the app-wide tracker.
     */
    @Override
    protected void sendClickTracker(GoogleAnalyticsTrackerCategory category, GoogleAnalyticsTrackerCategory.Action action, String label) {
        SobrrActionUtil.getSobrrAppInstance().sendTracker(category, action, label);
    }

    /**
     * Expanding grows the frame by its own offset and slides it up by that same offset so it
     * covers the preview. For a frame at y 600 with height 400, it becomes 1000 tall and moves to
     * -600. Collapsing reverses this.
     */
    private void showOrHideChangeFriend(boolean isShow) {
        isShown = isShow;

        // change the layout
        ViewGroup.LayoutParams linearParams = replaceableFrame.getLayoutParams();

        // Measured only on the first call, while translationY is still 0, so getY equals the
        // resting top.
        if (animHeight == 0) {
            animHeight = replaceableFrame.getY();
        }

        ObjectAnimator animIn = null;

        if (isShow) {
            linearParams.height = (int) (animHeight + frameHeight);
            animIn = ObjectAnimator.ofFloat(replaceableFrame, "translationY", 0, -animHeight);
            animIn.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The keyboard is shown only after the slide finishes, so the field is in its
                    // final place when it opens.
                    SobrrConstants.showKeyBoard(selectShareFriendEdit);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            linearParams.height = frameHeight;
            animIn = ObjectAnimator.ofFloat(replaceableFrame, "translationY", -animHeight, 0);
        }

        // The new height must be applied before the slide starts so the expanded frame has room as
        // it moves up.
        replaceableFrame.setLayoutParams(linearParams);

        animIn.start();

        // change the title and icon
        actionBarRightText.setText(isShow ? SobrrConstants.getSobrrString(R.string.confirm) :
                SobrrConstants.getSobrrString(R.string.send));
        // While expanded, the action text reads "confirm" and the exit icon is removed (0), so the
        // right-hand text is the way to close the picker.
        setActionBarIcon(isShow ? 0 : R.drawable.exit_icon);
    }

    /**
     * Keeps a cursor in the field while suppressing the soft keyboard on focus. The keyboard is
     * then opened only by explicit showKeyBoard calls.
     */
    private void showCursorHideKeyBoard(Activity ctx, EditText inputEdit) {
        // GINGERBREAD_MR1 is API 10, so this is true from API 11 (Honeycomb) on. Older versions
        // fall back to disabling input type entirely.
        boolean isHoneycombOrAbove = android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1;
        if (!isHoneycombOrAbove) {
            inputEdit.setInputType(InputType.TYPE_NULL);
        } else {
            final Window window = ctx.getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            try {
                // keep the soft keyboard from showing when the field gets focus
                Method method = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
                // The method is found by reflection, so any failure is only logged and the
                // window-level hidden state still applies.
                method.setAccessible(true);
                method.invoke(inputEdit, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bReturn = false;
        // Back collapses an expanded friend picker instead of leaving the screen. Every other key,
        // and back while collapsed, goes to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (isShown) {
                SobrrConstants.hideKeyBoard(selectShareFriendEdit);
                showOrHideChangeFriend(false);
                bReturn = true;
            } else {
                bReturn = super.onKeyDown(keyCode, event);
            }
        } else {
            bReturn = super.onKeyDown(keyCode, event);
        }

        return bReturn;
    }

    /**
     * Removes the first recipient whose showing name equals the trimmed text. If no name matches,
     * nothing changes.
     */
    private void deleteSelectFriend(String name) {
        DBFreeMember deleteOne = null;

        for (DBFreeMember friend : friendListAdapter.shareFriendList) {
            if (friend.getShowingName().equals(name)) {
                deleteOne = friend;
                break;
            }
        }

        if (deleteOne != null) {
            friendListAdapter.shareFriendList.remove(deleteOne);
        }
    }
}
