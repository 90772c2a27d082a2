/*
 * Runnable that builds the owner's WebView and loads a URL, watching for a request whose URL
 * matches the optional pattern. The first match is stored in owner.match and releases the owner's
 * latch; when it is caught in shouldInterceptRequest, it is answered with an empty text/plain body
 * so the WebView never downloads it. Each finished page schedules the script task after delay
 * milliseconds, as in fetchHtml, but the load starts from a URL instead of supplied HTML.
 */
package app.eldabex;

import android.annotation.TargetApi;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import app.config.AppInfo;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternLoadTask implements Runnable {
    public final int delay;
    public final Pattern pattern;
    public final String script;
    public final String url;
    public final HtmlFetcher owner;
    public final Map headers;

    public PatternLoadTask(HtmlFetcher owner, Map headers, String script, int delay, Pattern pattern, String url) {
        this.owner = owner;
        this.headers = headers;
        this.script = script;
        this.delay = delay;
        this.pattern = pattern;
        this.url = url;
    }

    public void run() {
        // Must run on the owner's main-thread handler; it replaces any WebView the owner already
        // holds.
        this.owner.webView = new WebView(this.owner.context);
        this.owner.userAgent = (String)this.headers.get("User-Agent");
        if (this.owner.userAgent == null) {
            this.owner.userAgent = AppInfo.defaultUserAgent();
        }

        this.owner.webView.getSettings().setUserAgentString(this.owner.userAgent);
        CookieManager.getInstance().setAcceptCookie(true);
        this.owner.webView.getSettings().setJavaScriptEnabled(true);
        this.owner.webView.getSettings().setDomStorageEnabled(true);
        this.owner.webView.getSettings().setAppCacheEnabled(true);
        this.owner.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.owner.webView.getSettings().setAllowFileAccessFromFileURLs(false);
        this.owner.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        this.owner.webView.getSettings().setLoadsImagesAutomatically(true);
        this.owner.webView.getSettings().setUseWideViewPort(true);
        this.owner.webView.getSettings().setBuiltInZoomControls(true);
        this.owner.webView.getSettings().setDisplayZoomControls(false);
        this.owner.webView.getSettings().setSupportZoom(true);
        this.owner.webView.getSettings().setDefaultTextEncodingName("utf-8");
        this.owner.webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        this.owner.webView.setWebChromeClient(this.owner.chromeClient);
        this.owner.webView.setWebViewClient(new HtmlFetcher.SslCheckingClient() {
            // The request-object overload used on API 21 and later makes the same decision as the
            // String overload below; a destroyed owner gets null so the WebView loads the request
            // itself.
            @TargetApi(21)
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (owner.destroyed) {
                    return null;
                } else {
                    String url = request.getUrl().toString();
                    String logText = HtmlFetcher.TAG;
                    if (pattern == null) {
                        return super.shouldInterceptRequest(view, url);
                    } else {
                        Matcher m = pattern.matcher(url);
                        // The empty check makes only the first hit count; later matching URLs go
                        // to the network as usual.
                        if (m.find() && TextUtils.isEmpty(owner.match)) {
                            owner.match = m.group();
                            owner.latch.countDown();
                            logText = owner.match;
                            // A blank text/plain reply stands in for the matched resource, so it
                            // is not fetched.
                            return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
                        } else {
                            return super.shouldInterceptRequest(view, request);
                        }
                    }
                }
            }

            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                String logText = HtmlFetcher.TAG;
                if (owner.destroyed) {
                    return null;
                } else if (pattern == null) {
                    return super.shouldInterceptRequest(view, url);
                } else {
                    Matcher m = pattern.matcher(url);
                    if (m.find() && TextUtils.isEmpty(owner.match)) {
                        owner.match = m.group();
                        owner.latch.countDown();
                        logText = owner.match;
                        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
                    } else {
                        return super.shouldInterceptRequest(view, url);
                    }
                }
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Every finished page load schedules another script task.
                HtmlFetcher.scheduleTimeout(owner, script, (long) delay);
            }

            public void onLoadResource(WebView view, String url) {
                String logText = HtmlFetcher.TAG;
                if (!owner.destroyed) {
                    if (pattern == null) {
                        super.onLoadResource(view, url);
                    } else {
                        Matcher m = pattern.matcher(url);
                        // This gives a second chance to record the first match; the isEmpty check
                        // keeps any value already set by interception.
                        if (m.find() && TextUtils.isEmpty(owner.match)) {
                            owner.match = m.group();
                            logText = owner.match;
                            owner.latch.countDown();
                        }

                        super.onLoadResource(view, url);
                    }
                }
            }
        });
        this.owner.webView.loadUrl(this.url, this.headers);
    }
}
