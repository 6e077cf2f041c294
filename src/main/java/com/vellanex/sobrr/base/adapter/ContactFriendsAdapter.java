/*
 * Backs a ListView of phone contacts that mixes section-title rows with person rows. Contacts
 * linked to a member show a username, a gender icon and a friend-state icon, while plain phone
 * contacts show their photo and an add icon. Tapping the icon on a member row sends one friend
 * request; on a phone contact it fetches a download link and opens an SMS invite. The add-friend
 * title row has a menu that, after confirmation, sends requests to every member contact not yet a
 * friend, then reloads members from MemberController, re-sorts and redraws. mContacts alone
 * supplies the rows; sobrrContacts is the separate list that the bulk add and the refresh edit and
 * sort.
 */
package com.vellanex.sobrr.base.adapter;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.component.ContactMember;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.enums.FriendshipType;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.event.UpdateFriendStatusEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.util.UIUtil;
import com.vellanex.sobrr.base.widget.FlexMenu;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactFriendsAdapter extends BaseAdapter {
    /**
     * Rows in display order, title rows included; the caller's list is kept by reference, so
     * getCount and getItem read whatever it holds at the time.
     */
    private List<ContactMember> mContacts;
    /**
     * Member contacts targeted by the bulk add; may be null, which every user of it checks before
     * reading.
     */
    private List<ContactMember> sobrrContacts;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Built on the first call to sortByFriendType and reused after that.
     */
    private Comparator<ContactMember> comparator;

    public ContactFriendsAdapter(Context context, List<ContactMember> mContact, List<ContactMember> sobrrContact) {
        this.context = context;
        this.mContacts = mContact;
        this.sobrrContacts = sobrrContact;
        inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return mContacts.size();
    }

    public ContactMember getItem(int position) {
        return mContacts.get(position);
    }

    /**
     * The id is just the position, so it does not follow an item when the list changes order.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        final ContactMember contact = getItem(position);

        // Title rows are inflated fresh on every call and get no ViewHolder tag, so a recycled
        // title view is never mistaken for a person row.
        if (contact.getCellType() == ContactMember.CellType.TITLE) {
            convertView = inflater.inflate(R.layout.contact_friends_list_view_separator, parent, false);
            // set text to textSeparator
            TextView tv = (TextView) convertView.findViewById(R.id.contact_friends_textSeparator);
            tv.setText(contact.getName());
            tv.setTypeface(FontUtil.getBoldTypeFace());
            // Only the title whose text exactly matches the crew_contact_add_friend string shows
            // the bulk-add menu; every other title hides it.
            if (contact.getName().equals(context.getString(R.string.crew_contact_add_friend))) {
                final FlexMenu flexMenu = (FlexMenu) convertView.findViewById(R.id.contact_friends_flex);
                flexMenu.setVisibility(View.VISIBLE);

                ImageView button0 = (ImageView) convertView.findViewById(R.id.contact_friends_flex_button0);
                button0.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes the menu first so it does not stay open behind the confirmation
                        // dialog.
                        flexMenu.close();

                        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(SobrrConstants.getSobrrString(R.string.add_all_people));

                        builder.setNegativeButton(SobrrConstants.getSobrrString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        // Only a confirmed Yes starts the bulk request; Cancel or a tap outside
                        // (setCancelable) sends nothing.
                        builder.setPositiveButton(SobrrConstants.getSobrrString(R.string.yes), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                addAllFriend();
                            }
                        });

                        builder.setCancelable(true);

                        final AlertDialog alertDialog = builder.create();

                        // Fonts are applied in onShow because the dialog's title, message and
                        // buttons exist only once the dialog has been shown.
                        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                AlertDialog alert = (AlertDialog) dialogInterface;

                                // The platform title view is looked up by resource name and may
                                // not exist, hence the null and type check before changing its
                                // font.
                                int alertTitleId = context.getResources().getIdentifier("alertTitle", "id", "android");
                                View alertTitle = alert.findViewById(alertTitleId);
                                if (alertTitle != null && alertTitle instanceof TextView) {
                                    ((TextView) alertTitle).setTypeface(FontUtil.getRegularTypeFace());
                                }
                                TextView alertMessage = (TextView) alert.findViewById(android.R.id.message);
                                if (alertMessage != null) {
                                    alertMessage.setTypeface(FontUtil.getRegularTypeFace());
                                }
                                Button positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                                positive.setTypeface(FontUtil.getRegularTypeFace());

                                Button negative = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                                negative.setTypeface(FontUtil.getRegularTypeFace());
                            }
                        });
                        alertDialog.show();
                    }
                });
            } else {
                FlexMenu flexMenu = (FlexMenu) convertView.findViewById(R.id.contact_friends_flex);
                flexMenu.setVisibility(View.INVISIBLE);
            }
        } else {
            ViewHolder holder = null;
            // A convertView is reused only if it carries a ViewHolder tag; a recycled title view
            // has none and is replaced by a freshly inflated item layout.
            if (convertView == null || convertView.getTag() == null) {
                convertView = inflater.inflate(R.layout.contact_friends_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Every field is rebound on each call because the holder's views may still show
            // another contact.
            updateMemberItem(holder, contact);
        }
        return convertView;
    }

    /**
     * Both branches set the name, subtitle, avatar, gender visibility and right icon, so nothing
     * from a previously bound contact carries over into these views.
     */
    private void updateMemberItem(ViewHolder holder, ContactMember contact) {
        if (contact.getMember() != null) { // is member

            holder.gender.setVisibility(View.VISIBLE);
            holder.name.setText(contact.getName());
            holder.subTitle.setText(context.getString(R.string.username) + ": " + contact.getMember().getShowingName());
            UIUtil.setMemberAvatarImageView(holder.avatar, contact.getMember());

            // gender icon
            if (contact.getMember() != null && contact.getMember().getGender().shortValue() != 0) {
                holder.gender.setImageDrawable(SobrrConstants.getSobrrDrawerable(R.drawable.feed_gender_female));
            } else {
                holder.gender.setImageDrawable(SobrrConstants.getSobrrDrawerable(R.drawable.feed_gender_male));
            }

            // right button
            if (contact.getMember().getFriendship() == FriendshipType.NOT_FRIEND) {
                holder.rightIcon.setVisibility(View.VISIBLE);
                holder.rightIcon.setImageResource(R.drawable.phone_contacts_add);
            } else if (contact.getMember().getFriendship() == FriendshipType.IS_FRIEND ||
                    contact.getMember().getFriendship() == FriendshipType.TEMPORARY) {

                holder.rightIcon.setVisibility(View.VISIBLE);
                holder.rightIcon.setImageResource(R.drawable.phone_contacts_added);
            } else {
                if (contact.getMember().getFriendship() == FriendshipType.REQUESTED_BY_ME) {
                    holder.rightIcon.setVisibility(View.INVISIBLE);
                    holder.subTitle.setText(context.getString(R.string.username) + ": " + contact.getMember().getShowingName()
                            + " (" + context.getString(R.string.request_sent) + ")");
                } else {
                    holder.rightIcon.setVisibility(View.INVISIBLE);
                }
            }

        } else { // not member

            // show bitmap to avatar
            holder.gender.setVisibility(View.INVISIBLE);
            holder.name.setText(contact.getName());
            holder.subTitle.setText("");
            if (contact.getPhotoBitmap() != null) {
                holder.avatar.setImageBitmap(contact.getPhotoBitmap());
            } else {
                holder.avatar.setImageDrawable(SobrrConstants.getSobrrDrawerable(R.drawable.avatar_neutral));
            }

            // add button
            if (contact.getPhoneNumberList().size() == 0) {
                holder.rightIcon.setVisibility(View.INVISIBLE);
            } else {
                holder.rightIcon.setVisibility(View.VISIBLE);
                holder.rightIcon.setImageResource(R.drawable.phone_contacts_add);
            }
        }

        // add on click listener
        holder.friendIconClickListener.setContact(contact);
        holder.friendIconClickListener.setViewHolder(holder);
        holder.rightIcon.setOnClickListener(holder.friendIconClickListener);
    }

    /**
     * Caches the row's child views and one click listener per inflated item view, so getView
     * avoids repeated findViewById calls.
     */
    private class ViewHolder {
        ImageView avatar;
        ImageView gender;
        TextView name;
        TextView subTitle;
        ImageView rightIcon;
        ProgressBar progressBar;

        FriendIconClickListener friendIconClickListener;

        public ViewHolder(View view) {
            avatar = (ImageView) view.findViewById(R.id.contact_friends_avatar);
            gender = (ImageView) view.findViewById(R.id.contact_friends_gender);
            name = (TextView) view.findViewById(R.id.contact_friends_name);
            subTitle = (TextView) view.findViewById(R.id.contact_friends_subtitle);
            rightIcon = (ImageView) view.findViewById(R.id.contact_friends_right_icon);
            progressBar = (ProgressBar) view.findViewById(R.id.contact_friends_progressbar);
            friendIconClickListener = new FriendIconClickListener();
            initHolderForListItem();
        }

        private void initHolderForListItem() {
            name.setTypeface(FontUtil.getRegularTypeFace());
            subTitle.setTypeface(FontUtil.getLightTypeFace());
        }
    }

    /**
     * Holds mutable contact and holder references that updateMemberItem replaces on every bind;
     * onClick reads them at tap time.
     */
    private class FriendIconClickListener implements View.OnClickListener {

        ContactMember contact;
        ViewHolder viewHolder;

        public void setContact(ContactMember contact) {
            this.contact = contact;
        }

        public void setViewHolder(ViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        @Override
        public void onClick(final View v) {

            // Only two cell types react: a member row acts only while its friendship is
            // NOT_FRIEND, and a phone-contact row acts only if it has at least one number.
            if (contact.getCellType() == ContactMember.CellType.SOBRR_CONTACTS) {
                if (contact.getMember().getFriendship() == FriendshipType.NOT_FRIEND) {
                    // The icon is hidden and the spinner shown while the request is in flight;
                    // both callbacks later hide the spinner again.
                    v.setVisibility(View.INVISIBLE);
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                    // Copies into finals because the listener's fields can be rebound to another
                    // contact before the response arrives.
                    final ContactMember clickedContact = contact;
                    final ViewHolder clickedHolder = viewHolder;
                    NetworkUtil.sendFriendRequest(clickedContact.getMember().getRemote_id(), null, new SobrrResponseHandler() {
                        @Override
                        public void handle(int statusCode, JSONArray errorArray, JSONObject response) {
                            if (SobrrErrorUtil.isErrorFree(statusCode, errorArray, response)) {
                                // The new state is set on the member and persisted through
                                // MemberController before the event is posted, so subscribers see
                                // REQUESTED_BY_ME.
                                clickedContact.getMember().setFriendship(FriendshipType.REQUESTED_BY_ME);
                                MemberController.getInstance().update(clickedContact.getMember());

                                EventBus.getDefault().post(new UpdateFriendStatusEvent());
                                clickedHolder.progressBar.setVisibility(View.INVISIBLE);
                                // The subtitle is written only if the holder still shows this
                                // contact; if the row was recycled to someone else meanwhile, that
                                // row is left alone.
                                if (clickedHolder.friendIconClickListener.contact == clickedContact) {
                                    clickedHolder.subTitle.setText(context.getString(R.string.username) + ": " + clickedContact.getMember().getShowingName()
                                            + " (" + context.getString(R.string.request_sent) + ")");
                                }
                            } else {
                                clickedHolder.progressBar.setVisibility(View.INVISIBLE);
                                // The icon comes back only if the row still belongs to this
                                // contact, so a failed request can be retried from that row.
                                if (clickedHolder.friendIconClickListener.contact == clickedContact) {
                                    v.setVisibility(View.VISIBLE);
                                }
                                // backend error type 1: friendship already exists
                                if (SobrrErrorUtil.isBackendErrorOfType(errorArray, (short) 1)) {
                                    SobrrMessageBanner.showErrorBanner(SobrrErrorType.Friendship_Already_Exists_Error);
                                } else {
                                    // Any error other than type 1 goes to the generic network or
                                    // backend error display.
                                    SobrrErrorUtil.showNetworkOrBackendError(statusCode, errorArray, response);
                                }
                            }
                        }

                        @Override
                        public void handleFailure(int statusCode, JSONArray errorArray, JSONObject error, String errorMessage) {
                            // The base handler runs first, then the spinner is hidden and the icon
                            // restored, but only for a row still bound to this contact.
                            super.handleFailure(statusCode, errorArray, error, errorMessage);
                            clickedHolder.progressBar.setVisibility(View.INVISIBLE);
                            if (clickedHolder.friendIconClickListener.contact == clickedContact) {
                                v.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            } else if (contact.getCellType() == ContactMember.CellType.PHONE_CONTACTS) {
                if (contact.getPhoneNumberList() != null && contact.getPhoneNumberList().size() > 0) {
                    // One number invites directly; with several, a dialog lists them and the
                    // chosen index picks the matching entry from the same list.
                    if (contact.getPhoneNumberList().size() == 1) {
                        getDownloadLink(contact.getPhoneNumberList().get(0));
                    } else {
                        new AlertDialog.Builder(context)
                                .setTitle(SobrrConstants.getSobrrString(R.string.long_click_option))
                                .setItems(contact.getPhoneNumberList().toArray(new CharSequence[contact.getPhoneNumberList().size()]), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        getDownloadLink(contact.getPhoneNumberList().get(which));
                                    }
                                }).setCancelable(true).show();
                    }
                }
            }
        }
    }

    /**
     * Requests a share link and sends the SMS invite from the callback. The finally block makes
     * sure sendInvites runs even when reading the link throws.
     */
    private void getDownloadLink(final String phoneNumber) {
        NetworkUtil.getDownloadLinkWhenShareToSocialMedia(new SobrrResponseHandler() {
            @Override
            public void handle(JSONObject responseObject) {
                String downloadLink = NetworkConstants.DEFAULT_DOWNLOAD_LINK;
                try {
                    // Falls back to DEFAULT_DOWNLOAD_LINK when the response is null or the link is
                    // empty; a missing key makes getString throw JSONException, which also keeps
                    // the default.
                    if (responseObject != null && !responseObject.getString("download_link").equals("")) {
                        downloadLink = responseObject.getString("download_link");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    sendInvites(downloadLink, phoneNumber);
                }
            }
        });
    }

    /**
     * Send an external message to specific phone numbers
     */
    private void sendInvites(String downloadLink, String phoneNumber) {
        // A null number shows an error banner instead of opening SMS.
        if (phoneNumber == null) {
            SobrrMessageBanner.showErrorBanner(SobrrErrorType.No_Contacts_Selected_For_Invite_Error);
        } else {
            try {
                // An ACTION_VIEW intent on an sms: URI opens a messaging app for that number, with
                // sms_body prefilled from invite_message formatted with the link first and the
                // user's username second.
                Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
                smsIntent.putExtra("sms_body", String.format(SobrrConstants.getSobrrString(R.string.invite_message), downloadLink, MemberController.getMe().getUsername()));
                context.startActivity(smsIntent);
            } catch (ActivityNotFoundException e) {
                // If no app can handle SMS, the failure is only logged and the user sees nothing.
                Log.e("Phone contact fragment", "No sms found");
            }
        }
    }


    /**
     * Send friend requests to all sobrr contacts who are not friends yet
     */
    private void addAllFriend() {
        // Gathers the remote ids of NOT_FRIEND members; if none qualify, the method returns
        // without a network call or any UI change.
        if (sobrrContacts != null && sobrrContacts.size() > 0) {
            List<Long> receiverList = new ArrayList<Long>();
            for (int i = 0; i < sobrrContacts.size(); i++) {
                if (sobrrContacts.get(i).getMember().getFriendship() == FriendshipType.NOT_FRIEND) {
                    receiverList.add(sobrrContacts.get(i).getMember().getRemote_id());
                }
            }
            if (receiverList.size() == 0) {
                return;
            }
            // convert from List<Long> to long[]
            long[] receiverArray = new long[receiverList.size()];
            for (int i = 0; i < receiverList.size(); i++) {
                receiverArray[i] = receiverList.get(i).longValue();
            }

            // show progress bar
            for (int i = 0; i < sobrrContacts.size(); i++) {
                for (int j = 0; j < receiverList.size(); j++) {
                    if (sobrrContacts.get(i).getMember().getRemote_id().equals(receiverList.get(j))) {
                        sobrrContacts.get(i).setLoading(true);
                        break;
                    }
                }
            }
            notifyDataSetChanged();

            // send friend requests
            NetworkUtil.addAllFriends(receiverArray, new SobrrResponseHandler() {

                @Override
                public void handle(int statusCode, JSONArray errorArray, JSONObject response) throws JSONException {
                    // On an error the backend or network error is shown and the contact list is
                    // left as it was.
                    if (!SobrrErrorUtil.isErrorFree(statusCode, errorArray, response)) {
                        SobrrErrorUtil.showNetworkOrBackendError(statusCode, errorArray, response);
                    } else {
                        final List<DBFreeMember> receiveMembers = new ArrayList<DBFreeMember>();
                        // Expects a friendships array whose entries each hold a member object; a
                        // missing key throws JSONException out of handle, which the method
                        // declares.
                        JSONArray friendshipArray = response.getJSONArray(NetworkConstants.BACKEND_FRIENDSHIPS);
                        if (friendshipArray != null) {
                            for (int i = 0; i < friendshipArray.length(); i++) {
                                final JSONObject jsonObject = friendshipArray.getJSONObject(i);
                                final JSONObject memberJSON = jsonObject.getJSONObject(NetworkConstants.BACKEND_MEMBER);
                                DBFreeMember m = MemberController.createMember(memberJSON);
                                receiveMembers.add(m);
                            }
                            // Only members returned in the response are marked REQUESTED_BY_ME and
                            // persisted; contacts whose ids were sent but not echoed back keep
                            // their old state.
                            for (DBFreeMember member : receiveMembers) {
                                for (ContactMember contactMember : sobrrContacts) {
                                    if (member.getRemote_id().equals(contactMember.getMember().getRemote_id())) {
                                        contactMember.getMember().setFriendship(FriendshipType.REQUESTED_BY_ME);
                                        MemberController.getInstance().update(contactMember.getMember());
                                        break;
                                    }
                                }
                            }
                            // Reloads members from MemberController, re-sorts and redraws so the
                            // new states appear.
                            updateData();
                        }
                    }
                }

                @Override
                public void handleFailure(int statusCode, JSONArray errorArray, JSONObject error, String errorMessage) {
                    super.handleFailure(statusCode, errorArray, error, errorMessage);
                    // The failure path also reloads from MemberController so the list reflects the
                    // stored states.
                    updateData();
                }
            });
        }
    }

    /**
     * Replaces each contact's member with MemberController's friend-related copy when one exists
     * for that remote id, then sorts sobrrContacts and notifies the adapter.
     */
    private void updateData() { // any time to update sobrr contacts list
        if (sobrrContacts != null && sobrrContacts.size() > 0) {
            for (int i = 0; i < sobrrContacts.size(); i++) {
                if (MemberController.getInstance().getFriendRelatedMemberByRemoteId(sobrrContacts.get(i).getMember().getRemote_id()) != null) {
                    sobrrContacts.get(i).setMember(MemberController.getInstance().getFriendRelatedMemberByRemoteId(sobrrContacts.get(i).getMember().getRemote_id()));
                }
            }
            sortByFriendType(sobrrContacts);
            notifyDataSetChanged();
        }
    }

    /**
     * Sorts in place by friendship level, after again swapping in MemberController's
     * friend-related member for each contact whose id is in that map, so the sort uses the stored
     * states.
     */
    private void sortByFriendType(List<ContactMember> list) {
        if (comparator == null) {
            comparator = new Comparator<ContactMember>() {
                public int compare(ContactMember m1, ContactMember m2) {
                    int level_1 = getLevel(m1.getMember().getFriendship());
                    int level_2 = getLevel(m2.getMember().getFriendship());
                    // Levels lie between 0 and 3, so the subtraction cannot overflow. Because
                    // Collections.sort is stable, contacts at the same level keep their relative
                    // order.
                    return level_1 - level_2;
                }
            };
        }
        for (int i = 0; i < list.size(); i++) {
            final DBFreeMember m = list.get(i).getMember();
            boolean isFriendExist = MemberController.getInstance().getFriendRelatedMembers().containsKey(m.getRemote_id());
            if (isFriendExist) {
                list.get(i).setMember(MemberController.getInstance().getFriendRelatedMemberByRemoteId(m.getRemote_id()));
            }
        }

        Collections.sort(list, comparator);
    }

    /**
     * Order used for sorting: NOT_FRIEND and any state not listed map to 0 and come first,
     * followed by REQUESTED_BY_ME at 1, TEMPORARY at 2 and IS_FRIEND at 3. For example, IS_FRIEND
     * against REQUESTED_BY_ME gives 3 - 1 = 2, so the friend sorts later.
     */
    private int getLevel(final FriendshipType type) {

        final int level;
        switch (type) {
            case REQUESTED_BY_ME:
                level = 1;
                break;
            case TEMPORARY:
                level = 2;
                break;
            case IS_FRIEND:
                level = 3;
                break;

            default:
                //including case         NOT_FRIEND
                level = 0;
                break;
        }

        return level;
    }


}
