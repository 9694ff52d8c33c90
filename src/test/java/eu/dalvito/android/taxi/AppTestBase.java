package eu.dalvito.android.taxi;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import eu.dalvito.android.taxi.helpers.FavoritesHelper;
import eu.dalvito.android.taxi.helpers.RatingsHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;

/** Starts the stub servers for each test and resets the app's static state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected StubServers stubs;
	protected Application app;

	@Before
	public void setUp() throws Exception {
		stubs = StubServers.start();
		app = RuntimeEnvironment.getApplication();
		GlobalSettings.setSelectedServiceType(GlobalSettings.SERVICE_TYPE_TAXI);
		forgetFavorites();
	}

	@After
	public void tearDown() {
		stubs.stop();
	}

	/** As after a restart: FavoritesHelper loads its list from the preferences again. */
	protected void forgetFavorites() throws Exception {
		Field inited = FavoritesHelper.class.getDeclaredField("inited");
		inited.setAccessible(true);
		inited.set(null, false);
	}

	/** Saves stubs/data.xml as the app's data of the given version and loads it as Main does. */
	protected void saveData(String version) throws Exception {
		Files.copy(Paths.get("stubs/data.xml"), new File(app.getFilesDir(), "data.dat").toPath(), REPLACE_EXISTING);
		Files.write(new File(app.getFilesDir(), "data.version").toPath(), version.getBytes());
		DataStore.loadData(app);
	}

	/** A rating sent to the ratings server by the app on the given user's device. */
	protected void rateOnServer(String user, String serviceId, int rating) {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, user);
		RatingsHelper.setMyRatingForServiceRemote(app, DataStore.getInstance().getData(app).findServiceById(serviceId), rating);
	}

	/** Runs the main looper until the condition holds, while the app's background threads work. */
	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected <T extends Activity> T start(Class<T> activity, String extra) {
		Intent intent = new Intent(app, activity);
		if (extra != null)
			intent.putExtra("locationid", extra);
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	protected String nextStarted(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}
}
