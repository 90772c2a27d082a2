/*
 * Clickable text span that passes clicks to a listener and draws the link text in white with a
 * white underline, switching to a different colour when the underline call fails.
 */
package app.eldabex;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

public class StyledLinkSpan extends ClickableSpan
{
    public View.OnClickListener clickListener;

    public StyledLinkSpan(View.OnClickListener listener)
    {
        clickListener = listener;
    }

    @Override
    public void onClick(@NonNull View view)
    {
        // The listener is called unconditionally, so it must be non-null.
        clickListener.onClick(view);
    }

    @Override
    public void updateDrawState(TextPaint ds)
    {
        try {
            ds.setColor(Color.rgb(0xff, 0xff, 0xff));
            // Coloured underline through a hidden method; falls back to a plain underline.
            TextPaint.class.getMethod("setUnderlineText", Integer.TYPE, Float.TYPE)
                .invoke(ds, Color.rgb(0xff, 0xff, 0xff), 4.0f);
        }
        catch (Exception e) {
            // Reached if the hidden method is absent or throws; the white colour set above is
            // replaced and a plain underline is drawn.
            ds.setColor(Color.rgb(0xa7, 0x16, 0x3e));
            ds.setUnderlineText(true);
        }
    }
}
