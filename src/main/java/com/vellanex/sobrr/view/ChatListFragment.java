/*
 * Shows the user's chats in a list and opens a chat screen when a row is tapped or when a
 * ChatOpenedEvent with source chat_view arrives. Chats held in pendingChats are added to the
 * adapter before those returned by ChatManager. A chat that is loaded or cached opens at once
 * through its sender, and one with status 1 goes through openChat, which marks it read, drops it
 * from pendingChats and rebuilds the list. Any other chat starts a ChatLoadTask thread. Every
 * screen change here goes through switchFragment, which swaps what content_frame shows, and static
 * wrappers expose the private refresh and open steps to code outside the class.
 */
package com.vellanex.sobrr.view;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.vellanex.sobrr.MainActivity;
import com.vellanex.sobrr.R;
import com.vellanex.sobrr.SobrrApp;

import java.util.ArrayList;
import java.util.List;

import unnamed.ChatListAdapter;
import unnamed.ChatListListener;
import unnamed.ChatListHandler;
import unnamed.ChatLoadTask;
import unnamed.ChatReloadTask;
import unnamed.ChatManager;
import unnamed.ChatSource;
import unnamed.ChatOpenedEvent;
import unnamed.ApiClient;
import unnamed.Chat;
import unnamed.ChatThread;
import unnamed.AppState;
import unnamed.ResourceUtils;
import unnamed.ToastUtils;
import unnamed.FragmentTransaction;
import unnamed.EventBus;
import unnamed.EventCategory;
import unnamed.ActionType;
import unnamed.ErrorType;

public class ChatListFragment extends ListFragment implements ChatListListener
{
    //region variables

    @InjectView(android.R.id.list) public ListView listView;
    /**
     * Rebuilt from scratch on each refreshChatList call; onListItemClick reads rows back from it
     * by position.
     */
    private ChatListAdapter chatListAdapter;
    public Handler uiHandler;
    /**
     * Points at the spinner inside the last tapped row that needed loading; it is set only in
     * onListItemClick and hidden again by openChat.
     */
    public ProgressBar loadingProgressBar;
    public Chat currentChat;
    public ImageView chatIcon;
    /**
     * Chats placed first in the adapter; openChat removes entries while holding this list's
     * monitor.
     */
    public List<Chat> pendingChats;
    List<Chat> chatList;
    //endregion

    public ChatListFragment()
    {
        this.pendingChats = new ArrayList<>();
        uiHandler = new ChatListHandler(this);
    }

    //region listener functions

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflating without a parent means the layout root gets no layout params from container.
        View rootView = inflater.inflate(R.layout.chat_list, null);

        // Must run before anything touches listView; a custom ListFragment layout also has to
        // contain the android.R.id.list view.
        ButterKnife.inject(this, rootView);

