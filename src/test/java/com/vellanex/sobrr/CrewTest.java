/*
 * Exercises the crew tab and the screens it opens, under Robolectric against a local backend.
 * Tests set up friend requests, friendships and locations directly on the server, open the tab
 * through crewTab and act through views, adapters or dialogs. They then poll with
 * TestSupport.waitFor until the list or the server's friendship status shows the outcome. The list
 * helpers read through getItemAtPosition, so positions count header views. One member, me, is
 * registered once for the class, and each test registers other members under distinct phone
 * numbers, so the shared server accumulates members and friendships.
 */
package com.vellanex.sobrr;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.location.Location;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.location.LocationServices;
import com.vellanex.sobrr.base.activity.ContactFriendsActivity;
import com.vellanex.sobrr.base.activity.CrewRecommendActivity;
import com.vellanex.sobrr.base.activity.PhoneContactActivity;
import com.vellanex.sobrr.base.activity.SearchMemberActivity;
import com.vellanex.sobrr.base.activity.UserNameActivity;
import com.vellanex.sobrr.base.adapter.ContactAdapter;
import com.vellanex.sobrr.base.component.ContactItem;
import com.vellanex.sobrr.base.component.ContactMember;
import com.vellanex.sobrr.base.fragment.CrewFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The crew tab: friend requests, 24-hour friends, crew, strips, search, popup. */
@RunWith(RobolectricTestRunner.class)
public class CrewTest {

