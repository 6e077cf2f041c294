/*
 * Shows the comments and cheers of one feed item and lets the user post, tag and delete comments.
 * The feed only arrives through a sticky ShowCommentEvent, delivered when onStart registers with
 * the EventBus, and that event triggers the first load. Comments are fetched page by page with a
 * server cursor and handed to a CommentAdapter, with sender members cached by remote id. Typing
 * '@' opens SelectMemberActivity, and its choice comes back as a sticky SelectMemberEvent that
 * appends the username to the draft. onStop destroys cached members that are not friend-related
 * and unregisters from the bus, so onStart and onStop must stay paired.
 */
package com.vellanex.sobrr.base.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.adapter.CheeredMemberScrollViewAdapter;
import com.vellanex.sobrr.base.adapter.CommentAdapter;
import com.vellanex.sobrr.base.component.db_free.DBFreeComment;
import com.vellanex.sobrr.base.component.db_free.DBFreeFeed;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.enums.FriendshipType;
import com.vellanex.sobrr.base.enums.GoogleAnalyticsTrackerCategory;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.event.SelectMemberEvent;
import com.vellanex.sobrr.base.event.ShowCommentEvent;
import com.vellanex.sobrr.base.event.UpdateCommentEvent;
import com.vellanex.sobrr.base.event.UpdateFeedEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.widget.ListviewAutoScrollToEnd;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends SobrrBasicActivity {

    /**
     * Holds only the page from the latest response; reloadComments clears it before each request
     * and updateComments passes it to the adapter.
     */
    private List<DBFreeComment> comments = new ArrayList<DBFreeComment>();
    /**
     * Cache of comment senders keyed by remote id, reused when later comments or cheers come from
     * the same sender.
     */
    private HashMap<Long, DBFreeMember> commentMembers = new HashMap<Long, DBFreeMember>();
    private List<DBFreeMember> cheeredMembers = new ArrayList<DBFreeMember>();
    /**
     * Paging cursor sent with each comment request; empty means start from the beginning, and it
     * is reset only when reloadComments is asked to clear data.
     */
    private String commentCursor = "";
    /**
     * Members tagged in the current draft; their ids go with the post after tags no longer in the
     * text are removed.
     */
    private List<DBFreeMember> taggedMembers = new ArrayList<DBFreeMember>();
    private Handler handler = new Handler();
    private DBFreeFeed currentFeed;
    /**
     * Set to false while the text watcher rewrites the text itself, so that rewrite does not open
     * the member picker a second time.
     */
    private boolean isListener = true;
    /**
     * Id of a comment to scroll to on the first load, taken from ShowCommentEvent; zero or less
     * means none, and it is reset to 0 once used.
     */
    private long toBeSelectedCommentId;
    TextView cheeredMemberNumberText;
    RecyclerView cheeredMemberScrollview;
    SwipeRefreshLayout commentRefreshLayout;
    ListviewAutoScrollToEnd commentList;
    /**
     * An EditText used as a tap target that opens the compose panel, not as the place where text
     * is typed.
     */
    EditText writeCommentButton;
    Button composeCommentPostButton;
    ProgressBar postCommentProgress;
    RelativeLayout composeCommentView;
    EditText composeCommentEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the views and listeners only; no data is requested here, because the feed is
        // unknown until the sticky ShowCommentEvent arrives.
        super.onCreate(savedInstanceState);
        setActionBarTitle(SobrrConstants.getSobrrString(R.string.comment_title));
        setActionBarIcon(R.drawable.exit_icon);
        setContentView(R.layout.comment_view);
        initContentView();
        initComposeCommentLayout();
        initCommentListView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // registerSticky delivers any pending sticky ShowCommentEvent or SelectMemberEvent right
        // away. Both handlers remove their event, so each is handled once and not again on the
        // next onStart.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A leftover draft, for example one with a picked tag after returning from
        // SelectMemberActivity, reopens the compose panel with the cursor at its end.
        if (composeCommentEditText.getText().length() > 0) {
            // Posted to the handler with a 100 ms delay rather than run inline, so it runs after
            // the resume pass has finished.
            handler.postDelayed(new Runnable() {
                public void run() {
                    composeCommentView.setVisibility(View.VISIBLE);
                    composeCommentEditText.requestFocus();
                    composeCommentEditText.setSelection(composeCommentEditText.getText().length());
                    SobrrConstants.showKeyBoard(composeCommentEditText);
                }
            }, 100);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cheered and comment members that are not the user, a friend, temporary or
        // requested-to-me are destroyed; friend-related ones are left alone.
        for (DBFreeMember m : cheeredMembers) {
            if (m != null && !isFriendRelated(m)) {
                m.destroy();
            }
        }
        for (Long id : commentMembers.keySet()) {
            DBFreeMember m = commentMembers.get(id);
            if (m != null && !isFriendRelated(m)) {
                commentMembers.get(id).destroy();
            }
        }
        SobrrConstants.hideKeyBoard(composeCommentEditText);
        // Balances the registerSticky in onStart.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void finish() {
        super.finish();
        // No enter animation, and the leaving activity uses activity_bottom_out.
        overridePendingTransition(0, R.anim.activity_bottom_out);
        SobrrConstants.hideKeyBoard(composeCommentEditText);
    }

    private void initContentView() {
        cheeredMemberNumberText = (TextView) findViewById(R.id.cheered_member_number_textview);
        cheeredMemberScrollview = (RecyclerView) findViewById(R.id.cheered_member_list_scroll_view);
        commentRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.comment_refresh_layout);
        commentList = (ListviewAutoScrollToEnd) findViewById(R.id.comment_list);
        writeCommentButton = (EditText) findViewById(R.id.write_comment_button);
        composeCommentPostButton = (Button) findViewById(R.id.post_comment_button);
        postCommentProgress = (ProgressBar) findViewById(R.id.post_comment_progress);
        composeCommentView = (RelativeLayout) findViewById(R.id.compose_comment_view);
        composeCommentEditText = (EditText) findViewById(R.id.compose_comment_edit_text);
        // Cheered members scroll in one horizontal row.
        cheeredMemberScrollview.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        writeCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                composeComment();
            }
        });

        composeCommentPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postComment((Button) view);
            }
        });
        commentRefreshLayout.setColorSchemeColors(SobrrConstants.getSobrrColor(R.color.theme));
        commentRefreshLayout.setProgressBackgroundColorSchemeColor(SobrrConstants.getSobrrColor(R.color.lighter_gray));
        commentRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The layout stays disabled while the request runs, so a second swipe cannot start
                // another fetch; updateComments enables it again.
                commentRefreshLayout.setEnabled(false);
                // clearData false keeps the adapter and cursor, so this fetches the next page
                // after what is shown, with no scroll to the end.
                reloadComments(false, false);
            }
        });
    }

    private void loadData() {
        // firstLoad true makes reloadComments copy the server's total comment count into the feed
        // and broadcast it.
        if (currentFeed != null) {
            reloadComments(false, true);
            reloadCheeredMembers();
        }
    }

    private void composeComment() {
        composeCommentView.setVisibility(View.VISIBLE);
        // Only asks for focus if the field doesn't have it yet; the keyboard is shown either way.
        if (!composeCommentEditText.isFocused()) {
            composeCommentEditText.requestFocus();
        }
        SobrrConstants.showKeyBoard(composeCommentEditText);
    }

    private void postComment(Button button) {
        String comment = composeCommentEditText.getText().toString();
        // An empty draft posts nothing; the button reads "hide keyboard" in that state, so the tap
        // only closes the panel.
        if (comment.length() > 0) {
            postCommentProgress.setVisibility(View.VISIBLE);
            composeCommentPostButton.setVisibility(View.INVISIBLE);
            SobrrConstants.removeDeletedTags(taggedMembers, comment);
            // The button stays disabled while the request is in flight; the IME Done handler
            // checks isEnabled, so neither path can post twice.
            button.setEnabled(false);
            NetworkUtil.postComment(comment, currentFeed.getRemote_id(), MemberController.getMemberIds(taggedMembers),
                    new SobrrResponseHandler() {
                        @Override
                        public void handle(int responseCode, JSONArray errors, JSONObject response) {
                            if (SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
                                // On success the list is rebuilt from the first page (adapter
                                // dropped, cursor reset) and scrolled as on a first load, so the
                                // new comment shows.
                                reloadComments(true, true);
                            } else {
                                short sobrrErrorCode = SobrrErrorUtil.getErrorCode(responseCode, errors, response);
                                if (SobrrErrorUtil.isResourceExpiredOrNotExistsError(sobrrErrorCode)) {
                                    SobrrErrorUtil.showInvalidFeedErrorBanner(sobrrErrorCode);
                                } else {
                                    SobrrMessageBanner.showErrorBanner(SobrrErrorType.Post_Comment_Fail_Error);
                                }
                            }
                            // Runs after both success and a server-reported error, clearing the
                            // draft and closing the panel either way.
                            finishComment();
                        }

                        @Override
                        public void handleFailure(int statusCode, JSONArray errorArray, JSONObject errorObject, String errorString) {
                            // Precedence is the default network message, then the error array,
                            // then the error object, then a non-empty error string; the last one
                            // present wins.
                            String errorMessage = SobrrConstants.getSobrrString(R.string.Network_Error);
                            if (errorArray != null) {
                                errorMessage = errorArray.toString();
                            }
                            if (errorObject != null) {
                                errorMessage = errorObject.toString();
                            }
                            if (errorString != null && !errorString.equals("")) {
                                errorMessage = errorString;
                            }
                            SobrrMessageBanner.showErrorBanner(errorMessage);
                            // Unlike handle, this keeps the draft and leaves the panel open,
                            // restoring only the button and hiding the spinner so the user can
                            // retry.
                            composeCommentPostButton.setEnabled(true);
                            composeCommentPostButton.setVisibility(View.VISIBLE);
                            postCommentProgress.setVisibility(View.INVISIBLE);
                        }
                    });
        } else {
            finishComment();
        }
        // The tracker fires on every call, including empty drafts that only close the panel.
        SobrrActionUtil.sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action,
                GoogleAnalyticsTrackerCategory.Action.button_press, "comment post");
    }

    /**
     * Friend-related means IS_ME, IS_FRIEND, TEMPORARY or REQUESTED_TO_ME; onStop keeps these
     * members and destroys the rest.
     */
    private boolean isFriendRelated(DBFreeMember m) {
        return m.getFriendship() == FriendshipType.IS_ME || m.getFriendship() == FriendshipType.IS_FRIEND
                || m.getFriendship() == FriendshipType.TEMPORARY || m.getFriendship() == FriendshipType.REQUESTED_TO_ME;
    }

    private void initComposeCommentLayout() {
        // The panel starts hidden; composeComment and onResume are what show it.
        composeCommentView.setVisibility(View.GONE);

        composeCommentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returning false leaves the default IME handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE && composeCommentPostButton.isEnabled()) {
                    // Done posts only when the button is enabled, so a post already in progress is
                    // not sent again.
                    postComment(composeCommentPostButton);
                }
                return false;
            }
        });
        composeCommentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // An empty field turns the post button into a gray_gold "hide keyboard" button;
                // any text turns it into a theme-coloured "post" button.
                if (charSequence.length() == 0) {
                    composeCommentPostButton.setTextColor(SobrrConstants.getSobrrColor(R.color.gray_gold));
                    composeCommentPostButton.setText(SobrrConstants.getSobrrString(R.string.hide_keyboard));
                } else {
                    composeCommentPostButton.setTextColor(SobrrConstants.getSobrrColor(R.color.theme));
                    composeCommentPostButton.setText(SobrrConstants.getSobrrString(R.string.post));
                }
                // count == 1 means exactly one character was inserted at start, so typing or
                // pasting a single '@' qualifies but a longer paste with '@' does not.
                if (count == 1) {
                    if (charSequence.charAt(start) == '@') {
                        if (isListener) {
                            startSelectCrewFragment();
                            if (start != charSequence.length()) {
                                // Removes the typed '@' from its place and appends it at the end.
                                // For "ab@cd" with start 2, the result is "abcd@", so the username
                                // picked later is appended right after it.
                                CharSequence newCharSequence = charSequence.toString().substring(0, start) + charSequence.toString().substring(start + 1) + "@";
                                isListener = false;
                                // setText calls this watcher again before returning; isListener is
                                // false during that call, so the picker is not launched twice.
                                composeCommentEditText.setText(newCharSequence.toString());
                                composeCommentEditText.setSelection(newCharSequence.length());
                                isListener = true;
                            }
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    private void initCommentListView() {
        commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                SobrrActionUtil.sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action,
                        GoogleAnalyticsTrackerCategory.Action.button_press, "comment click");
                // A row whose item id is 0 is not a comment; tapping it loads the next page like a
                // swipe refresh.
                if (commentList.getAdapter().getItemId(position) == 0) {
                    commentRefreshLayout.setRefreshing(true);
                    commentRefreshLayout.setEnabled(false);
                    reloadComments(false, false);
                } else {
                    DBFreeComment comment = (DBFreeComment) commentList.getAdapter().getItem(position);
                    DBFreeMember member = comment.getMember();
                    String username = member.getUsername();
                    // Tapping the user's own comment does nothing; any other comment starts a
                    // reply.
                    if (!MemberController.getMe().getUsername().equals(username)) {
                        // Replaces the whole draft with "@username " instead of adding to it, and
                        // puts the cursor at the end.
                        composeCommentEditText.setText("@" + username + " ");
                        composeCommentEditText.setSelection(composeCommentEditText.length());
                        if (!taggedMembers.contains(member)) {
                            taggedMembers.add(member);
                        }
                        // Opens the compose panel through the same click handler as the write
                        // button.
                        writeCommentButton.performClick();
                    }
                }
            }
        });
        commentList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                SobrrActionUtil.sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action,
                        GoogleAnalyticsTrackerCategory.Action.button_press, "comment long click");
                // A row with item id 0 is skipped here as well; only comment rows get the delete
                // flow.
                if (commentList.getAdapter().getItemId(position) != 0) {
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    if (vibrator.hasVibrator()) {
                        // A 50 ms buzz, only on devices that have a vibrator.
                        vibrator.vibrate(50);
                    }
                    final DBFreeComment comment = (DBFreeComment) commentList.getAdapter().getItem(position);
                    DBFreeMember member = comment.getMember();
                    Long memberId = member.getRemote_id();
                    // Only the comment's author or an admin gets the delete dialog; for anyone
                    // else the long press just vibrates.
                    if (MemberController.getMe().getRemote_id().equals(memberId) || MemberController.getMe().getIs_admin()) {
                        new AlertDialog.Builder(CommentActivity.this)
                                .setTitle(SobrrConstants.getSobrrString(R.string.delete_comment_query))
                                .setMessage(SobrrConstants.getSobrrString(R.string.delete_comment_confirmation))
                                .setPositiveButton(SobrrConstants.getSobrrString(R.string.delete_comment), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        NetworkUtil.deleteComment(comment.getRemote_id(), currentFeed.getRemote_id(), MemberController.getMe().getRemote_id(),
                                                new SobrrResponseHandler() {
                                                    @Override
                                                    public void handle(int responseCode, JSONArray errors, JSONObject result) {
                                                        if (SobrrErrorUtil.isErrorFree(responseCode, errors, result)) {
                                                            // Rebuilds the list from the first page after a
                                                            // delete, as after posting.
                                                            reloadComments(true, true);
                                                        } else {
                                                            short errorCode = SobrrErrorUtil.getErrorCode(responseCode, errors, result);
                                                            if (SobrrErrorUtil.isResourceExpiredOrNotExistsError(errorCode)) {
                                                                SobrrErrorUtil.showInvalidFeedErrorBanner(errorCode);
                                                            } else {
                                                                SobrrErrorUtil.showNetworkOrServiceError(responseCode);
                                                            }
                                                        }
                                                    }
                                                });
                                    }
                                })
                                .setNegativeButton(SobrrConstants.getSobrrString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .show();
                    }
                }
                // Returns true even when no dialog is shown, so a long press never also fires the
                // item click.
                return true;
            }
        });
    }

    private void finishComment() {
        // Clearing the text makes the watcher switch the button back to the "hide keyboard" state.
        composeCommentEditText.setText("");
        composeCommentEditText.clearFocus();
        SobrrConstants.hideKeyBoard(composeCommentEditText);
        composeCommentView.setVisibility(View.GONE);
        // Undoes the disabled, hidden button and visible spinner set by postComment.
        composeCommentPostButton.setEnabled(true);
        composeCommentPostButton.setVisibility(View.VISIBLE);
        postCommentProgress.setVisibility(View.INVISIBLE);
    }

    private void reloadComments(boolean clearData, final boolean firstLoad) {
        if (clearData) {
            // Dropping the adapter makes updateComments build a new one, and the empty cursor
            // makes the request start at the first page.
            commentList.setAdapter(null);
            commentCursor = "";
        }
        comments.clear();
        // With no feed yet, the list is only cleared and no request or update is made.
        if (currentFeed != null) {
            NetworkUtil.getCommentsOfFeed(currentFeed.getRemote_id(), commentCursor, new SobrrResponseHandler() {
                @Override
                public void handle(int responseCode, JSONArray errors, JSONObject response) {
                    int count = 0;
                    if (SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
                        try {
                            JSONArray list = response.getJSONArray(NetworkConstants.BACKEND_FEED_COMMENTS);
                            HashSet<Long> tempSet = new HashSet<Long>();
                            // Change the number to real comment size
                            if (firstLoad) {
                                int totalCount = response.getInt(NetworkConstants.BACKEND_FEED_COMMENTS_COUNT);
                                currentFeed.setComment_number(totalCount);
                                EventBus.getDefault().postSticky(new UpdateFeedEvent());
                                EventBus.getDefault().postSticky(new UpdateCommentEvent(currentFeed.getRemote_id(), totalCount));
                            }
                            if (list.length() != 0) {
                                // The cursor is updated only when the page has comments, so an
                                // empty page keeps the previous cursor.
                                commentCursor = response.getString(NetworkConstants.BACKEND_CURSOR);
                                for (int i = 0; i < list.length(); i++) {
                                    JSONObject commentJSONObject = list.getJSONObject(i);
                                    JSONObject memberJSON = commentJSONObject.getJSONObject(NetworkConstants.BACKEND_SENDER);
                                    DBFreeMember m;
                                    Long remote_id = memberJSON.getLong(NetworkConstants.BACKEND_ID);
                                    // Senders are looked up in the cache first. A miss creates a
                                    // member; the user maps to MemberController.getMe(). A
                                    // friend-related sender is cached as the new object while the
                                    // comment gets the controller's instance. Any other sender is
                                    // used without caching.
                                    if (commentMembers.containsKey(remote_id)) {
                                        m = commentMembers.get(remote_id);
                                    } else {
                                        m = MemberController.createMember(memberJSON);
                                        if (remote_id.equals(MemberController.getMe().getRemote_id())) {
                                            commentMembers.put(remote_id, MemberController.getMe());
                                            m = MemberController.getMe();
                                        } else if (MemberController.getInstance().getFriendRelatedMembers().containsKey(remote_id)) {
                                            commentMembers.put(remote_id, m);
                                            m = MemberController.getInstance().getFriendRelatedMemberByRemoteId(remote_id);
                                        }
                                    }
                                    DBFreeComment comment = new DBFreeComment(commentJSONObject, currentFeed, m);

                                    // Comments repeated within this response are skipped and not
                                    // counted; ids 5, 6, 5 give two comments and a count of 2.
                                    if (!tempSet.contains(comment.getRemote_id())) {
                                        comments.add(comment);
                                        count++;
                                    }
                                    tempSet.add(comment.getRemote_id());
                                }
                                // count is the number of distinct comments in this page, which
                                // updateComments compares with the page size.
                                updateComments(firstLoad, count);
                            } else {
                                updateComments(firstLoad, 0);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // After a parse error the view is still updated with a count of 0 so
                            // the refresh spinner stops. Then the last count entries are removed
                            // from comments; with count 3 and five entries, three are removed.
                            updateComments(firstLoad, 0);
                            if (count > 0 && comments.size() >= count) {
                                for (int i = 0; i < count; i++) {
                                    comments.remove(comments.size() - 1);
                                }
                            }
                        }
                    } else {
                        // A feed that has expired or no longer exists gets the NO_Vibing banner;
                        // other errors go through the general network or backend banner.
                        if (SobrrErrorUtil.isResourceExpiredOrNotExistsError(SobrrErrorUtil.getErrorCode(responseCode, errors, response))) {
                            SobrrMessageBanner.showErrorBanner(SobrrErrorType.NO_Vibing_Error);
                        } else {
                            SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
                        }
                        // Called on every error path so the refresh layout is enabled again and
                        // stops spinning.
                        updateComments(firstLoad, 0);
                    }
                }
            });
        }

    }

    private void updateComments(boolean firstLoad, int commentCount) {
        // The adapter is created lazily here; reloadComments sets it to null when clearing.
        CommentAdapter commentAdapter = (CommentAdapter) commentList.getAdapter();
        if (commentAdapter == null) {
            commentAdapter = new CommentAdapter(this);
            commentList.setAdapter(commentAdapter);
        }
        commentAdapter.addComments(comments);
        // A full page of comments means more may be loaded
        if (commentCount == NetworkConstants.BACKEND_PAGE_SIZE) {
            commentAdapter.setShowRefreshHintView(true);
        } else {
            commentAdapter.setShowRefreshHintView(false);
        }
        commentAdapter.notifyDataSetChanged();
        if (firstLoad) {
            // selectionOffSet is the index of the wanted comment in this page; if the id appears
            // more than once, the last match wins.
            int selectionOffSet = 0;
            if (toBeSelectedCommentId > 0) {
                for (int i = 0; i < comments.size(); i++) {
                    DBFreeComment comment = comments.get(i);
                    if (comment.getRemote_id().longValue() == toBeSelectedCommentId) {
                        selectionOffSet = i;
                    }
                }
                toBeSelectedCommentId = 0l;
            }
            // The selection counts back from the last row. With 20 rows and offset 3 it is row 16;
            // with no target the offset is 0 and the last row, 19, is selected.
            commentList.setSelection(commentAdapter.getCount() - 1 - selectionOffSet);
        } else {
            // After loading an older page, the selection is the number of new comments; with 20
            // new ones it is row 20.
            commentList.setSelection(commentCount);
        }
        commentRefreshLayout.setEnabled(true);
        commentRefreshLayout.setRefreshing(false);
    }

    private void reloadCheeredMembers() {
        // The label is built from the feed's cheer number, for example a short form of the count
        // followed by "cheer" or its plural.
        String cheeredText = SobrrConstants.getDisplayShortForm(currentFeed.getCheer_number()) + " " +
                SobrrConstants.changeToPluralFormIfNecessary(currentFeed.getCheer_number().intValue(), SobrrConstants.getSobrrString(R.string.cheer).toLowerCase());
        // Members from a previous load are cleared, both here and in the adapter, before the new
        // fetch; both views are shown until the count is known.
        cheeredMembers.clear();
        cheeredMemberScrollview.setVisibility(View.VISIBLE);
        cheeredMemberNumberText.setVisibility(View.VISIBLE);
        if (cheeredMemberScrollview.getAdapter() != null) {
            ((CheeredMemberScrollViewAdapter) cheeredMemberScrollview.getAdapter()).clearData();
        }
        if (currentFeed != null) {
            // With zero cheers no request is made and both the label and the row are hidden.
            if (currentFeed.getCheer_number().intValue() > 0) {
                cheeredMemberNumberText.setText(cheeredText + " " + SobrrConstants.getSobrrString(R.string.from) + ":");
                // Resized after every text change, because the width is taken from the current
                // text.
                resizeCheeredMemberNumberTextView();
                NetworkUtil.getCheersOnFeed(currentFeed.getRemote_id(), new SobrrResponseHandler() {
                    @Override
                    public void handle(int succeed, JSONArray errors, JSONObject response) throws JSONException {
                        if (SobrrErrorUtil.isErrorFree(succeed, errors, response)) {
                            JSONArray memberInfoArray = response.getJSONArray("attitudes");
                            int maxNumber = 100;
                            // At most 100 cheers are used: 150 entries give 100 members, 40
                            // entries give 40.
                            if (memberInfoArray.length() <= 100) {
                                maxNumber = memberInfoArray.length();
                            }
                            for (int i = 0; i < maxNumber; i++) {
                                JSONObject memberObject = memberInfoArray.getJSONObject(i).getJSONObject("sender");
                                Long memberId = memberObject.getLong("id");
                                // A sender already cached as a comment author is reused; otherwise
                                // a new member is created, and null results are skipped.
                                if (memberId != null && commentMembers.containsKey(memberId)) {
                                    cheeredMembers.add(commentMembers.get(memberId));
                                } else {
                                    DBFreeMember m = MemberController.createMember(memberObject);
                                    if (m != null) {
                                        cheeredMembers.add(m);
                                    }
                                }
                            }
                            // The stored cheer number may be lower than the number of cheered members received
                            if (currentFeed.getCheer_number().intValue() < cheeredMembers.size()) {
                                // With a stored count of 3 and 5 members received, the count
                                // becomes 5, the label is rebuilt and resized, and UpdateFeedEvent
                                // is posted sticky.
                                currentFeed.setCheer_number(cheeredMembers.size());
                                String cheeredText = SobrrConstants.getDisplayShortForm(currentFeed.getCheer_number()) + " " +
                                        SobrrConstants.changeToPluralFormIfNecessary(currentFeed.getCheer_number().intValue(), SobrrConstants.getSobrrString(R.string.cheer).toLowerCase());
                                cheeredMemberNumberText.setText(cheeredText + " " + SobrrConstants.getSobrrString(R.string.from) + ":");
                                resizeCheeredMemberNumberTextView();
                                EventBus.getDefault().postSticky(new UpdateFeedEvent());
                            }
                            // Called only on success; after an error the row stays empty and the
                            // label keeps the stored count.
                            initCheeredMemberGridView();
                        }
                    }
                });
            } else {
                cheeredMemberScrollview.setVisibility(View.GONE);
                cheeredMemberNumberText.setVisibility(View.GONE);
            }

        }
    }

    private void resizeCheeredMemberNumberTextView() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cheeredMemberNumberText.getLayoutParams();
        Paint paint = cheeredMemberNumberText.getPaint();
        // Measures the current text in pixels with the view's own paint and makes that the layout
        // width, so it must run after setText.
        int textWidth = (int) paint.measureText(cheeredMemberNumberText.getText().toString());
        params.width = textWidth;
    }

    private void initCheeredMemberGridView() {
        // The adapter is created and given cheeredMembers only the first time; later loads refill
        // the list and only notify.
        if (cheeredMemberScrollview.getAdapter() == null) {
            CheeredMemberScrollViewAdapter adapter = new CheeredMemberScrollViewAdapter(this);
            adapter.setData(cheeredMembers);
            cheeredMemberScrollview.setAdapter(adapter);
        }
        cheeredMemberScrollview.getAdapter().notifyDataSetChanged();
    }

    public void onEvent(SelectMemberEvent event) {
        // Type 1 matches the selectMemberEventType extra set by startSelectCrewFragment, so only
        // events from that picker are handled.
        if (event.eventType == 1) {
            DBFreeMember member = event.member;
            if (member != null) {
                String text = composeCommentEditText.getText().toString();
                // Appends "username " to the draft, which ends with the '@' the watcher moved
                // there, giving for example "abcd@name ".
                text += member.getUsername() + " ";
                composeCommentEditText.setText(text);
                // Tagging the same member twice keeps one entry.
                if (!taggedMembers.contains(member)) {
                    taggedMembers.add(member);
                }
            }
            // The keyboard returns and the sticky event is removed even if no member was picked,
            // so it is not delivered again on the next onStart.
            SobrrConstants.showKeyBoard(composeCommentEditText);
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    public void onEvent(ShowCommentEvent event) {
        // Removed first so the sticky event is used once; a later onStart won't reload unless a
        // new event is posted.
        EventBus.getDefault().removeStickyEvent(event);
        currentFeed = event.feed;
        toBeSelectedCommentId = event.commentId;
        // The first load of comments and cheers happens only here.
        loadData();
    }

    private void startSelectCrewFragment() {
        // The keyboard is hidden before SelectMemberActivity opens; onEvent(SelectMemberEvent)
        // shows it again when a choice comes back.
        SobrrConstants.hideKeyBoard(composeCommentEditText);
        Intent intent = new Intent();
        intent.putExtra("selectMemberEventType", 1);
        intent.setClass(this, SelectMemberActivity.class);
        startActivity(intent);
    }

}
