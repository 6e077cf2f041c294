/*
 * Shows the user's crew as a list. buildList reads contacts by relationship status from
 * ContactStore and fills crewAdapter with the user's own row, a people-nearby row and up to three
 * headed sections. A search action in the options menu switches the list to listAdapter and fills
 * it with results sorted by relationship. A tap on a row opens a profile card, the user's profile,
 * the nearby screen or a search, chosen by the row's ItemType. The AppState flags profileOpen and
 * nearbyOpen keep a second profile or nearby fragment from being stacked, and static helpers
 * expose the private search and tracking methods to other classes.
 */
package com.vellanex.sobrr.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.vellanex.sobrr.R;
import com.vellanex.sobrr.SobrrApp;

import java.util.ArrayList;
import java.util.List;

import unnamed.ApiClient;
import unnamed.AppState;
import unnamed.ChatThread;
import unnamed.ContactStore;
import unnamed.CrewAdapter;
import unnamed.CrewListItem;
import unnamed.ErrorCode;
import unnamed.EventCategory;
import unnamed.ActionType;
import unnamed.ItemType;
import unnamed.LocationService;
import unnamed.ProfileOpenEvent;
import unnamed.RelationshipStatus;
import unnamed.ResourceUtils;
import unnamed.ItemLongClickListener;
import unnamed.SearchCallback;
import unnamed.QueryTextListener;
import unnamed.ActionExpandListener;
import unnamed.ToastUtils;
import unnamed.ay;
import unnamed.bkb;

@SuppressLint("ValidFragment")
public class CrewFragment extends ListFragment {
    @InjectView(android.R.id.list) ListView listview;
	/**
	 * Adapter for the normal crew view; it is created on the first buildList and is also the lock
	 * held while rebuilding it.
	 */
	public CrewAdapter crewAdapter;
    /**
     * Adapter for search results; nothing in this class assigns it, so it must be set before
     * refreshList or clearList run.
     */
    public CrewAdapter listAdapter;
	/**
	 * Filled by buildList from ContactStore, one status each: requests to the user, temporary crew
	 * and friends.
	 */
	protected List<ChatThread> pendingRequests;
	protected List<ChatThread> temporaryCrew;
	protected List<ChatThread> friendCrew;
    MenuItem searchMenuItem;
    SearchView searchView;
    @InjectView(R.id.crew_search_progress) public ProgressBar progressBar;
    @InjectView(R.id.no_crew_text_view) TextView noCrewTextView;

    /**
     * Forwards to the app-wide event tracker with the given category, action and label.
     */
    private void trackAction(EventCategory category, ActionType action, String label) {
        SobrrApp.getInstance().trackEvent(category, action, label);
    }

    public static void startSearch(CrewFragment fragment) {
        fragment.runSearch();
    }

    public static void logAction(CrewFragment fragment, EventCategory category, ActionType action, String label) {
        fragment.trackAction(category, action, label);
    }

    public static void showSearchResults(CrewFragment fragment, List results) {
        fragment.refreshList(results);
    }

    public static void showSearchAdapter(CrewFragment fragment) {
        fragment.clearList();
    }

