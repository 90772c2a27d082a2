/*
 * Shows the first-run welcome screen whose message ends in a link that opens the EULA dialog.
 * Accepting, from either the screen's button or the dialog, stores the accepted flag in default
 * shared preferences, returns RESULT_OK and finishes. Declining, from either source, returns
 * RESULT_DECLINED and finishes without saving anything.
 */
package com.sydavel.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import app.ui.dialog.EulaDialogFragment;
import app.eldabex.AppUtils;
import app.eldabex.StyledLinkSpan;

public class WelcomeActivity extends AppCompatActivity
        implements EulaDialogFragment.EulaListener
{
    /**
     * This is the same value as Activity.RESULT_CANCELED, so the caller cannot tell a decline from
     * the user backing out.
     */
    public static final int RESULT_DECLINED = 0;

    @Override
    public void onAccept()
    {
        // Does the same as the accept button: the result is set, the flag is stored with apply so
        // the write happens in the background, and the activity finishes.
        setResult(Activity.RESULT_OK);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(WelcomeActivity.this);
        SharedPreferences.Editor e = sharedPreferences.edit();
        e.putBoolean("com.sydavel.android.preferences.system.eula", true);
        e.apply();

        // close this activity
        finish();
    }

    @Override
    public void onDecline()
    {
        setResult(RESULT_DECLINED);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_layout);

        // Drawing the system bar backgrounds and clearing translucent status are both needed for
        // the status bar color to apply on Lollipop or later.
        if(AppUtils.isLollipopOrLater() && getWindow() != null)
        {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar_welcome));
        }

        TextView messageView = (TextView) findViewById(R.id.welcome_message);
        messageView.setLinksClickable(true);

        Button accept = (AppCompatButton) findViewById(R.id.welcome_accept);
        Button decline = (AppCompatButton) findViewById(R.id.welcome_decline);

        accept.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setResult(Activity.RESULT_OK);

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(WelcomeActivity.this);
                SharedPreferences.Editor e = sharedPreferences.edit();
                e.putBoolean("com.sydavel.android.preferences.system.eula", true);
                e.apply();

                // close this activity
                finish();
            }
        });

        decline.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setResult(WelcomeActivity.RESULT_DECLINED);

                // close this activity
                finish();
            }
        });

        // the link text opens the EULA dialog
        String prefixText = getString(R.string.welcome_message);
        String linkText = getString(R.string.welcome_link);

        // The link span starts right after the prefix text, so only the appended link text
        // responds to taps.
        SpannableString spannableString = new SpannableString(prefixText + linkText);
        spannableString.setSpan(new StyledLinkSpan(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String className = EulaDialogFragment.class.getName();
                EulaDialogFragment eulaDialogFragment = new EulaDialogFragment();
                // The dialog reports its answer back through onAccept or onDecline, which this
                // activity implements.
                eulaDialogFragment.show(getSupportFragmentManager(), className);
            }
        }), prefixText.length(), spannableString.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        messageView.setText(spannableString);

        // make sure link movement method only once
        if (!(messageView.getMovementMethod() instanceof LinkMovementMethod))
        {
            // A clickable span only gets taps when the text view uses a link movement method;
            // links were made clickable above, so it is set here unless one is already in place.
            if (messageView.getLinksClickable())
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
