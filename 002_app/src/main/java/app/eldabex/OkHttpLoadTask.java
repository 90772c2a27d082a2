/*
 * Runnable that builds the owner's WebView and loads a URL, but serves that exact top-level URL
 * through OkHttp instead of the WebView's own network stack, sending only the fetcher's
 * User-Agent. Every other request loads normally. Each resource URL is checked against an optional
 * pattern, and each finished page schedules the script task after delay milliseconds. Matched
 * resources are recorded but not blocked.
 */
package app.eldabex;

import android.annotation.TargetApi;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import app.config.AppInfo;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OkHttpLoadTask implements Runnable {
    public final int delay;
    public final Pattern pattern;
    public final String script;
    public final String url;
    public final HtmlFetcher owner;
    public final Map headers;

    public OkHttpLoadTask(HtmlFetcher owner, Map headers, String script, int delay, Pattern pattern, String url) {
        this.owner = owner;
        this.headers = headers;
        this.script = script;
        this.delay = delay;
        this.pattern = pattern;
        this.url = url;
    }

    public void run() {
        // Must run on the owner's main-thread handler because it creates and configures a WebView.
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
            // Loads the page itself through OkHttp with the fetcher's user agent.
            private WebResourceResponse fetchResponse(String url) {
                // A new client is built per call, and only the User-Agent header is sent, so the
                // extra headers passed to loadUrl never reach the server for this URL.
                try {
                    OkHttpClient client = new OkHttpClient();

                    Response response = client.newCall(
                            new Request.Builder()
                                    .url(url.trim())
                                    .addHeader(
                                            "User-Agent",
                                            owner.userAgent)
                                    .build())
                            .execute();

                    ResponseBody body = response.body();
                    if (body != null) {
                        String encoding;
                        // The charset comes from the Content-Type header, else utf-8; e.g.
                        // "text/html; charset=ISO-8859-1" yields ISO-8859-1. The MIME type is
                        // passed as null.
                        encoding = body.contentType() != null && body.contentType().charset() != null ? body.contentType().charset().name() : null;
                        encoding = encoding != null ? encoding : "utf-8";
                        // The body stream is handed to the WebView, which reads the page from it.
                        return new WebResourceResponse(null, encoding, body.source().inputStream());
                    }
                } catch (Exception e) {
                }
                // Any exception or a missing body yields null, which lets the WebView fetch the
                // URL itself.
                return null;
            }

            // Used on API 21 and later; the String overload below applies the same logic on older
            // releases.
            @TargetApi(21)
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (owner.destroyed) {
                    return null;
                } else {
                    String url = request.getUrl().toString();
                    String tag = HtmlFetcher.TAG;
                    // Only an exact string match counts, so a redirected URL, or one differing by
                    // a trailing slash, goes through normal loading.
                    if (url.equals(OkHttpLoadTask.this.url)) {
                        return fetchResponse(url);
                    } else {
                        return super.shouldInterceptRequest(view, request);
                    }
                }
            }

            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (owner.destroyed) {
                    return null;
                } else {
                    String tag = HtmlFetcher.TAG;
                    if (url.equals(OkHttpLoadTask.this.url)) {
                        return fetchResponse(url);
                    } else {
                        return super.shouldInterceptRequest(view, url);
                    }
                }
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every finished page load, including pages served through
                // fetchResponse.
                HtmlFetcher.scheduleTimeout(owner, script, (long) delay);
            }

            public void onLoadResource(WebView view, String url) {
                String logText = HtmlFetcher.TAG;
                if (!owner.destroyed) {
                    // With no pattern, resources load unchecked; otherwise the first matching URL
                    // becomes owner.match and releases the wait, while the resource itself still
                    // loads.
                    if (pattern == null) {
                        super.onLoadResource(view, url);
                    } else {
                        Matcher m = pattern.matcher(url);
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
