package com.sydavel.android;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import app.dashboard.SettingsFragment;
import app.eldabex.AppUtils;

public class UserSettingsActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);
		
		// extract ActionBar
		final ActionBar actionBar = getSupportActionBar();
		
		// setup ActionBar
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.settings);
		}
		
		// setup ActionBar background color
		final ActionBar actionBarBackground = getSupportActionBar();
		if (actionBarBackground != null) {
			actionBarBackground.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.black)));
		}
		
		// - setup status bar color
		final ActionBar actionBarNew = getSupportActionBar();
		// Window.setStatusBarColor exists only from Lollipop. The translucent flag is cleared and
		// the system bar flag added so the window draws the color.
		if (AppUtils.isLollipopOrLater() && actionBarNew != null) {
			final Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.black));
		}
		
		// setup background color
		if (getWindow() != null) {
			getWindow().setBackgroundDrawableResource(R.color.window_settings_background);
		}
		// Only on first creation, since the FragmentManager restores the fragment on recreation. It
		// is tagged with SettingsFragment's class name, so lookups by tag must use that name.
		if (savedInstanceState == null) {
			final SettingsFragment fragment = new SettingsFragment();
			final FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, SettingsFragment.class.getName()).commit();
		}
	}
}
