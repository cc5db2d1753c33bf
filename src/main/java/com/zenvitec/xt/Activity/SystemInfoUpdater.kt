/*
 * Refreshes the system info screen from the shared data store values. It notifies the adapter,
 * sets each of the four bars whose key is present, and then clears the activity's loading flag.
 */
package com.zenvitec.xt.activity

import databinding.SystemInfoBinding

internal fun updateSystemInfo(activity: MainActivity, binding: SystemInfoBinding) {
    activity.systemInfoAdapter.notifyDataSetChanged()
    val values = BaseActivity.dataStore.values
    // Each value is cast to a numeric string, and its raw text becomes the bar's label.
    if (values.containsKey("Temp")) {
        val temp = values["Temp"]!! as String
        binding.tempBar.setProgress(temp.toInt(), temp)
    }
    if (values.containsKey("Fan1")) {
        val fan1 = values["Fan1"]!! as String
        binding.fan1Bar.setProgress(fan1.toInt(), fan1)
    }
    // Clock bars scale the value across its min–max range, with a +1 that keeps the divisor
    // non-zero. With min 300, max 1800 and clock 1050, the result is 750*100/1501 = 49.
    if (values.containsKey("GpuClock")) {
        val gpuClock = values["GpuClock"]!! as String
        binding.gpuClockBar.setProgress(
            (gpuClock.toInt() - activity.gpuClockMin) * 100 /
                    (activity.gpuClockMax - activity.gpuClockMin + 1),
            gpuClock
        )
    }
    if (values.containsKey("MemClock")) {
        val memClock = values["MemClock"]!! as String
        binding.memClockBar.setProgress(
            (memClock.toInt() - activity.memClockMin) * 100 /
                    (activity.memClockMax - activity.memClockMin + 1),
            memClock
        )
    }
    // The flag is cleared only after all four bars have been handled.
    activity.loading = false
}
