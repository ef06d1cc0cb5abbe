/*
 * Shows the help center in the web view of WebViewBaseActivity, setting the title and loading the
 * URL taken from string resources.
 */
package com.telreno.phone.other.ui;

import android.os.Bundle;

import com.telreno.phone.R;

import java.util.Locale;

public class HelpActivity extends WebViewBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds a tag like "en_US" from the current locale; an empty country gives "en_".
     */
    private String getLanguage() {
        Locale locale = getResources().getConfiguration().locale;
        return new StringBuilder().append(locale.getLanguage()).append("_").append(locale.getCountry()).toString();
    }

    @Override
    protected void loadContent() {
        webViewTitle.setText(getString(R.string.help_center));
        loadUrl(getString(R.string.url_help_center));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.layout_help_center);
    }
}
