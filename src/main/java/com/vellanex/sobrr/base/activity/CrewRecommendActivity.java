/*
 * Shows a list of recommended members, either nearby (type 0) or popular (type 1), chosen by the
 * int extra under RECOMMEND_KEY. loadContactData fetches the members for that type and stores them
 * in members. It then hands them to updateData, which swaps in locally known friend records, sorts
 * by friendship, refills the inherited adapter and posts a sticky UpdateNearbyOrPopularEvent. A
 * gender spinner in the action bar saves the choice per type and reloads. A header button sends
 * friend requests to every NOT_FRIEND member in one call, marking their rows as loading until the
 * response arrives.
 */
package com.vellanex.sobrr.base.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.adapter.GenderAdapter;
import com.vellanex.sobrr.base.component.ContactItem;
import com.vellanex.sobrr.base.component.SpinnerNavItem;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.enums.FriendshipType;
import com.vellanex.sobrr.base.enums.GoogleAnalyticsTrackerCategory;
import com.vellanex.sobrr.base.event.ProfileCardEvent;
import com.vellanex.sobrr.base.event.UpdateFriendStatusEvent;
import com.vellanex.sobrr.base.event.UpdateNearbyOrPopularEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;
import com.vellanex.sobrr.base.widget.FlexMenu;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrewRecommendActivity extends SobrrMemberListActivity {

    /**
     * Intent extra key whose int value picks the list: 0 for nearby, 1 for popular.
     */
    public static final String RECOMMEND_KEY = "recommend";

    /**
     * Holds -1 when the extra is missing; a value other than 0 or 1 gives an empty title and
     * starts no data request.
     */
    private int recommendType;

    /**
     * The last loaded members. updateData replaces entries in place with the controller's
     * friend-related records and reorders the list, and addAllFriend changes their friendship.
     */
    private List<DBFreeMember> members;

    /**
     * Created lazily on the first sort and reused afterwards; the same holds for
     * popularComparator.
     */
    private Comparator<DBFreeMember> nearbyComparator;

    private Comparator<DBFreeMember> popularComparator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the title is chosen, because getRecommendTitle switches on
        // recommendType.
        getRecommendType();
        setActionBarTitle(getRecommendTitle());
        addListHeader();
    }

    private void getRecommendType() {
        recommendType = getIntent().getIntExtra(RECOMMEND_KEY, -1);
        // Without the extra the activity closes itself.
        if(recommendType == -1) {
            finish();
        }
    }

    private String getRecommendTitle() {
        // Stays empty for any type other than 0 or 1.
        String title = "";
        switch(recommendType) {
            case 0:
                title = SobrrConstants.getSobrrString(R.string.people_nearby);
                break;
            case 1:
                title = SobrrConstants.getSobrrString(R.string.people_popular);
                break;
        }
        return title;
    }

    private void addListHeader() {
        View header = LayoutInflater.from(this).inflate(R.layout.crew_recommend_list_header, null);

        // Older platform versions only accept a header view before an adapter is set, so an
        // adapter the parent already attached is detached, the header is added, and the adapter is
        // reattached.
        if(listview.getAdapter() != null){
            ListAdapter adapter = listview.getAdapter();
            listview.setAdapter(null);
            listview.addHeaderView(header);
            listview.setAdapter(adapter);
        }else{
            listview.addHeaderView(header);
        }

        listview.setHeaderDividersEnabled(false);
        // The flex menu is closed as soon as button0 is tapped, before the confirmation dialog is
        // built.
        final FlexMenu flexMenu = (FlexMenu) header.findViewById(R.id.crew_recommend_list_header_flex);
        ImageView button0 = (ImageView) header.findViewById(R.id.crew_recommend_list_header_button0);

        button0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flexMenu.close();

                AlertDialog.Builder builder = new AlertDialog.Builder(CrewRecommendActivity.this);
                builder.setMessage(SobrrConstants.getSobrrString(R.string.add_all_people));
                builder.setNegativeButton(SobrrConstants.getSobrrString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Only the positive button sends requests; cancel or back just dismisses the
                // dialog.
                builder.setPositiveButton(SobrrConstants.getSobrrString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addAllFriend();
                    }
                });
                builder.setCancelable(true);
                AlertDialog alertDialog = builder.create();
                // The dialog's title, message and buttons only exist once it is shown, so the
                // typeface is applied in the show listener rather than right after create.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        AlertDialog dialog = (AlertDialog) dialogInterface;
                        // The title view has no public id constant, so it is looked up by name in
                        // the android package and styled only if found.
                        int id = getResources().getIdentifier("alertTitle", "id", "android");
                        View tv = dialog.findViewById(id);
                        if (tv != null) {
                            if (tv instanceof TextView) {
                                ((TextView) tv).setTypeface(FontUtil.getRegularTypeFace());
                            }
                        }
                        tv = dialog.findViewById(android.R.id.message);
                        if (tv != null) {
                            ((TextView) tv).setTypeface(FontUtil.getRegularTypeFace());
                        }
                        Button button1 = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        button1.setTypeface(FontUtil.getRegularTypeFace());
                        Button button2 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        button2.setTypeface(FontUtil.getRegularTypeFace());
                    }
                });
                alertDialog.show();
            }
        });
    }

    @Override
    protected void loadContactData() {
        progressBar.setVisibility(View.VISIBLE);
        if(recommendType == 0) {
            NetworkUtil.getNearbyFriends(new SobrrResponseHandler() {
                @Override
                public void handle(int statusCode, JSONArray errorArray, JSONObject errorObject) throws JSONException {
                    // Despite its name, errorObject carries the response body. Without it, only
                    // the progress bar is hidden and the rows already shown stay.
                    if(errorObject == null) {
                        progressBar.setVisibility(View.INVISIBLE);
                    } else {
                        // The member array sits under the BACKEND_SEARCH_MEMBERS key of the
                        // response object.
                        JSONArray array = errorObject.getJSONArray(NetworkConstants.BACKEND_SEARCH_MEMBERS);
                        // Replaces the whole list; updateData then merges local friend state and
                        // refreshes the rows.
                        members = MemberController.getInstance().createMembers(array);
                        updateData();
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            });
        } else if (recommendType == 1) {
            NetworkUtil.getPopularFriends(new SobrrResponseHandler() {
                @Override
                public void handle(int statusCode, JSONArray errorArray, JSONObject errorObject) throws JSONException {
                    if (errorObject != null) {
                        JSONArray array = errorObject.getJSONArray(NetworkConstants.BACKEND_SEARCH_MEMBERS);
                        members = MemberController.getInstance().createMembers(array);
                        updateData();
                        progressBar.setVisibility(View.INVISIBLE);
                    } else {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    @Override
    protected void listViewItemClick(ContactItem item) {
        // Only MEMBER rows react to a tap; other cell types are ignored.
        if(item.cellType == ContactItem.ContactCellType.MEMBER) {
            sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, GoogleAnalyticsTrackerCategory.Action.button_press, "open profile card");
            Intent i = new Intent(this, ProfileCardActivity.class);
            startActivity(i);
            // Posted sticky after the activity is started, so ProfileCardActivity can still
            // receive the member when it registers later, since EventBus keeps the last sticky
            // event of each type.
            EventBus.getDefault().postSticky(new ProfileCardEvent(item.member));
        }

    }

    @Override
    protected void listViewItemLongClick(ContactItem item) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        actionBarRightIcon.setVisibility(View.GONE);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.gender, menu);
        MenuItem item = menu.findItem(R.id.gender_spinner);
        View view = item.getActionView();
        if (view instanceof Spinner) {
            final Spinner spinner = (Spinner) view;
            final ArrayList<SpinnerNavItem> genderSpinner = new ArrayList<SpinnerNavItem>();
            // The order of this list fixes the positions: 0 female, 1 male, 2 all. That position
            // is the value stored as the gender preference.
            genderSpinner.add(new SpinnerNavItem(SobrrConstants.getSobrrString(R.string.female), R.drawable.nav_filter_female));
            genderSpinner.add(new SpinnerNavItem(SobrrConstants.getSobrrString(R.string.male), R.drawable.nav_filter_male));
            genderSpinner.add(new SpinnerNavItem(SobrrConstants.getSobrrString(R.string.all), R.drawable.nav_filter_both));
            spinner.setBackgroundDrawable(SobrrConstants.getSobrrDrawerable(R.drawable.spinner_ab_default_sobrr_action_bar));

            final GenderAdapter adapter = new GenderAdapter(this, genderSpinner);
            spinner.setAdapter(adapter);
            // Each recommend type keeps its own saved gender position.
            if(recommendType == 0) {
                spinner.setSelection(SobrrSharedPreferences.getNearbyGenderPreference());
            } else if (recommendType == 1) {
                spinner.setSelection(SobrrSharedPreferences.getPopularGenderPreference());
            }
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    if(recommendType == 0) {
                        SobrrSharedPreferences.setNearbyGenderPreference(position);
                    } else if (recommendType == 1) {
                        SobrrSharedPreferences.setPopularGenderPreference(position);
                    }
                    // Each selection saves the position for the current type and then reloads the
                    // list.
                    loadContactData();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
        }
        return true;
    }

    /**
     * EventBus calls this for each UpdateFriendStatusEvent delivered to this activity. It merges
     * friend state into the current members again and redraws the rows.
     */
    public void onEvent(UpdateFriendStatusEvent event) {
        updateData();
    }

    private void updateData() {
        // Does nothing while members is null or empty, so the rows already shown are kept.
        if(members != null && members.size() > 0) {
            for(int i = 0; i < members.size(); i++) {
                // Example: the server returns member 42 as NOT_FRIEND, but the controller holds a
                // friend-related record for 42 with REQUESTED_BY_ME. That record takes the slot,
                // so the row and the sort both use the local friendship.
                if(MemberController.getInstance().getFriendRelatedMemberByRemoteId(members.get(i).getRemote_id()) != null) {
                    members.set(i, MemberController.getInstance().getFriendRelatedMemberByRemoteId(members.get(i).getRemote_id()));
                }
            }
            // Type 0 uses the nearby order; any other type uses the popular order.
            if (recommendType == 0) {
                sortStrangersByFriendType(members);
            } else {
                sortPopularsByFriendType(members);
            }
            // The inherited adapter is cleared and refilled from the sorted list, so the row order
            // follows the order of members.
            adapter.clearList();
            fillContactData(adapter, members);
            adapter.notifyDataSetChanged();
            UpdateNearbyOrPopularEvent event = new UpdateNearbyOrPopularEvent();
            if(recommendType == 0) {
                event.setNearbyMembers(members);
            } else if (recommendType == 1) {
                event.setPopularMembers(members);
            }
            // Sticky, so a subscriber that registers later still gets the latest nearby or popular
            // list.
            EventBus.getDefault().postSticky(event);
        }
    }

    /**
     * Nearby ordering puts NOT_FRIEND ahead of every other type. Every other pair compares as
     * equal.
     */
    private void sortStrangersByFriendType(List<DBFreeMember> members) {
        if(nearbyComparator == null) {
            nearbyComparator = new Comparator<DBFreeMember>() {
                @Override
                public int compare(DBFreeMember m1, DBFreeMember m2) {
                    if(m1.getFriendship() == FriendshipType.NOT_FRIEND && m2.getFriendship() != FriendshipType.NOT_FRIEND) {
                        return -1;
                    } else if(m1.getFriendship() != FriendshipType.NOT_FRIEND && m2.getFriendship() == FriendshipType.NOT_FRIEND) {
                        return 1;
                    } else {
                        return 0;
                    }
                }

            };
        }
        // Same swap as in updateData, here guarded by containsKey on the controller's
        // friend-related map.
        for(int i = 0; i < members.size(); i++) {
            DBFreeMember m = members.get(i);
            if (MemberController.getInstance().getFriendRelatedMembers().containsKey(m.getRemote_id())) {
                members.set(i, MemberController.getInstance().getFriendRelatedMemberByRemoteId(m.getRemote_id()));
            }
        }
        // Collections.sort is stable, so members keep their server order within the NOT_FRIEND
        // group and within the rest; for example N1 F1 N2 becomes N1 N2 F1.
        Collections.sort(members, nearbyComparator);
    }

    /**
     * Sorts by getLeve in ascending order: NOT_FRIEND, then REQUESTED_BY_ME, TEMPORARY and
     * IS_FRIEND. Because the sort is stable, members at the same level keep their server order.
     */
    private void sortPopularsByFriendType(List<DBFreeMember> members) {
        if(popularComparator == null) {
            popularComparator = new Comparator<DBFreeMember>() {
                @Override
                public int compare(DBFreeMember m1, DBFreeMember m2) {
                    int level_1 = getLeve(m1.getFriendship());
                    int level_2 = getLeve(m2.getFriendship());
                    // Levels run from 0 to 3, so the difference stays between -3 and 3. For
                    // example, IS_FRIEND against REQUESTED_BY_ME gives 3 - 1 = 2, which places the
                    // friend later.
                    return level_1 - level_2;
                }
            };
        }
        for(int i = 0; i < members.size(); i++) {
            DBFreeMember m = members.get(i);
            if (MemberController.getInstance().getFriendRelatedMembers().containsKey(m.getRemote_id())) {
                members.set(i, MemberController.getInstance().getFriendRelatedMemberByRemoteId(m.getRemote_id()));
            }
        }
        Collections.sort(members, popularComparator);
    }

    /**
     * Friendship types not listed in the switch keep level 0 and sort together with NOT_FRIEND.
     */
    private int getLeve(FriendshipType type) {
        int level = 0;
        switch (type) {
            case NOT_FRIEND:
                level = 0;
                break;
            case REQUESTED_BY_ME:
                level = 1;
                break;
            case TEMPORARY:
                level = 2;
                break;
            case IS_FRIEND:
                level = 3;
                break;
        }
        return level;
    }

    /**
     * Sends one batch friend request for every NOT_FRIEND member. With no members, or none of that
     * type, it returns without touching the rows.
     */
    private void addAllFriend() {
        if(members != null && members.size() > 0) {
            List<Long> receiverList = new ArrayList<Long>();
            for(int i = 0; i < members.size(); i++) {
                if(members.get(i).getFriendship() == FriendshipType.NOT_FRIEND) {
                    receiverList.add(members.get(i).getRemote_id());
                }
            }
            if(receiverList.size() == 0) return;

            // Unboxed into a primitive array for the NetworkUtil call.
            long[] receiverArray = new long[receiverList.size()];
            for(int i = 0; i < receiverList.size(); i++) {
                receiverArray[i] = receiverList.get(i);
            }
            for(int i = 0; i < adapter.getCount(); i++) {
                for(int j = 0; j < receiverList.size(); j++) {
                    // Remote ids are boxed Longs, so equals compares their values where == would
                    // compare object identity. The break stops the inner loop at the first match
                    // for each row.
                    if(adapter.getItem(i).member.getRemote_id().equals(receiverList.get(j))) {
                        adapter.getItem(i).isLoading = true;
                        break;
                    }
                }
            }
            // Redraws so the marked rows show their loading state while the request runs.
            adapter.notifyDataSetChanged();
            NetworkUtil.addAllFriends(receiverArray, new SobrrResponseHandler() {
                @Override
                public void handle(int statusCode, JSONArray errorArray, JSONObject errorObject) throws JSONException {
                    // On an error response, the error is shown and the rows are rebuilt from the
                    // unchanged members.
                    if (!SobrrErrorUtil.isErrorFree(statusCode, errorArray, errorObject)) {
                        SobrrErrorUtil.showNetworkOrBackendError(statusCode, errorArray, errorObject);
                        updateData();
                    } else {
                        List<DBFreeMember> receiveMembers = new ArrayList<DBFreeMember>();
                        // Each entry of BACKEND_FRIENDSHIPS holds a nested BACKEND_MEMBER object,
                        // and only its remote id is used, to find the matching entry in members.
                        JSONArray array = errorObject.getJSONArray(NetworkConstants.BACKEND_FRIENDSHIPS);
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject = array.getJSONObject(i);
                                JSONObject memberJSON = jsonObject.getJSONObject(NetworkConstants.BACKEND_MEMBER);
                                DBFreeMember m = MemberController.createMember(memberJSON);
                                receiveMembers.add(m);
                            }
                            for(DBFreeMember member0 : receiveMembers) {
                                for(DBFreeMember member1 : members) {
                                    if(member0.getRemote_id().equals(member1.getRemote_id())) {
                                        // Matching members become REQUESTED_BY_ME and are saved
                                        // through the controller; members missing from the
                                        // response keep NOT_FRIEND.
                                        member1.setFriendship(FriendshipType.REQUESTED_BY_ME);
                                        MemberController.getInstance().update(member1);
                                        break;
                                    }
                                }
                            }
                            // Rebuilds and re-sorts the rows from the updated members.
                            updateData();
                        }
                    }
                }

                @Override
                public void handleFailure(int statusCode, JSONArray errorArray, JSONObject errorObject, String responseString) {
                    super.handleFailure(statusCode, errorArray, errorObject, responseString);
                    // A failed request still rebuilds the list from the unchanged members, after
                    // the base handler has run.
                    updateData();
                }
            });
        }
    }

}
