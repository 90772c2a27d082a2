/*
 * Looks up a video through the site's get_video_info endpoint, URL-decodes the reply and captures
 * group 1 of a caller-given regex from it, storing the match, the request headers and any options
 * in the inherited results map.
 */
package app.extractor;

import android.content.Context;

import app.config.AppInfo;
import app.eldabex.AppUtils;

import com.sydavel.utils.HttpHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeExtractor extends BaseExtractor {

    public YoutubeExtractor(Context context) {
        super(context);
    }

    /**
     * Nothing to free, since resolve holds no resources between calls.
     */
    @Override
    public void release() {
    }

    /**
     * info is JSON with "url" as the video id and "pattern" as a regex whose group 1 becomes the
     * result. "options" is optional. Returns results only if it holds a "result" key, otherwise
     * null. JSON, network and decoding failures are swallowed.
     */
    @Override
    public HashMap<String, String> resolve(String info, boolean is_offline) {
        HttpHelper helper = new HttpHelper();
        HashMap<String, String> header = new HashMap<>();
        header.put("User-Agent", AppInfo.getUserAgent());
        header.put("Origin", "https://www.youtube.com");
        header.put("Referer", "https://www.youtube.com");
        try {
            JSONObject json = new JSONObject(info);
            String videoId = json.getString("url");
            String patternText = json.getString("pattern");
            // The video id is inserted as is, without encoding, into both video_id and eurl.
            String response =
                    helper.performGet(String.format(Locale.US, "https://www.youtube.com/get_video_info?video_id=%s" +
                            "&el=detailpage" + "&eurl=https://youtube.googleapis.com/v/%s", videoId, videoId), header);
            // results is inherited and not cleared here, so a result stored by an earlier call can
            // still be returned.
            if (response == null) {
                return results.containsKey("result") ? results : null;
            }
            // Malformed percent escapes throw IllegalArgumentException, which the catch below
            // absorbs.
            response = URLDecoder.decode(response, "utf-8");
            Matcher matcher = Pattern.compile(patternText).matcher(response);
            // Only the first match counts, and the pattern needs at least one capture group for
            // group(1).
            if (matcher.find()) {
                String match = matcher.group(1);
                // The request headers are stored as a query string beside the result.
                results.put("headers", AppUtils.buildQuery(header));
                results.put("result", match);
                if (json.has("options")) {
                    JSONObject options = json.getJSONObject("options");
                    results.put("options", AppUtils.toQueryString(options));
                }
            }
        } catch (UnsupportedEncodingException | HttpHelper.NetworkException | JSONException | IllegalArgumentException ignored) {
        }
        return results.containsKey("result") ? results : null;
    }
}
