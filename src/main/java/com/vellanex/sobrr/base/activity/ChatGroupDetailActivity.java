/*
 * Shows and edits the settings of one chat group, whose id comes in the "chatGroupId" intent
 * extra: the member grid, the name, the avatar, the mute toggle, clearing history, and quitting or
 * disbanding. onCreate loads the locally cached group and builds the views and listeners. It then
 * refreshes the group from the server on a worker thread, replaces the group field with the new
 * copy and redraws on the UI thread. Owner-only actions are allowed only when the current member
 * id equals the group owner: renaming, changing the avatar, adding members directly and
 * disbanding. Blocking group-manager calls run on new threads and report back through
 * runOnUiThread, and an avatar change runs from camera to scaling to upload to the backend change
 * call.
 */
package com.vellanex.sobrr.base.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.adapter.ChatGroupDetailGridAdapter;
import com.vellanex.sobrr.base.callback.StartCameraResultListener;
import com.vellanex.sobrr.base.callback.UploadFileListener;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.CameraController;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.controller.UploadFileController;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.enums.UploadType;
import com.vellanex.sobrr.base.enums.UserNameSettingType;
import com.vellanex.sobrr.base.event.ChatFinishEvent;
import com.vellanex.sobrr.base.event.ChatGroupNameChangeEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.FastJsonTool;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;
import com.vellanex.sobrr.base.util.UrlUtil;
import com.vellanex.sobrr.base.widget.GridViewForScrollView;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.makeramen.RoundedImageView;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatGroupDetailActivity extends SobrrBasicActivity {

    /**
     * Grid of group members, sized to sit inside the scroll view; its adapter is refreshed after
     * every membership change.
     */
    private GridViewForScrollView gridView;
    private ChatGroupDetailGridAdapter adapter;
    private RelativeLayout clearConversationLyt;
    private RelativeLayout groupNameLyt;
    private RelativeLayout groupAvatarLyt;
    private TextView groupNameText;
    private RoundedImageView groupAvatar;
    private TextView quitGroupText;
    /**
     * Checked when this group's id is in the chat options' notification-disabled list; toggling it
     * rewrites that list and persists it.
     */
    private ToggleButton notNotifyCheckBox;

    /**
     * Request code matched in onActivityResult; on RESULT_OK the "select_members" extra holds the
     * members to add.
     */
    public static final int REQUEST_ADD_MEMBERS = 666;

    /**
     * Request code matched in onActivityResult; on RESULT_OK the "select_members" extra holds the
     * members to remove.
     */
    public static final int REQUEST_DELETE_MEMBERS = 667;

    /**
     * Starts as the local cached group and is reassigned from updateGroup's worker thread once the
     * server copy is stored; listeners read it at click time, so they see whichever copy is
     * current.
     */
    private EMGroup group;

    /**
     * Group id from the launching intent, used for every group-manager call and passed on to the
     * name editor.
     */
    private String toChatGroupIdString;

    private ScrollView scrollView;

    private LinearLayout linearLayout;

    private ImageView groupNameArrow;

    private ImageView groupAvatarArrow;

    /**
     * Non-cancelable spinner shown while members are added or removed; each of those paths
     * dismisses it on success and on failure.
     */
    public ProgressDialog progressDialog;

    /**
     * Created lazily on the first avatar tap; onActivityResult forwards results to it only once it
     * exists.
     */
    private CameraController cameraController;

    /**
     * Created on the first avatar upload, and its listener is attached only then, so later uploads
     * reuse the same callbacks.
     */
    private UploadFileController uploadFileController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toChatGroupIdString = getIntent().getStringExtra("chatGroupId");
        setContentView(R.layout.activity_chat_group_detail);
        // The local copy must already exist, since its affiliations count is read on the next
        // line; e.g. 5 affiliations gives the title "<group settings>(5)".
        group = EMGroupManager.getInstance().getGroup(toChatGroupIdString);
        setActionBarTitle(getString(R.string.group_settings) + "(" + group.getAffiliationsCount() + ")");
        initView();
        initEvent();
        initProgressDialog();
        // Runs after initView because its UI-thread callback uses the adapter and groupNameText.
        updateGroup();

        // Sticky registration delivers a ChatGroupNameChangeEvent posted before this screen
        // subscribed; it is paired with unregister in onDestroy.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

    }

    /**
     * Binds the views, fills them from the current group, and sets the mute toggle's state before
     * initEvent attaches its listener, so this initial setChecked does not trigger a save.
     */
    private void initView() {
        scrollView = (ScrollView) findViewById(R.id.activity_chat_group_detail_scroll);
        linearLayout = (LinearLayout) findViewById(R.id.activity_chat_group_detail_lyt);
        gridView = (GridViewForScrollView) findViewById(R.id.activity_chat_group_detail_gridview);
        adapter = new ChatGroupDetailGridAdapter(this, group);
        gridView.setAdapter(adapter);

        clearConversationLyt = (RelativeLayout) findViewById(R.id.activity_chat_group_detail_clear_conversation);
        TextView clearConversationText = (TextView) findViewById(R.id.activity_chat_group_detail_clear_conversation_text);
        clearConversationText.setTypeface(FontUtil.getLightTypeFace());
        groupNameLyt = (RelativeLayout) findViewById(R.id.activity_chat_group_detail_group_name);
        groupNameText = (TextView) findViewById(R.id.activity_chat_group_detail_group_name_text);
        groupNameText.setTypeface(FontUtil.getLightTypeFace());
        // A null or empty group name shows as a blank label, not as "null".
        if(!TextUtils.isEmpty(group.getGroupName())) {
            groupNameText.setText(group.getGroupName());
        } else {
            groupNameText.setText("");
        }
        groupNameArrow = (ImageView) findViewById(R.id.activity_chat_group_detail_group_name_arrow);
        groupAvatarLyt = (RelativeLayout) findViewById(R.id.activity_chat_group_detail_group_avatar);
        groupAvatar = (RoundedImageView) findViewById(R.id.activity_chat_group_detail_group_avatar_imageView);
        groupAvatarArrow = (ImageView) findViewById(R.id.activity_chat_group_detail_group_avatar_arrow);
        TextView groupAvatarText = (TextView) findViewById(R.id.activity_chat_group_detail_group_avatar_text);
        groupAvatarText.setTypeface(FontUtil.getLightTypeFace());
        TextView notNotifyText = (TextView) findViewById(R.id.activity_chat_group_detail_group_not_notify_text);
        notNotifyText.setTypeface(FontUtil.getLightTypeFace());
        notNotifyCheckBox = (ToggleButton) findViewById(R.id.activity_chat_group_detail_group_not_notify);
        // The disabled list may be null, so it is checked before contains.
        if(EMChatManager.getInstance().getChatOptions().getGroupsOfNotificationDisabled() != null
                && EMChatManager.getInstance().getChatOptions().getGroupsOfNotificationDisabled().contains(group.getGroupId())) {
            notNotifyCheckBox.setChecked(true);
        } else {
            notNotifyCheckBox.setChecked(false);
        }

        quitGroupText = (TextView) findViewById(R.id.activity_chat_group_detail_quit);
        quitGroupText.setTypeface(FontUtil.getLightTypeFace());

        // Arrows show only for the owner, matching the name and avatar click handlers, which do
        // nothing for others; INVISIBLE keeps their space so rows line up.
        if (MemberController.getMyMemberIdStr().equals(group.getOwner())) {
            groupNameArrow.setVisibility(View.VISIBLE);
            groupAvatarArrow.setVisibility(View.VISIBLE);
        } else {
            groupNameArrow.setVisibility(View.INVISIBLE);
            groupAvatarArrow.setVisibility(View.INVISIBLE);
        }

        initGroupAvatar();
    }

    /**
     * Asks the backend for the group record and shows the avatar at its URL if that bitmap is
     * already in the LRU cache. Otherwise it walks the members and gathers cached member avatars,
     * stopping at three.
     */
    private void initGroupAvatar() {
        NetworkUtil.getChatGroup(MemberController.getMyMemberIdStr(), group.getGroupId(), new SobrrResponseHandler() {
            @Override
            public void handle(int responseCode, JSONArray errors, JSONObject response) throws JSONException {
                if(SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
                    // getString throws JSONException if the response lacks the avatar key, which
                    // handle declares.
                    String groupAvatarUrl = response.getString(NetworkConstants.BACKEND_CHAT_GROUP_AVATAR_URL);
                    final Bitmap groupAvatarBitmap = SobrrActionUtil.getLruCacheInstance().getValueByUri(groupAvatarUrl);

                    if(groupAvatarBitmap != null) {
                        groupAvatar.setImageBitmap(groupAvatarBitmap);
                    } else {
                        final List<Bitmap> memberAvatarList = new ArrayList<>();
                        for(int i = 0; i < group.getMembers().size(); i++) {
                            // Member ids are parsed as longs, so a non-numeric id throws
                            // NumberFormatException here.
                            DBFreeMember member = MemberController.getInstance().createMember(Long.parseLong(group.getMembers().get(i)));
                            // Members with no avatar URL are skipped and don't count toward the
                            // three.
                            if(!TextUtils.isEmpty(member.getAvatar_url())) {
                                Bitmap bitmap = SobrrActionUtil.getLruCacheInstance().getValueByUri(member.getAvatar_url());
                                if(bitmap == null) {
                                    SobrrActionUtil.getLruCacheInstance().getValueByUri(UrlUtil.transformToSmallPicUrl(member.getAvatar_url()));
                                }
                                if(bitmap != null) {
                                    memberAvatarList.add(bitmap);
                                    // Returns as soon as three cached bitmaps are collected, so
                                    // later members are not looked up.
                                    if(memberAvatarList.size() >= 3) {
                                        return;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
                }
            }
        });
    }

    private void initEvent() {

        // Pushes the quit text to the bottom when the content is shorter than the scroll view.
        // originHeight is the content height with the default 20dp margin, e.g. at 2x density
        // (20dp = 40px) with a 1000px scroll view and 700px content at margin 40, originHeight =
        // 700 and the margin becomes 40 + 300 = 340. On the next layout originHeight is again 1000
        // - 340 + 40 = 700, the margin already matches and nothing is set. That check stops an
        // endless relayout loop.
        linearLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) quitGroupText.getLayoutParams();
                int originHeight = linearLayout.getHeight() - lp.topMargin + (int) SobrrConstants.dpToPixels(20);
                if(originHeight < scrollView.getHeight()) {
                    if(lp.topMargin != ((int) SobrrConstants.dpToPixels(20) + scrollView.getHeight() - originHeight)) {
                        lp.setMargins(lp.leftMargin, (int) SobrrConstants.dpToPixels(20) + scrollView.getHeight() - originHeight, lp.rightMargin, lp.bottomMargin);
                        quitGroupText.setLayoutParams(lp);
                    }
                } else {
                    // Content taller than the viewport keeps the plain 20dp margin, which is only
                    // reapplied if it differs.
                    if(lp.topMargin != (int) SobrrConstants.dpToPixels(20)) {
                        lp.setMargins(lp.leftMargin, (int) SobrrConstants.dpToPixels(20), lp.rightMargin, lp.bottomMargin);
                        quitGroupText.setLayoutParams(lp);
                    }
                }
            }
        });

        clearConversationLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears this group's local conversation history.
                EMChatManager.getInstance().clearConversation(toChatGroupIdString);
            }
        });

        groupNameLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps by non-owners are ignored.
                if (MemberController.getMyMemberIdStr().equals(group.getOwner())) {
                    Intent i = new Intent();
                    i.setClass(ChatGroupDetailActivity.this, UserNameActivity.class);
                    // Tells UserNameActivity to edit a group name rather than a user name; onEvent
                    // updates the label when a ChatGroupNameChangeEvent arrives.
                    i.putExtra("userNameSettingType", UserNameSettingType.CHAT_GROUP_NAME_SETTING);
                    i.putExtra("chatGroupId", toChatGroupIdString);
                    startActivity(i);
                }
            }
        });

        groupAvatarLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MemberController.getMyMemberIdStr().equals(group.getOwner())) {
                    startCamera();
                }
            }
        });


        // Adds or removes this group's id in the disabled list without creating duplicates, and
        // creates the list when it is null and muting is requested.
        notNotifyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                List<String> list = EMChatManager.getInstance().getChatOptions().getReceiveNoNotifyGroup();
                if (isChecked) {
                    if (list == null || !list.contains(group.getGroupId())) {
                        if (list == null) {
                            list = new ArrayList<String>();
                        }
                        list.add(group.getGroupId());
                        EMChatManager.getInstance().getChatOptions().setGroupsOfNotificationDisabled(list);
                    }
                } else {
                    if (list != null && list.contains(group.getGroupId())) {
                        list.remove(group.getGroupId());
                        EMChatManager.getInstance().getChatOptions().setGroupsOfNotificationDisabled(list);
                    }
                }
                // Persists the list as JSON on every toggle, even when the list did not change.
                SobrrSharedPreferences.saveGroupsOfNotificationDisabled(FastJsonTool.createJsonString(list));
            }
        });


        quitGroupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The owner disbands the group; anyone else only leaves it.
                if(group.getOwner().equals(MemberController.getMyMemberIdStr())) {
                    deleteGroup();
                } else {
                    quitGroup();
                }
            }
        });
    }

    /**
     * The server fetch blocks, so it runs on a new thread. Only the view updates are posted back
     * to the UI thread.
     */
    private void updateGroup() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // 从服务器获取最新的群组信息
                    EMGroupManager.getInstance().createOrUpdateLocalGroup(EMGroupManager.getInstance().getGroupFromServer(toChatGroupIdString));
                    // Re-reads the local copy so the group field reflects what was just stored
                    // from the server.
                    group = EMGroupManager.getInstance().getGroup(toChatGroupIdString);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.refreshMembers();
                            setActionBarTitle(getString(R.string.group_settings) + "(" + group.getAffiliationsCount() + ")");
                            if(!TextUtils.isEmpty(group.getGroupName())) {
                                groupNameText.setText(group.getGroupName());
                            } else {
                                groupNameText.setText("");
                            }
                            // Re-runs the avatar lookup against the refreshed member list.
                            initGroupAvatar();
                        }
                    });
                } catch (final EaseMobException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SobrrMessageBanner.showMessageBanner(e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Asks for confirmation, then leaves the group on a worker thread; cancel only closes the
     * dialog.
     */
    private void quitGroup() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.chat_group_quit))
                .setMessage(getString(R.string.chat_group_quit_tip))
                .setPositiveButton(SobrrConstants.getSobrrString(R.string.confirm), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    EMGroupManager.getInstance().exitFromGroup(toChatGroupIdString);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Posted sticky so a ChatFinishEvent subscriber that
                                            // registers after this point still receives it.
                                            EventBus.getDefault().postSticky(new ChatFinishEvent());
                                        }
                                    });
                                    // finish is called directly from the worker thread after the
                                    // exit succeeds; on failure the screen stays open and shows
                                    // the error.
                                    finish();
                                } catch (final EaseMobException e) {
                                    e.printStackTrace();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SobrrMessageBanner.showMessageBanner(e.getMessage());
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                }).setNegativeButton(SobrrConstants.getSobrrString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /**
     * Same confirmation as quitting, but the owner's confirm deletes the whole group on the
     * server.
     */
    private void deleteGroup() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.chat_group_quit))
                .setMessage(getString(R.string.chat_group_quit_tip))
                .setPositiveButton(SobrrConstants.getSobrrString(R.string.confirm), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    // Blocking call; any exception, not only EaseMobException, is
                                    // caught and shown as a banner.
                                    EMGroupManager.getInstance().exitAndDeleteGroup(toChatGroupIdString);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    });
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SobrrMessageBanner.showMessageBanner(e.getMessage());
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                }).setNegativeButton(SobrrConstants.getSobrrString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }


    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        // Not cancelable by back or outside touch, so it stays up until the worker thread
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(R.style.SobrrProgressDialogStyle);
    }

        @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to the camera controller first, whatever the request code; that
        // controller handles its own codes.
        if(cameraController != null) {
            cameraController.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == REQUEST_ADD_MEMBERS && resultCode == RESULT_OK) {
            // The extra is cast unchecked to a list of members; the picker is expected to send it.
            List<DBFreeMember> selectMembers = (List<DBFreeMember>) data.getSerializableExtra("select_members");
            // Converts the chosen members to their remote id strings, the form the group manager
            // takes.
            final String memberIds[] = new String[selectMembers.size()];
            for(int i = 0; i < selectMembers.size(); i++) {
                memberIds[i] = selectMembers.get(i).getRemoteIdString();
            }
            progressDialog.show();
            // The custom spinner layout is applied after show, because ProgressDialog builds its
            // default content when first shown and would replace an earlier setContentView.
            progressDialog.setContentView(R.layout.sobrr_progress_dialog_layout);
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // The owner adds members directly; anyone else sends invitations, with a
                        // null reason.
                        if(MemberController.getMyMemberIdStr().equals(group.getOwner())) {
                            EMGroupManager.getInstance().addUsersToGroup(group.getGroupId(), memberIds);
                        } else {
                            EMGroupManager.getInstance().inviteUser(group.getGroupId(), memberIds, null);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The grid and the member count in the title are refreshed only
                                // after the call succeeds.
                                adapter.refreshMembers();
                                setActionBarTitle(getString(R.string.group_settings) + "(" + group.getAffiliationsCount() + ")");
                                progressDialog.dismiss();
                            }
                        });
                    } catch (final Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                SobrrMessageBanner.showMessageBanner(e.getMessage());
                            }
                        });
                    }
                }
            }).start();
        } else if (requestCode == REQUEST_DELETE_MEMBERS && resultCode == RESULT_OK) {
            // Builds the same id array as the add path and hands it to deleteMembersFromGroup.
            List<DBFreeMember> selectMembers = (List<DBFreeMember>) data.getSerializableExtra("select_members");
            final String memberIds[] = new String[selectMembers.size()];
            for(int i = 0; i < selectMembers.size(); i++) {
                memberIds[i] = selectMembers.get(i).getRemoteIdString();
            }
            deleteMembersFromGroup(memberIds);
        }
    }

    /**
     * Removes members one by one on a worker thread. A failure stops the loop, so earlier removals
     * stay done: with ids [a, b, c] and b failing, a is gone and c is untouched. That is why the
     * error path also refreshes the grid and title.
     */
    private void deleteMembersFromGroup(final String[] memberIds) {
        progressDialog.show();
        progressDialog.setContentView(R.layout.sobrr_progress_dialog_layout);
        new Thread(new Runnable() {
            public void run() {
                try {
                    for(int i = 0; i < memberIds.length; i++) {
                        EMGroupManager.getInstance().removeUserFromGroup(group.getGroupId(), memberIds[i]);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.refreshMembers();
                            setActionBarTitle(getString(R.string.group_settings) + "(" + group.getAffiliationsCount() + ")");
                            progressDialog.dismiss();
                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.refreshMembers();
                            setActionBarTitle(getString(R.string.group_settings) + "(" + group.getAffiliationsCount() + ")");
                            progressDialog.dismiss();
                            SobrrMessageBanner.showMessageBanner(e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Removes the sticky event so it isn't delivered again the next time this screen registers.
     * The label is re-read from the group object, not from the event.
     */
    public void onEvent(ChatGroupNameChangeEvent e) {
        EventBus.getDefault().removeStickyEvent(e);
        if(groupNameText != null) {
            if(!TextUtils.isEmpty(group.getGroupName())) {
                groupNameText.setText(group.getGroupName());
            } else {
                groupNameText.setText("");
            }
        }
    }

    /**
     * Creates the controller once; a cancelled capture is ignored, and a successful one goes to
     * processCameraResult.
     */
    private void startCamera() {
        if(cameraController == null) {
            cameraController = new CameraController(this, new StartCameraResultListener() {
                @Override
                public void onResultOk(Intent data) {
                    processCameraResult(data);
                }

                @Override
                public void onResultCancel() {

                }
            });
        }
        cameraController.startCamera(SobrrConstants.getSobrrString(R.string.avatar));
    }

    private void processCameraResult(Intent data) {
        Uri selectedImageUri = data.getData();
        Bitmap modifiedBitmap;
        try {
            modifiedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse("file://" + selectedImageUri.getPath()));
            // Forces a 960x960 square whatever the source aspect ratio, so non-square photos are
            // stretched.
            final Bitmap scaledBitmap = Bitmap.createScaledBitmap(modifiedBitmap, 960, 960, true);
            // createScaledBitmap returns the same object when the source is already 960x960, so
            // the source is recycled only when a new bitmap was made.
            if (scaledBitmap != modifiedBitmap) {
                modifiedBitmap.recycle();
            }
            handleUpdateGroupAvatar(scaledBitmap);

        } catch (IOException e) {
            e.printStackTrace();
            SobrrMessageBanner.showErrorBanner(SobrrErrorType.Read_Image_File_Error);
        }
    }

    /**
     * Shows the new bitmap at once, then uploads it. On upload success the URL is sent to the
     * backend, and on backend success the small version is prefetched into Picasso's cache.
     */
    private void handleUpdateGroupAvatar(final Bitmap pic) {
        if(uploadFileController == null) {
            uploadFileController = new UploadFileController(UploadType.Profile);
            uploadFileController.setUploadFileListener(new UploadFileListener() {
                @Override
                public void onSuccess(final String url) {
                    // An empty string goes in the parameter before the URL, and only the URL
                    // carries the new avatar.
                    NetworkUtil.changeChatGroup(MemberController.getMyMemberIdStr(), toChatGroupIdString, "", url, new SobrrResponseHandler() {
                        @Override
                        public void handle(int responseCode, JSONArray errors, JSONObject response) {
                            if(SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
                                SobrrActionUtil.getPicassoInstance().load(UrlUtil.transformToSmallPicUrl(url)).fetch();
                            } else {
                                SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);

                            }
                        }
                    });
                }

                @Override
                public void onFailed() {
                    // On upload failure the avatar lookup is re-run to replace the unsaved picture
                    // shown locally, then an error banner appears.
                    initGroupAvatar();
                    SobrrMessageBanner.showErrorBanner(SobrrErrorType.AWS_Image_Error);
                }
            });
        }
        // The local image updates before the upload starts, so the user sees the picture even if
        // the upload later fails.
        groupAvatar.setImageBitmap(pic);
        uploadFileController.uploadImage(pic);
    }
}
