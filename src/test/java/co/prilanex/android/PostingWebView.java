/*
 * Replaces Robolectric's WebView shadow so tests can read what the lobby posted. Only the last
 * post's URL and body are kept; nothing is loaded.
 */
package co.prilanex.android;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView, which also keeps what the lobby posted: it renders and sends nothing.
 */
@Implements(WebView.class)
public class PostingWebView extends ShadowWebView {
	public String postedUrl;
	public byte[] postedData;

	@Implementation
	protected void postUrl(String url, byte[] postData) {
		postedUrl = url;
		postedData = postData;
	}
}
