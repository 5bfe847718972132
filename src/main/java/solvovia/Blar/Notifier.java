/*
 * Gives background code one way to show a message: the toast is built and shown by a Runnable
 * posted to the activity's UI thread.
 */
package solvovia.Blar;

import android.app.Activity;
import android.widget.Toast;

public class Notifier {
	/**
	 * Shows a short toast on the activity's UI thread; may be called from any thread.
	 */
	public static void toast(final String message, final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
