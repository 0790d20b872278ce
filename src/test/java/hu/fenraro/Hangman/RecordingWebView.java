/*
 * Robolectric shadow for WebView, installed by HangmanActivityTest, logging URLs in order so tests
 * can read back a sequence of javascript: calls.
 */
package hu.fenraro.Hangman;

import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every URL given to loadUrl, where ShadowWebView keeps the last one only. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    final List<String> urls = new ArrayList<>();

    @Implementation
    protected void loadUrl(String url, Map<String, String> headers) {
        urls.add(url);
        // Calling super keeps ShadowWebView's own last-URL tracking working.
        super.loadUrl(url, headers);
    }
}
