/*
 * Leanback Action with a fixed id that loads both a play and a stop icon.
 */
package app.player.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.Action;

import com.sydavel.android.R;

public class PlayStopAction extends Action {

  public Drawable playIcon;
  public Drawable stopIcon;

  public PlayStopAction(Context context) {
    super(2131362192L);
    playIcon = ContextCompat.getDrawable(context, R.drawable.ic_play_play);
    stopIcon = ContextCompat.getDrawable(context, R.drawable.ic_play_stop);
    // Starts out showing the stop icon; playIcon is only stored here, not shown.
    setIcon(stopIcon);
  }
}
