/*
 * Holds the built feed list, its three fixed rows, which are reused on every fetch, and the
 * starred count.
 */
package solvovia.Blar.data;

import java.io.Serializable;
import java.util.ArrayList;

public class FeedListData implements Serializable {
	public ArrayList<FeedItem> list;
	public FeedItem all, saved, seperator;
	public int starredCount;
}
