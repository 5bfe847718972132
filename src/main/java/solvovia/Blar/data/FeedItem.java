/*
 * FetchFeedsTask sets one flag per item, fills feed only for feed rows and fills folder only for
 * folder rows.
 */
package solvovia.Blar.data;

import java.io.Serializable;

/**
 * One row of the feed list: All, Saved, the separator, a folder or a feed.
 */
public class FeedItem implements Serializable {
	public boolean isAll, isSaved, isSeperator, isFeed, isFolder;
	public Feed feed;
	public Folder folder;
}
