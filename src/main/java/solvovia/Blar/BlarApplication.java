package solvovia.Blar;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import solvovia.Blar.activities.NeedsLogin;
import solvovia.Blar.data.Feed;
import solvovia.Blar.data.FeedListData;
import solvovia.Blar.data.Folder;
import solvovia.Blar.data.Stories;
import solvovia.Blar.data.Story;
import solvovia.Blar.tasks.LoginTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * BlarApplication
 * Stores global fields to get around the store-and-restore-state mechanism in Android
 * Handles logging the user in with saved credentials, loading stories and marking stories as read
 */
public class BlarApplication extends Application {
	/**
	 * Held weakly so the application object does not keep a finished Activity alive.
	 */
	public WeakReference<NeedsLogin> needsLogin;
    public LoginTask loginTask;
    public String username;
	public HashMap<Integer, Feed> feedsByID;
	public HashMap<Integer, Stories> storiesByFeedID;
	public HashMap<Folder, Stories> storiesByFolder;
	public Stories allStories, savedStories;
	public int currentFeedID;
	int nextPageToLoad = 1; // most requests start at page 1 (except for a starred stories request)
	int pagesPastLastAcceptable;
	public boolean currentlyOnAll;
	public boolean currentlyOnFolder;
	public boolean currentlyOnSaved;
	public Folder currentFolder;
	public String requestString;
	int fetchedCount;
	public boolean atEnd;
	public int unreadCountFromFeedList;
	public ArrayList<Story> currentStories;
	public int currentStoryIndex;
    public int pageLoadCount;
	public HttpContext localContext;
	private HttpClient httpClient;
    public BasicCookieStore cookieStore;
    public FeedListData feedListData;
    private Timer storyMarkingTimer;
    /**
     * Story ids waiting to be marked read, grouped by feed id; entries leave only after the server
     * accepts that feed's post.
     */
    private HashMap<Integer, ArrayList<String>> toBeMarked = new HashMap<Integer, ArrayList<String>>();
    /**
     * Total ids queued across all feeds; reaching 5 triggers an immediate flush.
     */
    private int storyToBeMarkedCount = 0;
    /**
     * Keeps a second flush thread from starting while one is still posting.
     */
    private boolean currentFlushingStories = false;

	private SimpleDateFormat apiDateFormat;

	
	@Override
	public void onCreate() {
		super.onCreate();
        storiesByFeedID = new HashMap<Integer, Stories>();
        storiesByFolder = new HashMap<Folder, Stories>();
	}
	
