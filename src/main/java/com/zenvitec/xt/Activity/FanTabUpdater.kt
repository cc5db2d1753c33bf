/*
 * Loads a fan state result into the fan tab. A failure resets the three seek bars to zero and
 * checks auto mode, while a success copies the three speeds and the auto flag.
 */
package com.zenvitec.xt.activity

import databinding.FanTabBinding
import model.FanState

internal fun updateFanTab(binding: FanTabBinding, result: Result<FanState>) {
    result.exceptionOrNull()?.let {
        binding.fan1Seek.progress = 0
        binding.fan2Seek.progress = 0
        binding.fan3Seek.progress = 0
        binding.autoCheck.isChecked = true
    }
    // Only one branch runs, because a Result is either a failure or a success.
    if (result.isSuccess) {
        val fs = result.getOrThrow()
        binding.fan1Seek.progress = fs.speed1
        binding.fan2Seek.progress = fs.speed2
        binding.fan3Seek.progress = fs.speed3
        binding.autoCheck.isChecked = fs.autoMode
    }
}
