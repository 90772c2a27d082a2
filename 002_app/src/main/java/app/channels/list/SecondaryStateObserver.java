/*
 * Applies each Resource emitted for CategoryListFragment. A null value sets loading and then hides
 * the list. Ordinal 0 or 1 sets the empty text, refills allItems, passes the data to setItems and
 * shows the list. Ordinal 2 hides the list, and any other status only clears the loading
 * indicator.
 */
package app.channels.list;

import androidx.lifecycle.Observer;

import app.viewmodel.Resource;

import java.util.ArrayList;

public final class SecondaryStateObserver implements Observer
{

	public final CategoryListFragment presenter;

	public SecondaryStateObserver(CategoryListFragment presenter)
	{
		this.presenter = presenter;
	}

	@Override
	public final void onChanged(final Object o)
	{
		CategoryListFragment fragment = this.presenter;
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
