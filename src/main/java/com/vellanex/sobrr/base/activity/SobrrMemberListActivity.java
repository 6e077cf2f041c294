/*
 * Abstract screen that lists members in a ContactAdapter under a search box. onCreate inflates the
 * shared layout, wires the click listeners and the filter, and attaches an adapter that is given
 * mHandler. Subclasses supply loadContactData to fetch and fill the list, and decide what item
 * clicks do. Any message reaching mHandler calls loadContactData on the activity if it still
 * exists. EventBus registration lasts from onStart to onStop.
 */
package com.vellanex.sobrr.base.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.adapter.ContactAdapter;
import com.vellanex.sobrr.base.component.ContactItem;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.util.CustomTypefaceSpan;
import com.vellanex.sobrr.base.util.FontUtil;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.List;

public abstract class SobrrMemberListActivity extends SobrrBasicActivity{

	protected ProgressBar progressBar;
    
    protected ListView listview;
    
    protected RelativeLayout searchLayout;
    
    protected EditText searchEditText;
    
    protected ImageView eraseAllButton;
    
    protected List<DBFreeMember> permanent;
    
    protected List<DBFreeMember> temporary;
    
    protected ContactAdapter adapter;
    
    /**
     * Created during field initialization, so it exists before setAdapter passes it to the
     * adapter.
     */
    protected Handler mHandler = new UiHanler(this);
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.member_list_layout);
		
		initContentView();
		
		setAdapter();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		EventBus.getDefault().unregister(this);
	}
	
	private void initContentView() {
    	progressBar = (ProgressBar) findViewById(R.id.member_list_progress);
        listview = (ListView) findViewById(R.id.member_list);
        searchLayout = (RelativeLayout) findViewById(R.id.member_search_layout);
        searchEditText = (EditText) findViewById(R.id.member_search_edit_text);
        eraseAllButton = (ImageView) findViewById(R.id.erase_all_button);
        
        initListView();
        
        initSearchLayout();
    }
    
    private void setAdapter() {
        // Creates the adapter only when none is set yet, binding it to this activity and mHandler.
        if (adapter == null) {
			adapter = new ContactAdapter(this, mHandler);
		}
        listview.setAdapter(adapter);
    }
    
    
    private void initListView() {
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				ContactItem item = (ContactItem)parent.getItemAtPosition(position);
				// Null items are ignored for normal clicks.
				if (item != null) {
					listViewItemClick(item);
				}
			}
		});
		
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				ContactItem item = (ContactItem) parent.getItemAtPosition(position);
				
				// Returning true consumes the long press, so no normal click follows it.
				listViewItemLongClick(item);
				return true;
			}
		});
		
	}
    
    private void initSearchLayout() {
    	initSearchEditText();
    	initEraseImageButton();
    }
    
    private void initSearchEditText() {
    	searchEditText.setTypeface(FontUtil.getRegularTypeFace());
    	
    	SpannableString editTextHint = new SpannableString(SobrrConstants.getSobrrString(R.string.search_for_someone));
    	// The span runs from 0 to the hint's length, so the whole placeholder shows in the light
    	// typeface while typed text uses the regular one set above.
    	editTextHint.setSpan(new CustomTypefaceSpan("", FontUtil.getLightTypeFace()), 0, editTextHint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	searchEditText.setHint(editTextHint);
    	
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The erase button shows only while there is text, e.g. typing one letter shows it
				// and deleting that letter hides it again.
				if (s.length() > 0) {
					eraseAllButton.setVisibility(View.VISIBLE);
				} else {
					eraseAllButton.setVisibility(View.INVISIBLE);
				}

				if (adapter != null) {
					// Filtering runs on every change, including the empty text left by the erase
					// button, which gives the filter an empty query.
					adapter.getFilter().filter(s);
				}
			}
		});
    }
    
    private void initEraseImageButton(){
    	eraseAllButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Setting empty text fires afterTextChanged, which hides this button and filters
				// again with an empty query.
				searchEditText.setText("");
			}
		});
    }
    
    protected void fillContactData(ContactAdapter adapter, List<DBFreeMember> memberList) {
		// Appends one ContactItem per member without clearing or notifying the adapter, so callers
		// must do both; an empty list adds nothing.
		for (DBFreeMember member:memberList) {
			adapter.addItem(new ContactItem(member));
		}
	}
    
    protected abstract void loadContactData();
    
    protected abstract void listViewItemClick(ContactItem contactItem);
    
    protected abstract void listViewItemLongClick(ContactItem member);
    
    /**
     * Raw Comparator that casts both arguments to DBFreeMember and orders them by the compareTo of
     * getShowingName.
     */
    public class UserComparatorByName implements Comparator {
		
		public int compare(Object lhs, Object rhs) {
			DBFreeMember user1 = (DBFreeMember) lhs;
			DBFreeMember user2 = (DBFreeMember) rhs;
			return user1.getShowingName().compareTo(user2.getShowingName());
		}
	}
	
	/**
	 * Orders by getState_changed_at ascending, using that value's own compareTo.
	 */
	public class UserComparatorByTime implements Comparator {
		
		public int compare(Object lhs, Object rhs) {
			DBFreeMember user1 = (DBFreeMember) lhs;
			DBFreeMember user2 = (DBFreeMember) rhs;
			return user1.getState_changed_at().compareTo(user2.getState_changed_at());
		}
	}
	
	/**
	 * Static and holding only a weak reference, so a pending message does not keep a finished
	 * activity alive; the message contents are not read.
	 */
	public static class UiHanler extends Handler {
        WeakReference<Activity> activityWeakReference;

        public UiHanler(Activity activity) {
            this.activityWeakReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
        	// The cast assumes the handler was built with a SobrrMemberListActivity, as mHandler
        	// is.
        	SobrrMemberListActivity activity = (SobrrMemberListActivity)activityWeakReference.get();
            if (activity != null) {
            	activity.loadContactData();
            }
        }
    }
}
