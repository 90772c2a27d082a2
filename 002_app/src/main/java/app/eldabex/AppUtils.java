/*
 * Stateless static helpers: an int key for item maps, a bitmap copy, a same-app version check on a
 * package archive, query-string parsing and building, file base names, Wi-Fi address text and
 * API-level checks. parseSortedQuery orders its keys with NumericComparator, and removeEmptyValues
 * edits the map it is given and returns that same instance.
 */
package app.eldabex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

  public static final String[] EMPTY_STRINGS = new String[0];

  /**
   * Uses the "_id" value's hashCode when that key exists, else the hashCode of the hex MD5 digest
   * of "name". An "_id" key mapped to null skips "name" and, like a null map or a map with neither
   * key, reaches the random fallback, so those calls give a different value each time.
   */
  public static int hashKey(final HashMap<String, String> entry) {
    if (entry != null) {
      if (entry.containsKey("_id")) {
        final String id = entry.get("_id");
        if (id != null) {
          return id.hashCode();
        }
      } else if (entry.containsKey("name")) {
        final String name = entry.get("name");
        if (name != null) {
          String hash = "";
          try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(name.getBytes());
            byte byteData[] = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte aByteData : byteData) {
              // Bytes are masked to 0..255 and written unpadded, so 0x0A adds "a" and 0xFF adds
              // "ff".
              sb.append(Integer.toHexString(0xFF & aByteData));
            }
            hash = sb.toString();
          } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
          }
          if (!hash.isEmpty()) {
            return hash.hashCode();
          }
        }
      }
    }
    // no usable key: fall back to a random hash
    final byte[] bytes = new byte[7];
    // A fresh Random fills seven bytes; invalid UTF-8 sequences decode to replacement characters
    // before the string is hashed.
    new Random().nextBytes(bytes);
    return new String(bytes, StandardCharsets.UTF_8).hashCode();
  }

  /**
   * Copies every pixel through an int buffer of width*height entries (5000 for a 100x50 source)
   * into a new ARGB_8888 bitmap, so the copy has that config whatever the source used.
   */
  @SuppressWarnings({"UnusedDeclaration"})
  public static Bitmap copyBitmap(final Bitmap vdBitmap) throws Exception {
    int[] argb = new int[vdBitmap.getWidth() * vdBitmap.getHeight()];
    vdBitmap.getPixels(argb, 0, vdBitmap.getWidth(),
        0, 0, vdBitmap.getWidth(), vdBitmap.getHeight());
    Bitmap canvasBitmap = Bitmap.createBitmap(
        vdBitmap.getWidth(), vdBitmap.getHeight(), Bitmap.Config.ARGB_8888);
    canvasBitmap.setPixels(argb, 0, canvasBitmap.getWidth(),
        0, 0, canvasBitmap.getWidth(), canvasBitmap.getHeight());
    return canvasBitmap;
  }

  /**
   * True only when the file exists, parses as a package archive, has a versionCode of at least
   * version and carries this app's package name; a missing or unparsable file, or a swallowed
   * NullPointerException such as one from a null file, gives false.
   */
  public static boolean isArchiveVersionAtLeast(Context context, int version, File file) {
    boolean valid = false;
    try {
      if (file.exists()) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
        valid = (info != null) && (info.versionCode >= version) && context.getPackageName().equals(info.packageName);
      }
    } catch (NullPointerException e) {
      // ignored
    }
    return valid;
  }

  /**
   * Two nulls are equal; a null first argument with a non-null second is not.
   */
  public static boolean objectsEqual(final Object a, final Object b) {
    return a == b || (a != null && a.equals(b));
  }

  /**
   * Takes the text between the last '/' and the last '.', so "/a/b/clip.mp4" gives "clip". When
   * substring throws, the input comes back unchanged: with no dot, "/a/clip" ends at -1, and
   * "dir.x/file" asks for 6..3. Null stays null.
   */
  public static String fileBaseName(final String fileName) {
    String result = fileName;
    if (fileName != null) {
      try {
        result = fileName.substring(fileName.lastIndexOf('/') + 1,
            fileName.lastIndexOf('.'));
      } catch (StringIndexOutOfBoundsException e) {
        // ignore
      }
    }
    return result;
  }

  public static int fileNameHash(final String fileName) {
    // "/x/clip.mp4" and "/y/clip.avi" hash alike; a null name makes fileBaseName return null and
    // this call throw NullPointerException.
    return fileBaseName(fileName).hashCode();
  }

  @SuppressLint("DefaultLocale")
  public static String getWifiIp(Context context) {
    WifiManager wifiManager =
        (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    int ip = wifiManager.getConnectionInfo().getIpAddress();
    return String.format("%d.%d.%d.%d",
        (ip & 0xff),
        (ip >> 8 & 0xff),
        (ip >> 16 & 0xff),
        (ip >> 24 & 0xff));
  }

  /**
   * Splits on '&' then '=', URL-decoding both sides: a part without '=' maps to "", "a=b=c" keeps
   * only "b", a repeated key keeps its last value and '+' becomes a space. A leading '?' stays in
   * the first key; null or empty input gives an empty map.
   */
  @SuppressWarnings("unchecked")
  public static HashMap<String, String> parseQuery(final String uri) {
    final HashMap<String, String> result = new HashMap<>();
    if (uri != null && !uri.isEmpty()) {
      final String[] params = uri.split("&");
      for (final String param : params) {
        final String[] values = param.split("=");
        try {
          result.put(URLDecoder.decode(values[0], "UTF-8"),
              values.length > 1 ? URLDecoder.decode(values[1], "UTF-8") : "");
        } catch (UnsupportedEncodingException e) {
          throw new RuntimeException("This method requires UTF-8 encoding support", e);
        }
      }
    }
    return result;
  }

  /**
   * Same parsing, but into a TreeMap ordered by NumericComparator: keys sort by their digits,
   * shorter digit runs first, so "p2" precedes "p10"; equal digits fall back to plain string
   * order.
   */
  public static Map<String, String> parseSortedQuery(final String uri) {
    final Map<String, String> result = new TreeMap<>(new NumericComparator());
    if (uri != null && !uri.isEmpty()) {
      final String[] params = uri.split("&");
      for (final String param : params) {
        final String[] values = param.split("=");
        try {
          result.put(URLDecoder.decode(values[0], "UTF-8"),
              values.length > 1 ? URLDecoder.decode(values[1], "UTF-8") : "");
        } catch (UnsupportedEncodingException e) {
          throw new RuntimeException("This method requires UTF-8 encoding support", e);
        }
      }
    }
    return result;
  }

  /**
   * Keys are collected first and removed after the loop, since removing during entrySet iteration
   * would throw ConcurrentModificationException.
   */
  @SuppressWarnings("unchecked")
  public static HashMap<String, String> removeEmptyValues(final HashMap<String, String> map) {
    try {
      List<String> keys = new ArrayList<>();
      for (Map.Entry<String, String> entry : map.entrySet()) {
        String value = entry.getValue();
        if (value == null || value.isEmpty()) {
          keys.add(entry.getKey());
        }
      }

      String rtmpdump = null;
      if (map.containsKey("rtmpdump")) {
        rtmpdump = map.get("rtmpdump");
      }
      // drop rtmpdump settings without an rtmp url
      if (rtmpdump != null) {
        // Invalid JSON here throws out of the try before the removal loop, so the map returns with
        // nothing removed, empty values included.
        final JSONObject json =
            new JSONObject(rtmpdump);
        if (!json.has("rtmp")) {
          keys.add("rtmpdump");
        }
      }

      for (String key : keys) {
        map.remove(key);
      }
    } catch (JSONException e) {
      // ignore
    }
    return map;
  }

  /**
   * Pairs follow the object's key order, with both sides URL-encoded and joined by '&': {"q":"a
   * b"} gives "q=a+b".
   */
  public static String toQueryString(JSONObject jObject) {
    Iterator iterator = jObject.keys();
    StringBuilder builder = new StringBuilder();
    while (iterator.hasNext()) {
      if (builder.length() > 0) {
        builder.append("&");
      }
      try {
        String key = (String) iterator.next();
        String value = jObject.getString(key);
        builder.append(URLEncoder.encode(key, "UTF-8"))
            .append("=")
            .append(URLEncoder.encode(value, "UTF-8"));
      } catch (JSONException e) {
        throw new RuntimeException("Malformed json object", e);
      } catch (UnsupportedEncodingException e) {
        throw new RuntimeException("This method requires UTF-8 encoding support", e);
      }
    }
    return builder.toString();
  }

  /**
   * Builds GET query string from map.
   *
   * @param params Parameters.
   */
  public static String buildQuery(final Map<String, String> params) {
    // A null or empty map gives ""; a null key or value is written as empty text, so a null key
    // with value "x" gives "=x".
    final StringBuilder sb = new StringBuilder();
    if (params != null && !params.isEmpty()) {
      Set<String> keys = params.keySet();
      for (final String key : keys) {
        if (sb.length() > 0) {
          sb.append("&");
        }
        final String value = params.get(key);
        try {
          sb.append(key != null ? URLEncoder.encode(key, "UTF-8") : "")
              .append("=")
              .append(value != null ? URLEncoder.encode(value, "UTF-8") : "");
        } catch (UnsupportedEncodingException e) {
          throw new RuntimeException("This method requires UTF-8 encoding support", e);
        }
      }
    }
    return sb.toString();
  }

  /**
   * Checks the platform API level.
   *
   * @return <code>true</code> if this version of Android is greater or equal to Lollipop.
   */
  public static boolean isLollipopOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  /**
   * Checks the platform API level.
   *
   * @return <code>true</code> if this version of Android is greater or equal to Nougat.
   */
  @SuppressWarnings("unused")
  public static boolean isNougatOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
  }

  /**
   * Checks the platform API level.
   *
   * @return <code>true</code> if this version of Android is greater or equal to Oreo.
   */
  public static boolean isOreoOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }
}
