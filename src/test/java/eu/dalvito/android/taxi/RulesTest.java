/*
 * Checks the data model and helpers directly, without screens, on stub data saved as version 3. It
 * covers parsing and cross-links of the data file, the price and distance arithmetic, and how
 * RatingsHelper reads ratings and comments back from the stub ratings server.
 */
package eu.dalvito.android.taxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.dalvito.android.taxi.dto.Comment;
import eu.dalvito.android.taxi.dto.Data;
import eu.dalvito.android.taxi.dto.Location;
import eu.dalvito.android.taxi.dto.Service;
import eu.dalvito.android.taxi.helpers.RatingsHelper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The rules that the screens rest on: the data file, prices, distances and the ratings server's formats. */
public class RulesTest extends AppTestBase {

	private Data data;

	@Before
	public void saveData() throws Exception {
		saveData("3");
		data = DataStore.getInstance().getData(app);
	}

	private List<String> ids(List<Service> services) {
		List<String> result = new ArrayList<String>();
		for (Service service : services)
			result.add(service.getId());
		return result;
	}

	@Test
	public void dataFileLinksServicesCompaniesAndLocationsBothWays() {
		Service profi = data.findServiceById("12");
		assertEquals("Profi Taxi", profi.getCompany().getName());
		assertEquals("49;25;5", profi.getParams());
		assertEquals("od 1.6.2026", profi.getValidity());
		assertEquals(3, profi.getLocations().size());
		Location brno = data.findLocationByName("Brno");
		// Brno's services come back in id order: taxis 10 and 12, then drink services 20 and 21.
		assertEquals(List.of("10", "12", "20", "21"), ids(brno.getSerivces()));
		// The lookup by location returns the same list as the location's own field.
		assertEquals(brno.getSerivces(), data.findServicesByLocation(brno));
		// XML cut off inside an element is rejected with false.
		assertFalse(DataStore.getInstance().setDataXML(new ByteArrayInputStream("<data version=\"1\"><location".getBytes())));
	}

	@Test
	public void textThatTheParserDeliversInPiecesIsKeptWhole() {
		// An entity inside text can make a parser hand that text over in several chunks; the
		// expected value shows they are joined and unescaped.
		assertTrue(DataStore.getInstance().setDataXML(new ByteArrayInputStream(("<data version=\"4\"><company name=\"A\"><service id=\"1\" type=\"t\">"
				+ "<params>40;28;6</params><validity>od 1.1.2026 &amp; dále</validity></service></company></data>").getBytes())));
		assertEquals("od 1.1.2026 & dále", DataStore.getInstance().getData(app).findServiceById("1").getValidity());
	}

	@Test
	public void priceForADistanceIsGetInPlusPerKmAndADrinksMinimumAtLeast() {
		// Service 10 has params 40;28;6, so 40 + 28 x 5 = 180.
		assertEquals(180, data.findServiceById("10").getPriceByDistance(5), 0.001);
		// For drink service 20, the minimum of 250 applies at 5 km, while at 15 km the distance
		// price of 300 is above it.
		assertEquals(250, data.findServiceById("20").getPriceByDistance(5), 0.001);
		assertEquals(300, data.findServiceById("20").getPriceByDistance(15), 0.001);
		// Service 21's minimum is zero, so only the distance price counts.
		assertEquals(175, data.findServiceById("21").getPriceByDistance(5), 0.001);
	}

	@Test
	public void distanceIsGreatCircleKilometres() {
		Location praha = data.findLocationByName("Praha");
		// Praha to Brno is about 185 km, checked to within 1 km.
		assertEquals(185, praha.computeDistance(data.findLocationByName("Brno")), 1);
		assertEquals(0, praha.computeDistance(praha), 0.001);
	}

	@Test
	public void globalRatingsAverageUsersLatestRatingsAndUnratedAreZero() {
		Service aaa = data.findServiceById("10");
		rateOnServer("a", "10", 1);
		rateOnServer("a", "10", 4);
		// User a's later rating of 4 replaces their 1, and user b rated 1, so the average is (4 +
		// 1) / 2 = 2.5. Service 11 has no ratings and gets 0.
		rateOnServer("b", "10", 1);
		List<Service> services = List.of(aaa, data.findServiceById("11"));
		assertArrayEquals(new double[] { 2.5, 0 }, RatingsHelper.getServicesGlobalRatings(app, services), 0.001);
		// The call also stores the average on the Service object.
		assertEquals(2.5, aaa.getRating(), 0.001);
	}

	@Test
	public void commentsComeBackInOrderWithAuthorRatingAndDate() {
		Service city = data.findServiceById("11");
		long before = System.currentTimeMillis();
		assertTrue(RatingsHelper.publishComment(app, city, "Dobrý řidič & čisté auto", 5));
		assertTrue(RatingsHelper.publishComment(app, city, "Pozdě", 1));
		List<Comment> comments = RatingsHelper.getServiceComments(app, city);
		assertEquals(2, comments.size());
		assertEquals("anonym", comments.get(0).getAuthor());
		assertEquals("Dobrý řidič & čisté auto", comments.get(0).getComment());
		assertEquals(5, comments.get(0).getRating());
		// The stored date is no earlier than the moment taken before posting.
		assertTrue(comments.get(0).getDate().getTime() >= before);
		assertEquals("Pozdě", comments.get(1).getComment());
		// A service with no comments gives an empty list.
		assertEquals(0, RatingsHelper.getServiceComments(app, data.findServiceById("10")).size());
	}
}
