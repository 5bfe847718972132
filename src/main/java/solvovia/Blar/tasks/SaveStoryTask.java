/*
 * Toggles a story's starred state on the server off the main thread and reports the outcome there.
 * doInBackground reads only the first story passed, picks the star or unstar endpoint, posts its
 * story and feed ids, and turns the JSON reply into one of three result codes. onPostExecute maps
 * that code to a toast and, when the story screen still exists, refreshes it or hands it the
 * missing-login case. isSaving is written in the background step and read after it, relying on
 * AsyncTask running onPostExecute later.
 */
package solvovia.Blar.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import solvovia.Blar.BlarApplication;
import solvovia.Blar.activities.OneStory;
import solvovia.Blar.data.Story;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Codes passed from doInBackground to onPostExecute; any value other than SUCCESS or FAILURE takes
 * the no-login branch.
 */
public class SaveStoryTask extends AsyncTask<Story, Void, Integer> {
    public static final int SUCCESS = 0;
    public static final int FAILURE = 1;
    public static final int NO_LOGIN = 2;
    private Context context;
    /**
     * Held weakly so the task does not keep the screen alive, so it may be cleared before results
     * arrive.
     */
    private WeakReference<OneStory> storyView;
    private boolean isSaving;
    private BlarApplication app;

    public SaveStoryTask(BlarApplication app, WeakReference<OneStory> storyView) {
        // Toasts use the application context, so they still show after the screen is gone.
        context = app.getApplicationContext();
        this.storyView = storyView;
        this.app = app;
    }

    @Override
    protected Integer doInBackground(Story... params) {
        // The request direction is the inverse of the current state, and onPostExecute reads it to
        // pick its message, also when there is no login.
        isSaving = !params[0].isSaved;
        if(!app.verifyLogin()) return NO_LOGIN;
        HttpPost httpPost = new HttpPost(isSaving ? "https://www.newsblur.com/reader/mark_story_as_starred" :
                "https://www.newsblur.com/reader/mark_story_as_unstarred");
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("story_id", params[0].id));
            nameValuePairs.add(new BasicNameValuePair("feed_id", String.valueOf(params[0].feedId)));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = app.getHttpClient().execute(httpPost, app.localContext);
            String rString = EntityUtils.toString(response.getEntity());
            try {
                JSONObject result = new JSONObject(rString);
                // A missing "result" key throws JSONException and so yields FAILURE.
                if(result.getString("result").contains("ok")) {
                    // The local flag changes only after the server confirms, so a failure leaves
                    // it as it was.
                    params[0].isSaved = isSaving;
                    return SUCCESS;
                }
                else {
                    return FAILURE;
                }
            } catch (JSONException e) {
                return FAILURE;
            }
        } catch (ClientProtocolException e) {
            return FAILURE;
        } catch (IOException e) {
            return FAILURE;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        if(result == SUCCESS) {
            Toast.makeText(context, isSaving ? "Story saved" : "Story unsaved",
                    Toast.LENGTH_SHORT).show();
            OneStory view = storyView.get();
            if (view != null)
                view.updateStarredStatus();
        }
        else if(result == FAILURE) {
            Toast.makeText(context, isSaving ? "Saving failed" : "Unsaving failed",
                    Toast.LENGTH_SHORT).show();
        }
        else {
            OneStory view = storyView.get();
            // With no screen left to prompt for login, the user just sees the failure message.
            if(view == null) {
                Toast.makeText(context, isSaving ? "Saving failed" : "Unsaving failed",
                        Toast.LENGTH_SHORT).show();
            }
            else {
                view.notifyNoLogin();
            }

        }
    }
}
