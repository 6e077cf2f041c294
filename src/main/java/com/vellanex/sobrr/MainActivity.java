/*
 * Runs the main screen: a three-page SobrrViewPager (vibing at 0, chat list at 1, crew at 2)
 * mirrored by an action-bar drop-down, a side drawer showing a notification feed, and extra
 * fragments such as profiles and chats pushed onto the content_frame back stack. onCreate
 * validates the account, reuses or creates the three page fragments, binds the drawer views, wires
 * the pager and drawer toggles, then lets handleNotificationIntent jump to the page named by a
 * notification. EventBus events trigger refreshes and fragment transactions. Separate listener and
 * callback classes reach the private state through the static access methods. rebuildList turns
 * the items list plus recent incoming requests into the feedItems shown by drawerAdapter.
 */
package com.vellanex.sobrr;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.vellanex.sobrr.view.ChatListFragment;
import com.vellanex.sobrr.view.ChatViewFragment;
import com.vellanex.sobrr.view.CrewFragment;
import com.vellanex.sobrr.view.NearbyCrewFragment;
import com.vellanex.sobrr.view.RecentVibingsFragment;
import com.vellanex.sobrr.view.SpecialUsersFragment;
import com.vellanex.sobrr.view.VibingFragment;
import com.vellanex.sobrr.widget.SobrrViewPager;
import com.kochava.android.tracker.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.MainDrawerToggle;
import unnamed.DrawerItemClickListener;
import unnamed.NotificationsCallback;
import unnamed.RefreshDataCallback;
import unnamed.FeedItemComparator;
import unnamed.ResetExitRunnable;
import unnamed.NotificationDrawerToggle;
import unnamed.ChatDotClickListener;
import unnamed.NavigationListener;
import unnamed.PageChangeListener;
import unnamed.RefreshRunnable;
import unnamed.UserReloadCallback;
import unnamed.DrawerTouchListener;
import unnamed.DrawerTabChangeListener;
import unnamed.MainPagerAdapter;
import unnamed.ContactStore;
import unnamed.RelationshipStatus;
import unnamed.ErrorCode;
import unnamed.VibingMode;
import unnamed.ResumeEvent;
import unnamed.NotificationsEvent;
import unnamed.ShowProfileEvent;
import unnamed.OpenChatEvent;
import unnamed.CrewRefreshEvent;
import unnamed.ApiClient;
import unnamed.AccountValidator;
import unnamed.DataInitializer;
import unnamed.FeedItem;
import unnamed.GoToVibingEvent;
import unnamed.ChatThread;
import unnamed.LocationService;
import unnamed.SideMenuAdapter;
import unnamed.DrawerAdapter;
import unnamed.FragmentManager;
import unnamed.SessionEvent;
import unnamed.AppState;
import unnamed.ResourceUtils;
import unnamed.GenderPrefs;
import unnamed.GenderOption;
import unnamed.NavigationAdapter;
import unnamed.NotificationItem;
import unnamed.ToastUtils;
import unnamed.FragmentTransaction;
import unnamed.EventBus;
import unnamed.BasePagerAdapter;
import unnamed.AppInitializer;

public class MainActivity extends FragmentActivity {

	/**
	 * Installed as the drawer listener in onCreate; notifDrawerToggle replaces it only through
	 * enableDrawer.
	 */
	private ActionBarDrawerToggle drawerToggle;
	private ActionBarDrawerToggle notifDrawerToggle;
	private DrawerLayout drawerLayout;
	Context appContext;

	private VibingFragment vibingFragment;
	private ChatListFragment chatListFragment;
	private CrewFragment crewFragment;

	private SobrrViewPager viewPager;
	private BasePagerAdapter pagerAdapter;

