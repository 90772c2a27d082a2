/*
 * Shows a titled list of three actions and runs the one the user taps: opening StreamsDialog with
 * this fragment's own arguments, opening TimePickerDialog, or sending a share intent built from
 * the "item" argument. The host captured in onAttach supplies the builder's context and the
 * fragment manager for the follow-up dialogs, and it is cleared in onDestroy. MoreActionsAdapter
 * draws each row with a tinted icon picked by the same position the click handler switches on. Row
 * order in the actions array, the icon array and the switch cases must therefore line up.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.eldabex.AppUtils;

import com.sydavel.android.R;

import java.util.Map;

/**
 * More dialog
 */
public class MoreActionsDialog extends DialogFragment {
    /**
     * The host activity
     */
    public FragmentActivity activity;

    /*
     * {@inheritDoc}
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        // Below API 23 this overload also records the host; the Context overload below records it
        // on every level, so both can assign the same object.
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < 23) {
            if (activity instanceof Activity) {
                this.activity = (FragmentActivity) activity;
            }
        }
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast requires the host to be a FragmentActivity; a plain Activity host throws
        // ClassCastException here.
        if (context instanceof Activity) {
            activity = (FragmentActivity) context;
        }
    }

    /* {@inheritDoc} */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_Sydavel_AlertDialogCompat);

        builder.setTitle(getString(R.string.more_title));
        // The adapter's row positions arrive as "which" below; a position outside 0 to 2 falls
        // through the switch and does nothing.
        builder.setAdapter(new MoreActionsAdapter(activity), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                DialogFragment dialog;
                switch (which) {
                    // Play with
                    case 0:
                        dialog = new StreamsDialog();
                        // Passing the same Bundle lets StreamsDialog read its "streams",
                        // "audio_selected" and "video_selected" entries from what this dialog was
                        // given.
                        dialog.setArguments(getArguments());
                        dialog.show(activity.getSupportFragmentManager(), StreamsDialog.class.getName());
                        break;
                    // Set alarm
                    case 1:
                        dialog = new TimePickerDialog();
                        dialog.show(activity.getSupportFragmentManager(), TimePickerDialog.class.getName());
                        break;
                    // Share with
                    case 2:
                        // Requires arguments holding an "item" query string; parseQuery turns it
                        // into a map whose name, category and _id fill the share_stream format,
                        // and any missing key reaches the format as null.
                        Map<String, String> itemData = AppUtils.parseQuery(getArguments().getString("item"));
                        String text = getString(R.string.share_stream,
                                itemData.get("name"),
                                itemData.get("category"),
                                itemData.get("_id"));
                        Intent sendIntent = new Intent();
                        sendIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        // Wrapping the intent in a chooser lets the user pick the receiving app
                        // each time, under the share_using title.
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_using)));
                        break;
                }
            }
        });
        return builder.create();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        activity = null;
        super.onDestroy();
    }
    /**
     * Array adapter over the more_actions strings that restyles the platform select_dialog_item
     * row with a fixed text size, a fixed color and a left icon.
     */
    public static class MoreActionsAdapter extends ArrayAdapter<String> {

        public MoreActionsAdapter(Context context) {
            super(context, android.R.layout.select_dialog_item);
            // actionIcons has three entries and getView indexes it by position, so this string
            // array may hold at most three items.
            this.addAll(context.getResources().getStringArray(R.array.more_actions));
        }

        /**
         * Icon displayed for each action
         */
        public final static int[] actionIcons = {
                R.drawable.ic_audiotrack_dark,
                R.drawable.ic_alarm_white_24dp,
                R.drawable.ic_action_share_white
        };

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // Get the actual text
            TextView textView = view.findViewById(android.R.id.text1);
            // Set its size
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Set its color
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.alertdialog_text_primary));
            // Get the icon associated
            Drawable drawable = ContextCompat.getDrawable(getContext(), actionIcons[position]);
            // Set its color filter
            int color = ContextCompat.getColor(getContext(), R.color.alertdialog_text_primary);
            if (drawable != null) {
                // mutate() gives this drawable its own state, so the color filter does not tint
                // other users of the same icon resource.
                drawable.mutate();
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            // Set the icon
            textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            // Apply the padding between drawable and textview
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics());
            // The gap is 12dp converted to pixels for the current screen, for example 24 px at a
            // density of 2.0.
            textView.setCompoundDrawablePadding(padding);
            return view;
        }
    }
}
