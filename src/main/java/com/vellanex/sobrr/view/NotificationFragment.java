/*
 * Shows one list that switches between grouped notifications and the user's vibings, chosen by two
 * tab buttons. onCreateView inflates the layout and wires both buttons to onClick, which flips
 * showingNotifications, restyles the tabs and calls refreshList to install a new adapter. In
 * notification mode refreshList rebuilds displayedNotifications from notifications through
 * buildNotificationList, so a list position indexes displayedNotifications; in vibing mode it
 * indexes vibings. onActivityCreated creates all three lists, so refreshList and onListItemClick
 * depend on it having run first.
 */
package com.vellanex.sobrr.view;

import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.vellanex.sobrr.MainActivity;
import com.vellanex.sobrr.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.ApiClient;
import unnamed.AppError;
import unnamed.FeedController;
import unnamed.NotificationAdapter;
import unnamed.NotificationGroup;
import unnamed.NotificationItem;
import unnamed.OpenVibingCallback;
import unnamed.ResourceUtils;
import unnamed.ToastUtils;
import unnamed.Vibing;
import unnamed.VibingAdapter;

public class NotificationFragment extends ListFragment implements View.OnClickListener{
    
	/**
	 * The active tab's underline gets the theme color and the inactive one gets dark_theme.
	 */
	ImageView myVibingUnderline, notificationUnderline;
    Button myVibingButton, notificationButton;
    private VibingAdapter vibingsAdapter;
    private NotificationAdapter notificationsAdapter;
    /**
     * Raw items; displayedNotifications holds the groups built from them and is what the adapter
     * shows.
     */
    List<NotificationItem> notifications;
    List<NotificationGroup> displayedNotifications;
    List<Vibing> vibings;
    /**
     * Starts true to match notificationButton being selected in onCreateView.
     */
    boolean showingNotifications = true;
    StateListDrawable crewDrawable, crewDotDrawable;

    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// The mode decides which list the clicked position refers to.
    	if(showingNotifications == true){
    		NotificationGroup selected = displayedNotifications.get(position);
    		selected.setRead(true);
    		// Only the group's latest notification decides both the expiry check and which vibing
    		// is fetched.
    		NotificationItem notification = selected.getLatestNotification();
    		if(ResourceUtils.isNotExpired(notification.getVibingCreatedAt())){
    			ApiClient.getVibing(notification.getVibingId(), new OpenVibingCallback(this));
    		}else{
    			ToastUtils.showError(AppError.Vibing_Expired_Error);
    		}
    	}
    	else{
	    	// An available vibing opens in a VibingFragment; an unavailable one is dropped from
	    	// the list instead.
	    	Vibing selected = vibings.get(position);
	    	if(selected.isAvailable()){
	    		MainActivity activity = (MainActivity)getActivity();
	        	VibingFragment vibingFragment = new VibingFragment();
	        	// The controller is set before the transaction so the new fragment has it when
	        	// added.
	        	vibingFragment.feedController = new FeedController(selected, vibingFragment);
	        	// add keeps this fragment beneath the new one, and addToBackStack lets Back remove
	        	// it again.
	        	activity.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, vibingFragment)
	        			.addToBackStack(null).commit();
	    	}
	    	else{
	    		// Removing shifts every later item down one position, so the list is refreshed
	    		// right after.
	    		vibings.remove(position);
	    		refreshList();
	    	}
    	}
    	
    }

    public void refreshList(){
    	if(this.showingNotifications){
    		// Cleared first because buildNotificationList only appends; skipping this would
    		// duplicate groups on each refresh.
    		this.displayedNotifications.clear();
    		// With notifications null the cleared list gets no new adapter.
    		if(notifications != null){
    			buildNotificationList();
    			this.notificationsAdapter = new NotificationAdapter(getActivity());
    			notificationsAdapter.setNotifications(displayedNotifications);
    			setListAdapter(this.notificationsAdapter);
    		}
    	}
    	else{
    		// Vibing mode installs a fresh VibingAdapter on each switch.
    		vibingsAdapter = new VibingAdapter(getActivity());
	        setListAdapter(vibingsAdapter);
    	}
    }
    
    /**
     * Kept items are those not of type 1, with a nonzero sender id and not expired. The inner loop
     * does not stop at the first match, so an item joins every group whose matches accepts it;
     * with no match it starts a new group. Example: items A, B, C where B matches A's group and C
     * matches none give two groups, [A, B] and [C].
     */
    public void buildNotificationList(){
    	for(NotificationItem newNotification: notifications){
    		if(newNotification.getType() != 1 && newNotification.getSenderId() != 0 && (ResourceUtils.isNotExpired(newNotification.getCreatedAt()))){
    			boolean added = false;
    			for(NotificationGroup currentNotification: displayedNotifications){
    				if(currentNotification.matches(newNotification)){
    					currentNotification.addNotification(newNotification);
    					added = true;
    				}
    			}
    			
    			if(added == false){
    				NotificationGroup notification = new NotificationGroup(newNotification);
    				displayedNotifications.add(notification);
    			}
    		}
    	}
    }
    
    private void checkMainActivity(Fragment newFragment) {
        if (getActivity()!=null){
            MainActivity mainActivity = (MainActivity)getActivity();
        }
    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here, after onCreateView, so calling refreshList before this point would find
        // displayedNotifications null.
        notifications = new ArrayList<NotificationItem>();
        displayedNotifications = new ArrayList<NotificationGroup>();
        vibings = new ArrayList<Vibing>();
    }

	@Override
	public void onClick(View v) {
		
		// Both branches mirror each other: set the mode, swap selected states and underline
		// colors, then rebuild the list.
		if (v.getId() == R.id.button_my_vibing) {
            showingNotifications = false;
            myVibingButton.setSelected(true);
            notificationButton.setSelected(false);
            myVibingUnderline.setBackgroundColor(getResources().getColor(R.color.theme));
            notificationUnderline.setBackgroundColor(getResources().getColor(R.color.dark_theme));
            refreshList();
        } 
        else if (v.getId() == R.id.button_notification) {
            showingNotifications = true;
            myVibingButton.setSelected(false);
            notificationButton.setSelected(true);
            myVibingUnderline.setBackgroundColor(getResources().getColor(R.color.dark_theme));
            notificationUnderline.setBackgroundColor(getResources().getColor(R.color.theme));
            refreshList();
        }

        if(false) {
            checkMainActivity(null);
        }
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 View root = inflater.inflate(R.layout.notification_view, null);		        
		 
	     myVibingButton = (Button) root.findViewById(R.id.button_my_vibing);
	     myVibingButton.setOnClickListener(this);
	     notificationButton = (Button) root.findViewById(R.id.button_notification);
	     notificationButton.setOnClickListener(this);
	     // The notification tab starts selected to agree with showingNotifications being true.
	     notificationButton.setSelected(true);
	     notificationUnderline = (ImageView) root.findViewById(R.id.notif_underline);
	     myVibingUnderline = (ImageView) root.findViewById(R.id.my_vibing_underline);
	     
	     // StateListDrawable uses the first state set that matches, and the empty set matches
	     // anything, so it is added last as the fallback.
	     crewDrawable = new StateListDrawable();
		 crewDrawable.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.nav_crew_pressed));
		 crewDrawable.addState(new int[]{android.R.attr.state_focused}, getResources().getDrawable(R.drawable.nav_crew_pressed));
		 crewDrawable.addState(new int[]{}, getResources().getDrawable(R.drawable.nav_crew));
		 
		 // Same three states as crewDrawable, using the dot images.
		 crewDotDrawable = new StateListDrawable();
		 crewDotDrawable.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.nav_crew_dot_pressed));
		 crewDotDrawable.addState(new int[]{android.R.attr.state_focused}, getResources().getDrawable(R.drawable.nav_crew_dot_pressed));
		 crewDotDrawable.addState(new int[]{}, getResources().getDrawable(R.drawable.nav_crew_dot));
		 
		 return root;      
	}

}
