/*
 * Lets the user build a space-separated hashtag string in a text field, helped by a filterable
 * list of saved tags, and returns it as a sticky EventBus event. The field starts as " #". A text
 * watcher appends '#' after a trailing space, erases the last tag on a backspace at the end, and
 * refilters the list on the text after the last '#'. Tapping a list item completes, inserts or
 * removes that tag and records it in a set shared with the adapter.
 */
package com.vellanex.sobrr.base.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.adapter.HashTagListAdapter;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.event.SelectHashTagEvent;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SelectHashTagActivity extends SobrrBasicActivity {

	ListView listview;
	EditText editText;
	TextView countTextView;
	
	private HashTagListAdapter adapter;
	
	private int currentFilterPosition = 0;
	/**
	 * Tags chosen from the list; the same set is handed to the adapter and passed again through
	 * setCheckedTagSet after each click, so list checks follow the text.
	 */
	private HashSet<String> alreadySelectedHashTag;
	private int textLimit = 140;

	/**
	 * These three flags carry what beforeTextChanged and onTextChanged saw into afterTextChanged
	 * of the same edit: a single space typed at the end, a removal at the end, and a removed '#'.
	 */
	private boolean addTagHeader = false;
	private boolean actionIsDelete = false;
	private boolean deleteSharp;
	/**
	 * Cleared before afterTextChanged deletes a tag, so the nested watcher call caused by that
	 * delete skips the erasing block; set again at the end of every afterTextChanged.
	 */
	private boolean isDeleteManually = true; // this flag use for delete the select hash tag by keyboard backspace
	
	/**
	 * Set only by Done, so onStop does not post a second, null result.
	 */
	private boolean isEventPosted = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_hash_tag_page_view);
		setActionBarTitle(SobrrConstants.getSobrrString(R.string.hashtag));
		initContentView();
		initEditText();
		initListView();	
		isEventPosted = false;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		SobrrConstants.showKeyBoard(editText);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		SobrrConstants.hideKeyBoard(editText);
		// Leaving without Done still posts a sticky event carrying null, so the subscriber gets an
		// answer either way.
		if (!isEventPosted) {
			EventBus.getDefault().postSticky(new SelectHashTagEvent(null));
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}
	
	private void initContentView() {
		listview = (ListView) findViewById(android.R.id.list);
		editText = (EditText) findViewById(R.id.select_hash_tag_edit_text);
		countTextView = (TextView) findViewById(R.id.select_hash_tag_text_count);
		actionBarRightText.setVisibility(View.VISIBLE);
		actionBarRightText.setText(SobrrConstants.getSobrrString(R.string.done));
		actionBarRightText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventBus.getDefault().postSticky(new SelectHashTagEvent(editText.getText().toString()));
				isEventPosted = true;
				finish();
			}
		});
	}
	
	private void initEditText() {
		if(getIntent() != null) {
			textLimit = getIntent().getIntExtra("hashTagCharLimit", 140);
		}
		// The field opens with a space and '#', so the first tag is ready to type; the counter
		// subtracts those two characters.
		editText.setText(" #");
		editText.setSelection(2);
		editText.setMarqueeRepeatLimit(textLimit);
		countTextView.setText(String.valueOf(textLimit -2));
		currentFilterPosition = 2;
		editText.requestFocus();
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean returnValue = false;
				if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						// Enter adds a space instead of a newline; the watcher then sees a
						// trailing space and appends '#', starting the next tag.
						editText.getText().append(' ');
						returnValue = true;
					}
				}
				return returnValue;
			}
		});
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				addTagHeader = false;
				actionIsDelete = false;
				if (count == 1 && (s.charAt(start) == ' ') && (start == (s.length() - 1))) {
					addTagHeader = true;
				}
				if (count == 0 && start == s.length()) { // delete one character.
					actionIsDelete = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				deleteSharp = false;
				if (count == 1) {
					if (s.length() > 0 && s.charAt(start) == '#') {
						deleteSharp = true;
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (addTagHeader && s.toString().endsWith(" ")) {
					s.append("#");
				}
				// A backspace at the end, unless it removed a '#', erases the rest of the last
				// tag. Example: " #tea #coffee " becomes " #tea #coffee"; the last "#\w*" match
				// spans 6 to 13, 13 + 2 >= 13, the start moves to 7 to keep '#', and deleting 7 to
				// 13 leaves " #tea #".
				if (!deleteSharp && actionIsDelete && isDeleteManually) {
					isDeleteManually = false;
					if (s.length() > 0) {
						int matcherStart = 0;
						int matchedEnd = 0;
						Pattern p = Pattern.compile("#(\\w*)");
				    	Matcher matcher = p.matcher(s);
				    	while(matcher.find()) {
				    		matcherStart = matcher.start();
				    		matchedEnd = matcher.end();
				    	}    	
				    	if ((matchedEnd > 0) && (matchedEnd + 2 >= s.length())) { //delete already selected hash tag
				    		if(matcherStart+1 < s.length()) {
				    			matcherStart++;
				    		}
				    		// Also removes one space right after the tag; the ternary keeps the
				    		// index in range when the tag ends at the last or second-to-last
				    		// position.
				    		if (matchedEnd+1 <= s.length() && s.charAt(matchedEnd + 1 == s.length() ? matchedEnd : matchedEnd + 1) == ' ') {
				    			matchedEnd++;
				    		}
				    		if(matcherStart < matchedEnd){
				    			s.delete(matcherStart, matchedEnd);
				    			editText.setSelection(s.length());
				    		}
				    	}
					}
				}
				if (s.toString().length() > 0) {
					// Filters on the text from the last '#' to the end, the tag being typed; with
					// no '#' the whole text is used, and empty text clears the filter.
					adapter.getFilter().filter(s.subSequence(s.toString().lastIndexOf("#") == -1 ? 0 : s.toString().lastIndexOf("#"), s.length()));
				} else {
					adapter.getFilter().filter(null);
				}
				countTextView.setText(String.valueOf(textLimit - s.length()));
				isDeleteManually = true;
			}
		});
	}

	private void initListView() {
		// Saved tags come from one comma-separated preference string.
		List<String> hashTagList = Arrays.asList(SobrrSharedPreferences.getHashTagListString().split(","));
		if(alreadySelectedHashTag == null) {
			alreadySelectedHashTag = new HashSet<String>();
		}
		if(adapter == null) {
			adapter = new HashTagListAdapter(this, hashTagList, alreadySelectedHashTag);
		}
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String tag = (String) adapter.getItem(position);
				currentFilterPosition = editText.getSelectionEnd();
				String currentString = editText.getText().toString();
				// A selected tag is toggled off by collapsing it and its surrounding whitespace
				// into one space.
				if (alreadySelectedHashTag.contains(tag)) {
					currentString = currentString.replaceAll("\\s+" + tag + "\\s*" , " ");
					alreadySelectedHashTag.remove(tag);
				} else {
					String firstSubString = currentString.substring(0, currentFilterPosition >= currentString.length() ? currentString.length() : currentFilterPosition);
					String secondSubString = "";
					if (currentFilterPosition < currentString.length()) {
						secondSubString = currentString.substring(currentFilterPosition);
					}
					int lastIndex = firstSubString.lastIndexOf("#");
					if (lastIndex != -1) {
						int currentTagLength;
						if (currentFilterPosition == lastIndex) {
							currentTagLength = 1;
						} else {
							currentTagLength = currentFilterPosition - lastIndex;
						}
						// If the text from the last '#' up to the cursor is a prefix of the tag,
						// only the missing part is added. Example: " #co" with the cursor at 4
						// gives lastIndex 1 and length 3, so tag "#coffee" adds "ffee", giving "
						// #coffee".
						if (tag.startsWith(firstSubString.substring(lastIndex, firstSubString.length()))) {
							String tagLeft = tag.substring(currentTagLength, tag.length());
							currentString = firstSubString + tagLeft + secondSubString;
						} else {
							// Otherwise the tag goes in after a space, plus a trailing space when
							// text follows the cursor without one.
							if (secondSubString.startsWith(" ") || secondSubString.equals("")) {
								currentString = firstSubString + " " + tag + secondSubString;
							} else {
								currentString = firstSubString + " " + tag + " " + secondSubString;
							}
						}
					} else {
						currentString = currentString + " " + tag;
					}
					alreadySelectedHashTag.add(tag);
				}
				
				// setText runs the text watcher again, which refilters; the filter is then cleared
				// so the full list shows.
				editText.setText(currentString);
				editText.setSelection(currentString.length());
				adapter.getFilter().filter(null);
				adapter.setCheckedTagSet(alreadySelectedHashTag);
			}
		});
	}
}
