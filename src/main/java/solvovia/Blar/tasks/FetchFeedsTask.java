/*
 * request fetches the whole feed tree in one GET and builds every Feed into a fresh map keyed by
 * id. It then walks the folders array recursively to build the rows. app.feedsByID, starredCount
 * and the list are swapped in only after everything has parsed, so a failed reply leaves the
 * previous data in place. done tells FeedList that the fetch finished.
 */
package solvovia.Blar.tasks;

import solvovia.Blar.BlarApplication;
import solvovia.Blar.activities.FeedList;
import solvovia.Blar.data.Feed;
import solvovia.Blar.data.FeedItem;
import solvovia.Blar.data.Folder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the feeds and folders into app.feedsByID and app.feedListData: All, Saved, the
 * separator, each folder followed by its feeds, then the feeds outside folders.
 */
public class FetchFeedsTask extends FeedListTask<Void> {

    public FetchFeedsTask(BlarApplication app, WeakReference<FeedList> feedList) {
        super(app, feedList);
    }

    @Override
    protected boolean request(Void... params) throws IOException, JSONException {
        JSONObject json = get("https://www.newsblur.com/reader/feeds");
        // contains is used rather than equals, so any result text holding ok is accepted.
        if (!json.getString("result").contains("ok")) return false;
        HashMap<Integer, Feed> feedsByID = new HashMap<Integer, Feed>();
        JSONObject feeds = json.getJSONObject("feeds");
        // The object's keys are not used. Each feed's id comes from its own id field.
        for (Iterator<String> ids = feeds.keys(); ids.hasNext();) {
            JSONObject feedData = feeds.getJSONObject(ids.next());
            Feed feed = new Feed();
            feed.id = feedData.getInt("id");
            feed.title = feedData.getString("feed_title");
            // setCounts throws if a count field is missing, and that fails the whole fetch.
            setCounts(feed, feedData);
            feedsByID.put(feed.id, feed);
        }
        ArrayList<FeedItem> list = new ArrayList<FeedItem>();
        // The fixed rows are the same objects each time, and they always open the list.
        list.add(app.feedListData.all);
        list.add(app.feedListData.saved);
        list.add(app.feedListData.seperator);
        ArrayList<FeedItem> outside = new ArrayList<FeedItem>();
        addFolderContents(json.getJSONArray("folders"), feedsByID, list, outside);
        // Top-level feeds go after every folder. Folders [5, {News: [1, 2]}] give All, Saved, the
        // separator, News, 1, 2, 5.
        list.addAll(outside);
        app.feedsByID = feedsByID;
        // optInt gives 0 when starred_count is absent.
        app.feedListData.starredCount = json.optInt("starred_count");
        app.feedListData.list = list;
        return true;
    }

    /**
     * Adds each folder in contents to list, followed by its feeds, and the feeds in contents to
     * feedItems; a nested folder follows the feeds of the folder that holds it.
     */
    private void addFolderContents(JSONArray contents, HashMap<Integer, Feed> feedsByID, ArrayList<FeedItem> list,
            ArrayList<FeedItem> feedItems) throws JSONException {
        for (int i = 0; i < contents.length(); i++) {
            // An entry is either an object that maps folder titles to arrays, or a feed id.
            Object entry = contents.get(i);
            if (entry instanceof JSONObject) {
                JSONObject folders = (JSONObject) entry;
                for (Iterator<String> titles = folders.keys(); titles.hasNext();) {
                    FeedItem folderItem = new FeedItem();
                    folderItem.isFolder = true;
                    folderItem.folder = new Folder();
                    folderItem.folder.title = titles.next();
                    list.add(folderItem);
                    ArrayList<FeedItem> folderFeeds = new ArrayList<FeedItem>();
                    // Subfolders are gathered separately, so they follow this folder's own feeds
                    // and their feeds are not counted in this folder's sums.
                    ArrayList<FeedItem> nested = new ArrayList<FeedItem>();
                    addFolderContents(folders.getJSONArray(folderItem.folder.title), feedsByID, nested, folderFeeds);
                    for (FeedItem feedItem : folderFeeds) {
                        folderItem.folder.feeds.add(feedItem.feed);
                    }
                    list.addAll(folderFeeds);
                    list.addAll(nested);
                }
            } else if (feedsByID.containsKey(contents.getInt(i))) {
                FeedItem feedItem = new FeedItem();
                feedItem.isFeed = true;
                feedItem.feed = feedsByID.get(contents.getInt(i));
                feedItems.add(feedItem);
            }
        }
    }

    @Override
    protected void done(FeedList view) {
        view.notifyFinishFetch();
    }
}
