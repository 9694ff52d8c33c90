/*
 * Routes a WebView's load and navigation events to a listener given with the parent activity.
 * Resource loads are recorded per URL and read back when a page finishes. Link URLs take one of
 * three paths: action-scheme URLs become listener commands, web-host URLs stay in the WebView, and
 * any other URL opens through an external view intent.
 */
package eu.dalvito.android.taxi.net;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Hashtable;

public class MyWebCient extends WebViewClient {


	/**
	 * Maps each loaded resource URL to a flag; only true is ever stored.
	 */
	private Hashtable<String, Boolean> loadResult=new Hashtable<String, Boolean>(); 

	private  Activity parentActivity;
	
	public MyWebCient(Activity parentActivity,IWebClientListener listener) {
		super();
		this.parentActivity=parentActivity;
		this.listener=listener;
	}

	private IWebClientListener listener;

	@Override
	/**
	 * Ressource wird geladen; die URL wird als geladen vermerkt.
	 */
	public void onLoadResource(WebView view, String url) {
	    loadResult.put(url, Boolean.valueOf(true));
		super.onLoadResource(view, url);
	}

	@Override
	/**
	 * Laden des Dokuments fertig.
	 */
	public void onPageFinished(WebView view, String url) {
		System.out.println("----ONPAGEFINISHED");
		// Stored flags and the fallback for an absent URL are both true, so the listener always
		// receives true.
		if(loadResult.get(url) != null) {
			boolean res = loadResult.get(url).booleanValue();
			listener.pageFinished(url, res);
		}
		else {
			listener.pageFinished(url, true);
		}
	    
		super.onPageFinished(view, url);
	}
	
	

	@Override
	/**
	 * Laden des Dokuments beginnt
	 */
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		System.out.println("----ONPAGESTARTED");
		super.onPageStarted(view, url, favicon);

	}

	@Override
	/**
	 * Callback, um das Laden von URLs innerhalb der WebView zu überschreiben
	 */
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		System.out.println("----SHOULD: ");
		boolean res;
		if (url.startsWith("action://")) {
			listener.commandReceived(url.substring("action://".length()));
			res = true;
		} else if (url.contains("webhost.example")) {
			res = super.shouldOverrideUrlLoading(view, url);
		} else {
			Uri uri = Uri.parse(url);
			// Returning true after handing the URL to another app keeps the WebView on its current
			// page.
			parentActivity.startActivity( new Intent(Intent.ACTION_VIEW, uri));
			res = true;
		}
		return res;
	}
}
