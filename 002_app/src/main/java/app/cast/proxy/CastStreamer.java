/*
 * Bridges a SegmenterRunnable to a CastService. The segmenter is built with this object as its
 * callback and reports numeric status through onStateChanged. That method maps the status to a
 * message code, then either records this streamer on the service or posts a message to the
 * service's handler. The worker thread reference is written while holding the service's monitor.
 */
package app.cast.proxy;

import com.sydavel.cast.CastService;
import com.sydavel.cast.SegmenterRunnable;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class CastStreamer implements SegmenterRunnable.SegmenterCallback {
    public Thread worker;
    public HashMap<String, String> headers;
    public String mediaUrl;
    public String mimeType;
    public String userAgent;
    public String referer;
    public SegmenterRunnable segmenter;
    public final CastService service;
    public int state;

    public CastStreamer(final CastService service) {
        this.segmenter = new SegmenterRunnable(this);
        this.service = service;
        this.state = 0;
    }

    /**
     * Status 0 maps to code 9, which is not posted; instead the service keeps a weak reference to
     * this streamer. Any other code goes to the service handler with this object as the message
     * payload.
     */
    public void onStateChanged(final int state) {
        final int messageCode = convertSegmentStatus(state);
        final CastService service = this.service;
        if (messageCode == 9) {
            service.workerRef = new WeakReference<>(this);
        } else {
            service.handler.obtainMessage(messageCode, this).sendToTarget();
        }
    }

    /**
     * Worked mapping: 3 becomes 4 and 8 becomes 11. Both -1 and 9 become 12, and 2 or any unlisted
     * status falls to the default 0.
     */
    private int convertSegmentStatus(final int state) {
        int messageState;
        switch (state) {
            default: {
                messageState = 0;
                break;
            }
            case -1: {
                messageState = 12;
                break;
            }
            case 0: {
                messageState = 9;
                break;
            }
            case 1: {
                messageState = 3;
                break;
            }
            case 3: {
                messageState = 4;
                break;
            }
            case 4: {
                messageState = 5;
                break;
            }
            case 5: {
                messageState = 6;
                break;
            }
            case 6: {
                messageState = 7;
                break;
            }
            case 7: {
                messageState = 8;
                break;
            }
            case 8: {
                messageState = 11;
                break;
            }
            case 9: {
                messageState = 12;
                break;
            }
            case 10: {
                messageState = 10;
                break;
            }
        }
        return messageState;
    }

    public void setWorker(final Thread worker) {
        synchronized (this.service) {
            this.worker = worker;
        }
    }
}
