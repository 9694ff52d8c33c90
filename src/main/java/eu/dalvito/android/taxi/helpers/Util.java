/*
 * Static helpers. copyStreamToStream pumps bytes in 1 KB chunks until read returns -1 and leaves
 * both streams open. formatDate renders a Date as day.month.year with 24-hour time.
 */
package eu.dalvito.android.taxi.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {
	
	public static void copyStreamToStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[1024];
		int len;
		while ((len = is.read(buffer)) != -1) {
			os.write(buffer, 0, len);
		}
	}
	
	public static String formatDate(Date date) {
		return new SimpleDateFormat("d.M.yyyy HH:mm").format(date);
	}
	
}
