/*
 * Backs a contact list view whose rows are member cells, section headers, an empty-crew
 * placeholder and a search-suggestion row. Callers fill mData through addItem and
 * addSectionHeaderItem, then call addItemToCrewList so the filter has a snapshot of member rows to
 * search. getFilter swaps mData for the matches from that snapshot. specialType picks which render
 * routine each member row gets. Network actions started from rows or header menus report success
 * by sending a Message with what 0 to the optional Handler. Per-item isLoading keeps spinner state
 * across view recycling.
 */
package com.vellanex.sobrr.base.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.component.ContactItem;
import com.vellanex.sobrr.base.component.ContactItem.ContactCellType;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.enums.FriendshipType;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.util.UIUtil;
import com.vellanex.sobrr.base.widget.FlexMenu;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows are bound in getView; item state that must outlive a recycled view lives on ContactItem,
 * not on the ViewHolder.
 */
public class ContactAdapter extends BaseAdapter {
	/**
	 * Plain rows and the empty-crew cell share this view type, so they share one recycle pool.
	 */
	private static final int TYPE_ITEM = 0;
	/**
	 * Header rows whose positions are recorded in sectionHeader; they never reuse a convertView.
	 */
	private static final int TYPE_SEPARATOR = 1;

	private Context mContext;
	private LayoutInflater mInflater;

	/**
	 * Rows in display order; sectionHeader indexes point into this list. The filter replaces the
	 * whole reference, so outside code must not hold on to the old list.
	 */
	private ArrayList<ContactItem> mData = new ArrayList<ContactItem>();
	/**
	 * Snapshot the filter searches: MEMBER rows except those whose friendship is REQUESTED_TO_ME.
	 */
	private ArrayList<ContactItem> crewList = new ArrayList<ContactItem>();
	/**
	 * Positions in mData that render as separators. They stay valid only while rows are appended
	 * after the header; clearList and a filter pass empty the set.
	 */
	private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

	/**
	 * Created on the first getFilter call and reused afterwards.
	 */
	private Filter filter;
	/**
	 * When true, a non-empty query adds a trailing SEARCH row after the matches.
	 */
	private boolean needSearchFromBackend = false;

	// 0 = normal, 1 = blocked, 2 = hidden, 3 = chat group members
	private int specialType = 0;
	/**
	 * Stays null with the one-argument constructor; success paths then send no refresh message.
	 */
	private Handler mHandler;

