/*
 * Hosts the app's four main tabs in a ViewPager and keeps a custom action bar in step with the
 * selected tab. The page constants serve as pager positions, tab indices and switch labels, and
 * the selected page is saved in SobrrActionUtil.currentPageNumber. onCreate must see a signed-in
 * member, then builds the action bar, the fragments (from the subclass) and the tabs, in that
 * order, before handling a tapped push. The screen stays registered for sticky EventBus events
 * until onDestroy, routing them to tabs and dialogs. One Handler runs the minute-long refresh loop
 * only between onStart and onStop, and also times the back-press window and delayed comment
 * opening.
 */
package com.vellanex.sobrr.base.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.callback.StartCameraResultListener;
import com.vellanex.sobrr.base.component.TrendingHashtag;
import com.vellanex.sobrr.base.component.db_free.DBFreeFeed;
import com.vellanex.sobrr.base.constants.IntentUsedConstants;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.CameraController;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.controller.NotificationController;
import com.vellanex.sobrr.base.enums.HashTagType;
import com.vellanex.sobrr.base.enums.PushNotificationType;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.event.NoMoreLocalVibesEvent;
import com.vellanex.sobrr.base.event.NotificationClickEvent;
import com.vellanex.sobrr.base.event.PhoneContactsJoinedEvent;
import com.vellanex.sobrr.base.event.PostVibingEvent;
import com.vellanex.sobrr.base.event.PushNotifEvent;
import com.vellanex.sobrr.base.event.ReceiveNewChatEvent;
import com.vellanex.sobrr.base.event.ReceiveNewNotificationEvent;
import com.vellanex.sobrr.base.event.SendChatEvent;
import com.vellanex.sobrr.base.event.SignOutEvent;
import com.vellanex.sobrr.base.event.StartCameraEvent;
import com.vellanex.sobrr.base.event.TrendingHashtagEvent;
import com.vellanex.sobrr.base.event.UpdateActionBarTitleEvent;
import com.vellanex.sobrr.base.event.UpdateFriendStatusEvent;
import com.vellanex.sobrr.base.event.UpdateHashTagEvent;
import com.vellanex.sobrr.base.event.UpdateNearbyOrPopularEvent;
import com.vellanex.sobrr.base.event.UpdateProfileEvent;
import com.vellanex.sobrr.base.event.UpgradeAppEvent;
import com.vellanex.sobrr.base.exceptions.AppManager;
import com.vellanex.sobrr.base.fragment.ChatListFragment;
import com.vellanex.sobrr.base.fragment.CrewFragment;
import com.vellanex.sobrr.base.fragment.ProfileFragment;
import com.vellanex.sobrr.base.fragment.VibingFragment;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.AccountUtil;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.LocationManager;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;
import com.vellanex.sobrr.base.widget.RedDotView;
import com.vellanex.sobrr.base.widget.VibingFilterView;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: four tabs (vibe, chat, crew, profile) in a pager under a custom action bar
 * with the notification bell and the vibe filter. It routes the app-wide events (open a chat, a
 * vibe to show, the camera, badges, upgrade prompt, sign-out) and refreshes the summary while it
 * is started. Flavours supply the tab fragments, the location manager and the sign-in screen.
 */
public abstract class MainActivity extends FragmentActivity {

    /**
     * Each value is a pager position, an index into tabViews and a case in the switches below, so
     * all four must stay in the same order as getItem and the tabViews array.
     */
    public static final int PAGE_VIBE = 0;
    public static final int PAGE_CHAT = 1;
    public static final int PAGE_CREW = 2;
    public static final int PAGE_PROFILE = 3;

    /**
     * Period of the background refresh (summary and 24-hour friends), in milliseconds.
     */
    private static final long REFRESH_INTERVAL = 60 * 1000L;
    /**
     * Length of the double-back window: the second press must come within this many milliseconds
     * of the first.
     */
    private static final long EXIT_INTERVAL = 2000L;

    /**
     * Set to this activity in onCreate.
     */
    protected Context mContext;

    /**
     * Filled by initFragments. The pager adapter hands out these same instances, so they must be
     * set before initTabs attaches the adapter.
     */
    protected VibingFragment vibingContent;
    protected ChatListFragment chatContent;
    protected CrewFragment crewContent;
    protected ProfileFragment profileContent;

    /**
     * May stay null if a flavour sets none; every use below checks for null first.
     */
    protected LocationManager locationManager;

