package solvovia.Blar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/**
 * Runs the feed-service replacement in stubs/ with a fresh state for each test.
 */
public class Service extends ExternalResource {
	private Process process;

	@Override
	protected void before() throws Exception {
		// Preferences.prefs is cleared so each test starts without a value left by the last one.
		Preferences.prefs = null;
		process = new ProcessBuilder("python3", "stubs/feed_service.py", "target/stub/cert.pem", "target/stub/key.pem")
				.inheritIO().start();
		waitFor(() -> {
			// A successful connect means the stub is listening, and the socket is closed at once.
			try (Socket socket = new Socket("127.0.0.1", 443)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Override
	protected void after() {
		process.destroy();
		try {
			// Waiting for the process to exit frees port 443 before the next test starts another
			// process.
			process.waitFor();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Runs the main looper until the condition holds, for 10 s at most.
	 */
	public static void waitFor(BooleanSupplier condition) {
		// 500 rounds with a 20 ms sleep give the 10 s limit. The condition is checked right after
		// each idle, so a met condition returns without sleeping.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		fail("timed out");
	}

	/**
	 * Saves the data file's user as the remembered pair, as Login does with "remember" ticked.
	 */
	public static void remember(Context context, String password) {
		// Mode 0 is MODE_PRIVATE, and commit writes at once, so the application reads the pair
		// immediately.
		context.getSharedPreferences("BlarPrefs", 0).edit().putString("username", "reader").putString("password", password).commit();
	}
}
