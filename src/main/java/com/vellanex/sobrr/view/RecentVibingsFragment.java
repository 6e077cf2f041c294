/*
 * Lists Vibing items and hands a tapped one on. setItems must run before onCreateView, because the
 * adapter is given the list object held at that moment. The constructor starts with an empty list,
 * and setItems ignores null. A tap runs restoreFragment and then posts the Vibing through
 * bkb.a().e, while the home button runs restoreFragment alone. onStart and onStop report to the
 * host MainActivity.
 */
package com.vellanex.sobrr.view;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.vellanex.sobrr.MainActivity;
import com.vellanex.sobrr.R;

import java.util.ArrayList;

import unnamed.Vibing;
import unnamed.RecentVibingsAdapter;
import unnamed.AppState;
import unnamed.ay;
import unnamed.bkb;

public class RecentVibingsFragment extends ListFragment
{
	String title;

	ArrayList<Vibing> items;


	RecentVibingsAdapter adapter;

	public RecentVibingsFragment()
	{
		items = new ArrayList<Vibing>();
	}
	
	private void restoreFragment()
	{
		if(AppState.getMainFragmentManager()!=null)
		{
			// Runs only when the main fragment manager exists; the fragment tagged "recentVibings"
			// is passed to ft.a, and ft.b runs only while the host activity is present and not
			// finishing.
			ay ft = AppState.getMainFragmentManager().a();
			ft.a((RecentVibingsFragment) AppState.getMainFragmentManager().a("recentVibings"));
			
			if(getActivity() != null && !getActivity().isFinishing())
				ft.b();
		}
	}

	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id)
	{
		Vibing feed = items.get(position);

		restoreFragment();

		bkb.a().e(feed);
	}
	
	public void setTitle3(String title)
	{
		this.title = title;
	}
	
	public void setItems(ArrayList<Vibing> items)
	{
		if(items != null)
			this.items = items;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
	{
		// Clearing first removes every menu item and leaves only the title; a missing activity or
		// action bar is logged instead of thrown.
		menu.clear();
		
		try
		{
			getActivity().getActionBar().setTitle(title);
		}
		catch (NullPointerException e) 
		{
			if(getActivity() == null)
				Log.e( "action bar set title", "recent vibing fragment getActivity() is null");
			else 
			{
				if(getActivity().getActionBar() == null)
					Log.e( "action bar set title", "recent vibing fragment getActionBar() is null");
			}
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.recent_feeds, null);

		adapter = new RecentVibingsAdapter(getActivity());
		adapter.setItems(items);
		if (adapter != null)
			setListAdapter(adapter);	
		// This call is what makes onCreateOptionsMenu run for this fragment.
		setHasOptionsMenu(true);

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				restoreFragment();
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
		((MainActivity) getActivity()).onChildFragmentStart();

		// The host must be a MainActivity, and the title is re-applied here on every start.
		getActivity().getActionBar().setTitle(title);
		
		super.onStart();
	}

	@Override
	public void onStop()
	{
		((MainActivity) getActivity()).onChildFragmentStop();
		super.onStop();
	}

}
