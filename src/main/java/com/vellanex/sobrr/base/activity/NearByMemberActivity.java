/*
 * Shows the list of nearby members. fetchMembers shows the loading view and hands a
 * MemberLoadCallback to MemberLoader. setMembers and rebuildFromActivity are static hooks that let
 * outside code store a new list and trigger rebuildList. rebuildList swaps in cached copies of
 * members, sorts them and refills the adapter. A MemberListChangedEvent also triggers a rebuild
 * from the list already held, without loading again. The options menu adds a gender filter
 * spinner.
 */
package com.vellanex.sobrr.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.AnalyticsAction;
import unnamed.AnalyticsCategory;
import unnamed.DrawableResources;
import unnamed.GenderFilter;
import unnamed.GenderFilterAdapter;
import unnamed.GenderPreference;
import unnamed.GenderSpinnerListener;
import unnamed.IdResources;
import unnamed.Member;
import unnamed.MemberCache;
import unnamed.MemberClickEvent;
import unnamed.MemberComparator;
import unnamed.MemberListChangedEvent;
import unnamed.MemberLoadCallback;
import unnamed.MemberLoader;
import unnamed.MemberType;
import unnamed.MenuResources;
import unnamed.ProfileCardEvent;
import unnamed.ResourceUtil;
import unnamed.StringResources;
import unnamed.cqk;

public class NearByMemberActivity extends SobrrMemberListActivity {

	private List<Member> members;
	private Comparator<Member> memberComparator;

	/**
	 * The given list reference itself is stored and returned, and applyCacheAndSort later changes
	 * it in place.
	 */
	public static List setMembers(NearByMemberActivity nearByMemberActivity,
			List list) {

		nearByMemberActivity.members = list;
		return list;
	}

	/**
	 * Gives outside code a way to reach the private rebuildList.
	 */
	public static void rebuildFromActivity(NearByMemberActivity m) {
		m.rebuildList();
	}

	/**
	 * 复制来自缓存的对象信息，并进行排序。
	 */
	private void applyCacheAndSort(List<Member> list) {
		// Created on first use and reused for every later sort.
		if (memberComparator == null) {
			memberComparator = new MemberComparator(this);
		}
		Member m;
		for (int i = 0; i < list.size(); i++) {
			m = list.get(i);
			// Entries with no cached copy keep the loaded object. For example, [A(id 1), B(id 2)]
			// with only id 2 cached becomes [A, cached B] and is then sorted.
			if (MemberCache.getInstance().getMembers().containsKey(m.getId())) {
				list.set(i, MemberCache.getInstance().getMember(m.getId()));
			}
		}
		// Sorting runs after the swap, so the order is based on the cached data.
		Collections.sort(list, memberComparator);
	}

	/**
	 * 重新构建列表
	 */
	private void rebuildList() {
		// A null or empty list leaves the adapter as it was; nothing is cleared.
		if (members != null && members.size() > 0) {
			applyCacheAndSort(members);
			// Cleared first so the adapter holds only the rebuilt list.
			memberListAdapter.clearItems();
			populateAdapter(memberListAdapter, members);
			memberListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void fetchMembers() {
		// 显示加载栏
		loadingView.setVisibility(View.VISIBLE);
		MemberLoader.load(new MemberLoadCallback(this));
	}

	/**
	 * 用户列表项点击时
	 */
	@Override
	protected void onItemClick(MemberClickEvent clickEvent) {
		// Only clicks of type MEMBER open the profile card; other click types are ignored.
		if (clickEvent.type == MemberType.MEMBER) {
			trackEvent(AnalyticsCategory.ui_action, AnalyticsAction.button_press,
					"open profile card");

			// 跳转至属性面版

			Intent intent = new Intent(this, ProfileCardActivity.class);
			startActivity(intent);
			// The intent carries no extras; the clicked member goes out separately as a
			// ProfileCardEvent after the activity is started.
			cqk.a().g(new ProfileCardEvent(clickEvent.member));
		}
	}

	/**
	 * Secondary clicks do nothing in this list.
	 */
	@Override
	protected void onSecondaryItemClick(MemberClickEvent clickEvent) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle(ResourceUtil.getString(StringResources.people_nearby));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(MenuResources.gender, menu);
		View spinnerView = menu
				.findItem(IdResources.gender_spinner).getActionView();
		// If the action view is not a Spinner, the filter is left unwired, but the menu is still
		// shown because the method returns true.
		if (spinnerView instanceof Spinner) {
			Spinner spinnerView2 = (Spinner) spinnerView;
			// The order added here sets the spinner positions (female 0, male 1, all 2), which
			// setSelection restores from GenderPreference.
			List<GenderFilter> items = new ArrayList<GenderFilter>();
			items.add(new GenderFilter(ResourceUtil.getString(StringResources.female),
					DrawableResources.nav_filter_female));
			items.add(new GenderFilter(ResourceUtil.getString(StringResources.male),
					DrawableResources.nav_filter_male));
			items.add(new GenderFilter(ResourceUtil.getString(StringResources.all),
					DrawableResources.nav_filter_both));
			spinnerView2.setBackgroundDrawable(ResourceUtil
					.getDrawable(DrawableResources.spinner_ab_default_sobrr_action_bar));
			spinnerView2
					.setAdapter(new GenderFilterAdapter(this,items));
			spinnerView2.setSelection(GenderPreference.getSelectedIndex());
			spinnerView2
					.setOnItemSelectedListener(new GenderSpinnerListener(this));
		}
		return true;
	}

	/**
	 * Rebuilds from the members already held; no new load is started.
	 */
	public void onEvent(MemberListChangedEvent event) {
		this.rebuildList();
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

}