    /**
     * Make sure that user has a working HttpClient
     * If the user is not logged in, perform auto-login with the saved credentials if there are any
     * This only returns once we know for sure that the user is or is not logged-in.
     * 
     * @return true iff user is logged in
     */
    public boolean verifyLogin() {
    	// Blocks the calling thread on loginTask.get() until the login finishes; a result of
    	// LoginTask.LOGGED_IN is the only one treated as success.
    	if (!isLoggedIn()) {
            SharedPreferences prefs = getSharedPreferences("BlarPrefs", Context.MODE_PRIVATE);
            if (prefs.contains("username") && prefs.contains("password")) {
                // Waits on a login already in flight instead of starting a second one.
                if (loginTask == null) {
	                loginTask = new LoginTask(this, null);
	                // Not on the serial executor: this call may itself run inside an AsyncTask.
	                loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, prefs.getString("username", ""), prefs.getString("password", ""));
                }
                try {
                	if (loginTask.get() == LoginTask.LOGGED_IN) {
                		loginTask = null;
                		return true;
                	}
				} catch (InterruptedException e) {
				} catch (ExecutionException e) {}
            } 
            // Any failure or interruption clears the task so the next call can retry with the
            // saved credentials.
            loginTask = null;
            return false;
        } else {
        	return true;
        }
    }
    
    /**
     * Does not wait. When already logged in it starts the periodic mark-read flushing; otherwise
     * it starts a login only if credentials are saved and none is running.
     */
    public void doAsyncLoginIfNeeded(WeakReference<NeedsLogin> callbackActivity) {
    	if (isLoggedIn()) {
    		startMarkRead();
    	} else {
    		SharedPreferences prefs = getSharedPreferences("BlarPrefs", Context.MODE_PRIVATE);
    		if (prefs.contains("username") && prefs.contains("password") && loginTask == null) {
    			needsLogin = callbackActivity;
    			loginTask = new LoginTask(this, null);
    			// verifyLogin may wait on this task from inside a task on the serial executor.
    			loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, prefs.getString("username", ""), prefs.getString("password", ""));
    		}
    	}
    }

    /**
     * Helper method to clone all data out of this object and into a bundle
     */
	public void saveState(Bundle savedState) {
		// Keys must match loadState. The HTTP client, cookie store, context and login task are not
		// put in the bundle.
		savedState.putString("username", username);
		savedState.putSerializable("feedsByID", feedsByID);
		savedState.putSerializable("storiesByFeedID", storiesByFeedID);
		savedState.putSerializable("allStories", allStories);
		savedState.putSerializable("savedStories", savedStories);
		savedState.putSerializable("storiesByFolder", storiesByFolder);
		savedState.putInt("currentFeedID", currentFeedID);
		savedState.putInt("nextPageToLoad", nextPageToLoad);
		savedState.putInt("pagesPastLastAcceptable", pagesPastLastAcceptable);
		savedState.putBoolean("currentlyOnAll", currentlyOnAll);
		savedState.putBoolean("currentlyOnFolder", currentlyOnFolder);
		savedState.putBoolean("currentlyOnSaved", currentlyOnSaved);
		savedState.putString("requestString", requestString);
		savedState.putInt("fetchedCount", fetchedCount);
		savedState.putBoolean("atEnd", atEnd);
		savedState.putInt("unreadCountFromFeedList", unreadCountFromFeedList);
		savedState.putSerializable("currentStories", currentStories);
		savedState.putInt("currentStoryIndex", currentStoryIndex);
		savedState.putInt("pageLoadCount", pageLoadCount);
		savedState.putSerializable("feedListData", feedListData);
	}

    /**
     * Helper method to clone all data from a bundle into this object
     */
	public void loadState(Bundle savedState) {
		username = savedState.getString("username");
		feedsByID = (HashMap<Integer, Feed>)savedState.getSerializable("feedsByID");
		storiesByFeedID = (HashMap<Integer, Stories>)savedState.getSerializable("storiesByFeedID");
		allStories = (Stories)savedState.getSerializable("allStories");
		savedStories = (Stories)savedState.getSerializable("savedStories");
		storiesByFolder = (HashMap<Folder, Stories>)savedState.getSerializable("storiesByFolder");
		currentFeedID = savedState.getInt("currentFeedID");
		nextPageToLoad = savedState.getInt("nextPageToLoad");
		pagesPastLastAcceptable = savedState.getInt("pagesPastLastAcceptable");
		currentlyOnAll = savedState.getBoolean("currentlyOnAll");
		currentlyOnFolder = savedState.getBoolean("currentlyOnFolder");
		currentlyOnSaved = savedState.getBoolean("currentlyOnSaved");
		requestString = savedState.getString("requestString");
		fetchedCount = savedState.getInt("fetchedCount");
		atEnd = savedState.getBoolean("atEnd");
		unreadCountFromFeedList = savedState.getInt("unreadCountFromFeedList");
		currentStories = (ArrayList<Story>)savedState.getSerializable("currentStories");
		currentStoryIndex = savedState.getInt("currentStoryIndex");
		pageLoadCount = savedState.getInt("pageLoadCount");
		feedListData = (FeedListData)savedState.getSerializable("feedListData");
	}
	
	/**
	 * Get the Application variable's stored HttpClient
	 * @return HttpClient 
	 */
	public HttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * Set the Application variable's stored HttpClient
	 */
	public void setHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}
	
	/**
	 * Checks to see if the user is logged in by checking the stored HttpClient and the stored LoginTask
	 * @return true iff user is logged in
	 */
	public boolean isLoggedIn() {
		try {
			// A null task counts as logged in once a client exists. get() is reached only after
			// FINISHED is checked, so it does not block here.
			return (httpClient != null && (loginTask == null || (loginTask.getStatus() == AsyncTask.Status.FINISHED && loginTask.get() == LoginTask.LOGGED_IN)));
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reset all of the Application variables that hold loading state information
	 */
	public void resetFeedLoader() {
		currentFeedID = 0;
		nextPageToLoad = 1;
		pagesPastLastAcceptable = 0;
		currentlyOnAll = false; 
		currentlyOnFolder = false;
		currentlyOnSaved = false;
		requestString = "";
		fetchedCount = 0;
		atEnd = false;
		unreadCountFromFeedList = 0;
		currentStoryIndex = 0;
		currentStories = null;
        pageLoadCount = 0;
	}

	/**
	 * Set the currentStories variable to reference the stories in the appropriate data structure
	 * Pull stories from the data structure that matches the current view, 
	 * and only if those stories are already loaded
	 * If the stories haven't been loaded yet, then send a server request to load the first page of stories
	 * 
	 * @param activity Activity that is used for error notifications
	 */
	public void getStories(Activity activity) {
		// Checks run in order all, folder, saved, then single feed, so the flags decide which
		// cache is used.
		if (currentlyOnAll && allStories != null) {
			currentStories = allStories.stories;
		} else if (currentlyOnFolder && storiesByFolder.containsKey(currentFolder)) {
			currentStories = storiesByFolder.get(currentFolder).stories;
		} else if (currentlyOnSaved && savedStories != null) {
			currentStories = savedStories.stories;
		} else if (storiesByFeedID.containsKey(currentFeedID)) {
			currentStories = storiesByFeedID.get(currentFeedID).stories;
		} else {
			// No cached list for this view: an empty one is registered under the current view
			// before the first page is requested.
			currentStories = new ArrayList<Story>();
			if (currentlyOnAll) {
				allStories = Stories.makeAllStories(currentStories);
			} else if (currentlyOnFolder) {
				storiesByFolder.put(currentFolder, Stories.makeFolderStories(currentStories));
			} else if (currentlyOnSaved) {
				savedStories = Stories.makeSavedStories(currentStories);
			} else {
				storiesByFeedID.put(currentFeedID, Stories.makeFeedStories(currentStories));
			}
            loadNextPage(activity);
		}
		// With read stories hidden, holding at least as many stories as the feed list's unread
		// count means nothing is left; e.g. unread 12 and 12 loaded sets atEnd. An unread count of
		// 0 turns this check off.
		if (!Preferences.getPrefs(getBaseContext()).getBoolean("showRead", false) && unreadCountFromFeedList > 0 && currentStories.size() >= unreadCountFromFeedList) {
			atEnd =  true;
		}
	}
	
	public void clearStoryCaches() {
		allStories = null;
		savedStories = null;
		storiesByFolder.clear();
		storiesByFeedID.clear();
	}
	
	/**
	 * Sends one request to load the next page of stories; if that request successfully loads some number of new stories,
	 * return immediately.
	 * Otherwise, recursively fetch until new stories are found
	 * If it gets through 10 pages without finding new stories, sets a flag to say we've hit the end of the data stream
	 * Handles different types of requests (river of news for everything or a folder, starred stories, normal feed view)
	 * @param activity passed on to processResponse(), which needs to know about the activity to notify them about errors
	 */
	public void loadNextPage(Activity activity) {
		if (!atEnd) {
			// Same unread-count cutoff as in getStories, checked before spending a request.
			if (!Preferences.getPrefs(getBaseContext()).getBoolean("showRead", false) && unreadCountFromFeedList > 0 && currentStories.size() >= unreadCountFromFeedList) {
				atEnd = true;
			} else {
				try {
					HttpResponse responseGet = null;

					if (currentlyOnAll || currentlyOnFolder) { // everything or folder stories
						responseGet = getHttpClient().execute(new HttpGet("https://www.newsblur.com/reader/river_stories/?" + requestString + "&page=" + nextPageToLoad), localContext);
					} else if (currentlyOnSaved) { // saved stories
						responseGet = getHttpClient().execute(new HttpGet("https://www.newsblur.com/reader/starred_stories?page=" + nextPageToLoad), localContext);
					} else { // normal feed stories
						if (Preferences.getPrefs(getBaseContext()).getBoolean("showRead", false)) {
							responseGet = getHttpClient().execute(new HttpGet("https://www.newsblur.com/reader/feed/" + currentFeedID + "?page=" + nextPageToLoad), localContext);
						} else {
							responseGet = getHttpClient().execute(new HttpGet("https://www.newsblur.com/reader/feed/" + currentFeedID + "?page=" + nextPageToLoad), localContext);						
						}
					}

					String responseBody = EntityUtils.toString(responseGet.getEntity(), "UTF-8");
					// Counts only stories actually added after the duplicate, read and intel
					// filters, so a full page can still give 0.
					fetchedCount = processResponse(responseBody, activity);
					if (fetchedCount == 0) {
						pagesPastLastAcceptable++;
						// Ends after 10 pages in a row with nothing added; on the all-stories view
						// a single empty page ends it.
						if (pagesPastLastAcceptable >= 10 || currentlyOnAll) {
							atEnd = true;
							if (currentlyOnAll && currentStories.size() == 0) {
								Notifier.toast("No unread items found. Note that you must be a premium NewsBlur member to use the everything or river of news feeds.", activity);
							}
						}
					} else {
						pagesPastLastAcceptable = 0;
					}
					if (!Preferences.getPrefs(getBaseContext()).getBoolean("showRead", false) && unreadCountFromFeedList > 0 && currentStories.size() >= unreadCountFromFeedList) {
						atEnd = true;
					}
					if (atEnd) {
						return; // escape from the recursion loop if we reached the end
					}
				} catch (ClientProtocolException e) {
					Notifier.toast("Fetch error", activity);
					return;
				} catch (IOException e) {
					Notifier.toast("Fetch error", activity);
					return;
				}
				// A failed request ends this load, and the next one asks for the same page. For
				// saved stories an empty page 1 makes processResponse set it to -1, so this gives
				// 0 and page 0 is tried next.
				nextPageToLoad++;
				// Recursion continues one page at a time until a page adds stories or atEnd is
				// set.
				if (fetchedCount == 0 && !atEnd) {
					loadNextPage(activity);
				}
			}
		}
	}

    /**
     * Processes server response for fetching stories
     * Appends new stories to currentStories, the ArrayList of story data for the current feed
     * Also notifies the user via a toast if the loading resulted in a server error, bad request, or no stories found
     * Performs date formatting, story score computations
     *
     * @param response body of HTTP GET response as a JSON string
     * @param activity passed on to Notifier.toast, which notifies the user of errors
     * @return number of stories added to currentStories
     */
	private int processResponse(String response, Activity activity) {
		JSONObject json;
		JSONArray jsonStories;
        DateFormat dateFormat, timeFormat;
		Story fillMeIn;
		int count = 0;

        try {
			json = new JSONObject(response);
			// Any result text not containing "ok" is reported as a request error and adds nothing.
			if (json.getString("result").contains("ok") == false) { // request failed
				Notifier.toast("Request error", activity);
				return 0;
			} else {
				jsonStories = json.getJSONArray("stories");
				// An empty page ends loading. On page 1 of a non-saved view the Activity passed in
				// is also finished.
				if (jsonStories.length() == 0) {
					atEnd = true;
					if (nextPageToLoad == 0 && currentlyOnSaved) {
						atEnd = true;
						return 0;
					}
					if (nextPageToLoad == 1) {
						if (currentlyOnSaved) {
							nextPageToLoad = -1;
							// Clears atEnd so the saved view retries at page 0. If page 0 is also
							// empty, the check above ends loading.
							atEnd = false;
							return 0;
						} else {
							Notifier.toast("No stories found", activity);
							activity.finish();
						}
					}
				} else {
					for (int i = 0; i < jsonStories.length(); i++) {
						Object storyObject = jsonStories.get(i);
						if (storyObject instanceof JSONObject) {
							JSONObject storyData = (JSONObject)storyObject;
							fillMeIn = new Story();
							fillMeIn.isSaved = currentlyOnSaved;
							fillMeIn.readStatus = storyData.getInt("read_status");

                            // Created on first use with the default locale and time zone, then
                            // reused for every story.
                            if (apiDateFormat == null) {
                                apiDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            }
                            try {
                            	Date publicationDate = apiDateFormat.parse(storyData.getString("story_date"));
                                dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
                                timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
                                fillMeIn.date = new StringBuilder().append(dateFormat.format(publicationDate)).append(", ").append(timeFormat.format(publicationDate)).toString();
                            } catch (ParseException e) {
                            	e.printStackTrace();
                            	fillMeIn.date = storyData.getString("story_date");
                            }

							fillMeIn.permalink = storyData.getString("story_permalink");
							fillMeIn.title = storyData.getString("story_title");
							fillMeIn.content = storyData.getString("story_content");
							fillMeIn.id = storyData.getString("id");
							fillMeIn.feedId = storyData.getInt("story_feed_id");
							JSONObject intel = storyData.getJSONObject("intelligence");
							fillMeIn.score = computeStoryScore(intel.getInt("title"), intel.getInt("author"), intel.getInt("tags"), intel.getInt("feed"));
							// isNull is true for a missing key as well as JSON null, so the author
							// stays unset in both cases.
							if (storyData.isNull("story_authors") == false) { // can also be null
								fillMeIn.author = storyData.getString("story_authors");
							}

							// A page that starts with the story already at the head of the list
							// repeats it. At equal length nothing is new, so loading ends;
							// otherwise the held list is dropped and queued marks are flushed
							// before refilling.
							if (i == 0 && currentStories.size() > 0) {
								if (fillMeIn.id.equals(currentStories.get(0).id))  {
									if (jsonStories.length() == currentStories.size()) {
										atEnd = true;
										return 0;
									} else {
										currentStories.clear();
										flush();
									}
								}
							}

							// The saved view keeps everything; elsewhere stories with read status
							// 1 are dropped unless showRead is on.
							if (currentlyOnSaved || Preferences.getPrefs(getBaseContext()).getBoolean("showRead", false) || fillMeIn.readStatus != 1) {
								if (idIsInStories(fillMeIn.id) == false) {
									SharedPreferences prefs = getSharedPreferences("BlarPrefs", Context.MODE_PRIVATE);
									String intelPreference = prefs.getString("intel", "red");
									// Intel "yellow" needs score >= 0 and "green" needs score >=
									// 1; "red" or any other value keeps every score. The saved
									// view skips this filter.
									if (currentlyOnSaved || ((!intelPreference.equals("yellow") || fillMeIn.score >= 0) && (!intelPreference.equals("green") || fillMeIn.score >= 1))) {
										currentStories.add(fillMeIn);
										count++;
									}
								}
							}
						}
					}
					return count;
				} 
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Notifier.toast("Parse error", activity);
		}
		return 0;
	}

	/**
	 * Checks whether a story is already in currentStories
	 * @param id Story.id to compare against the stories we currently have loaded
	 * @return true iff the story with the queried ID is loaded into memory
	 */
	private boolean idIsInStories(String id) {
		// Linear scan, so checking a whole page costs page size times list size.
		ArrayList<Story> copyStories = new ArrayList<Story>(currentStories); // loop over a copy to avoid concurrent modification
		for (Story article: copyStories) {
			if (article.id.equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Computes the overall positivity/negativity of the story:
	 * the strongest title/author/tags classifier wins (positive before negative),
	 * and the feed classifier is used only if those are all neutral
	 * @return the story score
	 */
	private int computeStoryScore(int titlePre, int authorPre, int tagsPre, int feedPre) {
		// E.g. title 1, author -1, tags 0 gives max 1 and returns 1 whatever the feed says; title,
		// author and tags all 0 with feed -1 returns -1.
		int max = Math.max(Math.max(titlePre, authorPre), tagsPre); 
		int min = Math.min(Math.min(titlePre, authorPre), tagsPre);
		int titleAuthorTags = 0;

		if (max > 0) {
			titleAuthorTags = max;
		} else if (min < 0) {
			titleAuthorTags = min;
		}

		if (titleAuthorTags != 0) {
			return titleAuthorTags;
		} else {
			return feedPre;
		}
	}
	
	public void startMarkRead() {
		// Only one timer is created; the first flush comes 10 s after start, then one every 10 s.
		if (storyMarkingTimer == null) {
			storyMarkingTimer = new Timer();
			storyMarkingTimer.scheduleAtFixedRate(new FlushTask(), 10000, 10000);
		}
	}
	
	private class FlushTask extends TimerTask {
		@Override
		public void run() {
			flush();
		}
	}

	public void flush() {
	    if (!currentFlushingStories) {
	    	currentFlushingStories = true;
	    	// The posts run on their own thread because Android rejects network calls on the main
	    	// thread.
	    	Thread flush = new Thread() {
	            @Override 
	            public void run() {
	        		HttpPost httpPost = new HttpPost("https://www.newsblur.com/reader/mark_story_as_read");
	        		try {
	        			String response;
	        			if (toBeMarked.size() > 0) {
	        				// Iterates copies of the keys and of each feed's ids, taken under the lock
	        				// that mark holds, because mark may queue more while the posts run.
	        				ArrayList<Integer> feeds;
	        				synchronized (BlarApplication.this) {
	        					feeds = new ArrayList<Integer>(toBeMarked.keySet());
	        				}
	        				for (Integer feed : feeds) {
	        					List<NameValuePair> params = new ArrayList<NameValuePair>();
	        					ArrayList<String> stories;
	        					synchronized (BlarApplication.this) {
	        						stories = new ArrayList<String>(toBeMarked.get(feed));
	        					}
	        					for (String story : stories) {
	        						params.add(new BasicNameValuePair("story_id", story));
	        					}
	        					params.add(new BasicNameValuePair("feed_id", String.valueOf(feed)));
	        					httpPost.setEntity(new UrlEncodedFormEntity(params));
	        					getHttpClient().getConnectionManager().closeIdleConnections(50, TimeUnit.MILLISECONDS);
	        					HttpResponse postResponse = getHttpClient().execute(httpPost, localContext);
	        					response = EntityUtils.toString(postResponse.getEntity());
	        					try {
									if (new JSONObject(response).getString("result").contains("ok")) {
										// Only an "ok" reply removes the posted ids; anything else
										// leaves them queued for the next flush, as are ids queued
										// since the copy.
										synchronized (BlarApplication.this) {
											storyToBeMarkedCount = storyToBeMarkedCount - stories.size();
											toBeMarked.get(feed).removeAll(stories);
											if (toBeMarked.get(feed).isEmpty()) toBeMarked.remove(feed);
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
	        				}
	        			}
	        		} catch (ClientProtocolException e) {
	        			e.printStackTrace();
	        		} catch (IOException e) {
	        			e.printStackTrace();
	        		} catch (NullPointerException e) {
	        			e.printStackTrace();
	        		}
	                // Reset after every handled outcome so the next timer tick or mark can flush
	                // again.
	                currentFlushingStories = false;
	            }
	        };
	        flush.start();
	    }
	}
	
	public synchronized void mark(Story story) {
		// An id is queued once per feed; repeats do not decrement the unread count again or add to
		// the total.
		if (toBeMarked.containsKey(story.feedId)) {
			if (!(toBeMarked.get(story.feedId).contains(story.id))) {
				toBeMarked.get(story.feedId).add(story.id);
				modifyUnreadCount(story, -1);
				storyToBeMarkedCount++;
			}
		} else {
			// Creates the feed's empty list, then recurses once so the branch above does the
			// queuing and counting.
			toBeMarked.put(story.feedId, new ArrayList<String>());
			mark(story);
		}
		// E.g. the fifth queued id posts at once instead of waiting up to 10 s for the timer.
		if (storyToBeMarkedCount >= 5) {
			flush();
		}
	}
	
	public void modifyUnreadCount(Story story, int direction) {
		// Negative scores count toward unreadR, zero toward unreadY, positive toward unreadG; mark
		// passes -1. The story's feed must be present in feedsByID.
		if (story.score < 0) { 
			feedsByID.get(story.feedId).unreadR += direction;
		} else if (story.score == 0) {
			feedsByID.get(story.feedId).unreadY += direction;
		} else if (story.score > 0) {
			feedsByID.get(story.feedId).unreadG += direction;
		}
	}
	
	public void endMarkRead() {
		// Posts whatever is queued, then stops the timer and drops its reference so startMarkRead
		// will create a new one.
		flush();
		if (storyMarkingTimer != null) {
			storyMarkingTimer.cancel();
			storyMarkingTimer = null;
		}
	}
}
