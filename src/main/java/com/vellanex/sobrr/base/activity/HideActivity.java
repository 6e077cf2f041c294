/*
 * Runs a chat settings screen. One row flips and saves whether chat videos may be downloaded, and
 * one button starts an outgoing video call when the chat client is connected. Another button opens
 * a multi-member picker to set up a group chat, and a list shows the groups known to
 * EMGroupManager, each opening ChatActivity in group mode. The picker's result comes back through
 * onActivityResult, which creates a private group on a worker thread and then refreshes the list
 * on the UI thread.
 */
package com.vellanex.sobrr.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.util.ArrayList;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.adapter.ChatGroupListAdapter;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.emdir.EMConstant;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;

public class HideActivity extends SobrrBasicActivity {

    /**
     * Request code that onActivityResult matches to recognise the picker's result.
     */
    private static final int REQUEST_SET_UP_GROUP_CHAT = 666;
    private static final int REQUEST_SET_UP_VIDEO_CHAT = 667;
    private ToggleButton allowDownloadVideoBtn;
    private LinearLayout allowDownloadVideoLyt;
    private ListView groupList;
    private ChatGroupListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle("");
        setContentView(R.layout.hide_layout);

        initView();
        initEvent();
    }

    private void initView() {
        allowDownloadVideoLyt = (LinearLayout) findViewById(R.id.hide_allow_download_video_lyt);
        allowDownloadVideoBtn = (ToggleButton) findViewById(R.id.hide_allow_download_video_btn);
        // The toggle starts from the saved preference.
        allowDownloadVideoBtn.setChecked(SobrrSharedPreferences.getAllowDownloadChatVideo());

        groupList = (ListView) findViewById(R.id.group_list);
        // Filled once from the groups known at creation, and refreshed only after a group is
        // created from this screen.
        adapter = new ChatGroupListAdapter(this, EMGroupManager.getInstance().getAllGroups());
        groupList.setAdapter(adapter);
    }

    private void initEvent() {
        allowDownloadVideoLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole row acts as the switch: tapping it flips the toggle and writes the new
                // state straight to preferences.
                allowDownloadVideoBtn.setChecked(!allowDownloadVideoBtn.isChecked());
                SobrrSharedPreferences.setAllowDownloadChatVideo(allowDownloadVideoBtn.isChecked());
            }
        });
        findViewById(R.id.videoChat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a live chat connection the tap does nothing.
                if (EMChatManager.getInstance().isConnected()){
                    startActivity(new Intent(HideActivity.this, ChatVideoCallActivity.class).putExtra("username", 0).putExtra("isComingCall", false));
                }
            }
        });
        findViewById(R.id.groupChat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HideActivity.this, SelectMultiMemberActivity.class);
                intent.putExtra("titleText", "temppppp \u7fa4\u804a");
                // The picker's result comes back to onActivityResult under
                // REQUEST_SET_UP_GROUP_CHAT.
                startActivityForResult(intent, REQUEST_SET_UP_GROUP_CHAT);
            }
        });
        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(HideActivity.this, ChatActivity.class);
                intent.putExtra("chatType", EMConstant.CHATTYPE_GROUP);
                // The group id is passed under the userId key, together with the group chat type.
                intent.putExtra("userId", adapter.getItem(position).getGroupId());
                startActivity(intent);
                overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
            }
        });
    }
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or any other request code leaves the group list untouched.
        if (requestCode == REQUEST_SET_UP_GROUP_CHAT && resultCode == RESULT_OK) {
            // The SDK call runs on a new background thread rather than on the UI thread.
            new Thread(new Runnable() {
                public void run() {
                    // 调用sdk创建群组方法
                    String groupName = data.getStringExtra("groupName");
                    String desc = "";
                    // The picker returns the chosen members; members is null when it returns none.
                    ArrayList<DBFreeMember> picked = (ArrayList<DBFreeMember>) data
                            .getSerializableExtra(SelectMultiMemberActivity.SELECT_MEMBERS);
                    String[] members = picked == null ? null : new String[picked.size()];
                    for (int i = 0; members != null && i < members.length; i++) {
                        members[i] = picked.get(i).getRemoteIdString();
                    }
                    try {
                        // A failure is only printed, and the list below is refreshed either way.
                        EMGroupManager.getInstance().createPrivateGroup(groupName, desc, members, true, 200);
                    } catch (EaseMobException e) {
                        e.printStackTrace();
                    }
                    // Adapter changes must happen on the UI thread, so the refresh is posted back
                    // there.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            adapter.updateGroups(EMGroupManager.getInstance().getAllGroups());
                        }
                    });

                }
            }).start();
        }
    }
}