	private LinearLayout notifiAndVibingLayout;
	private ListView drawerList;
	/**
	 * Remembers that a custom action-bar view was requested, so unlockDrawer can restore it after
	 * lockDrawer hid it; resetActionBar(true) clears it.
	 */
	private boolean customActionBarPending=false;
	/**
	 * True between lockDrawer and unlockDrawer; while set, showCustomActionBar only records the
	 * request and enableDrawer does nothing.
	 */
	private boolean drawerLocked=false;
	private LinearLayout myVibingsLayout;
	private LinearLayout notificationLayout;
	private RadioButton notificationButton;
	private RadioButton myVibingButton;
	private RadioGroup drawerRadioGroup;
	private DrawerAdapter drawerAdapter;
	private SideMenuAdapter sideMenuAdapter;
	/**
	 * Shared with listener classes through accessHandler; onStop removes refreshTask from it.
	 */
	private Handler handler =new Handler();
	private Runnable refreshTask;
	/**
	 * Set by the first back press that reaches the exit branch; a second press while it is still
	 * true finishes the activity.
	 */
	private boolean exitArmed=false;

	// Sobrr: local data
	public boolean backEnabled=true;
	/**
	 * Raw notification list; rebuildList only rebuilds the feed when this is non-null.
	 */
	public List<NotificationItem> items;
	/**
	 * Recent incoming requests, refilled on each rebuildList and kept ahead of the sorted feed.
	 */
	List<NotificationItem> pendingItems;
	/**
	 * The list handed to drawerAdapter, rebuilt from items and pendingItems.
	 */
	public List<FeedItem> feedItems;
	public Set<Long> selectedIds;

	private void sortFeed() {
		Collections.sort(feedItems, new FeedItemComparator(this));
	}

	/**
	 * Each pending item is inserted at index 0, so pendingItems [B, A] ends up at the front of the
	 * feed as [A, B]: B goes in first, then A is pushed in ahead of it.
	 */
	private void prependPending() {
		if (feedItems.size()==0 && pendingItems.size()==0) return;
		for ( NotificationItem it : pendingItems ) {
			FeedItem feed = new FeedItem(it);
			feedItems.add(0, feed);
		}
	}

	/**
	 * Runs on SessionEvent; the session is initialised before the services.
	 */
	private void initSession() {
		AppState.initSession(this);
		AppState.initServices(this);
	}

	private void trackVibingPage() {
		SobrrApp.getInstance().trackPage(ResourceUtils.getString(R.string.vibing_page));
	}
	private void trackChatListPage() {
		SobrrApp.getInstance().trackPage(ResourceUtils.getString(R.string.chat_list_page));
	}
	private void trackCrewPage() {
		SobrrApp.getInstance().trackPage(ResourceUtils.getString(R.string.crew_page));
	}

	// Accessors used by the listener classes
	public static void accessLoadNotifications(MainActivity activity) {
		activity.loadNotifications();
	}

	/**
	 * Returns the value it stores, so a caller can assign and test it in one expression.
	 */
	public static boolean accessSetExitArmed(MainActivity activity, boolean armed) {
		activity.exitArmed = armed;
		return armed;
	}

	public static ActionBarDrawerToggle accessDrawerToggle(MainActivity activity) {
		return activity.drawerToggle;
	}

	public static DrawerLayout accessDrawerLayout(MainActivity activity) {
		return activity.drawerLayout;
	}

	public static SobrrViewPager accessViewPager(MainActivity activity) {
		return activity.viewPager;
	}

	public static void accessTrackChatListPage(MainActivity activity) {
		activity.trackChatListPage();
	}

	public static void accessTrackCrewPage(MainActivity activity) {
		activity.trackCrewPage();
	}

	public static void accessReloadUser(MainActivity activity) {
		activity.reloadUser();
	}

	/**
	 * Null until the end of onCreate, which creates it before onStart first runs it.
	 */
	public static Runnable accessRefreshTask(MainActivity activity) {
		return activity.refreshTask;
	}

	public static Handler accessHandler(MainActivity activity) {
		return activity.handler;
	}

	public static RadioButton accessNotificationButton(MainActivity activity) {
		return activity.notificationButton;
	}

	public static LinearLayout accessNotificationLayout(MainActivity activity) {
		return activity.notificationLayout;
	}

	public static RadioButton accessMyVibingButton(MainActivity activity) {
		return activity.myVibingButton;
	}

