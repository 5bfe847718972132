/*
 * Shows the account's feeds and folders in a list, and opens a story list for whichever row is
 * tapped. Creation resets the shared feed data on the application object, shows a loading view and
 * starts a feed fetch. When that task calls notifyFinishFetch, the list replaces the loading view
 * and an unread-count fetch follows, ending in notifyReadCountsUpdated. The firstLoad flag is set
 * in onCreate and cleared by that second callback, so the first round stays silent and later
 * refreshes show a toast. Row taps, the context menu and the options menu all work by writing
 * fields on the application object that the next screen or task reads.
 */
package solvovia.Blar.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import solvovia.Blar.BlarApplication;
import solvovia.Blar.Notifier;
import solvovia.Blar.Preferences;
import solvovia.Blar.R;
import solvovia.Blar.adapters.FeedListAdapter;
import solvovia.Blar.data.Feed;
import solvovia.Blar.data.FeedItem;
import solvovia.Blar.data.FeedListData;
import solvovia.Blar.tasks.FetchFeedsTask;
import solvovia.Blar.tasks.FetchFreshCountsTask;
import solvovia.Blar.tasks.MarkFeedReadTask;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class FeedList extends SherlockActivity implements NeedsLogin {
	BlarApplication app;
	ListView listView;
	FeedListAdapter listAdapter;
	/**
	 * These hold the theme and fullscreen state as applied in onCreate; onResume compares them
	 * with the current preferences to know when the views are stale.
	 */
	boolean isDark;
	boolean isFullscreen;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		app = (BlarApplication) getApplication();
		
		listView = new ListView(this);
        listView.setCacheColorHint(Color.TRANSPARENT);
        
        // Application state is restored only when the bundle holds something, so a fresh start
        // leaves the application's current state alone.
        if ((savedInstanceState != null) && !savedInstanceState.isEmpty())
        {
        	app.loadState(savedInstanceState);
        }
        
        // Theme, divider and window flags are all chosen before super.onCreate and setContentView,
        // so the views built afterwards pick them up.
        if (Preferences.darkMode(getApplicationContext()))
        {
        	setTheme(R.style.Theme_HoloEverywhereDark_Sherlock);
    		listView.setDivider(this.getResources().getDrawable(R.drawable.seperator_dark));
    		isDark = true;
        }
        else
        {
        	setTheme(R.style.Theme_HoloEverywhereLight_Sherlock);
    		listView.setDivider(this.getResources().getDrawable(R.drawable.seperator));
    		isDark = false;
        }
        
        if (Preferences.fullscreen(getApplicationContext()))
        {
            getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
            isFullscreen = true;
        }
        
        listView.setDividerHeight(1);
		super.onCreate(savedInstanceState);
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This loading view stands in until notifyFinishFetch swaps in listView.
        setContentView(inflater.inflate(R.layout.loading, null));
		
		// Each creation replaces the shared feed data, so whatever an earlier instance fetched is
		// dropped before the new fetch fills it.
		app.feedListData = new FeedListData();
		firstLoad = true;
        // This has to follow the new FeedListData, because it writes the all, saved and seperator
        // rows into it.
        setupSpecialFeeds();
		
		app.feedsByID = new HashMap<Integer, Feed>();
        
        app.feedListData.list = new ArrayList<FeedItem>();
		
		listView.setTextFilterEnabled(false);

		final ActionBar actionBar = getSherlock().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		
		// The title shows the logged-in name only when one is known; otherwise the action bar
		// keeps its default title.
		if (app.username != null && app.username.length() != 0)
		{
			actionBar.setTitle(app.username);
		}
		
		listView.setOnItemClickListener(new OnItemClickListener() {
			// Builds a query such as feeds=3&feeds=7 from every feed whose filtered unread count
			// is above zero, returning an empty string when there are none. The order follows the
			// HashMap iteration, not the list order.
			private String getAllRequestString() {
				String newString = "";

				for (Feed feed : app.feedsByID.values()) {
					if (feed.unreadCountAccountingForFilterLevel(FeedList.this) > 0) {
						if (newString != "")
							newString += "&";
						newString += "feeds=" + feed.id;
					}
				}

				return newString;
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The loader is reset before the fields for the chosen row are written. The story
				// list opens only when the row's tag is a ViewHolder of a known kind; any other
				// item returns without navigating.
				app.resetFeedLoader();
				Intent myIntent = new Intent(getApplicationContext(), StoryList.class);
				if ((view != null) && (view.getTag() != null) && (view.getTag() instanceof FeedListAdapter.ViewHolder)) {
					FeedItem feedItem = ((FeedListAdapter.ViewHolder) (view.getTag())).feedItem;

					if (feedItem.isAll) {
						app.currentlyOnAll = true;
						app.requestString = getAllRequestString();
					} else if (feedItem.isSaved) {
						// For the saved row, the starred count serves as the unread count the
						// story list is given.
						app.unreadCountFromFeedList = app.feedListData.starredCount;
						app.currentlyOnSaved = true;
					} else if (feedItem.isFeed) {
						app.currentFeedID = feedItem.feed.id;
						app.unreadCountFromFeedList = feedItem.feed.unreadCountAccountingForFilterLevel(FeedList.this);
					} else if (feedItem.isFolder) {
						app.currentlyOnFolder = true;
						app.currentFolder = feedItem.folder;
						app.requestString = feedItem.folder.getRequestString(false);
					} else {
						return;
					}

					startActivity(myIntent);
				}
			}
		});

		// Registering the list makes long presses call onCreateContextMenu.
		registerForContextMenu(listView);
		
		refresh();
	}

	// Export options to the menu.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.feed_list_menu, menu);
		return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Application state is added after the superclass saves view state; onCreate reads it back
		// through app.loadState.
		app.saveState(outState);
	}

	// Handle the chosen menu option
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		// Logout removes only the stored credentials and closes this screen; nothing else on the
		// application object is cleared here.
		case R.id.logout:
			SharedPreferences settings = this.getSharedPreferences("BlarPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.remove("username");
			editor.remove("password");
			editor.commit();
			finish();
			break;
			
		case R.id.refresh:
			refresh();
			break;
			
		// Each colour goes through setIntelFilter, which stores it and refetches.
		case R.id.intel_red:
			setIntelFilter("red");
			break;
		
		case R.id.intel_yellow:
			setIntelFilter("yellow");
			break;
			
		case R.id.intel_green:
			setIntelFilter("green");
			break;
		
		case R.id.prefs:
			Intent settingsActivity = new Intent(getApplicationContext(),
					Preferences.class);
			startActivity(settingsActivity);
			break;
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	    // Only feed and folder rows get the single item with id 0, which onContextItemSelected
	    // handles; other rows show an empty menu.
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    FeedItem toShow = ((FeedItem) listView.getItemAtPosition(info.position));
	    
	    if (toShow.isFeed || toShow.isFolder)
	    {
	    	menu.add(0, 0, 0, "Mark all as read");
	    	super.onCreateContextMenu(menu, v, menuInfo);
	    }
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			FeedItem toMark = ((FeedItem) listView.getItemAtPosition(info.position));
			
			// A feed row is removed from both the shared list and the adapter at once, without
			// waiting for the task. A folder is instead marked read locally and the list is
			// rebuilt from the shared data.
			if (toMark.isFeed)
			{
				new MarkFeedReadTask(app, new WeakReference<FeedList>(FeedList.this)).execute(toMark.feed.id);
				app.feedListData.list.remove(toMark);
				listAdapter.remove(toMark);
			}
			else if (toMark.isFolder)
			{
				// All of the folder's feed ids go as one varargs array, so a single task covers
				// them.
				new MarkFeedReadTask(app, new WeakReference<FeedList>(FeedList.this)).execute(toMark.folder.getFeedIds().toArray(new Integer[] {}));
				toMark.folder.markedRead();
				updateListAdapter();
			}
		}

		return true;
	}
	
	private void setupSpecialFeeds() {
		app.feedListData.all = new FeedItem();
		app.feedListData.all.isAll = true;
		
		app.feedListData.saved = new FeedItem();
		app.feedListData.saved.isSaved = true;
		
		app.feedListData.seperator = new FeedItem();
		app.feedListData.seperator.isSeperator = true;
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  { 
       
        // Back opens the home screen instead of finishing, so this activity stays alive instead of
        // returning to whatever started it.
        if (keyCode == KeyEvent.KEYCODE_BACK) 
       { 
           Intent intent = new Intent(Intent.ACTION_MAIN); 
           intent.addCategory(Intent.CATEGORY_HOME); 
           intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
           startActivity(intent); 
           return true; 
       } 
        else 
       {
        return super.onKeyDown(keyCode, event); 
       }
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Because ^ binds tighter than |, this is true when either the dark-mode or the fullscreen
		// preference no longer matches what onCreate applied. Finishing discards views built with
		// the old settings.
		if (Preferences.darkMode(getApplicationContext()) ^ isDark | Preferences.fullscreen(getApplicationContext()) ^ isFullscreen)
		{
			this.finish();
		}
		
		updateListAdapter();
		// This activity is passed weakly as the NeedsLogin whose notifyNoLogin opens the login
		// screen.
		app.doAsyncLoginIfNeeded(new WeakReference<NeedsLogin>(this));
	}
	
	private void refresh()
	{
		// Story caches are cleared before every fetch, so no stories from earlier data or another
		// filter level are reused.
		app.clearStoryCaches();
		new FetchFeedsTask(app, new WeakReference<FeedList>(FeedList.this)).execute();
	}
	
	private void updateListAdapter()
	{
		// When showRead is off, feed rows whose filtered unread count is zero are removed from the
		// shared list itself, not just the view. The index steps back after each removal so the
		// element shifted into slot i is still checked: with counts 0, 0, 5, both zeros go and i
		// stays at 0 until it reaches the 5.
		SharedPreferences prefs = Preferences.getPrefs(getBaseContext());
		boolean enabled = prefs.getBoolean("showRead", false);
		
		if (!enabled)
		{
			for (int i = 0; i < app.feedListData.list.size(); i++)
			{
				if (app.feedListData.list.get(i).isFeed && (app.feedListData.list.get(i).feed.unreadCountAccountingForFilterLevel(this) == 0))
				{
					app.feedListData.list.remove(i);
					i--;
				}
			}
		}
		
		// Adapter work is posted to the UI thread whichever thread called. The first call builds
		// the adapter over a copy of the list; later calls clear it, apply the current intel level
		// (defaulting to red) and refill it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String intel = FeedList.this.getSharedPreferences("BlarPrefs", Context.MODE_PRIVATE).getString("intel", "red");
				
				if (listAdapter == null)
				{
					listAdapter = new FeedListAdapter(intel, getApplicationContext(), R.layout.feed_item, new ArrayList<FeedItem>(app.feedListData.list), app.feedListData);
					listView.setAdapter(listAdapter);
				}
				else
				{
					listAdapter.clear();
					listAdapter.updateIntelFilter(intel);
					
					for (FeedItem feedItem : app.feedListData.list)
					{
						listAdapter.add(feedItem);
					}
				}
			}
		});
	}
	
	public void notifyFinishFetch() {
		// Only the first fetch swaps the loading view for the list; later refreshes just update
		// the adapter.
		if (firstLoad) {
			this.setContentView(this.listView);
		}
		
		updateListAdapter();
		
		// Unread counts are fetched as a second step after the feeds, and that task reports back
		// through notifyReadCountsUpdated.
		new FetchFreshCountsTask(app, new WeakReference<FeedList>(FeedList.this)).execute();
	}
	
	public void notifyReadCountsUpdated() {
		updateListAdapter();
		
		if (firstLoad) {
			firstLoad = false;
		} else {
			Toast.makeText(FeedList.this, "Feeds updated",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	boolean firstLoad;
	
	private void setIntelFilter(String colour) {
		// The colour is stored under intel, which updateListAdapter reads, and a refresh follows
		// so the fetch and the list use the new level.
		SharedPreferences settings = this.getSharedPreferences("BlarPrefs", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    
	    editor.putString("intel", colour);
	    editor.commit();
	    
	    Notifier.toast("Will only show items "+colour+" or better", this);
	    refresh();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any OK result triggers a refresh, whatever the request code, which covers a login
		// started from notifyNoLogin.
		if (resultCode == RESULT_OK) {
			refresh();
		}
	}

	@Override
	public void notifyNoLogin() {
		Intent myIntent = new Intent(getApplicationContext(),Login.class);
		FeedList.this.startActivityForResult(myIntent, 1); 
	}
}
