/*
 * Shows an about screen as a list of titled rows and opens a dialog when a row is tapped. onCreate
 * styles the action bar, status bar and window, fills the list from two parallel string arrays
 * through AboutAdapter, and on first creation adds a RetainedHandlerFragment. Row 0 shows the app
 * version and does nothing on tap, row 1 opens the update dialog, and any later row opens the
 * about dialog for its position.
 */
package com.sydavel.android;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.dashboard.RetainedHandlerFragment;
import app.eldabex.AppUtils;
import app.ui.dialog.AboutDialogFragment;
import app.ui.dialog.UpdateDialogFragment;

public class AboutActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Pairs titles with summaries by index: the titles back the adapter, and summaries comes from
     * a second array, which needs at least as many entries as there are titles for getView to stay
     * in range.
     */
    public class AboutAdapter extends ArrayAdapter<String> {
        public String[] summaries;

        public AboutAdapter(Context context, int resource, int textViewResourceId, String[] titles) {
            super(context, resource, textViewResourceId, titles);
            this.summaries = context.getResources().getStringArray(R.array.about_summary);
        }

        @Override
        @NonNull
        public View getView(int position, View view, @NonNull ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A fresh row is inflated only when no recycled view is passed in; its two text views
            // are found once and kept in a ViewHolder tag, so recycled rows skip the lookups.
            if (view == null) {
                view = ((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(R.layout.about_layout_row, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) view.findViewById(R.id.about_title);
                viewHolder.summaryView = (TextView) view.findViewById(R.id.about_summary);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.titleView.setText(getItem(position));
            // Row 0 ignores its summary entry and shows the version name; with false,
            // getVersionLabel returns that name unchanged.
            if (position != 0) {
                viewHolder.summaryView.setText(this.summaries[position]);
            } else {
                viewHolder.summaryView.setText(App.getVersionLabel(false));
            }
            return view;
        }
    }

    public static class ViewHolder {
        public TextView summaryView;
        public TextView titleView;

        public ViewHolder() {
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.about_layout);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(R.string.about_sydavel);
        }
        ActionBar backgroundActionBar = getSupportActionBar();
        if (backgroundActionBar != null) {
            backgroundActionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.black)));
        }
        ActionBar statusBarActionBar = getSupportActionBar();
        // The status bar is recoloured only on Lollipop or later and only when an action bar
        // exists. The two flags are FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS and FLAG_TRANSLUCENT_STATUS,
        // because setStatusBarColor takes effect only while the window draws the bar background
        // and the status bar is not translucent.
        if (AppUtils.isLollipopOrLater() && statusBarActionBar != null) {
            Window window = getWindow();
            window.addFlags(Integer.MIN_VALUE);
            window.clearFlags(67108864);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.black));
        }
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(R.color.window_about_background);
        }
        ListView listView = (ListView) findViewById(R.id.about_listView);
        listView.setAdapter(new AboutAdapter(this, R.layout.about_layout_row, 0, getResources().getStringArray(R.array.about_title)));
        listView.setOnItemClickListener(this);
        // A null bundle means first creation; after a recreation the fragment manager restores the
        // fragment itself, so adding it only here keeps a single one under its class-name tag.
        if (bundle == null) {
            RetainedHandlerFragment retainedHandlerFragment = new RetainedHandlerFragment();
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction beginTransaction = supportFragmentManager.beginTransaction();
            beginTransaction.add(retainedHandlerFragment, RetainedHandlerFragment.class.getName());
            beginTransaction.commit();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Bundle bundle = new Bundle();
        if (position == 0) {
            return;
        }
        if (position != 1) {
            bundle.putInt("ABOUT_POSITION", position);
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            // Looking up the tag first keeps repeated taps from stacking a second dialog while one
            // is already showing.
            if (supportFragmentManager.findFragmentByTag(AboutDialogFragment.class.getName()) == null) {
                AboutDialogFragment aboutDialogFragment = new AboutDialogFragment();
                aboutDialogFragment.setArguments(bundle);
                aboutDialogFragment.show(supportFragmentManager, AboutDialogFragment.class.getName());
            }
            return;
        }
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        if (supportFragmentManager.findFragmentByTag(UpdateDialogFragment.class.getName()) == null) {
            UpdateDialogFragment updateDialogFragment = new UpdateDialogFragment();
            updateDialogFragment.setCancelable(false);
            updateDialogFragment.show(supportFragmentManager, UpdateDialogFragment.class.getName());
        }
    }
}