	public static LinearLayout accessMyVibingsLayout(MainActivity activity) {
		return activity.myVibingsLayout;
	}

	public static DrawerAdapter accessDrawerAdapter(MainActivity activity) {
		return activity.drawerAdapter;
	}

	public static ListView accessDrawerList(MainActivity activity) {
		return activity.drawerList;
	}

	public static SideMenuAdapter accessSideMenuAdapter(MainActivity activity) {
		return activity.sideMenuAdapter;
	}

	public static LinearLayout accessNotifiAndVibingLayout(MainActivity activity) {
		return activity.notifiAndVibingLayout;
	}

	/**
	 * Hides type-1 items whose sender is the current user, items with object id 0, and any item
	 * whose time ResourceUtils.isRecent rejects.
	 */
	private boolean isShowable (final NotificationItem contact) {
		if (contact.getType().shortValue()==1 && contact.getType().shortValue()==1 && contact.getSenderId().toString().equals(ContactStore.getCurrentUserId())) return false;
		if ( contact.getObjectId().longValue()==0 ) return false;
		return( ResourceUtils.isRecent(contact.getTime().longValue()));
	}

	/**
	 * The result is handled by UserReloadCallback, which receives this activity.
	 */
	private void reloadUser() {
		ContactStore.fetchCurrentUser
				(new UserReloadCallback(this));
	}

	/**
	 * Calls ApiClient.updateWeiboId only when the login platform is "weibo" and the stored weibo
	 * id is null, empty or the literal text "null".
	 */
	private void syncWeiboProfile() {
		ChatThread chatThread = ContactStore.getCurrentUser();
		if ( (chatThread.getWeiboId()==null || chatThread.getWeiboId().length()==0 || chatThread.getWeiboId().equals("null") )
				&& GenderPrefs.getLoginPlatform().equals("weibo") )
			ApiClient.updateWeiboId(GenderPrefs.getSocialUserId());
	}

	/**
	 * AppState's fragment manager must be set first, because removeExtraFragments reads it.
	 */
	private void initFragments() {
		AppState.setFragmentManager(getSupportFragmentManager());
		removeExtraFragments(); // clean up dangling fragments to avoid duplicates
		FragmentManager fm = AppState.getFragmentManager();
		// Fragments restored by the framework are reused by type, so a recreated activity does not
		// add a second instance of a page.
		if (fm!=null && fm.getFragments()!=null ) {
			for ( Fragment f : fm.getFragments() ) {
				if (f instanceof VibingFragment) vibingFragment = (VibingFragment)f;
				else if ( f instanceof ChatListFragment) chatListFragment= (ChatListFragment)f;
				else if  (f instanceof CrewFragment) crewFragment= (CrewFragment)f;
			}
			if (vibingFragment==null) {
				vibingFragment = new VibingFragment();
				vibingFragment.onStart();
			}
		}
		// Whatever was not found gets a fresh instance, so the three getters return non-null
		// fragments after onCreate.
		if (vibingFragment == null) vibingFragment = new VibingFragment();
		if (crewFragment == null) crewFragment = new CrewFragment();
		if (chatListFragment == null ) chatListFragment = new ChatListFragment();
	}
	/**
	 * finish removes this activity, so back from sign-in does not return here; the overridden
	 * startActivity adds the zoom transition.
	 */
	private void goToSignIn() {
		startActivity(new Intent(this, SignInActivity.class));
		finish();
	}
	/**
	 * Reads getIntent, so onNewIntent must call setIntent first for a newer notification to be
	 * seen.
	 */
	private void handleNotificationIntent(){
		// the notification should call with action "notificationClicked"
		Intent intent = getIntent();
		if(intent.getAction()!=null && intent.getAction().equals("notificationClicked")){
			final String fragmentName=intent.getStringExtra("fragmentName");

			// remove all fragment from backstacks except vibing,crew and chathistory fragment.
			removeExtraFragments();

			// "chat_list" maps to page 1, "crew" to page 2 and any other name to page 0; a missing
			// name changes nothing.
			if(fragmentName!=null){
				if(fragmentName.equals("chat_list")){
					// The page is refreshed only when switching to it, so tapping a notification
					// for the page already shown does no refresh.
					if(viewPager.getCurrentItem()!=1){
						viewPager.setCurrentItem(1);
						getChatListFragment().refresh(false);
					}

				} else if (fragmentName.equals("crew")){
					if(viewPager.getCurrentItem()!=2){
						viewPager.setCurrentItem(2);
						getCrewFragment().resetSelection();
						reloadUser();
					}
				}else {
					if(viewPager.getCurrentItem()!=0) {
						viewPager.setCurrentItem(0);
						getVibingFragment().refresh(true);
					}
				}
				// Called for every non-null fragment name, whether or not the page changed.
				drawerLayout.i(notifiAndVibingLayout);
			}
		}
	}

