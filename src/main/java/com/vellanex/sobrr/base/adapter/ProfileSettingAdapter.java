/*
 * Builds the rows of a profile settings list from two parallel resource arrays read once in the
 * constructor: one holds item type codes and the other holds titles. getCount and getItem use the
 * title array, while getItemType and getView read the type array at the same position, so both
 * arrays must line up index by index. Each getView call styles a row in one of three ways:
 * position 0 becomes a blank spacer, HEADER types become an uppercase section caption, and every
 * other type becomes a setting row. A setting row's right-hand text comes from the current member,
 * the app version or the location-share label map built by initUsedString.
 */
package com.vellanex.sobrr.base.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.enums.ProfileSettingItemType;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.PhoneNumberUtil;
import com.vellanex.sobrr.base.util.UIUtil;
import com.makeramen.RoundedImageView;

import java.util.HashMap;

public class ProfileSettingAdapter extends BaseAdapter{

	private LayoutInflater inflater;

	/**
	 * Type code per row, read by position alongside titleArray and compared with
	 * ProfileSettingItemType constants; it must be at least as long as titleArray because getCount
	 * is based on titles.
	 */
	private int[] itemTypeArray;
	private String[] titleArray;
	
	/**
	 * Maps backend location-share values to the labels shown in the LOCATIONSHARESETTING row;
	 * protected so a subclass overriding initUsedString can fill it.
	 */
	protected HashMap<String, String> locationShareNameMap;
	
	public ProfileSettingAdapter(Context context){
		super();
		this.itemTypeArray = SobrrConstants.getSobrrIntegerArray(R.array.profile_setting_type_array);
		this.titleArray = SobrrConstants.getSobrrStringArray(R.array.profile_setting_array);
		inflater = LayoutInflater.from(context);
		// Runs last in the constructor, so the label map is in place before the list asks for any
		// row.
		initUsedString();
	}
	
	@Override
	public int getCount() {
		return titleArray.length;
	}

