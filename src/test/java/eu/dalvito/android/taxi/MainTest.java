/*
 * Tests of Main, which compares the saved data version with the one the data server reports.
 * Depending on the result, it either asks before downloading or goes straight to the locations
 * screen. The helpers poll the main looper because the check and the download finish after the
 * activity is created.
 */
package eu.dalvito.android.taxi;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainTest extends AppTestBase {

	private Main main;

	private AlertDialog startMain() throws Exception {
		// Clears any dialog from an earlier start in the same test, so that a stale dialog is not
		// taken for the new one.
		ShadowAlertDialog.reset();
		main = start(Main.class, null);
		// Main either shows a dialog or finishes and starts the locations screen; in the second
		// case, null is returned.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null || main.isFinishing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void assertLocationsStarted() throws Exception {
		waitFor(main::isFinishing);
		assertEquals(LocationsActivity.class.getName(), nextStarted(main));
	}

	private String savedVersion() throws Exception {
		return new String(Files.readAllBytes(new File(app.getFilesDir(), "data.version").toPath())).trim();
	}

	@Test
	public void firstStartDownloadsTheDataAndOpensTheLocations() throws Exception {
		AlertDialog dialog = startMain();
		assertEquals("Žádná data", shadowOf(dialog).getTitle().toString());
		dialog.getButton(BUTTON_POSITIVE).performClick();
		assertLocationsStarted();
		// The stub server offers version 3, which is saved beside the data.
		assertEquals("3", savedVersion());
		assertEquals("3", DataStore.getInstance().getData(app).getVersion());
		assertEquals(4, DataStore.getInstance().getData(app).getLocations().size());
	}

	@Test
	public void firstStartCancelClosesTheApp() throws Exception {
		startMain().getButton(BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
		assertNull(nextStarted(main));
	}

	@Test
	public void newerDataOnTheServerIsOfferedAndDownloadOrCancelStarts() throws Exception {
		saveData("1");
		AlertDialog dialog = startMain();
		assertEquals("Nová data", shadowOf(dialog).getTitle().toString());
		// Declining the newer data still starts the app on the version 1 data already saved.
		dialog.getButton(BUTTON_NEGATIVE).performClick();
		assertLocationsStarted();
		assertEquals("1", savedVersion());

		// A second start offers the update again, and accepting it replaces the data with version
		// 3.
		startMain().getButton(BUTTON_POSITIVE).performClick();
		assertLocationsStarted();
		assertEquals("3", savedVersion());
	}

	@Test
	public void sameVersionOrUnreachableServerStartsStraightAway() throws Exception {
		saveData("3");
		assertNull(startMain());
		assertLocationsStarted();

		// With the stubs stopped, the version check fails and the saved data is used without
		// asking.
		stubs.stop();
		assertNull(startMain());
		assertLocationsStarted();
	}

	@Test
	public void aDataServerThatAnswersLateDoesNotHoldUpTheStart() throws Exception {
		saveData("3");
		stubs.stop();
		// Listens on local port 80, which the stopped stubs have freed. The app's version request
		// arrives here, so the test decides when the answer comes.
		try (ServerSocket late = new ServerSocket()) {
			late.setReuseAddress(true);
			late.bind(new InetSocketAddress("127.0.0.1", 80));
			main = start(Main.class, null);
			// The screen is already up while the request is still unanswered.
			assertFalse(main.isFinishing());
			// only now, with the screen up, the server answers that version 4 is out
			try (Socket request = late.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream()));
				while (!in.readLine().isEmpty());
				// A minimal HTTP/1.0 reply whose one-byte body reports version 4, newer than the
				// saved 3.
				request.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 1\r\n\r\n4".getBytes());
				waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			}
		}
		assertEquals("Nová data", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void failedDownloadSaysSoAndClosesWithoutData() throws Exception {
		stubs.stop();
		AlertDialog noData = startMain();
		noData.getButton(BUTTON_POSITIVE).performClick();
		// Waits for the failure message to replace the first dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != noData);
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Data se nepodařilo stáhnout.", shadowOf(failed).getMessage().toString());
		// A failed download leaves no data file behind.
		assertFalse(new File(app.getFilesDir(), "data.dat").exists());
		failed.getButton(BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(main.isFinishing());
		assertNull(nextStarted(main));
	}
}
