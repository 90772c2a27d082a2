/*
 * Hosts the TV SearchFragment and adjusts focus on left D-pad presses. When the fragment has no
 * results, pressing left moves focus to its search bar, and the key still goes on to the default
 * handling.
 */
package com.sydavel.tv;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import app.tv.browse.SearchFragment;

import com.sydavel.android.R;

public class SearchActivity extends LeanbackActivity {

    /**
     * Set only on a fresh start. After recreation, the restored fragment is not assigned here, so
     * this stays null and onKeyDown skips the focus step.
     */
    public SearchFragment searchFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_search_layout);
        if (savedInstanceState != null) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        searchFragment = new SearchFragment();
        fragmentManager.beginTransaction()
                .add(R.id.fragment_container, searchFragment, SearchFragment.class.getName())
                .commit();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // check if we have to handle the event back to the search bar
                if ((searchFragment != null) && (searchFragment.resultsAdapter.size() <= 0)) {
                    if (searchFragment.getView() != null) {
                        View v = searchFragment.getView().findViewById(R.id.lb_search_bar);
                        if (v != null) {
                            v.requestFocus();
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Returns the superclass result even after moving focus, so the left key is never consumed
        // by this method.
        return super.onKeyDown(keyCode, event);
    }
}
