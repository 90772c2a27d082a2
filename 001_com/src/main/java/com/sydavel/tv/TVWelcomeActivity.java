/*
 * Shows the welcome text in a WelcomeFragment with accept and decline buttons and reports the
 * choice to TVActivity, which started this screen with request code 99. Accept stores the EULA
 * flag and returns RESULT_OK. Decline returns RESULT_CANCELED, and TVActivity answers that by
 * finishing.
 */
package com.sydavel.tv;

import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.view.View;

import com.sydavel.android.R;

import unnamed.LifecycleHelper;
import unnamed.WelcomeFragment;

public class TVWelcomeActivity extends AppCompatActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_welcome_layout);
        final AppCompatButton accept = findViewById(R.id.welcome_accept);
        final AppCompatButton decline = findViewById(R.id.welcome_decline);
        final FragmentManager fragmentManager = getFragmentManager();
        final WelcomeFragment welcomeFragment = new WelcomeFragment();
        // Added only when absent, because after recreation the fragment manager restores it under
        // this tag.
        if (fragmentManager.findFragmentByTag(WelcomeFragment.class.getName()) == null) {
            fragmentManager.beginTransaction().add(R.id.fragment_container, welcomeFragment, WelcomeFragment.class.getName()).commit();
        }
        final LifecycleHelper provider = new LifecycleHelper(this, null);
        provider.register();
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // -1 is RESULT_OK. The flag set below is the one TVActivity.onCreate checks, and
                // apply writes it asynchronously.
                TVWelcomeActivity.this.setResult(-1);
                final SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(TVWelcomeActivity.this).edit();
                e.putBoolean("com.sydavel.android.preferences.system.eula", true);
                e.apply();
                TVWelcomeActivity.this.finish();
            }
        });
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // 0 is RESULT_CANCELED, the same result pressing back gives, so either way
                // TVActivity finishes.
                TVWelcomeActivity.this.setResult(0);
                TVWelcomeActivity.this.finish();
            }
        });
        accept.setFocusable(true);
        // D-pad focus starts on the accept button.
        accept.requestFocus();
    }
}
