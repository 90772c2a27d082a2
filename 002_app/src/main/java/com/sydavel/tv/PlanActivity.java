/*
 * Shows a TV screen with accept and decline choices for ad consent. Accept opens the
 * AdConsentHelper dialog, and decline opts out through the same helper. A ControlsHideTimer runs
 * from onCreate until onDestroy. It is restarted on every resume and, through consentCallback,
 * whenever it reports the controls visible while the activity is not stopped.
 */
package com.sydavel.tv;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.ads.AdConsentHelper;
import app.controls.ControlsHideTimer;

import com.sydavel.android.R;

/**
 * Activity with accept and decline options.
 */
public class PlanActivity extends FragmentActivity {

    public ControlsHideTimer consentManager;

    public AdConsentHelper consentDialog;

    /**
     * True between onStop and the next onResume; consentCallback checks it so the timer is not
     * restarted while the screen is hidden.
     */
    public boolean stopped = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.tv_plan_layout);

        consentManager = new ControlsHideTimer(this, 3, 2, consentCallback);
        consentManager.start();

        View mAccept = findViewById(R.id.settings_accept_wrapper);
        View mDecline = findViewById(R.id.settings_decline_wrapper);

        // Both options share one selector background, and accept takes the initial focus so D-pad
        // navigation starts there.
        mAccept.setBackgroundResource(R.drawable.tv_checked_background_selector);
        mDecline.setBackgroundResource(R.drawable.tv_checked_background_selector);
        mAccept.requestFocus();

        mAccept.setOnClickListener(buttonClickListener);
        mDecline.setOnClickListener(buttonClickListener);

        // Created after the click listeners are attached; clicks are delivered only after onCreate
        // returns, so the listener finds it set.
        consentDialog = new AdConsentHelper(PlanActivity.this, true);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        if (consentManager != null) {
            // Stops the timer, which was started in onCreate and onResume, before the activity is
            // torn down.
            consentManager.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        stopped = false;
        if (consentManager != null) {
            consentManager.start();
        }
        super.onResume();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        stopped = true;
        super.onStop();
    }

    public final ControlsHideTimer.ControlsListener consentCallback =
            new ControlsHideTimer.ControlsListener() {

                @Override
                public void onControlsVisibilityChanged(boolean isVisible) {

                    if (stopped) {
                        return;
                    }

                    if (isVisible) {
                        // A visible report restarts the timer; a hidden report leaves it
                        // unchanged.
                        consentManager.start();
                    }
                }
            };

    /**
     * Listener for the accept and decline buttons.
     */
    public View.OnClickListener buttonClickListener =
            new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    switch (view.getId()) {
                        case R.id.settings_accept_wrapper:
                            consentDialog.show(PlanActivity.this);
                            break;
                        case R.id.settings_decline_wrapper:
                            consentDialog.optOut(PlanActivity.this);
                            break;
                        default:
                            break;
                    }
                }
            };
}
