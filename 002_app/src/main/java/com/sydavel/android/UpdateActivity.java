/*
 * Shows an update screen made of an image fragment and a text fragment in separate containers.
 * While it is resumed it sets the shared App.initialized flag to true and clears it again on
 * pause.
 */
package com.sydavel.android;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.dashboard.UpdateImageFragment;
import app.dashboard.UpdateTextFragment;

public class UpdateActivity extends AppCompatActivity
{
    @Override
    public void onPause()
    {
        super.onPause();
        // The flag is cleared on pause and set again on resume, so it is true only while this
        // screen is in the foreground.
        App.initialized = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        App.initialized = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updates_layout);

        // On recreation the fragment manager restores both tagged fragments itself, so adding them
        // again here would create duplicates.
        if(savedInstanceState == null)
        {
            UpdateImageFragment imageFragment = new UpdateImageFragment();
            UpdateTextFragment textFragment = new UpdateTextFragment();

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.fragment_container_image, imageFragment, UpdateImageFragment.class.getName()).commit();
            fragmentManager.beginTransaction().replace(R.id.fragment_container_text, textFragment, UpdateTextFragment.class.getName()).commit();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
}
