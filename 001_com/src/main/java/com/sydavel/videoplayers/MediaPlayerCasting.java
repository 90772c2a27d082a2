/*
 * Shows a control screen for media being cast to a receiver, using the item string and layout
 * choice read from the CastConfig singleton in onCreate. onCreate inflates one of two layouts and
 * fills the info card and poster. When Play Services report success and a cast session already
 * exists, it also hands mediaListener and progressListener to the session's RemoteMediaClient and
 * binds CastService; otherwise it opens DashBoardActivity and finishes. Player-state changes reach
 * updatePlaybackState through mediaListener, while progress callbacks drive the time labels and
 * seek bar. CastService talks back through replyMessenger and CastingHandler, and onDestroy undoes
 * the binding and listener hookups made in onCreate.
 */
package com.sydavel.videoplayers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.sydavel.android.DashBoardActivity;
import com.sydavel.android.R;
import com.sydavel.cast.CastService;
import com.sydavel.views.LayoutedTextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import unnamed.ActionHelper;
import unnamed.AppUtils;
import unnamed.CacheHolder;
import unnamed.CastConfig;
import unnamed.DrawableUtils;
import unnamed.WatchHistoryStore;

public class MediaPlayerCasting extends AppCompatActivity implements ServiceConnection
{
	/**
	 * Session found in onCreate; it stays null when Play Services are unavailable, but the click,
	 * seek and state code all dereference it and rely on onCreate having redirected away in that
	 * case.
	 */
	private CastSession castSession;
	private CastContext castContext;

	private AppCompatImageView posterImage;
	private TextView infoText;
	private ImageView playButton;
	private TextView partialTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	private View exitButton;

	private TextView nameText;
	private TextView languageText;
	private LayoutedTextView descriptionText;
	CardView cardView;
	private AppCompatImageButton favoriteButton;
	/**
	 * Ids of favorite items, loaded only for the cast layout and null in the local one;
	 * ActionHelper.toggleFavorite receives this list, and onDestroy clears it.
	 */
	private ArrayList<String> favorites;
	/**
	 * Item string from CastConfig; AppUtils.parseItem is called again wherever a field is needed
	 * (name, description, category, language, _id, img), so no parsed copy is kept.
	 */
	private String mediaData;
	/**
	 * True selects the layout with share, download and favorite actions and no seek bar; false
	 * selects the local layout with time labels and a seek bar.
	 */
	private boolean castLayout;

	private int playServicesStatus;
	/**
	 * Set right after bindService so unbindCastService unbinds even if onServiceConnected never
	 * ran, and reset there so unbinding happens at most once.
	 */
	private boolean serviceBound;

	/**
	 * Written by the description layout listener and read by onConfigurationChanged; it stays 0
	 * until the first layout pass, which selects the full card height.
	 */
	int descriptionLineCount;

