/*
 * Applies each Resource emitted for SearchFragment's results. A null value sets loading and then
 * hides the list. Ordinal 0 or 1 sets the empty text, copies the data into allItems, passes it to
 * setItems and shows the list. Ordinal 2 hides the list, and any other status only clears loading.
 */
package app.channels.list;

import androidx.lifecycle.Observer;

import app.viewmodel.Resource;

import java.util.ArrayList;

public final class MainStateObserver implements Observer
{

	public final SearchFragment presenter;

	public MainStateObserver(SearchFragment presenter)
	{
		this.presenter = presenter;
	}

	@Override
	public final void onChanged(final Object o)
	{
		SearchFragment fragment = this.presenter;
		Resource resource = (Resource) o;
		if (resource == null)
		{
			fragment.list.setIsLoading(true);
		}
		else
		{
			fragment.list.setIsLoading(false);
			int ordinal = resource.status.ordinal();
			// the first two states carry data, the third hides the list
			if (ordinal == 0 || ordinal == 1)
			{
				fragment.setEmptyText(resource.messageId);
				ChannelAdapter adapter = fragment.adapter;
				ArrayList data = (ArrayList) resource.data;
				adapter.allItems.clear();
				if (data != null)
				{
					adapter.allItems.addAll(data);
					adapter.allItems.trimToSize();
				}
				fragment.adapter.setItems((ArrayList) resource.data);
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