	// bind the views with variables
	private void bindViews(){
		drawerLayout=(DrawerLayout) findViewById(R.id.drawer_layout);
		notifiAndVibingLayout=(LinearLayout)findViewById(R.id.notifi_and_vibing_drawer_layout);
		drawerList=(ListView) findViewById(R.id.drawer_list);
		drawerRadioGroup=(RadioGroup) findViewById(R.id.drawer_radio_group);
		notificationButton=(RadioButton) findViewById(R.id.drawer_notification_button);
		myVibingButton=(RadioButton) findViewById(R.id.drawer_myvibing_button);
		notificationLayout=(LinearLayout)findViewById(R.id.below_notification_layout);
		myVibingsLayout=(LinearLayout)findViewById(R.id.below_myvibings_layout);
		// Every widget bound above must come from main_pager, so this runs only after
		// setContentView.
		notifiAndVibingLayout.setOnTouchListener(new DrawerTouchListener(this));
		drawerAdapter=new DrawerAdapter(this);
		sideMenuAdapter=new SideMenuAdapter(this);
		drawerRadioGroup.setOnCheckedChangeListener(new DrawerTabChangeListener(this));
		// RadioGroup.check fires the change listener when the selection changes, so registering
		// DrawerTabChangeListener first lets it react to this initial notification tab.
		drawerRadioGroup.check(R.id.drawer_notification_button);
		drawerList.setOnItemClickListener(new DrawerItemClickListener(this));

		// The feed lists start empty here; anything that reads them must run after bindViews.
		items = new ArrayList<NotificationItem>();
		selectedIds = new HashSet<Long>();
		pendingItems = new ArrayList<NotificationItem>();
		feedItems = new ArrayList<FeedItem>();
	}

	/**
	 * The response is handled by NotificationsCallback, which receives this activity.
	 */
	private void loadNotifications(){
		ApiClient.fetchNotifications(new NotificationsCallback(this));	}


	/**
	 * Tracks the first visible fragment by class name, except three fragment types that map to
	 * page-name strings; nothing is tracked when no fragment is visible.
	 */
	private void trackCurrentPage() {
		Fragment curFrag = getVisibleFragment();
		if (curFrag == null) return;
		String fragmentTag = curFrag.getClass().getName();
		// Translate "inherent" classes to specific ones.
		if ( curFrag instanceof CrewFragment) fragmentTag = ResourceUtils.getString(R.string.crew_page);
		else if ( curFrag instanceof NearbyCrewFragment) fragmentTag = ResourceUtils.getString(R.string.nearby_page);
		else if ( curFrag instanceof SpecialUsersFragment ) fragmentTag = ResourceUtils.getString(R.string.special_user_page);
		SobrrApp.getInstance().trackPage(fragmentTag);
	}


	/*
	 * Removes all fragments except the Vibing, ChatList and Crew fragments.
	 */
	public void removeExtraFragments(){

		// Needs AppState's fragment manager to be set already. Matching is by simple class name,
		// and each removal is its own transaction. commitAllowingStateLoss lets this run after
		// state is saved without throwing.
		final FragmentManager fm = AppState.getFragmentManager();
		List<Fragment> fragments=fm.getFragments();
		if(fragments!=null){
			for (final Fragment fragment : fragments) {
				if (fragment != null) {
					final String tag = fragment.getClass().getSimpleName();
					if(!tag.equals("VibingFragment") && !tag.equals("ChatListFragment") && !tag.equals("CrewFragment")){
						final FragmentTransaction trans = fm.beginTransaction();
						trans.remove(fragment);
						trans.commitAllowingStateLoss();
					}
				}
			}
		}
	}




