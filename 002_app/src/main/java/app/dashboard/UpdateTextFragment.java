/*
 * Shows the version name and changelog of an app update and installs a downloaded APK on request.
 * The values come from the host activity's intent when it carries both extras; otherwise
 * ChangelogLoader fetches them off the main thread and writes them into views it holds weakly. The
 * install button passes the APK in the public Downloads folder and the running version code to a
 * version check and, if that passes, starts the system installer with a URI form suited to the
 * Android version.
 */
package app.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.eldabex.AppUtils;
import app.net.ServerListFetcher;

import com.sydavel.android.App;
import com.sydavel.android.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTextFragment extends Fragment
{
	/**
	 * Held from onAttach to onDetach; the install click listener reads it, so it must be set when
	 * the button is clicked.
	 */
	public        Context context;
	public static final   String  logTag = UpdateTextFragment.class.getName();

	@Override
	public void onAttach(@NonNull final Context context)
	{
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public View onCreateView(
		@NonNull final LayoutInflater inflater,
		final ViewGroup container,
		final Bundle savedInstanceState
	                        )
	{
		// Inflate the layout for this fragment
		final View view          = inflater.inflate(R.layout.updates_fragment_text, container, false);
		final TextView versionV   = view.findViewById(R.id.update_version);
		final TextView changelogV = view.findViewById(R.id.update_changelog);
		final View install     = view.findViewById(R.id.update_install);

		install.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sydavel.apk");
				// When the check fails the click does nothing.
				if (!AppUtils.isArchiveVersionAtLeast(UpdateTextFragment.this.context, App.getVersionCode(), file)) {
					return;
				}
				final Intent intent;
				final int flags;

				// From Nougat a file URI may not leave the app, so the APK is shared as a content
				// URI from the FileProvider whose authority is the package name plus
				// ".fileprovider", with read permission granted to the installer.
				if (AppUtils.isNougatOrLater()) {
					intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
					intent.setData(FileProvider.getUriForFile(
						UpdateTextFragment.this.context,
						UpdateTextFragment.this.context.getApplicationContext().getPackageName() + ".fileprovider",
						file));
					flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
				} else {
					// Older versions take a plain file URI with the APK MIME type.
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(
						Uri.fromFile(file),
						"application/vnd.android.package-archive");
					flags = Intent.FLAG_ACTIVITY_NEW_TASK;
				}

				// setFlags replaces all existing flags, so each branch sets exactly one.
				intent.setFlags(flags);
				UpdateTextFragment.this.startActivity(intent);
			}
		});

		final Activity activity = this.getActivity();

		// Without a host or intent the texts stay empty, though the install button is already
		// wired.
		if (activity == null || activity.getIntent() == null)
		{
			return view;
		}

		final Intent intent = activity.getIntent();
		final Spanned changelog;

		// If either extra is missing, both values are loaded from the network instead.
		if (!intent.hasExtra("versionChangelog")
			|| !intent.hasExtra("versionName"))
		{
			new ChangelogLoader(versionV, changelogV).execute();
		} else {
			if (AppUtils.isNougatOrLater()) {
				changelog = Html.fromHtml(
					intent.getStringExtra("versionChangelog"),
					Html.FROM_HTML_MODE_LEGACY);
			} else {
				@SuppressWarnings("deprecation")
				final Spanned pre = Html.fromHtml(
					intent.getStringExtra("versionChangelog"));

				changelog = pre;
			}

			// Formats the version name into the update_service_version string with Locale.US.
			versionV.setText(
				String.format(
					Locale.US,
					this.getString(R.string.update_service_version),
					intent.getStringExtra("versionName")));

			changelogV.setText(changelog);
		}

		return view;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		this.context = null;
	}

	/**
	 * Holds the views through weak references so the running task does not keep them, or the
	 * layout around them, alive.
	 */
	public static class ChangelogLoader extends AsyncTask<Void, Void, Void>
	{
		public        String versionName;
		public        String changelog;
		public final WeakReference<TextView> versionView;
		public final WeakReference<TextView> changelogView;

		@Override
		protected Void doInBackground(final Void... params)
		{
			try
			{
				// A null result leaves both fields null.
				final JSONObject jsonObject = ServerListFetcher.fetchAliveServer();

				if (jsonObject != null)
				{
					this.changelog   = jsonObject.getString("versionChangelog");
					this.versionName = jsonObject.getString("versionName");
				}
			}
			catch (final NullPointerException|JSONException e)
			{
				// Version and changelog stay unset when the fetch fails
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void aVoid)
		{
			super.onPostExecute(aVoid);

			final TextView versionView   = this.versionView.get();
			final TextView changelogView = this.changelogView.get();

			// If either view was collected, nothing is written.
			if (versionView == null || changelogView == null)
			{
				return;
			}

			// Written as fetched; a null value leaves the view empty.
			versionView.setText(this.versionName);

			// A null changelog clears the view without being passed to Html.fromHtml.
			if (this.changelog == null) {
				changelogView.setText(null);
			} else if (AppUtils.isNougatOrLater()) {
				changelogView.setText(Html.fromHtml(this.changelog, Html.FROM_HTML_MODE_LEGACY));
			} else {
				@SuppressWarnings("deprecation")
				final Spanned pre = Html.fromHtml(this.changelog);

				changelogView.setText(pre);
			}
		}

		public ChangelogLoader(final TextView version, final TextView changelog)
		{
			super();
			this.versionView   = new WeakReference<>(version);
			this.changelogView = new WeakReference<>(changelog);
		}
	}
}
