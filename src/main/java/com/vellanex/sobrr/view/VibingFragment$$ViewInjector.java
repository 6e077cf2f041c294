/*
 * Binds the views of the fragment's inflated layout to its fields and attaches click listeners,
 * and offers a matching method that drops those references again. ButterKnife.inject, called from
 * the fragment's onCreateView, finds this class from the target's class name and calls inject with
 * a Finder that searches the root view. inject looks up each layout id in turn, casts the result
 * to the field's declared type and stores it on the target. Four of the stored views also get a
 * click listener built around the target, and one more view gets only a listener. reset sets the
 * same fields back to null.
 */
package com.vellanex.sobrr.view;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import com.vellanex.sobrr.R;
import com.vellanex.sobrr.widget.KeyboardListenRelativeLayout;
import com.makeramen.RoundedImageView;

import unnamed.CheerClickListener;
import unnamed.CommentButtonClickListener;
import unnamed.PostCommentClickListener;
import unnamed.NoVibingButtonClickListener;
import unnamed.WriteCommentClickListener;

/**
 * Holds only static methods and no state of its own; every call works only on the target and
 * source it is given.
 */
public class VibingFragment$$ViewInjector
{
    /**
     * source is the object the finder searches, here the fragment's root view. The lookups run in
     * a fixed order, so the first id missing from the layout aborts the method and leaves every
     * field after it unassigned.
     */
    public static void inject(ButterKnife.Finder finder, final VibingFragment target, Object source)
    {
        // Reused for each view that needs both a field and a listener, so the found view is cast
        // once for the field and used uncast for setOnClickListener.
        View view;
        // findRequiredView fails with an error built from the description string when the id is
        // not found under source, so every id here must exist in the inflated layout. This root
        // type is the one bindResizeListener later gives a resize listener.
        target.feedViewRootLayout = (KeyboardListenRelativeLayout) finder.findRequiredView(source,
                                                                                           R.id.feed_view_root_layout,
                                                                                           "field 'feedViewRootLayout'");
        target.filterLabelTextview = (TextView) finder.findRequiredView(source,
                                                                        R.id.filter_label_text,
                                                                        "field 'filterLabelTextview'");
        target.feedBody = (TextView) finder.findRequiredView(source, R.id.feed_body, "field 'feedBody'");
        target.feedImageView = (ImageView) finder.findRequiredView(source,
                                                                   R.id.feed_image_view,
                                                                   "field 'feedImageView'");
        target.feedImageViewMask = (ImageView) finder.findRequiredView(source,
                                                                       R.id.feed_image_view_mask,
                                                                       "field 'feedImageViewMask'");
        // The cast happens after the lookup, so a layout element of another class passes
        // findRequiredView and then fails here with a ClassCastException; the element under this
        // id must be a RoundedImageView.
        target.avatarView = (RoundedImageView) finder.findRequiredView(source,
                                                                       R.id.feed_avatar_view,
                                                                       "field 'avatarView'");
        target.feedDraggableView =
                (RelativeLayout) finder.findRequiredView(source,
                                                         R.id.feed_draggable_view,
                                                         "field 'feedDraggableView'");
        target.feedTimeLeft = (TextView) finder.findRequiredView(source,
                                                                 R.id.feed_time_left,
                                                                 "field 'feedTimeLeft'");
        // The cheer, pass and report-or-delete overlays are kept as separate fields because the
        // fragment sets their alpha one by one while the card is dragged and hides some of them
        // for the user's own posts.
        target.cheersOverlay = (ImageView) finder.findRequiredView(source,
                                                                   R.id.feed_cheer_overlay,
                                                                   "field 'cheersOverlay'");
        target.passOverlay = (ImageView) finder.findRequiredView(source,
                                                                 R.id.feed_pass_overlay,
                                                                 "field 'passOverlay'");
        target.reportOrDeleteOverlay =
                (ImageView) finder.findRequiredView(source,
                                                    R.id.feed_report_or_delete_overlay,
                                                    "field 'reportOrDeleteOverlay'");
        target.feedButtonRow = (RelativeLayout) finder.findRequiredView(source,
                                                                        R.id.feed_button_row,
                                                                        "field 'feedButtonRow'");
        target.feedViewText = (TextView) finder.findRequiredView(source,
                                                                 R.id.feed_view_text,
                                                                 "field 'feedViewText'");
        target.feedCommentText = (TextView) finder.findRequiredView(source,
                                                                    R.id.feed_comment_text,
                                                                    "field 'feedCommentText'");
        target.feedCommentLayout =
                (LinearLayout) finder.findRequiredView(source,
                                                       R.id.feed_comment_layout,
                                                       "field 'feedCommentLayout'");
        // The description names both the field and the handler method, so an error for this id
        // points at both bindings that depend on it.
        view = finder.findRequiredView(source,
                                       R.id.feed_cheer_layout,
                                       "field 'feedCheerLayout' and method 'cheersClicked'");
        target.feedCheerLayout = (LinearLayout) view;
        // The listener is built with target so a tap on the cheer layout can reach the fragment;
        // showFeedPlaceholder and updateFeedCard switch this layout's clickability off and on
        // instead of removing the listener.
        view.setOnClickListener(new CheerClickListener(target));
        target.feedCheerButton = (ToggleButton) finder.findRequiredView(source,
                                                                        R.id.feed_cheer_button,
                                                                        "field 'feedCheerButton'");
        target.feedCheerText = (TextView) finder.findRequiredView(source,
                                                                  R.id.feed_cheer_text,
                                                                  "field 'feedCheerText'");
        target.feedViewImage = (ImageView) finder.findRequiredView(source,
                                                                   R.id.feed_view_image,
                                                                   "field 'feedViewImage'");
        target.feedCommentImage = (ImageView) finder.findRequiredView(source,
                                                                      R.id.feed_comment_image,
                                                                      "field 'feedCommentImage'");
        target.feedInnerTable = (LinearLayout) finder.findRequiredView(source,
                                                                       R.id.feed_inner_table,
                                                                       "field 'feedInnerTable'");
        // The comment button is both stored, so its label can switch between showing and hiding
        // comments, and wired to a listener; the description names expandOrCollapseCommentTable as
        // its handler.
        view = finder.findRequiredView(source,
                                       R.id.comment_button,
                                       "field 'commentTableButton' and method 'expandOrCollapseCommentTable'");
        target.commentTableButton = (Button) view;
        view.setOnClickListener(new CommentButtonClickListener(target));
        target.commentList = (ListView) finder.findRequiredView(source,
                                                                R.id.comment_list,
                                                                "field 'commentList'");
        // The scroll view, grid and count text for cheering members are filled later by
        // loadCheeredMembers and showCheeredMembers, which size the grid to one column per member.
        target.cheeredMemberScrollview =
                (HorizontalScrollView) finder.findRequiredView(source,
                                                               R.id.cheered_member_list_scroll_view,
                                                               "field 'cheeredMemberScrollview'");
        target.cheeredMemberGridView =
                (GridView) finder.findRequiredView(source,
                                                   R.id.cheered_member_list_grid_view,
                                                   "field 'cheeredMemberGridView'");
        target.cheeredMemberNumberText =
                (TextView) finder.findRequiredView(source,
                                                   R.id.cheered_member_number_textview,
                                                   "field 'cheeredMemberNumberText'");
        target.cheeredMemberScrollViewLayout =
                (LinearLayout) finder.findRequiredView(source,
                                                       R.id.cheered_member_scroll_view_layout,
                                                       "field 'cheeredMemberScrollViewLayout'");
        // The post button is stored as well as wired; the description names postComment as its
        // handler.
        view = finder.findRequiredView(source,
                                       R.id.post_comment_button,
                                       "field 'composeCommentPostButton' and method 'postComment'");
        target.composeCommentPostButton = (Button) view;
        view.setOnClickListener(new PostCommentClickListener(target));
        target.composeCommentView =
                (RelativeLayout) finder.findRequiredView(source,
                                                         R.id.compose_comment_view,
                                                         "field 'composeCommentView'");
        target.composeCommentEditText =
                (EditText) finder.findRequiredView(source,
                                                   R.id.compose_comment_edit_text,
                                                   "field 'composeCommentEditText'");
        target.feedProgressCircle = (ProgressBar) finder.findRequiredView(source,
                                                                          R.id.feed_progress,
                                                                          "field 'feedProgressCircle'");
        target.noVibingTopText = (TextView) finder.findRequiredView(source,
                                                                    R.id.no_vibing_top_text,
                                                                    "field 'noVibingTopText'");
        target.noVibingBottomText =
                (TextView) finder.findRequiredView(source,
                                                   R.id.no_vibing_bottom_text,
                                                   "field 'noVibingBottomText'");
        // The invite button belongs to the empty-feed states; it is found and wired here even
        // though the fragment keeps it gone or invisible while a post is shown.
        view = finder.findRequiredView(source,
                                       R.id.no_vibing_button,
                                       "field 'noVibingButton' and method 'startInviteFriends'");
        target.noVibingButton = (Button) view;
        view.setOnClickListener(new NoVibingButtonClickListener(target));
        // touchEventHandleView gets no listener here; the fragment attaches its touch and click
        // listeners itself in bindTouchListener and bindClickListener.
        target.touchEventHandleView = (ImageView) finder.findRequiredView(source,
                                                                          R.id.touch_event_handle_view,
                                                                          "field 'touchEventHandleView'");
        // The write-comment button has no field on the fragment, so its view is used only to
        // attach the listener and reset has nothing to clear for it.
        finder.findRequiredView(source,
                                R.id.write_comment_button,
                                "method 'composeComment'").setOnClickListener(new WriteCommentClickListener(target));
    }

