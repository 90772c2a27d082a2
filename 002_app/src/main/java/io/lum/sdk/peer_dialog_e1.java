/*
 * Shows the consent dialog as two radio options, opt in and opt out, plus a single main button,
 * instead of two separate buttons. init builds the option labels, registers both radios in m_opts
 * and applies the starting style. Each radio click runs toggle_opt_style, which records the pick
 * in m_radio_choice and restyles the button and both radios. When the main button is pressed,
 * opt_in reads that stored pick and hands off to the parent's opt_in or opt_out.
 */
package io.lum.sdk;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

// radio choice values: 0 = none selected, 1 = opt in, 4 = opt out
public class peer_dialog_e1 extends peer_dialog
{
    /**
     * Loaded once in init and swapped onto the radios as their button drawable by
     * toggle_opt_style.
     */
    private Drawable m_bg_radio_on, m_bg_radio_off;
    private TextView m_btn_label;
    private View     m_btn;
    /**
     * Keyed by choice value; init fills it with keys 1 and 4 only, so the styling loop touches
     * exactly those two radios.
     */
    private HashMap<Integer, RadioButton> m_opts = new HashMap<>();
    /**
     * Becomes true on the first configuration change and is never reset here; it only matters to
     * init_opt_btn on old platforms.
     */
    private boolean m_rotated;

    private void select_opt_in(View view)
    {
        toggle_opt_style(1);
    }

    private void select_opt_out(View view)
    {
        toggle_opt_style(4);
    }

    private String get_opt_in_txt()
    {
        // PAY, ADS and LIMITED get their own label; any other mode falls back to the parent's peer
        // text.
        int txt;
        switch (m_btn_not_peer_txt)
        {
            case PAY:
                txt = R.string.lumsdk_free_app;
                break;
            case ADS:
                txt = R.string.lumsdk_remove_ads;
                break;
            case LIMITED:
                txt = R.string.lumsdk_premium_version;
                break;
            default:
                txt = super.get_peer_txt();
                break;
        }
        return get_opt_txt(txt, R.string.lumsdk_use);
    }

    private String get_opt_out_txt()
    {
        return get_opt_txt(super.get_not_peer_txt(), R.string.lumsdk_dont_use);
    }

    private String get_opt_txt(int resource_id, int opposite_id)
    {
        // Builds "<label> (<opposite label>)", with both parts read from string resources.
        return String.format("%s (%s)", getString(resource_id), getString(opposite_id));
    }

    private void init_opt_btn(RadioButton opt)
    {
        // On SDK 16 or lower, padding is applied only after a rotation; before that, the radios
        // keep their layout padding.
        boolean need_fix = util.sdk_version() <= 16;

        if (need_fix && !m_rotated)
            return;

        // Pixel values passed to setPadding, for example (50, 0, 0, 10) on SDK 16 after rotation
        // in portrait and (10, 0, 0, 0) on a newer device in landscape.
        int left   = need_fix ? 50 : 10;
        int top    = 0;
        int right  = 0;
        int bottom = "portrait".equals(m_screen_orientation) ? 10 : 0;

        opt.setPadding(left, top, right, bottom);
    }

    /**
     * With selected 0, the main button and m_radio_choice stay unchanged, but both radios are
     * drawn as off because no key equals 0.
     */
    private synchronized void toggle_opt_style(int selected)
    {
        if (selected > 0)
        {
            m_btn.setBackgroundResource(R.drawable.lumsdk_btn_peer);
            if (m_btn_color != 0)
                set_btn_peer_bg(m_btn, m_btn_color);
            m_btn_label.setTextColor(Color.parseColor("#ffffff"));
            m_btn_label.setTypeface(null, Typeface.BOLD);

            m_radio_choice = selected;
        }

        // toggle radio buttons style
        for (Map.Entry<Integer, RadioButton> entry : m_opts.entrySet())
        {
            // The Integer key is unboxed here, so this compares values, not references.
            boolean active = entry.getKey() == selected;
            RadioButton radio = entry.getValue();
            Drawable background = active ? m_bg_radio_on : m_bg_radio_off;

            if (active)
                radio.setTypeface(null, Typeface.BOLD);
            else
                radio.setTypeface(null, Typeface.NORMAL);

            radio.setButtonDrawable(background);
        }
    }

    @Override
    public int[] get_colored_text_view_ids()
    {
        int[] ids1 = super.get_colored_text_view_ids();
        int[] ids2 = new int[] { R.id.main_peer, R.id.main_not_peer };
        // Grows the parent's array and appends the two radio ids, so a parent array of length 3
        // becomes length 5 with the radios at indexes 3 and 4.
        ids1 = Arrays.copyOf(ids1, ids1.length + ids2.length);
        System.arraycopy(ids2, 0, ids1, ids1.length - ids2.length, ids2.length);
        return ids1;
    }

    @Override
    public int get_layout_id()
    {
        return R.layout.lumsdk_main_e1;
    }

    @Override
    public void init(View view)
    {
        super.init(view);

        // With no earlier pick, opt in becomes the default, so the dialog opens with the first
        // radio selected and the main button in its active style.
        if (m_radio_choice == 0)
            m_radio_choice = 1;

        Resources r = getResources();

        m_bg_radio_off = r.getDrawable(R.drawable.lumsdk_ic_radio_off_light);
        m_bg_radio_on  = r.getDrawable(R.drawable.lumsdk_ic_radio_on_light);

        m_btn = view.findViewById(R.id.btn_peer);
        m_btn_label = (TextView) view.findViewById(R.id.lumsdk_sub_peer);
        RadioButton r1 = view.findViewById(R.id.main_peer);
        RadioButton r2 = view.findViewById(R.id.main_not_peer);

        r1.setTextColor(m_txt_color);
        r2.setTextColor(m_txt_color);

        // Moving focus down from the terms link lands on the opt-in radio.
        view.findViewById(R.id.tos).setNextFocusDownId(R.id.main_peer);

        r1.setText(get_opt_in_txt());
        r2.setText(get_opt_out_txt());

        init_opt_btn(r1);
        init_opt_btn(r2);

        // Both radios must be registered before toggle_opt_style runs below, or they would not be
        // styled.
        m_opts.put(1, r1);
        m_opts.put(4, r2);

        r1.setOnClickListener(v -> select_opt_in(v));
        r2.setOnClickListener(v -> select_opt_out(v));

        toggle_opt_style(m_radio_choice);

        if (m_btn_color != 0)
        {
            // Both radios get the not-peer button background in the custom color.
            set_btn_not_peer_bg(view, R.id.main_not_peer, m_btn_color);
            set_btn_not_peer_bg(view, R.id.main_peer, m_btn_color);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration new_cfg)
    {
        // The flag is set before delegating, so it is already in place for any later init_opt_btn
        // call.
        m_rotated = true;
        super.onConfigurationChanged(new_cfg);
    }

    @Override
    public void opt_in(View view)
    {
        // A stored value of 1 opts in and any other nonzero value (4) opts out. The value stays 0
        // only if this runs before init.
        if (m_radio_choice == 0)
            return;

        if (m_radio_choice == 1)
            super.opt_in(view);
        else
            super.opt_out(view);
    }
}
