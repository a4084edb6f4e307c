/*
 * Opens a screen that loads a fixed privacy policy web page into the WebView from its layout when
 * the activity is created.
 */
package com.renmera.dashcam.legal;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.renmera.dashcam.R;

public class PrivacyPolicyActivity extends AppCompatActivity {

    /** Loads the Privacy Policy page */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before findViewById, or the WebView cannot be found.
        setContentView(R.layout.privacy_policy);
        WebView privacyWebView = findViewById(R.id.privacy_policy_webview);
        String url = "https://policy.example/privacy/";
        privacyWebView.loadUrl(url);
    }
}
