/*
 * Applies each Resource emitted for the live channel list to LiveFragment. It drives the loading
 * indicator, the message text, both adapter lists and list visibility. A status of ordinal 0 or 1
 * loads the payload into allItems and items, notifies the adapter and shows the list. A null value
 * or ordinal 2 hides the list, and any other status returns after clearing the loading indicator.
 */
package app.channels.list;

import android.widget.TextView;

import androidx.lifecycle.Observer;

import app.viewmodel.Resource;

import java.util.ArrayList;

public final class ChannelStateObserver implements Observer
{

	public final LiveFragment presenter;

	public ChannelStateObserver(LiveFragment presenter)
	{
		this.presenter = presenter;
	}

	@Override
	public final void onChanged(final Object o)
	{
		LiveFragment fragment = this.presenter;
		Resource resource = (Resource) o;
		if (resource == null)
		{
			// A null value also falls through to the hide call at the end.
			fragment.list.setIsLoading(true);
		}
		else
		{
			fragment.list.setIsLoading(false);
			int ordinal = resource.status.ordinal();
			// the first two states carry data, the third hides the list
			if (ordinal == 0 || ordinal == 1)
			{
				int message = resource.messageId;
				TextView messageView = fragment.messageView;
				// A messageId of 0, or a missing view, leaves the current text in place.
				if (messageView != null && message != 0)
				{
					messageView.setText(message);
				}
				LiveChannelAdapter adapter = fragment.channelAdapter;
				ArrayList data = (ArrayList) resource.data;
				adapter.allItems.clear();
				if (data != null)
				{
					adapter.allItems.addAll(data);
					adapter.allItems.trimToSize();
				}
				LiveChannelAdapter currentAdapter = fragment.channelAdapter;
				ArrayList currentData = (ArrayList) resource.data;
				// Only items is filled under its own lock; allItems above is replaced without one.
				synchronized (currentAdapter.items)
				{
					currentAdapter.items.clear();
					if (currentData != null)
					{
						currentAdapter.items.addAll(currentData);
						currentAdapter.items.trimToSize();
					}
				}
				currentAdapter.notifyDataSetChanged();
				// The second argument to setListShown is true only when the fragment is resumed.
				if (fragment.isResumed())
				{
					fragment.setListShown(true, true);
					return;
				}
				fragment.setListShown(true, false);
				return;
			}
			if (ordinal != 2)
			{
				return;
			}
		}
		fragment.setListShown(false, true);
	}
}
