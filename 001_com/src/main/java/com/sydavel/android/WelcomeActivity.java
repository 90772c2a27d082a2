/*
 * Presents a welcome message containing a link that opens the EULA dialog, plus accept and decline
 * buttons. Accepting sets RESULT_OK, stores the EULA flag as true in the default preferences and
 * finishes; declining sets RESULT_CANCELED and finishes without storing anything. The public
 * accept and decline methods give the same two outcomes outside the buttons.
 */
package com.sydavel.android;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import unnamed.AppUtils;
import unnamed.EulaDialog;

public class WelcomeActivity extends AppCompatActivity implements EulaDialog.EulaListener {
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.welcome_layout);
		// - setup status bar color
		if (AppUtils.hasLollipop()) {
			if (getWindow() != null) {
				final Window window = getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar_welcome));
			}
		}
		final TextView welcome_message = (TextView) findViewById(R.id.welcome_message);
		welcome_message.setLinksClickable(true);
		
		final AppCompatButton acceptButton = (AppCompatButton) findViewById(R.id.welcome_accept);
		final AppCompatButton declineButton = (AppCompatButton) findViewById(R.id.welcome_decline);
		
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// The result is set before finish so the calling activity receives it.
				setResult(RESULT_OK);
				saveEulaAccepted();
				finish();
			}
		});
		
		declineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		final String part1 = getString(R.string.welcome_message);
		final String part2 = getString(R.string.welcome_link);
		
		// The link span runs from the end of part1 to one before the end of the text: with part1
		// of 20 chars and part2 of 5, it covers indexes 20 to 23.
		final SpannableString text = new SpannableString(part1 + part2);
		text.setSpan(new ClickableLinkSpan(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				new EulaDialog().show(getSupportFragmentManager(), EulaDialog.class.getName());
			}
		}), part1.length(), text.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		welcome_message.setText(text);
		
		// A ClickableSpan only receives taps when the TextView uses LinkMovementMethod, so that
		// method is installed unless it is already present.
		final MovementMethod movementMethod = welcome_message.getMovementMethod();
		if ((movementMethod == null || !(movementMethod instanceof LinkMovementMethod)) && welcome_message.getLinksClickable()) {
			welcome_message.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
	
	private void saveEulaAccepted() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("com.sydavel.android.preferences.system.eula", true);
		// apply updates the in-memory preferences at once and writes to disk in the background.
		editor.apply();
	}
	
	final class ClickableLinkSpan extends ClickableSpan {
		View.OnClickListener listener;
		
		ClickableLinkSpan(View.OnClickListener onClickListener) {
			super();
			this.listener = onClickListener;
		}
		
		@Override
		public final void onClick(View widget) {
			this.listener.onClick(widget);
		}
		
		@Override
		public final void updateDrawState(TextPaint drawState) {
			try {
				drawState.setColor(Color.rgb(255, 255, 255));
				// The two-argument setUnderlineText is looked up by reflection to draw a white
				// underline 4 pixels thick; if the lookup or the call throws, the fallback draws
				// the link in rgb(167, 22, 62) with the default underline.
				TextPaint.class.getMethod("setUnderlineText", new Class[]{int.class, float.class}).invoke(drawState, Color.rgb(255, 255, 255), 4.0F);
			} catch (Exception exc) {
				drawState.setColor(Color.rgb(167, 22, 62));
				drawState.setUnderlineText(true);
			}
		}
	}
	
	public final void decline() {
		this.setResult(RESULT_CANCELED);
		this.finish();
	}
	
	public final void accept() {
		this.setResult(RESULT_OK);
		// save Eula accepted state
		saveEulaAccepted();
		finish();
	}
}
