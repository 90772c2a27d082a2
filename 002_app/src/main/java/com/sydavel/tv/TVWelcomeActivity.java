/*
 * Runs the terms screen that the TV entry activity starts for a result. It shows an intro
 * fragment. Accept stores the terms-accepted flag and returns RESULT_OK, while Decline returns
 * RESULT_CANCELED.
 */
package com.sydavel.tv;

import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import app.tv.browse.WelcomeIntroFragment;
import app.controls.ControlsHideTimer;

import com.sydavel.android.R;

public class TVWelcomeActivity extends AppCompatActivity {
    public static final int DEFAULT_VALUE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_welcome_layout);

        AppCompatButton accept = findViewById(R.id.welcome_accept);
        AppCompatButton decline = findViewById(R.id.welcome_decline);

        // This is the platform fragment manager, not the support library one.
        FragmentManager fragmentManager = getFragmentManager();
        WelcomeIntroFragment welcomeIntroFragment = new WelcomeIntroFragment();

        // On a restore the intro fragment is already attached under its tag, so it is added only
        // once.
        if(fragmentManager.findFragmentByTag(WelcomeIntroFragment.class.getName()) == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, welcomeIntroFragment,
                    WelcomeIntroFragment.class.getName()).commit();
        }

        ControlsHideTimer controlsHideTimer = new ControlsHideTimer(this, 3, 2, null);
        controlsHideTimer.start();

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before finish so the caller's onActivityResult receives
                // RESULT_OK.
                TVWelcomeActivity.this.setResult(RESULT_OK);

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(TVWelcomeActivity.this).edit();
                // The entry activity checks this flag to skip the welcome screen on later starts.
                editor.putBoolean("com.sydavel.android.preferences.system.eula", true);
                editor.apply();
                
                TVWelcomeActivity.this.finish();
            }
        });

        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With RESULT_CANCELED the calling entry activity finishes as well.
                TVWelcomeActivity.this.setResult(RESULT_CANCELED);
                TVWelcomeActivity.this.finish();
            }
        });

        accept.setFocusable(true);
        // Focus starts on Accept so a remote's select key can answer at once.
        accept.requestFocus();
    }
}
