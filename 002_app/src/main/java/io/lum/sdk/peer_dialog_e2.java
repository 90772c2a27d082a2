/*
 * Two-button version of the dialog, reusing the e1 layout and adding a help line under each
 * button. Each help line puts the button's label in bold next to a "use" or "don't use"
 * description. Button labels depend on the blacklist check and on ads mode. After layout, both
 * buttons are made the same height, and initial focus goes to the peer button only if
 * set_default_focus was called.
 */
package io.lum.sdk;

import android.text.Html;
import android.text.Spannable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;

public class peer_dialog_e2 extends peer_dialog
{
    private boolean m_def_focus = false;

    /**
     * The buttons are measured here, which is why init runs this through view.post after layout.
     * Example: heights 40 and 56 with a minimum of 48 give 56 for both, while heights 30 and 20
     * give 48 for both.
     */
    private void match_button_heights(View view)
    {
        RelativeLayout peer = (RelativeLayout) view.findViewById(R.id.btn_peer);
        RelativeLayout not_peer = (RelativeLayout) view.findViewById(R.id.btn_not_peer);

        int not_peer_height = not_peer.getHeight();
        int peer_height = peer.getHeight();
        int best_height = Math.max(peer_height, not_peer_height);

        // never go below the default button height
        int min_height = (int) getResources().getDimension(R.dimen.lumsdk_btn_height);
        int max_height = Math.max(best_height, min_height);

        for (RelativeLayout layout : new RelativeLayout[]{peer, not_peer})
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            params.height = max_height;
            layout.setLayoutParams(params);
        }
    }

    private int[] get_extra_ids()
    {
        return new int[]{R.id.lumsdk_help_main_not_peer, R.id.lumsdk_help_main_peer};
    }

    private Spannable get_help_txt(int main, int desc)
    {
        // Formats "<b>label</b> — description" and casts the parsed HTML result to Spannable.
        return (Spannable) Html.fromHtml(String.format("<span><b>%s</b> — %s</span>", getString(main), getString(desc)));
    }

    private int[] merge_ids(int[] ids1, int[] ids2)
    {
        // Returns a new array with ids2 appended after ids1.
        ids1 = Arrays.copyOf(ids1, ids1.length + ids2.length);
        System.arraycopy(ids2, 0, ids1, ids1.length - ids2.length, ids2.length);
        return ids1;
    }

    @Override
    public int[] get_colored_text_view_ids()
    {
        return merge_ids(super.get_colored_text_view_ids(), get_extra_ids());
    }

    @Override
    public int get_layout_id()
    {
        return R.layout.lumsdk_main_e1;
    }

    @Override
    public int get_not_peer_txt()
    {
        // Only ADS mode on a device that is not blacklisted uses the keep-ads label; every other
        // case uses the paid-app label.
        return util.is_blacklisted() || m_btn_not_peer_txt != api.BTN_NOT_PEER_TXT.ADS ? R.string.lumsdk_paid_app : R.string.lumsdk_keep_ads;
    }

    @Override
    public int get_peer_txt()
    {
        return util.is_blacklisted() || m_btn_not_peer_txt != api.BTN_NOT_PEER_TXT.ADS ? R.string.lumsdk_free_app : R.string.lumsdk_remove_ads;
    }

    @Override
    public int[] get_text_view_ids()
    {
        return merge_ids(super.get_text_view_ids(), get_extra_ids());
    }

    @Override
    public void init(View view)
    {
        super.init(view);

        if (m_btn_color != 0)
            set_btn_peer_bg(view, R.id.btn_not_peer, m_btn_color);

        TextView link_peer = view.findViewById(R.id.lumsdk_help_main_peer);
        TextView link_not_peer = view.findViewById(R.id.lumsdk_help_main_not_peer);

        // Uses this class's label overrides, so each help line matches its button's text.
        link_peer.setText(get_help_txt(get_peer_txt(), R.string.lumsdk_use));
        link_not_peer.setText(get_help_txt(get_not_peer_txt(), R.string.lumsdk_dont_use));

        view.post(() -> match_button_heights(view));
    }

    @Override
    public void set_colors(int txt_color, int bg_color, int app_name_color, int btn_color_peer, int btn_color_not_peer, int b)
    {
        super.set_colors(txt_color, bg_color, app_name_color, btn_color_peer, btn_color_not_peer, btn_color_not_peer); // yes - both btn_color_not_peer
    }

    public void set_default_focus()
    {
        m_def_focus = true;
    }

    @Override
    public void set_focus(View view)
    {
        // Without set_default_focus, focus goes to a placeholder view, so neither button starts
        // focused.
        View focused = view.findViewById(m_def_focus ? R.id.btn_peer : R.id.lumsdk_void_focus);
        focus_on(focused);
    }
}
