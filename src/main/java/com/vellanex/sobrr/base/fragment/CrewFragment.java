/*
 * Shows the user's crew as a sectioned contact list with a header of search, nearby and popular
 * member strips, and an invite popup. onCreate starts a server friend fetch and builds the popup.
 * onCreateView inflates the page, adds the header (which fires the nearby and popular requests)
 * and attaches the ContactAdapter. Friend callbacks, deletions and messages to the adapter's
 * handler all end in reloadContactData, which rebuilds every row from MemberController under a
 * lock on the adapter and then reports the pending-request count to MainActivity. Taps open a
 * profile card through a sticky EventBus event, and long-presses on friends offer delete or alias.
 */
package com.vellanex.sobrr.base.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.activity.ContactFriendsActivity;
import com.vellanex.sobrr.base.activity.CrewRecommendActivity;
import com.vellanex.sobrr.base.activity.MainActivity;
import com.vellanex.sobrr.base.activity.ProfileCardActivity;
import com.vellanex.sobrr.base.activity.SearchMemberActivity;
import com.vellanex.sobrr.base.activity.UserNameActivity;
import com.vellanex.sobrr.base.adapter.ContactAdapter;
import com.vellanex.sobrr.base.adapter.CrewRecycleViewAdapter;
import com.vellanex.sobrr.base.component.ContactItem;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.ChatController;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.enums.FriendshipType;
import com.vellanex.sobrr.base.enums.GoogleAnalyticsTrackerCategory;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.enums.UserNameSettingType;
import com.vellanex.sobrr.base.event.PhoneContactsJoinedEvent;
import com.vellanex.sobrr.base.event.ProfileCardEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.FastJsonTool;
import com.vellanex.sobrr.base.util.FileUtil;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.widget.RedDotView;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be MainActivity: reloadContactData, deleteFriend's callback and showPop
 * all cast getActivity() to it, so attaching the fragment to another activity fails with a
 * ClassCastException there.
 */
@SuppressLint("ValidFragment")
public class CrewFragment extends ListFragment {

    /**
     * Same ListView that ListFragment manages under android.R.id.list; it is disabled when a
     * recommend screen is launched and re-enabled in onStart.
     */
    ListView listview;
    private RecyclerView nearView;
    public CrewRecycleViewAdapter nearbyAdapter;
    private LinearLayout nearbyTitle;
    private RecyclerView popularView;
    public CrewRecycleViewAdapter popularAdapter;
    private LinearLayout popularTitle;
    ProgressBar progressBar;
    protected ContactAdapter adapter;
    private Comparator<DBFreeMember> nearByFriendComparator;
    /**
     * These three lists are replaced on every reloadContactData; friendRequest keeps all
     * REQUESTED_TO_ME members, including those older than 24 hours, which are filtered out only
     * for display.
     */
    protected List<DBFreeMember> friendRequest;
    protected List<DBFreeMember> permanent;
    protected List<DBFreeMember> temporary;
    protected HashMap<String,String> PinyinNameMap = new HashMap<String, String>();
    /**
     * Limits the empty-list refetch in reloadContactData to once; onStop clears it, so each new
     * stretch of visibility may retry one more time.
     */
    private boolean alreadyFetchFriends = false;
    private PopupWindow popWindow;
    private LinearLayout popInviteBtn;
    private RelativeLayout popPhoneContactBtn;
    private RedDotView phoneRedDot;

    /**
     * Given to the ContactAdapter built in setMainAdapter; any message it receives, whatever its
     * what or arguments, triggers reloadContactData.
     */
    protected Handler mHandler = new UiHandler(this);
    /**
     * Set only after a successful server fetch; readCacheFriend checks it so cached members are
     * not written over fresher server data.
     */
    public  boolean hasGetFriend = false;

    /**
     * Holds the fragment through a WeakReference so queued messages do not keep a destroyed
     * fragment alive; the handler binds to the looper of the thread that constructs the fragment.
     */
    public static class UiHandler extends Handler {
        WeakReference<Fragment> weakReference;

