/*
 * Lets the user write a post around a bitmap given through setBitmap, with a text box, a topic
 * picked from a list, and @mentions and hashtags chosen in picker fragments that replace this one.
 * The ChatOpenedEvent (source compose_feed) and TextInsertEvent handlers append those choices to
 * the text and bring back focus and the keyboard. Posting hands a PostCallback to
 * ApiClient.prepareUpload and closes the screen. Later steps are exposed through static wrappers:
 * publish uploads through ApiClient, and the Weibo path runs ensureAuthorized and then
 * postToWeibo, which blurs the picture and uploads it with StatusesAPI.
 */
package com.vellanex.sobrr.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v8.renderscript.RenderScript;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.vellanex.sobrr.MainActivity;
import com.vellanex.sobrr.R;
import com.vellanex.sobrr.SobrrApp;
import com.vellanex.sobrr.util.CustomTypefaceSpan;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.StatusesAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.ChatSource;
import unnamed.ChatOpenedEvent;
import unnamed.TextInsertEvent;
import unnamed.ApiClient;
import unnamed.ChatThread;
import unnamed.FontManager;
import unnamed.AppState;
import unnamed.ResourceUtils;
import unnamed.GenderPrefs;
import unnamed.TopicAdapter;
import unnamed.TokenStore;
import unnamed.ComposeTouchListener;
import unnamed.UploadCallback;
import unnamed.WeiboUploadListener;
import unnamed.ComposeTextWatcher;
import unnamed.ComposeClickListener;
import unnamed.TopicClickListener;
import unnamed.PostCallback;
import unnamed.WeiboLoginListener;
import unnamed.ComposeListener;
import unnamed.FragmentTransaction;
import unnamed.EventBus;
import unnamed.Allocation;
import unnamed.Element;
import unnamed.ScriptIntrinsicBlur;

public class ComposeFeedFragment extends Fragment implements ComposeListener
{
    //region variables

    float density;
    @InjectView(R.id.compose_feed_edit_text) public EditText composeFeedEditText;
    @InjectView(R.id.compose_feed_image_view) ImageView composeFeedImageView;
    @InjectView(R.id.compose_feed_topic_listview) ListView topicListView;
    @InjectView(R.id.compose_feed_frame) RelativeLayout composeFeedFrameLayout;
    @InjectView(R.id.compose_feed_tag_people_button) Button tagPeopleButton;
    @InjectView(R.id.compose_feed_hashtag_button) Button hashTagButton;
    @InjectView(R.id.compose_feed_text_count) public TextView editTextCount;

    /**
     * Shown only if set before onCreateView runs; publish uploads it, and blurBitmap recycles it
     * on the Weibo path.
     */
    Bitmap pendingBitmap;
    public ProgressDialog progressDialog;
    /**
     * Ids of people mentioned through the crew picker, in the order picked; this class only ever
     * adds to it.
     */
    public ArrayList<Long> mentionedUserIds = new ArrayList<Long>();

    /**
     * Goes after the localized prefix in the Weibo status text.
     */
    public String imageCaption;
    private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");

    /**
     * Saved and restored under the key pendingPublishReauthorization so it outlives recreation.
     */
    private boolean pendingPublishReauth = false;
    private boolean hasPublishPermission = false;

    public boolean isSelectingPeople = false;
    private String topic = "";

    /**
     * Read from TokenStore the first time it is needed and given to StatusesAPI when that is
     * created.
     */
    private Oauth2AccessToken accessToken;
    private StatusesAPI statusesApi;
    /**
     * Built once with this fragment and reused for every Weibo upload.
     */
    private RequestListener requestListener = new WeiboUploadListener(ComposeFeedFragment.this);

    //endregion

    public ComposeFeedFragment()
    {
        density = ResourceUtils.getDensity();
    }

    //region ComposeFeedFragment override methods

    @Override
    public void onCreate(Bundle savedstate)
    {
        super.onCreate(savedstate);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.compose_feed_view, null);
        ButterKnife.inject(this, rootView);

        composeFeedFrameLayout.setOnTouchListener(new ComposeTouchListener(this));

        //region setup edittext
        setupEditText();
        //endregion

        //region setup topic list
        setupTopicList();
        //endregion

        setHasOptionsMenu(true);

        if(pendingBitmap != null)
        {
            composeFeedImageView.setImageBitmap(pendingBitmap);
        }

        hasPublishPermission = GenderPrefs.hasPublishPermission();

        if(savedInstanceState != null)
        {
            pendingPublishReauth = savedInstanceState.getBoolean("pendingPublishReauthorization", false);
        }

        //region setup progress dialog
        setupProgressDialog();
        //endregion

