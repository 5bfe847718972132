/*
 * One loaded story: text fields for display, readStatus 1 once it is read, and isSaved for the
 * save menu.
 */
package solvovia.Blar.data;

import java.io.Serializable;

public class Story implements Serializable {
	public String id, title, content, permalink, author, date;
	public int feedId, readStatus, score;
	public boolean isSaved;
}
