/*
 * Hosts StorageFragment as the whole content view, adding it only on first creation.
 */
package com.renmera.dashcam.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.renmera.dashcam.fragments.StorageFragment;

/**
 * Shows StorageFragment as the screen's content; the fragment does the work.
 */
public class StorageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new StorageFragment())
                    .commit();
        }
    }
}
