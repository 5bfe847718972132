/*
 * Drives FeedList against the stub service and checks what each row shows. openFeedList remembers
 * the login, starts the activity and waits until firstLoad is false. rows renders every adapter
 * position and joins the visible texts, so a hidden count simply drops out of the string. refresh
 * picks a menu item and waits for the Feeds updated toast. The expected rows follow the stub's
 * data.
 */
package solvovia.Blar.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceActivity;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.TextView;

import solvovia.Blar.BlarApplication;
import solvovia.Blar.Preferences;
import solvovia.Blar.R;
import solvovia.Blar.Service;
import solvovia.Blar.data.Feed;
import solvovia.Blar.data.Folder;
import solvovia.Blar.data.Stories;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedListTest {
	@Rule
	public Service service = new Service();

	/**
	 * Saved shows two starred stories, and the separator's title is hidden, which gives "". News 3
	 * 6 4 sums Daily Tech and World Report: 2+1, 6+0, 2+2. Quiet Blog, with nothing unread, is
	 * missing because showRead is off.
	 */
	static final List<String> START = Arrays.asList("All", "Saved (2)", "", "News 3 6 4", "Daily Tech 2 6 2",
			"World Report 1 0 2", "Hobbies 0 0 0", "Garden Diary 2 0 0");

	/**
	 * Starts FeedList with the data file's user remembered and waits for the lists and fresh counts.
	 */
	static FeedList openFeedList() {
		Service.remember(RuntimeEnvironment.getApplication(), "secret");
		FeedList feedList = Robolectric.setupActivity(FeedList.class);
		// The wait idles the main looper, so the tasks' onPostExecute calls run.
		Service.waitFor(() -> !feedList.firstLoad);
		return feedList;
	}

	/**
	 * Each row's shown texts: title, then the unread counts that are not hidden.
	 */
	static List<String> rows(FeedList feedList) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < feedList.listAdapter.getCount(); i++) {
			// A null convertView makes the adapter inflate a fresh row each time, so no recycled
			// state affects the result.
			View row = feedList.listAdapter.getView(i, null, feedList.listView);
			List<String> shown = new ArrayList<String>();
			for (int id : new int[] {R.id.title, R.id.unreadR, R.id.unreadY, R.id.unreadG}) {
				TextView text = (TextView) row.findViewById(id);
				if (text.getVisibility() == View.VISIBLE) shown.add(text.getText().toString());
			}
			// With the title and every count hidden, as on the separator, the joined string is
			// empty.
			rows.add(String.join(" ", shown));
		}
		return rows;
	}

	/**
	 * Picks a menu item that refreshes, and waits for the fresh counts.
	 */
	static void refresh(FeedList feedList, int item) {
		// The toasts are reset first, so an earlier Feeds updated toast cannot end the wait early.
		ShadowToast.reset();
		shadowOf(feedList).clickMenuItem(item);
		Service.waitFor(() -> "Feeds updated".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void listsFeedsAndFoldersWithUnreadCounts() {
		assertEquals(START, rows(openFeedList()));
		Preferences.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("showRead", true).commit();
		assertEquals("Quiet Blog 0 0 0", rows(openFeedList()).get(7));
	}

	@Test
	public void refreshDropsStoryCachesAndReloads() {
		FeedList feedList = openFeedList();
		// These are local changes that the refresh must undo: the count comes back from the
		// service and the cached stories are dropped.
		feedList.app.feedsByID.get(1).unreadG = 9;
		feedList.app.storiesByFeedID.put(1, Stories.makeFeedStories(new ArrayList<>()));
		refresh(feedList, R.id.refresh);
		assertEquals(START, rows(feedList));
		assertTrue(feedList.app.storiesByFeedID.isEmpty());
	}

	@Test
	public void intelFilterHidesCountsAndFeedsBelowIt() {
		FeedList feedList = openFeedList();
		// At green only the green count is shown. Garden Diary has no green stories and drops out,
		// while the Hobbies folder stays with 0.
		refresh(feedList, R.id.intel_green);
		assertEquals("green", feedList.getSharedPreferences("BlarPrefs", 0).getString("intel", ""));
		assertEquals(Arrays.asList("All", "Saved (2)", "", "News 4", "Daily Tech 2", "World Report 2", "Hobbies 0"), rows(feedList));
	}

	@Test
	public void marksFeedsAndFoldersRead() {
		FeedList feedList = openFeedList();
		// Garden Diary at row 7 is marked first. Marking News first would remove its two feeds and
		// move Garden Diary to row 5.
		markAllRead(feedList, 7);
		markAllRead(feedList, 3);
		List<String> marked = Arrays.asList("All", "Saved (2)", "", "News 0 0 0", "Hobbies 0 0 0");
		assertEquals(marked, rows(feedList));
		// The stub keeps the marks, so a refresh from the service shows the same rows.
		refresh(feedList, R.id.refresh);
		assertEquals(marked, rows(feedList));
	}

	private void markAllRead(FeedList feedList, int position) {
		feedList.onContextItemSelected(new RoboMenuItem(0) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				// Only the position is filled in; the view is null and the id is 0.
				return new AdapterContextMenuInfo(null, position, 0);
			}
		});
	}

	@Test
	public void settingsOpenAndThemeFollowsThem() {
		Service.remember(RuntimeEnvironment.getApplication(), "secret");
		// A controller is kept so the activity can be paused and resumed after the theme changes.
		ActivityController<FeedList> controller = Robolectric.buildActivity(FeedList.class).setup();
		FeedList feedList = controller.get();
		shadowOf(feedList).clickMenuItem(R.id.prefs);
		assertEquals(Preferences.class.getName(), shadowOf(feedList).getNextStartedActivity().getComponent().getClassName());
		PreferenceActivity preferences = Robolectric.setupActivity(Preferences.class);
		for (String key : new String[] {"showRead", "darkThemeEnabled", "fullscreen"}) {
			assertNotNull(preferences.findPreference(key));
		}
		assertEquals(R.drawable.seperator, shadowOf(feedList.listView.getDivider()).getCreatedFromResId());
		Preferences.getPrefs(feedList).edit().putBoolean("darkThemeEnabled", true).commit();
		// After the theme change the resume is expected to finish this instance, and a newly
		// opened FeedList shows the dark divider.
		controller.pause().resume();
		assertTrue(feedList.isFinishing());
		assertEquals(R.drawable.seperator_dark, shadowOf(openFeedList().listView.getDivider()).getCreatedFromResId());
	}

	@Test
	public void countsFollowFilterLevelAndFolderRequestsSkipReadFeeds() {
		BlarApplication app = (BlarApplication) RuntimeEnvironment.getApplication();
		Feed feed = new Feed();
		feed.id = 1;
		feed.unreadR = 1;
		feed.unreadY = 2;
		feed.unreadG = 4;
		// Feed 1 has counts 1/2/4, so red gives 1+2+4 = 7, yellow gives 2+4 = 6 and green gives 4.
		for (String[] level : new String[][] {{"red", "7"}, {"yellow", "6"}, {"green", "4"}}) {
			app.getSharedPreferences("BlarPrefs", 0).edit().putString("intel", level[0]).commit();
			assertEquals(Integer.parseInt(level[1]), feed.unreadCountAccountingForFilterLevel(app));
		}
		Folder folder = new Folder();
		folder.feeds.add(feed);
		// A new Feed has id 0 and no unread stories, so it is left out unless includeRead is true.
		folder.feeds.add(new Feed());
		assertEquals("feeds=1", folder.getRequestString(false));
		assertEquals("feeds=1&feeds=0", folder.getRequestString(true));
	}
}