	/**
	 * Passing true also drops a pending custom view request, so a later unlockDrawer will not
	 * bring it back.
	 */
	public void resetActionBar(boolean reCreateActionBar) {
		if (reCreateActionBar) customActionBarPending=false;
		getActionBar().setDisplayShowCustomEnabled(false);
	}
	public void setPagerScrollable(boolean scrollable) {
		viewPager.setScrollable(scrollable);
	}
	/**
	 * Returns the first visible fragment in the manager's list order, or null when there is no
	 * manager, no list or no visible fragment.
	 */
	public Fragment getVisibleFragment(){
		if (AppState.getFragmentManager()!=null) {
			List<Fragment> fragments = AppState.getFragmentManager().getFragments();
			if(fragments!=null){
				for(Fragment fragment : fragments){
					if(fragment!=null && fragment.isVisible())
						return fragment;
				}
			}
		}
		return null;
	}
	public CrewFragment getCrewFragment() { return crewFragment; }
	public ChatListFragment getChatListFragment() { return  chatListFragment; }
	public VibingFragment getVibingFragment() { return  vibingFragment; }

	/**
	 * The response is handled by RefreshDataCallback, which receives this activity.
	 */
	public void refreshData() {
		ApiClient.fetchUpdates(new RefreshDataCallback(this));
	}

	//rebuild the notifications list after resume
	public void rebuildList(){
		// Both lists are cleared even when items is null; then the adapter keeps its previous
		// list.
		feedItems.clear();
		pendingItems.clear();
		if(items!=null){
			// Requests are added at index 0, reversing them, and prependPending reverses them
			// again. Recent requests [A, B] become pendingItems [B, A] and finally feed front [A,
			// B].
			List<ChatThread> pendingReqs = ContactStore.getContactsByStatus( RelationshipStatus.REQUESTED_TO_ME);
			for(int i=0;i<pendingReqs.size();i++){
				if (ResourceUtils.isRecent(pendingReqs.get(i).getTimestamp().longValue())) {
					pendingItems.add(0, new NotificationItem(pendingReqs.get(i)));
				}
			}

			// Merging, then sorting, then prepending keeps the pending requests above the sorted
			// notifications.
			mergeNewItems();
			sortFeed();
			prependPending();
			drawerAdapter.setItems(feedItems);
		}
	}

	/**
	 * Each showable item is merged into every existing feed entry it matches; only an unmatched
	 * item becomes a new entry. A later duplicate therefore merges into the entry its first copy
	 * created.
	 */
	public void mergeNewItems(){
		for(NotificationItem item: items){
			if ( isShowable(item) ) {
				boolean updated=false;
				for (FeedItem feedItem : feedItems) {
					if (feedItem.matches(item)) {
						updated = true;
						feedItem.merge(item);
					}
				}
				if (!updated) {
					FeedItem feedItemNew = new FeedItem(item);
					feedItems.add(feedItemNew);
				}
			}
		}
	}

