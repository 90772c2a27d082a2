/*
 * Shows an image fragment and a text fragment in the updates layout, and keeps the static visible
 * flag true between onStart and onStop so other code can check whether this screen is showing.
 */
package com.sydavel.android;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import unnamed.ImageFragment;
import unnamed.TextFragment;

public class UpdateActivity extends AppCompatActivity {
	/** The flag used to indicate this Activity is visible. */
	public static boolean visible;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updates_layout);
		// Only on first creation, since the FragmentManager restores both fragments on recreation;
		// each is tagged with its class name.
		if (savedInstanceState == null) {
			final ImageFragment imageFragment = new ImageFragment();
			final TextFragment textFragment = new TextFragment();
			final FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().replace(R.id.fragment_container_image, imageFragment, ImageFragment.class.getName()).commit();
			fragmentManager.beginTransaction().replace(R.id.fragment_container_text, textFragment, TextFragment.class.getName()).commit();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		visible = true;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		visible = false;
	}
}
