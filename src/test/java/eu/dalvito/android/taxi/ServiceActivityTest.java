/*
 * Tests of the service detail screen, opened with a service id. They cover the price, contact and
 * validity labels, dialling, the user's own rating and its effect on the global average, the
 * favourites button, and the comment dialog. Ratings and comments load in the background, so
 * checks on them poll with waitFor.
 */
package eu.dalvito.android.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import eu.dalvito.android.taxi.dto.Comment;
import eu.dalvito.android.taxi.dto.Service;
import eu.dalvito.android.taxi.helpers.FavoritesHelper;
import eu.dalvito.android.taxi.helpers.RatingsHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ServiceActivityTest extends AppTestBase {

	@Before
	public void saveDataAndUser() throws Exception {
		saveData("3");
		// Another user rates service 10 at 5 first, so the global rating starts at 5.
		rateOnServer("other", "10", 5);
		// Ratings made later in the tests come from this device id, which acts as a second user.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "me");
	}

	private String text(ServiceActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private float rating(ServiceActivity activity, int id) {
		return ((RatingBar) activity.findViewById(id)).getRating();
	}

	@Test
	public void taxiDetailShowsPricesContactsAndGlobalRating() throws Exception {
		ServiceActivity activity = start(ServiceActivity.class, "10");
		assertEquals("AAA Taxi", text(activity, R.id.txtCompanyName));
		assertEquals("Nástup: 40 Kč", text(activity, R.id.txtGetIn));
		assertEquals("Jízda: 28 Kč/km", text(activity, R.id.txtKilometer));
		assertEquals("Čekání: 6 Kč/min", text(activity, R.id.txtWaiting));
		assertEquals("Platnost: od 1.1.2026", text(activity, R.id.txtValidity));
		assertEquals("+420222333222", text(activity, R.id.txtPhone));
		assertEquals("http://www.aaa-taxi.example", text(activity, R.id.txtWWW));
		// The taxi layout has no minimum view at all.
		assertNull(activity.findViewById(R.id.txtMinimum));
		// The stub holds one rating of 5 and no comments.
		waitFor(() -> rating(activity, R.id.rating) == 5 && text(activity, R.id.lblNumberOfComments).equals("Počet komentářů: 0"));
	}

	@Test
	public void drinkDetailHidesTheMinimumOnlyAtZero() throws Exception {
		ServiceActivity activity = start(ServiceActivity.class, "20");
		// Drink service 20 shows its minimum, while service 21, whose minimum is zero, keeps the
		// view but hides it.
		assertEquals("Minimum: 250 Kč", text(activity, R.id.txtMinimum));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.txtMinimum).getVisibility());
		assertEquals("Čekání: 5 Kč/min", text(activity, R.id.txtWaiting));
		assertEquals(View.INVISIBLE, start(ServiceActivity.class, "21").findViewById(R.id.txtMinimum).getVisibility());
	}

	@Test
	public void callDialsTheCompanysPhone() throws Exception {
		ServiceActivity activity = start(ServiceActivity.class, "10");
		activity.findViewById(R.id.btnCall).performClick();
		// Calling uses ACTION_CALL with a tel: URI built from the company's phone.
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+420222333222", call.getDataString());
	}

	@Test
	public void myRatingIsStoredSentAndAveraged() throws Exception {
		ServiceActivity activity = start(ServiceActivity.class, "10");
		// Passing fromUser as true acts as the user moving the bar to 2.
		activity.onRatingChanged(activity.findViewById(R.id.ratMyRating), 2, true);
		assertEquals(2, RatingsHelper.getMyRatingForServiceLocal(app, DataStore.getInstance().getData(app).findServiceById("10")));
		// The global rating becomes the average of the other user's 5 and this 2, (5 + 2) / 2 =
		// 3.5, and the user's own bar shows 2.
		waitFor(() -> rating(activity, R.id.rating) == 3.5f && rating(activity, R.id.ratMyRating) == 2);
	}

	@Test
	public void favouritesButtonAddsAndRemoves() throws Exception {
		ServiceActivity activity = start(ServiceActivity.class, "10");
		Button button = activity.findViewById(R.id.btnAddtoFavorites);
		// A service that is not yet a favourite offers to add it.
		assertEquals("Přidat do oblíbených", button.getText().toString());
		button.performClick();
		assertEquals("Odebrat z oblíbených", button.getText().toString());
		// Re-reading the favourites from the preferences shows that the addition was saved.
		forgetFavorites();
		assertEquals(1, FavoritesHelper.getServices(app).size());
		button.performClick();
		assertEquals("Přidat do oblíbených", button.getText().toString());
	}

	/**
	 * Opens the comment dialog through the add-comment button and fills in its text and rating
	 * without sending.
	 */
	private Dialog openCommentDialog(ServiceActivity activity, String comment, float rating) {
		activity.findViewById(R.id.btnAddComment).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.txtDialogComment)).setText(comment);
		((RatingBar) dialog.findViewById(R.id.rtnDialogRate)).setRating(rating);
		return dialog;
	}

	@Test
	public void commentIsSentAndListedButAnEmptyOneIsNot() throws Exception {
		ServiceActivity activity = start(ServiceActivity.class, "11");
		Service service = DataStore.getInstance().getData(app).findServiceById("11");
		// A comment made only of spaces is not sent, and no own rating is stored, which reads back
		// as -1.
		openCommentDialog(activity, "   ", 3).findViewById(R.id.btnSend).performClick();
		assertEquals(-1, RatingsHelper.getMyRatingForServiceLocal(app, service));

		openCommentDialog(activity, "Rychlá & levná jízda", 4).findViewById(R.id.btnSend).performClick();
		assertEquals(4, RatingsHelper.getMyRatingForServiceLocal(app, service));
		// The counter changes once the background reload finishes.
		waitFor(() -> text(activity, R.id.lblNumberOfComments).equals("Počet komentářů: 1"));
		assertEquals("Komentář odeslán", ShadowToast.getTextOfLatestToast());
		// The list's first item is the Comment just sent, with its text and rating.
		Comment comment = (Comment) ((ListView) activity.findViewById(R.id.comments_list)).getAdapter().getItem(0);
		assertEquals("Rychlá & levná jízda", comment.getComment());
		assertEquals(4, comment.getRating());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void commentRowsFitTheirBoxOnADenseScreen() throws Exception {
		Service city = DataStore.getInstance().getData(app).findServiceById("11");
		RatingsHelper.publishComment(app, city, "Pozdě", 1);
		RatingsHelper.publishComment(app, city, "Včas", 5);
		ServiceActivity activity = start(ServiceActivity.class, "11");
		ListView list = activity.findViewById(R.id.comments_list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		// The extra idle lets the list lay out its rows after the adapter has filled.
		idle();
		assertEquals(2, list.getChildCount());
		assertTrue(list.getChildAt(1).getBottom() <= list.getHeight());
	}

	@Test
	public void commentDialogCancelCloses() throws Exception {
		ServiceActivity activity = start(ServiceActivity.class, "11");
		Dialog dialog = openCommentDialog(activity, "x", 1);
		dialog.findViewById(R.id.btnCancel).performClick();
		assertFalse(dialog.isShowing());
	}
}
