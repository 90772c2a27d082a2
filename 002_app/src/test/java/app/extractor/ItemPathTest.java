/*
 * Checks that an item map survives the trip through AppUtils.buildQuery and parseQuery unchanged,
 * including a name with an ampersand and a JSON value with quotes. The rtmpdump value is then
 * resolved by RtmpdumpResolver into one result string.
 */
package app.extractor;

import static org.junit.Assert.*;

import org.robolectric.RuntimeEnvironment;

import app.eldabex.AppUtils;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An item travels as the query string of the "item" extra and is resolved by its key. */
@RunWith(RobolectricTestRunner.class)
public class ItemPathTest {

    @Test
    public void itemSurvivesTheExtraAndResolvesItsRtmpdumpKey() {
        HashMap<String, String> item = new HashMap<>();
        item.put("_id", "0123456789abcdef0123456789abcdef");
        item.put("name", "News & Weather");
        item.put("rtmpdump", "{\"rtmp\":\"rtmp://127.0.0.1/live\",\"swfVfy\":\"1\"}");

        HashMap<String, String> read = AppUtils.parseQuery(AppUtils.buildQuery(item));
        assertEquals(item, read);

        HashMap<String, String> result = new RtmpdumpResolver(RuntimeEnvironment.getApplication())
                .resolve(read.get("rtmpdump"), false);
        // The rtmp URL comes first, then each other key as key=value followed by a space, e.g.
        // swfVfy=1 with a trailing space.
        assertEquals("rtmp://127.0.0.1/live swfVfy=1 ", result.get("result"));
    }

    @Test
    public void refusesAnItemWithoutRtmpUrl() {
        // JSON with no rtmp key and text that is not JSON both give null instead of a result map.
        assertNull(new RtmpdumpResolver(RuntimeEnvironment.getApplication()).resolve("{\"app\":\"live\"}", false));
        assertNull(new RtmpdumpResolver(RuntimeEnvironment.getApplication()).resolve("not json", false));
    }
}
