/*
 * Reads a raw resource, found by name in the app's own package, and returns its whole text decoded
 * as UTF-8.
 */
package com.belbelix.sdk.utils;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A utility class for handling resources
 *
 */
public final class ResUtils {

  private ResUtils() {
  }

  @NonNull
  public static String readRaw(@NonNull Context context, @NonNull String resName)
      throws IOException, Resources.NotFoundException {

    final StringBuilder builder = new StringBuilder();
    BufferedReader reader = null;
    try {
      // getIdentifier returns 0 when no raw resource has this name, and openRawResource(0) then
      // throws Resources.NotFoundException.
      final int rawResId = context.getResources().getIdentifier(
          resName,
          "raw",
          context.getPackageName());
      final InputStream inputStream = context.getResources().openRawResource(rawResId);
      reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

      String line;
      while ((line = reader.readLine()) != null) {
        // readLine strips line terminators and nothing is added between lines, so a file with
        // lines "a" and "b" yields "ab".
        builder.append(line);
      }

    } finally {

      // reader stays null if the lookup or opening throws; closing the reader also closes the
      // wrapped resource stream.
      if (reader != null) {
        reader.close();
      }
    }

    return builder.toString();
  }
}
