/*
 * Robolectric tests of the feedback screen against the stub servers. Sending posts one message to
 * the stub, shows a toast and closes the screen. Cancelling closes the screen without posting
 * anything.
 */
package eu.dalvito.android.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FeedbackActivityTest extends AppTestBase {

	@Test
	public void sendDeliversSubjectContactMessageAndDeviceThenCloses() throws Exception {
		// Fixes the Android ID so that the end of the device line can be checked exactly.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		FeedbackActivity activity = start(FeedbackActivity.class, null);
		((EditText) activity.findViewById(R.id.edtFrom)).setText("jana@example.cz");
		((EditText) activity.findViewById(R.id.edtMessage)).setText("Chybí Kladno & okolí");
		activity.findViewById(R.id.btnSend).performClick();

		assertEquals(1, stubs.feedback.size());
		// Fields are separated by newlines. The message holds an ampersand and non-ASCII letters,
		// so this also checks that they reach the server unaltered.
		assertTrue(stubs.feedback.get(0).startsWith("Taxikar\njana@example.cz\nChybí Kladno & okolí\nDevice: "));
		assertTrue(stubs.feedback.get(0).endsWith(";device-1"));
		assertEquals("Odesláno", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelClosesWithoutSending() throws Exception {
		FeedbackActivity activity = start(FeedbackActivity.class, null);
		activity.findViewById(R.id.btnCancel).performClick();
		assertTrue(activity.isFinishing());
		assertTrue(stubs.feedback.isEmpty());
	}
}
