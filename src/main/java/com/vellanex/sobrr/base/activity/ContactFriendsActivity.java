/*
 * Reads the phone's contacts on a background thread and normalizes their phone numbers. It sends
 * the contacts to the backend in slices of 50 to learn which ones belong to app members, then
 * lists the matched contacts first and the other contacts that have numbers under an invite
 * heading. readContacts starts a slice whenever 50 unsent contacts have built up and no request is
 * in flight. batchResponseHandler marks the matches, rebuilds the list and, once reading is done,
 * asks loadContactsFriendShips for the next slice. The fields queryCursor, isQuerying,
 * isRequesting and isUserCancel are shared between the reader thread and the response path and
 * decide which side sends the next request. Tapping a matched contact opens its profile card.
 */
package com.vellanex.sobrr.base.activity;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.adapter.ContactFriendsAdapter;
import com.vellanex.sobrr.base.component.ContactMember;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.enums.GoogleAnalyticsTrackerCategory;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.event.ProfileCardEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.AccountUtil;
import com.vellanex.sobrr.base.util.ContactsUtil;
import com.vellanex.sobrr.base.util.FastJsonTool;
import com.vellanex.sobrr.base.util.PhoneNumberUtil;
import com.vellanex.sobrr.base.util.PinyinUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactFriendsActivity extends SobrrBasicActivity {
    private ContactFriendsAdapter adapter;
    private Comparator<ContactMember> comparator;
    private ListView contactListView;
    private LinearLayout progressBarLyt;

    /**
     * Read from the "sign_up" intent extra; when true the action bar icon is hidden and a
     * right-side text button that just finishes the activity is shown.
     */
    private boolean fromSignup;

    // Phone number -> contact from phone
    private HashMap<String, ContactMember> mPhoneContactHashMap = new HashMap<String, ContactMember>();
    // Index of the next contact to be sent to backend
    private int queryCursor = 0;
    /**
     * Slice size per backend request, e.g. 120 kept contacts go out as slices 0–49, 50–99 and
     * 100–119.
     */
    private static final int mPerRequestNums = 50;
    // The contact list will be sent to backend
    private List<ContactMember> contactMemberList = Collections.synchronizedList(new ArrayList<ContactMember>());
    /**
     * Contacts whose normalized number matched a returned member; they form the first section and
     * are subtracted from contactMemberList when the invite section is built.
     */
    private List<ContactMember> sobrrContacts = Collections.synchronizedList(new ArrayList<ContactMember>());
    /**
     * Rebuilt by every updateList call from the unmatched contacts that have at least one phone
     * number.
     */
    private List<ContactMember> phoneContacts = new ArrayList<ContactMember>();
    // The contact list show in listview
    private List<ContactMember> allContacts = new ArrayList<ContactMember>();

    /**
     * True while a slice is in flight; readContacts only starts a slice while this is false, and
     * the response handler clears it before asking for the next one.
     */
    private boolean isRequesting = false;
    /**
     * True while readContacts walks the cursor; cleared when reading ends or by the back key,
     * which makes the reading loop stop.
     */
    private boolean isQuerying = false;
    private boolean isUpdating = false;
    /**
     * Set only when the reading loop finds isQuerying cleared before the cursor is exhausted;
     * replies are then ignored and no further slices are chained.
     */
    private boolean isUserCancel = false;

    /**
     * The reply's members are matched back to contacts through mPhoneContactHashMap, keyed by the
     * member's phone number, so the key form written in readContacts must match; members with no
     * contact entry are skipped.
     */
    final SobrrResponseHandler batchResponseHandler = new SobrrResponseHandler() {
        @Override
        public void handle(int responseCode, JSONArray errors, JSONObject response) throws JSONException {
            if(isUserCancel) return;
            if (SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
                try {
                    JSONArray memberJSONs = response.getJSONArray(NetworkConstants.BACKEND_SEARCH_MEMBERS);
                    List<DBFreeMember> members = MemberController.getInstance().createMembers(memberJSONs);
                    MemberController.getInstance().updateMembersFromFriendRelatedMembers(members);
                    for (DBFreeMember member : members) {
                        ContactMember contact = mPhoneContactHashMap.get(member.getPhone_number());
                        if (contact == null) {
                            continue;
                        }
                        contact.setMember(member);
                        contact.setCellType(ContactMember.CellType.SOBRR_CONTACTS);
                        sobrrContacts.add(contact);
                    }
                    // The list is rebuilt after every slice, so matches show up while later slices
                    // are still pending.
                    updateList();
                    isRequesting = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Cleared even on an error or a parse failure so the chain keeps going; once reading
            // has finished this handler sends the next slice, while reading is still running
            // readContacts starts it instead.
            isRequesting = false;
            if(!isQuerying){
                loadContactsFriendShips();
            }
        }

        @Override
        public void handleFailure(int statusCode, JSONArray errorArray, JSONObject errorObject, String errorString) {
            // On failure queryCursor has already moved past the failed slice, so that slice is not
            // resent and the chain continues with the next one.
            super.handleFailure(statusCode, errorArray, errorObject, errorString);
            isRequesting = false;
            if(!isUserCancel && !isQuerying){
                loadContactsFriendShips();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_friends);

        fromSignup = getIntent().getBooleanExtra("sign_up", false);
        setActionBarTitle(SobrrConstants.getSobrrString(R.string.contact_friends));

        if(fromSignup){
            actionBarIcon.setVisibility(View.INVISIBLE);
            actionBarRightText.setText(SobrrConstants.getSobrrString(R.string.phone_contacts_next));
            actionBarRightText.setVisibility(View.VISIBLE);
            actionBarRightText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        // readContacts reads MemberController.getMe() to drop the user's own entry, so an account
        // must exist first; if creating it throws, the account is cleared and the activity closes
        // before any view is bound.
        if (MemberController.getMe() == null) {
            try {
                AccountUtil.createMyAccount();
            } catch (Exception e) {
                SobrrMessageBanner.showErrorBanner(SobrrErrorType.Create_Count_Error);
                AccountUtil.clearAccount();
                finish();
                return;
            }
        }
        initContentView();
        initEvent();
        // Set before the thread starts so the back key can cancel reading at once; the progress
        // bar stays visible until reading ends or is cancelled.
        isQuerying = true;
        progressBarLyt.setVisibility(View.VISIBLE);
        // Reading runs off the UI thread because it queries the contacts provider once for the
        // list and again per contact for numbers and emails.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Init contacts
                readContacts();
            }
        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While reading, the first back press only cancels reading and hides the progress bar,
        // consuming the event; a later press is handled normally.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if(isQuerying) {
                isQuerying = false;
                progressBarLyt.setVisibility(View.INVISIBLE);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initContentView() {
        contactListView = (ListView) findViewById(R.id.activity_contact_friends_list);
        progressBarLyt = (LinearLayout) findViewById(R.id.activity_contact_friends_progress_lyt);
        // The 8dp spacer is a list header, so list positions are offset by one; the click handler
        // therefore asks the parent for the item instead of indexing allContacts.
        View header = new View(ContactFriendsActivity.this);
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) SobrrConstants.dpToPixels(8.0F)));
        contactListView.addHeaderView(header);
        // The adapter is given allContacts and sobrrContacts themselves; updateList changes them
        // in place and calls notifyDataSetChanged, so these fields must keep pointing at the same
        // lists.
        adapter = new ContactFriendsAdapter(this, allContacts, sobrrContacts);
        contactListView.setAdapter(adapter);

        comparator = new Comparator<ContactMember>() {
            @Override
            public int compare(ContactMember m1, ContactMember m2) {
                // Names are compared by their pinyin strings from PinyinUtil rather than by the
                // raw names.
                String pingyin1 = PinyinUtil.getInstance().getPingYinString(m1.getName());
                String pingyin2 = PinyinUtil.getInstance().getPingYinString(m2.getName());
                return pingyin1.compareTo(pingyin2);
            }
        };
    }

    private void initEvent() {
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactMember phoneContact = (ContactMember) parent.getItemAtPosition(position);
                // Title rows and invite rows carry no member, so clicks on them do nothing.
                if (phoneContact.getMember() != null) {
                    showProfileCard(phoneContact.getMember());
                }
            }
        });
    }

    private void readContacts() {
        // Rows come sorted by display name with localized collation, so contactMemberList and
        // every slice follow that order.
        Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, "display_name COLLATE LOCALIZED asc");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // The back key cleared isQuerying: the cancel flag is set so pending replies
                    // are dropped, and reading stops early.
                    if(!isQuerying){
                        isUserCancel = true;
                        break;
                    }
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String sortKey = getSortKey(cursor.getString(cursor.getColumnIndex("sort_key")));
                    Long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    Long photoId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
                    ContactMember contact = new ContactMember();
                    contact.setName(name);
                    contact.setSortKey(sortKey);
                    // A photo URI is kept only when the contact has a photo id above 0; it points
                    // at the contact's own row.
                    Uri uri = photoId > 0 ? ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId) : null;
                    contact.setPhotoUri(uri);
                    contact.setPhoneNumberList(ContactsUtil.getAllPhoneNumbers(contactId.toString()));
                    contact.setEmailList(ContactsUtil.getAllEmails(contactId.toString()));
                    // Numbers are normalized in place (spaces removed, country code added by
                    // PhoneNumberUtil), so the map key and the JSON sent to the backend hold the
                    // same string; a number shared by two contacts maps to the later one.
                    for (int i = 0; i < contact.getPhoneNumberList().size(); i++) {
                        String phoneNumber = contact.getPhoneNumberList().get(i).replaceAll(" ", "");
                        phoneNumber = PhoneNumberUtil.addCountryCodeForPhoneNumeber(phoneNumber);
                        contact.getPhoneNumberList().set(i, phoneNumber);
                        mPhoneContactHashMap.put(phoneNumber, contact);
                    }
                    // The user's own contact is neither sent nor shown, and its numbers leave the
                    // map so no returned member can match it.
                    if (contact.getPhoneNumberList().contains(MemberController.getMe().getPhone_number())) {
                        for (String phoneNumber : contact.getPhoneNumberList()) {
                            mPhoneContactHashMap.remove(phoneNumber);
                        }
                    } else {
                        contactMemberList.add(contact);
                        // With queryCursor at 50, the 100th kept contact triggers slice 50–99; the
                        // slice is copied because contactMemberList keeps growing while the
                        // request thread runs.
                        if(!isRequesting && (contactMemberList.size() >= queryCursor + mPerRequestNums)) {
                            isRequesting = true;
                            final List<ContactMember> batch = new ArrayList<ContactMember>(contactMemberList.subList(queryCursor, queryCursor + mPerRequestNums));
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    NetworkUtil.getContactsFriendShips(toMyContactsJsonStr(batch), batchResponseHandler);
                                    queryCursor += mPerRequestNums;
                                }
                            }).start();

                        }
                    }
                } while (cursor.moveToNext());

            }
            // Reading is over; if no slice is in flight the rest is sent from here, otherwise the
            // response handler sends it when that reply arrives.
            cursor.close();
            isQuerying = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBarLyt.setVisibility(View.INVISIBLE);
                }
            });

            if(!isRequesting){
                loadContactsFriendShips();
            }
        }
    }

    /**
     * Builds a title plus matched contacts, then a second title plus unmatched contacts with
     * numbers; a title is added only when its section has entries. The isUpdating flag skips calls
     * made while a rebuild is running.
     */
    private void updateList(){
        if(isUpdating){

            return;
        }else {
            isUpdating = true;
        }
        allContacts.clear();
        phoneContacts.clear();
        if(sobrrContacts.size() > 0) {
            ContactMember title = new ContactMember();
            title.setCellType(ContactMember.CellType.TITLE);
            title.setName(getString(R.string.crew_contact_add_friend));
            allContacts.add(title);
            allContacts.addAll(sobrrContacts);
        }
        List<ContactMember> restContact = new ArrayList<ContactMember>();
        restContact.addAll(contactMemberList);
        // Subtracting the matched contacts leaves only the candidates for the invite section.
        restContact.removeAll(sobrrContacts);
        for(int i = 0; i < restContact.size(); i++) {
            ContactMember contact = restContact.get(i);
            if (contact.getPhoneNumberList().size() != 0) {
                contact.setCellType(ContactMember.CellType.PHONE_CONTACTS);
                phoneContacts.add(contact);
            }
        }
        if(phoneContacts.size() > 0) {
            ContactMember title2 = new ContactMember();
            title2.setCellType(ContactMember.CellType.TITLE);
            title2.setName(getString(R.string.crew_contact_invite_friend));
            allContacts.add(title2);
            allContacts.addAll(phoneContacts);
        }
        adapter.notifyDataSetChanged();
        isUpdating = false;

        // When reading is over and every contact has been sent, queryCursor equals the list size;
        // after it is pushed one past, the recursive call fails this test and stops, and
        // loadContactsFriendShips returns at once.
        if(!(isQuerying) && queryCursor == contactMemberList.size()){// finished.
            queryCursor = contactMemberList.size() + 1;// move past the end so this runs only once
            updateList();
        }
    }

    /**
     * Sends the next slice, either 50 contacts or the shorter tail. With 120 contacts and
     * queryCursor at 100, 120 < 150, so slice 100–119 is sent and the cursor becomes 120; the next
     * call then returns without sending.
     */
    private void loadContactsFriendShips() {
        // The end of list, return.
        if(queryCursor >= contactMemberList.size()){
            return;
        }else{
            //the last request
            if(contactMemberList.size() < queryCursor + mPerRequestNums){
                isRequesting = true;
                NetworkUtil.getContactsFriendShips(toMyContactsJsonStr(contactMemberList.subList(queryCursor, contactMemberList.size())), batchResponseHandler);
                queryCursor =  contactMemberList.size();
            }else{
                isRequesting = true;
                NetworkUtil.getContactsFriendShips(toMyContactsJsonStr(contactMemberList.subList(queryCursor, queryCursor + mPerRequestNums)), batchResponseHandler);
                queryCursor += mPerRequestNums;
            }
        }
    }


    // Helper func
    private void showProfileCard(DBFreeMember member) {
        // Records the tap as a UI action before the profile card opens.
        sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, GoogleAnalyticsTrackerCategory.Action.button_press, "open profile card");
        Intent i = new Intent(this,ProfileCardActivity.class);
        startActivity(i);
        // The member is posted as a sticky event, so ProfileCardActivity can still pick it up even
        // though it is started before the post.
        EventBus.getDefault().postSticky(new ProfileCardEvent(member));
    }

    /**
     * Reduces the provider sort key to one grouping letter: "zhang" gives "Z"; a key whose first
     * character uppercases to something outside A–Z, or a null or empty key, gives "#".
     */
    private String getSortKey(String sortKeyString) {
        String key;
        if (TextUtils.isEmpty(sortKeyString)) {
            key = "#";
        } else {
            key = sortKeyString.substring(0, 1).toUpperCase();
            if (!key.matches("[A-Z]")) {
                key = "#";
            }
        }
        return key;
    }

    /**
     * Each contact becomes an object with its name, its normalized phone numbers and its emails; a
     * null or empty input gives an empty JSON list.
     */
    private String toMyContactsJsonStr(List<ContactMember> contactsList){
        List<MyContact> contacts = new ArrayList<MyContact>();
        if(contactsList!=null && contactsList.size()>0){
            for(int i=0;i<contactsList.size();i++){
                MyContact contact = new MyContact();
                contact.setN(contactsList.get(i).getName());
                contact.setP(contactsList.get(i).getPhoneNumberList().toArray(new String[0]));
                contact.setM(contactsList.get(i).getEmailList().toArray(new String[0]));
                contacts.add(contact);
            }
        }
        return FastJsonTool.createJsonString(contacts);

    }

    /**
     * Shape of one contact in the request body, with the properties n, p and m.
     */
    private class MyContact{
        private String n;
        private String[] p;
        private String[] m;

        public String getN() {
            return n;
        }

        public void setN(String n) {
            this.n = n;
        }

        public String[] getP() {
            return p;
        }

        public void setP(String[] p) {
            this.p = p;
        }

        public String[] getM() {
            return m;
        }

        public void setM(String[] m) {
            this.m = m;
        }
    }

}
