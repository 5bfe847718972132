/*
 * Binds FeedItem rows to a layout whose four TextViews are looked up once per inflated row and
 * kept as a ViewHolder tag. Each getView works out the red, yellow and green numbers, either from
 * the feed or summed over the folder's feeds. It then decides which numbers to show from the
 * current intel level, which updateIntelFilter changes without rebuilding the adapter.
 * feedListData supplies the starred count for the Saved row.
 */
package solvovia.Blar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import solvovia.Blar.R;
import solvovia.Blar.data.Feed;
import solvovia.Blar.data.FeedItem;
import solvovia.Blar.data.FeedListData;

import java.util.List;

/**
 * Rows of the feed list: a feed or folder shows its title and unread counts, hiding the counts
 * below the intel filter level; All and Saved show their names; the separator is a thin row.
 */
public class FeedListAdapter extends ArrayAdapter<FeedItem> {
	private String intel;
	private int resource;
	private FeedListData feedListData;

	public static class ViewHolder {
		/**
		 * feedItem is set on every bind, so the tag always names the row's current item, even
		 * after recycling.
		 */
		public FeedItem feedItem;
		TextView title, red, yellow, green;
	}

	public FeedListAdapter(String intel, Context context, int resource, List<FeedItem> items, FeedListData feedListData) {
		super(context, resource, items);
		this.intel = intel;
		this.resource = resource;
		this.feedListData = feedListData;
	}

	public void updateIntelFilter(String intel) {
		this.intel = intel;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its holder as its tag, so only new rows pay for
		// findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.red = (TextView) convertView.findViewById(R.id.unreadR);
			holder.yellow = (TextView) convertView.findViewById(R.id.unreadY);
			holder.green = (TextView) convertView.findViewById(R.id.unreadG);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FeedItem item = getItem(position);
		holder.feedItem = item;
		// Rows other than feeds and folders keep 0 here, and their counts are hidden anyway.
		int red = 0, yellow = 0, green = 0;
		if (item.isFeed) {
			holder.title.setText(item.feed.title);
			red = item.feed.unreadR;
			yellow = item.feed.unreadY;
			green = item.feed.unreadG;
		} else if (item.isFolder) {
			holder.title.setText(item.folder.title);
			// A folder sums its direct feeds only. Feeds with 2/6/2 and 1/0/2 show 3, 6 and 4.
			for (Feed feed : item.folder.feeds) {
				red += feed.unreadR;
				yellow += feed.unreadY;
				green += feed.unreadG;
			}
		} else if (item.isAll) {
			holder.title.setText("All");
		} else if (item.isSaved) {
			holder.title.setText("Saved (" + feedListData.starredCount + ")");
		}
		boolean counts = item.isFeed || item.isFolder;
		holder.title.setVisibility(item.isSeperator ? View.GONE : View.VISIBLE);
		// Each level hides the counts below it. Red shows all three, yellow hides red, and green
		// shows only green. Any other value behaves like red.
		showCount(holder.red, red, counts && !intel.equals("yellow") && !intel.equals("green"));
		showCount(holder.yellow, yellow, counts && !intel.equals("green"));
		showCount(holder.green, green, counts);
		return convertView;
	}

	private void showCount(TextView view, int count, boolean shown) {
		// The text is set even when the view is hidden, so a recycled row never keeps a previous
		// count.
		view.setText(String.valueOf(count));
		view.setVisibility(shown ? View.VISIBLE : View.GONE);
	}
}
