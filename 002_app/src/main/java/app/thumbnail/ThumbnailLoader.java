/*
 * Runs thumbnail jobs for media paths on one background thread and brings their results back to
 * the main thread. loadThumbnail reuses a pooled ThumbnailTask or makes a new one, fills in the
 * path, duration and weak view references, records the path as in flight and submits the task's
 * runnable. The task reports through notifyState, which posts a message to ResultHandler. For
 * message codes 0, 1 and 2 the handler updates the views, stores a FileEntity for code 1, and then
 * recycles the task. Recycling frees the path for new requests and returns the task to the pool. A
 * path already in flight is ignored until its task is recycled.
 */
package app.thumbnail;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import app.data.db.FileEntity;
import app.eldabex.AppUtils;
import app.library.FileRepository;

import com.sydavel.imageloader.FilesImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThumbnailLoader {

  public static final String TAG = ThumbnailLoader.class.getName();
  /**
   * Created lazily on the first getInstance call and kept for the life of the process.
   */
  public static ThumbnailLoader instance;

  /**
   * Holds paths that have been submitted but not yet recycled. loadThumbnail adds to it and
   * recycleTask removes from it, so a second request for the same path is dropped until the first
   * one's result has been handled.
   */
  public final ArrayList<String> inFlightPaths = new ArrayList<>();

  public final ResultHandler resultHandler;
  // A queue of ThumbnailTask objects to pool.
  public final Queue<ThumbnailTask> taskPool;
  public static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;
  /**
   * Core and maximum size are both 1, and the work queue has no bound, so submitted tasks run one
   * at a time in submission order.
   */
  public final ThreadPoolExecutor executor;

  /**
   * Removing the path first lets the same path be requested again. Fields are cleared only when
   * the pool rejects the task. A task that goes back into the pool keeps its fields until
   * loadThumbnail overwrites the path, duration and view references.
   */
  public static void recycleTask(ThumbnailLoader loader, ThumbnailTask thumbnailTask) {
    String thumbnailPath = thumbnailTask.path;
    loader.inFlightPaths.remove(thumbnailPath);

    if (!loader.taskPool.offer(thumbnailTask)) {
      thumbnailTask.bitmap = null;
      thumbnailTask.pixelBuffer = null;
      thumbnailTask.durationMillis = 0;
    }
  }

  /**
   * Matching uses the string equality of url, so calling twice with the same url before the first
   * result is handled submits only one job. Views are held weakly, so a screen that goes away can
   * be collected, and the handler then skips those view updates.
   */
  public void loadThumbnail(long durationMillis, final String url, FilesImageView imageView, TextView textView) {
    if (inFlightPaths != null && !inFlightPaths.contains(url)) {
      ThumbnailTask thumbnailTask = taskPool.poll();

      if (thumbnailTask == null) {
        thumbnailTask = new ThumbnailTask(this);
      }

      thumbnailTask.path = url;
      thumbnailTask.durationMillis = durationMillis;
      thumbnailTask.textViewRef = new WeakReference<>(textView);
      thumbnailTask.imageViewRef = new WeakReference<>(imageView);

      // The path is recorded before the runnable is submitted, so a duplicate call that arrives
      // while the job is queued or running is ignored.
      inFlightPaths.add(url);
      // Starts the runnable for execution
      executor.execute(thumbnailTask.thumbnailRunnable);
    }
  }

  /**
   * The keep-alive of 1 second only affects threads above the core size, which is never reached
   * with sizes of 1. Binding the handler to the main looper makes handleMessage run on the UI
   * thread whatever thread calls notifyState.
   */
  public ThumbnailLoader() {
    // Sets up a queue of tasks to run.
    LinkedBlockingQueue<Runnable> executorWorkQueue = new LinkedBlockingQueue<>();
    taskPool = new LinkedBlockingQueue<>();

    // Create a new pool
    executor = new ThreadPoolExecutor(1, 1, 1, KEEP_ALIVE_UNIT, executorWorkQueue);

    // Create an object for handling messages sent back to the UI thread.
    resultHandler = new ResultHandler(Looper.getMainLooper(), this);
  }

  public static ThumbnailLoader getInstance() {
    if (instance == null) {
      instance = new ThumbnailLoader();
    }
    return instance;
  }

  /**
   * Holds the loader weakly so a queued message does not keep the loader alive. The repository is
   * fetched once, when the handler is built.
   */
  public static class ResultHandler extends Handler {
    //  A weak reference to the instance of ThumbnailLoader in use
    public final WeakReference<ThumbnailLoader> loaderRef;
    public final FileRepository fileRepository;

    public ResultHandler(Looper looper, ThumbnailLoader loader) {
      super(looper);
      loaderRef = new WeakReference<>(loader);
      fileRepository = FileRepository.getInstance();
    }

    /**
     * Each message carries the reporting ThumbnailTask as its obj. The what code selects the work,
     * and every handled code ends by recycling the task.
     */
    @Override
    public void handleMessage(Message inputMessage) {
      FilesImageView imageView;
      TextView textView;
      ThumbnailTask task;
      Bitmap thumbnail;
      // Gets the image task from the incoming Message object.
      final ThumbnailLoader loader = loaderRef.get();
      // If the loader has been collected, the message goes to the base Handler and the task is
      // never recycled.
      if (loader == null) {
        super.handleMessage(inputMessage);
        return;
      }
      switch (inputMessage.what) {
        // A frame is ready: show it
        case 2: {
          imageView = null;
          task = (ThumbnailTask) inputMessage.obj;

          if (task.imageViewRef != null) {
            imageView = task.imageViewRef.get();
          }

          thumbnail = task.bitmap;
          task.getFileName();
          task.getId();
          task.formatDuration();
          task.getLanguage();

          // The bitmap is only applied when both the view and the bitmap are still present. A
          // missing frame leaves the view's current image unchanged.
          if ((imageView != null) && (thumbnail != null)) {
            imageView.setImageBitmap(thumbnail);
            imageView.requestLayout();
          }

          break;
        }
        // Duration and frame are ready: show them and store the file
        case 1: {
          task = (ThumbnailTask) inputMessage.obj;
          imageView = null;
          if (task.imageViewRef != null) {
            imageView = task.imageViewRef.get();
          }
          thumbnail = task.bitmap;
          textView = null;
          if (task.textViewRef != null) {
            textView = task.textViewRef.get();
          }

          task.getFileName();
          task.getId();
          task.formatDuration();
          task.getLanguage();

          if (textView != null) {
            textView.setText(task.formatDuration());
          }

          if ((imageView != null) && (thumbnail != null)) {
            imageView.setImageBitmap(thumbnail);
            imageView.requestLayout();
          }

          // Stores the file's details in the repository
          FileEntity file = new FileEntity();
          file.id = task.getId();
          // The hash is the Java String hashCode of the file's base name, written in decimal, so
          // it can be negative, for example "-12345".
          file.hash = String.valueOf(AppUtils.fileBaseName(task.path).hashCode());
          file.name = task.getFileName();
          file.category = task.title;
          file.description = file.category;
          // Size
          File size = new File(task.path);
          // The size is in mebibytes with two decimals and a US decimal point, for example
          // 3,145,728 bytes becomes "3.00 MB". A missing file gives "0MB".
          file.size = size.exists() ? String.format(Locale.US, "%.2f",
              (float) size.length() / (1024 * 1024)) + " MB" : "0MB";
          // Date
          File date = new File(task.path);
          // The date field holds the last-modified date in the device's default date format. A
          // missing file formats time 0.
          file.date = date.exists() ? task.dateFormat.format(new Date(date.lastModified())) :
              task.dateFormat.format(new Date(0));
          file.path = task.path;
          file.language = task.getLanguage();
          file.duration = task.formatDuration();
          // The entry is built entirely on the main thread from the task's current fields before
          // the task goes back to the pool.
          fileRepository.addFile(file);
          break;
        }

        // Code 0 changes no views and only leads to the task being recycled.
        case 0: {
          task = (ThumbnailTask) inputMessage.obj;
          task.getFileName();
          task.getId();
          break;
        }

        // Unknown codes skip the recycle step, so their task stays out of the pool and its path
        // stays in flight.
        default:
          super.handleMessage(inputMessage);
          return;
      }

      // Returns the task to the pool
      if (loader != null) {
        recycleTask(loader, task);
      }
    }
  }
}
