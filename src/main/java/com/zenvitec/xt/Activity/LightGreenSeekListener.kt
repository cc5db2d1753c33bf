/*
 * When the user drags the green bar, it updates the green label and tints the preview with an
 * opaque colour built from all three labels.
 */
package com.zenvitec.xt.activity

import android.widget.SeekBar
import databinding.LightTabBinding

internal class LightGreenSeekListener(
    private val binding: LightTabBinding
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            binding.greenText.text = progress.toString()
            // Channels are read back from the labels, so each must hold integer text or toInt
            // throws.
            val rr = binding.redText.text.toString().toInt()
            val gg = binding.greenText.text.toString().toInt()
            val bb = binding.blueText.text.toString().toInt()
            // -16777216 is 0xFF000000, a fully opaque alpha
            val rgb = rr * 65536 - 16777216 + gg * 256 + bb
            binding.previewView.setColorFilter(rgb)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }
}