        // Runs here so ChatManager is ready before onActivityCreated, which follows onCreateView
        // and calls getChats.
        ChatManager.initialize();

        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        // Permits the fragment's onCreate()/onDestroy() methods
        // to only be called once, even though its activity gets 
        // destroyed/recreated on orientation change
        setRetainInstance(true);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        this.chatList = ChatManager.getChats();
        refreshChatList();
    }

    @Override public void onStart()
    {

        super.onStart();

        EventBus.a().a(this);
    }

    @Override public void onStop()
    {
        super.onStop();
        EventBus.a().c(this);
    }
    //endregion

    public void onEvent(ChatOpenedEvent event)
    {
        ChatSource source = event.source;
        // Only chat_view events are handled here, the value onComposeChat hands to
        // SelectCrewFragment; compose_feed events belong to the compose screen.
        if(source == ChatSource.chat_view)
        {
            EventBus.a().f(event);
            ChatThread receiver = event.receiver;
            if(receiver != null)
            {
                openChatView(receiver);
            }
        }
    }

    //region UI functions

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
         inflater.inflate(R.menu.chat_menu, menu);
         super.onCreateOptionsMenu(menu, inflater);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch(item.getItemId())
        {
            case R.id.action_compose_chat:
                trackUiAction(EventCategory.ui_action, ActionType.button_press, "new currentReadingChat from currentReadingChat list page");
                onComposeChat();
                handled = true;
                break;
            // Unhandled ids return false so other menu handlers get their turn.
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    public void onComposeChat()
    {
        SelectCrewFragment fragment = new SelectCrewFragment();
        fragment.setTitle(ResourceUtils.getString(R.string.new_chat));
        fragment.setCallback(ChatSource.chat_view);

        switchFragment(fragment, "selectCrew");
    }

    /**
     * Does nothing unless pendingChats exists and the fragment has an activity, which the adapter
     * needs as its context. Each call creates a new adapter, so earlier row state is dropped.
     */
    private void refreshChatList()
    {
        if(pendingChats != null) {
            if (this.getActivity() != null) {
                this.chatListAdapter = new ChatListAdapter(this.getActivity());

                for (Chat pendingChat : pendingChats) {
                }
                // With no pending chats the list has no divider; otherwise rows get a transparent
                // divider and the main activity shows its custom action bar.
                if (this.pendingChats.size() == 0) {
                    listView.setDivider(null);
                } else {
                    listView.setDivider(ResourceUtils.getDrawable(R.color.transparent));
                    // setDivider resets the height from the drawable, so the 2-pixel height has to
                    // be set after it.
                    listView.setDividerHeight(2);
                    ((MainActivity) AppState.activity).showCustomActionBar();
                }

                // Pending chats go in first, then the full list from ChatManager, which also
                // replaces chatList.
                this.chatListAdapter.addChats(pendingChats);
                this.chatListAdapter.setListener(this);

                chatList = ChatManager.getChats();
                this.chatListAdapter.addChats(chatList);

                setListAdapter(this.chatListAdapter);
            }
        }
    }

    /**
     * Chat mode is switched on before the chat is checked, so it is set even when the error toast
     * appears; a usable chat needs a sender.
     */
    private void openChat(Chat chat)
    {
        ((MainActivity) this.getActivity()).setChatMode(true);

        //region current reading chat is valid
        if(chat != null && chat.getSender() != null)
        {
            ChatViewFragment fragment = new ChatViewFragment();
            fragment.setChat(chat);

            // Relies on onListItemClick having set loadingProgressBar for this row.
            loadingProgressBar.setVisibility(ProgressBar.INVISIBLE);
            switchFragment(fragment, "chatView");

            // The read flag is saved through ChatManager, then the chat leaves pendingChats and
            // refreshChatList rebuilds the rows.
            chat.setRead(true);
            ChatManager.updateChat(chat);
            //remove from pending chat list
            synchronized (pendingChats)
            {
                for (Chat pendingChat : pendingChats)
                {
                }
                // remove matches with equals and drops only the first match.
                pendingChats.remove(chat);
            }
            refreshChatList();
        }
        //endregion
        else
        {
            //region report chat loading error
            ToastUtils.showError(ErrorType.Current_Chat_Sender_Error);
            //endregion
        }
    }

    /**
     * Used for loaded or cached chats and for chat_view events; because the tag is chatView,
     * switchFragment unlocks the new fragment.
     */
    public void openChatView(ChatThread receiver)
    {
        ChatViewFragment fragment = new ChatViewFragment();

        fragment.setReceiver(receiver);

        switchFragment(fragment, "chatView");
    }

    @Override
    public void onListItemClick(ListView listView, View item, int position, long id)
    {
        //region select action
        Chat chat = this.chatListAdapter.getChat(position);
        // Positions with no chat are ignored and leave the list enabled.
        if(chat != null)
        {
            //region prevent multiple clicks
            listView.setClickable(false);
            // Disabled before any work so a second tap cannot start a second open or load; each
            // branch below decides whether to enable it again.
            listView.setEnabled(false);
            //endregion

            trackUiAction(EventCategory.ui_action, ActionType.button_press, "read currentReadingChat");

            // Loaded or cached chats open through their sender and enable the list again within
            // this call.
            if(chat.isLoaded() || chat.isCached())
            {
                ChatThread receiver = chat.getSender();
                if(receiver != null)
                {
                    openChatView(receiver);
                }
                else
                {
                    ToastUtils.showError(ErrorType.Current_Chat_Sender_Error);
                }

                listView.setEnabled(true);
                listView.setClickable(true);
            }
            else
            {
                //region set item to enable loading progressbar
                this.loadingProgressBar = (ProgressBar) item.findViewById(R.id.chat_loading_progressbar);
                // Both views are looked up inside the tapped row, so the row layout must contain
                // them; the icon is hidden while the spinner shows.
                this.chatIcon = (ImageView) item.findViewById(R.id.chat_icon);

                chatIcon.setVisibility(ImageView.INVISIBLE);
                loadingProgressBar.setVisibility(ProgressBar.VISIBLE);
                //endregion

                if(chat.getStatus() == 1)
                {
                    // Status 1 opens on this thread. Any other status loads on a new ChatLoadTask
                    // thread, and this method leaves the list disabled on that path.
                    openChat(chat);
                    listView.setEnabled(true);
                    listView.setClickable(true);
                }
                else
                {
                    Thread t = new Thread(new ChatLoadTask(ChatListFragment.this, chat));
                    t.start();
                }
            }
        }
        //endregion
    }
    //endregion

    //region helper methods

    private void switchFragment(Fragment fragment, String toTag)
    {
        if(fragment != null)
        {
            // A chatView tag casts the fragment to ChatViewFragment, so only that type may be
            // passed with this tag.
            if(toTag.equals("chatView"))
            {
                ((ChatViewFragment) fragment).setLocked(false);
            }

            // With no fragment manager in AppState, nothing happens and nothing is logged.
            if(AppState.getFragmentManager() != null)
            {
                FragmentTransaction fragmentTransaction = AppState.getFragmentManager().a();
                fragmentTransaction.b(R.id.content_frame, fragment, toTag);
                // The name comes from the tag, e.g. "chatList_to_chatView" or
                // "chatList_to_selectCrew".
                fragmentTransaction.a("chatList_to_" + toTag);
                fragmentTransaction.b();
            }
        }
        else
        {
            Log.e("ChatListFragment", "Attempting to switch to null fragment.");
        }
    }

    private void trackUiAction(EventCategory eventCategory, ActionType actionType, String message)
    {
        SobrrApp sobrrApp = SobrrApp.getInstance();
        sobrrApp.trackEvent(eventCategory, actionType, message);
    }

    //endregion

    //region ChatListHandler static related methods
    public static void refreshFromStatic(ChatListFragment f)
    {
        // These wrappers let code outside the class reach the private refreshChatList and
        // openChat.
        f.refreshChatList();
    }
    public static void openChatFromStatic(ChatListFragment f, Chat c)
    {
        f.openChat(c);
    }
    //endregion

    public void loadChats(boolean refresh)
    {
        // Each call hands ApiClient a new ChatReloadTask bound to this fragment.
        ApiClient.fetchChats(new ChatReloadTask(this));
    }
}
