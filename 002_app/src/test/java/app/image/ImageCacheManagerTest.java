/*
 * Serves a 3x2 red PNG from a local JDK HttpServer that counts requests. One test checks that
 * ImageCacheManager's loader fetches the image over HTTP once and then answers from memory. The
 * other checks that a bitmap put into the manager is read back after the memory cache is cleared.
 * The static instance is reset to null before and after each test, so every test gets its own
 * manager, and tearDown stops that manager's Volley request queue before dropping it.
 */
package app.image;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** Images reach the lists through ImageCacheManager's Volley loader and its two caches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheManagerTest {
    /**
     * Counts hits on /logo.png; the memory-cache check expects exactly one.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private Bitmap image;
    private String url;

    @Before
    public void setUp() throws Exception {
        // NATIVE graphics mode gives real pixels, so the size and red colour survive PNG encoding
        // and decoding.
        image = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] body = png.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logo.png", exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png";
        ImageCacheManager.instance = null;
    }

    @After
    public void tearDown() {
        ImageCacheManager.getInstance().requestQueue.stop();
        ImageCacheManager.instance = null;
        server.stop(0);
    }

    @Test
    public void loadsAnImageOverHttpThenAnswersFromMemory() throws Exception {
        ImageLoader loader = ImageCacheManager.getInstance().imageLoader;
        Bitmap[] loaded = new Bitmap[1];
        loader.get(url, new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                loaded[0] = response.getBitmap();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                fail(error.toString());
            }
        });
        // The main looper is advanced 20 ms at a time, with a 10 ms real sleep for the network
        // thread, for up to 500 rounds or until the listener stores a bitmap.
        for (int i = 0; i < 500 && loaded[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertNotNull(loaded[0]);
        assertEquals(3, loaded[0].getWidth());
        // Pixel (2, 1) is the bottom-right corner of the 3x2 image.
        assertEquals(Color.RED, loaded[0].getPixel(2, 1));

        // The second request is answered from the memory cache without reaching the server.
        ImageContainer again = loader.get(url, new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // The container returned by get already holds the bitmap without any idling, and the
        // request count stays at one.
        assertNotNull(again.getBitmap());
        assertEquals(1, requests.get());
    }

    @Test
    public void storedBitmapIsReadBackFromDiskOnceMemoryIsCleared() {
        ImageCacheManager manager = ImageCacheManager.getInstance();
        // The cache dispatcher prepares the disk cache on its own thread; wait for that as the app does.
        manager.requestQueue.getCache().initialize();
        // evictAll empties only the memory cache, so the test expects getBitmap to find the bitmap
        // in the disk cache, at its height of 2 and red.
        manager.putBitmap(url, image);
        manager.memoryCache.evictAll();
        Bitmap read = manager.getBitmap(url);
        assertNotNull(read);
        assertEquals(2, read.getHeight());
        assertEquals(Color.RED, read.getPixel(0, 0));
        // A URL with an added query is a different key and must miss both caches.
        assertNull(manager.getBitmap(url + "?other"));
    }
}
