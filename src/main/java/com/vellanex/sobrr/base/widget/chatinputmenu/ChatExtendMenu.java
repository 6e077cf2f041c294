/*
 * Lays out registered menu items in a four-column grid, each drawn as an icon above its name.
 * registerMenuItem appends to the shared items list, and the inner adapter reads that list by
 * position both for drawing and for taps, so grid positions follow registration order. init
 * configures the grid and attaches the adapter and the tap handler; items registered before it
 * runs appear once it does.
 */
package com.vellanex.sobrr.base.widget.chatinputmenu;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellanex.sobrr.base.constants.SobrrConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * The input menu's extend panel: a grid of items (icon over name), each with its own click
 * listener.
 */
public class ChatExtendMenu extends GridView {

	public interface ChatExtendMenuItemClickListener {
		void onClick(int itemId, View view);
	}

	private static final int COLUMNS_NUM = 4;

	private final List<MenuItem> items = new ArrayList<MenuItem>();
	private ItemAdapter adapter;

	public ChatExtendMenu(Context context) {
		super(context);
	}

	/**
	 * Must be called once after construction, since the constructor leaves the grid without
	 * adapter, columns or tap handling.
	 */
	public void init() {
		setNumColumns(COLUMNS_NUM);
		setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		setGravity(Gravity.CENTER);
		// 10 dp is used both as top and bottom padding and as the gap between rows; six items make
		// two rows, four then two.
		int padding = (int) SobrrConstants.dpToPixels(10);
		setPadding(0, padding, 0, padding);
		setVerticalSpacing(padding);
		adapter = new ItemAdapter();
		setAdapter(adapter);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is the item's index in items, because the adapter hands items out
				// in list order.
				MenuItem item = items.get(position);
				// An item registered without a listener ignores taps.
				if (item.listener != null) {
					item.listener.onClick(item.id, view);
				}
			}
		});
	}

	public void registerMenuItem(int nameRes, int drawableRes, int itemId, ChatExtendMenuItemClickListener listener) {
		MenuItem item = new MenuItem();
		item.nameRes = nameRes;
		item.drawableRes = drawableRes;
		item.id = itemId;
		item.listener = listener;
		items.add(item);
		// Before init there is no adapter yet; the item is kept and shows once init attaches the
		// adapter.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private static class MenuItem {
		int nameRes;
		int drawableRes;
		int id;
		ChatExtendMenuItemClickListener listener;
	}

	private class ItemAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public MenuItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every recycled view was built by the block below, so the cast and the child order
			// (icon first, name second) hold.
			LinearLayout itemView = (LinearLayout) convertView;
			if (itemView == null) {
				itemView = new LinearLayout(getContext());
				itemView.setOrientation(LinearLayout.VERTICAL);
				itemView.setGravity(Gravity.CENTER_HORIZONTAL);
				int size = (int) SobrrConstants.dpToPixels(56);
				itemView.addView(new ImageView(getContext()), new LinearLayout.LayoutParams(size, size));
				TextView nameView = new TextView(getContext());
				nameView.setGravity(Gravity.CENTER);
				itemView.addView(nameView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			MenuItem item = items.get(position);
			((ImageView) itemView.getChildAt(0)).setImageResource(item.drawableRes);
			((TextView) itemView.getChildAt(1)).setText(item.nameRes);
			return itemView;
		}
	}
}
