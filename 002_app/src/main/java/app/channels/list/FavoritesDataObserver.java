/*
 * Passes each favorites list to RecentsFragment. The list is always shown with loading cleared,
 * and a non-null list goes through setItems and also replaces allItems with the same entries.
 */
package app.channels.list;

import androidx.lifecycle.Observer;

import java.util.List;

public final class FavoritesDataObserver implements Observer
{

	public final RecentsFragment presenter;

	public FavoritesDataObserver(RecentsFragment presenter)
	{
		this.presenter = presenter;
	}

	@Override
	public final void onChanged(final Object items)
	{
		List list = (List) items;
		this.presenter.setListShown(true, true);
		this.presenter.list.setIsLoading(false);
		if (list != null)
		{
			this.presenter.recentsAdapter.setItems(list);
			RecentsFragment.ChannelAdapter adapter = this.presenter.recentsAdapter;
			adapter.allItems.clear();
			adapter.allItems.addAll(list);
		}
	}
}
