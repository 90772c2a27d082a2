/*
 * Tracks selected adapter positions as the keys of a SparseBooleanArray. Toggling adds or removes
 * a key, and clearing empties the array and then redraws each row that was selected.
 */
package app.channels.list;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

  public SparseBooleanArray selectedPositions = new SparseBooleanArray();

  public void clearSelection() {
    // Positions are copied before the clear so that those rows can still be notified afterwards.
    List<Integer> selection = getSelectedPositions();
    selectedPositions.clear();
    for (Integer i : selection) {
      notifyItemChanged(i);
    }
  }

  public List<Integer> getSelectedPositions() {
    List<Integer> positions = new ArrayList<>(selectedPositions.size());
    for (int i = 0; i < selectedPositions.size(); i++) {
      positions.add(selectedPositions.keyAt(i));
    }
    return positions;
  }

  /**
   * Builds the full list of positions on each call, so the cost grows with the size of the
   * selection.
   */
  public boolean isSelected(int position) {
    return getSelectedPositions().contains(position);
  }

  /**
   * Does not notify the adapter, so the caller must redraw the row.
   */
  public void toggleSelection(int position) {
    if (selectedPositions.get(position, false)) {
      selectedPositions.delete(position);
    } else {
      selectedPositions.put(position, true);
    }
  }
}
