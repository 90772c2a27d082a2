/*
 * Builds the Cast framework options: a notification options object and a media options object,
 * each given MediaPlayerCasting's class name, and a CastOptions carrying the casting_id string
 * resource and those media options. Builder fields are assigned directly instead of through
 * setters.
 */
package com.sydavel.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.sydavel.android.R;
import com.sydavel.videoplayers.MediaPlayerCasting;

import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
	@Override
	public CastOptions getCastOptions(Context context) {
		final NotificationOptions.Builder notificationBuilder = new NotificationOptions.Builder();
		notificationBuilder.a = MediaPlayerCasting.class.getName();
		final NotificationOptions notificationOptions = notificationBuilder.a();
		
		final CastMediaOptions.Builder builder = new CastMediaOptions.Builder();
		// notificationOptions must be built first because it is stored into the media builder.
		builder.b = notificationOptions;
		builder.a = MediaPlayerCasting.class.getName();
		final CastMediaOptions castMediaOptions = builder.a();
		
		final CastOptions.Builder optionsBuilder = new CastOptions.Builder();
		optionsBuilder.a = context.getString(R.string.casting_id);
		optionsBuilder.f = castMediaOptions;

		// CastOptions is constructed from all eight builder fields in order, so fields left unset
		// keep the builder's initial values.
		return new CastOptions(optionsBuilder.a, optionsBuilder.b, optionsBuilder.c, optionsBuilder.d, optionsBuilder.e, optionsBuilder.f, optionsBuilder.g, optionsBuilder.h);
	}
	
	@Override
	public List<SessionProvider> getAdditionalSessionProviders(Context context) {
		return null;
	}
}