	@Override
	public Object getItem(int position) {
		return titleArray[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public int getItemType(int position){
		return itemTypeArray[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// convertView is ignored and a new row is inflated on every call, so each branch below
		// starts from the layout defaults instead of a recycled row's leftover styling.
		View view = inflater.inflate(R.layout.profile_setting_item, parent, false);
		
		TextView leftTextView = (TextView)view.findViewById(R.id.profile_setting_item_left_textview);
		TextView rightTextView = (TextView)view.findViewById(R.id.profile_setting_item_right_textview);
		ImageView arrow = (ImageView)view.findViewById(R.id.profile_setting_item_arrow);
		RoundedImageView avatar = (RoundedImageView)view.findViewById(R.id.profile_setting_item_avatar);
		
		// Hidden by default; only the AVATAR case makes it visible.
		avatar.setVisibility(View.INVISIBLE);
		
		rightTextView.setTypeface(FontUtil.getLightTypeFace());
		rightTextView.setTextColor(SobrrConstants.getSobrrColor(R.color.light_text));
		
		// Position 0 is always a 10dp background-coloured spacer with no text, whatever its type
		// code or title entry.
		if(position == 0){
			arrow.setVisibility(View.INVISIBLE);
			view.setBackgroundColor(SobrrConstants.getSobrrColor(R.color.background));
			// Inflating with a parent and attachToRoot false gives the row layout params from that
			// parent, so getLayoutParams is non-null here and its height can be overridden.
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			lp.height = (int)SobrrConstants.dpToPixels(10);
			view.setLayoutParams(lp);
		}else{
			if(itemTypeArray[position] == ProfileSettingItemType.HEADER){
				arrow.setVisibility(View.INVISIBLE);
				// Header titles are shown uppercased, e.g. "Account" becomes "ACCOUNT", and sit at
				// the bottom centre of a 36dp row.
				leftTextView.setText(titleArray[position].toUpperCase());
				leftTextView.setTypeface(FontUtil.getBoldTypeFace());
				leftTextView.setTextColor(SobrrConstants.getSobrrColor(R.color.grey_darker_offset));
				leftTextView.setTextSize(13);
				leftTextView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
				leftTextView.setPadding(0, 0, 0, 15);
				view.setBackgroundColor(SobrrConstants.getSobrrColor(R.color.background));
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				lp.height = (int)SobrrConstants.dpToPixels(36);
				view.setLayoutParams(lp);
			}else{
				arrow.setVisibility(View.VISIBLE);
				leftTextView.setText(titleArray[position]);
				leftTextView.setTypeface(FontUtil.getLightTypeFace());
				leftTextView.setTextColor(SobrrConstants.getSobrrColor(R.color.theme));
				leftTextView.setTextSize(15);
				rightTextView.setTextSize(15);
				rightTextView.setTextColor(SobrrConstants.getSobrrColor(R.color.light_theme));
				view.setBackgroundColor(SobrrConstants.getSobrrColor(R.color.light_gray));
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				// Every non-header row starts at 50dp; the AVATAR case below raises the same
				// params object to 80dp.
				lp.height = (int)SobrrConstants.dpToPixels(50);
				view.setLayoutParams(lp);
				switch(itemTypeArray[position]){
					case ProfileSettingItemType.AVATAR:
						lp.height = (int)SobrrConstants.dpToPixels(80);
						view.setLayoutParams(lp);
						rightTextView.setVisibility(View.INVISIBLE);
						avatar.setVisibility(View.VISIBLE);
						UIUtil.setMemberAvatarImageView(avatar, MemberController.getMe());
						break;
					case ProfileSettingItemType.USERNAME:
						// With no current member the right-hand text is empty.
						rightTextView.setText(MemberController.getMe() == null ? "" : MemberController.getMe().getUsername());
						break;
					case ProfileSettingItemType.GENDER:
						rightTextView.setText(MemberController.getMe() == null ? "" : MemberController.getGenderStr(MemberController.getMe().getGender().shortValue()));
						break;
					case ProfileSettingItemType.PHONE_NUMBER:
						String s = MemberController.getMe() == null ? "" : MemberController.getMe().getPhone_number();
						// A US number is recognised as "+1" plus ten digits (12 characters) and a
						// Chinese one as "+86" plus eleven digits (14 characters); anything else,
						// including the empty string when there is no member, is shown
						// unformatted.
						if(s.startsWith("+1") && s.length() == 12){
							s = PhoneNumberUtil.formatNumberForUS(s);
							rightTextView.setText(s);
						}else if(s.startsWith("+86") && s.length() == 14){
							s = PhoneNumberUtil.formatNumberForCN(s);
							rightTextView.setText(s);
						}else{
							rightTextView.setText(s);
						}
						break;
					case ProfileSettingItemType.LOCATIONSHARESETTING:
						// A share value that is not a key in the map makes get return null, and
						// the row then shows no text.
						rightTextView.setText(MemberController.getMe() == null ? "" : locationShareNameMap.get(MemberController.getMe().getLocationShare()));
						break;
					case ProfileSettingItemType.VERSION_INFO:
						rightTextView.setText(SobrrConstants.getAppVersion());
						arrow.setVisibility(View.INVISIBLE);
						// Zeroing the width as well as hiding the arrow frees its space for the
						// version text, since INVISIBLE alone still reserves layout room.
						arrow.getLayoutParams().width = 0;
						break;
					case ProfileSettingItemType.CONTACTUS:
					case ProfileSettingItemType.DELETEACCOUNT:
					case ProfileSettingItemType.SIGNOUT:
						// These action rows keep the 50dp setting styling but show no arrow and no
						// right-hand text.
						arrow.setVisibility(View.INVISIBLE);
						break;
					default:
				}
			}
		}
		
		return view;
	}

	/**
	 * Keys are backend location-share values from NetworkConstants; values are localised strings,
	 * so the label follows the app's resources.
	 */
	protected void initUsedString() {
		
		String city = SobrrConstants.getSobrrString(R.string.location_share_city);
		String distance = SobrrConstants.getSobrrString(R.string.location_share_distance);
		
		locationShareNameMap = new HashMap<String, String>();
		locationShareNameMap.put(NetworkConstants.BACKEND_LOCATION_SHARE_CITY, city);
		locationShareNameMap.put(NetworkConstants.BACKEND_LOCATION_SHARE_DISTANCE, distance);
	}
	
}
