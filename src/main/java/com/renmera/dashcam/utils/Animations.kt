/*
 * Holds two stateless animation helpers, reached through the companion object: a crossfade between
 * two views, and a threshold rule that hides or shows a floating action button.
 */
package com.renmera.dashcam.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Util class for running any required
 * custom animations throughout the app.
 */

class Animations {

    companion object {

        fun crossfade(inView: View, outView: View, duration: Int) {
            inView.apply {
                // Alpha is set to zero before the view is made visible, so it never appears at
                // full opacity.
                alpha = 0f
                visibility = View.VISIBLE

                animate()
                        .alpha(1f)
                        .setDuration(duration.toLong())
                        .setListener(null)
            }

            outView.animate()
                    .alpha(0f)
                    .setDuration(duration.toLong())
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // GONE, not INVISIBLE, so the faded view stops taking layout space.
                            outView.visibility = View.GONE
                        }
                    })
        }

        fun fabTransition(fab: FloatingActionButton, upOrDown: Int) {
            // Values from -3 to 3 do nothing; 5 hides the button and -5 shows it.
            if (upOrDown > 3) {
                fab.hide()
            } else if (upOrDown < -3) {
                fab.show()
            }
        }

    }
}
