/*
 * Waits two seconds, then emits one Unit on the activity's eventFlow.
 */
package com.zenvitec.xt.activity

import kotlinx.coroutines.delay

internal suspend fun delayedEventEmitter(activity: MainActivity) {
    delay(2000)
    activity.eventFlow.emit(Unit)
}
