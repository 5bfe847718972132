/*
 * Sends all the given ids as repeated feed_id form fields in one POST. Only on an ok reply does it
 * zero the matching Feed objects in app.feedsByID, and the folder rows that share those objects
 * then sum to 0 too. An id that is not in the map is still sent, but nothing local changes for it.
 */
package solvovia.Blar.tasks;

import solvovia.Blar.BlarApplication;
import solvovia.Blar.activities.FeedList;
import solvovia.Blar.data.Feed;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * Marks every story of the given feeds as read on the service, then sets their counts to 0.
 */
public class MarkFeedReadTask extends FeedListTask<Integer> {

    public MarkFeedReadTask(BlarApplication app, WeakReference<FeedList> feedList) {
        super(app, feedList);
    }

    @Override
    protected boolean request(Integer... feedIds) throws IOException, JSONException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (Integer id : feedIds) {
            params.add(new BasicNameValuePair("feed_id", String.valueOf(id)));
        }
        if (!post("https://www.newsblur.com/reader/mark_feed_as_read", params).getString("result").contains("ok")) return false;
        for (Integer id : feedIds) {
            Feed feed = app.feedsByID.get(id);
            if (feed != null) {
                feed.unreadR = feed.unreadY = feed.unreadG = 0;
            }
        }
        return true;
    }
}