    /**
     * Set from the sticky PhoneContactsJoinedEvent; CrewFragment reads it when its popup opens.
     */
    public boolean shouldShowPhoneContactsRedDot = false;

    private ViewPager viewPager;
    private TextView[] tabViews;
    private RedDotView chatRedDot;
    private RedDotView crewRedDot;

    private TextView actionBarTitle;
    private TextView actionBarRightText;
    private ImageView actionBarRightIcon;
    private View actionBarNotifIcon;
    private View actionBarRedDot;
    private View actionBarFilterIndicator;
    private View actionBarView;

    /**
     * Cached title of the vibe tab. Empty means not known yet, so onTabSelected asks the vibing
     * fragment for its filter string and falls back to the default vibing text.
     */
    private String vibeTitle = "";
    /**
     * Last friend-request count reported; together with shouldShowPhoneContactsRedDot it decides
     * the crew tab dot.
     */
    private int friendRequestCount = 0;

    private CameraController cameraController;
    /**
     * Read when the camera result arrives, not when the listener is built, so the purpose of the
     * latest startCamera call decides where the result goes.
     */
    private int cameraPurpose = StartCameraEvent.COMPOSE_VIBE;

    /**
     * True for EXIT_INTERVAL after the first back press; a second press in that time finishes the
     * screen.
     */
    private boolean exitArmed = false;
    /**
     * Set once the first valid SignOutEvent is handled, so a repeated event cannot start the
     * sign-in screen twice.
     */
    private boolean signingOut = false;

