package com.vellanex.sobrr.base.component;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.util.SobrrActionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of the contact friends list: a section title, a phone contact who is a member (with
 * that member), or a phone contact to invite.
 */
public class ContactMember {

    public enum CellType {
        TITLE,
        SOBRR_CONTACTS,
        PHONE_CONTACTS
    }

    private CellType cellType;
    private String name;
    private String sortKey;
    private Uri photoUri;
    private Bitmap photoBitmap;
    private boolean photoLoaded = false;
    private List<String> phoneNumberList = new ArrayList<String>();
    private List<String> emailList = new ArrayList<String>();
    private DBFreeMember member;
    private boolean loading = false;

    public CellType getCellType() {
        return cellType;
    }

    public void setCellType(CellType cellType) {
        this.cellType = cellType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri;
        this.photoBitmap = null;
        this.photoLoaded = false;
    }

    /**
     * The contact's thumbnail photo, read from the contacts provider the first time it is asked
     * for. Null when the contact has no photo (no photo Uri) or it cannot be read.
     */
    public Bitmap getPhotoBitmap() {
        if (!photoLoaded && photoUri != null) {
            photoLoaded = true;
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
                    SobrrActionUtil.getSobrrAppInstance().getContentResolver(), photoUri);
            if (input != null) {
                photoBitmap = BitmapFactory.decodeStream(input);
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return photoBitmap;
    }

    public List<String> getPhoneNumberList() {
        return phoneNumberList;
    }

    /**
     * Keeps a copy that the caller may change in place (numbers are rewritten with their country
     * code); null counts as no numbers.
     */
    public void setPhoneNumberList(List<String> phoneNumberList) {
        this.phoneNumberList = phoneNumberList == null ? new ArrayList<String>() : new ArrayList<String>(phoneNumberList);
    }

    public List<String> getEmailList() {
        return emailList;
    }

    public void setEmailList(List<String> emailList) {
        this.emailList = emailList == null ? new ArrayList<String>() : new ArrayList<String>(emailList);
    }

    public DBFreeMember getMember() {
        return member;
    }

    public void setMember(DBFreeMember member) {
        this.member = member;
    }

    /**
     * Marks a friend request for this contact's member as being sent.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
