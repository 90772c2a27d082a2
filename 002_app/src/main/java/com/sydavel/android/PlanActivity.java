/*
 * Shows a plan screen with two buttons under a colored toolbar, status bar and window background.
 * Both buttons share one click listener, which passes this activity to an AdConsentHelper created
 * at the end of onCreate: one button calls show and the other calls optOut.
 */
package com.sydavel.android;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import app.ads.AdConsentHelper;
import app.eldabex.AppUtils;

public class PlanActivity extends AppCompatActivity
{
    /**
     * Created at the end of onCreate, so it exists before any button can be clicked.
     */
    public AdConsentHelper billingHelper;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plan_layout);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
            // A zero elevation removes the toolbar shadow, so the toolbar blends into the window
            // background of the same color.
            actionBar.setElevation(0);
        }

        ActionBar supportActionBar = getSupportActionBar();
        if(supportActionBar != null)
            supportActionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.actionbar_streams_12)));

        ActionBar statusBarActionBar = getSupportActionBar();
        // Both window flag changes are needed for the status bar color to apply; this runs only on
        // Lollipop or later with an action bar.
        if(AppUtils.isLollipopOrLater() && statusBarActionBar != null)
        {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar_streams_12));
        }

        if(getWindow() != null)
            getWindow().setBackgroundDrawableResource(R.color.actionbar_streams_12);

        Button idleButton = (AppCompatButton) findViewById(R.id.button_idle_resources);
        Button adsButton = (AppCompatButton) findViewById(R.id.button_ads);

        idleButton.setOnClickListener(buttonClickListener);
        adsButton.setOnClickListener(buttonClickListener);

        billingHelper = new AdConsentHelper(this, true);
    }

    public View.OnClickListener buttonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The listener is shared, so the view id decides the action; clicks from any other
            // view do nothing.
            switch (view.getId())
            {
                case R.id.button_idle_resources:
                    billingHelper.show(PlanActivity.this);
                    break;

                case R.id.button_ads:
                    billingHelper.optOut(PlanActivity.this);
                    break;
            }
        }
    };
}
