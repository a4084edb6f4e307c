/*
 * Shows the about layout and, when the privacy policy button is tapped, starts
 * PrivacyPolicyActivity on top of this screen; nothing is read or kept.
 */
package com.renmera.dashcam.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.renmera.dashcam.R;
import com.renmera.dashcam.legal.PrivacyPolicyActivity;

/**
 * Shows the app's name and opens the privacy policy.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // The button must exist in activity_about, or findViewById returns null and setting the
        // listener throws.
        findViewById(R.id.privacy_policy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutActivity.this, PrivacyPolicyActivity.class));
            }
        });
    }
}
