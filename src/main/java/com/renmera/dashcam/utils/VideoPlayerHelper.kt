package com.renmera.dashcam.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import java.io.File

class VideoPlayerHelper {

    fun launchVideoPlayer(context: Context, path: String) {
        // Launch the video player
        val videoFile = File(path)
        if (!videoFile.exists()) {
            Toast.makeText(context,
                    "Sorry, could not find video on your device",
                    Toast.LENGTH_LONG
            ).show()
            return
        } else {
            // The path is parsed as is, with no scheme added, so the player receives a bare
            // filesystem path.
            val uri = Uri.parse(path)

            val intent = Intent( Intent.ACTION_VIEW, uri)

            intent.setDataAndType(uri, "video/mp4")

            // Checks that some app can handle the intent before starting it, since startActivity
            // throws when no activity matches.
            val activities = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            val isIntentSafe = activities.size > 0

            if (isIntentSafe) {
                context.startActivity(intent)
            } else {
                Toast.makeText(context,
                        "Could not find an app to play video",
                        Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
