/*
 * Shows a contact screen whose feedback button opens a feedback web page in the browser. onCreate
 * reads SettingsStore to pick the dark or light theme and layout, then configures the action bar
 * and the button listener. The page's host comes from the selected language, else the first
 * favorite category, else a fixed default. Up navigation goes back and opens MainActivity when
 * this activity was the root of its task.
 */
package com.dorrodor.highfi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorrodor.highfi.jsonmodeling.Category;
import com.dorrodor.highfi.jsonmodeling.SupportedLanguage;
import com.dorrodor.highfi.jsonmodeling.ViewData;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;

public class ContactUsActivity extends AppCompatActivity {

    private void setupActionBar() {

        try {
            ImageView backIcon = (ImageView) findViewById(android.R.id.home);
            // A negative right padding of 3 dp pulls the up icon toward the title; a failed lookup
            // is only logged and setup continues.
            int rightPadding = -(int) AppUtils.dpToPx(3.0F, this);
            backIcon.setPadding(0, 0, rightPadding, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ActionBar actionBar = getSupportActionBar();

        // Without an action bar, title, subtitle and up arrow are skipped.
        if (actionBar == null) {
            return;
        }

        actionBar.setTitle(getString(StringIds.contactUsTitle));
        actionBar.setSubtitle(getString(StringIds.contactUsSubtitle));
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void setupFeedbackButton() {
        findViewById(ViewIds.feedbackButton).setOnClickListener(this::onFeedbackClicked);
    }

    private void onFeedbackClicked(View view) {
        openFeedbackPage();
    }

    private void openFeedbackPage() {
        SupportedLanguage language = ViewData.getInstance().getSelectedLanguage();

        String domainToUse;
        if (language != null && language.getDomainToUse() != null) {
            domainToUse = language.getDomainToUse();
        }
        else {
            ArrayList<Category> favoriteCategories = ViewData.getInstance().getFavoriteCategories();
            // A null or empty favorites list falls back to the default host.
            if (favoriteCategories == null || favoriteCategories.isEmpty()) {
                domainToUse = "en.high.fi";
            }
            else {
                Category category = favoriteCategories.get(0);
                domainToUse = category.getDomainToUse();
            }
        }

        String url = "http://" + domainToUse + "/feedback";

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SettingsStore settings = SettingsStore.getInstance(this);

        if (settings.isUseDarkTheme()) {
            // The theme must be set before super.onCreate so that the inflated views use it.
            setTheme(StyleIds.darkTheme);
        }

        super.onCreate(savedInstanceState);

        setContentView(settings.isUseDarkTheme() ? LayoutIds.contactUsDark : LayoutIds.contactUs);
        setupActionBar();
        setupFeedbackButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();

            // If going back left no activity below this one in the task, MainActivity is started
            // so the user does not leave the app.
            if (isTaskRoot()) {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop, so each visible period is reported once.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

}
