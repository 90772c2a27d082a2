/*
 * Passes each list from FavoritesViewModel.items to FavoritesFragment. The list is always shown
 * with loading cleared, and a non-null list goes through setItems and replaces filteredItems, the
 * source the search filter reads.
 */
package app.channels.list;

import androidx.lifecycle.Observer;

import java.util.List;

public final class FavoritesListObserver implements Observer
{

	public final FavoritesFragment fragment;

	public FavoritesListObserver(FavoritesFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public final void onChanged(final Object items)
	{
		List list = (List) items;
		this.fragment.setListShown(true, true);
		this.fragment.list.setIsLoading(false);
		if (list != null)
		{
			this.fragment.favoritesAdapter.setItems(list);
			FavoritesFragment.ChannelAdapter adapter = this.fragment.favoritesAdapter;
			adapter.filteredItems.clear();
			adapter.filteredItems.addAll(list);
		}
	}
}
