/*
 * Lists the stories of the current view and pages in more as the user scrolls to the bottom. The
 * stories live in app.currentStories. load fetches the first page or the next one in an AsyncTask,
 * and showStories copies the whole list into the adapter, swapping the loading layout for the list
 * the first time. The loading flag allows one load at a time, and app.atEnd stops paging. Tapping
 * a row stores its position for OneStory, and finishing the activity ends the application's
 * mark-read batch.
 */
package solvovia.Blar.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import solvovia.Blar.BlarApplication;
import solvovia.Blar.Preferences;
import solvovia.Blar.R;
import solvovia.Blar.data.Story;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * The stories of the view that FeedList chose, a page at a time.
 */
public class StoryList extends SherlockActivity implements NeedsLogin {
	BlarApplication app;
	ListView listView;
	ArrayAdapter<Story> listAdapter;
	boolean loading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		app = (BlarApplication) getApplication();
		if ((savedInstanceState != null) && !savedInstanceState.isEmpty()) {
			app.loadState(savedInstanceState);
		}
		Preferences.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);

		// The list view is built in code and only set as content once there are stories. Until
		// then the loading layout fills the screen.
		listView = new ListView(this);
		listAdapter = new ArrayAdapter<Story>(this, R.layout.story_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused as they are. showHeader overwrites all three texts, so
				// no stale values remain.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.story_item, parent, false);
				}
				showHeader(convertView, getItem(position));
				return convertView;
			}
		};
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter position equals the index into app.currentStories, because
				// showStories adds that list in order.
				app.currentStoryIndex = position;
				startActivity(new Intent(getApplicationContext(), OneStory.class));
			}
		});
		listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// This fires when the last row is visible. With 20 rows and rows 12 to 19 shown,
				// 12 + 8 >= 20, so a load starts. totalItemCount > 0 skips the callback for the
				// empty list.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && !app.atEnd) {
					load();
				}
			}
		});

		// null means this view's stories were never fetched. Otherwise they are already held by
		// the application and are shown at once.
		if (app.currentStories == null) {
			load();
		} else {
			showStories();
		}
	}

	/**
	 * Shows a story's title, author and date in a story_item view.
	 */
	static void showHeader(View view, Story story) {
		((TextView) view.findViewById(R.id.title)).setText(story.title);
		((TextView) view.findViewById(R.id.author)).setText(story.author);
		((TextView) view.findViewById(R.id.date)).setText(story.date);
	}

	/**
	 * Gets the view's stories, or its next page once they are there, off the UI thread.
	 */
	private void load() {
		// onScroll calls this repeatedly while the bottom is visible. The flag is set and cleared
		// on the UI thread, and it drops those calls until the running task posts its result.
		if (loading) return;
		loading = true;
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// Without a valid login nothing is fetched, and onPostExecute opens Login instead.
				if (!app.verifyLogin()) return false;
				// The first load fills currentStories, and later loads add the next page.
				if (app.currentStories == null) {
					app.getStories(StoryList.this);
				} else {
					app.loadNextPage(StoryList.this);
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean loggedIn) {
				// The flag is cleared before the stories are shown, so a scroll event raised by
				// the refreshed list can start the next page.
				loading = false;
				if (loggedIn) {
					showStories();
				} else {
					notifyNoLogin();
				}
			}
		}.execute();
	}

	private void showStories() {
		// The adapter is rebuilt from the full list rather than given only the new page, so it
		// always mirrors app.currentStories.
		listAdapter.clear();
		listAdapter.addAll(app.currentStories);
		// getParent is null until the list has been set as content, so setContentView runs only
		// once.
		if (listView.getParent() == null) {
			setContentView(listView);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Login returned success. A load is needed only if no stories had been fetched before the
		// login was requested.
		if (resultCode == RESULT_OK && app.currentStories == null) {
			load();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		app.saveState(outState);
	}

	@Override
	public void finish() {
		super.finish();
		// Every close that goes through finish also ends the application's mark-read batch.
		app.endMarkRead();
	}

	@Override
	public void notifyNoLogin() {
		startActivityForResult(new Intent(getApplicationContext(), Login.class), 1);
	}
}
