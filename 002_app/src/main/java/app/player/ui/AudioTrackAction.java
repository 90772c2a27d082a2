/*
 * Leanback Action built with a fixed id that shows the dark audio track icon and keeps the same
 * drawable in the public icon field.
 */
package app.player.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.Action;

import com.sydavel.android.R;

public class AudioTrackAction extends Action {

  public Drawable icon;

  public AudioTrackAction(Context context) {
    super(2131362192L);
    icon = ContextCompat.getDrawable(context, R.drawable.ic_audiotrack_dark);
    setIcon(icon);
  }
}
