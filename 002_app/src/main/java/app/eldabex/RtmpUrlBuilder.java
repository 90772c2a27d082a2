/*
 * Joins the required "rtmp" value with every other key as key=value, each followed by a space:
 * {"rtmp":"u","live":"1"} gives "u live=1 ". A missing "rtmp" throws JSONException.
 */
package app.eldabex;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RtmpUrlBuilder {

  public String buildRtmpUrl(final JSONObject vars) throws JSONException {
    final StringBuilder sb = new StringBuilder();
    sb.append(vars.getString("rtmp"));

    // rtmpdump args
    StringBuilder rtmpdumpArgs = new StringBuilder();
    rtmpdumpArgs.append(" ");
    for (Iterator<String> i = (Iterator<String>) vars.keys(); i.hasNext();) {
      final String key = i.next();
      if (key.equals("rtmp")) {
        continue;
      }

      try {
        // Values are appended as given, without quoting, in the object's key order.
        final String val = vars.getString(key);
        rtmpdumpArgs
                .append(key).append("=")
                .append(val).append(" ");
      } catch (JSONException e) {
        // ignore
      }
    }

    sb.append(rtmpdumpArgs.toString());
    return sb.toString();
  }

}