    /**
     * Empties the search adapter, reorders the given results in place by relationship, then adds
     * one row per thread. The caller's list is reordered as a side effect.
     */
    private void refreshList(List<ChatThread> chatThreadList) {
        listAdapter.clearItems();

        sortByStatus(chatThreadList);
        addItems(listAdapter, chatThreadList);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Makes the search adapter the list's adapter and hides the empty-crew message that buildList
     * may have shown.
     */
    private void clearList() {
        setListAdapter(listAdapter);
        noCrewTextView.setVisibility(View.GONE);
    }

    /**
     * The spinner is shown before the check, so an empty query shows it and sends no request.
     */
    private void runSearch() {
        String query = searchView.getQuery().toString();
        progressBar.setVisibility(View.VISIBLE);
        if(!query.equals(""))
            ApiClient.search(query, new SearchCallback(this, query));
    }

    /**
     * Wraps each thread in a CrewListItem, in list order, with no header.
     */
    public void addItems(CrewAdapter adapter, List<ChatThread> items) {
        for (ChatThread i : items)
            adapter.add(new CrewListItem(i));
    }
      
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Reads the row through the list view, so it works for whichever adapter is set, crew or
        // search.
        CrewListItem crewListItem = (CrewListItem) this.getListView().getItemAtPosition(position);
        // The profile card activity starts first, and then an event carrying the row's text is
        // posted.
        if (crewListItem.type == ItemType.MEMBER) {
            trackAction(EventCategory.ui_action, ActionType.button_press, "open profile card");
            Intent intent = new Intent(getActivity(), ProfileCardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            bkb.a().e(new ProfileOpenEvent(crewListItem.text));

        } else if (crewListItem.type == ItemType.Me) {
            trackAction(EventCategory.ui_action, ActionType.button_press, "my profile");
            // The flag is set only when AppState has a fragment manager; without one the tap does
            // nothing and a later tap tries again.
            if (!AppState.profileOpen) {
                ProfileFragment profileFragment = new ProfileFragment();
                if (AppState.getFragmentManager() != null) {
                    ay transaction = AppState.getFragmentManager().a();
                    transaction.a(R.id.content_frame, profileFragment, "ProfileFragment");
                    transaction.a((String) null);
                    transaction.a();
                    AppState.profileOpen = true;
                }
            }

        } else if (crewListItem.type == ItemType.NEARBY) {
            trackAction(EventCategory.ui_action, ActionType.button_press, "people nearby");
            // The nearby screen needs a known location; without one an error toast is shown and
            // nothing opens.
            if (LocationService.getLocation() != null) {
                if (!AppState.nearbyOpen) {
                    NearbyCrewFragment nearbyFragment = new NearbyCrewFragment();
                    if (AppState.getFragmentManager() != null) {
                        ay transaction = AppState.getFragmentManager().a();
                        transaction.a(R.id.content_frame, nearbyFragment, "NearbyCrewFragment");
                        transaction.a((String) null);
                        transaction.a();
                        AppState.nearbyOpen = true;
                    }
                }
            } else {
                ToastUtils.showError(ErrorCode.Location_Service_Error);
            }
        } else if (crewListItem.type == ItemType.SEARCH) {
            // The search row runs the same search as the menu's search box, using its current
            // query.
            runSearch();
        }
    }

	public void trackActionLabel(String label) {
		trackAction(EventCategory.ui_action, ActionType.button_press, label);
	}

    /**
     * Stable in-place grouping: friends, temporary, requests to me, requests by me, then not
     * friends, keeping the original order inside each group. A thread with any other status is
     * dropped. Example: [NOT_FRIEND a, IS_FRIEND b, TEMPORARY c] becomes [b, c, a]. The parameter
     * hides the field of the same name, which is left unchanged.
     */
    public void sortByStatus(List<ChatThread> pendingRequests) {
        List<ChatThread> oldFriend = new ArrayList<>();
        List<ChatThread> new24hr = new ArrayList<>();
        List<ChatThread> nowFriend = new ArrayList<>();
        List<ChatThread> sentRequest = new ArrayList<>();
        List<ChatThread> nearbyRequest = new ArrayList<>();

        for (ChatThread chatThread : pendingRequests) {
            if (chatThread.getRelationship() == RelationshipStatus.IS_FRIEND)
                oldFriend.add(chatThread);
            else if (chatThread.getRelationship() == RelationshipStatus.TEMPORARY)
                new24hr.add(chatThread);
            else if (chatThread.getRelationship() == RelationshipStatus.REQUESTED_TO_ME)
                nowFriend.add(chatThread);
            else if (chatThread.getRelationship() == RelationshipStatus.REQUESTED_BY_ME)
                sentRequest.add(chatThread);
            else if (chatThread.getRelationship() == RelationshipStatus.NOT_FRIEND)
                nearbyRequest.add(chatThread);
        }

        // The list is cleared only after every thread has been copied into a group, since the same
        // list object is refilled.
        pendingRequests.clear();
        pendingRequests.addAll(oldFriend);
        pendingRequests.addAll(new24hr);
        pendingRequests.addAll(nowFriend);
        pendingRequests.addAll(sentRequest);
        pendingRequests.addAll(nearbyRequest);
    }

    /**
     * Rebuilds crewAdapter and makes it the list's adapter, which also replaces the search adapter
     * if one was showing.
     */
    public void reload() {
        buildList();
        setListAdapter(crewAdapter);
    }

	/**
	 * Row order: own row, nearby row, then a header and rows for each non-empty section: recent
	 * requests, temporary crew, friends.
	 */
	public void buildList() {
		// While AppState.crewReloadPaused is set, the adapter keeps its current rows.
		if (AppState.crewReloadPaused)
            return;

		// Created with the application context on the first build and reused after that.
		if (crewAdapter == null)
            crewAdapter = new CrewAdapter(SobrrApp.getInstance(), this);


        // Holding the adapter's lock means two buildList calls on this fragment can't interleave
        // their adds.
        synchronized (crewAdapter) {
            crewAdapter.clear();
            pendingRequests = ContactStore.getContactsByStatus(RelationshipStatus.REQUESTED_TO_ME);
            temporaryCrew = ContactStore.getContactsByStatus(RelationshipStatus.TEMPORARY);
            friendCrew = ContactStore.getContactsByStatus(RelationshipStatus.IS_FRIEND);

            crewAdapter.add(new CrewListItem(ContactStore.getMe().getDisplayName(), ItemType.Me));
            crewAdapter.add(new CrewListItem(ResourceUtils.getString(R.string.people_nearby), ItemType.NEARBY));

            List<ChatThread> pendingRequestsFresh = new ArrayList<>();
            // Only requests whose creation time passes ResourceUtils.isRecent get a row; older
            // ones stay in pendingRequests but aren't shown.
            for (ChatThread chatThread : pendingRequests) {
                if (ResourceUtils.isRecent(chatThread.getCreatedAt().longValue())) 
                    pendingRequestsFresh.add(chatThread);
            }

            if (pendingRequestsFresh.size() > 0) {
                crewAdapter.addHeader(new CrewListItem(ResourceUtils.getString(R.string.friends_request)));
                addItems(crewAdapter, pendingRequestsFresh);
            }

            if (temporaryCrew.size() > 0) {
                crewAdapter.addHeader(new CrewListItem(ResourceUtils.getString(R.string.friends_24hr)));
                addItems(crewAdapter, temporaryCrew);
            }

            if (friendCrew.size() > 0) {
                crewAdapter.addHeader(new CrewListItem(ResourceUtils.getString(R.string.my_crew)));
                addItems(crewAdapter, friendCrew);
            }

            // adding no crew message
            if (getView() != null) {
                // The message shows only when all three sections are empty; the own and nearby
                // rows don't count. On the first build from onCreateView, getView() is still null,
                // so this step is skipped.
                if (pendingRequestsFresh.size() == 0 && temporaryCrew.size() == 0 && friendCrew.size() == 0)
                    noCrewTextView.setVisibility(View.VISIBLE);
                else
                    noCrewTextView.setVisibility(View.GONE);
            }

            crewAdapter.update();
            crewAdapter.notifyDataSetChanged();
        }
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener gets this fragment so it can call back into it. It is attached here, once
        // the list view exists.
        this.getListView().setOnItemLongClickListener(new ItemLongClickListener(this));
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment instance and its adapters and lists survive configuration changes; only the
		// views are built again in onCreateView.
		setRetainInstance(true);
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search item shows in the bar if there is room and collapses its action view. Both
        // listeners get this fragment so they can call its static helpers.
        searchMenuItem = menu.add("Search")
                .setIcon(R.drawable.search_icon);
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // sets the search widget view
        searchView = new SearchView(SobrrApp.getInstance());
        searchMenuItem.setActionView(searchView);
        searchView.setOnQueryTextListener(new QueryTextListener(this));
        searchMenuItem.setOnActionExpandListener(new ActionExpandListener(this));

        super.onCreateOptionsMenu(menu, inflater);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout params are not resolved against the
		// container.
		View view = inflater.inflate(R.layout.crew_page_view, null);
        ButterKnife.inject(this, view);
        // Needed so that onCreateOptionsMenu is called and the search item appears.
        setHasOptionsMenu(true);
        // Hidden until a search starts.
        progressBar.setVisibility(View.INVISIBLE);
		// Builds the crew list before the view is returned, while getView() is still null.
		reload();
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (AppState.feedImageClosed) {
		}
	}
}