	/**
	 * Shared by every test in the class.
	 */
	private static BackendServer server;
	/**
	 * The signed-in member, whose id is one side of every friendship status the tests check.
	 */
	private static Store.Member me;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestSupport.startServer();
		me = server.register("+15550000001", "secret", "crewme", "male");
	}

	/** The crew list's row of the named member, or -1. */
	static int rowOf(CrewFragment crew, String name) {
		// Delegates to positionOf, so the result counts header views and is -1 when the member is
		// absent.
		return positionOf(crew.getListView(), name);
	}

	/** The crew list as shown: section headers and member names, in order. */
	static List<String> rows(CrewFragment crew) {
		// Section headers are ContactItems without a member and are listed by their tag. Anything
		// that isn't a ContactItem, such as a header view, is skipped. A list showing the 24-hour
		// section with one member gives [that header's text, the member's name].
		List<String> rows = new ArrayList<String>();
		ListView list = crew.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof ContactItem) {
				ContactItem entry = (ContactItem) item;
				rows.add(entry.member != null ? entry.member.getUsername() : entry.tag);
			}
		}
		return rows;
	}

	/** Signs me in and opens the crew tab of the main screen. */
	static CrewFragment crewTab() throws Exception {
		// Signs in through TestSupport, taps the crew tab and returns the fragment the main screen
		// holds for it.
		UsMainActivity main = TestSupport.signInToMain("+15550000001", "secret");
		main.findViewById(R.id.main_tab_crew).performClick();
		return main.getCrewFragment();
	}

	/** Waits until the named member's row is shown in the crew list, or gone from it. */
	static void waitForRow(final CrewFragment crew, final String name, final boolean shown) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Passes when the row's presence matches shown, so the same helper waits for a row
				// to appear or to disappear.
				return (rowOf(crew, name) >= 0) == shown;
			}
		});
	}

	@Test
	public void friendRequestFromAnotherMemberAccepted() throws Exception {
		final Store.Member other = server.register("+15550000002", "secret", "asker", "female");
		server.sendFriendRequest(other.getId(), me.getId());
		final CrewFragment crew = crewTab();
		waitForRow(crew, "asker", true);
		ListView list = crew.getListView();
		int row = rowOf(crew, "asker");
		ContactAdapter adapter = (ContactAdapter) crew.getListAdapter();
		// rowOf counts header views but the adapter does not, so the header count is subtracted to
		// get the adapter position.
		View view = adapter.getView(row - list.getHeaderViewsCount(), null, list);
		view.findViewById(R.id.accept_button).performClick();
		// After accepting, the list must hold exactly the 24-hour section header followed by
		// asker, and the server must record the friendship as temporary.
		final String temporary = crew.getString(R.string.friends_24hr);
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rows(crew).equals(Arrays.asList(temporary, "asker"));
			}
		});
		assertEquals("temporary", server.friendshipStatus(me.getId(), other.getId()));
	}

	@Test
	public void nearbyMemberAddedFromRecommendedPeople() throws Exception {
		final Store.Member near = server.register("+15550000003", "secret", "neighbour", "female");
		// One mile north of here.
		server.updateLocation(near.getToken(), 40.7273, -74.0060);
		// Farther off: one who asked me, and a stranger.
		Store.Member asker = server.register("+15550000013", "secret", "nearasker", "male");
		// Measured from the location set below, the asker is 0.0172 degrees of latitude away and
		// the stranger 0.0272, about 1.2 and 1.9 miles at roughly 69 miles a degree. The neighbour
		// is 0.0145 degrees away, about one mile.
		server.updateLocation(asker.getToken(), 40.7300, -74.0060);
		// The request id is kept so the request can be declined at the end of the test.
		long askerRequest = server.sendFriendRequest(asker.getId(), me.getId());
		server.updateLocation(server.register("+15550000014", "secret", "nearstranger", "male").getToken(), 40.7400, -74.0060);
		// Given to the fused location API as the device's position; the distances above are
		// measured from this point.
		Location here = new Location("fused");
		here.setLatitude(40.7128);
		here.setLongitude(-74.0060);
		LocationServices.FusedLocationApi.setMockLocation(here);
		final CrewFragment crew = crewTab();
		// Waits for the crew tab's nearby strip to have items before tapping its header, which
		// starts the recommended-people screen.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return crew.nearbyAdapter.getItemCount() > 0;
			}
		});
		crew.getView().findViewById(R.id.crew_list_header_nearby_layout).performClick();
		Intent intent = shadowOf(crew.getActivity()).getNextStartedActivity();
		assertEquals(CrewRecommendActivity.class.getName(), intent.getComponent().getClassName());
		CrewRecommendActivity recommend = Robolectric.buildActivity(CrewRecommendActivity.class, intent).setup().get();
		final ListView list = (ListView) recommend.findViewById(R.id.member_list);
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return positionOf(list, "neighbour") >= 0;
			}
		});
		int position = positionOf(list, "neighbour");
		// On a ListView with headers, getAdapter() returns the wrapping adapter that counts them,
		// so the position from positionOf fits it as is.
		View row = list.getAdapter().getView(position, null, list);
		// 0.0145 degrees of latitude times about 69 miles a degree is about one mile, shown as "1
		// mile".
		assertEquals("1 mile", ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
		// The row's special button sends a friend request, after which the server is expected to
		// record the pair as requested.
		row.findViewById(R.id.special_button).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "requested".equals(server.friendshipStatus(me.getId(), near.getId()));
			}
		});
		// Opened again, the stranger, who can still be added, comes before the neighbour I asked.
		recommend = Robolectric.buildActivity(CrewRecommendActivity.class, intent).setup().get();
		final ListView again = (ListView) recommend.findViewById(R.id.member_list);
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return positionOf(again, "nearstranger") >= 0;
			}
		});
		assertTrue(positionOf(again, "nearstranger") < positionOf(again, "neighbour"));
		// Declines the asker's pending request so it does not stay on the shared server.
		server.answerFriendRequest(me.getId(), askerRequest, false);
	}

	/** The recommended people's gender spinner: the choice goes with the request. */
	@Test
	public void popularPeopleFilteredByTheGenderSpinner() throws Exception {
		// Two new members of opposite gender; the recommended screen is then opened directly with
		// the "recommend" extra, without going through the crew tab.
		server.register("+15550000011", "secret", "popgirl", "female");
		server.register("+15550000012", "secret", "popboy", "male");
		TestSupport.signIn("+15550000001", "secret");
		CrewRecommendActivity popular = Robolectric.buildActivity(CrewRecommendActivity.class,
				new Intent().putExtra("recommend", 1)).setup().get();
		final ListView list = (ListView) popular.findViewById(R.id.member_list);
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return positionOf(list, "popgirl") >= 0 && positionOf(list, "popboy") >= 0;
			}
		});
		Spinner gender = (Spinner) popular.getWindow().getDecorView().findViewById(R.id.gender_spinner);
		// After position 1 is selected, the list is expected to settle with popboy shown and
		// popgirl gone.
		gender.setSelection(1);
		TestSupport.settle(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return positionOf(list, "popgirl") < 0 && positionOf(list, "popboy") >= 0;
			}
		});
	}

	/** The position in a member list (headers counted) of the named member, or -1. */
	static int positionOf(ListView list, String name) {
		// Items that are not ContactItems, and section rows whose member is null, are skipped; the
		// first matching username wins.
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof ContactItem && ((ContactItem) item).member != null
					&& name.equals(((ContactItem) item).member.getUsername())) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void searchFindsAMemberOnTheServer() throws Exception {
		server.register("+15550000005", "secret", "farstranger", "male");
		CrewFragment crew = crewTab();
		crew.getView().findViewById(R.id.crew_list_header_search).performClick();
		Intent intent = shadowOf(crew.getActivity()).getNextStartedActivity();
		SearchMemberActivity search = Robolectric.buildActivity(SearchMemberActivity.class, intent).setup().get();
		EditText box = (EditText) search.findViewById(R.id.member_search_edit_text);
		// A partial name; the list should then end in a search-type row.
		box.setText("farstr");
		final ListView list = (ListView) search.findViewById(R.id.member_list);
		Callable<Boolean> searchRowLast = new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// True once the list is non-empty and its last item is the search-type row.
				return list.getCount() > 0 && ((ContactItem) list.getItemAtPosition(list.getCount() - 1)).cellType
						== ContactItem.ContactCellType.SEARCH;
			}
		};
		TestSupport.waitFor(searchRowLast);
		// Clicking that last row runs the search, after which the matching member must appear in
		// the list.
		list.performItemClick(null, list.getCount() - 1, list.getCount() - 1);
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return positionOf(list, "farstranger") >= 0;
			}
		});

		// A cleared box shows the crew with no search row; typing again offers the search again.
		box.setText("");
		// Runs queued main-looper work so the text change is handled before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(searchRowLast.call());
		box.setText("fa");
		TestSupport.waitFor(searchRowLast);
	}

	@Test
	public void contactWhoIsAMemberFoundAndAdded() throws Exception {
		final Store.Member pal = server.register("+15550000004", "secret", "contactpal", "female");
		// Registers PhoneContacts under the contacts authority before any contact screen queries
		// it.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		Activity main = crewTab().getActivity();
		// The main screen's right action-bar icon opens a popup, and the popup's invite-by-phone
		// item starts the contact friends screen.
		main.findViewById(R.id.action_bar_right_icon).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.fragment_crew_pop_invite_phone).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		ContactFriendsActivity contacts = Robolectric.buildActivity(ContactFriendsActivity.class, intent).setup().get();
		final ListView list = (ListView) contacts.findViewById(R.id.activity_contact_friends_list);
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return contactRow(list, "Zed Pal") >= 0;
			}
		});
		int row = contactRow(list, "Zed Pal");
		// Zed Pal's number is a registered member's number written with spaces, and that contact
		// must be marked a member contact. Amy Outside matches no member and must be a plain phone
		// contact.
		assertEquals(ContactMember.CellType.SOBRR_CONTACTS, ((ContactMember) list.getItemAtPosition(row)).getCellType());
		assertEquals(ContactMember.CellType.PHONE_CONTACTS,
				((ContactMember) list.getItemAtPosition(contactRow(list, "Amy Outside"))).getCellType());
		// getAdapter() counts any header views, so the position from contactRow fits it.
		list.getAdapter().getView(row, null, list).findViewById(R.id.contact_friends_right_icon).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "requested".equals(server.friendshipStatus(me.getId(), pal.getId()));
			}
		});
	}

	@Test
	public void contactsInvitedBySms() throws Exception {
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		UsMainActivity main = TestSupport.signInToMain("+15550000001", "secret");
		PhoneContactActivity invite = Robolectric.buildActivity(PhoneContactActivity.class,
				new Intent(main, PhoneContactActivity.class)).setup().get();
		ListView list = (ListView) invite.findViewById(R.id.phone_contact_list);
		// Both PhoneContacts entries are listed.
		assertEquals(2, list.getCount());
		// Marks the first row and taps send. The SMS intent may not be started during the click,
		// so the test polls for it.
		list.getAdapter().getView(0, null, list).findViewById(R.id.keepbutton).performClick();
		invite.findViewById(R.id.action_bar_right_text).performClick();
		final Activity inviting = invite;
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(inviting).peekNextStartedActivity() != null;
			}
		});
		Intent sms = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		// The expected address is Amy Outside's number in an sms: URI, and the body must mention
		// my username.
		assertEquals("sms:+1 555 999 0000;", sms.getData().toString());
		assertTrue(sms.getStringExtra("sms_body").contains("crewme"));
	}

	@Test
	public void declinedRequestAndDeletedFriendLeaveTheCrew() throws Exception {
		final Store.Member asking = server.register("+15550000006", "secret", "declined", "male");
		final Store.Member friend = server.register("+15550000007", "secret", "exfriend", "female");
		server.sendFriendRequest(asking.getId(), me.getId());
		// The inner call returns the id of friend's request, which answerFriendRequest accepts.
		// friend is then an accepted friend while asking's request stays pending.
		server.answerFriendRequest(me.getId(), server.sendFriendRequest(friend.getId(), me.getId()), true);
		final CrewFragment crew = crewTab();
		waitForRow(crew, "declined", true);
		waitForRow(crew, "exfriend", true);
		ListView list = crew.getListView();
		int row = rowOf(crew, "declined");
		// Denying must remove the row and leave no friendship status at all on the server.
		list.getAdapter().getView(row, null, list).findViewById(R.id.deny_button).performClick();
		waitForRow(crew, "declined", false);
		assertEquals(null, server.friendshipStatus(me.getId(), asking.getId()));

		row = rowOf(crew, "exfriend");
		// Calls the long-click listener directly with the row's view. Choosing the dialog's first
		// item and then its positive button deletes the friend.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForRow(crew, "exfriend", false);
		assertEquals(null, server.friendshipStatus(me.getId(), friend.getId()));
	}

	@Test
	public void aliasSetFromTheCrewIsShownThere() throws Exception {
		final Store.Member friend = server.register("+15550000008", "secret", "realname", "female");
		server.answerFriendRequest(me.getId(), server.sendFriendRequest(friend.getId(), me.getId()), true);
		final CrewFragment crew = crewTab();
		waitForRow(crew, "realname", true);
		ListView list = crew.getListView();
		int row = rowOf(crew, "realname");
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
		// The dialog's second item starts the alias screen, prefilled with the member's username.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent intent = shadowOf(crew.getActivity()).getNextStartedActivity();
		final UserNameActivity alias = Robolectric.buildActivity(UserNameActivity.class, intent).setup().get();
		EditText name = (EditText) alias.findViewById(R.id.username_edittext);
		assertEquals("realname", name.getText().toString());
		name.setText("bestie");
		alias.findViewById(R.id.action_bar_right_text).performClick();
		// Waits for the alias screen to finish. The crew row must then show the alias both in its
		// item and in the rendered name view.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return alias.isFinishing();
			}
		});
		ContactItem item = (ContactItem) list.getItemAtPosition(rowOf(crew, "realname"));
		assertEquals("bestie", item.member.getShowingName());
		View shown = list.getAdapter().getView(rowOf(crew, "realname"), null, list);
		assertEquals("bestie", ((TextView) shown.findViewById(R.id.name)).getText().toString());
	}

	/** The position in the phone-contact list of the named contact, or -1. */
	static int contactRow(ListView list, String name) {
		// Like positionOf but for ContactMember items, matched by contact name.
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof ContactMember && name.equals(((ContactMember) item).getName())) {
				return i;
			}
		}
		return -1;
	}

	/** The phone's contacts: one who is a member on the server, one who is not. */
	public static class PhoneContacts extends ContentProvider {

		/**
		 * Each entry is id, display name and phone number. The first number matches a member
		 * registered in the contact test; the second matches none.
		 */
		private static final Object[][] PEOPLE = {
				{ 1L, "Zed Pal", "+1 555 000 0004" },
				{ 2L, "Amy Outside", "+1 555 999 0000" } };

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Answers by path. The contacts table gets one row per person, with the name doubling
			// as sort key and photo id 0. The phone table gets id, name and number, limited to the
			// person whose id is selectionArgs[0] when arguments are given. Any other path gets an
			// empty cursor.
			String path = uri.getPath();
			if (path.startsWith("/contacts")) {
				MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "display_name", "sort_key", "photo_id" });
				for (Object[] person : PEOPLE) {
					cursor.addRow(new Object[] { person[0], person[1], person[1], 0L });
				}
				return cursor;
			}
			if (path.startsWith("/data/phones")) {
				MatrixCursor cursor = new MatrixCursor(new String[] { "contact_id", "display_name", "data1" });
				for (Object[] person : PEOPLE) {
					if (selectionArgs == null || selectionArgs[0].equals(String.valueOf(person[0]))) {
						cursor.addRow(new Object[] { person[0], person[1], person[2] });
					}
				}
				return cursor;
			}
			return new MatrixCursor(new String[] { "contact_id", "data1" });
		}

		/**
		 * Writes and type lookups do nothing and return null or 0.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
