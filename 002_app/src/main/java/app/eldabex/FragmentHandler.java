/*
 * A Handler that, while paused is set, stores copies of incoming messages in queue instead of
 * acting on them; otherwise a message with what == 1 removes the UpdateDialogFragment tagged with
 * its class name from the attached activity.
 */
package app.eldabex;

import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.FragmentActivity;

import app.dashboard.RetainedHandlerFragment;
import app.ui.dialog.UpdateDialogFragment;

import java.util.Vector;

public abstract class FragmentHandler extends Handler {
    public final Vector<Message> queue = new Vector();
    public boolean paused;

    @Override
    public final void handleMessage(Message msg) {
        if (this.paused) {
            // keep a copy to process later
            Message copy = new Message();
            // A copy is stored because the Looper recycles msg once handleMessage returns.
            copy.copyFrom(msg);
            this.queue.add(copy);
        } else {
            // Assumes this is a RetainedHandlerFragment.MessageQueueHandler; any other subclass
            // throws ClassCastException here.
            FragmentActivity activity = ((RetainedHandlerFragment.MessageQueueHandler) this).activity;
            if (activity != null && msg.what == 1) {
                String logTag = RetainedHandlerFragment.logTag;
                UpdateDialogFragment dialog = (UpdateDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(UpdateDialogFragment.class.getName());
                if (dialog != null) {
                    activity.getSupportFragmentManager().beginTransaction().remove(dialog).commit();
                }
            }
        }
    }
}