	/**
	 * Sent as replyTo in register and unregister messages so CastService can post back to
	 * CastingHandler.
	 */
	private final Messenger replyMessenger = new Messenger(new CastingHandler(this));
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected; CastingHandler drops
	 * messages while it is null.
	 */
	private Messenger serviceMessenger = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.actionbar_media_cast_player)));
			actionBar.setTitle(null);
		}
		// Read before any view is inflated because castLayout decides which layout file
		// setContentView uses.
		mediaData = CastConfig.getInstance().mediaJson;
		castLayout = CastConfig.getInstance().useCastLayout;

		Typeface fontMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
		Typeface fontRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		Drawable drawableFlag = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_other_language, null);
		// The same tinted flag drawable is placed left of the language text in both layout
		// branches.
		DrawableUtils.tint(drawableFlag, Color.BLACK, getResources().getInteger(R.integer.language_alpha));

		if(castLayout)
		{
			setContentView(R.layout.video_cast_player);

			posterImage = (AppCompatImageView) findViewById(com.alphab.R.id.image);
			infoText = (TextView) findViewById(com.alphab.R.id.info);
			playButton = (ImageView) findViewById(com.alphab.R.id.play);
			exitButton = findViewById(R.id.exit);

			nameText = (TextView) findViewById(R.id.card_view_name);
			languageText = (TextView) findViewById(R.id.card_view_language);
			descriptionText = (LayoutedTextView) findViewById(R.id.card_view_description);
			cardView = (CardView) findViewById(R.id.card_view);

			View shareButton = findViewById(R.id.share);
			View downloadButton = findViewById(R.id.download);
			View favButton = findViewById(R.id.favorite);

			favoriteButton = (AppCompatImageButton) findViewById(R.id.button_favorite);

			// Raising both buttons keeps them drawn above the poster image they overlap.
			playButton.bringToFront();
			exitButton.bringToFront();

			// The store is initialised before favorites are read from the content resolver.
			WatchHistoryStore.init();
			favorites = WatchHistoryStore.loadFavorites(getContentResolver());

			nameText.setTypeface(fontMedium);
			descriptionText.setTypeface(fontRegular);
			languageText.setTypeface(fontRegular);

			languageText.setCompoundDrawablesWithIntrinsicBounds(drawableFlag, null, null, null);

			// Play and exit buttons in this layout get their click listener only later, and only
			// when a cast session exists.
			shareButton.setOnClickListener(clickListener);
			downloadButton.setOnClickListener(clickListener);
			favButton.setOnClickListener(clickListener);
		}
		else
		{
			// The local layout has no favorite button, so favorites and favoriteButton stay null
			// on this path.
			setContentView(R.layout.video_cast_player_local);

			posterImage = (AppCompatImageView) findViewById(com.alphab.R.id.image);
			infoText = (TextView) findViewById(com.alphab.R.id.info);
			nameText = (TextView) findViewById(R.id.card_view_name);
			languageText = (TextView) findViewById(R.id.card_view_language);
			descriptionText = (LayoutedTextView) findViewById(R.id.card_view_description);
			cardView = (CardView) findViewById(R.id.card_view);
			playButton = (ImageView) findViewById(com.alphab.R.id.play);
			exitButton = findViewById(R.id.exit);
			partialTimeText = (TextView) findViewById(R.id.parcialTime);
			totalTimeText = (TextView) findViewById(R.id.totalTime);
			seekBar = (SeekBar) findViewById(R.id.seekBar);

			nameText.setTypeface(fontMedium);
			descriptionText.setTypeface(fontRegular);
			languageText.setTypeface(fontRegular);

			languageText.setCompoundDrawablesWithIntrinsicBounds(drawableFlag, null, null, null);

			// Here the buttons are wired unconditionally. The poster also routes to clickListener,
			// whose switch has no case for its id.
			playButton.setOnClickListener(clickListener);
			exitButton.setOnClickListener(clickListener);

			posterImage.setOnClickListener(clickListener);

			seekBar.setOnSeekBarChangeListener(seekBarListener);
		}

		playServicesStatus = GoogleApiAvailability.a().a(this);
		if (playServicesStatus == ConnectionResult.SUCCESS)
		{
			castContext = CastContext.a(this);

			// A null session means nothing is being cast, which sends the user to
			// DashBoardActivity instead of showing controls.
			castSession = castContext.b().b();
			if (castSession != null)
			{
				RemoteMediaClient remoteMediaClient = castSession.a();
				remoteMediaClient.a(mediaListener);
				remoteMediaClient.a(progressListener, 500);

				playButton.setOnClickListener(clickListener);
				exitButton.setOnClickListener(clickListener);

				// The card is filled only when there is item data. The favorite-star check below
				// also needs it.
				if(mediaData!=null && !mediaData.isEmpty())
				{
					HashMap<String, String> parsedMediaData = AppUtils.parseItem(mediaData);
					String name = parsedMediaData.get("name");
					// An empty description falls back to the category. For example, description ""
					// and category "Sports" shows "Sports". An empty language falls back to the
					// default_language string.
					String description = TextUtils.isEmpty(parsedMediaData.get("description"))?parsedMediaData.get("category"):parsedMediaData.get("description");
					String language = TextUtils.isEmpty(parsedMediaData.get("language")) ? getString(R.string.default_language) : parsedMediaData.get("language");

					nameText.setText(name.toUpperCase());
					languageText.setText(language);
					descriptionText.setText(description);

					//Constrain the card height if the description is just one line long
					descriptionText.setOnLayoutListener(new LayoutedTextView.LayoutListener()
					{
							@Override
							public void onLayoutChanged(TextView view)
							{
								// Kept in a field so onConfigurationChanged can choose the same
								// constrained or full card height after rotation.
								descriptionLineCount = view.getLineCount();
								if(descriptionLineCount == 1)
								{
									cardView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.casting_card_view_constrained_height);
									cardView.requestLayout();
								}
							}
					});

					// The filled star marks an item whose _id is already in favorites; in the
					// local layout favorites is null, so the check is skipped.
					if(favorites!=null && favorites.contains(parsedMediaData.get("_id"))) favoriteButton.setBackgroundResource(R.drawable.ic_action_star_1_white);
				}

				String imageUrl = (mediaData != null && !mediaData.isEmpty()) ? (String) AppUtils.parseItem(mediaData).get("img") : null;
				Bitmap bitmap = null;
				if (URLUtil.isValidUrl(imageUrl)) bitmap = CacheHolder.get().getBitmap(imageUrl);
				else if (imageUrl != null)
				{
					String localPath = Uri.fromFile(new File(imageUrl)).toString();
					bitmap = CacheHolder.get().getBitmap(localPath);
				}

				if(bitmap!=null)
				{
					Bitmap processedBitmap = AppUtils.processBitmap(this, bitmap);
					posterImage.setImageBitmap(processedBitmap);
				}
				// Called only on this path because updatePlaybackState dereferences castSession,
				// which is known to be non-null here.
				updatePlaybackState();

				bindService(new Intent(this, CastService.class), this, Context.BIND_AUTO_CREATE);
				serviceBound = true;
			}
			else
			{
				// No active session: the dashboard is started in a new task and this screen
				// closes.
				Intent intent = new Intent(this, DashBoardActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		}
		else
		{
			// Play Services are not usable, so casting is impossible and the same redirect as
			// above is used.
			Intent intent = new Intent(this, DashBoardActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Repositions the play and exit buttons and resizes the card on rotation; both castLayout
	 * branches run identical steps. In portrait, the small exit button sits centred above the info
	 * text and the larger play button sits to its right. In landscape, play is right-aligned and
	 * exit sits below it. Orientations other than these two leave the layout unchanged.
	 */
	@Override
	public void onConfigurationChanged(Configuration configuration)
	{
		super.onConfigurationChanged(configuration);

		RelativeLayout.LayoutParams paramsPlay;
		RelativeLayout.LayoutParams paramsExit;

		if(castLayout)
		{
			int width = 0;
			int height = 0;
			int marginLeft = 0;
			int marginRight = 0;
			int marginTop = 0;
			int marginBottom = 0;

			Resources r = getResources();

			switch (configuration.orientation)
			{
				case Configuration.ORIENTATION_PORTRAIT:

					width = (int) r.getDimension(R.dimen.player_play_small);
					height = (int) r.getDimension(R.dimen.player_play_small);
					marginLeft = (int) r.getDimension(R.dimen.player_play_margin_left);
					marginBottom = (int) r.getDimension(R.dimen.player_play_small_margin_bottom);

					paramsExit = new RelativeLayout.LayoutParams(width, height);
					paramsExit.addRule(RelativeLayout.ABOVE, com.alphab.R.id.info);
					// -1 equals RelativeLayout.TRUE, which turns on an anchorless rule such as
					// centring.
					paramsExit.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
					// Exit gets a left margin of 0 here, while play below reuses marginLeft.
					// marginBottom is reassigned between the two buttons.
					paramsExit.setMargins(0, marginTop, marginRight, marginBottom);
					exitButton.setLayoutParams(paramsExit);
					exitButton.bringToFront();

					width = (int) r.getDimension(R.dimen.player_play);
					height = (int) r.getDimension(R.dimen.player_play);
					marginBottom = (int) r.getDimension(R.dimen.player_play_margin_bottom);

					paramsPlay = new RelativeLayout.LayoutParams(width, height);
					paramsPlay.addRule(RelativeLayout.ABOVE, com.alphab.R.id.info);
					paramsPlay.addRule(RelativeLayout.RIGHT_OF, R.id.exit);
					paramsPlay.setMargins(marginLeft, marginTop, marginRight, marginBottom);
					playButton.setLayoutParams(paramsPlay);
					playButton.bringToFront();

					// A one-line description keeps the constrained card height in portrait,
					// matching what the layout listener set in onCreate.
					if(descriptionLineCount == 1)
					{
						cardView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.casting_card_view_constrained_height);
						cardView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.casting_card_view_width);
						cardView.requestLayout();
					}
					else
					{
						cardView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.casting_card_view_height);
						cardView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.casting_card_view_width);
						cardView.requestLayout();
					}

					break;

				case Configuration.ORIENTATION_LANDSCAPE:

					// marginLeft and marginBottom stay 0 in landscape because only the right and
					// top margins are read here.
					width = (int) r.getDimension(R.dimen.player_play);
					height = (int) r.getDimension(R.dimen.player_play);
					marginRight = (int) r.getDimension(R.dimen.player_play_margin_right);
					marginTop = (int) r.getDimension(R.dimen.player_play_margin_top);

					paramsPlay = new RelativeLayout.LayoutParams(width, height);
					paramsPlay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
					paramsPlay.setMargins(marginLeft, marginTop, marginRight, marginBottom);
					playButton.setLayoutParams(paramsPlay);
					playButton.bringToFront();

					width = (int) r.getDimension(R.dimen.player_play_small);
					height = (int) r.getDimension(R.dimen.player_play_small);
					marginRight = (int) r.getDimension(R.dimen.player_play_small_margin_right);
					marginTop = (int) r.getDimension(R.dimen.player_play_small_margin_top);

					paramsExit = new RelativeLayout.LayoutParams(width, height);
					paramsExit.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
					paramsExit.addRule(RelativeLayout.BELOW, com.alphab.R.id.play);
					paramsExit.setMargins(marginLeft, marginTop, marginRight, marginBottom);
					exitButton.setLayoutParams(paramsExit);
					exitButton.bringToFront();

					// Landscape always restores the full card height, whatever the description
					// length.
					cardView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.casting_card_view_height);
					cardView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.casting_card_view_width);
					cardView.requestLayout();

					break;
			}
		}
		else
		{
			int width = 0;
			int height = 0;
			int marginLeft = 0;
			int marginRight = 0;
			int marginTop = 0;
			int marginBottom = 0;

			Resources r = getResources();

			switch (configuration.orientation)
			{
				case Configuration.ORIENTATION_PORTRAIT:

					width = (int) r.getDimension(R.dimen.player_play_small);
					height = (int) r.getDimension(R.dimen.player_play_small);
					marginLeft = (int) r.getDimension(R.dimen.player_play_margin_left);
					marginBottom = (int) r.getDimension(R.dimen.player_play_small_margin_bottom);

					paramsExit = new RelativeLayout.LayoutParams(width, height);
					paramsExit.addRule(RelativeLayout.ABOVE, com.alphab.R.id.info);
					paramsExit.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
					paramsExit.setMargins(0, marginTop, marginRight, marginBottom);
					exitButton.setLayoutParams(paramsExit);
					exitButton.bringToFront();

					width = (int) r.getDimension(R.dimen.player_play);
					height = (int) r.getDimension(R.dimen.player_play);
					marginBottom = (int) r.getDimension(R.dimen.player_play_margin_bottom);

					paramsPlay = new RelativeLayout.LayoutParams(width, height);
					paramsPlay.addRule(RelativeLayout.ABOVE, com.alphab.R.id.info);
					paramsPlay.addRule(RelativeLayout.RIGHT_OF, R.id.exit);
					paramsPlay.setMargins(marginLeft, marginTop, marginRight, marginBottom);
					playButton.setLayoutParams(paramsPlay);
					playButton.bringToFront();

					if(descriptionLineCount == 1)
					{
						cardView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.casting_card_view_constrained_height);
						cardView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.casting_card_view_width);
						cardView.requestLayout();
					}
					else
					{
						cardView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.casting_card_view_height);
						cardView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.casting_card_view_width);
						cardView.requestLayout();
					}

					break;

				case Configuration.ORIENTATION_LANDSCAPE:

					width = (int) r.getDimension(R.dimen.player_play);
					height = (int) r.getDimension(R.dimen.player_play);
					marginRight = (int) r.getDimension(R.dimen.player_play_margin_right);
					marginTop = (int) r.getDimension(R.dimen.player_play_margin_top);

					paramsPlay = new RelativeLayout.LayoutParams(width, height);
					paramsPlay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
					paramsPlay.setMargins(marginLeft, marginTop, marginRight, marginBottom);
					playButton.setLayoutParams(paramsPlay);
					playButton.bringToFront();

					width = (int) r.getDimension(R.dimen.player_play_small);
					height = (int) r.getDimension(R.dimen.player_play_small);
					marginRight = (int) r.getDimension(R.dimen.player_play_small_margin_right);
					marginTop = (int) r.getDimension(R.dimen.player_play_small_margin_top);

					paramsExit = new RelativeLayout.LayoutParams(width, height);
					paramsExit.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
					paramsExit.addRule(RelativeLayout.BELOW, com.alphab.R.id.play);
					paramsExit.setMargins(marginLeft, marginTop, marginRight, marginBottom);
					exitButton.setLayoutParams(paramsExit);
					exitButton.bringToFront();

					cardView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.casting_card_view_height);
					cardView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.casting_card_view_width);
					cardView.requestLayout();

					break;
			}
		}



	}

	@Override
	public void onServiceConnected(ComponentName componentName, IBinder iBinder)
	{
		// Message code 1 registers replyMessenger with CastService. If sending fails, the service
		// is unbound at once.
		serviceMessenger = new Messenger(iBinder);
		try
		{
			// register with the cast service
			Message msg = Message.obtain(null, 1);
			msg.replyTo = replyMessenger;
			serviceMessenger.send(msg);
		}
		catch (RemoteException e) { unbindCastService(); }
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName)
	{
		// serviceBound is left true so a later unbindCastService still calls unbindService.
		serviceMessenger = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
			case android.R.id.home:
				// The home arrow behaves like the back key. The method still returns false for
				// every item.
				onBackPressed();
		}
		return false;
	}

	@Override
	public void onDestroy()
	{
		// Unregistering and unbinding come first, while serviceMessenger may still be usable.
		unbindCastService();

		descriptionText.setOnLayoutListener(null);

		if (castSession != null)
		{
			// The same mediaListener and progressListener instances handed to the client in
			// onCreate are passed here again, which is why they are final fields rather than new
			// objects.
			RemoteMediaClient remoteMediaClient = castSession.a();
			if (remoteMediaClient != null)
			{
				remoteMediaClient.b(mediaListener);
				remoteMediaClient.a(progressListener);
			}
		}
		if (posterImage != null) posterImage.setImageBitmap(null);

		if (favorites != null)
		{
			favorites.clear();
			favorites = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		// sessionListener is given to the session manager in onResume and again here in onPause,
		// so the two calls stay paired; both need castContext set by onCreate.
		castContext.b().b(sessionListener, CastSession.class);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		castContext.b().a(sessionListener, CastSession.class);
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.actionbar_menu_cast, menu);
		// The cast menu button is added only when Play Services are available; the inflated menu
		// is shown either way.
		if(playServicesStatus == ConnectionResult.SUCCESS) CastButtonFactory.a(getApplicationContext(), menu);
		return true;
	}

	private void unbindCastService()
	{
		if(serviceBound)
		{
			if (serviceMessenger != null)
			{
				try
				{
					// unregister from the cast service
					Message msg = Message.obtain(null, 2);
					msg.replyTo = replyMessenger;
					serviceMessenger.send(msg);
				}
				catch (RemoteException ignored) { }
			}
			unbindService(this);
			serviceBound = false;
		}
	}

	private void updatePlaybackState()
	{
		// The player state is read from the client's status field, and 0 is used when there is no
		// status yet. Playing shows the stop image and the receiver name; paused shows the play
		// image and leaves the info text unchanged. Idle or unknown shows the connecting text, and
		// any other state changes nothing.
		RemoteMediaClient remoteMediaClient = castSession.a();
		if (remoteMediaClient != null)
		{
			int playerState = remoteMediaClient.i() != null ? remoteMediaClient.i().e : 0;
			switch (playerState)
			 {
				case 2: // playing
					String castName = castSession.b().a;
					infoText.setText(String.format(getString(R.string.casting_playing), castName));
					playButton.setVisibility(View.VISIBLE);
					playButton.setImageResource(R.drawable.button_play_stop_shadow);
					break;
				case 3: // paused
					playButton.setVisibility(View.VISIBLE);
					playButton.setImageResource(R.drawable.button_play_play_shadow);
					break;
				case 0: // unknown
				case 1: // idle
					infoText.setText(R.string.casting_connecting);
					break;
			}
		}
	}

	private final View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
				case R.id.favorite:
					// The icon is chosen from membership before the toggle runs: an id already in
					// favorites gets the empty star, otherwise the filled one. The item string is
					// parsed again on each click.
					favoriteButton.setBackgroundResource(favorites != null && favorites.contains(AppUtils.parseItem(mediaData).get("_id")) ? R.drawable.ic_action_star_0_white : R.drawable.ic_action_star_1_white);
					ActionHelper.toggleFavorite(MediaPlayerCasting.this, AppUtils.parseItem(mediaData), favorites);
					break;
				case R.id.share:
					ActionHelper.share(MediaPlayerCasting.this, AppUtils.parseItem(mediaData));
					break;
				case R.id.download:
					ActionHelper.openActivity(MediaPlayerCasting.this, DashBoardActivity.class, AppUtils.parseItem(mediaData));
					break;
				case com.alphab.R.id.play:
					RemoteMediaClient remoteMediaClient = castSession.a();
					// Nothing happens unless there is a client and the session check passes. The
					// return inside the inner branch makes each click run only one of the two
					// client calls.
					if (remoteMediaClient != null && castSession.f())
					{
						if (remoteMediaClient.m())
						{
							remoteMediaClient.b();
							return;
						}
						remoteMediaClient.c();
					}
					break;
				case R.id.exit:
					// Guarded so a repeated tap during finishing does not call finish again.
					if (!isFinishing()) finish();
					break;
			}
		}
	};

	private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Only user drags are forwarded, since progressListener sets the bar's progress on
			// every update and would otherwise echo it back to the receiver. Progress is in
			// milliseconds because the bar's max is the duration in milliseconds.
			if (fromUser)
			{
				RemoteMediaClient remoteMediaClient = castSession.a();
				if (remoteMediaClient != null && castSession.f()) remoteMediaClient.a(progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{

		}
	};

	private final RemoteMediaClient.Listener mediaListener = new RemoteMediaClient.Listener()
	{
		@Override
		public void l()
		{

		}

		@Override
		public void m()
		{

		}

		@Override
		public void h()
		{
			// Only this callback has a body; every state-related refresh of the buttons and info
			// text passes through updatePlaybackState.
			updatePlaybackState();
		}

		@Override
		public void i()
		{

		}

		@Override
		public void j()
		{

		}

		@Override
		public void k()
		{

		}
	};

	private final RemoteMediaClient.ProgressListener progressListener = new RemoteMediaClient.ProgressListener()
	{
		@Override
		public void a(long progress, long duration)
		{
			// The cast layout has no time labels or seek bar, so these fields are null there and
			// updates are dropped.
			if (partialTimeText == null || totalTimeText == null || seekBar == null) return;

			// Hours, minutes-within-hour and seconds-within-minute are derived from milliseconds.
			// For example, 3725000 gives 1 hour, 62-60=2 minutes and 3725-3720=5 seconds, shown as
			// "01:02:05".
			partialTimeText.setText(String.format(Locale.US, "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(progress), TimeUnit.MILLISECONDS.toMinutes(progress) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(progress)), TimeUnit.MILLISECONDS.toSeconds(progress) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(progress))));
			totalTimeText.setText(String.format(Locale.US, "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(duration), TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)), TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));

			// The int casts hold values up to Integer.MAX_VALUE milliseconds, about 24.8 days.
			seekBar.setMax((int) duration);
			seekBar.setProgress((int) progress);
		}
	};

	private SessionManagerListener<CastSession> sessionListener = new SessionManagerListener()
	{
		@Override
		public void b(Session session)
		{
		}

		@Override
		public void a(Session session)
		{
		}

		@Override
		public void g()
		{
		}

		@Override
		public void e()
		{
		}

		@Override
		public void c()
		{
		}

		@Override
		public void d()
		{
			// Only this callback acts: it asks CastService to stop casting through an intent
			// carrying the stop action, then leaves the screen as if back were pressed.
			Intent intent = new Intent(MediaPlayerCasting.this, CastService.class);
			intent.setAction("com.sydavel.cast.ACTION_STOP_CASTING");
			startService(intent);
			onBackPressed();
		}

		@Override
		public void b()
		{
		}

		@Override
		public void a()
		{
		}

		@Override
		public void f()
		{
		}
	};

	// CastService message handler
	static final class CastingHandler extends Handler
	{
		/**
		 * A weak reference lets the activity be collected while messages for this handler are
		 * still queued; messages are dropped once it is gone.
		 */
		private final WeakReference<MediaPlayerCasting> activityRef;

		CastingHandler(MediaPlayerCasting activity)
		{
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public final void handleMessage(Message msg)
		{
			MediaPlayerCasting activity = activityRef.get();
			// Messages are handled only while the activity is alive and connected. Code 8 shows
			// the offline-stream text, and every other code is ignored.
			if (activity != null && activity.serviceMessenger != null)
			{
				switch (msg.what)
				{
					case 8: // stream offline
						activity.infoText.setText(R.string.casting_offline_stream);
						break;
				}
			}
		}
	}
}
