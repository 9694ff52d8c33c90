/*
 * Callback contract through which a web client reports page loads and commands.
 */
package eu.dalvito.android.taxi.net;

public interface IWebClientListener {
	void pageFinished(String url, boolean loadResult);
	void commandReceived(String command);
}
