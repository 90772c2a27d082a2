/*
 * Restyles the dialog into a simple layout. It uses condensed sans-serif fonts unless the parent
 * supplies a font, and picks default colors through apply_dark_mode. Link fields open their URL in
 * the browser when clicked. init colors the bottom background, the links and the circle icons from
 * the current text and background colors, and the empty set_dynamic_strings override leaves
 * strings as the layout defines them.
 */
package io.lum.sdk;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

@SuppressLint("ValidFragment")
public class peer_dialog_simple extends peer_dialog
{
    private void on_link_clicked(String url, View v)
    {
        open_browser(url);
    }

    private Typeface get_font(Typeface default_font)
    {
        // The parent's font wins whenever it is not null; the condensed fallback is used only
        // otherwise.
        Typeface font = super.get_font();

        if (null != font)
            return font;

        return default_font;
    }

    public static Drawable set_tint(Drawable old_drawable, int color)
    {
        // The wrapped drawable carries the tint, so callers must use the returned object, not the
        // original.
        Drawable new_drawable = DrawableCompat.wrap(old_drawable);

        DrawableCompat.setTint(new_drawable, color);

        return new_drawable;
    }

    @Override
    public void build_hyperlink(final TextView field, final String url)
    {
        // The whole field is clickable and opens the URL in a browser.
        field.setOnClickListener((v) -> on_link_clicked(url, v));
    }

    @Override
    public double get_big_screen_ratio()
    {
        return 0.9;
    }

    @Override
    public double get_big_screen_text_ratio()
    {
        return 0.5;
    }

    @Override
    public int get_default_app_name_color()
    {
        return apply_dark_mode(Color.parseColor("white"), super.get_default_app_name_color());
    }

    @Override
    public int get_default_bg_color()
    {
        return apply_dark_mode(Color.parseColor("black"), super.get_default_bg_color());
    }

    @Override
    public int get_default_txt_color()
    {
        // The second color is nearly opaque black, with alpha fa in ARGB.
        return apply_dark_mode(Color.parseColor("white"), Color.parseColor("#fa000000"));
    }

    @Override
    public Typeface get_font()
    {
        return get_font(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
    }

    @Override
    public Typeface get_font_accent()
    {
        return get_font(Typeface.create("sans-serif-condensed", Typeface.BOLD));
    }

    @Override
    public int get_layout_id()
    {
        return R.layout.lumsdk_main_simple;
    }

    public int get_links_color()
    {
        // Chooses between a teal shade and the app name color through apply_dark_mode.
        return apply_dark_mode(Color.parseColor("#26a69a"), m_app_name_color);
    }

    @Override
    public double get_small_text_ratio()
    {
        return 0.9;
    }

    @Override
    public void init(View view)
    {
        super.init(view);

        view.findViewById(R.id.lumsdk_bg_bottom).setBackgroundColor(m_bg_color);

        // Keeps the RGB of the text color and forces alpha to 0xC0, so 0xFFFFFFFF becomes
        // 0xC0FFFFFF.
        int circle_text = (m_txt_color & 0xFFFFFF) | 0xC0000000;

        set_text_color(view, R.id.lumsdk_peer_msg_3_2_2, circle_text);

        // update links color
        for (int layout_id: new int[]{R.id.tos, R.id.more_top, R.id.more_bottom})
            set_text_color(view, layout_id, get_links_color());

        // update color of circles' background
        Drawable d = set_tint(getResources().getDrawable(R.drawable.lumsdk_circle2), m_txt_color);

        // The same tinted drawable is shared by two text views and one image view.
        for (int layout_id: new int[]{R.id.lumsdk_peer_msg_3_1, R.id.lumsdk_peer_msg_3_3})
            ((TextView)view.findViewById(layout_id)).setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);

        ((ImageView)view.findViewById(R.id.lumsdk_peer_msg_3_2)).setImageDrawable(d);
    }

    /**
     * Empty override, so no strings are replaced at runtime.
     */
    @Override
    public void set_dynamic_strings(View view) {}
}
