package solvovia.Blar.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import solvovia.Blar.R;
import solvovia.Blar.Service;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Rule
	public Service service = new Service();

	@Test
	public void rightPairOpensFeedList() {
		Login login = Robolectric.setupActivity(Login.class);
		login.username.setText("reader");
		login.password.setText("secret");
		login.login.performClick();
		Service.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(FeedList.class.getName(), next.getComponent().getClassName());
	}
}
