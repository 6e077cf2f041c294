/*
 * Shows a list of emoji strings as swipeable pages of 7-column by 4-row grids and reports taps as
 * indexes into that list. The constructors only inflate the layout and size the pager. init(List)
 * must be called afterwards to build the pages, and a later call rebuilds them from the new list.
 * The listener receives the absolute list index, computed from the current page and the tapped
 * cell.
 */
package com.vellanex.sobrr.base.widget.chatinputmenu;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.adapter.ChatEmojiGridViewAdapter;
import com.vellanex.sobrr.base.adapter.ChatEmojiPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ChatEmojiconMenu extends LinearLayout {
    public static final int COLUMNS_NUM = 7;
    public static final int ROW_NUM = 4;
    public static final String CHAT_EMOJI_DELETE = "delete";

    private List<GridView> viewPagerList;
    private ViewPager viewPager;
    private ChatEmojiPagerAdapter viewPagerAdapter;

    private OnEmojiClickListener onEmojiClickListener;

    private List<String> emojiChars;

    public ChatEmojiconMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ChatEmojiconMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatEmojiconMenu(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.widget_chat_emoji_menu, this);

        viewPager = (ViewPager) findViewById(R.id.chat_input_emoji_viewPager);
        // The pager height is taken from ChatInputMenu's emoji container height, so this menu
        // matches that container.
        viewPager.getLayoutParams().height = ChatInputMenu.CONTAINER_EMOJI_HEIGHT;
	}

    public void init(List<String> emojiChars) {
		this.emojiChars = emojiChars;
		setGridView();
	}

    /**
     * Set emoijiconMenu gridview
     */
    private void setGridView() {
        if (viewPagerList != null) {
            viewPagerList.clear();
        }

        else {
            viewPagerList = new ArrayList<GridView>();
        }

        // Each page holds 28 emojis and the page count is rounded up, so 50 emojis give
        // ceil(50/28.0) = 2 pages. An empty list gives 0 pages and an empty pager.
        int pageCount = (int) Math.ceil(emojiChars.size() / (ROW_NUM * COLUMNS_NUM * 1.0f));

        for (int i = 0; i < pageCount; i++) {

            GridView gridView = new GridView(getContext());

            // Page i shows the sublist from i*28 up to the smaller of the list size and (i+1)*28.
            // With 50 emojis, page 1 covers indexes 28 to 49.
            ChatEmojiGridViewAdapter adapter = new ChatEmojiGridViewAdapter(getContext(), emojiChars.subList(i * (ROW_NUM * COLUMNS_NUM), Math.min(emojiChars.size(), (i + 1) * (ROW_NUM * COLUMNS_NUM))));

            gridView.setNumColumns(COLUMNS_NUM);
            gridView.setHorizontalSpacing(0);
            gridView.setVerticalSpacing(0);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (null != onEmojiClickListener) {
                        // Converts the cell position to a list index using the pager's current
                        // page. For example, page 1, cell 3 gives 1*28+3 = 31.
                        onEmojiClickListener.onEmojiClick(viewPager.getCurrentItem() * ROW_NUM * COLUMNS_NUM + position);
                    }
                }
            });

            viewPagerList.add(gridView);
        }

        viewPagerAdapter = new ChatEmojiPagerAdapter(viewPagerList);
        viewPager.setAdapter(viewPagerAdapter);

        viewPager.setOffscreenPageLimit(1);
    }

    /**
     * Set listener of emojiMenu
     *
     * @param onEmojiClickListener
     */
    public void setOnEmojiClickListener(OnEmojiClickListener onEmojiClickListener) {
        this.onEmojiClickListener = onEmojiClickListener;
    }

    public interface OnEmojiClickListener {
        public void onEmojiClick(int position);
    }
}
