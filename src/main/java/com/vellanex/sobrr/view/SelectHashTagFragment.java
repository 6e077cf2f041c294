/*
 * Lets the user compose hashtag text, with a list of known tags beside an edit box and a counter.
 * Tapping a list item completes the tag being typed at the cursor or inserts the tag there, and
 * the Done menu action posts the whole text as a TextInsertEvent before resetting AppState. The
 * views must be injected in onCreateView before setupList and setupEditText touch them. While the
 * fragment is started it locks the host's drawer, turns off its back handling and shows the
 * keyboard, and onStop undoes all three. Static accessors let other classes, such as the listeners
 * built here with this fragment, read and set its flags.
 */
package com.vellanex.sobrr.view;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.vellanex.sobrr.MainActivity;
import com.vellanex.sobrr.R;
import com.vellanex.sobrr.util.CustomTypefaceSpan;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import unnamed.AppState;
import unnamed.FontManager;
import unnamed.GenderPrefs;
import unnamed.HashTagAdapter;
import unnamed.HashTagEditorActionListener;
import unnamed.HashTagTextWatcher;
import unnamed.ResourceUtils;
import unnamed.TextInsertEvent;
import unnamed.bkb;

public class SelectHashTagFragment extends ListFragment{

	@InjectView(android.R.id.list) ListView listview;
	@InjectView(R.id.select_hash_tag_edit_text) public EditText editText;
	@InjectView(R.id.select_hash_tag_text_count) public TextView countTextView;
	
	private String title;
	private boolean focused;
	private HashTagAdapter adapter;
	private HashSet<String> selectedHashTags;
	private boolean pendingUpdate = false;
	/**
	 * Selection end captured when a list item is tapped; it splits the text into the part before
	 * and after the cursor.
	 */
	private int cursorPosition = 0;
	//default max length
	private int maxLength = 100;
	private boolean searchEnabled = false;
	private boolean loading = false;
	private boolean active = true;
	
	/**
	 * Leaving this screen only resets the shared AppState, and the null check skips that when no
	 * instance exists yet.
	 */
	private void navigateBack() {
		if(AppState.getInstance() != null) {
			AppState.getInstance().reset();
		}
	}
	
	private void setupList(){
		// The stored tags are one comma-separated string, so "#food,#fun" becomes the two items
		// "#food" and "#fun".
		List<String> hashTags = Arrays.asList(GenderPrefs.getHashTags().split(","));
		// The adapter is built once and reused when the view is recreated, so a later change to
		// the stored tags is not picked up by this fragment.
		if(adapter == null){
			adapter = new HashTagAdapter(hashTags, selectedHashTags);
		}
		listview.setAdapter(adapter);
	}
	
	private void setupEditText(){
		editText.setMarqueeRepeatLimit(maxLength);
		// The counter starts at maxLength, so setMaxLength only takes effect when it is called
		// before onCreateView.
		countTextView.setText(String.valueOf(maxLength));
		editText.setSelection(0);
		cursorPosition = 0;
		editText.requestFocus();
		editText.setOnEditorActionListener(new HashTagEditorActionListener(this));
		editText.addTextChangedListener(new HashTagTextWatcher(this));
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}
	
