/*
 * Lists every phone number from the device contacts so the user can pick some and send an SMS
 * invite. onCreateView reads the contacts through loadContacts into contacts, then hands that list
 * to a PhoneContactAdapter. The options menu sets a styled title and an invite action;
 * onOptionsItemSelected sends Home to closeFragment and the action to sendInvite, which asks the
 * adapter for the selected numbers and opens an SMS app. The drawer is locked in onStart and
 * unlocked in onStop.
 */
package com.vellanex.sobrr.view;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.vellanex.sobrr.MainActivity;
import com.vellanex.sobrr.R;
import com.vellanex.sobrr.util.CustomTypefaceSpan;
import com.vellanex.sobrr.util.PhoneContactAdapter;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppError;
import unnamed.ContactStore;
import unnamed.FontManager;
import unnamed.PhoneContact;
import unnamed.ToastUtils;

/**
 * This Fragment lists the phone's contacts so they can be invited by SMS
 *
 */
public class PhoneContactFragment extends ListFragment {

    /**
     * Created in onCreateView; sendInvite reads the selection from it.
     */
    PhoneContactAdapter adapter;
    List<PhoneContact> contacts;

    /**
     * loadContacts only appends to this list and nothing here clears it.
     */
    public PhoneContactFragment() {
        contacts = new ArrayList<PhoneContact>();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		
		View result = inflater.inflate(R.layout.list, null);
		
		// Needs an attached activity; reading contacts needs the READ_CONTACTS permission.
		ContentResolver cr = getActivity().getContentResolver();
		loadContacts(cr);
				
		ButterKnife.inject(this, result);

        // Without this flag onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);

        adapter = new PhoneContactAdapter(getActivity());
        adapter.setContacts(contacts);
        setListAdapter(adapter);
        
        return result;
    }
	
	@Override
    public void onStart() {
        super.onStart();
        MainActivity activity = (MainActivity) getActivity();
        activity.lockDrawer();
        setHasOptionsMenu(true);
    }
	
	@Override
	public void onStop(){
		MainActivity activity = (MainActivity) getActivity();
		activity.unlockDrawer();
		super.onStop();
	}
	
	public void loadContacts(ContentResolver cr){
		// Phone.CONTENT_URI yields one row per phone number, so a contact with two numbers appears
		// twice; the null projection returns all columns.
		Cursor phones 	= cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,null,null, null);

		while (phones.moveToNext())
		{
		  String name  =phones.getString(
		 		  phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
		  String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		  // The contact id is used only to request the photo.
		  Long contactId = phones.getLong(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
		  
		  PhoneContact contact = new PhoneContact(this, name, phoneNumber, loadContactPhoto(contactId));
		  contacts.add(contact);
		}
		
		// Closed after the loop so the cursor is released once every row is read.
		phones.close();
	}
	
	/**
	 * Contact photos are not loaded; always returns null
	 */
	public Bitmap loadContactPhoto(long id){
		Bitmap photo = null;
		
		return photo;
	    
	}
	
	public void closeFragment(){
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.d();
	}
	
	public void sendInvite(){
		String numbers = adapter.getSelectedNumbers();
		
		// A null result means nothing was selected, so an error toast is shown instead of an
		// intent.
		if(numbers == null){
			ToastUtils.showError(AppError.No_Contacts_Selected_For_Invite_Error);
		}
		else{
			try {
			    Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
			    // ACTION_VIEW with an sms: URI opens a messaging app addressed to the numbers, and
			    // sms_body prefills the text.
			    smsIntent.setData(Uri.parse("sms:" + numbers));
			    // The user's name fills the format placeholder in the invite_message string.
			    String inviteMessage = String.format(getString(R.string.invite_message), ContactStore.getInstance().getUsername());
			    smsIntent.putExtra("sms_body", inviteMessage);
			    startActivity(smsIntent);
			    // Runs only if startActivity succeeded; without an SMS app the exception is logged
			    // and the fragment stays open.
			    closeFragment();
			} catch (ActivityNotFoundException e) {
			    Log.e("Phone contact fragment", "No sms found");
			}
		}
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        SpannableString s = new SpannableString(getResources().getString(R.string.invite_phone_contacts));
        // The span covers the whole title so it all uses the title typeface.
        s.setSpan(new CustomTypefaceSpan("", FontManager.getTitleTypeface()), 0, s.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // Cleared first so items from other fragments do not remain beside this menu.
        menu.clear();
        getActivity().getActionBar().setTitle(s);
        inflater.inflate(R.menu.invite_phone_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True marks the item handled; the default case returns false so others may handle it.
        boolean result = true;
        
        switch (item.getItemId()) {
        case android.R.id.home:
        	closeFragment();
        	break;
        	
        case R.id.action_do_invite:
        	this.sendInvite();
        	break;

        default:
        	result = false;
        	break;
        }

        return result;
    }

}
