/*
 * Shows an update screen: a random title and subtitle pair over a random background color, the new
 * version's name, its HTML changelog and an install button. Version and changelog come from the
 * launching intent's extras when present. Otherwise a background UpdateTask fetches them from a
 * server record and fills the views when it finishes. The install button passes a downloaded APK
 * from the public Downloads folder to the system installer, but only after a version check against
 * the running app's version code. App.initialized is true while this screen is resumed and false
 * once it pauses.
 */
package com.sydavel.tv;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import app.eldabex.AppUtils;
import app.net.ServerListFetcher;
import app.controls.ControlsHideTimer;

import com.sydavel.android.App;
import com.sydavel.android.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivity extends AppCompatActivity {
    public static final String CLASS_NAME = UpdateActivity.class.getName();
    /**
     * Started in onCreate and again in every onResume.
     */
    public ControlsHideTimer checker;

    @Override
    public void onPause() {
        super.onPause();
        App.initialized = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        App.initialized = true;
        checker.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tv_updates_layout);

        checker = new ControlsHideTimer(this, 3, 2, null);
        checker.start();

        TextView version = findViewById(R.id.update_version);
        TextView message = findViewById(R.id.update_message);
        TextView title = findViewById(R.id.update_title);
        TextView subtitle = findViewById(R.id.update_subtitle);
        View frame = findViewById(R.id.update_frame);

        Random random = new Random();
        TypedArray colors = getResources().obtainTypedArray(R.array.categories_status_bar_colors);
        String[] titles = getResources().getStringArray(R.array.update_titles);
        String[] subtitles = getResources().getStringArray(R.array.update_subtitles);
        View installView = findViewById(R.id.update_install);

        installView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The APK is expected under a fixed name in the public Downloads directory.
                File updateFile = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), "sydavel.apk");
                // The click is ignored unless AppUtils judges the archive to be at least the
                // running version code.
                if (!AppUtils.isArchiveVersionAtLeast(UpdateActivity.this, App.getVersionCode(), updateFile)) {
                    return;
                }

                Intent intent;
                int flags;

                // From Nougat on, a file URI handed to another app throws FileUriExposedException.
                // The file is therefore shared through a FileProvider content URI with a temporary
                // read grant, whose authority must match the provider declared as the package name
                // plus ".fileprovider".
                if (AppUtils.isNougatOrLater()) {
                    intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    Uri uri = FileProvider.getUriForFile(UpdateActivity.this, getApplicationContext().getPackageName() + ".fileprovider", updateFile);
                    intent.setData(uri);
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;

                } else {
                    // Older releases accept a plain file URI with the APK MIME type, and NEW_TASK
                    // is used instead of a read grant.
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(updateFile), "application/vnd.android.package-archive");
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK;
                }

                // setFlags replaces any existing flags with the single one chosen above.
                intent.setFlags(flags);

                startActivity(intent);
            }
        });

        installView.requestFocus();

        int colorSelected = random.nextInt(colors.length());
        // One index serves both arrays, so a title always pairs with the subtitle at the same
        // position, and subtitles needs at least as many entries as titles.
        int i = random.nextInt(titles.length);

        title.setText(titles[i]);
        subtitle.setText(subtitles[i]);

        //noinspection ResourceType
        frame.setBackgroundColor(getResources().getColor(colors.getResourceId(colorSelected, 0)));

        colors.recycle();

        Intent intent = getIntent();

        if (intent != null) {
            Bundle args = intent.getExtras();

            // When extras are present the caller already supplied the data, so no network fetch is
            // made.
            if (args != null) {
                String versionChangelog = args.getString("versionChangelog");
                String versionName = args.getString("versionName");
                Spanned spanned;

                // The two-argument fromHtml exists only from Nougat, and older releases use the
                // one-argument form.
                if (AppUtils.isNougatOrLater()) {
                    spanned = Html.fromHtml(versionChangelog, Html.FROM_HTML_MODE_LEGACY);

                } else {
                    //noinspection deprecation
                    spanned = Html.fromHtml(versionChangelog);
                }

                //noinspection ConstantConditions
                version.setText(String.format(Locale.US,
                        getString(R.string.update_service_version), versionName));

                message.setText(spanned);

            } else {
                // Without extras the data is fetched in the background, and the task holds only
                // weak references so it does not keep this activity or its views alive.
                new UpdateTask(this, version, message).execute();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Fetches the version name and changelog off the main thread, then writes them into the two
     * views on the main thread.
     */
    public static class UpdateTask extends AsyncTask<Void, Void, Void> {
        public final WeakReference<TextView> versionView;
        public final WeakReference<TextView> messageView;
        public final WeakReference<Context> contextRef;

        public String versionName;
        public String changelog;

        @Override
        public Void doInBackground(Void... voids) {
            Context context = contextRef.get();

            // If the context has already been collected, the fetch is skipped and both fields stay
            // null.
            if (context != null) {
                try {
                    // A null record leaves both fields null, and a missing key makes getString
                    // throw the JSONException caught below.
                    JSONObject data = ServerListFetcher.fetchAliveServer();

                    if (data != null) {
                        changelog = data.getString("versionChangelog");
                        versionName = data.getString("versionName");
                    }

                } catch (NullPointerException | JSONException e) {
                    // ignored, the views keep their current text
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void param) {
            super.onPostExecute(param);
            TextView version = versionView.get();
            TextView message = messageView.get();

            // All four must be non-null: the views may be gone with the activity, and a failed
            // fetch leaves the strings null, in which case the views keep their text.
            if (version != null && message != null && versionName != null && changelog != null) {
                // Unlike the extras path, this shows the raw version name without the formatted
                // version string.
                version.setText(versionName);

                if (AppUtils.isNougatOrLater()) {
                    message.setText(Html.fromHtml(changelog, Html.FROM_HTML_MODE_LEGACY));

                } else {
                    //noinspection deprecation
                    message.setText(Html.fromHtml(changelog));
                }
            }
        }

        public UpdateTask(Context context, TextView version, TextView message) {
            versionView = new WeakReference<>(version);
            messageView = new WeakReference<>(message);
            contextRef = new WeakReference<>(context);
        }
    }
}
