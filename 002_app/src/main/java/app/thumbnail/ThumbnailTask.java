/*
 * Holds the inputs and results of one thumbnail job and serves as the target that a
 * ThumbnailRunnable reports to. notifyState maps the runnable's state to a ResultHandler code: 2
 * becomes 1, 3 becomes 2, and anything else becomes 0. It then posts this task as the message
 * object. The helpers derive display strings from path, durationMillis and language for the
 * handler.
 */
package app.thumbnail;

import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;

import app.eldabex.AppUtils;

import com.sydavel.android.App;
import com.sydavel.android.R;
import com.sydavel.imageloader.FilesImageView;
import com.sydavel.thumbnails.ThumbnailRunnable;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ThumbnailTask implements ThumbnailRunnable.ThumbnailTarget {
  public static final Object LOCK = new Object();
  public final Runnable thumbnailRunnable;
  public Bitmap bitmap;
  public ByteBuffer pixelBuffer;
  public long durationMillis;
  public String path;
  public String title;
  public String language;
  public final DateFormat dateFormat;
  public WeakReference<FilesImageView> imageViewRef;
  public WeakReference<TextView> textViewRef;
  public final WeakReference<ThumbnailLoader> loaderRef;

  public ThumbnailTask(ThumbnailLoader loader) {
    loaderRef = new WeakReference<>(loader);
    // One runnable is made per task and reused each time the pooled task is submitted again.
    thumbnailRunnable = new ThumbnailRunnable(this);
    // The format uses the default locale at construction time, so every file date this task
    // formats uses that same style.
    dateFormat = DateFormat.getDateInstance();
  }

  @Override
  public void notifyState(int state) {
    // Maps the runnable's state to the handler's message type
    int outState = 0;

    switch (state) {
      case 2:
        outState = 1;
        break;
      case 3:
        outState = 2;
        break;
      default:
        break;
    }

    final ThumbnailLoader loader = loaderRef.get();

    if (loader != null) {
      // If the loader has been collected, no message is sent and the task is never recycled.
      Message message = loader.resultHandler.obtainMessage(outState, this);
      message.sendToTarget();
    }
  }

  /**
   * The result has two zero-padded fields joined by a colon. The US locale keeps the digits ASCII.
   */
  public String formatDuration() {
    return String.format(Locale.US, "%02d:%02d",
        TimeUnit.MILLISECONDS.toMinutes(durationMillis / 1000),
        TimeUnit.MILLISECONDS.toSeconds(durationMillis / 1000) -
            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationMillis / 1000)));
  }

  public int getId() {
    return AppUtils.fileNameHash(path);
  }

  public String getFileName() {
    return AppUtils.fileBaseName(path);
  }

  /**
   * A null or empty language falls back to the default_language string resource.
   */
  public String getLanguage() {
    return TextUtils.isEmpty(language) ?
        App.getAppContext().getString(R.string.default_language) : language;
  }
}
