/*
 * Finds a usable server by fetching each configured URL in order and returning the first JSON
 * object that reports itself alive, or null when none does.
 */
package app.net;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sydavel.utils.HttpHelper;

import java.io.IOException;

import app.config.ApiConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerListFetcher {
    public static JSONObject fetchAliveServer() {
        for (byte[] serverUrlBytes : ApiConfig.servers) {
            String serverUrl = new String(serverUrlBytes);
            try {
                String serverArray = fetchUrl(serverUrl);
                if (serverArray != null) {
                    // Only the array's first element is checked; an empty array, a missing "alive"
                    // field or malformed JSON throws JSONException, and the loop moves on to the
                    // next URL.
                    JSONObject server = new JSONArray(serverArray).getJSONObject(0);
                    if (server.getBoolean("alive")) {
                        return server;
                    }
                }
            } catch (JSONException ignore) {
            }
        }

        return null;
    }

    public static String fetchUrl(String url) {
        try {
            HttpClient httpClient = HttpClient.createWithToken();
            long initiatedDate = System.currentTimeMillis();
            HttpResponse response = httpClient.performGet(url);
            return response.getText();
        } catch (RequestException | IOException e) {
            // A Curl failure or gzip read error falls back to HttpHelper, and null is returned
            // only when both paths fail.
            try {
                FirebaseCrashlytics.getInstance().log("performSecureGet Url: " + url + " Exception: " + e.toString());
                return new HttpHelper().performGet(url);
            } catch (HttpHelper.NetworkException exc) {
                FirebaseCrashlytics.getInstance().recordException(exc);
                return null;
            }

        }
    }
}
