/*
 * Keeps one message handler alive across activity recreation by retaining this fragment, and ties
 * the handler's state to the fragment lifecycle. Pausing sets the handler's paused flag, and
 * resuming attaches the current activity, clears the flag and resends every message left in the
 * handler's queue, oldest first.
 */
package app.dashboard;

import android.os.Bundle;
import android.os.Message;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.eldabex.FragmentHandler;

public class RetainedHandlerFragment extends Fragment
{
	public static final String logTag = RetainedHandlerFragment.class.getName();
	public              MessageQueueHandler      handler;

	public RetainedHandlerFragment()
	{
		super();
		this.handler = new MessageQueueHandler();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps this fragment, and with it the same handler, when the
		// activity is recreated on a configuration change.
		this.setRetainInstance(true);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		this.handler.activity = null;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		this.handler.paused = true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		this.handler.activity = this.getActivity();
		final MessageQueueHandler handler = this.handler;
		handler.paused = false;

		// Deliver the messages queued while paused
		while (handler.queue.size() > 0) {
			final Message message = handler.queue.elementAt(0);
			handler.queue.removeElementAt(0);
			handler.sendMessage(message);
		}
	}

	public static class MessageQueueHandler extends FragmentHandler
	{

		public FragmentActivity activity;

		private MessageQueueHandler() { }
	}
}
