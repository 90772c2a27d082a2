/*
 * Lists the available video and audio streams as checkable rows and, on Start, hands the chosen
 * video id and audio id to the host activity. onCreate turns the "streams" argument into an
 * id-to-label map plus the initial selections. onCreateDialog builds the layout and loads them
 * into a StreamsAdapter, and StreamClickListener updates the adapter's selections as rows are
 * tapped. The Start handler reads the selections from the adapter, not from this fragment's
 * fields, which only seed it.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.eldabex.AppUtils;

import com.sydavel.android.R;
import com.sydavel.views.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A AlertDialog that lets the user pick the video and audio streams to play.
 */
public class StreamsDialog extends DialogFragment {

    public final static String TAG = StreamsDialog.class.getName();

    /**
     * The host context
     */
    public Context context;

    /**
     * The listener
     */
    public StreamSelectionListener listener;

    /**
     * The current streams
     */
    public Map<String, String> streams;

    /**
     * The video id selected
     */
    public int videoSelected;

    /**
     * The audio id selected
     */
    public int audioSelected;

    /**
     * The empty recylerview
     */
    public EmptyRecyclerView recyclerView;

    /**
     * The adapter
     */
    public StreamsAdapter adapter;

    /**
     * Standard click listener.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Only Start reports a choice; Cancel and any other view reach dismiss() without a
                // callback.
                case R.id.start:
                    if (listener != null) {
                        listener.onStreamsSelected(adapter.videoSelected, adapter.audioSelected);
                    }
                    break;
            }
            dismiss();
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < 23) {
            this.context = activity;
            if (activity instanceof Activity) {
                // Below API 23 this overload also stores the host; the cast throws
                // ClassCastException if the activity does not implement StreamSelectionListener.
                this.listener = (StreamSelectionListener) activity;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof Activity) {
            // Any Activity host must implement the listener; a non-activity context leaves
            // listener null, so Start then only dismisses.
            this.listener = (StreamSelectionListener) context;
        }
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Keys become stream ids and values become labels; getInt gives 0 for a missing
            // selection key, matching the no-arguments branch below.
            this.streams = AppUtils.parseSortedQuery(arguments.getString("streams"));
            this.audioSelected = arguments.getInt("audio_selected");
            this.videoSelected = arguments.getInt("video_selected");
        } else {
            this.streams = new HashMap<>();
            this.videoSelected = 0;
            this.audioSelected = 0;
        }
    }

    /*
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_Sydavel_AlertDialogCompat);
        // Get the layout inflater and apply to the builder
        final View dialogLayout = View.inflate(context, R.layout.fragment_dialog_streams, null);
        final View emptyView = dialogLayout.findViewById(R.id.recyclerview_empty);
        // Retrieve the buttons
        AppCompatButton cancel = dialogLayout.findViewById(R.id.cancel);
        AppCompatButton start = dialogLayout.findViewById(R.id.start);
        // Set the button listeners
        cancel.setOnClickListener(clickListener);
        start.setOnClickListener(clickListener);
        // Set the adapter on the recylcerview
        recyclerView = dialogLayout.findViewById(R.id.recyclerview);
        recyclerView.setEmptyView(emptyView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new StreamsAdapter();
        recyclerView.setAdapter(adapter);
        // setStreams takes audio before video, the reverse of the listener callback's order.
        adapter.setStreams(streams, audioSelected, videoSelected);
        builder.setView(dialogLayout);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.context = null;
    }

    /**
     * Container Interface to pass data back to the hosting activity.
     */
    public interface StreamSelectionListener {
        void onStreamsSelected(int videoSelectedId, int audioSelectedId);
    }
    /**
     * Holds the row's CheckedTextView, whose text, tag, checked state and click listener are all
     * reset on every bind.
     */
    public static class StreamViewHolder extends RecyclerView.ViewHolder  {
        public CheckedTextView textView;
        public StreamViewHolder(View v) {
            super(v);
            textView = v.findViewById(R.id.text);
        }
    }
    /**
     * Keeps ids and labels as parallel lists plus the current selections; StreamClickListener
     * writes a selection and then calls notifyDataSetChanged so every row redraws its check mark.
     */
    public static class StreamsAdapter extends RecyclerView.Adapter {

        /**
         * The video id selected
         */
        public int videoSelected;

        /**
         * The audio id selected
         */
        public int audioSelected;

        /**
         * The ids
         */
        public List<String> ids;

        /**
         * The labels
         */
        public List<String> labels;

        /**
         * Stream adapter constructor
         */
        public StreamsAdapter() {
            labels = new ArrayList<>();
            ids = new ArrayList<>();
        }

        /**
         * {@inheritDoc}
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Retrieve a new view holder
            View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_dialog_streams_row, parent, false);
            return new StreamViewHolder(layout);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            StreamViewHolder vh = (StreamViewHolder) holder;
            String name =  labels.get(position);
            // Keys must be decimal integers; a non-numeric key throws NumberFormatException during
            // binding.
            int id = Integer.valueOf(ids.get(position));
            // A row counts as video only when its label contains "VIDEO" in upper case; every
            // other row is treated as audio.
            boolean isVideo = name.contains("VIDEO");
            vh.textView.setText(name);
            SparseIntArray type = new SparseIntArray();
            // The tag holds one entry: the kind as key (1 for video, 0 for audio) and the stream
            // id as value, which StreamClickListener reads back with keyAt(0) and valueAt(0). A
            // video row with id 7 gets {1: 7}.
            type.put(isVideo ? 1 : 0, id);
            vh.textView.setTag(type);
            // The check ignores the row's kind: with videoSelected 3 and audioSelected 5, rows
            // with id 3 or 5 are checked whether they are video or audio.
            vh.textView.setChecked((id == audioSelected) || (id == videoSelected));
            vh.textView.setOnClickListener(new StreamClickListener(this));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getItemCount() {
            return labels.size();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void unregisterAdapterDataObserver(@NonNull RecyclerView.AdapterDataObserver observer) {
            if (observer != null) {
                try {
                    super.unregisterAdapterDataObserver(observer);
                } catch (IllegalStateException e) {
                    // The observer was not registered, ignore
                }
            }
        }

        /**
         * Set the new video/audio streams
         * @param streams the new streams
         * @param audioSelected the audio selected id
         * @param videoSelected the video selected id
         */
        public void setStreams(Map<String, String> streams, int audioSelected, int videoSelected) {
            this.labels.clear();
            this.ids.clear();
            // Both lists come from the same map so index i of each belongs to one entry; clearing
            // them first makes a repeated call replace the rows rather than append.
            this.labels.addAll(streams.values());
            this.ids.addAll(streams.keySet());
            this.videoSelected = videoSelected;
            this.audioSelected = audioSelected;
            // Every row is rebound because the selections may have changed along with the data.
            notifyDataSetChanged();
        }
    }
}
