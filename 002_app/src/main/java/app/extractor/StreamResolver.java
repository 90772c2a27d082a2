/*
 * Turns a source address into a resolved string by one of several fetch strategies chosen by
 * method. Methods 1, 3, 4 and 5 post a load task to the shared HtmlFetcher's handler, block on its
 * latch for up to maxTime seconds, destroy the fetcher, then read its html or match field. Method
 * 2 downloads the page on the calling thread and hands it to the fetcher, and any other value
 * returns the raw GET body.
 */
package app.extractor;

import android.content.Context;
import android.util.AndroidRuntimeException;

import app.util.ActivityLauncher;
import app.eldabex.HtmlFetcher;
import app.eldabex.MultiPatternLoadTask;
import app.eldabex.OkHttpLoadTask;
import app.eldabex.PatternLoadTask;
import app.eldabex.WebLoadTask;

import com.sydavel.utils.HttpHelper;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class StreamResolver {

    /**
     * Posted tasks get this same instance; its html and match fields are read only after the latch
     * wait and destroy.
     */
    public final HtmlFetcher engine;

    public StreamResolver(Context context) {
        this.engine = new HtmlFetcher(context);
    }

    /**
     * Methods 1 and 2 pass page HTML through ActivityLauncher.extractMatch, while methods 3 to 5
     * return engine.match unchanged.
     */
    public String resolve(String source, String referer, String user_agent, String pattern, String ie, int method, int wd, int maxTime) throws HttpHelper.NetworkException {
        HttpHelper helper = new HttpHelper();
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Referer", referer);
        headers.put("User-Agent", user_agent);
        // A null pattern leaves regex null; an invalid one throws PatternSyntaxException here,
        // before any load is posted.
        Pattern regex = (pattern != null ? Pattern.compile(pattern) : null);
        // wait in seconds when no positive maxTime is given
        long defaultTimeout = 35L;
        String html_source = "";
        String source_resolve;
        String html;

        switch(method) {
            case 1:
                try {
                    engine.pattern = regex;
                    engine.handler.post(new WebLoadTask(engine, headers, ie, wd, source));
                    // maxTime 0 waits up to 35 s, maxTime 10 up to 10 s. The result of await is
                    // ignored, so a timeout goes on to read whatever the engine holds.
                    engine.latch.await(maxTime > 0 ? maxTime : defaultTimeout, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag cleared by await.
                    Thread.currentThread().interrupt();
                } catch (AndroidRuntimeException ignored) {
                } finally {
                    // Runtime errors are swallowed here; interruption is passed on to the caller
                    // through the thread's interrupt flag. The engine is torn down either way
                    // before its html is read.
                    engine.destroy();
                }
                html_source = engine.html;
                source_resolve = ActivityLauncher.extractMatch(html_source);
                break;
            case 2:
                html = helper.performGet(source, headers);
                html_source = engine.fetchHtml(html, ie, regex, headers, wd, maxTime);
                source_resolve = ActivityLauncher.extractMatch(html_source);
                break;
            case 3:
                try {
                    // Unlike methods 1, 4 and 5 this does not assign engine.pattern, so the
                    // fetcher keeps whatever pattern it already had.
                    engine.handler.post(new MultiPatternLoadTask(engine, headers, source));
                    engine.latch.await(maxTime > 0 ? maxTime : defaultTimeout, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (AndroidRuntimeException ignored) {
                } finally {
                    engine.destroy();
                }
                source_resolve = engine.match;
                break;
            case 4:
                try {
                    engine.pattern = regex;
                    engine.handler.post(new PatternLoadTask(engine, headers, ie, wd, regex, source));
                    engine.latch.await(maxTime > 0 ? maxTime : defaultTimeout, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (AndroidRuntimeException ignored) {
                } finally {
                    engine.destroy();
                }
                source_resolve = engine.match;
                break;
            case 5:
                try {
                    engine.pattern = regex;
                    engine.handler.post(new OkHttpLoadTask(engine, headers, ie, wd, regex, source));
                    engine.latch.await(maxTime > 0 ? maxTime : defaultTimeout, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (AndroidRuntimeException ignored) {
                } finally {
                    engine.destroy();
                }
                source_resolve = engine.match;
                break;
            default:
                // Returns before the destroy call below, leaving the fetcher untouched.
                return helper.performGet(source, headers);
        }

        // This is the only destroy for method 2; methods 1, 3, 4 and 5 reach it a second time
        // after their finally blocks.
        engine.destroy();

        return source_resolve;
    }
}
