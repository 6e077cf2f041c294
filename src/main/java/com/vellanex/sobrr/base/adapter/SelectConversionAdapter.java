/*
 * Lists chat conversations for selection, each row showing an avatar and a display name, and lets
 * the user filter them by name. The constructor builds nameList in parallel with allData, so entry
 * i names conversation i. showData and showNameList start as those same lists and the filter
 * replaces them as a pair, which keeps getView's position valid for both. Avatars load
 * asynchronously. The avatar view's tag holds the conversation's user name, so any result that
 * arrives after the row has been rebound to another conversation is dropped.
 */
package com.vellanex.sobrr.base.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.UrlUtil;
import com.vellanex.sobrr.base.widget.puzzle.PuzzleUtil;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.makeramen.RoundedImageView;
import com.squareup.picasso.Callback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectConversionAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Full, unfiltered conversation list; filtering always searches this and nameList, never the
	 * currently shown subset.
	 */
	private List<EMConversation> allData;
	private List<String> nameList;
	/**
	 * Names for the rows currently shown, always paired index by index with showData.
	 */
	public List<String> showNameList;
	/**
	 * Created lazily on the first getFilter call and reused afterwards.
	 */
	private Filter filter;
	private List<EMConversation> showData;
	

	public SelectConversionAdapter(Context context, List<EMConversation> conversions) {
		super();
		this.context = context;
		this.allData = conversions;
		// Both lists start as the same object; publishResults later replaces showData with a
		// filtered list, or with allData again.
		this.showData = conversions;
		inflater = LayoutInflater.from(context);
		initNameList();
	}
	
	/**
	 * 获取显示名称的列表
	 */
	private void initNameList() {
		// One entry is added per conversation, in order, so nameList indexes match allData.
		nameList = new ArrayList<String>();
		for (EMConversation conversation: allData) {
			if (conversation.getType() == EMConversation.EMConversationType.GroupChat) { //群聊，显示群的名字
				EMGroup group = EMGroupManager.getInstance().getGroup(conversation.getUserName());
				if(group != null){
					// An unnamed group is labelled by its members. Members with a username are
					// inserted at the front and those without are appended by raw id. For ids [12,
					// 7] where only 7 has the username "Bo": "12, " becomes "Bo, 12, " and is
					// trimmed to "Bo, 12".
					if(TextUtils.isEmpty(group.getGroupName())){
						List<String> members = group.getMembers();
						StringBuilder sb = new StringBuilder();
						for(int i=0; i < members.size(); i++){
							// Member ids are parsed as numbers; a non-numeric id throws
							// NumberFormatException here.
							DBFreeMember member = MemberController.getInstance().createMember(Long.parseLong(members.get(i)));
							if(TextUtils.isEmpty(member.getUsername())){
								sb.append(members.get(i) + ", ");
							}else{
								sb.insert(0, member.getUsername() + ", ");
							}
						}
						if(sb.length() > 0){
							// Cuts from the last comma to the end, removing the trailing ", ".
							sb.delete(sb.lastIndexOf(","), sb.length());
						}
						nameList.add(sb.toString());
					}else{
						nameList.add(group.getGroupName());
					}
				}else{
					// When the group is not in the local group manager, the raw conversation user
					// name is shown instead.
					nameList.add(conversation.getUserName());
				}
			} else if(conversation.getType() == EMConversation.EMConversationType.ChatRoom){ // 环信聊天室，显示空字符串
				nameList.add("");
			} else { // 其它，显示对方的名字
				// For one-to-one chats the conversation user name is the other member's numeric
				// id.
				long  toMemberRemoteId = Long.valueOf(conversation.getUserName());
				DBFreeMember toMember = MemberController.getInstance().createMember(toMemberRemoteId);
				nameList.add(TextUtils.isEmpty(toMember.getUsername()) ? context.getResources().getString(R.string.chat_stranger) : toMember.getShowingName()); // 处理陌生人
			}
		}
		showNameList = nameList;
	}
	
	public int getCount() {
		// A null showData gives an empty list instead of an exception.
		return showData == null ? 0 : showData.size();
	}

	public EMConversation getItem(int position) {
		return showData == null ? null : showData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_select_conversion_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final EMConversation conversation = getItem(position);
		
		// The placeholder is reset only when the row now shows a different conversation, so
		// rebinding the same conversation does not flash the placeholder over an avatar that is
		// already loaded.
		if(holder.avatar.getTag() == null || !holder.avatar.getTag().equals(conversation.getUserName())){
			holder.avatar.setTag(conversation.getUserName());
			holder.avatar.setImageResource(R.drawable.chat_image_holder);
		}
		
		if (conversation.getType() == EMConversation.EMConversationType.GroupChat) {
			final EMGroup group = EMGroupManager.getInstance().getGroup(conversation.getUserName());
			
			final ViewHolder holder1 = holder;
			if (group != null) {
			// Each bind of a group row sends a network request for the group's data; a group
			// missing locally keeps the placeholder and no request is made.
			NetworkUtil.getChatGroup(MemberController.getMyMemberIdStr(), group.getGroupId(), new SobrrResponseHandler(){
				@Override
				public void handle(int statusCode, JSONArray errorArray, JSONObject errorObject) throws JSONException {
					if(SobrrErrorUtil.isErrorFree(statusCode, errorArray, errorObject)){
						// On success the group data arrives in the parameter named errorObject;
						// the image is fetched by Picasso and then read back from the LRU cache by
						// URL.
						String avatarUrl = errorObject.getString(NetworkConstants.BACKEND_CHAT_GROUP_AVATAR_URL);
						final String url = avatarUrl;
						SobrrActionUtil.getPicassoInstance().load(avatarUrl).placeholder(R.drawable.chat_image_holder).fetch(new Callback() {
							@Override
							public void onSuccess() {
								// Skips the result if the row has since been rebound to another
								// conversation.
								if (holder1.avatar.getTag() == null || !holder1.avatar.getTag().equals(conversation.getUserName())) {
									return;
								}
								holder1.avatar.setImageBitmap(SobrrActionUtil.getLruCacheInstance().getValueByUri(url));
							}

							@Override
							public void onError() {
							}
						});
					}else{
						// With no group avatar, builds a collage from member avatars already in
						// the small-picture cache; uncached members are skipped and nothing is
						// downloaded, stopping once three are found.
						List<Bitmap> list = new ArrayList<Bitmap>();
						for(int i=0; i < group.getMembers().size(); i++){
							DBFreeMember member = MemberController.getInstance().createMember(Long.parseLong(group.getMembers().get(i)));
							if(TextUtils.isEmpty(member.getAvatar_url())){
								continue;
							}else {
								Bitmap bm = SobrrActionUtil.getLruCacheInstance().getValueByUri(UrlUtil.transformToSmallPicUrl(member.getAvatar_url()));
								if (bm != null) {
									list.add(bm);
								}
							}
							if(list.size() >= 3){
								break;
							}
						}
						
						if (holder1.avatar.getTag() == null || !holder1.avatar.getTag().equals(conversation.getUserName())) {
							return;
						}
						
						// Fewer than three cached avatars gives the plain placeholder; exactly
						// three go to PuzzleUtil for a 44dp square bitmap.
						if(list.size() < 3){
							holder1.avatar.setImageResource(R.drawable.chat_image_holder);
						}else{
							holder1.avatar.setImageBitmap(PuzzleUtil.createBitmap((int)SobrrConstants.dpToPixels(44), (int)SobrrConstants.dpToPixels(44), list));
						}
					}
				}
				
				@Override
				public void handleFailure(int statusCode, JSONArray errorArray, JSONObject errorObject, String responseBody) {
					super.handleFailure(statusCode, errorArray, errorObject, responseBody);
					// On request failure, the same cached-avatar collage is used as the fallback.
					List<Bitmap> list = new ArrayList<Bitmap>();
					for(int i=0; i < group.getMembers().size(); i++){
						DBFreeMember member = MemberController.getInstance().createMember(Long.parseLong(group.getMembers().get(i)));
						if(TextUtils.isEmpty(member.getAvatar_url())){
							continue;
						}else {
							Bitmap bm = SobrrActionUtil.getLruCacheInstance().getValueByUri(UrlUtil.transformToSmallPicUrl(member.getAvatar_url()));
							if (bm != null) {
								list.add(bm);
							}
						}
						if(list.size() >= 3){
							break;
						}
					}
					
					if (holder1.avatar.getTag() == null || !holder1.avatar.getTag().equals(conversation.getUserName())) {
						return;
					}
					
					if(list.size() < 3){
						holder1.avatar.setImageResource(R.drawable.chat_image_holder);
					}else{
						holder1.avatar.setImageBitmap(PuzzleUtil.createBitmap((int)SobrrConstants.dpToPixels(44), (int)SobrrConstants.dpToPixels(44), list));
					}
				}
			});
			}
		} else if(conversation.getType() != EMConversation.EMConversationType.ChatRoom){
			//显示对方的头像
			long  toMemberRemoteId = Long.valueOf(conversation.getUserName());
			// Chat rooms skip this branch and keep the placeholder; for one-to-one rows the small
			// avatar comes from the LRU cache, or is fetched and then read back from the cache.
			DBFreeMember toMember = MemberController.getInstance().createMember(toMemberRemoteId);
			if(TextUtils.isEmpty(toMember.getAvatar_url())){
				// A member with no avatar URL gets a gender-based placeholder.
				holder.avatar.setImageResource(SobrrConstants.getAvatarPlaceholder(toMember.getGender()));
			}else{
				final String avatarUrl = UrlUtil.transformToSmallPicUrl(toMember.getAvatar_url());
				Bitmap bm = SobrrActionUtil.getLruCacheInstance().getValueByUri(avatarUrl);
				if(bm == null){
					final ViewHolder holder1 = holder;
					SobrrActionUtil.getPicassoInstance().load(avatarUrl).fetch(new Callback() {
						@Override
						public void onSuccess() {
							if (holder1.avatar.getTag() == null || !holder1.avatar.getTag().equals(conversation.getUserName())) {
								return;
							}
							holder1.avatar.setImageBitmap(SobrrActionUtil.getLruCacheInstance().getValueByUri(avatarUrl));
						}

						@Override
						public void onError() {
						}
					});
				}else{
					holder.avatar.setImageBitmap(bm);
				}
			}
		}
		// Indexed with the same position as showData, which holds because the filter always
		// replaces the two lists together.
		holder.name.setText(showNameList.get(position));
		holder.name.setTypeface(FontUtil.getRegularTypeFace());
		return convertView;
	}

	private class ViewHolder {
		private RoundedImageView avatar;
		private TextView name;

		public ViewHolder(View v) {
			avatar = (RoundedImageView) v.findViewById(R.id.select_conversion_item_avatar);
			name = (TextView) v.findViewById(R.id.select_conversion_item_name);
		}
	}
	
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence queryString) {
					FilterResults results = new FilterResults();
					// Matching is a case-insensitive substring test on display names, e.g. "bo"
					// matches "Bo, 12".
					if (queryString != null && queryString.length() != 0) {
						ArrayList<EMConversation> filterList = new ArrayList<EMConversation>();
						// showNameList and showData are both replaced in
						// publishResults.
						List<String> filterNames = new ArrayList<String>();
						for (int i = 0; i < nameList.size(); i++) {
							String name = nameList.get(i);
							String querName = queryString.toString();
							name = name.toUpperCase();
							querName = querName.toUpperCase();
							if (name.contains(querName)) { // 按显示名称搜索
								filterList.add(allData.get(i));
								filterNames.add(nameList.get(i));
							}
						}
						results.values = new Object[]{filterList, filterNames};
						results.count = filterList.size();
					} else {
						// A null or empty query restores the full lists.
						results.values = new Object[]{allData, nameList};
						results.count = allData.size();
					}
					return results;
				}
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// results.values holds the conversations (a filtered ArrayList or allData
					// itself) and their matching names.
					Object[] pair = (Object[]) results.values;
					showData = (List<EMConversation>) pair[0];
					showNameList = (List<String>) pair[1];
					notifyDataSetChanged();
				}
			};
		}
		return filter;
	}
	
}
