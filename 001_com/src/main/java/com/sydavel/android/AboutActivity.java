/*
 * Shows an About screen: a list of titles with summaries under a black action bar and status bar,
 * plus in-app update checking. On first creation it adds a headless UpdateCheckFragment. Tapping
 * row 1 restarts an UpdateTaskFragment with "update" set to true, and tapping any row past 1 opens
 * an AboutItemDialogFragment for that position. The public update methods find
 * UpdateProgressDialog by its class-name tag, so progress and dismiss calls do nothing until
 * showUpdateDialog has added the dialog. handleUpdateResult opens UpdateActivity or shows a toast,
 * then sends message 1 to the check fragment's handler.
 */
package com.sydavel.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydavel.services.BillingService;
import com.sydavel.utils.NativeUtils;

import unnamed.AboutItemDialogFragment;
import unnamed.AppUtils;
import unnamed.UpdateCheckFragment;
import unnamed.UpdateProgressDialog;
import unnamed.UpdateTaskFragment;

public class AboutActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener, UpdateTaskFragment.UpdateCheckListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.about_sydavel);
        }

        final ActionBar actionBar2 = getSupportActionBar();
        if (actionBar2 != null) {
            actionBar2.setBackgroundDrawable(new ColorDrawable(
                    ContextCompat.getColor(this, R.color.black)));
        }

        final ActionBar actionBar3 = getSupportActionBar();
        // The status bar is coloured only when AppUtils reports support and an action bar exists.
        // Clearing FLAG_TRANSLUCENT_STATUS is needed for setStatusBarColor to take effect.
        if (AppUtils.supportsStatusBarColor() && actionBar3 != null) {
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.black));
        }

        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(R.color.window_about_background);
        }

        final ListView listView = (ListView) findViewById(R.id.about_listView);
        listView.setAdapter(new AboutAdapter(this, getResources().getStringArray(R.array.about_title)));
        listView.setOnItemClickListener(this);

        // On recreation the fragment manager restores the existing check fragment, so it is added
        // only on a fresh start to avoid running two checks.
        if (savedInstanceState == null) {
            final UpdateCheckFragment fragment = new UpdateCheckFragment();
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(fragment, UpdateCheckFragment.class.getName());
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int pos, final long id) {
        final Bundle args = new Bundle();
        switch (pos) {
            // Row 0 is the version row and does nothing when tapped.
            case 0:
                return;
            case 1:
                final FragmentManager supportFragmentManager = getSupportFragmentManager();
                UpdateTaskFragment updateTaskFragment = (UpdateTaskFragment) supportFragmentManager
                        .findFragmentByTag(UpdateTaskFragment.class.getName());
                // Any earlier task fragment is removed first, so its tag stays unique and later
                // lookups find only the new task.
                if (updateTaskFragment != null) {
                    final FragmentTransaction beginTransaction = supportFragmentManager.beginTransaction();
                    beginTransaction.remove(updateTaskFragment);
                    beginTransaction.commit();
                }
                updateTaskFragment = new UpdateTaskFragment();
                args.putBoolean("update", true);
                updateTaskFragment.setArguments(args);
                final FragmentManager fragmentManager = supportFragmentManager;
                fragmentManager.beginTransaction().add(updateTaskFragment,
                        UpdateTaskFragment.class.getName()).commit();
                return;
            default:
                args.putInt("ABOUT_POSITION", pos);
                final FragmentManager supportFragmentManager2 = getSupportFragmentManager();
                // Skips showing a dialog if one is already present, so a quick double tap does not
                // stack two dialogs.
                if (supportFragmentManager2.findFragmentByTag(
                        AboutItemDialogFragment.class.getName()) == null) {
                    final AboutItemDialogFragment dialogFragment = new AboutItemDialogFragment();
                    dialogFragment.setArguments(args);
                    dialogFragment.show(supportFragmentManager2, AboutItemDialogFragment.class.getName());
                }
        }
    }

    public final void showUpdateDialog() {
        final FragmentManager supportFragmentManager = getSupportFragmentManager();
        UpdateProgressDialog updateProgressDialog = (UpdateProgressDialog)
                supportFragmentManager.findFragmentByTag(UpdateProgressDialog.class.getName());
        if (updateProgressDialog == null) {
            updateProgressDialog = new UpdateProgressDialog();
            // Not cancelable, so the download dialog can only be closed through
            // dismissUpdateDialog.
            updateProgressDialog.setCancelable(false);
            updateProgressDialog.show(supportFragmentManager, UpdateProgressDialog.class.getName());
        }
    }

    /**
     * Expects a progress value within the bar's range. The views are null-checked because the
     * dialog's views may not exist yet. setIndeterminate(false) switches the bar from a spinner to
     * a filling bar.
     */
    public final void updateDownloadProgress(final int progress) {
        final UpdateProgressDialog updateProgressDialog = (UpdateProgressDialog)
                getSupportFragmentManager().findFragmentByTag(UpdateProgressDialog.class.getName());
        if (updateProgressDialog != null) {
            if (updateProgressDialog.progressBar != null) {
                updateProgressDialog.progressBar.setIndeterminate(false);
                updateProgressDialog.progressBar.setProgress(progress);
            }
            if (updateProgressDialog.statusView != null) {
                updateProgressDialog.statusView.setText(R.string.update_dialog_downloading);
            }
        }
    }

    public final void dismissUpdateDialog() {
        final FragmentManager supportFragmentManager = getSupportFragmentManager();
        final UpdateProgressDialog updateProgressDialog = (UpdateProgressDialog)
                supportFragmentManager.findFragmentByTag(UpdateProgressDialog.class.getName());
        if (updateProgressDialog != null) {
            // Removes the dialog through a transaction instead of dismiss; if no dialog was ever
            // shown, nothing happens.
            final FragmentTransaction beginTransaction = supportFragmentManager.beginTransaction();
            beginTransaction.remove(updateProgressDialog);
            beginTransaction.commit();
        }
    }

    public final void handleUpdateResult(final boolean updateAvailable, final String versionName, final String versionChangelog) {
        if (updateAvailable) {
            final Intent intent = new Intent(this, UpdateActivity.class);
            intent.putExtra("versionName", versionName);
            intent.putExtra("versionChangelog", versionChangelog);
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.update_latest_version), Toast.LENGTH_LONG).show();
        }
        final UpdateCheckFragment updateCheckFragment = (UpdateCheckFragment) getSupportFragmentManager()
                .findFragmentByTag(UpdateCheckFragment.class.getName());
        if (updateCheckFragment != null) {
            // Sends what = 1 with a null object to the check fragment's handler after both the
            // update and the no-update outcome.
            final Message obtainMessage = updateCheckFragment.handler.obtainMessage(1, null);
            updateCheckFragment.handler.sendMessage(obtainMessage);
        }
    }

    /**
     * Summaries are read by the same position as titles, so about_summary needs at least as many
     * entries as about_title. Entry 0 is never read, because row 0 shows the version label
     * instead.
     */
    static final class AboutAdapter extends ArrayAdapter<String> {
        private String[] summaries;

        AboutAdapter(final Context context, final String[] array) {
            super(context, R.layout.about_layout_row, 0, array);
            summaries = context.getResources().getStringArray(R.array.about_summary);
        }

        @Override
        public final View getView(final int position, View view, final ViewGroup parent) {
            // A new row is inflated only when there is no recycled view. The holder stored in the
            // tag saves repeated findViewById calls on reuse.
            if (view == null) {
                view = ((LayoutInflater) parent
                        .getContext().getSystemService("layout_inflater")).inflate(R.layout.about_layout_row, parent, false);
                final AboutViewHolder holder2 = new AboutViewHolder();
                holder2.titleView = (TextView) view.findViewById(R.id.about_title);
                holder2.summaryView = (TextView) view.findViewById(R.id.about_summary);
                view.setTag(holder2);
            }
            final AboutViewHolder holder = (AboutViewHolder) view.getTag();
            holder.titleView.setText(this.getItem(position));
            if (position != 0) {
                holder.summaryView.setText(this.summaries[position]);
            } else {
                // the first row shows the version, labelled premium when the license checks pass
                holder.summaryView.setText(App.getVersionLabel(BillingService.isPremium(
                        this.getContext()) && NativeUtils.safeBoolean(
                        NativeUtils.safeInt()) && String.valueOf(NativeUtils.safeLong()).equals(
                        NativeUtils.safeString())));
            }
            return view;
        }
    }

    static final class AboutViewHolder {
        TextView titleView;
        TextView summaryView;
    }
}