        public UiHandler(Fragment fragment) {
            weakReference = new WeakReference<Fragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the fragment has been collected, get() returns null and the message is dropped
            // without effect.
            CrewFragment fragment = (CrewFragment) weakReference.get();
            if (fragment != null) {
                fragment.reloadContactData();
            }
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crew_page_view, container, false);
        initContentView(view);
        // Hidden at start; nothing in this class shows it again.
        progressBar.setVisibility(View.INVISIBLE);
        // The header must be added before setMainAdapter attaches the adapter, because older
        // platform versions reject addHeaderView once a ListView already has an adapter.
        addListHeader();
        setMainAdapter();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained across configuration changes, onCreate and its fetch and
        // popup setup run once per instance, while onCreateView runs again for each new view.
        setRetainInstance(true);
        // The friend callback can arrive before any view exists; reloadContactData then creates
        // the adapter itself, and setMainAdapter later finds it non-null and skips creation.
        getFriends();
        // Runs in onCreate, after attachment, so getActivity() is available to inflate the popup
        // content.
        initPopupWindow();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registered here rather than in onCreateView because getListView() needs the created
        // content view.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition already accounts for the header view, so position maps
                // straight to the adapter's ContactItem.
                final ContactItem entry = (ContactItem) getListView().getItemAtPosition(position);
                // Only members who are friends or temporary friends get the menu; friend-request
                // rows and section headers do nothing, though the long-press is still consumed.
                if(entry.cellType == ContactItem.ContactCellType.MEMBER
                        && (entry.member.getFriendship() == FriendshipType.IS_FRIEND || entry.member.getFriendship() == FriendshipType.TEMPORARY))
                {
                    new AlertDialog.Builder(getActivity())
                            .setTitle( SobrrConstants.getSobrrString(R.string.long_click_option))
                            .setItems(R.array.crew_member_long_click_option, new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Indices follow the order of the
                                    // crew_member_long_click_option array resource: item 0
                                    // deletes, item 1 edits the alias.
                                    switch (which) {
                                        case 0:
                                            deleteFriend(entry.member);

                                            break;
                                        case 1:
                                            setRemark(entry.member);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            })
                            .setCancelable(true)
                            .show();
                }
                // Returning true consumes the long-press, so onListItemClick does not also open
                // the profile card.
                return true;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Undoes the disable done by findPeopleNearBy and findPeoplePopular once the user comes
        // back from the recommend screen.
        listview.setEnabled(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Allows reloadContactData one fresh empty-list refetch after the fragment is next
        // started.
        alreadyFetchFriends = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the page is swiped away with rows present, the adapter is told to redraw them.
        if(!isVisibleToUser && adapter != null && adapter.getCount() != 0)
            adapter.notifyDataSetChanged();
        // Runs for both visible and hidden hints, so the nearby request is retried on each
        // visibility change until one response has arrived and set hasFetchNearby.
        if (hasFetchNearby == false)
        {
            fetchNearby();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /************************start init component**************************/
    private void initContentView(View view)
    {
        progressBar = (ProgressBar)view.findViewById(R.id.crew_search_progress);
        listview = (ListView)view.findViewById(android.R.id.list);
    }

    /************************end init component**************************/

    private void findPeopleNearBy()
    {
        // Tracked before the location check, so a press is counted even when only the error banner
        // follows.
        sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action,
                GoogleAnalyticsTrackerCategory.Action.button_press, "people nearby");

        // Same condition addListHeader uses to hide the nearby section; without a usable location
        // only the error banner is shown.
        if(SobrrActionUtil.getLocationManager() != null && SobrrActionUtil.getLocationManager().currentLocationIsAvailable())
        {
            // Blocks further list taps until onStart re-enables the list.
            listview.setEnabled(false);

            Intent intent = new Intent();
            // This screen sends 0 from the nearby path and 1 from the popular path under the
            // "recommend" extra.
            intent.putExtra("recommend", 0);
            intent.setClass(getActivity(), CrewRecommendActivity.class);
            startActivity(intent);
        }
        else
        {
            SobrrMessageBanner.showErrorBanner(SobrrErrorType.Location_Service_Error);

        }
    }

    /**
     * Unlike the nearby path, it needs no location and always launches the recommend screen.
     */
    private void findPeoplePopular()
    {
        sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action,
                GoogleAnalyticsTrackerCategory.Action.button_press, "people popular");

        listview.setEnabled(false);

        Intent intent = new Intent();
        intent.putExtra("recommend", 1);
        intent.setClass(getActivity(), CrewRecommendActivity.class);
        startActivity(intent);
    }

