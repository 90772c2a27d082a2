/*
 * Leanback Action with a fixed id that loads an outline and a filled star icon.
 */
package app.player.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.Action;

import com.sydavel.android.R;

public class StarAction extends Action {

    public StarAction(Context context) {
        super(2131362192L);
        starOutlineIcon = ContextCompat.getDrawable(context, R.drawable.leanback_ic_action_star_0);
        starFilledIcon = ContextCompat.getDrawable(context, R.drawable.leanback_ic_action_star_1);
        // Shows the outline star first; the filled drawable is only kept in starFilledIcon and not
        // shown here.
        setIcon(starOutlineIcon);
    }

    public Drawable starOutlineIcon;
    public Drawable starFilledIcon;
}
