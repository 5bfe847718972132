/*
 * Holds a folder's title and its feeds, with helpers that build request parameters from those
 * feeds and zero their counts once they are marked read.
 */
package solvovia.Blar.data;

import java.io.Serializable;
import java.util.ArrayList;

public class Folder implements Serializable {
	public String title;
	public ArrayList<Feed> feeds = new ArrayList<Feed>();

	public ArrayList<Integer> getFeedIds() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (Feed feed : feeds) {
			ids.add(feed.id);
		}
		return ids;
	}

	/**
	 * @param includeRead false leaves out the feeds with nothing unread
	 * @return the feeds=ID&feeds=ID... string that river_stories takes
	 */
	public String getRequestString(boolean includeRead) {
		StringBuilder request = new StringBuilder();
		for (Feed feed : feeds) {
			if (includeRead || feed.unreadR + feed.unreadY + feed.unreadG > 0) {
				// The separator goes before every entry but the first. Feeds 1 and 0 give
				// feeds=1&feeds=0; with includeRead false and feed 0 empty, the result is feeds=1.
				request.append(request.length() == 0 ? "" : "&").append("feeds=").append(feed.id);
			}
		}
		return request.toString();
	}

	public void markedRead() {
		for (Feed feed : feeds) {
			// These are the same Feed objects that sit in app.feedsByID, so the feed rows show 0
			// as well.
			feed.unreadR = feed.unreadY = feed.unreadG = 0;
		}
	}
}
