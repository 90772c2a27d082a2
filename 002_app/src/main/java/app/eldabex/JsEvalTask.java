/*
 * Evaluates the script in the owner's current WebView, doing nothing if no WebView exists yet or
 * the script is null; the null callback discards any result.
 */
package app.eldabex;

import android.webkit.WebView;

public class JsEvalTask implements Runnable {

  public final HtmlFetcher owner;

  public final String script;

  public JsEvalTask(final HtmlFetcher HtmlFetcher, final String script) {
    this.owner = HtmlFetcher;
    this.script = script;
  }

  @Override
  public void run() {
    if (owner.webView == null) {
      return;
    }
    if (script != null) {
      owner.webView.evaluateJavascript(script, null);
    }
  }
}