	/**
	 * Swaps the drawer listener to the notification toggle and syncs its indicator; does nothing
	 * while locked.
	 */
	public void enableDrawer(){
		if(!drawerLocked){
			drawerLayout.setDrawerListener(notifDrawerToggle);
			drawerLayout.invalidate();
			notifDrawerToggle.syncState();
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,final Intent i) {
		super.onActivityResult(requestCode, resultCode, i);
		// Only RESULT_OK results are handled. ignoreNextResult swallows exactly one of them and is
		// cleared; otherwise the result goes to AppState.authListener when one is set.
		if (resultCode == Activity.RESULT_OK) {
			if (AppState.ignoreNextResult) {
				AppState.ignoreNextResult=false;
			} else if (AppState.authListener!=null){

				AppState.authListener.authorizeCallBack(requestCode, resultCode, i);
			}
		}

	}

	// onBackPressed - closes the drawer first, if it is open.
	@Override
	public void onBackPressed() {

		// Back is handled by the first branch that applies: the drawerLayout.f check, an expanded
		// comment table, a locked drawer (pop the back stack), an armed exit, and finally arming
		// the exit.
		if(drawerLayout.f(Gravity.LEFT)){
			drawerLayout.e(Gravity.LEFT);
		}else if(getVibingFragment().isCommentTableExpanded()){
			getVibingFragment().expandOrCollapseCommentTable();

		}else if(!backEnabled){
            // backEnabled is false only between lockDrawer and unlockDrawer, so back pops pushed
            // fragments instead of exiting.
            if(AppState.getFragmentManager()!=null)
			    AppState.getFragmentManager().popBackStack();
		}else if(exitArmed){
			MainActivity.this.finish();
		}else{
			// ResetExitRunnable is posted on a new Handler 2000 ms later, receiving this activity.
			exitArmed=true;
			Toast.makeText(this, getString(R.string.click_back_again_to_exit), Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new ResetExitRunnable(this), 2000L);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Write HEIGHT/WIDTH info for debugging
		Log.d("SCREEN INFO", "****************************");
		Log.d("SCREEN INFO", "DENSITY: " + Float.toString(ResourceUtils.getDensity()));
		Log.d("SCREEN INFO", "HEIGHT:  " + Integer.toString(ResourceUtils.getScreenHeight()));
		Log.d("SCREEN INFO", "WIDTH:   " + Integer.toString(ResourceUtils.getScreenWidth()));
		Log.d("SCREEN INFO", "****************************");
		super.onCreate(savedInstanceState);

		// EventBus registration happens here, before validation, and onDestroy unregisters it on
		// every path.
		AppInitializer.init(this);
		appContext=this.getApplicationContext();
		EventBus.getDefault().register(this);
		DataInitializer.init();
		AppState.pendingLogin=false;
		AppState.ignoreNextResult=false;

		// Assign the theme color to the overscroll drawables
		int idOrglow= this.getResources().getIdentifier("overscroll_glow", "drawable", "android");
		if(idOrglow!=0)
			this.getResources().getDrawable(idOrglow).setColorFilter(this.getResources().getColor(R.color.theme), PorterDuff.Mode.SRC_ATOP);
		int idOredge=this.getResources().getIdentifier("overscroll_edge", "drawable", "android");
		if(idOredge!=0){
			this.getResources().getDrawable(idOredge).setColorFilter(this.getResources().getColor(R.color.theme), PorterDuff.Mode.SRC_ATOP);
		}

		// Any exception from validation sends the user to sign-in. The early return skips
		// setContentView and all setup below.
		try{ AccountValidator.validate(); } catch (Exception e ) {
			ToastUtils.show(ErrorCode.Create_Count_Error);
			goToSignIn();
			return;
		}

		setContentView(R.layout.main_pager);

		syncWeiboProfile();
		// initFragments must run before MainPagerAdapter, which reads AppState's fragment manager.
		// bindViews must run before handleNotificationIntent, which uses the drawer views.
		initFragments();
		bindViews();

		// Instantiate a ViewPager and a PagerAdapter.
		viewPager = (SobrrViewPager) findViewById(R.id.pager);
		pagerAdapter = new MainPagerAdapter(this, AppState.getFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		// With three pages, a limit of 2 keeps every page created whichever one is shown.
		viewPager.setOffscreenPageLimit(2);

		// Define the Action Bar (with Drop-down list for navigation)
		final ActionBar actionBar = this.getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		drawerToggle = new MainDrawerToggle(this,
				this,
				drawerLayout,
				R.drawable.ic_drawer,
				R.string.app_name, /* "open drawer" description */
				R.string.app_name /* "close drawer" description */
		);

		notifDrawerToggle=new NotificationDrawerToggle(this,
				this,
				drawerLayout,
				R.drawable.ic_drawer_notif,
				R.string.app_name, /* "open drawer" description */
				R.string.app_name /* "close drawer" description */);
		// The main toggle is the initial drawer listener; enableDrawer can later switch to
		// notifDrawerToggle.
		drawerLayout.setDrawerListener(drawerToggle);

		actionBar.setCustomView(R.layout.menu_notification_icon);
		LayoutInflater li = getLayoutInflater();
		// The layout is inflated again so the chat-dot click listener can be attached before the
		// view becomes the custom view.
		View view = li.inflate(R.layout.menu_notification_icon, null);
		view.findViewById(R.id.chat_dot_button).setOnClickListener(new ChatDotClickListener(this));
		actionBar.setCustomView(view);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// build Action-Bar navigation list
		final NavigationListener navigationListener = new NavigationListener(this);
		// Entry order must match the pager indices 0 to 2, because the drop-down and the pager
		// select pages by position.
		final ArrayList<GenderOption> locations = new ArrayList<GenderOption>();
		locations.add(new GenderOption(getString(R.string.vibing), R.drawable.nav_vibing));
		locations.add(new GenderOption(getString(R.string.sobrr_chat), R.drawable.nav_chat));
		locations.add(new GenderOption(getString(R.string.crew), R.drawable.nav_crew));

		final NavigationAdapter dropDownAdapter = new NavigationAdapter(this,locations);
		actionBar.setListNavigationCallbacks(dropDownAdapter, navigationListener);
		actionBar.setDisplayShowTitleEnabled(false); // hides the title

		viewPager.setOnPageChangeListener(new PageChangeListener(this,actionBar) );
		// The page change listener is set first, so restoring AppState.currentPage updates the
		// action bar through it.
		viewPager.setCurrentItem(AppState.currentPage);

		//Handle the intent from Notification
		handleNotificationIntent();

		// refreshTask is created next, before onStart first runs it.
		AppState.currentActivity = this;
		//-------------------------------------------------------------------------
		// Set up the refresh logic
		//-------------------------------------------------------------------------
		refreshTask=new RefreshRunnable(this,this);

		new Feature(MainActivity.this, "YOUR_KOCHAVA_APP_ID");
	}

	@Override
	public void onDestroy() {
		// Balances the registration in onCreate, so events stop reaching a destroyed activity.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	// handler of the resume message
	public void onEvent(ResumeEvent resume) {
		// Refreshes all three pages; only the vibing refresh takes the event's resetNotification
		// flag.
		getVibingFragment().refresh(resume.resetNotification);
		getCrewFragment().refresh();
		getChatListFragment().refresh(false);
	}

	public void onEvent(NotificationsEvent resume) {
		if(resume.reload)
			loadNotifications();
	}

	// when a user selects another's tile, open up profile
	public void onEvent(ShowProfileEvent profile) {
		  // Nothing is shown when the event has no profile. The fragment is added over
		  // content_frame rather than replacing it, and back removes it through the back stack.
		  final RecentVibingsFragment recentVibingsFragment = new RecentVibingsFragment();
		  if (profile.profile!=null) {
			recentVibingsFragment.setProfile(profile.profile);
			recentVibingsFragment.setDetails(profile.details);
			if (AppState.getFragmentManager()!=null) {
				final FragmentTransaction fragTransaction = AppState.getFragmentManager().beginTransaction();
				fragTransaction.add(com.vellanex.sobrr.R.id.content_frame,recentVibingsFragment,"recentVibings");
				// Add this transaction to the back stack
				fragTransaction.addToBackStack("main_activity_to_recentVibings");
				fragTransaction.commitAllowingStateLoss();
			}
		  }
	}

	/**
	 * Unlike the profile view, the chat replaces content_frame; back restores the previous
	 * content.
	 */
	public void onEvent(OpenChatEvent event) {
		final ChatViewFragment chatViewFragment = new ChatViewFragment();
		chatViewFragment.setChat(event.chat);
		chatViewFragment.setFromMainActivity(true);

		if (AppState.getFragmentManager()!=null) {
			final FragmentTransaction fragTransaction = AppState.getFragmentManager().beginTransaction();
			fragTransaction.replace(com.vellanex.sobrr.R.id.content_frame, chatViewFragment,"chatView");

			fragTransaction.addToBackStack("main_activity_to_chatView");
			fragTransaction.commitAllowingStateLoss();
		}
	}

	public void onEvent(CrewRefreshEvent resume) {
		getCrewFragment().refresh();
	}
	public void onEvent(GoToVibingEvent go) {
		// remove nearbycrew from the backstack if it is there
		final Fragment existingNearbyCrew = AppState.getFragmentManager().findFragmentByTag("NearbyCrewFragment");
		if (existingNearbyCrew!=null) {
			final FragmentTransaction fragTransaction = AppState.getFragmentManager().beginTransaction();
			fragTransaction.remove(existingNearbyCrew);
			fragTransaction.commitAllowingStateLoss();
		}

		getVibingFragment().showVibing(go,VibingMode.NormalVibing);
		viewPager.setCurrentItem(0);
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getActionBar().setSelectedNavigationItem(0);
	}

	public void onEvent(SessionEvent unused) {
		initSession();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Storing the new intent lets handleNotificationIntent read it through getIntent.
		setIntent(intent);
		handleNotificationIntent();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Nav drawer takes precedence
		if (drawerToggle.onOptionsItemSelected(item)) return false;
		return false;
	}

	@Override // called when another activity is launched, or the user hits home
	public void onPause() {
		super.onPause();
		// Tracking null clears the tracked page while the activity is paused.
		SobrrApp.getInstance().trackPage((String)null);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// skipTracking also turns off the work in onStart.
		if ( !AppState.skipTracking ) trackCurrentPage();
	}
	
	@Override 
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Runs refreshTask immediately on the main thread, then reloads the current user.
		if ( !AppState.skipTracking ) {
			trackVibingPage();
			LocationService.start();
			refreshTask.run();
			reloadUser();
		}

	}

	// fired when the activity stops being visible to the user
	// either when leaving the app, or creating another activity
	// which is not visible, but still active and resumed.
	@Override
	protected void onStop() {
		// With keepRunning set, location updates, the refresh task and page tracking continue
		// after the activity is hidden.
		if (!AppState.keepRunning) {
			LocationService.stop();
			handler.removeCallbacks(refreshTask);
			SobrrApp.getInstance().trackPage((String)null);
		}
		super.onStop();
	}

	public void showCustomActionBar() {
		// The request is stored even while locked, so unlockDrawer can show the custom view later.
		customActionBarPending = true;
		if (!drawerLocked )
			getActionBar().setDisplayShowCustomEnabled(true);
	}

	public void lockDrawer() {
		// Hides the custom view and drop-down, shows the title, closes and locks the drawer, and
		// makes back pop fragments instead of exiting.
		drawerLocked = true;
		if ( getActionBar()!=null ) {
			getActionBar().setDisplayShowCustomEnabled(false);
			getActionBar().setDisplayShowTitleEnabled(true);
			getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		}
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		drawerToggle.setDrawerIndicatorEnabled(false);
		backEnabled=false;
	}

	public void unlockDrawer() {
		// Reverses lockDrawer; the custom view returns only if customActionBarPending is still
		// set.
		drawerLocked = false;
		if ( getActionBar()!=null ) {
			getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setDisplayShowCustomEnabled(customActionBarPending);
		}
		backEnabled=true;
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		drawerToggle.setDrawerIndicatorEnabled(true);

		// Re-tracks whichever page is showing, using the same 0 to 2 order as the pager.
		switch (viewPager.getCurrentItem() ) {
			case 0: trackVibingPage(); break;
			case 1: trackChatListPage(); break;
			case 2: trackCrewPage(); break;
			default: break;
		}
	}

	@Override
	public void startActivity(Intent intent) {
		// Every activity started from here, including sign-in, uses the zoom-in and alpha-out
		// transition.
		super.startActivity(intent);
		overridePendingTransition(R.anim.activity_zoom_in, R.anim.activity_alpha_out);
	}
}
