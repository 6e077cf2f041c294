/*
 * Loads GIFs for the empty word as soon as the screen opens, then again each time the keyboard's
 * search action fires. Every request stores its word in currentQuery. Its reply handler drops the
 * reply if that word no longer matches, so a slow reply to an earlier search cannot replace the
 * grid. Accepted results refill the gifs list, which GifAdapter draws and the tap handler indexes.
 * previewOf picks the rendition for filtering, for the grid cells and for the sent bean, so all
 * three agree.
 */
package com.vellanex.sobrr.base.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.component.chat.ChatGifBean;
import com.vellanex.sobrr.base.component.riffsy.RiffsyGifBean;
import com.vellanex.sobrr.base.component.riffsy.RiffsyMediaBean;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.event.ChatGifEvent;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.FastJsonTool;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches GIFs by a word (the most recent ones while the word is empty) and sends the tapped one
 * to the chat underneath through ChatGifEvent.
 */
public class SearchGifActivity extends SobrrBasicActivity {

	private EditText searchEdit;
	private GridView gridView;
	private GifAdapter adapter = new GifAdapter();
	/**
	 * Shared with GifAdapter by reference and refilled in place, so the grid shows new results
	 * once notifyDataSetChanged is called.
	 */
	private List<RiffsyMediaBean> gifs = new ArrayList<RiffsyMediaBean>();
	/** Answers to an earlier word are dropped. */
	private String currentQuery = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_gif);
		setActionBarTitle(getString(R.string.gif));
		initView();
		initEvent();
		// The empty word fills the grid before the user types anything.
		search("");
	}

	private void initView() {
		searchEdit = (EditText) findViewById(R.id.activity_search_gif_edit);
		searchEdit.setHint(R.string.search);
		gridView = (GridView) findViewById(R.id.activity_search_gif_grid);
		gridView.setAdapter(adapter);
	}

	private void initEvent() {
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME actions can arrive with a null KeyEvent, so the event is null-checked before
				// its key code is read.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					SobrrConstants.hideKeyBoard(searchEdit);
					// Text is trimmed first, so "  cat " searches "cat" and a blank field searches
					// "", the same as the opening list.
					search(searchEdit.getText().toString().trim());
					return true;
				}
				return false;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes gifs directly, matching the adapter, which draws the same list
				// in the same order.
				RiffsyMediaBean media = gifs.get(position);
				ChatGifBean gifBean = new ChatGifBean();
				gifBean.setUrl(media.getGif().getUrl());
				// The chat gets the full GIF's URL plus the preview URL of the smallest rendition,
				// the same one the grid showed.
				gifBean.setPreview(previewOf(media).getPreview());
				// Posted sticky, so EventBus keeps the event and a subscriber that registers after
				// this screen closes still receives it.
				EventBus.getDefault().postSticky(new ChatGifEvent(gifBean));
				finish();
			}
		});
	}

	private void search(final String query) {
		// Set before the request, so the check in the handler compares against the most recent
		// search.
		currentQuery = query;
		NetworkUtil.searchGifs(query, new SobrrResponseHandler() {
			@Override
			public void handle(int responseCode, JSONArray errors, JSONObject response) {
				// Example: searching "cat" and then "dog" leaves currentQuery at "dog", so the
				// late "cat" reply fails this check and is ignored.
				if (!query.equals(currentQuery)) {
					return;
				}
				// On an error the list is not cleared yet, so the previous grid stays on screen.
				if (!SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
					SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
					return;
				}
				gifs.clear();
				// A reply without a "gifs" array gives null here, and the loop condition then
				// yields an empty grid.
				JSONArray results = response.optJSONArray("gifs");
				for (int i = 0; results != null && i < results.length(); i++) {
					try {
						// Each entry is turned back into text and parsed into a bean, and a
						// JSONException skips only that entry.
						RiffsyMediaBean media = FastJsonTool.getSingle(results.getJSONObject(i).toString(), RiffsyMediaBean.class);
						// A result without the GIF itself cannot be sent.
						if (media != null && media.getGif() != null && previewOf(media) != null) {
							gifs.add(media);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * The smallest rendition there is, for the grid.
	 */
	private static RiffsyGifBean previewOf(RiffsyMediaBean media) {
		// Tried from smallest to largest: nanogif, then tinygif, then the full GIF.
		if (media.getNanogif() != null) {
			return media.getNanogif();
		}
		if (media.getTinygif() != null) {
			return media.getTinygif();
		}
		return media.getGif();
	}

	private class GifAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return gifs.size();
		}

		@Override
		public RiffsyMediaBean getItem(int position) {
			return gifs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell is reused as is, and only a new cell gets the crop scaling and the
			// column-wide, 100dp-tall size.
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = new ImageView(SearchGifActivity.this);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						(int) SobrrConstants.dpToPixels(100)));
			}
			// Picasso shows the placeholder until the preview loads, and it drops an earlier load
			// on a recycled ImageView.
			SobrrActionUtil.getPicassoInstance().load(previewOf(gifs.get(position)).getPreview())
					.placeholder(R.drawable.chat_image_holder).into(imageView);
			return imageView;
		}
	}
}
