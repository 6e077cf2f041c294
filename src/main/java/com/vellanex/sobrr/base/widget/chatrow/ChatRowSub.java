/*
 * Renders a system-style chat row whose text depends on the integer "subType" attribute. The text
 * is either a group-creation notice built from a JSON member list, or a cheer notice built from a
 * count and the other party's name. onSetUpView picks the builder, and a row that fails its checks
 * is hidden. It then marks the message acked either by sending a read ack or by updating it
 * locally. initClickableSpan can turn the first literal occurrence of a name in the current text
 * into a link that opens that member's profile card.
 */
package com.vellanex.sobrr.base.widget.chatrow;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.activity.ProfileCardActivity;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.emdir.EMConstant;
import com.vellanex.sobrr.base.event.ProfileCardEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.FastJsonTool;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.widget.ClickableTagText;
import com.vellanex.sobrr.base.widget.SobrrLinkMovementMethod;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRowSub extends ChatRow
{

	private TextView contentView;

	public ChatRowSub(Context context, EMMessage message, int position, BaseAdapter adapter)
	{
		super(context, message, position, adapter);
	}

	@Override
	protected void onInflateView()
	{
		inflater.inflate(message.direct == EMMessage.Direct.RECEIVE ? R.layout.chat_row_receive_sub : R.layout.chat_row_send_sub, this);
	}

	@Override
	protected void onFindViewById()
	{
		contentView = (TextView) findViewById(R.id.chat_row_content);
	}

	@Override
	public void onSetUpView()
	{
		switch (message.getIntAttribute("subType", -1))
		{
			case EMConstant.CHAT_TYPE_SUB_TYPE_CHAT_GROUP_CREATE:
				setUpView_notify();
					break;
			case EMConstant.CHAT_TYPE_NOTIFY_SUB_TYPE_PRAISE:
				setUpView_praise();
				break;
			default:
				setVisibility(View.GONE);
				break;
		}
		
		// Only a received one-to-one message sends a read ack, and isAcked is set only if that
		// call succeeds. Sent messages and group messages are marked acked locally and persisted
		// through updateMessageBody.
		if (!message.isAcked())
		{
			if (message.getChatType() == EMMessage.ChatType.Chat && message.direct == EMMessage.Direct.RECEIVE)
			{
				try
				{
					EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
					message.isAcked = true;
				} catch (EaseMobException e)
				{
					e.printStackTrace();
				}
			} else
			{
				message.isAcked = true;
				EMChatManager.getInstance().updateMessageBody(message);
			}
		}
	}
	

	private void setUpView_notify()
	{
		// The "desc" attribute holds a JSON array of members. A missing attribute, unparsable JSON
		// or an empty list hides the row.
		List<DBFreeMember> members = FastJsonTool.getList(message.getStringAttribute("desc", ""), DBFreeMember.class);
		if(members == null || members.size() == 0)
			setVisibility(View.GONE);
		else{
			StringBuilder sb = new StringBuilder();
			
			String notifyText;
			// When the current member sent the message, every listed member is named as invited by
			// you.
			if(message.getFrom().equals(MemberController.getMyMemberIdStr())){
				//我是建群人
				
				for(DBFreeMember member : members)
					sb.append(member.getUsername() + ", ");
				// Deleting from the last comma strips the trailing separator. For example, "Ann,
				// Bo, " becomes "Ann, Bo".
				if(sb.length() > 0)
					sb.delete(sb.lastIndexOf(","), sb.length());
				notifyText = String.format(SobrrConstants.getSobrrString(R.string.chat_group_you_invite), sb.toString());
				
			}else{
				//其他人建群
				members.remove(MemberController.getMe());
				String groupOwnerUserName = "";
				
				// The member whose remote id equals the sender becomes the owner name. All other
				// members form the invitee list, and the owner name stays empty if no member
				// matches.
				for(DBFreeMember member : members)
					if(member.getRemoteIdString().equals(message.getFrom()))
						groupOwnerUserName = member.getUsername();
					else{
						sb.append(member.getUsername() + ", ");
					}
				if(sb.length() > 0)
					sb.delete(sb.lastIndexOf(","), sb.length());
				notifyText = String.format(SobrrConstants.getSobrrString(R.string.chat_group_invite_you), groupOwnerUserName, sb.toString());
			}
			contentView.setSingleLine(false);
			contentView.setPadding((int) SobrrConstants.dpToPixels(20), 0, (int) SobrrConstants.dpToPixels(20), 0);
			contentView.setText(notifyText);
			
			// Each listed member is cached in tempMembers unless its remote id is already present,
			// so an existing entry is kept.
			for(DBFreeMember member : members)
				if(!MemberController.getInstance().tempMembers.containsKey(member.getRemote_id()))
					MemberController.getInstance().tempMembers.put(member.getRemote_id(), member);
			
		}
		
		
		
	}

	private void setUpView_praise()
	{
		contentView.setSingleLine(true);
		contentView.setPadding(0, 0, 0, 0);
		
		// In a received group message, only the member named by "receiverId" sees the cheer
		// notice.
		if (message.direct == EMMessage.Direct.RECEIVE && message.getChatType() == EMMessage.ChatType.GroupChat && !message.getStringAttribute("receiverId", "").equals(MemberController.getMyMemberIdStr()))
			setVisibility(View.GONE);
		else{
			int praiseCount = 0;
			// "desc" may arrive as a string or an int. "3" parses to 3. A missing value parses as
			// "", which throws, so the int attribute is read instead and defaults to 0, which
			// hides the row.
			try{
				praiseCount = Integer.parseInt(message.getStringAttribute("desc", ""));
			}catch(NumberFormatException e){
				praiseCount = message.getIntAttribute("desc", 0);
			}
			
			if (praiseCount == 0){
				setVisibility(View.GONE);
			}
			else{
				String memberIdStr;
				// The named party is the sender for received messages, the recipient for sent
				// one-to-one messages, and the "receiverId" attribute for sent group messages.
				if(message.direct == EMMessage.Direct.RECEIVE)
					memberIdStr = message.getFrom();
				else if(message.getChatType() == EMMessage.ChatType.Chat)
					memberIdStr = message.getTo();
				else
					memberIdStr = message.getStringAttribute("receiverId", "");
				
				DBFreeMember toChatUser = MemberController.getInstance().createMember(Long.valueOf(memberIdStr));
				
				String showingName = "";
				
				// With no username, a group chat falls back to the "senderName" attribute, while a
				// one-to-one chat shows an empty name.
				if(TextUtils.isEmpty(toChatUser.getUsername())){
					if(message.getChatType() == EMMessage.ChatType.GroupChat){
						showingName = message.getStringAttribute("senderName", "");
					}
				}
				else
					showingName = toChatUser.getShowingName();
				
				
				// The count is formatted into the sentence and followed by "cheer", which
				// changeToPluralFormIfNecessary may pluralize based on the count.
				if(message.direct == EMMessage.Direct.RECEIVE)
					contentView.setText(String.format(getResources().getString(R.string.chat_cheer_video_sent_you), showingName, praiseCount) + " " + SobrrConstants.changeToPluralFormIfNecessary(praiseCount, SobrrConstants.getSobrrString(R.string.cheer)));
				else
					contentView.setText(String.format(getResources().getString(R.string.chat_cheer_video_you_sent), showingName, praiseCount) + " " + SobrrConstants.changeToPluralFormIfNecessary(praiseCount, SobrrConstants.getSobrrString(R.string.cheer)));
			}
		}
	}
	
	/**
	 * Works on whatever text contentView already holds, so it must run after the text is set. Only
	 * the first match becomes clickable.
	 */
	private void initClickableSpan(String showingName, final Long memberId){
		String totalText = contentView.getText().toString();
		
		Spannable wordToSpan = new SpannableString(totalText);
		
		// the name is matched literally, not as a regular expression
		Pattern p = Pattern.compile(Pattern.quote(showingName));
		Matcher tagMatcher = p.matcher(totalText);
		if (tagMatcher.find())
		{
			int start = tagMatcher.start();
			int end = tagMatcher.end();
			String sName = totalText.substring(start, end);

			

			ClickableTagText tagText = new ClickableTagText(getResources().getColor(R.color.theme));
			tagText.setOnClickLister(new ClickableTagText.OnClickLister()
			{

				@Override
				public void OnClick(View widget)
				{
					// A locally known member opens the profile card at once. Otherwise the member
					// is fetched by id and the first entry of the returned array is used.
					DBFreeMember member = MemberController.getInstance().getFriendRelatedMemberByRemoteId(memberId);
					if(member!=null){
						Intent i = new Intent(context, ProfileCardActivity.class);
						// NEW_TASK lets startActivity work even when the context is not an
						// Activity.
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
						EventBus.getDefault().postSticky(new ProfileCardEvent(member));
					}	else
						NetworkUtil.getMember("" + String.valueOf(memberId), new SobrrResponseHandler()
							{

								@Override
								public void handle(int statusCode, JSONArray errors, JSONObject response)
								{
									if (SobrrErrorUtil.isErrorFree(statusCode, errors, response))
									{
										try
										{
											JSONArray array = response.getJSONArray(NetworkConstants.BACKEND_SEARCH_MEMBERS);
											DBFreeMember member = MemberController.createMember(array.getJSONObject(0));
											if (member != null)
											{
												Intent i = new Intent(context, ProfileCardActivity.class);
												i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												context.startActivity(i);
												EventBus.getDefault().postSticky(new ProfileCardEvent(member));
											}
										} catch (JSONException e)
										{
											e.printStackTrace();
										}
									}
								}
							});
				}
			});
			if(start < end)
				wordToSpan.setSpan(tagText, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

			contentView.setText(wordToSpan);
			contentView.setMovementMethod(SobrrLinkMovementMethod.getInstance());
		}
		
	}

	@Override
	protected void onBubbleClick()
	{
	}

	@Override
	protected void onUpdateView()
	{
		// Asks the adapter to rebind every row rather than updating only this view.
		adapter.notifyDataSetChanged();
	}
}
