/*
 * Holds one feed's id, its title and three unread counts. FeedListTask.setCounts fills the counts
 * from the service, and they are set to zero when the feed is marked read.
 */
package solvovia.Blar.data;

import android.content.Context;

import java.io.Serializable;

public class Feed implements Serializable {
	public int id;
	public String title;
	public int unreadR, unreadY, unreadG;

	/**
	 * The unread count at the "intel" level kept in BlarPrefs: red counts every score, yellow
	 * neutral and positive ones, green positive ones only.
	 */
	public int unreadCountAccountingForFilterLevel(Context c) {
		// A missing value, or any value other than green or yellow, counts as red. With counts
		// 1/2/4 the three levels give 7, 6 and 4.
		String intel = c.getSharedPreferences("BlarPrefs", Context.MODE_PRIVATE).getString("intel", "red");
		if (intel.equals("green")) {
			return unreadG;
		} else if (intel.equals("yellow")) {
			return unreadY + unreadG;
		}
		return unreadR + unreadY + unreadG;
	}
}
