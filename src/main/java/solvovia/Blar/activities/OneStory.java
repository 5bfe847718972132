/*
 * Shows one story from the list that the application holds and lets the user save it. onCreate
 * restores the application's shared state from the bundle before it reads currentStories and
 * currentStoryIndex, which StoryList sets before it starts this activity. onSaveInstanceState
 * writes that state back. The save item is kept so that updateStarredStatus can retitle it once
 * the menu exists.
 */
package solvovia.Blar.activities;

import android.content.Intent;
import android.os.Bundle;

import solvovia.Blar.BlarApplication;
import solvovia.Blar.BlarWebView;
import solvovia.Blar.Preferences;
import solvovia.Blar.R;
import solvovia.Blar.data.Story;
import solvovia.Blar.tasks.SaveStoryTask;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.lang.ref.WeakReference;

/**
 * The story at app.currentStoryIndex: its header above its content. Opening an unread story
 * marks it read.
 */
public class OneStory extends SherlockActivity implements NeedsLogin {
	BlarApplication app;
	Story story;
	MenuItem saveItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		app = (BlarApplication) getApplication();
		// A non-empty bundle is loaded into the application before currentStories is read below,
		// so the index lookup still finds the list after the activity is recreated.
		if ((savedInstanceState != null) && !savedInstanceState.isEmpty()) {
			app.loadState(savedInstanceState);
		}
		// The theme is applied before super.onCreate and setContentView, so the views are built
		// with it.
		Preferences.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.one_story);

		story = app.currentStories.get(app.currentStoryIndex);
		StoryList.showHeader(findViewById(R.id.header), story);
		BlarWebView content = (BlarWebView) findViewById(R.id.content);
		content.setScrollUpView(findViewById(R.id.header));
		// The permalink is the base URL, so relative links and images in the content resolve
		// against the story's page.
		content.loadDataWithBaseURL(story.permalink, story.content, "text/html", "UTF-8", null);
		// readStatus 1 means read. Only an unread story is passed to app.mark, and the local flag
		// is set so reopening the story does not mark it again.
		if (story.readStatus != 1) {
			app.mark(story);
			story.readStatus = 1;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.one_story_menu, menu);
		// saveItem stays null until the menu is built, and updateStarredStatus checks for that.
		saveItem = menu.findItem(R.id.save);
		updateStarredStatus();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.save) {
			// The task gets only a weak reference, so it does not keep this activity alive after
			// the activity finishes.
			new SaveStoryTask(app, new WeakReference<OneStory>(this)).execute(story);
		}
		return true;
	}

	public void updateStarredStatus() {
		if (saveItem != null) {
			saveItem.setTitle(story.isSaved ? "Unsave" : "Save");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		app.saveState(outState);
	}

	@Override
	public void notifyNoLogin() {
		// Opens Login for a result, with the same request code 1 that StoryList uses.
		startActivityForResult(new Intent(getApplicationContext(), Login.class), 1);
	}
}