	/**
	 * Without a handler, finished row actions cannot ask the owner to rebuild the list.
	 */
	public ContactAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	/**
	 * The handler gets a what-0 Message after each successful accept, deny, unblock, unhide or
	 * bulk keep action.
	 */
	public ContactAdapter(Context context, Handler handler) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mHandler = handler;

	}

	/**
	 * Takes effect on the next bind. It also gates getMembersByFriendship, which collects nothing
	 * unless the type is 0, so bulk header actions only work in normal mode.
	 */
	public void setSpecialType(int type) {
		specialType = type;
	}

	/**
	 * The row renders as TYPE_ITEM because its index is not added to sectionHeader.
	 */
	public void addItem(final ContactItem item) {
		mData.add(item);
	}

	/**
	 * Call this after mData is filled and before any filtering; otherwise the filter searches a
	 * stale or empty snapshot. For example, rows [header, A IS_FRIEND, B REQUESTED_TO_ME, search
	 * cell] produce a crewList of [A].
	 */
	public void addItemToCrewList() {
		// A new list, because after an empty filter pass mData is the old crewList itself.
		crewList = new ArrayList<ContactItem>();
		for (ContactItem item : mData) {
			if (item.cellType == ContactCellType.MEMBER && item.member.getFriendship() != FriendshipType.REQUESTED_TO_ME) {
				crewList.add(item);
			}
		}
	}

	/**
	 * The index is taken after the add: with 3 rows already present, the header lands at index 3
	 * and 3 is recorded.
	 */
	public void addSectionHeaderItem(final ContactItem item) {
		mData.add(item);
		sectionHeader.add(mData.size() - 1);
	}

	@Override
	public int getItemViewType(int position) {
		// Any position not recorded as a header is a plain item, including the empty-crew and
		// search cells.
		return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the number of distinct values getItemViewType returns, or ListView mixes
		// recycle pools.
		return 2;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public ContactItem getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift whenever filtering or deletion changes the
		// rows.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactItem item = mData.get(position);
		// The empty-crew cell is checked before the view type and always inflated fresh. Its view
		// carries no tag, so the TYPE_ITEM path rejects it when recycled.
		if (item.cellType == ContactCellType.NO_CREW) {
			convertView = mInflater.inflate(R.layout.empty_cell, parent, false);

			// Makes the placeholder fill whatever height the rows above it leave free.
			int remainSpace = getListViewRemainSpace(parent);

			// A zero or negative result keeps the height from the layout file.
			if (remainSpace > 0) {
				android.view.ViewGroup.LayoutParams params = convertView.getLayoutParams();
				params.height = remainSpace;
			}

			// initialize the empty crew cell
			TextView t = (TextView) convertView.findViewById(R.id.empty_cell_body_text);
			t.setText(SobrrConstants.getSobrrString(R.string.no_crew));
			t.setTypeface(FontUtil.getBoldTypeFace());

			ImageView pic = (ImageView) convertView.findViewById(R.id.empty_cell_pic);

			pic.setImageResource(R.drawable.no_crew);

			final Button button = (Button) convertView.findViewById(R.id.start_button);
			// The start button in the shared empty-cell layout is hidden for this use.
			button.setVisibility(View.INVISIBLE);

		} else {
			int rowType = getItemViewType(position);

			switch (rowType) {
			case TYPE_ITEM:
				ViewHolder holder = null;
				// A recycled view with no tag is the untagged empty-crew cell from the same pool,
				// so it is inflated again instead of being cast.
				if (convertView == null || convertView.getTag() == null) {
					convertView = mInflater.inflate(R.layout.contact_view_item, parent, false);
					holder = new ViewHolder(convertView);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				if (item.cellType == ContactCellType.MEMBER) {
					// holder.type records which setup last ran. The member setup is repeated only
					// when the holder is new (-1) or last showed a non-member cell.
					if (holder.type != ViewHolder.MEMBER_TYPE) {
						initHolderForMemberItem(holder);
					}
					holder.type = ViewHolder.MEMBER_TYPE;

					// Name, avatar and gender are set for every mode before the mode-specific
					// routine adjusts buttons and the subtitle.
					updateMemberItem(holder, item);

					// No routine runs for values outside 0–3.
					switch (specialType) {
					case 0: // normal members
						renderNormalMember(holder, item);
						break;
					case 1: // blocked members
						renderBlockUserItem(holder, item);
						break;
					case 2: // hidden members
						renderHiddenItem(holder, item);
						break;
					case 3: // chat group members
						renderChatGroupItem(holder, item);
						break;
					}

					// Runs after the render routine so that an empty subtitle, such as a blank
					// distance, collapses the line instead of leaving a gap.
					if (holder.subtitleTextView.getText() == null || holder.subtitleTextView.getText().toString().equals("")) {
						holder.subtitleTextView.setVisibility(View.GONE);
					} else {
						holder.subtitleTextView.setVisibility(View.VISIBLE);
					}

				} else {
					// Unlike the member setup, this runs on every bind of a non-member row.
					initHolderForOtherTypeItem(holder);
					holder.type = ViewHolder.OTHER_TYPE;

					// Only SEARCH gets content; any other non-member cell type shows the emptied
					// row.
					switch (item.cellType) {
					case SEARCH:
						holder.otherTypeAvatar.setImageDrawable(mContext.getResources().getDrawable(R.drawable.search));
						// The 20dp left padding offsets the search icon inside its image view.
						holder.otherTypeAvatar.setPadding((int) SobrrConstants.dpToPixels(20), 0, 0, 0);
						holder.profileTextLayout.setVisibility(View.INVISIBLE);
						holder.searchTextView.setVisibility(View.VISIBLE);
						// The tag holds the text the filter built, such as the search_for string
						// followed by the query in quotes.
						holder.searchTextView.setText(item.tag);
						break;
					}

				}

				break;
			case TYPE_SEPARATOR:
				// Separators always inflate a fresh view, so the click listeners below are
				// attached to a new view each time.
				convertView = mInflater.inflate(R.layout.list_view_separator, parent, false);
				TextView separatorTextView = (TextView) convertView.findViewById(R.id.textSeparator);
				separatorTextView.setText(mData.get(position).tag);
				separatorTextView.setTypeface(FontUtil.getBoldTypeFace());
				// The menu is chosen by comparing the header text with localized strings, so a
				// header tag must equal the resource text exactly to get these actions.
				if (mData.get(position).tag.equals(SobrrConstants.getSobrrString(R.string.friends_request))) {
					final FlexMenu flexMenu = (FlexMenu) convertView.findViewById(R.id.crew_list_header_temp_flex);
					flexMenu.setVisibility(View.VISIBLE);
					ImageView refuseBtn = (ImageView) convertView.findViewById(R.id.crew_list_header_temp_button0);
					ImageView acceptBtn = (ImageView) convertView.findViewById(R.id.crew_list_header_temp_button1);
					refuseBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The swipe menu is closed before the confirmation dialog opens.
							flexMenu.close();
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setMessage(SobrrConstants.getSobrrString(R.string.refuse_all_request));
							builder.setNegativeButton(SobrrConstants.getSobrrString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.setPositiveButton(SobrrConstants.getSobrrString(R.string.yes), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Refuses every REQUESTED_TO_ME member row currently in mData.
									accept(false);
								}
							});
							builder.setCancelable(true);
							AlertDialog alertDialog = builder.create();

							alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

								@Override
								public void onShow(DialogInterface dialogInterface) {
									AlertDialog dialog = (AlertDialog) dialogInterface;
									// The framework title id is looked up by name and the view is
									// null-checked, because the lookup may find no view.
									int alertTitle = mContext.getResources().getIdentifier("alertTitle", "id", "android");
									View titleView = dialog.findViewById(alertTitle);
									if (titleView != null && titleView instanceof TextView) {
										((TextView) titleView).setTypeface(FontUtil.getRegularTypeFace());
									}
									TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
									if (messageView != null) {
										messageView.setTypeface(FontUtil.getRegularTypeFace());
									}
									// The dialog buttons exist only once it is shown, which is why
									// typefaces are set in the show listener.
									Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
									positiveButton.setTypeface(FontUtil.getRegularTypeFace());
									Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
									negativeButton.setTypeface(FontUtil.getRegularTypeFace());
								}
							});
							alertDialog.show();
						}
					});
					acceptBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							flexMenu.close();
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setMessage(SobrrConstants.getSobrrString(R.string.add_all_people));
							builder.setNegativeButton(SobrrConstants.getSobrrString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.setPositiveButton(SobrrConstants.getSobrrString(R.string.yes), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Accepts every REQUESTED_TO_ME member row currently in mData.
									accept(true);
								}
							});
							builder.setCancelable(true);
							AlertDialog alertDialog = builder.create();

							alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

								@Override
								public void onShow(DialogInterface dialogInterface) {
									AlertDialog dialog = (AlertDialog) dialogInterface;
									int alertTitle = mContext.getResources().getIdentifier("alertTitle", "id", "android");
									View titleView = dialog.findViewById(alertTitle);
									if (titleView != null && titleView instanceof TextView) {
										((TextView) titleView).setTypeface(FontUtil.getRegularTypeFace());
									}
									TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
									if (messageView != null) {
										messageView.setTypeface(FontUtil.getRegularTypeFace());
									}
									Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
									positiveButton.setTypeface(FontUtil.getRegularTypeFace());
									Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
									negativeButton.setTypeface(FontUtil.getRegularTypeFace());
								}
							});
							alertDialog.show();
						}
					});
				}
				// A separate check, so a header gets the keep menu only when its tag equals the
				// friends_24hr string.
				if (mData.get(position).tag.equals(SobrrConstants.getSobrrString(R.string.friends_24hr))) {
					final FlexMenu flexMenu = (FlexMenu) convertView.findViewById(R.id.crew_list_header_keep_flex);
					flexMenu.setVisibility(View.VISIBLE);
					ImageView notKeepBtn = (ImageView) convertView.findViewById(R.id.crew_list_header_keep_button0);
					ImageView keepBtn = (ImageView) convertView.findViewById(R.id.crew_list_header_keep_button1);
					notKeepBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							flexMenu.close();
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setMessage(SobrrConstants.getSobrrString(R.string.un_keep_all_people));
							builder.setNegativeButton(SobrrConstants.getSobrrString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.setPositiveButton(SobrrConstants.getSobrrString(R.string.yes), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Turns off continuation for temporary friends that currently
									// have it on.
									notKeepFriend();
								}
							});
							builder.setCancelable(true);
							AlertDialog alertDialog = builder.create();

							alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

								@Override
								public void onShow(DialogInterface dialogInterface) {
									AlertDialog dialog = (AlertDialog) dialogInterface;
									int alertTitle = mContext.getResources().getIdentifier("alertTitle", "id", "android");
									View titleView = dialog.findViewById(alertTitle);
									if (titleView != null && titleView instanceof TextView) {
										((TextView) titleView).setTypeface(FontUtil.getRegularTypeFace());
									}
									TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
									if (messageView != null) {
										messageView.setTypeface(FontUtil.getRegularTypeFace());
									}
									Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
									positiveButton.setTypeface(FontUtil.getRegularTypeFace());
									Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
									negativeButton.setTypeface(FontUtil.getRegularTypeFace());
								}
							});
							alertDialog.show();
						}
					});
					keepBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							flexMenu.close();
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setMessage(SobrrConstants.getSobrrString(R.string.keep_all_people));
							builder.setNegativeButton(SobrrConstants.getSobrrString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.setPositiveButton(SobrrConstants.getSobrrString(R.string.yes), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Turns on continuation for temporary friends that currently
									// have it off.
									keepFriend();
								}
							});
							builder.setCancelable(true);
							AlertDialog alertDialog = builder.create();

							alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

								@Override
								public void onShow(DialogInterface dialogInterface) {
									AlertDialog dialog = (AlertDialog) dialogInterface;
									int alertTitle = mContext.getResources().getIdentifier("alertTitle", "id", "android");
									View titleView = dialog.findViewById(alertTitle);
									if (titleView != null && titleView instanceof TextView) {
										((TextView) titleView).setTypeface(FontUtil.getRegularTypeFace());
									}
									TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
									if (messageView != null) {
										messageView.setTypeface(FontUtil.getRegularTypeFace());
									}
									Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
									positiveButton.setTypeface(FontUtil.getRegularTypeFace());
									Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
									negativeButton.setTypeface(FontUtil.getRegularTypeFace());
								}
							});
							alertDialog.show();
						}
					});
				}
				break;
			}
		}
		return convertView;
	}

	/**
	 * Undoes the non-member layout: the text block moves back to a 15dp margin (30dp for other
	 * cells) and the member avatar replaces the generic icon.
	 */
	private void initHolderForMemberItem(ViewHolder holder) {
		LayoutParams profileLayoutParams = (LayoutParams) holder.profileTextLayout.getLayoutParams();
		profileLayoutParams.leftMargin = (int) SobrrConstants.dpToPixels(15);
		holder.profileTextLayout.setLayoutParams(profileLayoutParams);
		holder.profileTextLayout.setVisibility(View.VISIBLE);
		holder.genderImage.setVisibility(View.VISIBLE);
		holder.subtitleTextView.setVisibility(View.VISIBLE);

		holder.searchTextView.setVisibility(View.INVISIBLE);
		holder.otherTypeAvatar.setVisibility(View.INVISIBLE);
		holder.avatarImageView.setVisibility(View.VISIBLE);
	}

	/**
	 * Sets the fields common to every mode; a nonzero gender shows the female icon.
	 */
	private void updateMemberItem(ViewHolder holder, ContactItem item) {
		holder.nameTextView.setText(item.member.getShowingName());
		UIUtil.setMemberAvatarImageView(holder.avatarImageView, item.member);

		// gender 0 is male
		if (item.member != null && item.member.getGender() != 0) {
			holder.genderImage.setImageDrawable(SobrrConstants.getSobrrDrawerable(R.drawable.feed_gender_female));
		} else {
			holder.genderImage.setImageDrawable(SobrrConstants.getSobrrDrawerable(R.drawable.feed_gender_male));
		}
	}

	/**
	 * Hides every member control and shows the generic icon, with the text block at 30dp and full
	 * width.
	 */
	private void initHolderForOtherTypeItem(ViewHolder holder) {
		LayoutParams profileLayoutParams = (LayoutParams) holder.profileTextLayout.getLayoutParams();
		profileLayoutParams.leftMargin = (int) SobrrConstants.dpToPixels(30);
		profileLayoutParams.width = LayoutParams.MATCH_PARENT;
		holder.profileTextLayout.setLayoutParams(profileLayoutParams);

		holder.specialButton.setVisibility(View.GONE);
		holder.decisionLayout.setVisibility(View.GONE);
		holder.keepButton.setVisibility(View.GONE);
		holder.genderImage.setVisibility(View.INVISIBLE);
		holder.subtitleTextView.setVisibility(View.GONE);
		holder.otherTypeAvatar.setVisibility(View.VISIBLE);
		holder.avatarImageView.setVisibility(View.INVISIBLE);
	}

	/**
	 * The subtitle colour is reset here because a temporary-friend row may have switched a
	 * recycled holder to the expiring colour.
	 */
	private void renderNormalMember(final ViewHolder holder, final ContactItem item) {
		holder.specialButton.setVisibility(View.GONE);
		holder.subtitleTextView.setTextColor(mContext.getResources().getColor(R.color.theme));

		FriendshipType friendshipType = item.member.getFriendship();
		// Each branch sets the keep toggle and the decision buttons itself, since a recycled
		// holder may still show them from another state.
		switch (friendshipType) {
		case TEMPORARY:
			renderTemporaryFriendItem(holder, item);
			break;
		case IS_FRIEND:
			renderFriendItem(holder, item);
			break;
		case REQUESTED_TO_ME:
			renderRequestToMeItem(holder, item);
			break;
		case REQUESTED_BY_ME:
			renderRequestByMeItem(holder);
			break;
		case NOT_FRIEND:
			renderNotFriendItem(holder, item);
			break;
		default:
			break;
		}
	}

	private void renderTemporaryFriendItem(final ViewHolder holder, final ContactItem item) {
		holder.keepButton.setVisibility(View.VISIBLE);
		holder.decisionLayout.setVisibility(View.GONE);

		// The listener is a click listener, not a checked-change listener, so setting the state
		// here sends no network request.
		holder.keepButton.setChecked(item.member.getContinue_enabled());

		holder.keepButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				// When the click listener runs, the toggle already shows its new state.
				final boolean isKeeping = ((ToggleButton) v).isChecked();
				// The local record is written first so the list reflects the choice right away;
				// the callback reverts it on failure.
				MemberController.getInstance().setContinueEnabled(item.member, isKeeping);

				NetworkUtil.updateContinueFriendship(item.member, new SobrrResponseHandler() {

					@Override
					public void handle(int responseCode, JSONArray errors, JSONObject response) {
						// Only an exact 200 counts as success here.
						if (responseCode == 200) {
							// successfully updated to backend
							return;
						}

						// update to backend failed, revert DB
						MemberController.getInstance().setContinueEnabled(item.member, !isKeeping);

						// revert in current page
						((ToggleButton) v).setChecked(isKeeping ? false : true);

						// Shown after both the stored value and the toggle have been reverted.
						SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
					}

				});
			}
		});

		// Switches to the warning colour when the state change is close to expiry.
		if (SobrrConstants.isTimeExpiring(item.member.getState_changed_at())) {
			holder.subtitleTextView.setTextColor(mContext.getResources().getColor(R.color.expiring_text_color));
		}

		// The subtitle shows the remaining time counted from getState_changed_at.
		holder.subtitleTextView.setText(SobrrConstants.getTimeIntervalBeforeExpiration(item.member.getState_changed_at()));
	}

	private void renderFriendItem(final ViewHolder holder, final ContactItem item) {
		holder.decisionLayout.setVisibility(View.GONE);
		holder.keepButton.setVisibility(View.GONE);

		// An empty distance string hides the subtitle later in getView.
		holder.subtitleTextView.setText(getDistance(item.member.getLatitude(), item.member.getLongitude()));
	}

	private void renderNotFriendItem(final ViewHolder holder, final ContactItem item) {
		holder.keepButton.setVisibility(View.GONE);
		holder.decisionLayout.setVisibility(View.GONE);

		holder.subtitleTextView.setText(getDistance(item.member.getLatitude(), item.member.getLongitude()));

		// Official members get no add button; specialButton was already hidden at the start of
		// renderNormalMember.
		if (item.member.getIs_official()) {
			return;
		}

		// request
		if (item.isLoading) {
			// A request is in flight for this item, so the spinner is restored when the row is
			// rebound mid-request.
			holder.specialButton.setVisibility(View.GONE);
			holder.addFriendProgressbar.setVisibility(View.VISIBLE);
		} else {
			holder.specialButton.setVisibility(View.VISIBLE);
			holder.addFriendProgressbar.setVisibility(View.GONE);
			// A fixed 40dp width for the add icon; the hidden-member path resets it to
			// WRAP_CONTENT on recycled holders.
			LayoutParams specialButtonParams = (LayoutParams) holder.specialButton.getLayoutParams();
			specialButtonParams.width = (int) SobrrConstants.dpToPixels(40);
			holder.specialButton.setBackgroundDrawable(SobrrConstants.getSobrrDrawerable(R.drawable.crew_add));
			holder.specialButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// The item flag is set alongside the view change so any rebind during the
					// request keeps showing the spinner.
					holder.specialButton.setVisibility(View.GONE);
					holder.addFriendProgressbar.setVisibility(View.VISIBLE);
					item.isLoading = true;

					NetworkUtil.sendFriendRequest(item.member.getRemote_id(), null, new SobrrResponseHandler() {

						@Override
						public void handle(int responseCode, JSONArray errors, JSONObject response) {
							// On success the member becomes REQUESTED_BY_ME and is saved, so later
							// binds go through renderRequestByMeItem.
							if (SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
								// successful
								item.member.setFriendship(FriendshipType.REQUESTED_BY_ME);
								MemberController.getInstance().update(item.member);

								holder.subtitleTextView.setText(SobrrConstants.getSobrrString(R.string.request_sent).toLowerCase());
								LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.subtitleTextView.getLayoutParams();
								holder.subtitleTextView.setVisibility(View.VISIBLE);
							} else if (SobrrErrorUtil.isBackendErrorOfType(errors, (short) 1)) {
								SobrrMessageBanner.showErrorBanner(SobrrErrorType.Friendship_Already_Exists_Error);
							} else {
								// show error message
								SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);

								holder.specialButton.setVisibility(View.VISIBLE);
							}
							// Reached by all three branches, so the spinner and loading flag are
							// always cleared once a response is handled.
							holder.addFriendProgressbar.setVisibility(View.GONE);
							item.isLoading = false;
						}

						@Override
						public void handleFailure(int statusCode, JSONArray errorArray, JSONObject errorObject, String errorString) {
							super.handleFailure(statusCode, errorArray, errorObject, errorString);
							holder.specialButton.setVisibility(View.VISIBLE);
							holder.addFriendProgressbar.setVisibility(View.GONE);
							item.isLoading = false;
						}
					});
				}
			});
		}
	}

	/**
	 * The holder was captured at bind time; if the row is reused during a request, the item's
	 * isLoading flag is what the next bind reads.
	 */
	private void renderRequestToMeItem(final ViewHolder holder, final ContactItem item) {
		holder.keepButton.setVisibility(View.GONE);
		holder.decisionLayout.setVisibility(View.VISIBLE);

		if (item.isLoading) {
			holder.acceptButton.setVisibility(View.GONE);
			holder.denyButton.setVisibility(View.GONE);
			holder.processRequestProgressbar.setVisibility(View.VISIBLE);
		} else {
			holder.acceptButton.setVisibility(View.VISIBLE);
			holder.denyButton.setVisibility(View.VISIBLE);
			holder.processRequestProgressbar.setVisibility(View.GONE);

			// Both accept and deny hide the two buttons and mark the item loading until the
			// controller answers.
			holder.acceptButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					holder.acceptButton.setVisibility(View.GONE);
					holder.denyButton.setVisibility(View.GONE);
					holder.processRequestProgressbar.setVisibility(View.VISIBLE);
					item.isLoading = true;

					MemberController.getInstance().handleFriendshipRequest(item.member, true, new SobrrResponseHandler() {

						@Override
						public void handle(boolean success) {
							// On success the buttons stay hidden and isLoading stays true; the
							// handler message lets the owner rebuild the rows.
							if (success) {
								// TODO success -> update view?

								if (mHandler != null) {
									Message message = Message.obtain();
									message.what = 0;
									mHandler.sendMessage(message);
								}
								return;
							}

							// show back button
							holder.acceptButton.setVisibility(View.VISIBLE);
							holder.denyButton.setVisibility(View.VISIBLE);
							holder.processRequestProgressbar.setVisibility(View.GONE);
							item.isLoading = false;
						}
					});
				}
			});

			holder.denyButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					holder.acceptButton.setVisibility(View.GONE);
					holder.denyButton.setVisibility(View.GONE);
					holder.processRequestProgressbar.setVisibility(View.VISIBLE);
					item.isLoading = true;

					// The same flow as accept, with false passed to decline the request.
					MemberController.getInstance().handleFriendshipRequest(item.member, false, new SobrrResponseHandler() {

						@Override
						public void handle(boolean success) {
							if (success) {
								// TODO success -> update view?
								if (mHandler != null) {
									Message message = Message.obtain();
									message.what = 0;
									mHandler.sendMessage(message);
								}
								return;
							}

							// show back button
							holder.acceptButton.setVisibility(View.VISIBLE);
							holder.denyButton.setVisibility(View.VISIBLE);
							holder.processRequestProgressbar.setVisibility(View.GONE);
							item.isLoading = false;
						}
					});
				}
			});
		}

		// Within 24 hours of the state change a countdown is shown; after that the distance is
		// shown.
		if (SobrrConstants.nowIsWithin24HrsAfterDate(item.member.getState_changed_at())) {
			holder.subtitleTextView.setText(SobrrConstants.getTimeIntervalBeforeExpiration(item.member.getState_changed_at()));
		} else {
			holder.subtitleTextView.setText(getDistance(item.member.getLatitude(), item.member.getLongitude()));
		}
	}

	private void renderRequestByMeItem(final ViewHolder holder) {
		holder.decisionLayout.setVisibility(View.GONE);
		holder.keepButton.setVisibility(View.GONE);
		// No spinner is shown and no request is made; the subtitle just reports the sent request.
		holder.subtitleTextView.setText(SobrrConstants.getSobrrString(R.string.request_sent).toLowerCase());

		// Clears a spinner left visible on a recycled holder by the add-friend flow.
		holder.addFriendProgressbar.setVisibility(View.GONE);
	}

	/**
	 * Blocked-user mode: the only control is an unblock button; the subtitle is hidden before the
	 * text check in getView runs.
	 */
	private void renderBlockUserItem(final ViewHolder holder, final ContactItem item) {
		holder.decisionLayout.setVisibility(View.GONE);
		holder.keepButton.setVisibility(View.GONE);
		holder.subtitleTextView.setVisibility(View.GONE);

		if (item.isLoading) {
			holder.specialButton.setVisibility(View.GONE);
			holder.addFriendProgressbar.setVisibility(View.VISIBLE);
		} else {
			holder.specialButton.setVisibility(View.VISIBLE);
			holder.addFriendProgressbar.setVisibility(View.GONE);
			holder.specialButton.setText(SobrrConstants.getSobrrString(R.string.unblock));
			// Text and background are set on each bind because the not-friend path gives the same
			// button an icon background.
			holder.specialButton.setBackgroundDrawable(SobrrConstants.getSobrrDrawerable(R.drawable.rounded_corners_theme));
			holder.specialButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					holder.specialButton.setVisibility(View.GONE);
					holder.addFriendProgressbar.setVisibility(View.VISIBLE);
					item.isLoading = true;

					// During the call, isLoading keeps the spinner showing across rebinds.
					NetworkUtil.unblockUser(item.member.getRemote_id(), new SobrrResponseHandler() {

						@Override
						public void handle(int responseCode, JSONArray errors, JSONObject response) {
							// On failure only the response code decides the message, unlike the
							// friend-request path, which also passes errors.
							if (!SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
								// show error message
								SobrrErrorUtil.showNetworkOrServiceError(responseCode);

								// show back button
								holder.specialButton.setVisibility(View.VISIBLE);
								holder.addFriendProgressbar.setVisibility(View.GONE);
								item.isLoading = false;
								return;
							}
							// Success only asks the owner to reload; the row is not removed here.
							if (mHandler != null) {
								Message message = Message.obtain();
								message.what = 0;
								mHandler.sendMessage(message);
								holder.addFriendProgressbar.setVisibility(View.GONE);
							}

						}
					});
				}
			});
		}
	}

	/**
	 * Hidden-member mode mirrors the blocked mode but calls unhideFeeds.
	 */
	private void renderHiddenItem(final ViewHolder holder, final ContactItem item) {
		holder.decisionLayout.setVisibility(View.GONE);
		holder.keepButton.setVisibility(View.GONE);
		holder.subtitleTextView.setVisibility(View.GONE);

		if (item.isLoading) {
			holder.specialButton.setVisibility(View.GONE);
			holder.addFriendProgressbar.setVisibility(View.VISIBLE);
		} else {
			holder.specialButton.setVisibility(View.VISIBLE);
			holder.addFriendProgressbar.setVisibility(View.GONE);
			LayoutParams specialButtonParams = (LayoutParams) holder.specialButton.getLayoutParams();
			// Resets the 40dp width that the add-friend icon may have left on a recycled holder.
			specialButtonParams.width = LayoutParams.WRAP_CONTENT;
			holder.specialButton.setBackgroundDrawable(SobrrConstants.getSobrrDrawerable(R.drawable.rounded_corners_theme));
			holder.specialButton.setText(SobrrConstants.getSobrrString(R.string.unhide));
			holder.specialButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					holder.specialButton.setVisibility(View.GONE);
					holder.addFriendProgressbar.setVisibility(View.VISIBLE);
					item.isLoading = true;

					NetworkUtil.unhideFeeds(item.member.getRemote_id(), new SobrrResponseHandler() {

						@Override
						public void handle(int responseCode, JSONArray errors, JSONObject response) {
							if (!SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
								// show error message
								SobrrErrorUtil.showNetworkOrServiceError(responseCode);

								// show back button
								holder.specialButton.setVisibility(View.VISIBLE);
								holder.addFriendProgressbar.setVisibility(View.GONE);
								item.isLoading = false;
								return;
							}
							// On success nothing changes in the row itself beyond the spinner; the
							// owner is expected to rebuild from the message.
							if (mHandler != null) {
								Message message = Message.obtain();
								message.what = 0;
								mHandler.sendMessage(message);
							}

						}
					});
				}
			});
		}
	}

	/**
	 * Chat-group members show only name, avatar, gender and subtitle, with every button hidden.
	 */
	private void renderChatGroupItem(final ViewHolder holder, final ContactItem item) {
		holder.decisionLayout.setVisibility(View.GONE);
		holder.keepButton.setVisibility(View.GONE);
		holder.specialButton.setVisibility(View.GONE);
	}

	/**
	 * Parent height minus the heights of the current children. For example, with a parent 800px
	 * tall and three 100px rows the result is 500.
	 */
	private int getListViewRemainSpace(ViewGroup parent) {
		int remainSpace = 0;

		// A parent that has not been laid out reports height 0, so 0 is returned and the layout
		// height is kept.
		if (parent.getHeight() == 0) {
			return remainSpace;
		}

		// Calculate total occupied height
		int childHeight = 0;
		for (int i = 0; i < parent.getChildCount(); i++) {
			childHeight = childHeight + parent.getChildAt(i).getHeight();
		}
		// The result can be negative when the children overflow; the caller applies it only when
		// positive.
		remainSpace = parent.getHeight() - childHeight;

		return remainSpace;
	}

	/**
	 * crewList is left alone, so call addItemToCrewList again after refilling or the filter
	 * searches the old rows.
	 */
	public void clearList() {
		if (mData.size() > 0) {
			mData.clear();
		}
		if (sectionHeader.size() > 0) {
			sectionHeader.clear();
		}
	}

	public void setNeedSearchFromBackend(boolean needSearch) {
		this.needSearchFromBackend = needSearch;
	}

	/**
	 * The filter appends the SEARCH row last, so this drops the final row whatever its type.
	 */
	public void removeSearchItemFromMdata() {
		if (mData != null && mData.size() > 0) {
			mData.remove(mData.size() - 1);
		}
	}

	/*****************************************************************************
	 * 
	 * load/filter data from in memory array.
	 * 
	 ******************************************************************************/
	@SuppressLint("DefaultLocale")
	public Filter getFilter() {
		// One Filter instance is kept, so the fields it reads are shared with later calls.
		if (filter == null)
			filter = new Filter() {

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {

					FilterResults oReturn = new FilterResults();
					ArrayList<ContactItem> results = new ArrayList<ContactItem>();

					// An empty or null query restores every crew row.
					if (constraint == null || constraint.length() == 0) {
						oReturn.values = crewList;
						oReturn.count = crewList.size();
					} else {
						for (ContactItem crew : crewList) {
							// Case-insensitive substring match on username, or on alias when the
							// alias is non-empty. For example, the query "an" matches the username
							// "Daniel" because "DANIEL" contains "AN".
							if (crew.member.getUsername().toUpperCase().contains(constraint.toString().toUpperCase()) || (!TextUtils.isEmpty(crew.member.getAlias()) && crew.member.getAlias().toUpperCase().contains(constraint.toString().toUpperCase())))
								results.add(crew);
						}
						oReturn.values = results;
						oReturn.count = results.size();
					}
					return oReturn;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Runs on the UI thread; the rows and header positions built by earlier add
					// calls are replaced.
					mData = (ArrayList<ContactItem>) results.values;
					// The filtered rows come from crewList, which holds no section headers.
					sectionHeader.clear();
					// With the query "ab", the added row's tag is the search_for text followed by
					// a space and "ab" in quotes.
					if (constraint.length() > 0 && needSearchFromBackend) {
						addItem(new ContactItem(SobrrConstants.getSobrrString(R.string.search_for) + " \"" + constraint + "\"", ContactCellType.SEARCH));
					}
					notifyDataSetChanged();
				}
			};
		return filter;
	}

	/**
	 * Caches the child views of contact_view_item, with type recording which setup routine last
	 * ran on them.
	 */
	static class ViewHolder {
		public static int MEMBER_TYPE = 0;
		public static int OTHER_TYPE = 1;

		/**
		 * -1 matches neither constant, so the first member bind always runs the member setup.
		 */
		int type = -1;

		RelativeLayout contactBackgroundLayout;
		RoundedImageView avatarImageView;
		ImageView genderImage;
		ImageView otherTypeAvatar;

		LinearLayout profileTextLayout;
		TextView nameTextView;
		TextView subtitleTextView;

		ToggleButton keepButton;
		RelativeLayout decisionLayout;
		Button acceptButton;
		Button denyButton;
		Button specialButton;
		TextView searchTextView;
		ProgressBar addFriendProgressbar;
		ProgressBar processRequestProgressbar;

		public ViewHolder(View view) {
			contactBackgroundLayout = (RelativeLayout) view.findViewById(R.id.contact_background);
			avatarImageView = (RoundedImageView) view.findViewById(R.id.avatar);
			genderImage = (ImageView) view.findViewById(R.id.avatar_gender_image);
			otherTypeAvatar = (ImageView) view.findViewById(R.id.other_type_avatar);

			profileTextLayout = (LinearLayout) view.findViewById(R.id.profile_text_layout);
			nameTextView = (TextView) view.findViewById(R.id.name);
			subtitleTextView = (TextView) view.findViewById(R.id.subtitle);

			keepButton = (ToggleButton) view.findViewById(R.id.keepbutton);
			decisionLayout = (RelativeLayout) view.findViewById(R.id.decision_layout);
			acceptButton = (Button) view.findViewById(R.id.accept_button);
			denyButton = (Button) view.findViewById(R.id.deny_button);
			specialButton = (Button) view.findViewById(R.id.special_button);
			searchTextView = (TextView) view.findViewById(R.id.crew_search_text_view);
			addFriendProgressbar = (ProgressBar) view.findViewById(R.id.add_friend_progressbar);
			processRequestProgressbar = (ProgressBar) view.findViewById(R.id.process_request_progressbar);

			// Typefaces and initial spinner visibility are set once per inflated view, not on
			// every bind.
			initHolderForListItem();
		}

		private void initHolderForListItem() {
			subtitleTextView.setTypeface(FontUtil.getLightTypeFace());
			subtitleTextView.setTextColor(SobrrConstants.getSobrrColor(R.color.theme));

			addFriendProgressbar.setVisibility(View.GONE);
			processRequestProgressbar.setVisibility(View.GONE);

			searchTextView.setTypeface(FontUtil.getRegularTypeFace());
			nameTextView.setTypeface(FontUtil.getLightTypeFace());
			specialButton.setTypeface(FontUtil.getRegularTypeFace());
		}
	}

	/**
	 * Returns an empty string when no location manager is available, which makes the subtitle
	 * collapse.
	 */
	protected String getDistance(double latitude, double longitude) {
		return SobrrActionUtil.getLocationManager() != null ? SobrrActionUtil.getLocationManager().getDistanceFromMe(latitude, longitude) : "";
	}

	/**
	 * Scans mData, so after filtering only the rows on screen are collected; in any mode other
	 * than 0 the list is empty.
	 */
	private List<DBFreeMember> getMembersByFriendship(FriendshipType friendshipType) {
		List<DBFreeMember> members = new ArrayList<DBFreeMember>();
		for (int i = 0; i < mData.size(); i++) {
			ContactItem item = mData.get(i);
			if (specialType == 0 && item.cellType == ContactCellType.MEMBER && item.member.getFriendship() == friendshipType) {
				members.add(item.member);
			}
		}
		return members;
	}

	/**
	 * Bulk accept or refuse of every pending incoming request currently listed.
	 */
	private void accept(boolean isAccepted) {

		List<DBFreeMember> members = getMembersByFriendship(FriendshipType.REQUESTED_TO_ME);
		// The list is never null here; an empty list skips the network call.
		if (members == null || members.size() == 0) {
			return;
		}
		MemberController.getInstance().handleFriendshipRequests(members, isAccepted, new SobrrResponseHandler() {

			@Override
			public void handle(boolean success) {
				// Only success is acted on; on failure no message is sent and the rows keep their
				// state.
				if (success) {
					// network success, refresh the ui
					if (mHandler != null) {
						Message message = Message.obtain();
						message.what = 0;
						mHandler.sendMessage(message);
					}
				}
			};
		});
	}

	/**
	 * Collects temporary friends that have continuation on and asks the backend to turn it off for
	 * all of them in one call.
	 */
	private void notKeepFriend() {
		final List<DBFreeMember> toBeNotKeepFriends = new ArrayList<DBFreeMember>();
		for (DBFreeMember member : getMembersByFriendship(FriendshipType.TEMPORARY)) {
			if (member.getContinue_enabled()) {
				toBeNotKeepFriends.add(member);
			}
		}
		if (toBeNotKeepFriends.size() == 0) {
			// no need api call
			return;
		}
		NetworkUtil.updateContinueFriendships(toBeNotKeepFriends, false, new SobrrResponseHandler() {

			@Override
			public void handle(int responseCode, JSONArray errors, JSONObject response) {
				// Each returned friendship is matched to a sent member by remote id, and the
				// returned continue flag is saved. For example, if members 5 and 7 were sent and
				// only 5 comes back, only 5 is updated locally.
				JSONArray array = response != null ? response.optJSONArray(NetworkConstants.BACKEND_FRIENDSHIPS) : null;
				for (int i = 0; array != null && i < array.length(); i++) {
					JSONObject jsonObject = array.optJSONObject(i);
					JSONObject memberJSON = jsonObject.optJSONObject(NetworkConstants.BACKEND_MEMBER);
					DBFreeMember remoteMember = MemberController.createMember(memberJSON);
					for (DBFreeMember toBeKeepMember : toBeNotKeepFriends) {
						if (toBeKeepMember.getRemote_id().equals(remoteMember.getRemote_id())) {
							// same member
							toBeKeepMember.setContinue_enabled(jsonObject.optBoolean(NetworkConstants.BACKEND_CONTINUE_ENABLED));
							MemberController.getInstance().update(toBeKeepMember);
						}
					}
				}

				// The refresh message is sent whatever the response code, after any partial
				// results have been saved.
				if (mHandler != null) {
					Message message = Message.obtain();
					message.what = 0;
					mHandler.sendMessage(message);
				}

				// An error is shown after the refresh for any code other than 200.
				if (responseCode != 200) {
					SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
				}
			}

		});
	}

	/**
	 * Mirror of notKeepFriend for temporary friends whose continuation is off, asking the backend
	 * to turn it on.
	 */
	private void keepFriend() {
		final List<DBFreeMember> toBeKeepFriends = new ArrayList<DBFreeMember>();
		for (DBFreeMember member : getMembersByFriendship(FriendshipType.TEMPORARY)) {
			if (!member.getContinue_enabled()) {
				toBeKeepFriends.add(member);
			}
		}

		if (toBeKeepFriends.size() == 0) {
			// no need api call
			return;
		}
		NetworkUtil.updateContinueFriendships(toBeKeepFriends, true, new SobrrResponseHandler() {

			@Override
			public void handle(int responseCode, JSONArray errors, JSONObject response) {
				JSONArray array = response != null ? response.optJSONArray(NetworkConstants.BACKEND_FRIENDSHIPS) : null;
				for (int i = 0; array != null && i < array.length(); i++) {
					JSONObject jsonObject = array.optJSONObject(i);
					JSONObject memberJSON = jsonObject.optJSONObject(NetworkConstants.BACKEND_MEMBER);
					DBFreeMember remoteMember = MemberController.createMember(memberJSON);
					for (DBFreeMember toBeKeepMember : toBeKeepFriends) {
						if (toBeKeepMember.getRemote_id().equals(remoteMember.getRemote_id())) {
							// same member
							toBeKeepMember.setContinue_enabled(jsonObject.optBoolean(NetworkConstants.BACKEND_CONTINUE_ENABLED));
							MemberController.getInstance().update(toBeKeepMember);
						}
					}
				}

				if (mHandler != null) {
					Message message = Message.obtain();
					message.what = 0;
					mHandler.sendMessage(message);
				}

				if (responseCode != 200) {
					SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
				}
			}

		});
	}

	/**
	 * Removes the first row whose member has the same remote id from both mData and crewList, then
	 * redraws.
	 */
	public void deleteMember(DBFreeMember member) {
		for (Iterator iterator = mData.iterator(); iterator.hasNext();) {
			ContactItem item = (ContactItem) iterator.next();
			if (item.member.getRemote_id().equals(member.getRemote_id())) {
				// Leaving the loop right after the list's own remove keeps the iterator from being
				// advanced after the change.
				mData.remove(item);
				break;
			}

		}
		// Also removed from the snapshot so a later filter pass does not bring the member back.
		for (Iterator iterator = crewList.iterator(); iterator.hasNext();) {
			ContactItem item = (ContactItem) iterator.next();
			if (item.member.getRemote_id().equals(member.getRemote_id())) {
				crewList.remove(item);
				break;
			}
		}
		this.notifyDataSetChanged();
	}
}
