/*
 * Shows the time options from the time_summary array and, on Start, passes the matching value from
 * the time_usecs array to the host's TimeSelectionListener; Cancel reports onCancelled instead. A
 * row's position in the ListView is the only link between the two arrays, so their entries must
 * stay in the same order. Both buttons share one click listener that closes only the dialog window
 * afterwards. The host context and listener captured in onAttach are cleared in onDestroy.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.sydavel.android.R;

import java.util.ArrayList;
import java.util.Arrays;

public class TimePickerDialog extends DialogFragment {

    /**
     * Listener reference.
     */
    public TimeSelectionListener listener;

    /**
     * ListView reference.
     */
    public ListView listView;

    /**
     * Context reference.
     */
    public Context context;

    /**
     * Attach to context.
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < 23) {
            this.context = activity;
            if (activity instanceof Activity) {
                // Below API 23 this overload also captures the host; the cast requires it to
                // implement TimeSelectionListener.
                this.listener = (TimeSelectionListener) activity;
            }
        }
    }

    /**
     * Attach to context.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof Activity) {
            // A non-activity context leaves listener null, so both buttons then only close the
            // dialog.
            this.listener = (TimeSelectionListener) context;
        }
    }

    /**
     * Dismisses only the dialog window.
     */
    @Override
    public void dismiss() {
        // Closes the Dialog object directly rather than calling DialogFragment.dismiss(), so this
        // call does not remove the fragment itself; when no dialog exists yet it does nothing.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Builds the time picker AlertDialog.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_Sydavel_AlertDialogCompat);

        // Get the layout inflater and apply to the builder
        final View dialogLayout = View.inflate(getActivity(), R.layout.time_picker_dialog, null);
        // Retrieve the buttons
        AppCompatButton cancel = dialogLayout.findViewById(R.id.cancel);
        AppCompatButton start = dialogLayout.findViewById(R.id.start);
        // Set the button listeners
        cancel.setOnClickListener(clickListener);
        start.setOnClickListener(clickListener);
        // Reference, setup listview and adapter
        listView = dialogLayout.findViewById(R.id.listView);
        // Row i of this list pairs with entry i of time_usecs when Start is pressed.
        ArrayList<String> summary = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.time_summary)));
        TimeAdapter adapter = new TimeAdapter(getContext(), summary);
        listView.setAdapter(adapter);
        builder.setView(dialogLayout);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Standard click listener.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.start:
                    // Without a listener nothing is reported, but the dialog is still dismissed
                    // below.
                    if (listener != null) {
                        // Retrieve the selected position
                        int position = listView.getCheckedItemPosition();
                        // Retrieve the time values
                        int[] time_usecs = getResources().getIntArray(R.array.time_usecs);
                        // Check if valid
                        if (position >= 0 && position < time_usecs.length) {
                            // getCheckedItemPosition gives -1 when no row is checked or the list
                            // has no choice mode, and the range check then skips the callback; a
                            // position past the end of time_usecs is skipped the same way. With
                            // the third row checked, position 2 sends time_usecs[2].
                            listener.onTimeSelected(time_usecs[position]);
                        }
                    }
                    break;
                case R.id.cancel:
                    if (listener != null) {
                        listener.onCancelled();
                    }
                    break;
            }
            // Dismiss the AlertDialog
            dismiss();
        }
    };

    /*
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        listener = null;
        listView = null;
        context = null;
        super.onDestroy();
    }

    /**
     * Container Interface to pass data back to the hosting activity.
     */
    public interface TimeSelectionListener {
        void onTimeSelected(int usecs);
        void onCancelled();
    }

    /**
     * Binds each time_summary string to the title of a time_picker_item row, reusing convertView
     * when the list hands back a recycled row.
     */
    public static final class TimeAdapter extends ArrayAdapter<String> {
        public TimeAdapter(Context context, ArrayList<String> items) {
            super(context, 0, items);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            String item = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.time_picker_item, parent, false);
            }
            CheckedTextView title = (CheckedTextView) convertView.findViewById(R.id.title);
            title.setText(item);
            return convertView;
        }
    }
}
