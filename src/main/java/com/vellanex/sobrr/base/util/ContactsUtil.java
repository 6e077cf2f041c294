package com.vellanex.sobrr.base.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a phone contact's numbers and e-mail addresses through the app's ContentResolver (needs
 * the READ_CONTACTS permission).
 */
public class ContactsUtil {

    /**
     * The contact's phone numbers as stored, in the provider's order; empty when it has none.
     */
    public static List<String> getAllPhoneNumbers(String contactId) {
        return queryColumn(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID, contactId);
    }

    /**
     * The contact's e-mail addresses, in the provider's order; empty when it has none.
     */
    public static List<String> getAllEmails(String contactId) {
        return queryColumn(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID, contactId);
    }

    private static List<String> queryColumn(Uri uri, String column, String contactIdColumn, String contactId) {
        List<String> values = new ArrayList<String>();
        ContentResolver resolver = SobrrActionUtil.getSobrrAppInstance().getContentResolver();
        Cursor cursor = resolver.query(uri, new String[]{column}, contactIdColumn + " = ?", new String[]{contactId}, null);
        if (cursor != null) {
            try {
                int index = cursor.getColumnIndex(column);
                while (cursor.moveToNext()) {
                    String value = cursor.getString(index);
                    if (value != null && value.trim().length() > 0) {
                        values.add(value);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return values;
    }
}
