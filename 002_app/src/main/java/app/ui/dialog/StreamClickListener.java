package app.ui.dialog;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckedTextView;

/**
 * Shared by every stream row. It keeps one selected stream per kind in the adapter.
 */
public class StreamClickListener implements View.OnClickListener {

    /**
     * The stream adapter
     */
    public final StreamsDialog.StreamsAdapter adapter;

    /**
     * Constructor with adapter
     * @param adapter the stream adapter
     */
    public StreamClickListener(StreamsDialog.StreamsAdapter adapter) {
        this.adapter = adapter;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        // Retrieve the checked text view
        CheckedTextView checkedTextView = (CheckedTextView) v;
        // Check that the view is present
        if (checkedTextView != null) {
            // Retrieve the key
            SparseIntArray type = (SparseIntArray) checkedTextView.getTag();
            // Check if video
            boolean isVideo = (type.keyAt(0) == 1);
            // Reads the single entry put in the tag by onBindViewHolder.
            int id = type.valueAt(0);
            if (isVideo) {
                adapter.videoSelected = id;
            } else {
                adapter.audioSelected = id;
            }
            // Rebinds every row so the previously selected row of the same kind is unchecked.
            adapter.notifyDataSetChanged();
        }
    }
}
