/*
 * Each test starts the stub service through the Service rule, stores the remembered login and
 * checks verifyLogin. It points the application at feed 3 and then calls getStories or
 * loadNextPage directly on the test thread.
 */
package solvovia.Blar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules that end a story list's loading, on the Quiet Blog feed: one page of two read stories.
 */
@RunWith(RobolectricTestRunner.class)
public class BlarApplicationTest {
	@Rule
	public Service service = new Service();

	BlarApplication app = (BlarApplication) RuntimeEnvironment.getApplication();
	Activity activity = Robolectric.setupActivity(Activity.class);

	@Before
	public void openQuietBlog() {
		Service.remember(app, "secret");
		assertTrue(app.verifyLogin());
		app.resetFeedLoader();
		app.currentFeedID = 3;
	}

	@Test
	public void tenPagesInARowWithNothingNewEndTheList() {
		// This is one below the limit, so the page fetched next, which adds nothing new, makes ten
		// in a row and sets atEnd.
		app.pagesPastLastAcceptable = 9;
		app.getStories(activity);
		assertTrue(app.atEnd);
		assertEquals(1, app.nextPageToLoad);
	}

	@Test
	public void aPageThatRepeatsTheListEndsIt() {
		// With read stories shown, the first page yields both stories.
		Preferences.getPrefs(app).edit().putBoolean("showRead", true).commit();
		app.getStories(activity);
		assertEquals(2, app.currentStories.size());
		// Page 1 is asked for again, so it returns the same two stories, adds nothing and ends the
		// list.
		app.nextPageToLoad = 1;
		app.loadNextPage(activity);
		assertTrue(app.atEnd);
		assertEquals(2, app.currentStories.size());
		assertEquals(1, app.nextPageToLoad);
	}

	@Test
	public void aFailedRequestEndsTheLoadWithOneToast() {
		// Stopping the service first makes the request fail, and the test expects exactly one
		// toast.
		service.after();
		app.getStories(activity);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Fetch error", ShadowToast.getTextOfLatestToast());
	}
}
