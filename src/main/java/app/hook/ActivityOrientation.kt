/*
 * Tells whether an activity's declared screenOrientation is one of the four landscape constants;
 * sensor-chosen or unspecified orientations give false.
 */
package app.hook

import android.content.pm.ActivityInfo

fun ActivityInfo.isFixedOrientationLandscape(): Boolean {
    return this.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
            this.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ||
            this.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE ||
            this.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
}
