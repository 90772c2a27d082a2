/*
 * Tells the user that storage permission was denied and offers a retry. The positive button either
 * asks again for read and write external storage or opens this app's system settings page, and the
 * negative button only closes the dialog. The host is kept only if it is a BaseActivity, and the
 * builder and both permission calls use it, so it is held from attach until detach.
 */
package app.ui.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.sydavel.android.BaseActivity;
import com.sydavel.android.R;

/**
 * A AlertDialog that show a AlertDialog asking the user for permissions
 */
public class PermissionDialog extends DialogFragment {

    /**
     * Base activity
     */
    public BaseActivity baseActivity;


    /*
     * {@inheritDoc}
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof BaseActivity) {
            baseActivity = (BaseActivity) context;
        }
    }

    /* {@inheritDoc} */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
        builder.setTitle(R.string.permission_denied);
        builder.setMessage(R.string.permission_global)
                .setPositiveButton(R.string.permission_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The rationale check is true when the user has denied before without
                        // choosing not to be asked again, so a fresh request can still show the
                        // system prompt. When it is false for both permissions, as after "don't
                        // ask again", the code sends the user to settings instead.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(baseActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(baseActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            // Request code 100 identifies this request in the activity's
                            // onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(baseActivity,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                    100);
                        } else {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The "package" URI names this app, so the settings screen opens on
                            // its own details page.
                            Uri uri = Uri.fromParts("package", baseActivity.getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    }
                })
                .setNegativeButton(R.string.permission_im_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dismiss();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared after detaching so the fragment keeps no reference to the activity.
        baseActivity = null;
    }
}
