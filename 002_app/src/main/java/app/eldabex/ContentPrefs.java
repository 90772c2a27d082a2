/*
 * Turns content-filter preferences into request strings and parses a JSON array of flat objects
 * into a list of string maps. parseList wraps the bytes in a stream for readList, which walks the
 * array and passes each element to readObject; the parse errors these methods catch end as a null
 * result instead of an exception.
 */
package app.eldabex;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import android.util.JsonReader;
import android.util.JsonToken;

import com.sydavel.android.App;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentPrefs {

    public SharedPreferences prefs;

    public ContentPrefs() {
        // The application context from App must exist when this is constructed; the instance reads
        // the default preferences file.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
    }

    /**
     * Stored booleans become "1" or "0", with "0" when the preference is unset.
     */
    public String getAlphabetFlag() {
        return prefs.getBoolean(
                "com.sydavel.android.preferences.content.alphabet",
                false) ? "1" : "0";
    }

    public String getParentalFlag() {
        return prefs.getBoolean(
                "com.sydavel.android.preferences.content.parental",
                false) ? "1" : "0";
    }

    /**
     * Serialises the stored language set as a JSON array such as ["en","de"] in the set's
     * iteration order; a missing or empty set gives "" rather than "[]".
     */
    public String getLanguages() {
        final JSONArray jsonArray = new JSONArray();
        Set<String> languagesSet = prefs.getStringSet(
                            "com.sydavel.android.preferences.content.languages",
                            null);

        if (languagesSet != null) {
            String[] languages = languagesSet.toArray(new String[] {});
            for (final String language : languages) {
                jsonArray.put(language);
            }
        }
        return jsonArray.length() == 0 ? "" : jsonArray.toString();
    }

    /**
     * Null data gives null without parsing; exceptions readList lets through, such as
     * IllegalStateException from a wrong token type, also end as null.
     */
    public ArrayList<HashMap<String, String>> parseList(final byte[] data) {
        InputStream inputStream = null;
        ArrayList<HashMap<String, String>> result = null;
        try {
            if (data != null) {
                inputStream = new ByteArrayInputStream(data);
                result = readList(inputStream);
            }
        } catch (IllegalStateException | IndexOutOfBoundsException | NullPointerException e) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException | IndexOutOfBoundsException | IllegalStateException e) {
                }
            }
        }
        return result;
    }

    /**
     * Expects a top-level array; an IOException, JSONException or NullPointerException discards
     * the partly filled list and returns null, and closing the reader also closes the given
     * stream.
     */
    public final ArrayList<HashMap<String, String>> readList(final InputStream inputStream) {
        ArrayList<HashMap<String, String>> result = null;
        JsonReader reader = null;
        try {
            final ArrayList<HashMap<String, String>> array = new ArrayList<>();
            reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            reader.beginArray();
            while (reader.hasNext()) {
                readObject(reader, array);
            }
            reader.endArray();
            result = array;
        } catch (IOException | JSONException | NullPointerException e) {

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Keeps only string members and one-level nested objects; numbers, booleans, arrays and nulls
     * are skipped. {"a":"x","n":1,"o":{"k":"v"}} yields a to "x" and o to the text {"k":"v"}.
     */
    public final void readObject(final JsonReader reader,
                            final ArrayList<HashMap<String, String>> array)
            throws IOException, JSONException {
        final HashMap<String, String> map = new HashMap<>();
        reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            final JsonToken token = reader.peek();
            if (JsonToken.BEGIN_OBJECT.equals(token)) {
                // nested objects are stored as their JSON text
                final JSONObject object = new JSONObject();
                reader.beginObject();
                while (reader.hasNext()) {
                    // nextString also accepts numbers as text, but a deeper object, array, boolean
                    // or null here throws IllegalStateException, which only parseList catches.
                    object.put(reader.nextName(), reader.nextString());
                }
                reader.endObject();
                map.put(name, object.toString());
            }
            else if (JsonToken.STRING.equals(token)) {
                map.put(name, reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        array.add(map);
    }
}
