/*
 * Reads every phone-number row from the device contacts into a list and shows it in a selectable
 * list. On the invite action it asks the server for a download link, falling back to a default. It
 * then opens the SMS app addressed to the selected numbers, with a message holding that link and
 * the user's own username.
 */
package com.vellanex.sobrr.base.activity;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.adapter.PhoneContactAdapter;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneContactActivity extends SobrrBasicActivity {

    ListView listView;
    /**
     * Filled by getAllContacts during onCreate and handed to the adapter afterwards.
     */
    List<PhoneContact> phoneContacts = new ArrayList<PhoneContact>();
    PhoneContactAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(SobrrConstants.getSobrrString(R.string.invite_phone_contacts));
        setContentView(R.layout.invite_phone_contact_layout);
        // Contacts are loaded first because initContentView passes the already filled list to the
        // adapter.
        getAllContacts(getContentResolver());
        initContentView();
    }

    private void initContentView() {
        listView = (ListView) findViewById(R.id.phone_contact_list);
        adapter = new PhoneContactAdapter(this);
        adapter.addData(phoneContacts);
        listView.setAdapter(adapter);

        actionBarRightText.setVisibility(View.VISIBLE);
        actionBarRightText.setText(SobrrConstants.getSobrrString(R.string.invite));
        actionBarRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDownloadLink();
            }
        });
    }

    private void getAllContacts(ContentResolver cr) {
        // Each row is one phone number, so a contact with two numbers yields two entries; the null
        // projection returns all columns.
        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        while (phones.moveToNext()) {
            String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            Long id = phones.getLong(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
            PhoneContact c = new PhoneContact(name, phoneNumber, openPhoto(id));
            phoneContacts.add(c);
        }
        // The cursor is closed once every row has been copied into PhoneContact objects.
        phones.close();
    }

    // Contact photos are not loaded; always returns null.
    private Bitmap openPhoto(long contactId) {
        return null;
    }

    private void getDownloadLink() {
        NetworkUtil.getDownloadLinkWhenShareToSocialMedia(new SobrrResponseHandler() {
            @Override
            public void handle(JSONObject response) {
                // The default stays in place when the response is null, the field is empty, or
                // getString throws because the field is missing.
                String downloadLink = NetworkConstants.DEFAULT_DOWNLOAD_LINK;
                try {
                    if (response != null) {
                        if (!response.getString("download_link").equals("")) {
                            downloadLink = response.getString("download_link");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Running in finally means invites are still sent with the default link when
                    // parsing fails.
                    sendInvites(downloadLink);
                }
            }
        });
    }

    private void sendInvites(String downloadLink) {
        // A null result is taken to mean no contact is selected.
        String phones = adapter.getSelectedNumbers();
        if (phones == null) {
            SobrrMessageBanner.showErrorBanner(SobrrErrorType.No_Contacts_Selected_For_Invite_Error);
        } else {
            try {
                // The selected numbers go straight into an sms: URI, so the SMS app opens with
                // them as recipients.
                Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phones));
                // The link fills the first placeholder of the invite message and the username the
                // second.
                smsIntent.putExtra("sms_body", String.format(SobrrConstants.getSobrrString(R.string.invite_message), downloadLink, MemberController.getMe().getUsername()));
                startActivity(smsIntent);
                // The screen closes only after the SMS app starts; if none is found, the exception
                // is logged and the screen stays open.
                exit();
            } catch (ActivityNotFoundException ex) {
                Log.e("Phone contact fragment", "No sms found");
            }
        }
    }

    /**
     * One contact row with its selection state, which starts false and is flipped by toggleSelect.
     */
    public class PhoneContact implements Comparable {
        public String name;
        public String number;
        public Bitmap pic;
        public Boolean isSelected;

        public PhoneContact (String name, String number, Bitmap pic) {
            this.name = name;
            this.number = number;
            this.pic = pic;
            this.isSelected = false;
        }

        public void toggleSelect() {
            isSelected = !isSelected;
        }

        @Override
        public int compareTo(Object another) { //order alphabetically
            // Compares names with String.compareTo, which is case-sensitive, so "Zed" sorts before
            // "bob".
            return name.compareTo(((PhoneContact) another).name);
        }
    }
}
