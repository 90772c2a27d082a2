/*
 * Java side of a native media player. Native libraries load once per process, each instance sets
 * up native state, and the open, pause, resume, seek, stop and release calls run on AsyncTasks so
 * the caller's thread does not block. Task results reach the single FFmpegListener from
 * onPostExecute, while events that native code posts through postEventFromNative are routed by an
 * EventHandler on the creating thread's looper. Tasks and the handler hold the player only weakly.
 * The expected order is construct, setMpegListener, setDataSource, then pause, resume or seek, and
 * finally FFstop or FFRelease, both of which drop the listener.
 */
package com.sydavel.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.sydavel.android.App;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FFmpegPlayer {
    private static final String TAG = "FFmpegPlayer";

    /**
     * Stop, release and the event handler treat 0 as meaning there is no native player, and then
     * do nothing.
     */
    private long mNativePlayer; // accessed by native methods
    /**
     * Set by the static initialiser when a library fails to load; the constructor then throws.
     */
    private static boolean mUnsuported = false;
    /**
     * Null only when neither the constructing thread nor the main thread has a looper, and native
     * events are then dropped.
     */
    private final EventHandler mEventHandler;

    private FFmpegListener mpegListener = null;
    private FFmpegStreamInfo[] mStreamsInfos = null;

    /**
     * True from SeekTask.onPreExecute until its onPostExecute, and FFseek ignores new requests
     * while it is set.
     */
    private boolean mSeeking = false;

    private String mUrl;
    private String mHeaders;
    private String mOptions;


    /**
     * -1 means no stream was chosen. Both values are set from the vst and ast keys before a native
     * open.
     */
    private int videoStreamNumber = -1;
    private int audioStreamNumber = -1;
    /**
     * Read once from preferences at construction and passed to every native open as hwAccel.
     */
    private final int hwPrefValue;

    private static final int DEFAULT_BUFFSIZE = 256;
    private static final int DEFAULT_FRAMERATE = 44100; // sample/second

    //Prefs
    public static final String HW_ACCEL_STATE = "1";

    static {
        // Loaded in this order once per process. The first failure skips the remaining loads and
        // marks the player unsupported.
        try {
            System.loadLibrary("cryptm");
            System.loadLibrary("ssm");
            System.loadLibrary("rtmfp");
            System.loadLibrary("xml2");
            System.loadLibrary("ffmpeg");
            System.loadLibrary("application");
        } catch (UnsatisfiedLinkError e) {
            mUnsuported = true;
        }
    }

    /**
     * Codes EventHandler dispatches on through the what argument of postEventFromNative; any other
     * code is ignored.
     */
    private static final int MEDIA_UPDATE_BUFFERING = 1;
    private static final int MEDIA_UPDATE_TIME = 2;
    private static final int MEDIA_SET_STREAM_INFO = 3;
    private static final int MEDIA_FINSHED = 4;
    private static final int MEDIA_SIZE_CHANGED = 5;


    /**
     * Returns the device's preferred frames per buffer. The fallback of 256 applies when the audio
     * service or the property is missing or not positive; e.g. "192" gives 192 and null gives 256.
     */
    private int getMinBufferSize() {
        AudioManager audioManager = (AudioManager) App.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            String optimalBufferSize = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            int optimal = optimalBufferSize != null ? Integer.parseInt(optimalBufferSize) : 0;
            if (optimal > 0) return optimal;
        }
        return DEFAULT_BUFFSIZE;
    }

    /**
     * Same pattern for the output sample rate; e.g. "48000" gives 48000, and a missing property
     * gives 44100.
     */
    private int getNativeSampleRate() {
        AudioManager audioManager = (AudioManager) App.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            String outputSampleRate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            int rate = outputSampleRate != null ? Integer.parseInt(outputSampleRate) : 0;
            if (rate > 0) return rate;
        }

        return DEFAULT_FRAMERATE;
    }

    /**
     * Returns the array last stored by postEventFromNative or the handler, which may be null.
     */
    private FFmpegStreamInfo[] getStreamsInfo() {
        return mStreamsInfos;
    }

    public FFmpegPlayer(FFmpegDisplay display, Context context) {

        // The library check runs before native init, so no native state is created when loading
        // failed. A non-zero init code is raised as a RuntimeException that carries the code.
        if (mUnsuported) throw new RuntimeException("Could not initialize player, couldn't load native libraries");

        int err = init();
        if (err != 0) throw new RuntimeException(String.format(Locale.US, "Could not initialize player: %d", err));

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored as a string and parsed to an int; when it is absent it defaults
        // to HW_ACCEL_STATE.
        hwPrefValue = Integer.parseInt(sharedPref.getString("com.sydavel.android.preferences.player.hardware.decoding", HW_ACCEL_STATE));

        display.setMpegPlayer(this);

        Looper looper;
        // Events are delivered on the constructing thread's looper if it has one, otherwise on the
        // main looper.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
    }

    public void FFRelease() {
        // Queued events are dropped first, so none reaches the listener after release is
        // requested. The native free then runs off the calling thread.
        if (mEventHandler != null) mEventHandler.removeCallbacksAndMessages(null);

        new ReleaseTask(this).executeOnExecutor(AsyncTaskExecutor.concurrentExecutor, null);
    }

    public void FFpause() {
        new PauseTask(this).executeOnExecutor(AsyncTaskExecutor.concurrentExecutor, null);
    }

    public void FFresume() {
        new ResumeTask(this).executeOnExecutor(AsyncTaskExecutor.concurrentExecutor, null);
    }

    public void FFseek(long time) {
        // Ignored while a seek is in flight or for a time of 0 or below; e.g. FFseek(0) does
        // nothing.
        if (!mSeeking && time > 0) {
            new SeekTask(this).executeOnExecutor(AsyncTaskExecutor.concurrentExecutor, time);
        }
    }

    public void FFstop() {
        // As in FFRelease, queued events are cleared before the native stop is scheduled.
        if (mEventHandler != null) mEventHandler.removeCallbacksAndMessages(null);

        new StopTask(this).executeOnExecutor(AsyncTaskExecutor.concurrentExecutor, null);
    }

    public void setMpegListener(FFmpegListener mp) {
        mpegListener = mp;
    }

    public void setDataSource(String path, String headers, String options) {
        // These fields are read later on a worker thread by SetDataSourceTask, and again by
        // ResumeTask when it reopens the source.
        mUrl = path;
        mHeaders = headers;
        mOptions = options;

        new SetDataSourceTask(this).executeOnExecutor(AsyncTaskExecutor.concurrentExecutor, null);
    }

    public native int getVideoWidth();

    public native int getVideoHeight();

    public native long getVideoDuration();

    private native int init();

    private native void dealloc();

    public native void render(Surface surface);

    public native void renderFree();

    /**
     * A negative return means failure. The map holds both the parsed headers and the parsed
     * options.
     */
    private native int setDataSource(String path, Map<String, String> headers, int videoStreamNumber, int audioStreamNumber, int hwAccel);

    private native void resume() throws NotPlayingException;

    private native void pause() throws NotPlayingException;

    private native void seek(int sec) throws NotPlayingException;

    private native void stop();

    /**
     * Runs on whatever thread native code calls it from, and hands each event to the handler so
     * listener callbacks run on its looper.
     */
    public void postEventFromNative(int what, int arg1, int arg2, Object obj) {
        // Stream info is kept at once: SetDataSourceTask reads it as soon as the native call returns.
        if (what == MEDIA_SET_STREAM_INFO) mStreamsInfos = (FFmpegStreamInfo[]) obj;
        // With no handler, every event except stream info is dropped.
        if (mEventHandler != null) {
            Message m = mEventHandler.obtainMessage(what, arg1, arg2, obj);
            mEventHandler.sendMessage(m);
        }
    }

    /**
     * Static and weakly referencing the player, so queued messages do not keep a discarded player
     * alive.
     */
    public static class EventHandler extends Handler {
        private final WeakReference<FFmpegPlayer> weakPlayer;

        public EventHandler(FFmpegPlayer player, Looper looper) {
            super(looper);
            weakPlayer = new WeakReference<>(player);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            FFmpegPlayer player = weakPlayer.get();

            // Messages that arrive after the native handle is 0, or while no listener is set, are
            // discarded.
            if (player == null || player.mNativePlayer == 0) return;

            if (player.mpegListener == null) return;

            switch (msg.what) {
                case MEDIA_UPDATE_BUFFERING:
                    player.mpegListener.onFFBuffering(msg.arg1);
                    break;
                case MEDIA_UPDATE_TIME:
                    // obj is a long array: index 0 is passed as c and index 1 as t of
                    // onFFUpdateTime.
                    long[] time = (long[]) msg.obj;
                    player.mpegListener.onFFUpdateTime(time[0], time[1]);
                    break;
                case MEDIA_SET_STREAM_INFO:
                    // Stream info is stored rather than forwarded; the listener receives it
                    // through onFFDataSourceLoaded.
                    if (msg.obj == null) player.mStreamsInfos = null;
                    else player.mStreamsInfos = (FFmpegStreamInfo[]) msg.obj;
                    break;
                case MEDIA_FINSHED:
                    player.mpegListener.onFFFinished();
                    break;
                case MEDIA_SIZE_CHANGED:
                    player.mpegListener.onFFSizeChanged(msg.arg1, msg.arg2);
                    break;
            }
        }
    }

    // SETDATASOURCE STAGE
    public static class SetDataSourceTask extends AsyncTask<Object, Void, TaskResult> {

        /**
         * Weak, as in every task here. A cleared reference is treated as failure in doInBackground
         * and as a no-op in the main-thread callbacks.
         */
        private final WeakReference<FFmpegPlayer> weakPlayer;

        public SetDataSourceTask(FFmpegPlayer player) {
            weakPlayer = new WeakReference<>(player);
        }

        /**
         * Calls onFFInitListener on the main thread before the background open starts.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            FFmpegPlayer player = weakPlayer.get();
            if (player != null && player.mpegListener != null)
                player.mpegListener.onFFInitListener();
        }

        @Override
        public TaskResult doInBackground(Object... arg0) {

            TaskResult taskResult = new TaskResult();

            final FFmpegPlayer player = weakPlayer.get();

            if (player == null) {
                taskResult.error = new FFmpegError(FFmpegError.ErrorState.OFFLINE);
                taskResult.streams = null;
                return taskResult;
            }

            try {
                // A task cancelled before its work begins reports UNKNOWN instead of opening.
                if (isCancelled()) {
                    taskResult.error = new FFmpegError(FFmpegError.ErrorState.UNKNOWN);
                    return taskResult;
                }

                Map<String, String> mHeader = new HashMap<>();

                // Headers and options are merged into one map, so a vst or ast key from either
                // string chooses the stream.
                FFmpegUtils.setHeaders(mHeader, player.mHeaders);
                FFmpegUtils.setOptions(mHeader, player.mOptions);

                if (player.mUrl == null) {
                    taskResult.error = new FFmpegError(FFmpegError.ErrorState.OFFLINE);
                    return taskResult;
                } else {
                    String path;

                    path = player.mUrl;
                    // Reset to -1 on every open, so a stream choice from an earlier source does
                    // not carry over when the new one has no vst or ast.
                    player.videoStreamNumber = -1;
                    player.audioStreamNumber = -1;

                    String videoStreamNumber = mHeader.get("vst");
                    String audioStreamNumber = mHeader.get("ast");

                    if (videoStreamNumber != null) {
                        // A non-numeric value throws, and the catch below reports it as OFFLINE.
                        player.videoStreamNumber = Integer.parseInt(videoStreamNumber);
                    }

                    if (audioStreamNumber != null) {
                        player.audioStreamNumber = Integer.parseInt(audioStreamNumber);
                    }

                    // A negative native result means failure. On success, streams is what the native
                    // call posted as stream info (kept by postEventFromNative).
                    if (player.setDataSource(player.mUrl, mHeader, player.videoStreamNumber, player.audioStreamNumber, player.hwPrefValue) < 0) {
                        taskResult.error = new FFmpegError(FFmpegError.ErrorState.OFFLINE);
                    } else {
                        taskResult.error = null;
                        taskResult.streams = player.getStreamsInfo();
                    }
                }

            } catch (Exception exc) {
                // Any exception, including a parse failure, becomes OFFLINE with no streams.
                taskResult.error = new FFmpegError(FFmpegError.ErrorState.OFFLINE);
            }

            return taskResult;
        }

        @Override
        public void onPostExecute(TaskResult result) {
            super.onPostExecute(result);

            FFmpegPlayer player = weakPlayer.get();
            // A cancelled task reports nothing; otherwise the listener gets a null error with
            // streams on success, or OFFLINE.
            if (!isCancelled() && player != null && player.mpegListener != null)
                player.mpegListener.onFFDataSourceLoaded(result.error, result.streams);
        }
    }

    // SEEK STAGE
    public static class SeekTask extends AsyncTask<Long, Void, TaskResult> {

        private final WeakReference<FFmpegPlayer> weakPlayer;

        public SeekTask(FFmpegPlayer player) {
            weakPlayer = new WeakReference<>(player);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            FFmpegPlayer player = weakPlayer.get();
            if (player != null) {
                player.mSeeking = true;
            }
        }

        @Override
        public TaskResult doInBackground(Long... seekTimes) {
            TaskResult taskResult = new TaskResult();
            FFmpegPlayer player = weakPlayer.get();

            if (player == null) {
                taskResult.error = new FFmpegError(FFmpegError.ErrorState.NOT_PLAYING);
                return taskResult;
            }

            try {
                // The Long is narrowed with intValue for the native sec parameter; e.g.
                // FFseek(90L) reaches seek as 90.
                player.seek(seekTimes[0].intValue());
            } catch (NotPlayingException e) {
                taskResult.error = new FFmpegError(FFmpegError.ErrorState.NOT_PLAYING);
            }
            return taskResult;
        }

        @Override
        public void onPostExecute(TaskResult result) {
            super.onPostExecute(result);
            FFmpegPlayer player = weakPlayer.get();
            // onFFSeeked receives a null error on success and NOT_PLAYING when native seek throws
            // or the player is gone.
            if (player != null && player.mpegListener != null) {
                player.mSeeking = false;
                player.mpegListener.onFFSeeked(result.error);
            }
        }
    }

    // PAUSE STAGE
    public static class PauseTask extends AsyncTask<Void, Void, TaskResult> {

        private final WeakReference<FFmpegPlayer> weakPlayer;

        public PauseTask(FFmpegPlayer player) {
            weakPlayer = new WeakReference<>(player);
        }


        @Override
        public TaskResult doInBackground(Void... arg0) {
            TaskResult taskResult = new TaskResult();
            FFmpegPlayer player = weakPlayer.get();

            if (player == null) {
                taskResult.error = new FFmpegError(FFmpegError.ErrorState.NOT_PLAYING);
                return taskResult;
            }

            try {
                // A native NotPlayingException becomes NOT_PLAYING, and success leaves the error
                // null.
                player.pause();
            } catch (NotPlayingException e) {
                taskResult.error = new FFmpegError(FFmpegError.ErrorState.NOT_PLAYING);
            }
            return taskResult;
        }

        @Override
        public void onPostExecute(TaskResult result) {
            super.onPostExecute(result);
            FFmpegPlayer player = weakPlayer.get();
            if (player != null && player.mpegListener != null) player.mpegListener.onFFPause(result.error);
        }
    }

    // STOP STAGE
    public static class StopTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<FFmpegPlayer> weakPlayer;

        public StopTask(FFmpegPlayer player) {
            weakPlayer = new WeakReference<>(player);
        }

        @Override
        public Void doInBackground(Void... arg0) {
            FFmpegPlayer player = weakPlayer.get();

            // Skipped when the native handle is already 0.
            if (player != null && player.mNativePlayer != 0) {
                player.stop();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            FFmpegPlayer player = weakPlayer.get();

            if (player == null) return;

            // Dropping the listener after the stop means the handler and the other tasks deliver
            // nothing more.
            player.setMpegListener(null);
        }
    }

    // RESUME STAGE
    public static class ResumeTask extends AsyncTask<Void, Void, TaskResult> {

        private final WeakReference<FFmpegPlayer> weakPlayer;

        public ResumeTask(FFmpegPlayer player) {
            weakPlayer = new WeakReference<>(player);
        }

        @Override
        public TaskResult doInBackground(Void... arg0) {

            TaskResult taskResult = new TaskResult();

            FFmpegPlayer player = weakPlayer.get();

            if (player == null) {
                taskResult.error = new FFmpegError(FFmpegError.ErrorState.OFFLINE);
                taskResult.streams = null;
                return taskResult;
            }

            try {
                // When native resume reports not playing, the stored URL is reopened with its
                // headers only (no options), the same hardware setting and the stream numbers.
                // Those numbers are not reset here, so values from the last open stay when vst or
                // ast is absent.
                player.resume();
            } catch (NotPlayingException e1) {
                Map<String, String> mHeader = new HashMap<>();
                FFmpegUtils.setHeaders(mHeader, player.mHeaders);

                String videoStreamNumber = mHeader.get("vst");
                String audioStreamNumber = mHeader.get("ast");

                if (videoStreamNumber != null) {
                    player.videoStreamNumber = Integer.parseInt(videoStreamNumber);
                }
                if (audioStreamNumber != null) {
                    player.audioStreamNumber = Integer.parseInt(audioStreamNumber);
                }

                // A failed reopen reports OFFLINE, and success reports a null error. Either way
                // the listener hears only onFFResume, not onFFDataSourceLoaded.
                if (player.setDataSource(player.mUrl, mHeader, player.videoStreamNumber, player.audioStreamNumber, player.hwPrefValue) < 0) {
                    taskResult.error = new FFmpegError(FFmpegError.ErrorState.OFFLINE);
                    taskResult.streams = null;
                } else {
                    taskResult.error = null;
                    taskResult.streams = player.getStreamsInfo();
                }
            }

            return taskResult;
        }

        @Override
        public void onPostExecute(TaskResult result) {
            super.onPostExecute(result);
            FFmpegPlayer player = weakPlayer.get();
            if (player != null && player.mpegListener != null) {
                player.mpegListener.onFFResume(result.error);
            }
        }
    }

    // RELEASE STAGE
    public static class ReleaseTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<FFmpegPlayer> weakPlayer;

        public ReleaseTask(FFmpegPlayer player) {
            weakPlayer = new WeakReference<>(player);
        }

        @Override
        public Void doInBackground(Void... arg0) {

            FFmpegPlayer player = weakPlayer.get();

            // dealloc runs only while the native handle is non-zero.
            if (player != null && player.mNativePlayer != 0) {
                player.dealloc();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            FFmpegPlayer player = weakPlayer.get();

            if (player == null) return;

            // As in StopTask, the listener is cleared once the native work finishes.
            player.setMpegListener(null);
        }
    }

    /**
     * Carries a task outcome from the worker thread to onPostExecute. A null error means success,
     * and streams is filled only by a successful open. Its private constructor limits creation to
     * the nested tasks.
     */
    public static class TaskResult {
        public FFmpegError error;
        public FFmpegStreamInfo[] streams;

        private TaskResult() {
        }
    }

}
