/*
 * Lets the user pick one crew member and reports the choice as a CrewSelectedEvent that carries
 * the stored callback. onStart rebuilds the list from ContactStore each time, so it shows the
 * current temporary and friend members. Tapping a member calls c() on the main fragment manager,
 * marks the selection and posts the event through bkb.a().e. Stopping without a selection posts
 * the event with a null member instead.
 */
package com.vellanex.sobrr.view;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.vellanex.sobrr.MainActivity;
import com.vellanex.sobrr.R;
import com.vellanex.sobrr.util.CustomTypefaceSpan;

import unnamed.ContactStore;
import unnamed.RelationshipStatus;
import unnamed.ChatSource;
import unnamed.CrewSelectedEvent;
import unnamed.CrewAdapter;
import unnamed.CrewListItem;
import unnamed.ItemType;
import unnamed.FontManager;
import unnamed.AppState;
import unnamed.ComposeListener;
import unnamed.bkb;

public class SelectCrewFragment extends CrewFragment
{

	@InjectView(R.id.crew_search_progress)
	ProgressBar progressBar;

	public ComposeListener listener;
	public ChatSource callback;

	public String title;
	
	/**
	 * Once set, this stays true for the fragment's lifetime, so onStop does not send the
	 * null-member event after a pick.
	 */
	private boolean memberSelected = false;

	public SelectCrewFragment()
	{

	}

	public void setCallback(ChatSource callback)
	{
		this.callback = callback;
	}

	@Override
	public void onListItemClick(final ListView l, final View v, final int position,
    final long id)
  {

  	final CrewListItem item = (CrewListItem) getListView().getItemAtPosition(position);
  	
  	// Header and NO_CREW rows are ignored; only MEMBER rows act.
  	if (item.type == ItemType.MEMBER)
    {
    	if (AppState.getMainFragmentManager() != null)
  		{
  			AppState.getMainFragmentManager().c();
  		}
    	
    	memberSelected = true;

      bkb.a().e(new CrewSelectedEvent(item.member, callback));
    }
  }
	
	public void setListener(ComposeListener listener)
	{
		this.listener = listener;
	}
	
	public void setTitle4(String title)
	{
		this.title = title;
	}

	@Override
	public void buildList()
	{
		// Sections appear only when non-empty: two temporary members and no friends give the 24HR
		// FRIENDS header and two rows, and both lists empty give a single NO_CREW row.
		crewAdapter = new CrewAdapter(getActivity(), false);
		
		temporaryCrew = ContactStore.getMembers(RelationshipStatus.TEMPORARY);
		friendCrew = ContactStore.getMembers(RelationshipStatus.IS_FRIEND);

		if (temporaryCrew.size() > 0)
    {
      crewAdapter.addHeader(new CrewListItem("24HR FRIENDS"));
      addItems(crewAdapter, temporaryCrew);
    }

    if (friendCrew.size() > 0)
    {
      crewAdapter.addHeader(new CrewListItem("MY CREW"));
      addItems(crewAdapter, friendCrew);
    }
		
		if (temporaryCrew.size() == 0 && friendCrew.size() == 0)
		{
			crewAdapter.addItem(new CrewListItem("LOL", ItemType.NO_CREW));
		}

		setListAdapter(crewAdapter);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		Spannable s = new SpannableString(title);
 		// The typeface span is skipped for an empty title, and if the action bar rejects the
 		// styled title, the plain text is used.
 		if(s.length() > 0)
 			s.setSpan(new CustomTypefaceSpan("", FontManager.getTitleTypeface()), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
 		
 		try 
		{
 			try
 			{
 				getActivity().getActionBar().setTitle(s);
 			}
 			catch (IllegalArgumentException e) 
 			{
 				getActivity().getActionBar().setTitle(title);
			}
		} 
		catch (NullPointerException e) 
		{
			if(getActivity() == null)
				Log.e( "action bar set title", "select crew fragment getActivity() is null");
			else 
			{
				if(getActivity().getActionBar() == null)
					Log.e( "action bar set title", "select crew fragment getActionBar() is null");
			}
		}
 		
		// The menu is cleared after the title is set, without calling super, so no menu items are
		// shown.
		menu.clear();
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.crew_page_view, null);

		ButterKnife.inject(this, view);

		// INVISIBLE hides the bar but keeps its space in the layout.
		progressBar.setVisibility(View.INVISIBLE);

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				if(AppState.getMainFragmentManager()!=null)
				{
					AppState.getMainFragmentManager().d();
				}
				// Home counts as handled even when there is no main fragment manager.
				return true;
			}
			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}	
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		((MainActivity) getActivity()).onChildFragmentStart();
		// Enabling the options menu and rebuilding the list repeat on every start.
		setHasOptionsMenu(true);
		buildList();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		((MainActivity) getActivity()).onChildFragmentStop();
		((MainActivity) getActivity()).backEnabled = true;
		
		// An event is posted on each stop until a member has been picked.
		if (!memberSelected)
		{
			bkb.a().e(new CrewSelectedEvent(null, callback));
		}
	}

}
