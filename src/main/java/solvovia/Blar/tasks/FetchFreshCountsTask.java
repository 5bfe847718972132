/*
 * request writes the fresh counts in place on the Feed objects in app.feedsByID. The feed and
 * folder rows share those objects, so the list only needs redrawing. done tells FeedList that the
 * counts changed.
 */
package solvovia.Blar.tasks;

import solvovia.Blar.BlarApplication;
import solvovia.Blar.activities.FeedList;
import solvovia.Blar.data.Feed;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes fresh unread counts into the loaded Feed objects.
 */
public class FetchFreshCountsTask extends FeedListTask<Void> {

    public FetchFreshCountsTask(BlarApplication app, WeakReference<FeedList> feedList) {
        super(app, feedList);
    }

    @Override
    protected boolean request(Void... params) throws IOException, JSONException {
        JSONObject json = get("https://www.newsblur.com/reader/refresh_feeds");
        if (!json.getString("result").contains("ok")) return false;
        JSONObject feeds = json.getJSONObject("feeds");
        for (Iterator<String> ids = feeds.keys(); ids.hasNext();) {
            String id = ids.next();
            // Ids that are not in the loaded list are ignored, so a new feed appears only after a
            // full fetch.
            Feed feed = app.feedsByID.get(Integer.valueOf(id));
            if (feed != null) {
                setCounts(feed, feeds.getJSONObject(id));
            }
        }
        return true;
    }

    @Override
    protected void done(FeedList view) {
        view.notifyReadCountsUpdated();
    }
}
