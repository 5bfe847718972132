/*
 * Wraps a list of stories. The four factories build identical objects from the list they are
 * given, and the private constructor makes them the only way to create one.
 */
package solvovia.Blar.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The loaded stories of one view: everything, a folder, the saved stories or a feed.
 */
public class Stories implements Serializable {
	public ArrayList<Story> stories;

	private Stories(ArrayList<Story> stories) {
		// The list is stored, not copied, so later changes by the caller show here.
		this.stories = stories;
	}

	public static Stories makeAllStories(ArrayList<Story> stories) {
		return new Stories(stories);
	}

	public static Stories makeFolderStories(ArrayList<Story> stories) {
		return new Stories(stories);
	}

	public static Stories makeSavedStories(ArrayList<Story> stories) {
		return new Stories(stories);
	}

	public static Stories makeFeedStories(ArrayList<Story> stories) {
		return new Stories(stories);
	}
}
