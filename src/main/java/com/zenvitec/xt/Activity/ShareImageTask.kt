package com.zenvitec.xt.activity

import android.view.View

/**
 * Hands the given views to the activity to draw the share image.
 */
internal fun shareImageTask(activity: MainActivity, views: Array<View>) {
    activity.drawShareImage(views)
}
