/*
 * Stores the user's own rating per service in preferences and talks to the ratings server through
 * NetworkDataLoader to save ratings, fetch global ratings, and post or list comments. Failed
 * requests surface as null pages, which become false, zero ratings or empty lists.
 */
package eu.dalvito.android.taxi.helpers;

import android.content.Context;

import eu.dalvito.android.taxi.Main;
import eu.dalvito.android.taxi.dto.Comment;
import eu.dalvito.android.taxi.dto.Service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class RatingsHelper {

	public static int getMyRatingForServiceLocal(Context context, Service s) {
		// The key is "myrating." plus the service id; -1 comes back when nothing was stored.
		String value = PreferencesHelper.getProperty(context, "myrating." + s.getId(), "-1");
		return Integer.parseInt(value);
	}
	
	public static void setMyRatingForServiceLocal(Context context, Service service, int rating) {
		PreferencesHelper.setProperty(context, "myrating." + service.getId(), ""+rating);
	}
	
	public static void setMyRatingForServiceRemote(Context context, Service service, int rating) {
		NetworkDataLoader.getPage("http://www.taxi-ratings.example/android/taxi/taxi.jsp?action=save_rating&auid=" + Main.getUID(context) + "&service_id=" + service.getId() + "&rating=" + rating, "UTF-8", null);
	}
	
	// The server answers in properties format: serviceId=rating
	public static double[] getServicesGlobalRatings(Context context, List<Service> services) {
		// Entries stay 0 when the request fails, because the array is returned unfilled.
		double[] result = new double[services.size()];
		StringBuffer sb = new StringBuffer();
		for (Service service : services) {
			// Ids are joined with a trailing comma, for example "3,7,", and sent as one service_id
			// parameter.
			sb.append(service.getId() + ",");
		}
		String page = NetworkDataLoader.getPage(
				"http://www.taxi-ratings.example/android/taxi/taxi.jsp?action=get_ratings" +
				"&service_id=" + sb.toString(), "UTF-8", null);
		if (page!=null) {
			Properties p = new Properties();
			try {
				// A load error is only logged; every lookup then falls back to "0" below.
				p.load(new ByteArrayInputStream(page.getBytes()));
			} catch (IOException e) {
				e.printStackTrace();
			}
			int i = 0;
			for (Service service : services) {
				double rating;
				try {
					// A missing or unparsable value gives 0. The rating is also written into the
					// Service, and result follows input order, so ratings for services [a, b] land
					// at indexes 0 and 1.
					rating = Double.parseDouble(p.getProperty(service.getId(), "0"));
				} catch (NumberFormatException e) {
					rating = 0;
				}
				service.setRating(rating);
				result[i++] = rating;
			}
		}
		return result;
	}
	
	public static double getServiceGlobalRating(Context context, Service s) {
		ArrayList<Service> list = new ArrayList<Service>();
		list.add(s);
		// Wraps the service in a one-element list so index 0 holds its rating, or 0 on failure.
		return getServicesGlobalRatings(context, list)[0];
	}

	public static boolean publishComment(Context context, Service s, String comment, int rating) {
		String author = "anonym";
		String result = NetworkDataLoader.getPage(
				"http://www.taxi-ratings.example/android/taxi/taxi.jsp?action=add_comment" + 
				"&auid=" + Main.getUID(context) +
				"&service_id=" + s.getId() + 
				"&rating=" + rating + 
				"&author=" + URLEncoder.encode(author) + 
				"&comment=" + URLEncoder.encode(comment), "UTF-8", null);
		// Any non-null page counts as success, whatever its content.
		return result!=null;
	}
	
	// Records are separated by '~', fields (author, rating, created, comment) by '`'
	public static List<Comment> getServiceComments(Context context, Service s) {
		List<Comment> result = new ArrayList<Comment>();
		String page = NetworkDataLoader.getPage("http://www.taxi-ratings.example/android/taxi/taxi.jsp?action=get_comments&service_id=" + s.getId(), "UTF-8", null);
		if (page!=null) {
			StringTokenizer st = new StringTokenizer(page, "~");
			while (st.hasMoreTokens()) {
				String record = st.nextToken().trim();
				if (!record.equals("")) {
					StringTokenizer st2 = new StringTokenizer(record, "`");
					// Records with fewer than four fields are skipped; fields after the fourth are
					// ignored.
					if (st2.countTokens() < 4)
						continue;
					try {
						String author = st2.nextToken();
						// The rating may arrive as a decimal such as "4.0" and is truncated to an
						// int; created is read as epoch milliseconds.
						int rating = (int) Double.parseDouble(st2.nextToken());
						Date created = new Date(Long.parseLong(st2.nextToken()));
						String comment = st2.nextToken();
						result.add(new Comment(author, created, comment, rating));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}
	
}
