/*
 * Shows a progress dialog while an update check runs. onCreate starts an UpdateDownloader with
 * updateCallback and executes it; the dialog from onCreateDialog starts indeterminate with a
 * checking message. The callback then shows download progress, shows the latest-version message,
 * or launches an UpdateActivity when status 1 is reported. Each result schedules a dismiss 2.5
 * seconds later, dismissing cancels the task, and if no task could be started onResume dismisses
 * right away.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.update.UpdateDownloader;
import app.update.UpdateDownloader.UpdateListener;

import com.sydavel.android.App;
import com.sydavel.android.R;
import com.sydavel.tv.UpdateActivity;
import com.sydavel.views.CustomProgressBar;

public class UpdateDialogFragment extends DialogFragment {
    /**
     * Null when startUpdate returns no task; onResume then dismisses, and onDismiss has nothing to
     * cancel.
     */
    public UpdateDownloader updateTask;

    public Activity activity;

    public CustomProgressBar progressBar;

    public TextView messageView;
    /**
     * Posts dismissRunnable on the thread that created the fragment.
     */
    public final Handler handler = new Handler();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity)
            activity = (Activity) context;
    }

    /**
     * Starts the update check.
     *
     * @param savedInstanceState bundle with saved state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // updateCallback is a field initialized before onCreate runs, so it is non-null when
        // passed here.
        updateTask = UpdateDownloader.startUpdate(updateCallback, true);

        if (updateTask != null)
            updateTask.execute();
    }

    /**
     * Builds the dialog.
     *
     * @param savedInstanceState bundle with saved state
     * @return AlertDialog
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@NonNull Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Inflated without a parent because the builder adds the view to the dialog.
        View dialogView = activity.getLayoutInflater().inflate(R.layout.update_dialog_layout, null, false);

        progressBar = dialogView.findViewById(R.id.update_progressbar);
        messageView = dialogView.findViewById(R.id.update_message);

        progressBar.setIndeterminate(true);
        messageView.setText(R.string.update_dialog_checking);

        builder.setTitle(R.string.app_name);
        builder.setIcon(R.drawable.ic_launcher_white);
        builder.setView(dialogView);

        return builder.create();
    }

    /**
     * Clears the dismiss message of a retained dialog.
     */
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // For a retained instance, clearing the dismiss message keeps the dialog from reporting a
        // dismiss when only its view is destroyed.
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        activity = null;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // Any dismissal cancels the running task, allowing interruption.
        if (updateTask != null)
            updateTask.cancel(true);
    }

    /**
     * Dismisses the dialog if no update check could be started.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (updateTask == null)
            dismiss();
    }

    /**
     * Receives the result and progress of the update check.
     */
    public UpdateListener updateCallback = new UpdateListener() {
        @Override
        public void onUpdateResult(int status, String versionName, String versionChangelog) {
            // 1: a newer version is available
            if (status == 1) {
                Context context = getContext();
                if (context == null)
                    return;

                Intent intent;
                UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
                // A TV UI mode or App.isTv() selects the TV UpdateActivity; otherwise the one in
                // the android package opens.
                if ((uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) || App.isTv())
                    intent = new Intent(context, UpdateActivity.class);
                else
                    intent = new Intent(context, com.sydavel.android.UpdateActivity.class);

                intent.putExtra("versionName", versionName);
                intent.putExtra("versionChangelog", versionChangelog);
                startActivity(intent);
            } else {
                // Any status other than 1 is shown as the latest version, with the bar filled to
                // 100.
                messageView.setText(R.string.update_latest_version);

                if (progressBar != null) {
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(100);
                }
            }

            // Earlier pending dismissals are cleared, so only one dismiss is due, 2500 ms after
            // the latest result.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(dismissRunnable, 2500);
        }

        @Override
        public void onProgress(int progress) {
            if (progressBar != null) {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(progress);
            }

            // Progress switches the message from checking to downloading.
            messageView.setText(R.string.update_dialog_downloading);
        }

        @Override
        public void onStart() {
            // Once the task starts, the dialog can no longer be cancelled by back press or an
            // outside touch.
            setCancelable(false);
        }
    };

    public final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            Dialog dialog = getDialog();

            // Skips dismissing when the dialog is gone or already hidden.
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        }
    };
}
