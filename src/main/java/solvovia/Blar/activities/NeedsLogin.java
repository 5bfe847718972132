/*
 * Callback for screens that must react when no login exists.
 */
package solvovia.Blar.activities;

public interface NeedsLogin {
	public void notifyNoLogin();
}