    /**
     * One Handler runs the refresh loop, the back-press reset and the delayed comment click.
     * removeCallbacks(refreshTask) removes only the refresh loop, not the other two.
     */
    private Handler refreshHandler = new Handler();
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // While signed out it skips the network calls but keeps rescheduling itself. Only
            // removeCallbacks in onStop, onDestroy or sign-out ends the loop.
            if (!SobrrActionUtil.signOut) {
                SobrrActionUtil.updateSummary();
                SobrrActionUtil.updateTemporaryFriendships();
            }
            // Reschedules itself, so one post in onStart keeps it running every REFRESH_INTERVAL
            // until removed.
            refreshHandler.postDelayed(this, REFRESH_INTERVAL);
        }
    };

    /**
     * Restores or creates the four tab fragments into vibingContent, chatContent, crewContent and
     * profileContent.
     */
    protected abstract void initFragments();

    /**
     * Sets locationManager (then calls saveLocationManager).
     */
    protected abstract void initLocationManager();

    /**
     * Fetches the avatar of a social-media account.
     */
    protected abstract void getSocialMediaAvatar();

    /**
     * Opens the compose screen for the picture or video the camera returned.
     */
    public abstract void composeVibing(Intent data);

    /**
     * Used both when the stored account cannot be rebuilt in onCreate and on sign-out.
     */
    protected abstract Intent getSignInActivityIntent();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        AppManager.getAppManager().addActivity(this);

        // A signed-in member is needed by every tab; without a stored account, back to sign-in.
        if (MemberController.getMe() == null) {
            // Tries to rebuild the member from the stored account. Any exception clears it and
            // goes to sign-in, returning before views, fragments or the bus registration exist.
            // For that reason onDestroy checks isRegistered.
            try {
                AccountUtil.createMyAccount();
            } catch (Exception e) {
                SobrrMessageBanner.showErrorBanner(SobrrErrorType.Create_Count_Error);
                AccountUtil.clearAccount();
                startActivity(getSignInActivityIntent());
                finish();
                return;
            }
        }
        // Runs only once a member exists, just before the UI is built.
        SobrrActionUtil.clearAllGlobalTags();

        // Order matters here. The action bar views must exist before initTabs, because
        // onTabSelected writes into them. initFragments must fill the fragment fields before
        // initTabs hands them to the pager.
        setContentView(R.layout.main_page);
        initActionBar();
        changeScrollingColor();

        initFragments();
        initTabs();
        initLocationManager();
        getSocialMediaAvatar();

        // Registered for the whole life of the screen: chats, vibes and camera requests are
        // posted from screens on top of it while it is stopped.
        EventBus.getDefault().registerSticky(this);

        // Runs after the tabs exist, because the push handling calls showPage on the pager.
        handleNotificationIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current. handleNotificationIntent then clears the action, so the same
        // push is not handled again.
        setIntent(intent);
        handleNotificationIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Location updates run only while the screen is started; onStop stops them.
        if (locationManager != null) {
            locationManager.startLocationClient();
        }
        SobrrActionUtil.updateFriendRequest();
        // Removing first keeps a second onStart from doubling the loop. post runs the first
        // refresh at once, then every minute.
        refreshHandler.removeCallbacks(refreshTask);
        refreshHandler.post(refreshTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the chat helper's notifier each time this screen comes to the front.
        SobrrActionUtil.getSobrrAppInstance().getEMHelper().getNotifier().reset();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the refresh loop while in the background; onStart starts it again.
        refreshHandler.removeCallbacks(refreshTask);
        if (locationManager != null) {
            locationManager.stopLocationClient();
        }
    }

    @Override
    protected void onDestroy() {
        refreshHandler.removeCallbacks(refreshTask);
        // Guarded because the early return in onCreate finishes the screen before it ever
        // registers.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        AppManager.getAppManager().finishTargetActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // cameraController exists only after the first startCamera; every activity result is
        // passed to it, and it is left to decide which ones it owns.
        if (cameraController != null) {
            cameraController.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back leaves the app only when pressed twice within two seconds.
     */
    @Override
    public void onBackPressed() {
        // Second press inside the window: leave. Example: a press at 0 s arms the window, a press
        // at 1.5 s finishes, but a press at 2.5 s just shows the toast again.
        if (exitArmed) {
            finish();
            return;
        }
        exitArmed = true;
        Toast.makeText(this, SobrrConstants.getSobrrString(R.string.click_back_again_to_exit),
                Toast.LENGTH_SHORT).show();
        // Disarms after two seconds. This callback is not removed in onStop, so it still runs if
        // the screen goes to the background.
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exitArmed = false;
            }
        }, EXIT_INTERVAL);
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // Members other screens call
    // ///////////////////////////////////////////////////////////////////////////////////

    protected void saveLocationManager() {
        // Publishes the subclass's location manager app-wide; initLocationManager calls this after
        // setting the field.
        SobrrActionUtil.setLocationManager(locationManager);
    }

    public ChatListFragment getChatListFragment() {
        return chatContent;
    }

    public CrewFragment getCrewFragment() {
        return crewContent;
    }

    /**
     * Redraws the chat list and the unread-chat dot on the chat tab.
     */
    public void refreshUIWithMessage() {
        if (chatContent != null) {
            chatContent.refresh();
        }
        if (chatRedDot != null) {
            // The dot follows the total unread count over all chat conversations; zero hides it.
            chatRedDot.setVisibility(getUnreadChatCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * @param count unexpired friend requests to me
     */
    public void receiveNewFriendRequestNotif(int count) {
        // A count of zero clears the crew dot only if the phone-contacts flag is also false.
        friendRequestCount = count;
        updateCrewRedDot();
    }

    public void updateFilterIndicatorWhenFilterDismiss() {
        if (actionBarFilterIndicator != null) {
            // Undoes the 180° turn showVibingFilter gives the arrow.
            actionBarFilterIndicator.setRotation(0);
        }
    }

    public void updateVibingData() {
        if (vibingContent != null) {
            // Asks the vibing tab to reload for the current filter; nothing happens if the
            // fragment isn't built yet.
            vibingContent.updateDataDependsOnFilter();
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // Views
    // ///////////////////////////////////////////////////////////////////////////////////

    private void initActionBar() {
        // Inflated with no parent because it is installed as the action bar's custom view below.
        actionBarView = getLayoutInflater().inflate(R.layout.main_action_layout, null);

        // The main screen has nowhere to go back to, so its back icon stays hidden.
        actionBarView.findViewById(R.id.action_bar_back_icon).setVisibility(View.GONE);
        // The tabs' way to the screens no other screen opens: the trending hashtags (they arrive as a
        // sticky TrendingHashtagEvent) on the vibe tab, the QR scanner on the crew tab, my QR code on the
        // profile tab.
        actionBarRightText = (TextView) actionBarView.findViewById(R.id.action_bar_right_text);
        actionBarRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the chat tab this text is hidden by onTabSelected, so in practice the default
                // branch serves only the vibe tab.
                switch (viewPager.getCurrentItem()) {
                    case PAGE_CREW:
                        startActivity(new Intent(MainActivity.this, ScanQRCodeActivity.class));
                        break;
                    case PAGE_PROFILE:
                        startActivity(new Intent(MainActivity.this, MyQRCodeActivity.class));
                        break;
                    default:
                        // This screen handles the event itself in onEvent(UpdateHashTagEvent),
                        // which fetches the tags and posts them back as a sticky event. Being
                        // sticky, the reply still reaches the list screen if it registers after
                        // the reply arrives.
                        EventBus.getDefault().postSticky(new UpdateHashTagEvent());
                        startActivity(new Intent(MainActivity.this, TrendingHashTagListActivity.class));
                        break;
                }
            }
        });

        actionBarTitle = (TextView) actionBarView.findViewById(R.id.action_bar_title);
        actionBarTitle.setTypeface(FontUtil.getRegularTypeFace());
        // The title opens the filter only on the vibe tab. The arrow below needs no such check,
        // since it is visible only there.
        actionBarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager.getCurrentItem() == PAGE_VIBE) {
                    showVibingFilter();
                }
            }
        });

        actionBarFilterIndicator = actionBarView.findViewById(R.id.action_bar_vibing_filter_indicator);
        actionBarFilterIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVibingFilter();
            }
        });

        actionBarNotifIcon = actionBarView.findViewById(R.id.action_bar_notif_icon);
        actionBarNotifIcon.setVisibility(View.VISIBLE);
        actionBarNotifIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the notification page clears the bell dot.
                actionBarRedDot.setVisibility(View.GONE);
                startActivity(new Intent(MainActivity.this, NotificationActivity.class));
            }
        });
        actionBarRedDot = actionBarView.findViewById(R.id.red_dot_view);
        // Stays hidden until a feed push or a new-notification event.
        actionBarRedDot.setVisibility(View.GONE);

        actionBarRightIcon = (ImageView) actionBarView.findViewById(R.id.action_bar_right_icon);
        actionBarRightIcon.setVisibility(View.VISIBLE);
        actionBarRightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightIconClicked();
            }
        });

        // getActionBar returns null when the theme has no action bar. The views are still inflated
        // and updated by onTabSelected, just never shown.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(actionBarView);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    private void initTabs() {
        viewPager = (ViewPager) findViewById(R.id.main_view_pager);
        // A limit of three pages on each side covers all four tabs, so the pager never destroys a
        // tab's view while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case PAGE_CHAT:
                        return chatContent;
                    case PAGE_CREW:
                        return crewContent;
                    case PAGE_PROFILE:
                        return profileContent;
                    default:
                        return vibingContent;
                }
            }

            @Override
            public int getCount() {
                // Must match the number of page constants and the length of tabViews.
                return 4;
            }
        });
        // Swipes update the bar through here. Tab taps go through showPage, which may run
        // onTabSelected twice; the second run only repeats the same settings.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onTabSelected(position);
            }
        });

        // Array order must follow the PAGE_ constants, since tab i opens page i.
        tabViews = new TextView[] {
                (TextView) findViewById(R.id.main_tab_vibe),
                (TextView) findViewById(R.id.main_tab_chat),
                (TextView) findViewById(R.id.main_tab_crew),
                (TextView) findViewById(R.id.main_tab_profile)
        };
        for (int i = 0; i < tabViews.length; i++) {
            // Copied into a final local so each listener keeps its own page number.
            final int page = i;
            tabViews[i].setTypeface(FontUtil.getRegularTypeFace());
            tabViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(page);
                }
            });
        }
        chatRedDot = (RedDotView) findViewById(R.id.main_tab_chat_red_dot);
        crewRedDot = (RedDotView) findViewById(R.id.main_tab_crew_red_dot);
        // Both dots start hidden; events and counts turn them on.
        chatRedDot.setVisibility(View.GONE);
        crewRedDot.setVisibility(View.GONE);

        // The page is kept in a static field, so a recreated main screen reopens the last tab. Any
        // out-of-range value, for example 5 or -1, falls back to the vibe tab.
        int page = SobrrActionUtil.currentPageNumber;
        if (page < PAGE_VIBE || page > PAGE_PROFILE) {
            page = PAGE_VIBE;
        }
        viewPager.setCurrentItem(page, false);
        // Called directly because setCurrentItem may not report a selection when the page doesn't
        // change, for example page 0 on a new pager, and the bar must still be set up.
        onTabSelected(page);
    }

    private void showPage(int page) {
        // Tapping the current tab skips the pager move but still refreshes the bar.
        if (viewPager.getCurrentItem() != page) {
            viewPager.setCurrentItem(page, false);
        }
        onTabSelected(page);
    }

    private void onTabSelected(int page) {
        // Saved for the next initTabs; sign-out resets it to the vibe page.
        SobrrActionUtil.currentPageNumber = page;
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setSelected(i == page);
        }

        // Only the vibe tab shows the filter arrow, and only the chat tab hides the right-hand
        // text.
        actionBarFilterIndicator.setVisibility(page == PAGE_VIBE ? View.VISIBLE : View.GONE);
        actionBarRightText.setVisibility(page == PAGE_CHAT ? View.GONE : View.VISIBLE);
        switch (page) {
            case PAGE_CHAT:
                actionBarTitle.setText(SobrrConstants.getSobrrString(R.string.chats));
                actionBarRightIcon.setImageResource(R.drawable.chat_group_add);
                break;
            case PAGE_CREW:
                actionBarTitle.setText(SobrrConstants.getSobrrString(R.string.crew));
                actionBarRightText.setText(R.string.scan_qrcode_title);
                actionBarRightIcon.setImageResource(R.drawable.crew_add);
                break;
            case PAGE_PROFILE:
                actionBarTitle.setText(SobrrConstants.getSobrrString(R.string.my_profile));
                actionBarRightText.setText(R.string.my_qrcode_title);
                actionBarRightIcon.setImageResource(R.drawable.setting);
                break;
            default:
                // Example: with vibeTitle empty and a filter string of "Nearby", the title becomes
                // and stays "Nearby". If the filter string is also empty, the default text is
                // shown and vibeTitle stays empty, so the fragment is asked again next time.
                if (vibeTitle.equals("") && vibingContent != null) {
                    vibeTitle = vibingContent.getFilterString();
                }
                actionBarTitle.setText(vibeTitle.equals("")
                        ? SobrrConstants.getSobrrString(R.string.vibing) : vibeTitle);
                actionBarRightText.setText(R.string.trending_hashtags);
                actionBarRightIcon.setImageResource(R.drawable.chat_camera);
                break;
        }
    }

    /**
     * Camera on the vibe tab, the "+" popups on chat and crew, settings on the profile tab.
     */
    private void onRightIconClicked() {
        switch (viewPager.getCurrentItem()) {
            case PAGE_CHAT:
                // The popups open only after the fragment has built its view.
                if (chatContent.getView() != null) {
                    chatContent.showPop();
                }
                break;
            case PAGE_CREW:
                if (crewContent.getView() != null) {
                    crewContent.showPop();
                }
                break;
            case PAGE_PROFILE:
                startActivity(new Intent(this, profileContent.getProfileSettingActivityClass()));
                break;
            default:
                // The vibe tab's camera always composes a new vibe.
                startCamera(StartCameraEvent.COMPOSE_VIBE);
                break;
        }
    }

    /**
     * The filter drops down under the action bar and dims the window; its dismissal calls
     * updateFilterIndicatorWhenFilterDismiss and, if the filter changed, updateVibingData.
     */
    private void showVibingFilter() {
        // A new filter popup is built on every open.
        VibingFilterView filterView = new VibingFilterView(this);
        // The x offset centres the popup under the bar. Example: a device width of 1080 and a
        // popup width of 900 give an offset of 90.
        filterView.showAsDropDown(actionBarView,
                (SobrrConstants.getDeviceWidth() - filterView.getWidth()) / 2, 0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the whole window to 70% while the filter is open.
        lp.alpha = 0.7f;
        getWindow().setAttributes(lp);
        actionBarFilterIndicator.setRotation(180);
    }

    private void updateCrewRedDot() {
        if (crewRedDot != null) {
            // Either source lights the dot. Example: 0 requests with the contacts flag set still
            // shows it.
            crewRedDot.setVisibility(friendRequestCount > 0 || shouldShowPhoneContactsRedDot
                    ? View.VISIBLE : View.GONE);
        }
    }

    private int getUnreadChatCount() {
        int count = 0;
        // Sums the unread counts of every conversation. Example: conversations with 2, 0 and 5
        // unread give 7. Holding the Hashtable's own lock blocks its other synchronized methods
        // while the values are walked.
        Hashtable<String, EMConversation> conversations = EMChatManager.getInstance().getAllConversations();
        if (conversations != null) {
            synchronized (conversations) {
                for (EMConversation conversation : conversations.values()) {
                    count += conversation.getUnreadMsgCount();
                }
            }
        }
        return count;
    }

    private void changeScrollingColor() {
        // getIdentifier returns 0 when the platform has no such drawable, so each overscroll
        // drawable is tinted only if it is found.
        int glowDrawableId = getResources().getIdentifier("overscroll_glow", "drawable", "android");
        if (glowDrawableId != 0) {
            Drawable androidGlow = getResources().getDrawable(glowDrawableId);
            androidGlow.setColorFilter(getResources().getColor(R.color.theme), PorterDuff.Mode.SRC_ATOP);
        }
        int edgeDrawableId = getResources().getIdentifier("overscroll_edge", "drawable", "android");
        if (edgeDrawableId != 0) {
            Drawable androidEdge = getResources().getDrawable(edgeDrawableId);
            androidEdge.setColorFilter(getResources().getColor(R.color.theme), PorterDuff.Mode.SRC_ATOP);
        }
    }

    private static boolean hasView(Fragment fragment) {
        // True only for an attached fragment whose view exists. Event handlers use it so they
        // don't refresh a tab whose view isn't built yet or is already gone.
        return fragment != null && fragment.isAdded() && fragment.getView() != null;
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // Camera
    // ///////////////////////////////////////////////////////////////////////////////////

    /**
     * The result goes to the profile background (CHANGE_BACKGROUND) or to composeVibing.
     */
    private void startCamera(int purpose) {
        // Set on every call, before the controller is reused. Example: a CHANGE_BACKGROUND request
        // sends the picture to the profile tab; any other purpose goes to composeVibing.
        cameraPurpose = purpose;
        if (cameraController == null) {
            cameraController = new CameraController(this, new StartCameraResultListener() {
                @Override
                public void onResultOk(Intent data) {
                    if (cameraPurpose == StartCameraEvent.CHANGE_BACKGROUND) {
                        profileContent.precessCameraResult(data);
                    } else {
                        composeVibing(data);
                    }
                }

                @Override
                public void onResultCancel() {

                }
            });
        }
        // The camera screen's title follows the purpose: the cover text for a background, the
        // new-vibe text otherwise.
        cameraController.startCamera(SobrrConstants.getSobrrString(
                purpose == StartCameraEvent.CHANGE_BACKGROUND ? R.string.cover : R.string.new_vibing));
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // Push notification intent
    // ///////////////////////////////////////////////////////////////////////////////////

    /**
     * A tapped push opens the matching tab: a vibe (fetched and dropped on the card) or the
     * notification page, the chat list, or the crew.
     */
    private void handleNotificationIntent(Intent intent) {
        // Only intents carrying the notification-click action are handled; launches and other
        // intents pass through untouched.
        if (intent == null || !IntentUsedConstants.NOTIFICATION_CLICK.equals(intent.getAction())) {
            return;
        }
        int type = intent.getIntExtra(IntentUsedConstants.PUSH_NOTIFICATION_TYPE, 0);
        // A feed id of 0 means the push named no vibe.
        long feedId = intent.getLongExtra(IntentUsedConstants.NOTIFICATION_FEED_ID, 0);
        boolean openNotificationPage = intent.getBooleanExtra(IntentUsedConstants.SHOULD_OPEN_NOTIFICATION_PAGE, false);
        // Handled once: a recreated activity gets the same intent again.
        intent.setAction(null);

        switch (type) {
            case PushNotificationType.CHAT:
                showPage(PAGE_CHAT);
                // Reloads the chat list only if its view already exists.
                if (hasView(chatContent)) {
                    chatContent.fetchDataFromBackend();
                }
                break;
            case PushNotificationType.FRIEND:
                showPage(PAGE_CREW);
                SobrrActionUtil.updateFriendRequest();
                break;
            case PushNotificationType.FEED:
                showPage(PAGE_VIBE);
                // The notification page takes precedence; the feed id is used only when that flag
                // is false.
                if (openNotificationPage) {
                    actionBarRedDot.setVisibility(View.GONE);
                    startActivity(new Intent(this, NotificationActivity.class));
                } else if (feedId != 0) {
                    showFeedFromNotification(feedId);
                }
                break;
            default:
                break;
        }
    }

    private void showFeedFromNotification(long feedId) {
        // Fetches the vibe asynchronously; the result is handled in the callback.
        NetworkUtil.getFeed(feedId, new SobrrResponseHandler() {
            @Override
            public void handle(int responseCode, JSONArray errors, JSONObject response) {
                if (SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
                    try {
                        // A malformed feed body is only printed, and nothing is shown.
                        DBFreeFeed feed = new DBFreeFeed(response.getJSONObject(NetworkConstants.BACKEND_FEED));
                        // Switches to the vibe tab again, since the user may have changed tabs
                        // while the request ran.
                        showPage(PAGE_VIBE);
                        vibingContent.dropFeedFromOutside(feed);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    short errorCode = SobrrErrorUtil.getErrorCode(responseCode, errors, response);
                    // An expired or deleted vibe gets its own banner; any other failure gets the
                    // generic network or backend banner.
                    if (SobrrErrorUtil.isResourceExpiredOrNotExistsError(errorCode)) {
                        SobrrErrorUtil.showInvalidFeedErrorBanner(errorCode);
                    } else {
                        SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
                    }
                }
            }
        });
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // Events
    // ///////////////////////////////////////////////////////////////////////////////////

    /**
     * Opens a 1:1 or group chat; extras "chatType" and "userId" as ChatActivity reads them.
     */
    public void onEvent(SendChatEvent event) {
        // registerSticky replays the last sticky event of each type to a new registration.
        // Removing it here keeps the chat from reopening when the screen is recreated.
        EventBus.getDefault().removeStickyEvent(event);
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("chatType", event.chatType);
        intent.putExtra("userId", event.userIdStr);
        startActivity(intent);
    }

    /**
     * A vibe picked elsewhere (a profile card, a shared vibe) is shown on the vibe card.
     */
    public void onEvent(DBFreeFeed feed) {
        // Shows the vibe tab first so the dropped card is visible.
        showPage(PAGE_VIBE);
        vibingContent.dropFeedFromOutside(feed);
    }

    public void onEvent(NotificationClickEvent event) {
        showPage(PAGE_VIBE);
        vibingContent.dropFeedFromOutside(event.feed);
        if (event.showComment) {
            final long commentId = event.commentId;
            // After the card has dropped in (dropFeedFromOutside waits 600 ms).
            refreshHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    vibingContent.performCommentClick(commentId);
                }
            }, 800);
        }
    }

    public void onEvent(StartCameraEvent event) {
        // The event's purpose code is passed to startCamera, so the result goes to the profile
        // cover or to composeVibing.
        startCamera(event.purposeCode);
    }

    /**
     * onEventMainThread handlers are delivered on the main thread whichever thread posts, so they
     * can change views directly.
     */
    public void onEventMainThread(PushNotifEvent event) {
        switch (event.type) {
            case PushNotificationType.FEED:
                // A feed push lights the bell and refreshes the notification list.
                actionBarRedDot.setVisibility(View.VISIBLE);
                NotificationController.getInstance().fetchData();
                break;
            case PushNotificationType.CHAT:
                // Turned on without counting; refreshUIWithMessage recounts later.
                chatRedDot.setVisibility(View.VISIBLE);
                break;
            case PushNotificationType.FRIEND:
                SobrrActionUtil.updateFriendRequest();
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(EMNotifierEvent event) {
        // Any chat notifier event recounts unread chats and redraws the list.
        refreshUIWithMessage();
    }

    public void onEvent(ReceiveNewChatEvent event) {
        if (hasView(chatContent)) {
            chatContent.fetchDataFromBackend();
        }
    }

    public void onEvent(ReceiveNewNotificationEvent event) {
        // Refreshes the notification list and lights the bell dot.
        NotificationController.getInstance().fetchData();
        actionBarRedDot.setVisibility(View.VISIBLE);
    }

    public void onEvent(PhoneContactsJoinedEvent event) {
        // Any joined contact lights the crew dot; a count of 0 clears this source.
        shouldShowPhoneContactsRedDot = event.contactsJoinedCount > 0;
        updateCrewRedDot();
    }

    public void onEvent(UpdateFriendStatusEvent event) {
        // Reloads the crew tab's contacts only if its view exists.
        if (hasView(crewContent)) {
            crewContent.reloadContactData();
        }
    }

    public void onEvent(UpdateNearbyOrPopularEvent event) {
        // Consumed once. A null list, or an adapter not yet built, leaves that list unchanged.
        EventBus.getDefault().removeStickyEvent(event);
        if (crewContent != null) {
            if (event.nearbyMembers != null && crewContent.nearbyAdapter != null) {
                crewContent.nearbyAdapter.setData(event.nearbyMembers);
            }
            if (event.popularMembers != null && crewContent.popularAdapter != null) {
                crewContent.popularAdapter.setData(event.popularMembers);
            }
        }
    }

    public void onEvent(UpdateProfileEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        // Reloads the profile only if its view exists.
        if (hasView(profileContent)) {
            profileContent.loadProfile();
        }
    }

    public void onEvent(PostVibingEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        // Only a successful post refreshes my vibes on the profile tab.
        if (event.postSuccessfully && hasView(profileContent)) {
            profileContent.refreshMyVibes();
        }
    }

    public void onEvent(UpdateActionBarTitleEvent event) {
        if (event.pageNumber == PAGE_VIBE) {
            // Cached even while another tab is showing, so going back to the vibe tab restores it;
            // null is stored as empty, and onTabSelected then asks the fragment again.
            vibeTitle = event.title == null ? "" : event.title;
        }
        // The bar changes now only if the event's page is the one on screen. viewPager is null
        // when onCreate returned early.
        if (viewPager != null && viewPager.getCurrentItem() == event.pageNumber) {
            actionBarTitle.setText(event.title);
        }
    }

    public void onEvent(NoMoreLocalVibesEvent event) {
        // Confirm switches the vibe tab to popular vibes; cancel just closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(SobrrConstants.getSobrrString(R.string.no_more_local_vibes))
                .setPositiveButton(SobrrConstants.getSobrrString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        vibingContent.loadPopularVibes();
                    }
                })
                .setNegativeButton(SobrrConstants.getSobrrString(R.string.cancel), null)
                .show();
    }

    /**
     * Offers the new version's link; a critical upgrade can't be dismissed.
     */
    public void onEvent(final UpgradeAppEvent event) {
        // Records when the reminder was last shown.
        SobrrSharedPreferences.setRecentUpdateAppReminderTime(SobrrConstants.getNow());
        // A critical upgrade has no cancel button and cannot be closed with back. Its confirm
        // opens the link, if any, and then finishes this screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(SobrrConstants.getSobrrString(R.string.app_name))
                .setMessage(event.message)
                .setCancelable(!event.isCritical)
                .setPositiveButton(SobrrConstants.getSobrrString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty or missing link opens nothing.
                        if (event.link != null && !event.link.equals("")) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(event.link)));
                        }
                        if (event.isCritical) {
                            finish();
                        }
                    }
                });
        if (!event.isCritical) {
            builder.setNegativeButton(SobrrConstants.getSobrrString(R.string.cancel), null);
        }
        builder.show();
    }

    /**
     * The trending list asks for fresh hashtags; they come back as a sticky TrendingHashtagEvent.
     */
    public void onEvent(UpdateHashTagEvent event) {
        // Triggered by the trending-hashtags button above.
        EventBus.getDefault().removeStickyEvent(event);
        NetworkUtil.getHashTags(HashTagType.Trending, new SobrrResponseHandler() {
            @Override
            public void handle(int responseCode, JSONArray errors, JSONObject response) throws JSONException {
                if (SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
                    // Each tag must have its text; a missing one throws. The vibe count is
                    // optional and defaults to 0.
                    JSONArray tagArray = response.getJSONArray(NetworkConstants.BACKEND_HASHTAG);
                    ArrayList<TrendingHashtag> hashtags = new ArrayList<TrendingHashtag>();
                    for (int i = 0; i < tagArray.length(); i++) {
                        JSONObject tag = tagArray.getJSONObject(i);
                        TrendingHashtag hashtag = new TrendingHashtag();
                        hashtag.hashtags = tag.getString(NetworkConstants.BACKEND_HASHTAG_TEXT);
                        hashtag.vibenums = tag.optInt(NetworkConstants.BACKEND_HASHTAG_FEED_COUNT);
                        hashtags.add(hashtag);
                    }
                    // Posted sticky so the trending list gets it even if it registers after the
                    // reply.
                    EventBus.getDefault().postSticky(new TrendingHashtagEvent(hashtags));
                } else {
                    SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
                }
            }
        });
    }

    /**
     * Signed out (by the user or an expired session): back to sign-in.
     */
    public void onEventMainThread(SignOutEvent event) {
        // Consumed here so a later registration does not replay it.
        EventBus.getDefault().removeStickyEvent(event);
        // A sign-out left over from before the last sign-in is only dropped.
        if (!SobrrActionUtil.signOut || signingOut) {
            return;
        }
        // Stays true for this instance, which is finishing, so later sign-out events are ignored.
        signingOut = true;
        // Stops the background refresh and location at once rather than waiting for onStop.
        refreshHandler.removeCallbacks(refreshTask);
        if (locationManager != null) {
            locationManager.stopLocationClient();
        }
        // The next main screen opens on the vibe tab.
        SobrrActionUtil.currentPageNumber = PAGE_VIBE;
        startActivity(getSignInActivityIntent());
        finish();
    }
}
