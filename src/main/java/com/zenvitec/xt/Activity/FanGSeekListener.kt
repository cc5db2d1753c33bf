/*
 * Shows a seek bar's position in the fan3Value label, shifted by a fixed offset.
 */
package com.zenvitec.xt.activity

import android.widget.SeekBar
import databinding.FanTabBinding

internal class FanGSeekListener(
    private val binding: FanTabBinding,
    private val offset: Int
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // fromUser is ignored, so changes made from code update the label too; with offset 0, the
        // label equals progress.
        binding.fan3Value.text = (progress + offset).toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }
}
