/*
 * Update screen. It shows a random title and subtitle pair on a random side colour, the version
 * name and an HTML changelog, plus an install button that opens the package installer for a
 * downloaded APK. When TVActivity.showUpdate supplies the "versionName" and "versionChangelog"
 * extras, they are shown directly. Otherwise VersionFetchTask downloads a JSON version list in the
 * background and fills the same two views when it finishes. The static isVisible flag is true
 * while the screen is between onStart and onStop.
 */
package com.sydavel.tv;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.sydavel.android.App;
import com.sydavel.android.R;
import com.sydavel.services.StatusService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiConstants;
import unnamed.AppUtils;
import unnamed.LifecycleHelper;
import unnamed.NetworkErrors;

public class UpdateActivity extends AppCompatActivity {

    /**
     * Shared across all instances; it is set in onStart and cleared in onStop.
     */
    public static boolean isVisible;
    private static final String TAG = UpdateActivity.class.getName();

    private LifecycleHelper helper;

    /**
     * Static, with weak references, so a running fetch holds neither the activity nor its views;
     * if they are gone, the task does nothing.
     */
    static final class VersionFetchTask extends AsyncTask<Void, Void, Void> {

        /**
         * Both stay null unless parsing succeeds, and onPostExecute checks that before it touches
         * any view.
         */
        private String changelog, versionName;
        private final WeakReference<TextView> titleViewRef;
        private final WeakReference<TextView> messageViewRef;
        private final WeakReference<Context> contextRef;

        VersionFetchTask(final Context context, final TextView titleView, final TextView messageView) {
            this.titleViewRef = new WeakReference<>(titleView);
            this.messageViewRef = new WeakReference<>(messageView);
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected final Void doInBackground(Void[] voids) {
            return doFetchVersionInfo();
        }

        private Void doFetchVersionInfo() {
            final NetworkErrors connection = new NetworkErrors();
            final Context context = contextRef.get();
            if (context == null) {
                return null;
            }
            String json;

            try {

                // Uses the primary version URL when StatusService.isAlive accepts the connection,
                // and the fallback URL otherwise.
                if (StatusService.isAlive(connection)) {
                    json = connection.request(ApiConstants.getUrl(ApiConstants.VERSION_URL_PRIMARY));
                } else {
                    json = connection.request(ApiConstants.getUrl(ApiConstants.VERSION_URL_FALLBACK));
                }

                // Expects a JSON array whose first object has string fields versionChangelog and
                // versionName. A missing field or an empty array throws JSONException, which is
                // logged, and versionName then stays null.
                JSONObject versionObject = new JSONArray(json).getJSONObject(0);
                changelog = versionObject.getString("versionChangelog");
                versionName = versionObject.getString("versionName");
            } catch (final JSONException exception) {
                Log.e(TAG, "Malformed version response", exception);
            } catch (final NullPointerException exception) {
                Log.e(TAG, "Missing version response", exception);
            } catch (NetworkErrors.RequestException ignored) {
                Log.e(TAG, "Version request failed", ignored);
            }

            return null;
        }

        @Override
        protected final void onPostExecute(Void v) {
            super.onPostExecute(v);
            final TextView releaseView, changelogView;
            // Nothing is shown unless both values were parsed.
            if (versionName == null || changelog == null) {
                return;
            }
            if ((releaseView = titleViewRef.get()) != null && (changelogView = messageViewRef.get()) != null) {
                releaseView.setText(versionName);
                final Spanned log;
                // The overload with flags exists only from API 24. Older releases use the
                // one-argument form, which parses in legacy mode.
                if (AppUtils.isAtLeastNougat()) {
                    log = Html.fromHtml(changelog, Html.FROM_HTML_MODE_LEGACY);
                } else {
                    log = Html.fromHtml(changelog);
                }
                changelogView.setText(log);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.tv_updates_layout);
        helper = new LifecycleHelper(this, null);
        helper.register();
        final TextView version = findViewById(R.id.update_version);
        final TextView changelog = findViewById(R.id.update_message);
        final TextView title = findViewById(R.id.update_title);
        final TextView subtitle = findViewById(R.id.update_subtitle);
        final View sidebar = findViewById(R.id.update_frame);
        final Random rand = new Random();

        final TypedArray colors = getResources().obtainTypedArray(R.array.categories_status_bar_colors);
        final String[] title_list = getResources().getStringArray(R.array.update_titles);
        final String[] subtitle_list = getResources().getStringArray(R.array.update_subtitles);
        final View install = findViewById(R.id.update_install);
        install.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                // The installer opens sydavel.apk from the public Downloads folder. The check
                // below returns early unless StatusService.isApkAtLeastVersion accepts that file
                // against App.getVersionCode().
                final File apk = new File(Environment.getExternalStoragePublicDirectory(Environment
                        .DIRECTORY_DOWNLOADS), "sydavel.apk");
                if (!StatusService.isApkAtLeastVersion(UpdateActivity.this, App.getVersionCode(), apk)) {
                    return;
                }
                // The package-archive MIME type makes the system package installer handle the
                // file.
                final Intent update = new Intent("android.intent.action.VIEW");
                update.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                update.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(update);
            }
        });
        install.requestFocus();
        // nextInt(n) returns 0 to n-1, so with five colours the index is 0 to 4.
        final int std_color = rand.nextInt(colors.length());
        // One index picks both the title and the subtitle, which keeps them paired, so
        // subtitle_list needs at least as many entries as title_list.
        final int std_text = rand.nextInt(title_list.length);
        title.setText(title_list[std_text]);
        subtitle.setText(subtitle_list[std_text]);
        sidebar.setBackgroundColor(getResources().getColor(colors.getResourceId(std_color, 0)));
        colors.recycle();
        final Intent intent = getIntent();
        // With no intent, the version and changelog views stay as laid out.
        if (intent == null) {
            return;
        }
        // If either extra is missing, the screen takes the network path instead.
        if (!intent.hasExtra("versionChangelog") || !intent.hasExtra("versionName")) {
            new VersionFetchTask(this, version, changelog).execute();
            return;
        }
        final Bundle extras = intent.getExtras();
        final Spanned log;

        if (AppUtils.isAtLeastNougat()) {
            log = Html.fromHtml(extras.getString("versionChangelog"), Html.FROM_HTML_MODE_LEGACY);
        } else {
            log = Html.fromHtml(extras.getString("versionChangelog"));
        }

        // On this path the name is wrapped in the update_service_version format string, while the
        // fetched path shows the bare name.
        final String updateno = String.format(Locale.US, getString(R.string.update_service_version), extras.getString("versionName"));

        version.setText(updateno);
        changelog.setText(log);
    }

    @Override
    public void onStart() {
        super.onStart();
        isVisible = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The helper is registered again on each resume, as well as in onCreate.
        helper.register();
    }
}
