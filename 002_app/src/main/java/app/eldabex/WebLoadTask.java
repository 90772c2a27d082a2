/*
 * Builds a new WebView for the owning HtmlFetcher, configures it, and loads url with the given
 * headers. When loading finishes, a script goes to HtmlFetcher.scheduleTimeout along with the same
 * timeout value. It has to run on the UI thread, where a WebView must be created and used.
 */
package app.eldabex;

import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import app.config.AppInfo;

import java.util.Map;

public class WebLoadTask implements Runnable {

  public final HtmlFetcher owner;

  /**
   * Passed to loadUrl as extra request headers; it must be non-null, and its "User-Agent" entry,
   * if any, replaces the default agent.
   */
  public final Map headers;

  public final String script;

  public final int timeout;

  public final String url;

  public WebLoadTask(final HtmlFetcher HtmlFetcher, final Map headers,
      final String script, final int timeout, final String url) {
    this.owner = HtmlFetcher;
    this.headers = headers;
    this.script = script;
    this.timeout = timeout;
    this.url = url;
  }

  @Override
  public void run() {
    // Each run replaces owner.webView, which JsEvalTask later reads to run scripts.
    owner.webView = new WebView(owner.context);
    owner.userAgent = (String) headers.get("User-Agent");
    if (owner.userAgent == null) {
      owner.userAgent = AppInfo.getUserAgent();
    }
    owner.webView.getSettings().setUserAgentString(owner.userAgent);
    CookieManager.getInstance().setAcceptCookie(true);
    // settings
    owner.webView.getSettings().setJavaScriptEnabled(true);
    owner.webView.getSettings().setDomStorageEnabled(true);
    owner.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    owner.webView.getSettings().setAllowFileAccessFromFileURLs(true);
    owner.webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
    owner.webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
    // Exposes a new HtmlBridge as window.HTMLOUT, which the default finish script calls.
    owner.webView.addJavascriptInterface(owner.new HtmlBridge(), "HTMLOUT");
    owner.webView.setWebChromeClient(owner.chromeClient);
    owner.webView.setWebViewClient(
        new HtmlFetcher.SslCheckingClient() {
          @Override
          public void onReceivedSslError(final WebView view, final SslErrorHandler handler,
              final SslError error) {
            // Any certificate error cancels the load instead of proceeding.
            handler.cancel();
          }

          @Override
          public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            // run the given script, or hand the page's HTML to the JavaScript bridge
            if (script != null) {
              HtmlFetcher.scheduleTimeout(owner, script, timeout);
            } else {
              // The html element's inner markup is wrapped in head tags before being passed to
              // processHTML.
              HtmlFetcher.scheduleTimeout(owner, "javascript:" +
                  "window.HTMLOUT.processHTML('<head>'+" +
                  "document.getElementsByTagName('html')[0].innerHTML+'</head>');", timeout);
            }
          }
        }
    );
    owner.webView.loadUrl(url, headers);
  }
}
