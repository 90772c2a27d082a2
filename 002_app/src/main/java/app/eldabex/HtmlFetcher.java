/*
 * Renders HTML or a URL in an off-screen WebView and blocks the caller until one of four things
 * happens: a resource URL or console message matches a pattern, page JavaScript hands back HTML,
 * destroy runs, or a timeout passes. fetchHtml posts the WebView setup to the main-thread handler
 * and waits on the latch. The chrome client, the WebView clients, the JS bridge and destroy can
 * all count that latch down, so whichever comes first ends the wait. The load tasks in this
 * package reuse the same fields (webView, match, latch, destroyed) to drive a URL load with this
 * state. Because the latch is never rearmed and destroy clears the context, an instance serves one
 * fetch.
 */
package app.eldabex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.config.AppInfo;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlFetcher {
   public static final String TAG = "c.e.p.c";
   public final Runnable clearTask = new HtmlFetcher.WebViewDestroyer(this);
   /**
    * Shared by every WebView this fetcher sets up; it matches console output against pattern and
    * dismisses page dialogs, so nothing waits for a user.
    */
   public final WebChromeClient chromeClient = new WebChromeClient() {
      public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
         String tag = TAG;
         consoleMessage.message();
         // After destroy, returning false gives the message back to the WebView's default
         // handling.
         if (HtmlFetcher.this.destroyed) {
            return false;
         } else {
            if (HtmlFetcher.this.pattern != null) {
               Matcher m = HtmlFetcher.this.pattern.matcher(consoleMessage.message());
               // Only the first hit is kept: once match is non-empty, later matches are ignored,
               // and countDown on a released latch does nothing.
               if (m.find() && TextUtils.isEmpty(HtmlFetcher.this.match)) {
                  HtmlFetcher.this.match = m.group();
                  HtmlFetcher.this.latch.countDown();
               }
            }

            return true;
         }
      }

      // Cancelling dismisses the alert, confirm or prompt at once, and returning true tells the
      // WebView the dialog was handled, so page scripts are not held up.
      public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
         String tag = TAG;
         result.cancel();
         return true;
      }

      public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
         String tag = TAG;
         result.cancel();
         return true;
      }

      public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
         String tag = TAG;
         result.cancel();
         return true;
      }

      // Supplies a fixed 50x50 bitmap as the default poster for video elements.
      public Bitmap getDefaultVideoPoster() {
         return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
      }
   };
   /**
    * WebView creation, use and teardown are all posted here because WebView methods must be called
    * on the main thread.
    */
   public final Handler handler = new Handler(Looper.getMainLooper());
   /**
    * The first countDown from any source releases fetchHtml; later countDowns are no-ops, and the
    * latch cannot be rearmed.
    */
   public final CountDownLatch latch = new CountDownLatch(1);
   public Context context;
   /**
    * Volatile because destroy sets it on the caller or bridge thread while WebView callbacks such
    * as shouldInterceptRequest read it on other threads.
    */
   public volatile boolean destroyed;
   public String html;
   public Pattern pattern;
   /**
    * The first pattern hit; it stays null until one arrives, and once set these callbacks never
    * overwrite it.
    */
   public String match;
   public String userAgent;
   public WebView webView;

   // Runs the page task for the given script after the given delay.
   public static void scheduleTimeout(HtmlFetcher fetcher, String script, long delay) {
      // A task posted here is dropped if destroy runs first, since destroy clears the handler
      // queue.
      Runnable task = new JsEvalTask(fetcher, script);
      fetcher.handler.postDelayed(task, delay);
   }

   public HtmlFetcher(Context c) {
      this.context = c.getApplicationContext();
      this.destroyed = false;
   }

   /**
    * Ends the fetch; it can run more than once, from processHTML on the bridge thread and again
    * from fetchHtml's finally block.
    */
   public void destroy() {
      // The flag is raised before the latch is released, so callbacks that arrive after the wait
      // ends stop matching and intercepting.
      this.destroyed = true;
      this.latch.countDown();
      // Clearing the queue discards a script task or setup runnable still pending before the
      // teardown is posted.
      this.handler.removeCallbacksAndMessages(null);
      this.handler.post(this.clearTask);
      this.context = null;
   }

   /**
    * Must be called off the main thread: it blocks in latch.await while the setup it posts needs
    * the main looper, so a main-thread call would hold that runnable back until the timeout
    * expires. headers must be non-null because the runnable reads it.
    */
   @SuppressLint({"SetJavaScriptEnabled"})
   public String fetchHtml(String html, final String script, Pattern pattern, Map<String, String> headers, int delay, int timeoutSeconds) {
      try {
         this.pattern = pattern;
         // html is both the page to load and the fallback result when neither a match nor bridge
         // output arrives.
         this.html = html;
         this.handler.post(new Runnable() {
            public void run() {
               HtmlFetcher.this.webView = new WebView(HtmlFetcher.this.context);
               // A missing User-Agent header falls back to AppInfo.defaultUserAgent(); the chosen
               // value stays in userAgent for later requests.
               HtmlFetcher.this.userAgent = headers.get("User-Agent");
               if (HtmlFetcher.this.userAgent == null) {
                  HtmlFetcher.this.userAgent = AppInfo.defaultUserAgent();
               }

               HtmlFetcher.this.webView.getSettings().setUserAgentString(HtmlFetcher.this.userAgent);
               CookieManager.getInstance().setAcceptCookie(true);
               HtmlFetcher.this.webView.getSettings().setJavaScriptEnabled(true);
               HtmlFetcher.this.webView.getSettings().setDomStorageEnabled(true);
               HtmlFetcher.this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
               HtmlFetcher.this.webView.getSettings().setAllowFileAccessFromFileURLs(false);
               HtmlFetcher.this.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
               HtmlFetcher.this.webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
               HtmlFetcher.this.webView.getSettings().setLoadsImagesAutomatically(true);
               HtmlFetcher.this.webView.getSettings().setUseWideViewPort(true);
               HtmlFetcher.this.webView.getSettings().setBuiltInZoomControls(true);
               HtmlFetcher.this.webView.getSettings().setDisplayZoomControls(false);
               HtmlFetcher.this.webView.getSettings().setSupportZoom(true);
               HtmlFetcher.this.webView.getSettings().setDefaultTextEncodingName("utf-8");
               // Page scripts can call HTMLOUT.processHTML(...) to hand the document back and end
               // the wait.
               HtmlFetcher.this.webView.addJavascriptInterface(HtmlFetcher.this.new HtmlBridge(), "HTMLOUT");
               HtmlFetcher.this.webView.setWebChromeClient(HtmlFetcher.this.chromeClient);
               HtmlFetcher.this.webView.setWebViewClient(new HtmlFetcher.SslCheckingClient() {
                  public void onPageFinished(WebView view, String url) {
                     super.onPageFinished(view, url);
                     String tag = TAG;
                     // Each finished page load schedules the script task delay milliseconds later;
                     // a page that finishes several times schedules it several times.
                     HtmlFetcher.scheduleTimeout(HtmlFetcher.this, script, (long)delay);
                  }

                  public void onLoadResource(WebView view, String url) {
                     String tag = TAG;
                     if (!HtmlFetcher.this.destroyed) {
                        // With no pattern, resources just load; with one, each resource URL is
                        // tested and the first hit releases the wait.
                        if (HtmlFetcher.this.pattern == null) {
                           super.onLoadResource(view, url);
                        } else {
                           Matcher m = HtmlFetcher.this.pattern.matcher(url);
                           if (m.find() && TextUtils.isEmpty(HtmlFetcher.this.match)) {
                              HtmlFetcher.this.match = m.group();
                              HtmlFetcher.this.latch.countDown();
                           }

                           super.onLoadResource(view, url);
                        }
                     }
                  }

                  public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                     String tag = TAG;
                     // When destroyed, null returns the request to the WebView's normal loading;
                     // without a pattern, every request passes through unchanged.
                     if (HtmlFetcher.this.destroyed) {
                        return null;
                     } else if (HtmlFetcher.this.pattern == null) {
                        return super.shouldInterceptRequest(view, url);
                     } else {
                        Matcher m = HtmlFetcher.this.pattern.matcher(url);
                        if (m.find() && TextUtils.isEmpty(HtmlFetcher.this.match)) {
                           HtmlFetcher.this.match = m.group();
                           HtmlFetcher.this.latch.countDown();
                           // The matched request itself is answered with an empty body.
                           return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
                        } else {
                           return super.shouldInterceptRequest(view, url);
                        }
                     }
                  }
               });
               String referer = headers.get("Referer");
               // With a Referer, the HTML is loaded with it as base URL, so relative links in the
               // markup resolve against that address; otherwise the data loads with no network
               // base.
               if (referer != null) {
                  HtmlFetcher.this.webView.loadDataWithBaseURL(referer, html, "text/html", "utf-8", null);
               } else {
                  HtmlFetcher.this.webView.loadData(html, "text/html", "utf-8");
               }

            }
         });
         // The boolean from await is ignored, so a timeout, a match, bridge output and destroy all
         // fall through to finally. A timeout of zero or less means 35 seconds: 0 waits 35 s, 10
         // waits 10 s.
         this.latch.await((long)(timeoutSeconds > 0 ? timeoutSeconds : 35), TimeUnit.SECONDS);
      } catch (InterruptedException | AndroidRuntimeException e) {
         if (e instanceof InterruptedException) {
            // Restores the interrupt flag so the caller can still see it after the current result
            // is returned.
            Thread.currentThread().interrupt();
         }
      } finally {
         // Teardown runs whether the wait ended by a match, bridge output, a timeout or an
         // interruption.
         this.destroy();
      }

      // A matched URL wins over the page HTML.
      return !TextUtils.isEmpty(this.match) ? this.match : this.html;
   }

   // Receives the page HTML from JavaScript.
   public final class HtmlBridge {
      /**
       * The WebView calls this on its JavaScript bridge thread, not the main thread. A null
       * argument is ignored and the wait continues; otherwise the HTML replaces the fallback and
       * destroy ends the fetch.
       */
      @JavascriptInterface
      public void processHTML(String html) {
         if (html != null) {
            HtmlFetcher.this.html = html;
            HtmlFetcher.this.destroy();
         }

      }
   }

   /**
    * Cancels the load on any certificate error, so such pages never render; every WebViewClient in
    * these files extends it.
    */
   public static class SslCheckingClient extends WebViewClient {
      public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
         String tag = TAG;
         error.toString();
         if (handler != null) {
            handler.cancel();
         } else {
            super.onReceivedSslError(webView, null, error);
         }

      }
   }

   /**
    * destroy posts this teardown, which runs on the main thread; the null check makes repeated
    * posts after the first teardown do nothing.
    */
   public static class WebViewDestroyer implements Runnable {
      private final HtmlFetcher fetcher;

      public WebViewDestroyer(HtmlFetcher host) {
         this.fetcher = host;
      }

      public void run() {
         String tag = TAG;
         if (this.fetcher.webView != null) {
            try {
               this.fetcher.webView.clearHistory();
               this.fetcher.webView.clearCache(false);
               // Loading about:blank replaces the current page before the view is paused and
               // released.
               this.fetcher.webView.loadUrl("about:blank");
               this.fetcher.webView.onPause();
               this.fetcher.webView.removeAllViews();
               this.fetcher.webView.destroyDrawingCache();
               this.fetcher.webView.destroy();
               this.fetcher.webView = null;
            } catch (IllegalArgumentException | AndroidRuntimeException | Resources.NotFoundException e) {
               // Failures are swallowed so teardown cannot crash the main thread; webView then
               // stays non-null.
               tag = TAG;
            }

         }
      }
   }
}