    /**
     * Sets back to null every field that inject assigned, in the same order, so the fragment keeps
     * no views from a discarded layout; the click listeners attached by inject stay on their
     * views.
     */
    public static void reset(VibingFragment target)
    {
        target.feedViewRootLayout = null;
        target.filterLabelTextview = null;
        target.feedBody = null;
        target.feedImageView = null;
        target.feedImageViewMask = null;
        target.avatarView = null;
        target.feedDraggableView = null;
        target.feedTimeLeft = null;
        target.cheersOverlay = null;
        target.passOverlay = null;
        target.reportOrDeleteOverlay = null;
        target.feedButtonRow = null;
        target.feedViewText = null;
        target.feedCommentText = null;
        target.feedCommentLayout = null;
        target.feedCheerLayout = null;
        target.feedCheerButton = null;
        target.feedCheerText = null;
        target.feedViewImage = null;
        target.feedCommentImage = null;
        target.feedInnerTable = null;
        target.commentTableButton = null;
        target.commentList = null;
        target.cheeredMemberScrollview = null;
        target.cheeredMemberGridView = null;
        target.cheeredMemberNumberText = null;
        target.cheeredMemberScrollViewLayout = null;
        target.composeCommentPostButton = null;
        target.composeCommentView = null;
        target.composeCommentEditText = null;
        target.feedProgressCircle = null;
        target.noVibingTopText = null;
        target.noVibingBottomText = null;
        target.noVibingButton = null;
        target.touchEventHandleView = null;
    }
}
