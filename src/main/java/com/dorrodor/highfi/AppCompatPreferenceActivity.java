/*
 * Lets a framework PreferenceActivity use AppCompat features by routing content views, menus, the
 * action bar, the title and lifecycle callbacks through one AppCompatDelegate. The delegate is
 * created lazily on first use and then kept, so every override talks to the same instance.
 * Subclasses call getSupportActionBar and the setContentView variants as they would in an
 * AppCompat activity.
 */
package com.dorrodor.highfi;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
    /**
     * Created on the first getDelegate call and never replaced, so state set in onCreate is still
     * there in later callbacks.
     */
    private AppCompatDelegate delegate;

    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            // The null callback means no AppCompatCallback is told about action mode events.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        getDelegate().onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // AppCompat needs its view factory installed, and the delegate created, before
        // super.onCreate; after that point, layouts would be inflated with plain framework
        // widgets.
        getDelegate().installViewFactory();
        getDelegate().onCreate(bundle);
        super.onCreate(bundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        getDelegate().onPostCreate(bundle);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the support action bar title in step with the activity title.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Content is placed inside the delegate's decor, which is where the support action bar
        // lives.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }
}
