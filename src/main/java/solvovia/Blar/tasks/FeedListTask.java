/*
 * Subclasses implement request. It runs in doInBackground after verifyLogin, and its outcome maps
 * to SUCCESS, FAILURE or NO_LOGIN. onPostExecute then calls done, opens login or shows a toast on
 * the activity. get and post send through the application's shared client and localContext, which
 * carries the login cookies, and parse the reply as JSON. setCounts is the one place that maps the
 * service's count fields onto a Feed.
 */
package solvovia.Blar.tasks;

import android.os.AsyncTask;

import solvovia.Blar.BlarApplication;
import solvovia.Blar.Notifier;
import solvovia.Blar.activities.FeedList;
import solvovia.Blar.data.Feed;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request of the feed list: logs in again when needed, sends the request off the UI thread and
 * reports back to the FeedList if it is still there.
 */
abstract class FeedListTask<Params> extends AsyncTask<Params, Void, Integer> {
    public static final int SUCCESS = 0;
    public static final int FAILURE = 1;
    public static final int NO_LOGIN = 2;
    protected BlarApplication app;
    /**
     * The reference is weak, so a rotated or closed FeedList can be collected while the request
     * runs. onPostExecute then does nothing.
     */
    private WeakReference<FeedList> feedList;

    FeedListTask(BlarApplication app, WeakReference<FeedList> feedList) {
        this.app = app;
        this.feedList = feedList;
    }

    /**
     * Sends the request and takes in its reply.
     * @return true iff the service says ok
     */
    protected abstract boolean request(Params... params) throws IOException, JSONException;

    /**
     * Tells the feed list that the request worked.
     */
    protected void done(FeedList view) {
    }

    @Override
    protected Integer doInBackground(Params... params) {
        // No request is sent without a login. The activity is told instead, so it can open the
        // login screen.
        if (!app.verifyLogin()) return NO_LOGIN;
        try {
            // Network and parse failures become FAILURE, so they end in the same toast as a reply
            // that is not ok.
            return request(params) ? SUCCESS : FAILURE;
        } catch (IOException e) {
            return FAILURE;
        } catch (JSONException e) {
            return FAILURE;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        FeedList view = feedList.get();
        if (view == null) return;
        // result is an Integer compared with int constants, so it is unboxed before each
        // comparison.
        if (result == SUCCESS) {
            done(view);
        } else if (result == NO_LOGIN) {
            view.notifyNoLogin();
        } else {
            Notifier.toast("Request error", view);
        }
    }

    protected JSONObject get(String url) throws IOException, JSONException {
        return send(new HttpGet(url));
    }

    protected JSONObject post(String url, List<NameValuePair> params) throws IOException, JSONException {
        HttpPost httpPost = new HttpPost(url);
        // The parameters are sent as a form body, and repeated names such as feed_id are kept in
        // order.
        httpPost.setEntity(new UrlEncodedFormEntity(params));
        return send(httpPost);
    }

    private JSONObject send(HttpUriRequest request) throws IOException, JSONException {
        // localContext sends the session cookies stored at login. The body is decoded as UTF-8 and
        // must be a JSON object, otherwise a JSONException is thrown.
        return new JSONObject(EntityUtils.toString(app.getHttpClient().execute(request, app.localContext).getEntity(), "UTF-8"));
    }

    /**
     * Takes a feed's unread counts from the service's "ps", "nt" and "ng".
     */
    static void setCounts(Feed feed, JSONObject counts) throws JSONException {
        feed.unreadG = counts.getInt("ps");
        feed.unreadY = counts.getInt("nt");
        feed.unreadR = counts.getInt("ng");
    }
}
