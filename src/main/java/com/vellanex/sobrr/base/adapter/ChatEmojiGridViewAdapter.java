/*
 * Turns a list of strings into centred 24sp TextView cells. Each cell is CONTAINER_EMOJI_HEIGHT /
 * ROW_NUM tall, so ROW_NUM rows fill the panel. Example: a height of 300 px with 3 rows gives 100
 * px cells; the integer division drops any remainder.
 */
package com.vellanex.sobrr.base.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellanex.sobrr.base.widget.chatinputmenu.ChatEmojiconMenu;
import com.vellanex.sobrr.base.widget.chatinputmenu.ChatInputMenu;

import java.util.List;

/**
 * One page of the emoji panel: each cell shows an emoji; the cell ChatEmojiconMenu.CHAT_EMOJI_DELETE
 * shows a delete key and "" is an empty cell.
 */
public class ChatEmojiGridViewAdapter extends BaseAdapter {

	private final Context context;
	private final List<String> emojis;

	public ChatEmojiGridViewAdapter(Context context, List<String> emojis) {
		this.context = context;
		this.emojis = emojis;
	}

	@Override
	public int getCount() {
		return emojis.size();
	}

	@Override
	public String getItem(int position) {
		return emojis.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Cells are recycled, so both branches below reset the text and the drawable that a
		// previous binding may have left.
		TextView cell = (TextView) convertView;
		if (cell == null) {
			cell = new TextView(context);
			cell.setGravity(Gravity.CENTER);
			cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ChatInputMenu.CONTAINER_EMOJI_HEIGHT / ChatEmojiconMenu.ROW_NUM));
		}
		String emoji = emojis.get(position);
		if (ChatEmojiconMenu.CHAT_EMOJI_DELETE.equals(emoji)) {
			// The delete cell shows only the platform delete icon above an empty label.
			cell.setText("");
			cell.setCompoundDrawablesWithIntrinsicBounds(0, android.R.drawable.ic_input_delete, 0, 0);
		} else {
			cell.setText(emoji);
			cell.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		return cell;
	}
}
