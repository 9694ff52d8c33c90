/*
 * Fetches HTTP GET responses into memory with the Apache HttpClient and offers them as bytes, a
 * decoded string, a stream or a gunzipped stream. Every variant goes through getPageBytes, which
 * builds a new client per call and returns null on a non-200 status or an I/O error. Callers treat
 * null as failure. sendFeedback builds a query string from its arguments and reports whether any
 * page came back.
 */
package eu.dalvito.android.taxi.helpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NetworkDataLoader {
	
	public static byte[] getPageBytes(String url, String encoding, Hashtable<String, String> header) {
		HttpParams httpParameters = new BasicHttpParams();
		// Timeouts are in milliseconds: 3000 to establish the connection and 5000 of silence while
		// waiting for data.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
		HttpConnectionParams.setSoTimeout(httpParameters, 5000);
		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpGet httpget = new HttpGet(url);
		// Each header entry becomes one request header; a null table adds none.
		if (header != null) {
			Enumeration<String> keys = header.keys();
			while (keys.hasMoreElements()) {
				String name = keys.nextElement();
				String value = header.get(name);
				httpget.addHeader(name, value);
			}
		}
		try {
			HttpResponse response = client.execute(httpget);
			StatusLine status = response.getStatusLine();
			int statusCode = status.getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				// Copies the body in 1024-byte chunks until read returns -1 at end of stream.
				do {
					len = is.read(buffer);
					if (len != -1)
						bos.write(buffer, 0, len);
				} while (len != -1);
				is.close();
				return bos.toByteArray();
			} else {
				System.err.println("Method failed: " + status);
			}
		} catch (IOException e) {
			System.err.println("Fatal transport error: " + e.getMessage());
			e.printStackTrace();
		} finally {
			// releases the connection, also after an error or a non-OK answer
			client.getConnectionManager().shutdown();
		}
		return null;
	}
	
	public static String getPage(String url, String encoding, Hashtable<String, String> header) {
		byte[] result = getPageBytes(url, encoding, header);
		if (result!=null) {
			try {
				// An encoding name the platform doesn't know throws here; the exception is logged
				// and the method returns null.
				return new String(result, encoding);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static InputStream getPageInputStream(String url, String encoding, Hashtable<String, String> header) {
		byte[] result = getPageBytes(url, encoding, header);
		return result==null ? null : new ByteArrayInputStream(result);
	}

	public static boolean sendFeedback(String subject, String from, String message) {
		if (message==null)
			message = "";
		if (from==null)
			from = "";
		StringBuffer url = new StringBuffer();
		url.append("http://www.taxi-ratings.example/android/taxi/feedback.jsp?");
		if (subject==null)
			subject = "";
		// URLEncoder.encode turns spaces into '+' and escapes characters such as '&' and '=', so
		// free text can't split the query into extra parameters.
		url.append("subject=" + URLEncoder.encode(subject));
		url.append("&contact=" + URLEncoder.encode(from));
		url.append("&message=" + URLEncoder.encode(message));
		if (getPage(url.toString(), "UTF-8", null)==null)
			return false;
		return true;
	}

	public static InputStream getPageInputStreamGZIP(String url, String encoding, Hashtable<String, String> header) {
		byte[] result = getPageBytes(url, encoding, header);
		if (result!=null) {
			try {
				// The GZIPInputStream constructor reads the gzip header at once, so a body that
				// isn't gzip data fails here and returns null.
				return new GZIPInputStream(new ByteArrayInputStream(result));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
