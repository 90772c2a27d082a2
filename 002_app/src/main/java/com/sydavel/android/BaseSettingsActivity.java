/*
 * Gives a PreferenceActivity AppCompat behaviour by forwarding lifecycle, content-view, menu and
 * title calls to one AppCompatDelegate. The delegate is created lazily on first use and reused by
 * every override, so settings screens get AppCompat widgets and menus without extending
 * AppCompatActivity.
 */
package com.sydavel.android;

import android.content.res.Configuration;
import android.preference.PreferenceActivity;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;

public class BaseSettingsActivity extends PreferenceActivity {
    public AppCompatDelegate delegate;
    /**
     * Creates the delegate on the first call, with no callback, and returns the same instance
     * afterwards.
     */
    public final AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
    @Override
    public void addContentView(android.view.View view, android.view.ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }
    @Override
    public android.view.MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }
    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }
    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        // The view factory and the delegate's onCreate must run before super.onCreate so later
        // inflation uses AppCompat widgets.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }
    @Override
    public void onPostCreate(android.os.Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }
    @Override
    public void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }
    @Override
    public void onStop() {
        super.onStop();
        getDelegate().onStop();
    }
    @Override
    public void onTitleChanged(java.lang.CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Forwards each title change so the delegate's action bar shows the same title.
        getDelegate().setTitle(title);
    }
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }
    @Override
    public void setContentView(android.view.View view) {
        getDelegate().setContentView(view);
    }
    @Override
    public void setContentView(android.view.View view, android.view.ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }
}
