/*
 * doInBackground builds a new thread-safe client and puts a fresh cookie store and context on the
 * application. It posts the credentials and hands the client to the application only when the
 * reply says authenticated. onPostExecute reports to the Login screen when there is one. Otherwise
 * success starts the mark-read batch, and failure goes to the activity held weakly in
 * app.needsLogin. message starts as a generic text and is replaced by the service's first error.
 */
package solvovia.Blar.tasks;

import android.os.AsyncTask;

import solvovia.Blar.BlarApplication;
import solvovia.Blar.Notifier;
import solvovia.Blar.activities.Login;
import solvovia.Blar.activities.NeedsLogin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in with (username, password); the result LOGGED_IN is the one that BlarApplication reads
 * as success. With no Login screen (the application started it) a failure is handed to the
 * application's needsLogin activity.
 */
public class LoginTask extends AsyncTask<String, Void, Integer> {
    public static final int FAILURE = 1;
    public static final int LOGGED_IN = 2;
    private BlarApplication app;
    private Login login;
    private String message = "Login error";

    public LoginTask(BlarApplication app, Login login) {
        this.app = app;
        this.login = login;
    }

    @Override
    protected Integer doInBackground(String... params) {
        // One client serves the tasks, the story loading and the mark-read flushes at once.
        DefaultHttpClient plain = new DefaultHttpClient();
        // The new client copies the plain client's parameters and scheme registry; only the
        // connection manager differs.
        DefaultHttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager(plain.getParams(),
                plain.getConnectionManager().getSchemeRegistry()), plain.getParams());
        // The store and context are replaced before the request, so the new session cookie lands
        // where FeedListTask.send reads it. They are replaced even when the login fails.
        app.cookieStore = new BasicCookieStore();
        app.localContext = new BasicHttpContext();
        app.localContext.setAttribute(ClientContext.COOKIE_STORE, app.cookieStore);
        HttpPost httpPost = new HttpPost("https://www.newsblur.com/api/login");
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("username", params[0]));
            nameValuePairs.add(new BasicNameValuePair("password", params[1]));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            JSONObject result = new JSONObject(EntityUtils.toString(client.execute(httpPost, app.localContext).getEntity()));
            // optBoolean gives false when authenticated is absent, so any other reply falls
            // through to the error text.
            if (result.optBoolean("authenticated")) {
                app.setHttpClient(client);
                return LOGGED_IN;
            }
            // If errors is missing or empty, the JSONException leaves message as Login error.
            message = result.getJSONArray("errors").getString(0);
        } catch (IOException e) {
        } catch (JSONException e) {
        }
        // Both kinds of error end as FAILURE, with message as it stands at that point.
        return FAILURE;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // A Login screen gets the result directly. On success it proceeds; on failure it shows the
        // message and returns to the form.
        if (login != null) {
            if (result == LOGGED_IN) {
                login.successfulLogin();
            } else {
                Notifier.toast(message, login);
                login.goBackToLoginView();
            }
        } else if (result == LOGGED_IN) {
            app.startMarkRead();
        } else {
            // If needsLogin is unset or its activity is gone, the failure is dropped without any
            // notice.
            NeedsLogin view = app.needsLogin == null ? null : app.needsLogin.get();
            if (view != null) {
                view.notifyNoLogin();
            }
        }
    }
}