    /**
     * Local state changes only after the backend reports an error-free delete; on failure the
     * member stays in the list and an error is shown.
     */
    private void deleteFriend(final DBFreeMember member)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(SobrrConstants.getSobrrString(R.string.delete_friend_query));
        dialogBuilder.setMessage(SobrrConstants.getSobrrString(R.string.delete_friend_confirmation));
        //positive button for delete, called when user choose Delete
        dialogBuilder.setPositiveButton(SobrrConstants.getSobrrString(R.string.delete_friend), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action,
                        GoogleAnalyticsTrackerCategory.Action.button_press, "delete friend");

                // The server is addressed by the friendship id rather than the member's id.
                NetworkUtil.deleteFriendship(member.getFriendship_id(), new SobrrResponseHandler() {

                    @Override
                    public void handle(int responseCode, JSONArray errors, JSONObject response) throws JSONException {
                        if(SobrrErrorUtil.isErrorFree(responseCode, errors, response) )
                        {
                            // The member is removed from local storage and its chat is deleted
                            // before the rebuild, so reloadContactData no longer finds them.
                            MemberController.getInstance().blockOrReportOrDeleteUser(member);
                            ChatController.getInstance().deleteChat(member);
                            reloadContactData();
                            // The response can arrive after the fragment detaches; the chat list
                            // is refreshed only while an activity is still attached.
                            if(getActivity() != null)
                                ((MainActivity)getActivity()).getChatListFragment().refresh();
                        }
                        else
                        {
                            SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
                        }
                    }
                });
            }
        });


        //nagative button for cancel, called when user choose cancel
        dialogBuilder.setNegativeButton(SobrrConstants.getSobrrString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling just closes the dialog; no request is sent.
                dialog.cancel();
            }
        });



        AlertDialog dialog = dialogBuilder.create();

        // The title, message and buttons only exist once the dialog is shown, so their fonts and
        // colour are set in the show callback.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog dialog = (AlertDialog) dialogInterface;

                // Looks up the platform's internal "alertTitle" view id by name; if the lookup
                // finds nothing the id is 0, findViewById returns null and the title is left
                // unstyled.
                int alertTitle = getActivity().getResources().getIdentifier("alertTitle", "id", "android");
                View titleView = dialog.findViewById(alertTitle);
                if(titleView != null && titleView instanceof TextView)
                {
                    ((TextView)titleView).setTypeface(FontUtil.getRegularTypeFace());

                    ((TextView)titleView).setText(SobrrConstants.getSobrrString(R.string.delete_friend_query));
                }
                TextView messageView = (TextView)dialog.findViewById(android.R.id.message);
                if(messageView != null) {
                    messageView.setTypeface(FontUtil.getRegularTypeFace());
                }


                Button positiveButton  =  dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setTypeface(FontUtil.getRegularTypeFace());
                // The confirm button is coloured red to mark the deletion.
                positiveButton.setTextColor(getActivity().getResources().getColor(R.color.red));

                Button nagativeButton =  dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                nagativeButton.setTypeface(FontUtil.getRegularTypeFace());


            }
        });
        dialog.show();
    }

    /**
     * Opens the alias editor for this member, passing the ALIAS_SETTING mode and the member's
     * remote id as a long; nothing happens when the fragment is detached.
     */
    private void setRemark(final DBFreeMember member)
    {
        if(getActivity() != null) {
            Intent i = new Intent();
            i.setClass(getActivity(), UserNameActivity.class);
            i.putExtra("userNameSettingType", UserNameSettingType.ALIAS_SETTING);
            i.putExtra("userNameSettingMemberId", member.getRemote_id().longValue());
            startActivity(i);
        }
    }

    /**
     * Only a successful fetch marks hasGetFriend and rebuilds the list; a failure leaves the
     * current rows untouched.
     */
    public void getFriends()
    {
        MemberController.getInstance().getFriends(new SobrrResponseHandler() {
            @Override
            public void handle(boolean success) {
                if(success)
                {
                    hasGetFriend = true;
                    reloadContactData();
                }
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Section headers and the empty-crew placeholder are not MEMBER cells and ignore taps.
        final ContactItem entry = (ContactItem) getListView().getItemAtPosition(position);

        if(entry.cellType == ContactItem.ContactCellType.MEMBER)
        {
            sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action,
                    GoogleAnalyticsTrackerCategory.Action.button_press, "open profile card");
            // The activity starts before the event is posted; because the event is sticky,
            // EventBus keeps it and delivers it to ProfileCardActivity when that activity
            // registers.
            Intent i = new Intent(getActivity(),ProfileCardActivity.class);
            startActivity(i);

            //pass the user information.
            EventBus.getDefault().postSticky(new ProfileCardEvent(entry.member));
        }
    }

    /**
     * Builds the non-list header: a search bar and two horizontal member strips, each with a
     * clickable title.
     */
    private void addListHeader() {
        View header= LayoutInflater.from(getActivity()).inflate(R.layout.crew_list_header, null);
        // Passing false for isSelectable keeps the header from acting as a list row, so
        // onListItemClick never receives it.
        listview.addHeaderView(header, null, false);

        LinearLayout searchLayout = (LinearLayout) header.findViewById(R.id.crew_list_header_search);

        nearbyTitle = (LinearLayout) header.findViewById(R.id.crew_list_header_nearby_layout);
        popularTitle = (LinearLayout) header.findViewById(R.id.crew_list_header_popular_layout);

        nearView = (RecyclerView) header.findViewById(R.id.crew_list_header_nearby);
        popularView = (RecyclerView) header.findViewById(R.id.crew_list_header_popular);

        ((TextView) header.findViewById(R.id.crew_list_header_nearby_title)).setText(SobrrConstants.getSobrrString(R.string.people_nearby).toUpperCase());
        ((TextView) header.findViewById(R.id.crew_list_header_popular_title)).setText(SobrrConstants.getSobrrString(R.string.people_popular).toUpperCase());

        ((TextView) header.findViewById(R.id.crew_list_header_nearby_title)).setTypeface(FontUtil.getBoldTypeFace());
        ((TextView) header.findViewById(R.id.crew_list_header_popular_title)).setTypeface(FontUtil.getBoldTypeFace());

        // Without a usable location the nearby title and strip start hidden; a later nearby
        // response makes them visible again whatever the location state.
        if(SobrrActionUtil.getLocationManager() == null || !SobrrActionUtil.getLocationManager().currentLocationIsAvailable()) {
            nearbyTitle.setVisibility(View.GONE);
            nearView.setVisibility(View.GONE);
        }

        // Both strips scroll sideways, each with its own LinearLayoutManager and its own
        // CrewRecycleViewAdapter.
        nearView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        popularView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        nearbyAdapter = new CrewRecycleViewAdapter(getActivity());
        popularAdapter = new CrewRecycleViewAdapter(getActivity());

        nearView.setAdapter(nearbyAdapter);
        popularView.setAdapter(popularAdapter);

        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), SearchMemberActivity.class);
                startActivity(intent);
            }
        });

        nearbyTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findPeopleNearBy();
            }
        });

        popularTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findPeoplePopular();
            }
        });

        // Both requests are sent each time the header is built, so every new view refreshes the
        // strips.
        fetchNearby();
        fetchPopular();

    }

    /**
     * Becomes true only after a non-null nearby response; setUserVisibleHint keeps retrying until
     * then.
     */
    private boolean hasFetchNearby = false;

    /**
     * Fills the nearby strip from the BACKEND_SEARCH_MEMBERS array of the response and reveals the
     * nearby section.
     */
    private void fetchNearby() {
        NetworkUtil.getNearbyFriends(new SobrrResponseHandler() {
            @Override
            public void handle(int responseCode, JSONArray errors, JSONObject response) throws JSONException {
                // Only a null response is skipped; the errors array is not consulted, so any
                // non-null body is parsed.
                if(response != null)
                {
                    // getJSONArray throws JSONException when the key is missing, which leaves the
                    // callback before any view changes and before hasFetchNearby is set.
                    JSONArray memberJSONs = response.getJSONArray(NetworkConstants.BACKEND_SEARCH_MEMBERS);
                    List<DBFreeMember> nearbyStrangers = MemberController.getInstance().createMembers(memberJSONs);

                    nearbyTitle.setVisibility(View.VISIBLE);
                    nearView.setVisibility(View.VISIBLE);
                    nearbyAdapter.setData(nearbyStrangers);
                    nearbyAdapter.notifyDataSetChanged();

                    hasFetchNearby = true;
                }
            }

            // Only the base failure handling runs; no view changes and hasFetchNearby stays false,
            // so the next visibility change retries.
            @Override
            public void handleFailure(int statusCode, JSONArray errorArray, JSONObject errorObject, String errorString) {
                super.handleFailure(statusCode, errorArray, errorObject, errorString);
            }
        });
    }

    /**
     * Same flow as fetchNearby for the popular strip, but with no success flag, so it is only
     * requested from addListHeader.
     */
    private void fetchPopular() {
        NetworkUtil.getPopularFriends(new SobrrResponseHandler() {
            @Override
            public void handle(int responseCode, JSONArray errors, JSONObject response) throws JSONException {
                if (response != null) {
                    JSONArray memberJSONs = response.getJSONArray(NetworkConstants.BACKEND_SEARCH_MEMBERS);
                    List<DBFreeMember> popularMembers = MemberController.getInstance().createMembers(memberJSONs);

                    popularTitle.setVisibility(View.VISIBLE);
                    popularView.setVisibility(View.VISIBLE);

                    popularAdapter.setData(popularMembers);
                    popularAdapter.notifyDataSetChanged();
                }
            }


            @Override
            public void handleFailure(int statusCode, JSONArray errorArray, JSONObject errorObject, String errorString) {
                super.handleFailure(statusCode, errorArray, errorObject, errorString);
            }
        });
    }

    /**
     * Creates the list adapter once, wired to mHandler, so later calls keep the existing adapter
     * and its rows.
     */
    protected void setMainAdapter()
    {
        if(adapter == null) {
            adapter = new ContactAdapter(getActivity(), mHandler);
            setListAdapter(adapter);
        }
    }

    /**
     * Rebuilds the whole list in order: friend requests from the last 24 hours, then temporary
     * friends by ascending state-change time, then permanent friends by name, each under its own
     * header only when it is non-empty.
     */
    public void reloadContactData()
    {

        // Does nothing while signed out or detached, since the string lookups and MainActivity
        // calls below need an attached activity.
        if(!SobrrActionUtil.signOut && getActivity() != null)
        {
            if(adapter == null) {
                // Reached when a callback arrives before setMainAdapter; this adapter is created
                // without mHandler.
                adapter = new ContactAdapter(getActivity());
                setListAdapter(adapter);
            }

            // Locking on the adapter means two rebuilds that use the same adapter cannot
            // interleave their clear and add steps.
            synchronized(adapter)
            {
                // The list is cleared and refilled from scratch, so running a rebuild twice leaves
                // no duplicate rows.
                adapter.clearList();
                friendRequest = MemberController.getInstance().fetchMembers(FriendshipType.REQUESTED_TO_ME);
                temporary = MemberController.getInstance().fetchMembers(FriendshipType.TEMPORARY);
                permanent = MemberController.getInstance().fetchMembers(FriendshipType.IS_FRIEND);

                // Ascending time puts the earliest state change first: members changed at 09:00
                // and 11:00 appear in that order.
                Collections.sort(temporary, new UserComparatorByTime());
                // Case-insensitive, so "alice" sorts before "Bob".
                Collections.sort(permanent, new UserComparatorByName());

                ArrayList<DBFreeMember> unexpiredFriendRequests = new ArrayList<DBFreeMember>();
                for(DBFreeMember m: friendRequest)
                {
                    // A request is kept only if its state changed within the last 24 hours: one
                    // changed 3 hours ago is shown, one changed 30 hours ago is not.
                    if( SobrrConstants.nowIsWithin24HrsAfterDate(m.getState_changed_at()) )
                        unexpiredFriendRequests.add(m);
                }

                if(unexpiredFriendRequests.size() > 0)
                {
                    adapter.addSectionHeaderItem(new ContactItem(SobrrConstants.getSobrrString(R.string.friends_request)));
                    fillContactData(adapter, unexpiredFriendRequests);
                }

                if(temporary.size() > 0)
                {
                    adapter.addSectionHeaderItem(new ContactItem(SobrrConstants.getSobrrString(R.string.friends_24hr)));
                    fillContactData(adapter, temporary);
                }

                if(permanent.size() > 0)
                {
                    adapter.addSectionHeaderItem(new ContactItem(SobrrConstants.getSobrrString(R.string.my_crew)));
                    fillContactData(adapter, permanent);
                }

                // With all three sections empty, a single NO_CREW placeholder row is shown and the
                // friends are fetched once more with the member cursor cleared; if that fetch
                // succeeds it calls back here, and the flag prevents a repeat when the crew is
                // still empty.
                if(unexpiredFriendRequests.size() == 0 && temporary.size() == 0 && permanent.size() == 0)
                {
                    adapter.addItem(new ContactItem("",ContactItem.ContactCellType.NO_CREW));
                    if(!alreadyFetchFriends)
                    {
                        MemberController.getInstance().clearCursor();
                        getFriends();

                        alreadyFetchFriends = true;
                    }
                }

                // The crew-list row is appended after all sections, so it always sits last.
                adapter.addItemToCrewList();
                // After the redraw MainActivity is refreshed and receives the count of unexpired
                // requests: 3 pending requests, one of them 30 hours old, gives 2.
                adapter.notifyDataSetChanged();
                ((MainActivity)getActivity()).refreshUIWithMessage();
                ((MainActivity)getActivity()).receiveNewFriendRequestNotif(unexpiredFriendRequests.size());
            }
        }
    }

    /**
     * Restores members from the cache file; a missing or empty file does nothing, and once the
     * server fetch has succeeded the cache is parsed but not applied.
     */
    private void readCacheFriend(){

        String cacheFriendStr = FileUtil.readFile(SobrrConstants.CACHE_FRIEND_FILE_PATH);
        if(!TextUtils.isEmpty(cacheFriendStr)){
            List<DBFreeMember> list = FastJsonTool.getList(cacheFriendStr, DBFreeMember.class  );
            if(!hasGetFriend){
                for(DBFreeMember member : list){
                    // Each cached member goes through MemberController.update before the rebuild,
                    // so fetchMembers in reloadContactData can return them.
                    MemberController.getInstance().update(member);
                }
                reloadContactData();
            }
        }
    }

    /**
     * Serialises the list to JSON on a new thread so file writing stays off the calling thread;
     * that thread reads the list after this method returns.
     */
    private void writeCacheFriend(final List<DBFreeMember> list){

        new Thread( new Runnable() {
            @Override
            public void run() {
                FileUtil.writeFile(SobrrConstants.CACHE_FRIEND_FILE_PATH, FastJsonTool.createJsonString(list));
            }
        }).start();

    }

    /**
     * Adds one member row per entry in list order, so rows keep whatever sort the caller applied.
     */
    protected void fillContactData(ContactAdapter adapter, List<DBFreeMember> memberList)
    {
        for(DBFreeMember member: memberList)
        {
            adapter.addItem(new ContactItem(member));
        }
    }

    /**
     * Raw Comparator: any element that is not a DBFreeMember throws ClassCastException during
     * Collections.sort.
     */
    public class UserComparatorByName implements Comparator {

        public int compare(Object o1, Object o2) {

            DBFreeMember p1 = (DBFreeMember) o1;
            DBFreeMember p2 = (DBFreeMember) o2;
            return p1.getShowingName().compareToIgnoreCase(p2.getShowingName());

        }

    }

    /**
     * Sorts by state_changed_at in ascending order, oldest change first, using that value's own
     * compareTo.
     */
    public class UserComparatorByTime implements Comparator {

        public int compare(Object o1, Object o2) {

            DBFreeMember p1 = (DBFreeMember) o1;
            DBFreeMember p2 = (DBFreeMember) o2;
            return p1.getState_changed_at().compareTo(p2.getState_changed_at());

        }

    }

    // initiate the Popupwindow.
    private void initPopupWindow(){
        // Content is inflated without a parent and sized to wrap its contents, so the popup takes
        // the layout's natural size.
        popWindow = new PopupWindow(LayoutInflater.from(getActivity()).inflate(R.layout.fragment_crew_pop,
                null), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(true);
        // A background drawable together with the focusable and outside-touchable settings lets a
        // tap outside the popup dismiss it.
        popWindow.setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(R.color.grey_darker))
        );
        popWindow.setAnimationStyle(R.style.Anim_PopWin_Right);

        popInviteBtn = (LinearLayout)popWindow.getContentView().findViewById(R.id.fragment_crew_pop_invite);
        popPhoneContactBtn = (RelativeLayout) popWindow.getContentView().findViewById(R.id.fragment_crew_pop_invite_phone);
        phoneRedDot = (RedDotView) popWindow.getContentView().findViewById(R.id.fragment_crew_pop_invite_phone_red);

        // Opens the share sheet first, then dismisses the popup, which runs the dismiss listener
        // and undoes the dimming.
        popInviteBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showShare();
                popWindow.dismiss();
            }
        });

        popPhoneContactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ContactFriendsActivity.class));
                // clear the count of joined phone contacts
                EventBus.getDefault().postSticky(new PhoneContactsJoinedEvent(0));
                popWindow.dismiss();
            }
        });

        // Restores full window opacity after showPop dimmed it to 0.4; it runs on every dismissal,
        // including outside taps.
        popWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp= getActivity().getWindow().getAttributes();
                lp.alpha=1f;
                getActivity().getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Shows the red dot only when MainActivity's shouldShowPhoneContactsRedDot is set, then opens
     * the popup over the list and dims the activity window.
     */
    public boolean showPop(){

        if(((MainActivity)getActivity()).shouldShowPhoneContactsRedDot)
            phoneRedDot.setVisibility(View.VISIBLE);
        else
            phoneRedDot.setVisibility(View.INVISIBLE);
        // show the pop at the top right corner of the list
        int[] location = new int[2];
        listview.getLocationOnScreen(location);
        // x is the list's screen x plus its width minus popWindow.getWidth(), and y is the list's
        // top; gravity 0 is Gravity.NO_GRAVITY, so these are taken as absolute screen offsets.
        popWindow.showAtLocation(listview,0,location[0]+listview.getWidth() - popWindow.getWidth(), location[1]);

        // dim the window behind the popup
        WindowManager.LayoutParams lp= getActivity().getWindow().getAttributes();
        // An alpha of 0.4 dims the whole activity window behind the popup; the dismiss listener
        // sets it back to 1.
        lp.alpha=0.4f;
        getActivity().getWindow().setAttributes(lp);
        // Always returns true, whether or not the red dot is shown.
        return  true;
    }

    /**
     * Lets the adapter report its own button presses under the same category and action as this
     * fragment.
     */
    public void sendClickTrackerFromAdapter(String label) {
        sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action,
                GoogleAnalyticsTrackerCategory.Action.button_press, label);
    }

    private void sendClickTracker(GoogleAnalyticsTrackerCategory category,
                                  GoogleAnalyticsTrackerCategory.Action action, String label) {
        SobrrActionUtil.getSobrrAppInstance().sendTracker(
                category, action, label);
    }

    /**
     * Builds a one-key share whose title link, url and site url are the share page with the
     * current user's remote id Base64-encoded after '#', plus a formatted text and the user's
     * avatar.
     */
    private void showShare() {

        // ShareSDK is initialised on each call, just before the share sheet is built.
        ShareSDK.initSDK(getActivity());
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        // title标题
        oks.setTitle(SobrrConstants.getSobrrString(R.string.share_main_title));
        // titleUrl是标题的网络链接
        oks.setTitleUrl(NetworkConstants.DOMAIN_NAME +"/vibes/sender.html#" + Base64.encodeToString((MemberController.getMe().getRemoteIdString()).getBytes(), Base64.DEFAULT));
        // text是分享文本
        oks.setText(String.format(SobrrConstants.getSobrrString(R.string.share_sub_title), MemberController.getMe().getUsername()));
        // 分享网络图片
        oks.setImageUrl(MemberController.getMe().getAvatar_url());
        // url
        oks.setUrl(NetworkConstants.DOMAIN_NAME +"/vibes/sender.html#" + Base64.encodeToString((MemberController.getMe().getRemoteIdString()).getBytes(), Base64.DEFAULT));
        // comment是我对这条分享的评论
        oks.setComment("");
        // site是分享此内容的网站名称
        oks.setSite(getString(R.string.app_name));
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl(NetworkConstants.DOMAIN_NAME +"/vibes/sender.html#" + Base64.encodeToString((MemberController.getMe().getRemoteIdString()).getBytes(), Base64.DEFAULT));
        // append the link to the text for platforms that only share text
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                // Only these three platforms get the share link appended to the text after a
                // space; any other platform keeps the text unchanged and relies on the url fields
                // set above.
                if("SinaWeibo".equals(platform.getName())) {
                    paramsToShare.setText(paramsToShare.getText()+" "+NetworkConstants.DOMAIN_NAME +"/vibes/sender.html#" + Base64.encodeToString((MemberController.getMe().getRemoteIdString()).getBytes(), Base64.DEFAULT));
                }
                else if("Facebook".equals(platform.getName())){
                    paramsToShare.setText(paramsToShare.getText()+" "+NetworkConstants.DOMAIN_NAME +"/vibes/sender.html#" + Base64.encodeToString((MemberController.getMe().getRemoteIdString()).getBytes(), Base64.DEFAULT));
                }
                else if("Twitter".equals(platform.getName())){
                    paramsToShare.setText(paramsToShare.getText()+" "+NetworkConstants.DOMAIN_NAME +"/vibes/sender.html#" + Base64.encodeToString((MemberController.getMe().getRemoteIdString()).getBytes(), Base64.DEFAULT));
                }
            }
        });
        // 启动分享GUI
        oks.show(  getActivity());

    }

}
