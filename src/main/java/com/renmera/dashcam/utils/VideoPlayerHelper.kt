/*
 * Opens a video file in another app. A missing file, or no app that can play it, ends in a long
 * toast. Otherwise the file is shared as a content URI, with read permission, through an
 * ACTION_VIEW intent.
 */
package com.renmera.dashcam.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.core.content.FileProvider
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
            // The player gets a content URI from the app's FileProvider, with leave to read it.
            val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", videoFile)

            val intent = Intent( Intent.ACTION_VIEW, uri)

            // Giving the type along with the same URI limits the match to apps that accept MP4
            // video.
            intent.setDataAndType(uri, "video/mp4")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            // Checking for a matching activity first avoids the ActivityNotFoundException that
            // startActivity throws when no app can handle the intent.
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
