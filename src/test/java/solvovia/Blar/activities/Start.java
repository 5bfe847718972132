/*
 * Chains the activities the way taps would, building each next screen from the intent the previous
 * one queued, so the real navigation and its extras are followed. Launch goes through the
 * manifest's launcher, then FeedList, the first feed's StoryList and its first story. If login
 * ends in a toast instead of a started activity, the toast is printed and the run stops.
 */
package solvovia.Blar.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import solvovia.Blar.R;
import solvovia.Blar.Service;
import solvovia.Blar.data.Story;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its host does, against the feed-service replacement, logs in with the
 * username and password given as -Dusername and -Dpassword, and prints what each screen shows.
 * Not part of the test run: the README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Rule
	public Service service = new Service();

	private static String text(Activity activity, int id) {
		TextView view = (TextView) activity.findViewById(id);
		// Falls back to the hint when the text is empty, so blank input fields print their
		// placeholder rather than an empty pair of brackets.
		return view.getText().length() > 0 ? view.getText().toString() : view.getHint().toString();
	}

	@Test
	public void start() throws Exception {
		// Resolves the launcher from the package manager rather than naming Login, so whatever
		// activity the manifest marks as launcher is the one started.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		System.out.println("== " + launcher.getClass().getSimpleName());
		for (int id : new int[] {R.id.username, R.id.password, R.id.remember, R.id.login}) {
			System.out.println("[" + text(launcher, id) + "]");
		}
		((TextView) launcher.findViewById(R.id.username)).setText(System.getProperty("username", ""));
		((TextView) launcher.findViewById(R.id.password)).setText(System.getProperty("password", ""));
		launcher.findViewById(R.id.login).performClick();
		// Waits for either outcome: a started activity on success or a toast on failure.
		Service.waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null);
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println(ShadowToast.getTextOfLatestToast());
			return;
		}

		FeedList feedList = Robolectric.buildActivity(FeedList.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		Service.waitFor(() -> !feedList.firstLoad);
		System.out.println("== FeedList");
		FeedListTest.rows(feedList).forEach(System.out::println);
		int firstFeed = 0;
		while (!feedList.listAdapter.getItem(firstFeed).isFeed) firstFeed++;

		// performItemClick takes a row view, so one is built from the adapter for that position.
		View row = feedList.listAdapter.getView(firstFeed, null, feedList.listView);
		feedList.listView.performItemClick(row, firstFeed, 0);
		// Built from FeedList's started intent so StoryList receives the same extras a real tap
		// would give it.
		StoryList storyList = Robolectric.buildActivity(StoryList.class, shadowOf(feedList).getNextStartedActivity()).setup().get();
		Service.waitFor(() -> !storyList.loading);
		System.out.println("== StoryList");
		for (int i = 0; i < storyList.listAdapter.getCount(); i++) {
			Story story = storyList.listAdapter.getItem(i);
			System.out.println(story.title + " | " + story.author + " | " + story.date);
		}

		// Reuses the StoryTest helper to tap the first story and set up OneStory.
		OneStory story = StoryTest.openStory(storyList, 0).get();
		System.out.println("== OneStory");
		for (int id : new int[] {R.id.title, R.id.author, R.id.date}) {
			System.out.println(text(story, id));
		}
	}
}