	/**
	 * Example with text "hi #fo" and the cursor at 6: the prefix is "hi #fo", the postfix is
	 * empty, the last '#' is at 3, the current tag is "#fo" and itemIndex is 3. Picking "#food"
	 * appends "d", giving "hi #food". Picking "#art" instead gives "hi #fo #art ".
	 */
	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		String item = (String)adapter.getItem(position);
		cursorPosition = editText.getSelectionEnd();
		String text = editText.getText().toString();
		String appendText = "";
		String postfixText = "";
		//take the text before the cursor; the rest of the text is kept as the postfix
		appendText = text.substring(0, cursorPosition);
		if(cursorPosition < text.length()) {
			postfixText = text.substring(cursorPosition);
		}
		// The prefix ends at the cursor, so any '#' found lies before it and the tag being typed
		// runs from there to the cursor.
		int hashIndex = appendText.lastIndexOf("#");
		if(hashIndex != -1) {
			int itemIndex = (cursorPosition == hashIndex ? 1 : cursorPosition - hashIndex);
			String currentTag = appendText.substring(hashIndex, appendText.length());
			//complete the current tag with the remainder of the selected tag
			if(item.startsWith(currentTag)) {
				appendText += (item.substring(itemIndex, item.length()));
			}
			else {
				//append the selected tag surrounded by spaces
				appendText += (" " + item);
				appendText += " ";
			}
			appendText += postfixText;
		}
		else {
			// With no '#' before the cursor the whole text, postfix included, is kept and the tag
			// goes at the end.
			appendText = text;
			appendText += (" " + item);
		}
		editText.setText(appendText);
		// The cursor moves to the end of the new text, and the list filter is rerun with no
		// constraint.
		editText.setSelection(appendText.length());
		adapter.getFilter().filter(null);
	}
	
	public void setTitle5(String title){
		this.title = title;
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// A title that was never set is shown as empty, and an empty string gets no span because
		// the span would cover zero characters.
		if(title == null){
			title = "";
		}
		SpannableString s = new SpannableString(title);
		if(s.length() > 0){
			s.setSpan(new CustomTypefaceSpan("", FontManager.getTypeface()), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		// The styled title is tried first and the plain string is used if the action bar rejects
		// it. A missing activity or action bar is only logged, so menu setup still runs.
		try {
			try {
				getActivity().getActionBar().setTitle(s);
			}
			catch(IllegalArgumentException e) {
				//fall back to the plain title when the styled one is rejected
				getActivity().getActionBar().setTitle(title);
			}
		}
		catch(NullPointerException e) {
			if(getActivity() == null) {
				Log.e("action bar set title", "select hashtag fragment getActivity() is null");
			}
			else if(getActivity().getActionBar() == null) {
				Log.e("action bar set title", "select hashtag fragment getActionBar() is null");
			}
		}
		// The menu is cleared before inflating, so only this screen's items appear, and the first
		// item's label is then set from the string resources.
		menu.clear();
		inflater.inflate(R.menu.select_hash_tag_menu, menu);
		menu.getItem(0).setTitle(ResourceUtils.getString(R.string.done));
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Injection must come before setupList and setupEditText, since both use the injected
		// views.
		View view = inflater.inflate(R.layout.select_hash_tag_page_view, null);
		ButterKnife.inject(this, view);
		setHasOptionsMenu(true);
		setupList();
        setupEditText();
        return view;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()){
			case android.R.id.home:
				navigateBack();
				break;
			case R.id.action_finish_select_hash_tag:
				// The event carries the current text and is posted before AppState is reset.
				bkb.a().e(new TextInsertEvent(editText.getText().toString()));
				navigateBack();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	public void onStart() {
		// The host activity must be a MainActivity, because the cast here and in onStop fails
		// otherwise.
		super.onStart();
		((MainActivity)getActivity()).lockDrawer();
		((MainActivity)getActivity()).backEnabled = false;
		ResourceUtils.showKeyboard(editText);
	}

	@Override
	public void onStop() {
		super.onStop();
		((MainActivity)getActivity()).unlockDrawer();
		((MainActivity)getActivity()).backEnabled = true;
		ResourceUtils.hideKeyboard(editText);
	}
	
	/**
	 * Each static setter returns the value it was given, so the call can be used as an expression.
	 */
	public static boolean setSearchEnabled(
			SelectHashTagFragment fragment, boolean searchEnabled) {
		fragment.searchEnabled = searchEnabled;
		return searchEnabled;
	}

	public static boolean getSearchEnabled(
			SelectHashTagFragment fragment) {
		return fragment.searchEnabled;
	}
	
	public static boolean getLoading(
			SelectHashTagFragment fragment) {
		return fragment.loading;
	}

	public static boolean setLoading(
			SelectHashTagFragment fragment, boolean loading) {
		fragment.loading = loading;
		return loading;
	}
	
	public static boolean getActive(
			SelectHashTagFragment fragment) {
		return fragment.active;
	}

	public static boolean setActive(
			SelectHashTagFragment fragment, boolean active) {
		fragment.active = active;
		return active;
	}
	
	public static boolean getFocused(
			SelectHashTagFragment fragment) {
		return fragment.focused;
	}

	public static boolean setFocused(
			SelectHashTagFragment fragment, boolean focused) {
		fragment.focused = focused;
		return focused;
	}

	public static HashTagAdapter getAdapter(
			SelectHashTagFragment fragment) {
		return fragment.adapter;
	}

	public static int getMaxLength(
			SelectHashTagFragment fragment) {
		return fragment.maxLength;
	}
}