        return rootView;
    }

    /**
     * Runs again each time the screen returns, including after a picker fragment is popped, which
     * is why the two buttons disabled on click are enabled again here.
     */
    @Override
    public void onStart()
    {
        ((MainActivity) this.getActivity()).lockDrawer();

        super.onStart();

        trackPage();

        EventBus.a().b(this);

        hashTagButton.setEnabled(true);
        tagPeopleButton.setEnabled(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        ((MainActivity) AppState.activity).backEnabled = true;
    }

    @Override
    public void onStop()
    {
        // Clears the screen name that trackPage set in onStart.
        SobrrApp.getInstance().setCurrentScreen(null);

        ((MainActivity) this.getActivity()).unlockDrawer();

        EventBus.a().c(this);
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("pendingPublishReauthorization", pendingPublishReauth);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        SpannableString title;

        //region set title
        title = new SpannableString(ResourceUtils.getString(R.string.new_vibing));
        title.setSpan(new CustomTypefaceSpan("", FontManager.getBoldTypeface()), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // If the action bar rejects the styled title with IllegalArgumentException, the plain
        // string is used; a NullPointerException is only logged, naming whether the activity or
        // the action bar was null.
        try
        {
            try
            {
                this.getActivity().getActionBar().setTitle(title);
            }
            catch (IllegalArgumentException e)
            {
                this.getActivity().getActionBar().setTitle(title.toString());
            }
        }
        catch (NullPointerException e)
        {
            if(this.getActivity() == null)
            {
                Log.e("action bar set title", "compose feed fragment getActivity() is null");
            }
            else if(this.getActivity().getActionBar() == null)
            {
                Log.e("action bar set title", "compose feed fragment getActionBar() is null");
            }
        }
        //endregion

        menu.clear();

        ((MainActivity) this.getActivity()).lockDrawer();

        // menu.clear above drops items added elsewhere first; getItem(0) below assumes the post
        // action is the first item in compose_feed_menu.
        inflater.inflate(R.menu.compose_feed_menu, menu);
        SpannableString postText;
        MenuItem item = menu.getItem(0);
        postText = new SpannableString(ResourceUtils.getString(R.string.post));
        postText.setSpan(new CustomTypefaceSpan("", FontManager.getBoldTypeface()), 0, postText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // When condensed titles are in use and the item already has one, the plain post string
        // replaces it; otherwise the full title gets the bold span.
        if(ResourceUtils.useCondensedTitle() && item.getTitleCondensed() != null)
        {
            item.setTitleCondensed(ResourceUtils.getString(R.string.post));
        }
        else
        {
            item.setTitle(postText);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Starts true, so only unknown ids report unhandled.
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.action_post_vibing:
                postVibing(item);
                break;
            case android.R.id.home:
                // Home closes the screen without posting.
                closeFragment();
                break;
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
    //endregion

    //region events

    public void onEvent(ChatOpenedEvent event)
    {
        ChatSource source = event.source;
        // Only compose_feed events belong here; chat_view events are for the chat list.
        if(source == ChatSource.compose_feed)
        {
            ChatThread receiver = event.receiver;
            if(receiver != null)
            {
                //region add mention to editbox

                if(!composeFeedEditText.getHint().equals(""))
                {
                    composeFeedEditText.setHint("");
                }

                Editable editable = composeFeedEditText.getText();
                // '@' is added only if the text doesn't already end with one, e.g. "hi @" plus Ann
                // gives "hi @Ann ", while "hi" gives "hi@Ann "; the receiver's id is recorded too.
                if(editable.length() == 0 || editable.charAt(editable.length() - 1) != '@')
                {
                    editable.append('@');
                }

                editable.append(receiver.getName()).append(" ");
                mentionedUserIds.add(receiver.getId());
                //endregion
            }

            //region show soft keyboard
            composeFeedEditText.requestFocus();
            // Focus, end-of-text cursor and keyboard come back even when the event has no
            // receiver.
            composeFeedEditText.setSelection(composeFeedEditText.getText().length());
            ResourceUtils.showKeyboard(composeFeedEditText);
            //endregion

            EventBus.a().f(event);

            //region done selecting people
            isSelectingPeople = false;
            //endregion
        }

    }

    public void onEvent(TextInsertEvent event)
    {
        String text = event.text;
        if(text != null)
        {
            //region add hashtag to editbox

            if(!composeFeedEditText.getHint().equals(""))
            {
                composeFeedEditText.setHint("");
            }
            Editable editable = composeFeedEditText.getText();

            editable.append(text);

            // Ensures a trailing space, e.g. "go " plus "#fun" gives "go #fun "; text already
            // ending in a space is left alone.
            if(editable.length() > 0 && (editable.charAt(editable.length() - 1) != ' '))
            {
                editable.append(' ');
            }
            //endregion
        }

        //region show soft keyboard
        composeFeedEditText.requestFocus();
        composeFeedEditText.setSelection(composeFeedEditText.getText().length());
        ResourceUtils.showKeyboard(composeFeedEditText);
        //endregion

        EventBus.a().f(event);

    }
    //endregion

    //region post methods

    public void setBitmap(Bitmap bitmap)
    {
        this.pendingBitmap = bitmap;
    }

    public void postVibing(MenuItem item)
    {
        // isAutoPost is false in this method, so the progress dialog is not shown here and
        // PostCallback receives false.
        Boolean isAutoPost = false;
        if(pendingBitmap != null)
        {
            // Disabling the post item stops a second press while the upload is prepared.
            item.setEnabled(false);

            if(isAutoPost)
            {
                progressDialog.show();
            }

            String postId = ResourceUtils.createFileName() + ".jpeg";
            //region callback for post

            PostCallback cb = new PostCallback(this, postId, isAutoPost);

            ApiClient.prepareUpload(cb);
            //endregion
        }
        // The screen closes right away, with or without a bitmap, without waiting for the upload.
        closeFragment();
    }

    public void closeFragment()
    {
        //region hide soft keyboard
        ResourceUtils.hideKeyboard(composeFeedEditText);
        //endregion

        if(AppState.getFragmentManager() != null)
        {
            FragmentTransaction fragmentTransaction = AppState.getFragmentManager().a();

            fragmentTransaction.a(this);
            fragmentTransaction.a();
        }
    }

    private void trackPage()
    {
        SobrrApp sobrrApp = SobrrApp.getInstance();
        // The name set here is cleared in onStop.
        sobrrApp.setCurrentScreen(ResourceUtils.getString(R.string.compose_feed_page));
    }
    //endregion


    //region components helper methods

    public void showTagPeopleFragment()
    {
        //region hide soft keyboard
        ResourceUtils.hideKeyboard(composeFeedEditText);
        //endregion

        //region prepare to show tag people fragment
        isSelectingPeople = true;
        //endregion

        //region switch to show tag people fragment
        SelectCrewFragment fragment = new SelectCrewFragment();
        fragment.setTitle(ResourceUtils.getString(R.string.choose_person_to_tag));
        // compose_feed is the source value onEvent(ChatOpenedEvent) accepts; this fragment is also
        // passed as listener.
        fragment.setCallback(ChatSource.compose_feed);
        fragment.setListener(this);

        if(AppState.getFragmentManager() != null)
        {
            FragmentTransaction fragmentTransaction = AppState.getFragmentManager().a();
            fragmentTransaction.b(R.id.content_frame, fragment).a((String) null).a();
        }
        //endregion
    }

    private void showHashTagFragment()
    {
        //region hide soft keyboard
        ResourceUtils.hideKeyboard(composeFeedEditText);
        //endregion

        SelectHashTagFragment f = new SelectHashTagFragment();
        f.setTitle(ResourceUtils.getString(R.string.hashtag));
        // The picker gets whatever is left of 100 characters, e.g. 30 typed leaves 70; over 100
        // typed gives a negative limit.
        int maxTextLength = 100 - composeFeedEditText.getText().length();
        f.setMaxLength(maxTextLength);

        if(AppState.getFragmentManager() != null)
        {
            AppState.getFragmentManager().a().b(R.id.content_frame, f).a((String)null).a();
        }
    }

    @OnClick(R.id.compose_feed_tag_people_button)
    public void showSelectCrewFragment()
    {
        // Disabled against a second tap while the picker opens; onStart enables it again.
        tagPeopleButton.setEnabled(false);
        showTagPeopleFragment();
    }

    @OnClick(R.id.compose_feed_hashtag_button)
    public void showSelectHashTagFragment()
    {
        hashTagButton.setEnabled(false);
        showHashTagFragment();
    }

    public long[] toLongArray(List<Long> list)
    {
        // Unboxes each element in order, e.g. [3, 7] becomes {3, 7}; a null element throws
        // NullPointerException.
        long[] ret = new long[list.size()];
        for(int i = 0;i < ret.length;i++)
            ret[i] = list.get(i);
        return ret;
    }

    private void setupEditText()
    {
        SpannableString hintString = new SpannableString(ResourceUtils.getString(R.string.compose_vibing_hint));
        hintString.setSpan(new CustomTypefaceSpan("", FontManager.getRegularTypeface()), 0, hintString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        composeFeedEditText.setHint(hintString);
        // The watcher and click listener both receive this fragment.
        composeFeedEditText.addTextChangedListener(new ComposeTextWatcher(this));
        composeFeedEditText.setOnClickListener(new ComposeClickListener(this));
    }

    private void setupTopicList()
    {
        TopicAdapter adapter = new TopicAdapter(SobrrApp.getInstance());
        // Items come from the vibing_filter_topic array; the first is selected and stays the topic
        // until setTopic changes it.
        adapter.setItems(R.array.vibing_filter_topic);
        topicListView.setAdapter(adapter);
        topicListView.setOnItemClickListener(new TopicClickListener(this, adapter));

        adapter.setSelectedPosition(0);
        adapter.notifyDataSetChanged();
        topic = (String) adapter.getItem(0);
    }

    private void setupProgressDialog()
    {
        //region setup progress dialog
        progressDialog = new ProgressDialog(getActivity());
        // Built on getActivity(), so it needs an attached activity; setCancelable(false) keeps the
        // back key from dismissing it.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(ResourceUtils.getString(R.string.process_share_on_weibo));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        //endregion
    }
    //endregion

    //region static methods

    public static void publishFromStatic(ComposeFeedFragment f, String token, String userId, String postId, boolean isAutoPost)
    {
        // The three strings are passed by position, so token, userId and postId arrive in publish
        // as caption, vibingMessage and topic.
        f.publish(token, userId, postId, isAutoPost);
    }

    public static void openHashTagFragment(ComposeFeedFragment f)
    {
        f.showHashTagFragment();
    }

    /**
     * Both setters return the value they store.
     */
    public static Oauth2AccessToken setAccessToken(ComposeFeedFragment f, Oauth2AccessToken token) {
        f.accessToken = token;
        return token;
    }

    public static void ensureAuthorizedFromStatic(ComposeFeedFragment f)
    {
        f.ensureAuthorized();
    }

    public static void postFromStatic(ComposeFeedFragment f)
    {
        f.postToWeibo();
    }

    public static String getTopic(ComposeFeedFragment f)
    {
        return f.topic;
    }

    public static String setTopic(ComposeFeedFragment f, String topic) {
        f.topic = topic;
        return topic;
    }
    //endregion

    //region helper methods
    private void publish(String caption, String vibingMessage, String topic, boolean isAutoPost)
    {
        // Uploads pendingBitmap with the given texts; UploadCallback gets this fragment and the
        // auto-post flag.
        ApiClient.uploadVibing(caption, pendingBitmap, vibingMessage, topic, new UploadCallback(this, isAutoPost));
    }

    private Bitmap blurBitmap(Bitmap bm) {
        // Scaling to 160 by 160 without filtering makes any aspect ratio square and leaves 25,600
        // pixels to blur; the input is recycled, so the caller's bitmap can no longer be drawn.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, 160, 160, false);
        bm.recycle();
        RenderScript rs = RenderScript.a(getActivity());
        Allocation input = Allocation.b(rs, scaledBitmap);
        Allocation output = Allocation.a(rs, input.a());
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.a(rs, Element.g(rs));
        script.a(input);
        // 设置模糊半径，范围0f < radius <= 25f
        script.a(20f);
        script.b(output);
        output.a(scaledBitmap);
        // The blurred image is enlarged four times to 640 by 640, and the small copy is recycled
        // so only the returned bitmap stays usable.
        Bitmap ret = Bitmap.createScaledBitmap(scaledBitmap, 640, 640, false);
        scaledBitmap.recycle();
        return ret;
    }
    //endregion

    private void ensureAuthorized() {

        // A token already in memory wins; TokenStore is read only when none is held.
        if(accessToken == null){
            accessToken = TokenStore.readAccessToken();
        }
        // An empty token string starts single sign-on with a WeiboLoginListener and keeps the
        // handler in AppState; otherwise the post goes out at once.
        if(accessToken.getToken().equals(""))
        {
            AuthInfo mAuthInfo = new AuthInfo(getActivity(), "YOUR_WEIBO_APP_KEY", "http://www.sina.com.cn",
                    "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
            SsoHandler mSsoHandler = new SsoHandler(getActivity(), mAuthInfo);
            mSsoHandler.authorize(new WeiboLoginListener(this, null));
            AppState.ssoHandler = mSsoHandler;
        }
        else
        {
            postToWeibo();
        }
    }

    private void postToWeibo()
    {
        // blurBitmap recycles pendingBitmap, so this can run only once per bitmap.
        Bitmap finalPicture = blurBitmap(pendingBitmap);
        // StatusesAPI is made once with the token held at that moment and reused afterwards.
        if (statusesApi == null) {
            statusesApi = new StatusesAPI(getActivity(), "YOUR_WEIBO_APP_KEY", accessToken);
        }
        String fileName = ResourceUtils.createFileName() + ".jpeg";
        // The status text is the localized click-to-watch string followed by imageCaption; the
        // outcome goes to requestListener.
        statusesApi.upload(ResourceUtils.getString(R.string.click_to_watch_whole_pic) + imageCaption, finalPicture, null, null, requestListener);
    }
}
