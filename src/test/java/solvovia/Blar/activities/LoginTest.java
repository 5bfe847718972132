/*
 * Drives the Login activity under Robolectric against the Service rule and checks toasts, the next
 * started activity and the application's logged-in state. Every test shares the one
 * BlarApplication from RuntimeEnvironment, so login results and remembered pairs show up in its
 * state and its "BlarPrefs" settings. Saved-pair cases drop the session by setting the HTTP client
 * to null and then start a screen again. Logout and lost-session cases start from FeedListTest
 * helpers.
 */
package solvovia.Blar.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;

import solvovia.Blar.BlarApplication;
import solvovia.Blar.R;
import solvovia.Blar.Service;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Rule
	public Service service = new Service();

	BlarApplication app = (BlarApplication) RuntimeEnvironment.getApplication();

	/**
	 * Builds a fresh Login on every call, fills its fields and clicks; it returns without waiting,
	 * so callers must wait for the asynchronous outcome themselves.
	 */
	private Login submit(String username, String password, boolean remember) {
		Login login = Robolectric.setupActivity(Login.class);
		login.username.setText(username);
		login.password.setText(password);
		login.remember.setChecked(remember);
		login.login.performClick();
		return login;
	}

	private static String nextActivity(Activity activity) {
		// Peeks first so that waiting does not use up the queued start; the next line then takes
		// it.
		Service.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void emptyUsernameAsksForOne() {
		submit("", "secret", false);
		Service.waitFor(() -> "Please enter a username".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void wrongPasswordShowsServiceMessageAndFormAgain() {
		Login login = submit("reader", "wrong", false);
		Service.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Whoops! That username and password don't match.", ShadowToast.getTextOfLatestToast());
		assertNotNull(login.findViewById(R.id.loginLayout));
		assertFalse(app.isLoggedIn());
	}

	@Test
	public void rightPairOpensFeedListAndIsRememberedForTheNextStart() {
		assertEquals(FeedList.class.getName(), nextActivity(submit("reader", "secret", true)));
		// With the client gone the session is lost, so the second Login can reach FeedList only by
		// using the pair remembered in the first step.
		app.setHttpClient(null);
		assertEquals(FeedList.class.getName(), nextActivity(Robolectric.setupActivity(Login.class)));
		assertTrue(app.isLoggedIn());
	}

	@Test
	public void logOutForgetsThePair() {
		FeedList feedList = FeedListTest.openFeedList();
		shadowOf(feedList).clickMenuItem(R.id.logout);
		SharedPreferences settings = app.getSharedPreferences("BlarPrefs", 0);
		// Both keys must be gone; either one left fails the test.
		assertFalse(settings.contains("username") || settings.contains("password"));
		assertTrue(feedList.isFinishing());
	}

	@Test
	public void lostSessionLogsInAgainWithTheSavedPair() {
		FeedList feedList = FeedListTest.openFeedList();
		// Dropping the client makes the refresh run without a session, so the assertion holds only
		// if the saved pair was used to log in again.
		app.setHttpClient(null);
		FeedListTest.refresh(feedList, R.id.refresh);
		assertTrue(app.isLoggedIn());
	}

	@Test
	public void withNoSavedPairLoginOpensAndTheListGoesOn() {
		FeedList feedList = Robolectric.setupActivity(FeedList.class);
		Service.waitFor(() -> shadowOf(feedList).peekNextStartedActivityForResult() != null);
		IntentForResult login = shadowOf(feedList).getNextStartedActivityForResult();
		assertEquals(Login.class.getName(), login.intent.getComponent().getClassName());
		// A pair is remembered before RESULT_OK is delivered, so FeedList can carry on with its
		// first load once it gets the result.
		Service.remember(app, "secret");
		shadowOf(feedList).receiveResult(login.intent, Activity.RESULT_OK, null);
		// firstLoad turns false when the load has finished, and the rows must then match the
		// normal start list.
		Service.waitFor(() -> !feedList.firstLoad);
		assertEquals(FeedListTest.START, FeedListTest.rows(feedList));
	}
}
