/*
 * Runnable that, once posted to the owner's main-thread handler, creates the owner's WebView and
 * loads a URL with the given headers. It tests every resource URL against two fixed pattern lists
 * from UrlPatterns, and the first hit becomes owner.match and releases the owner's latch. No page
 * script is scheduled and no request is intercepted, so matched resources still load.
 */
package app.eldabex;

import android.text.TextUtils;
import android.webkit.WebView;

import app.config.AppInfo;
import app.config.UrlPatterns;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiPatternLoadTask implements Runnable {
    public final String url;
    public final HtmlFetcher owner;
    public final Map headers;

    public MultiPatternLoadTask(HtmlFetcher owner, Map headers, String url) {
        this.owner = owner;
        this.headers = headers;
        this.url = url;
    }

    public void run() {
        // Must run on the main thread because it builds a WebView; it also replaces any WebView
        // the owner already holds.
        this.owner.webView = new WebView(this.owner.context);
        this.owner.userAgent = (String)this.headers.get("User-Agent");
        if (this.owner.userAgent == null) {
            this.owner.userAgent = AppInfo.defaultUserAgent();
        }

        this.owner.webView.getSettings().setUserAgentString(this.owner.userAgent);
        this.owner.webView.getSettings().setJavaScriptEnabled(true);
        this.owner.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.owner.webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        this.owner.webView.getSettings().setAllowFileAccessFromFileURLs(false);
        this.owner.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        this.owner.webView.setWebChromeClient(this.owner.chromeClient);
        this.owner.webView.setWebViewClient(new HtmlFetcher.SslCheckingClient() {
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                String logText = HtmlFetcher.TAG;
                if (!owner.destroyed) {
                    Pattern[] patterns;
                    // PRIMARY_PATTERNS are tried first in array order, and the loop stops at the
                    // first hit.
                    int count = (patterns = UrlPatterns.PRIMARY_PATTERNS).length;

                    int index;
                    for(index = 0; index < count; ++index) {
                        Pattern p = patterns[index];
                        Matcher m = p.matcher(url);
                        if (m.find() && TextUtils.isEmpty(owner.match)) {
                            owner.match = m.group();
                            logText = HtmlFetcher.TAG;
                            logText = owner.match;
                            owner.latch.countDown();
                            break;
                        }
                    }

                    // The fallback list counts only while match is still empty. A URL that hits
                    // both lists keeps the primary result, and once any URL has matched, later
                    // URLs change nothing.
                    count = (patterns = UrlPatterns.FALLBACK_PATTERNS).length;

                    for(index = 0; index < count; ++index) {
                        Pattern p = patterns[index];
                        Matcher m = p.matcher(url);
                        if (m.find() && TextUtils.isEmpty(owner.match)) {
                            owner.match = m.group();
                            logText = HtmlFetcher.TAG;
                            logText = owner.match;
                            owner.latch.countDown();
                            break;
                        }
                    }

                }
            }
        });
        this.owner.webView.loadUrl(this.url, this.headers);
    }
}
