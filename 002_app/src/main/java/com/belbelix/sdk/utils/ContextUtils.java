package com.belbelix.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A utility class for checking granted permissions and resolving the activity behind a context
 *
 */
public final class ContextUtils {

  private ContextUtils() {
  }

  public static boolean hasPermission(@NonNull Context context, @NonNull String permission) {

    // Checks this process's own pid and uid, so the result is this app's grant and not that of any
    // calling process.
    return context.checkPermission(
        permission,
        android.os.Process.myPid(),
        android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
  }

  @Nullable
  public static Activity getActivity(@NonNull Context context) {
    if (context instanceof Activity) {
      return (Activity) context;
    }

    // Unwrap context wrappers until an activity is found
    Context outerContext = context;
    // Walks base contexts outward to inward. Returns null when the chain ends without an activity,
    // as with an application or service context.
    while (outerContext instanceof ContextWrapper) {
      if (outerContext instanceof Activity) {
        return (Activity) outerContext;
      }
      outerContext = ((ContextWrapper) outerContext).getBaseContext();
    }

    return null;
  }
}
