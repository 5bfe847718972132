/*
 * Exercises the story screens against the Service rule: opening a feed row into StoryList, paging,
 * intel and showRead filtering, opening and saving a story, recreating it from saved state, and
 * the batching of read marks. Helpers chain FeedList, StoryList and OneStory the way taps would.
 * Tests then check titles, toasts, the unread counts on BlarApplication's feeds and the bodies of
 * mark_story_as_read posts. All of this state lives in the one shared application, so the order of
 * steps inside each test matters.
 */
package solvovia.Blar.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import solvovia.Blar.BlarApplication;
import solvovia.Blar.BlarWebView;
import solvovia.Blar.Preferences;
import solvovia.Blar.R;
import solvovia.Blar.Service;
import solvovia.Blar.data.Feed;
import solvovia.Blar.data.Story;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoryTest {
	@Rule
	public Service service = new Service();

	BlarApplication app = (BlarApplication) RuntimeEnvironment.getApplication();

	/**
	 * FeedList row positions passed to openStories; position 2 has no constant because no test
	 * opens it.
	 */
	static final int ALL = 0, SAVED = 1, NEWS = 3, DAILY_TECH = 4, WORLD_REPORT = 5, HOBBIES = 6;

	/**
	 * Taps a row of a new FeedList and starts the StoryList that it opens.
	 */
	StoryList openStories(int row) {
		FeedList feedList = FeedListTest.openFeedList();
		View view = feedList.listAdapter.getView(row, null, feedList.listView);
		feedList.listView.performItemClick(view, row, 0);
		// The started intent is consumed only to check its target; StoryList is then set up
		// without it, so what it shows must come from state the tap left in the application.
		assertEquals(StoryList.class.getName(), shadowOf(feedList).getNextStartedActivity().getComponent().getClassName());
		StoryList storyList = Robolectric.setupActivity(StoryList.class);
		Service.waitFor(() -> !storyList.loading);
		return storyList;
	}

	static List<String> titles(StoryList storyList) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < storyList.listAdapter.getCount(); i++) {
			titles.add(storyList.listAdapter.getItem(i).title);
		}
		return titles;
	}

	static void scrollToEnd(StoryList storyList) {
		int count = storyList.listAdapter.getCount();
		// Reports the last item as visible (first 0, visible count, total count), which is what
		// makes StoryList load its next page.
		shadowOf(storyList.listView).getOnScrollListener().onScroll(storyList.listView, 0, count, count);
		Service.waitFor(() -> !storyList.loading);
	}

	/**
	 * Taps a story of the list and starts the OneStory that it opens.
	 */
	static ActivityController<OneStory> openStory(StoryList storyList, int row) {
		// The click passes a null view, so StoryList's item handler can rely only on the position.
		storyList.listView.performItemClick(null, row, 0);
		assertEquals(OneStory.class.getName(), shadowOf(storyList).getNextStartedActivity().getComponent().getClassName());
		// Returns the controller rather than the activity so a test can save its instance state.
		return Robolectric.buildActivity(OneStory.class).setup();
	}

	@Test
	public void storyListsLoadPageByPageUntilTheUnreadCount() {
		// Daily Tech arrives in pages: 5 titles, then 4 more, then 1, and after that last page the
		// application reports atEnd.
		StoryList feed = openStories(DAILY_TECH);
		assertEquals(Arrays.asList("Chips get smaller", "A new phone", "Gossip from the valley", "Open source wins", "Laptop review"), titles(feed));
		scrollToEnd(feed);
		assertEquals(Arrays.asList("Tablet sales", "Cloud prices", "Network speeds", "Rumours again"), titles(feed).subList(5, 9));
		scrollToEnd(feed);
		assertEquals("Battery life", titles(feed).get(9));
		assertTrue(app.atEnd);

		// ALL and NEWS mix several feeds, while SAVED shows only saved stories.
		assertEquals(Arrays.asList("Weeds everywhere", "First roses", "Elections held", "Celebrity wedding", "Peace deal signed", "Chips get smaller"),
				titles(openStories(ALL)));
		assertEquals(Arrays.asList("Elections held", "Celebrity wedding", "Peace deal signed", "Chips get smaller", "A new phone", "Gossip from the valley"),
				titles(openStories(NEWS)));
		assertEquals(Arrays.asList("Peace deal signed", "Favourite recipes"), titles(openStories(SAVED)));
	}

	@Test
	public void emptyViewSaysNoStoriesFound() {
		StoryList empty = openStories(HOBBIES);
		// A feed with no stories shows a toast and closes its StoryList.
		Service.waitFor(() -> "No stories found".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(empty.isFinishing());
	}

	@Test
	public void openingAStoryShowsItAndMarksItRead() throws Exception {
		StoryList storyList = openStories(DAILY_TECH);
		OneStory story = openStory(storyList, 0).get();
		assertEquals("Chips get smaller", ((TextView) story.findViewById(R.id.title)).getText().toString());
		assertEquals("Ann", ((TextView) story.findViewById(R.id.author)).getText().toString());
		BlarWebView content = (BlarWebView) story.findViewById(R.id.content);
		assertEquals("<p>Smaller chips.</p>", shadowOf(content).getLastLoadDataWithBaseURL().data);
		// Opening the first story marks it read, and unreadG falls from 2 to 1.
		assertEquals(1, app.feedsByID.get(1).unreadG);
		storyList.finish();
		// The pause lets the read mark take effect before a new FeedList reads counts; row 4
		// prints name, red, yellow and green counts.
		Thread.sleep(1000);
		assertEquals("Daily Tech 2 6 1", FeedListTest.rows(FeedListTest.openFeedList()).get(4));
	}

	@Test
	public void savingAndUnsavingAStory() {
		OneStory story = openStory(openStories(WORLD_REPORT), 0).get();
		// Each step gives the expected toast and the menu title that follows; the second step
		// undoes the first.
		for (String[] step : new String[][] {{"Story saved", "Unsave"}, {"Story unsaved", "Save"}}) {
			shadowOf(story).clickMenuItem(R.id.save);
			Service.waitFor(() -> step[0].equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(step[1], story.saveItem.getTitle().toString());
			assertEquals(step[1].equals("Unsave"), titles(openStories(SAVED)).contains("Elections held"));
		}
	}

	@Test
	public void recreatedStoryShowsTheSameStory() {
		ActivityController<OneStory> controller = openStory(openStories(DAILY_TECH), 2);
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// Resetting the loader between save and recreate means the restored OneStory cannot lean
		// on the loaded list, so the title has to come back from the Bundle.
		app.resetFeedLoader();
		OneStory again = Robolectric.buildActivity(OneStory.class).setup(state).get();
		assertEquals("Gossip from the valley", ((TextView) again.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void intelFilterAndScoreChooseTheStories() {
		// The intel setting filters by score: green keeps 2 Daily Tech stories and yellow lets
		// more through.
		app.getSharedPreferences("BlarPrefs", 0).edit().putString("intel", "green").commit();
		assertEquals(Arrays.asList("Chips get smaller", "Open source wins"), titles(openStories(DAILY_TECH)));
		assertEquals(Arrays.asList("Elections held", "Peace deal signed"), titles(openStories(WORLD_REPORT)));
		app.getSharedPreferences("BlarPrefs", 0).edit().putString("intel", "yellow").commit();
		assertEquals(Arrays.asList("Chips get smaller", "A new phone", "Open source wins", "Laptop review"), titles(openStories(DAILY_TECH)).subList(0, 4));
	}

	@Test
	public void showReadKeepsReadStories() {
		Preferences.getPrefs(app).edit().putBoolean("showRead", true).commit();
		// With showRead on, a story already read shows up at position 3.
		assertEquals("Old news", titles(openStories(DAILY_TECH)).get(3));
	}

	@Test
	public void markCountsEachStoryOnceAndPostsAtTheFifth() throws Exception {
		openStories(DAILY_TECH);
		Feed feed = app.feedsByID.get(1);
		app.mark(app.currentStories.get(0));
		app.mark(app.currentStories.get(0));
		// Marking the same story twice counts once: unreadG goes from 2 to 1, not 0.
		assertEquals(1, feed.unreadG);
		for (int i = 1; i < 5; i++) {
			app.mark(app.currentStories.get(i));
		}
		// Going by the intel tests, stories 0 and 3 are green, 1 and 4 yellow and 2 red, so the
		// counts move from 2/6/2 to 1/4/0.
		assertEquals(Arrays.asList(1, 4, 0), Arrays.asList(feed.unreadR, feed.unreadY, feed.unreadG));
		// The fifth mark starts a post; the pause lets it finish before a new FeedList reloads the
		// counts.
		Thread.sleep(1000);
		assertEquals("Daily Tech 1 4 0", FeedListTest.rows(FeedListTest.openFeedList()).get(4));
	}

	@Test
	public void flushPostsEachFeedsOwnStoriesAndKeepsThoseMarkedWhileItPosts() throws Exception {
		openStories(DAILY_TECH);
		// Kept before opening World Report, which replaces currentStories.
		List<Story> tech = app.currentStories;
		openStories(WORLD_REPORT);
		List<String> posts = new CopyOnWriteArrayList<String>();
		CountDownLatch posting = new CountDownLatch(1), marked = new CountDownLatch(1);
		((DefaultHttpClient) app.getHttpClient()).addRequestInterceptor((request, context) -> {
			if (request.getRequestLine().getUri().endsWith("mark_story_as_read")) {
				posts.add(EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity()));
				posting.countDown();
				try {
					marked.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		});
		// One World Report mark plus four Daily Tech marks makes five, which starts the first
		// post.
		app.mark(app.currentStories.get(0));
		for (int i = 0; i < 4; i++) {
			app.mark(tech.get(i));
		}
		// Makes sure that post is already running before tech story 4 is marked.
		assertTrue(posting.await(10, TimeUnit.SECONDS));
		app.mark(tech.get(4));
		marked.countDown();
		// Flushes repeatedly until the third post arrives; the mark made during the first post is
		// sent on its own.
		Service.waitFor(() -> {
			app.flush();
			return posts.size() == 3;
		});
		// Each post carries the story ids of a single feed followed by that feed's feed_id, and
		// the story marked while a post ran comes last.
		assertEquals(Arrays.asList("story_id=t1&story_id=t2&story_id=t3&story_id=t5&feed_id=1", "story_id=w1&feed_id=2", "story_id=t6&feed_id=1"), posts);
	}
}
