/*
 * Runs a five-page pager for a connected device: a one-click toggle, a live system-info page, LED
 * lighting controls, fan controls and settings, all built in that order by initView from
 * initContentView. Each tab is inflated once into its own binding, and that binding is handed to
 * the tab's handlers so they only touch that tab's views. Device capabilities come from flags in
 * dataStore.configMap and live readings from dataStore.statusMap. User actions become records or
 * bare codes sent through currentTask.sendCommand, while per-LED colors and per-GPU fan state are
 * kept through PrefsUtil. A device whose GpuDescribe is "ARGB-BOX" has taps on the one-click,
 * system-info and fan tabs ignored, and swiping is off in portrait.
 */
package com.zenvitec.xt.activity

import adapter.LightModeAdapter
import adapter.MainPagerAdapter
import adapter.SystemInfoAdapter
import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.AdapterView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import bean.FanSettingRecord
import bean.LightModeItem
import bean.LightSettingRecord
import bean.SystemInfoItem
import com.hjq.bar.OnTitleBarListener
import com.zenvitec.xt.App
import com.zenvitec.xt.R
import databinding.ActivityMainBinding
import databinding.FanTabBinding
import databinding.LightTabBinding
import databinding.SystemInfoBinding
import entity.FanState
import kotlin.math.abs
import kotlin.properties.Delegates
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import model.DataListener
import ui.ActivityHelper
import ui.ActivityUtils
import ui.MainViewModel
import utils.PrefsUtil

/**
 * State is grouped by tab. selectedPage drives the tab indicator; lightIndex, activeLedIndex,
 * selectedModeId and mbFlag belong to the lighting tab; loading and the clock bounds belong to the
 * system-info refresh. initView must run before any handler, because btnLed and lightModeAdapter
 * are only assigned while it builds the tabs.
 */
@Suppress("DEPRECATION")
class MainActivity : BaseActivity2() {
    /**
     * Created on first use, which is ActivityUtils.initViewModel at the start of initView.
     * selectedGpu() supplies the index used in the "gpu_fan_" preference keys and the one passed
     * to the overclock screen.
     */
    private val viewModel: MainViewModel by lazy { ActivityUtils.obtainViewModel(this) }
    /**
     * Index of the highlighted tab, 0..4. onPageSelected animates the indicator starting from this
     * slot and resets this tab's text color before overwriting the value.
     */
    private var selectedPage = 0
    /**
     * Mode id sent in the lighting apply record. It is taken from a row's LightModeItem id, never
     * from the row's position.
     */
    private var selectedModeId = 0
    /**
     * Only read and cleared by onGlobalLayout. No shown code sets it to true, so it starts false.
     */
    private var showHint = false
    /**
     * Local copy of the btnMbSync state. While it is true, the lighting Default and Apply buttons
     * only show a toast. updateMbToggle refreshes it from dataStore and onMbToggleClick flips it.
     */
    private var mbFlag = false
    /**
     * Assigned in initLight just before updateLightModes can first run. updateLightModes and the
     * mode handlers dereference it with !!, so it must be set before any LED or mode tap.
     */
    private var lightModeAdapter: LightModeAdapter? = null
    /**
     * Read by the one-second refresh loop in createSystemInfoTab. It is internal so that
     * updateSystemInfo, which is handed this activity, can clear it.
     */
    internal var loading = false
    /**
     * Clock bounds are read once from configMap in createSystemInfoTab and stay 0 when their key
     * is absent. They scale the current GPU and memory clocks to a 0..100 gauge value.
     */
    internal var gpuClockMax = 0
    internal var gpuClockMin = 0
    internal var memClockMax = 0
    internal var memClockMin = 0
    /**
     * Set to this activity in initView. Nothing in this class sets it back to null.
     */
    companion object { var instance: MainActivity? = null }

    /**
     * AgreementActivity gets "type" 0 here and 1 from onPrivacyPolicyClick. That extra is the only
     * difference between the two handlers.
     */
    private fun onUserAgreementClick(view: View) {
        val intent = Intent(this, AgreementActivity::class.java)
        intent.putExtra("type", 0)
        startActivity(intent)
    }

    private fun onPrivacyPolicyClick(view: View) {
        val intent = Intent(this, AgreementActivity::class.java)
        intent.putExtra("type", 1)
        startActivity(intent)
    }

    /**
     * PrefsUtil.isChinese picks one of two addresses. The literal action string is the value of
     * Intent.ACTION_VIEW, so the system chooses an app that can open the link.
     */
    private fun onWebsiteClick(view: View) {
        val intent = Intent()
        if (PrefsUtil.isChinese(getActivity())) {
            intent.data = Uri.parse("http://www.vendor-cn.example")
        } else {
            intent.data = Uri.parse("http://www.vendor.example/")
        }
        intent.action = "android.intent.action.VIEW"
        startActivity(intent)
    }

    /**
     * Like onInstagramClick and onWeiboClick, this opens a fixed public page through ACTION_VIEW.
     * startActivity throws ActivityNotFoundException if no app can handle the link.
     */
    private fun onFacebookClick(view: View) {
        val intent = Intent()
        intent.data = Uri.parse("https://www.facebook.com/examplevendor/")
        intent.action = "android.intent.action.VIEW"
        startActivity(intent)
    }

    private fun onInstagramClick(view: View) {
        val intent = Intent()
        intent.data = Uri.parse("https://www.instagram.com/examplevendor/")
        intent.action = "android.intent.action.VIEW"
        startActivity(intent)
    }

    private fun onWeiboClick(view: View) {
        val intent = Intent()
        intent.data = Uri.parse("https://www.weibo.com/examplevendor")
        intent.action = "android.intent.action.VIEW"
        startActivity(intent)
    }

    /**
     * Saved fan and overclock settings are wiped before the login screen opens. finish then
     * removes this activity, so going back does not return to it.
     */
    private fun onLogoutClick(view: View) {
        clearSavedSettings()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    private fun onSettingInfoClick(view: View) {
        startActivity(Intent(getContext(), SettingInfoActivity::class.java))
    }

    /**
     * Opens LanguageActivity without extras. Like onSettingInfoClick and onThemeClick, this starts
     * a new screen on top of this one.
     */
    private fun onLanguageClick(view: View) {
        startActivity(Intent(getContext(), LanguageActivity::class.java))
    }

    /**
     * MutableSharedFlow with no replay and no buffer. emit suspends until the collector started in
     * createSystemInfoTab takes the value. A value emitted while no collector is active is
     * dropped.
     */
    internal val eventFlow = MutableSharedFlow<Any>()

    /**
     * Builds the system-info page: four circular gauges that open SystemInfoActivity, a list of
     * status rows, and two coroutines. One coroutine shows each eventFlow event and the other
     * rebuilds the rows every second. Both run in lifecycleScope, so they end when the activity is
     * destroyed.
     */
    private fun createSystemInfoTab(): View {
        val binding = DataBindingUtil.inflate<SystemInfoBinding>(LayoutInflater.from(this), R.layout.layout_system_info, null, false)
        val intent = Intent(this, SystemInfoActivity::class.java)
        // onGlobalLayout runs on every layout pass of the tree that holds hintLayout. The listener
        // stays registered for the life of the view.
        binding.hintLayout.viewTreeObserver.addOnGlobalLayoutListener { onGlobalLayout(binding) }
        binding.cpbGpuClock.setOnClickListener { view -> onGpuInfoClick(view) }
        binding.cpbFan.setOnClickListener { view -> onFanInfoClick(view) }
        binding.cpbTemp.setOnClickListener { view -> onTempInfoClick(view) }
        binding.cpbMemClock.setOnClickListener { view -> onMemInfoClick(view) }
        
        // Started before the clocks and rows are filled. The collector is therefore active before
        // the refresh loop below can emit anything.
        lifecycleScope.launch {
            // collectLatest cancels the work for the previous event when a new one arrives. Each
            // event updates the list and gauges and clears loading.
            eventFlow.collectLatest { updateSystemInfo(this@MainActivity, binding) }
        }

        // Each bound is replaced only when its key is present. toInt throws NumberFormatException
        // if the stored text is not a whole number.
        if (dataStore.configMap.containsKey("GClkMax")) gpuClockMax = dataStore.configMap["GClkMax"]!!.toInt()
        if (dataStore.configMap.containsKey("GClkMin")) gpuClockMin = dataStore.configMap["GClkMin"]!!.toInt()
        if (dataStore.configMap.containsKey("MClkMax")) memClockMax = dataStore.configMap["MClkMax"]!!.toInt()
        if (dataStore.configMap.containsKey("MClkMin")) memClockMin = dataStore.configMap["MClkMin"]!!.toInt()

        // The three arrays are read in parallel by index, so they must have the same length and
        // order. infoLabels sets the loop bound, so a shorter infoIds or infoImages would throw.
        val infoIds = resources.getStringArray(R.array.info_ids)
        val infoImages = resources.getStringArray(R.array.info_images)
        val infoLabels = resources.getStringArray(R.array.info_labels)
        // A Wi-Fi label always gets a row holding the current network name from PrefsUtil. Every
        // other label gets a row only when statusMap has a value for it. Example: labels [Wi-Fi,
        // Temp, Fan2] with only Temp in statusMap give two rows.
        for (i in infoLabels.indices) {
            if (infoLabels[i] == "Wi-Fi") {
                systemInfoItems.add(SystemInfoItem(infoLabels[i], PrefsUtil.getWifiName(getContext()), infoIds[i], infoImages[i]))
            } else if (dataStore.statusMap.containsKey(infoLabels[i])) {
                systemInfoItems.add(SystemInfoItem(infoLabels[i], dataStore.statusMap[infoLabels[i]], infoIds[i], infoImages[i]))
            }
        }
        // The gauges are filled once from the status already held. Temperature and fan values go
        // in as they are, while the clocks are scaled by their bounds. The last argument false is
        // passed the same way on all four gauges.
        if (dataStore.statusMap.containsKey("Temp")) binding.cpbTemp.updateProgress(dataStore.statusMap["Temp"]!!.toInt(), dataStore.statusMap["Temp"], false)
        if (dataStore.statusMap.containsKey("Fan1")) binding.cpbFan.updateProgress(dataStore.statusMap["Fan1"]!!.toInt(), dataStore.statusMap["Fan1"], false)
        // The clock is mapped into min..max as a percentage. The +1 keeps the divisor non-zero
        // when both bounds are left at 0. Example: min 300, max 1800 and clock 1050 give
        // 750*100/1501 = 49.
        if (dataStore.statusMap.containsKey("GpuClock")) binding.cpbGpuClock.updateProgress((dataStore.statusMap["GpuClock"]!!.toInt() - gpuClockMin) * 100 / (gpuClockMax - gpuClockMin + 1), dataStore.statusMap["GpuClock"], false)
        if (dataStore.statusMap.containsKey("MemClock")) binding.cpbMemClock.updateProgress((dataStore.statusMap["MemClock"]!!.toInt() - memClockMin) * 100 / (memClockMax - memClockMin + 1), dataStore.statusMap["MemClock"], false)
        // Replaces the adapter created at field initialisation. The field ends up holding the
        // adapter the list actually uses.
        binding.infoList.adapter = SystemInfoAdapter(this, systemInfoItems).also { systemInfoAdapter = it }

        // Rebuild the info list every second, after an initial 2 s wait
        lifecycleScope.launch {
            delay(2000)
            while (true) {
                // isPaused is checked on each tick, so no rebuild happens while it is true, but
                // the loop keeps ticking. A tick that finds loading still set also skips its
                // rebuild.
                if (!isPaused && !loading) {
                    // Set before the rebuild and cleared by updateSystemInfo once the event emitted
                    // below is shown, so ticks that find it still set are skipped.
                    loading = true
                    // The rows are cleared and refilled in place, by the same rules as the first
                    // fill, in the same systemInfoItems list that was passed to SystemInfoAdapter.
                    systemInfoItems.clear()
                    for (i in infoLabels.indices) {
                        if (infoLabels[i] == "Wi-Fi") {
                            systemInfoItems.add(SystemInfoItem(infoLabels[i], PrefsUtil.getWifiName(this@MainActivity.getContext()), infoIds[i], infoImages[i]))
                        } else if (dataStore.statusMap.containsKey(infoLabels[i])) {
                            systemInfoItems.add(SystemInfoItem(infoLabels[i], dataStore.statusMap[infoLabels[i]], infoIds[i], infoImages[i]))
                        }
                    }
                    // Launched as a child coroutine, so the loop moves on to its one-second delay
                    // without waiting for delayedEventEmitter to finish.
                    launch { delayedEventEmitter(this@MainActivity) }
                }
                delay(1000)
            }
        }
        val view = binding.root
        return view
    }

    /**
     * Hides the hint the first time a layout pass runs while showHint is true. Clearing the flag
     * makes every later pass do nothing.
     */
    private fun onGlobalLayout(binding: SystemInfoBinding) {
        if (showHint) {
            showHint = false
            binding.hintLayout.visibility = View.GONE
        }
    }

    /**
     * Each gauge opens SystemInfoActivity with a title, the statusMap key it charts, a short label
     * and a unit. The four handlers differ only in these values.
     */
    private fun onGpuInfoClick(view: View) {
        SystemInfoActivity.start(getActivity(), resources.getString(R.string.gpu_clock), "GpuClock", "GPU", "MHz")
    }

    private fun onFanInfoClick(view: View) {
        SystemInfoActivity.start(getActivity(), resources.getString(R.string.fan_speed), "Fan1", "FAN", "%")
    }

    private fun onTempInfoClick(view: View) {
        SystemInfoActivity.start(getActivity(), resources.getString(R.string.temperature), "Temp", "Temp", "℃")
    }

    private fun onMemInfoClick(view: View) {
        SystemInfoActivity.start(getActivity(), resources.getString(R.string.mem_clock), "MemClock", "Mem", "MHz")
    }

    /**
     * Draws a screen-sized share image in layers: the theme background stretched to the screen,
     * then a capture of views[1] (the system-info tab) at the top-left, then the logo centred
     * above the title, then the title near the bottom. The result goes to PrefsUtil.shareImage.
     * The new bitmap uses the capture's pixel config.
     */
    private fun composeShareBitmap(views: Array<View>) {
        val isLight: Boolean = App.theme == R.style.AppTheme_Light
        val pageW: Int = PrefsUtil.getScreenWidth(getActivity())
        val pageH: Int = PrefsUtil.getScreenHeight(getActivity())
        val logoSize: Int = PrefsUtil.dp2px(getContext(), 40.0f)
        val margin: Int = PrefsUtil.dp2px(getContext(), 10.0f)
        val bitmap: Bitmap = PrefsUtil.viewToBitmap(views[1])
        val myPaint = Paint()
        myPaint.style = Paint.Style.FILL
        myPaint.textSize = 20.0f
        // Text is dark gray in the light theme and a fixed color otherwise.
        myPaint.color = if (isLight) Color.DKGRAY else -10053121
        // The title is formatted with the device's GpuDescribe. It is measured before drawing,
        // because its height and width are used to place both the logo and the text.
        val shareTitle: String = resources.getString(R.string.share_title, dataStore.configMap["GpuDescribe"])
        val textBounds = Rect()
        myPaint.getTextBounds(shareTitle, 0, shareTitle.length, textBounds)

        val shareImage = Bitmap.createBitmap(pageW, pageH, bitmap.config)
        val shareCanvas = Canvas(shareImage)

        // Decoding as RGB_565 keeps the background at two bytes per pixel. That format has no
        // alpha channel.
        var bitmapOptions = BitmapFactory.Options()
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565
        val decodeResource = BitmapFactory.decodeResource(resources, if (isLight) R.mipmap.bg_light else R.mipmap.bg_dark, bitmapOptions)
        // The two scale factors are separate, so the background is stretched to exactly the screen
        // size without keeping its aspect ratio. Example: a 720x1280 image on a 1080x2340 screen
        // scales by 1.5 across and about 1.83 down.
        val scaleX = pageW.toFloat() / decodeResource.width
        val scaleY = pageH.toFloat() / decodeResource.height
        val matrix = Matrix()
        matrix.postScale(scaleX, scaleY)
        val scaledBitmap = Bitmap.createBitmap(decodeResource, 0, 0, decodeResource.width, decodeResource.height, matrix, true)
        shareCanvas.drawBitmap(scaledBitmap, 0.0f, 0.0f, myPaint)
        // The scaled copy is recycled right after drawing, because its pixels have already been
        // drawn onto shareImage.
        scaledBitmap.recycle()
        shareCanvas.drawBitmap(bitmap, 0.0f, 0.0f, myPaint)

        bitmapOptions = BitmapFactory.Options()
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565
        val logoDecodeResource = BitmapFactory.decodeResource(resources, R.drawable.ic_logo, bitmapOptions)
        val logoBitmapMatrix =  Matrix()
         // Both axes use the width ratio, so the logo becomes logoSize wide and keeps its aspect
         // ratio. Example: a 240x180 logo with a logoSize of 120 scales by 0.5 to 120x90.
         logoBitmapMatrix.postScale(logoSize.toFloat() / logoDecodeResource.width, logoSize.toFloat() / logoDecodeResource.width)
        val logoDecodeBitmap = Bitmap.createBitmap(logoDecodeResource, 0, 0, logoDecodeResource.width, logoDecodeResource.height, logoBitmapMatrix, true)
        logoDecodeResource.recycle()
        // The logo is centred across, with its bottom edge at the top of the title's measured
        // height. Example: pageH 2340, margin 30, text height 20 and logo height 90 give a y of
        // 2340 - 30 - 20 - 90 = 2200.
        shareCanvas.drawBitmap(logoDecodeBitmap, (shareImage.width / 2 - logoSize / 2).toFloat(), (pageH - margin - textBounds.height() - logoDecodeBitmap.height).toFloat(), myPaint)
        logoDecodeBitmap.recycle()
        // drawText puts the baseline margin pixels above the bottom edge, and centres the text
        // with the measured width.
        shareCanvas.drawText(shareTitle, (shareImage.width /2 - textBounds.width() /2).toFloat(), (pageH - margin).toFloat(), myPaint)
        PrefsUtil.shareImage(getActivity(), shareImage)
    }

    /**
     * Pages 0, 1 and 3 ignore taps when GpuDescribe is "ARGB-BOX". onPage2Click and onPage4Click
     * always switch pages.
     */
    private fun onPage0Click(binding: ActivityMainBinding, view: View) {
        if (dataStore.configMap["GpuDescribe"] != "ARGB-BOX") binding.viewPager.currentItem = 0
    }

    private fun onPage1Click(binding: ActivityMainBinding, view: View) {
        if (dataStore.configMap["GpuDescribe"] != "ARGB-BOX") binding.viewPager.currentItem = 1
    }

    private fun onPage2Click(binding: ActivityMainBinding, view: View) {
        binding.viewPager.currentItem = 2
    }

    private fun onPage3Click(binding: ActivityMainBinding, view: View) {
        if (dataStore.configMap["GpuDescribe"] != "ARGB-BOX") binding.viewPager.currentItem = 3
    }

    private fun onPage4Click(binding: ActivityMainBinding, view: View) {
        binding.viewPager.currentItem = 4
    }

    /**
     * Rebuilds lightModeItems for the LED button at ledIndex and sets whether the sync box can be
     * used. Each item's id is one more than its position in ledImageResIds and ledLabelResIds; for
     * example, id 7 uses position 6. That id, not the row position, becomes selectedModeId.
     */
    private fun updateLightModes(binding: LightTabBinding, ledIndex: Int) {
        Log.e("fewfewf", "choiceLightMode: $ledIndex")
        when (ledIndex) {
            // LED 0 lists five fixed modes and always disables sync.
            0 -> {
                lightModeItems.clear()
                lightModeItems.add(LightModeItem(7, ledImageResIds[6], resources.getString(ledLabelResIds[6])))
                lightModeItems.add(LightModeItem(8, ledImageResIds[7], resources.getString(ledLabelResIds[7])))
                lightModeItems.add(LightModeItem(9, ledImageResIds[8], resources.getString(ledLabelResIds[8])))
                lightModeItems.add(LightModeItem(10, ledImageResIds[9], resources.getString(ledLabelResIds[9])))
                lightModeItems.add(LightModeItem(12, ledImageResIds[11], resources.getString(ledLabelResIds[11])))
                setLightButtonEnabled(binding, false)
            }
            // LED 1 lists five modes, and sync can be used when any of GM005_1..4 is "1".
            1 -> {
                lightModeItems.clear()
                lightModeItems.add(LightModeItem(1, ledImageResIds[0], resources.getString(ledLabelResIds[0])))
                lightModeItems.add(LightModeItem(7, ledImageResIds[6], resources.getString(ledLabelResIds[6])))
                lightModeItems.add(LightModeItem(8, ledImageResIds[7], resources.getString(ledLabelResIds[7])))
                lightModeItems.add(LightModeItem(9, ledImageResIds[8], resources.getString(ledLabelResIds[8])))
                lightModeItems.add(LightModeItem(10, ledImageResIds[9], resources.getString(ledLabelResIds[9])))
                setLightButtonEnabled(binding, dataStore.configMap["GM005_1"] == "1" || dataStore.configMap["GM005_2"] == "1" || dataStore.configMap["GM005_3"] == "1" || dataStore.configMap["GM005_4"] == "1")
            }
            // LED 2 offers five modes when GM005_1 is "1", and eleven otherwise.
            2 -> {
                lightModeItems.clear()
                if (dataStore.configMap["GM005_1"] == "1") {
                    lightModeItems.add(LightModeItem(1, ledImageResIds[0], resources.getString(ledLabelResIds[0])))
                    lightModeItems.add(LightModeItem(7, ledImageResIds[6], resources.getString(ledLabelResIds[6])))
                    lightModeItems.add(LightModeItem(8, ledImageResIds[7], resources.getString(ledLabelResIds[7])))
                    lightModeItems.add(LightModeItem(9, ledImageResIds[8], resources.getString(ledLabelResIds[8])))
                    lightModeItems.add(LightModeItem(10, ledImageResIds[9], resources.getString(ledLabelResIds[9])))
                } else {
                    lightModeItems.add(LightModeItem(1, ledImageResIds[0], resources.getString(ledLabelResIds[0])))
                    lightModeItems.add(LightModeItem(2, ledImageResIds[1], resources.getString(ledLabelResIds[1])))
                    lightModeItems.add(LightModeItem(3, ledImageResIds[2], resources.getString(ledLabelResIds[2])))
                    lightModeItems.add(LightModeItem(4, ledImageResIds[3], resources.getString(ledLabelResIds[3])))
                    lightModeItems.add(LightModeItem(6, ledImageResIds[5], resources.getString(ledLabelResIds[5])))
                    lightModeItems.add(LightModeItem(7, ledImageResIds[6], resources.getString(ledLabelResIds[6])))
                    lightModeItems.add(LightModeItem(8, ledImageResIds[7], resources.getString(ledLabelResIds[7])))
                    lightModeItems.add(LightModeItem(9, ledImageResIds[8], resources.getString(ledLabelResIds[8])))
                    lightModeItems.add(LightModeItem(10, ledImageResIds[9], resources.getString(ledLabelResIds[9])))
                    lightModeItems.add(LightModeItem(11, ledImageResIds[10], resources.getString(ledLabelResIds[10])))
                    lightModeItems.add(LightModeItem(12, ledImageResIds[11], resources.getString(ledLabelResIds[11])))
                }
                // && binds tighter than ||. Sync can be used if LED button 3 is enabled and
                // GM002_1 is "1", or if LED button 1 is enabled and GM005_1 is "1".
                setLightButtonEnabled(binding, getLedButtons()[3].isEnabled && dataStore.configMap["GM002_1"] == "1" || getLedButtons()[1].isEnabled && dataStore.configMap["GM005_1"] == "1")
            }
            // LED 3 lists eleven modes in a fixed order that starts with id 9, so choosing this
            // LED sets selectedModeId to 9.
            3 -> {
                lightModeItems.clear()
                lightModeItems.add(LightModeItem(9, ledImageResIds[8], resources.getString(ledLabelResIds[8])))
                lightModeItems.add(LightModeItem(1, ledImageResIds[0], resources.getString(ledLabelResIds[0])))
                lightModeItems.add(LightModeItem(11, ledImageResIds[10], resources.getString(ledLabelResIds[10])))
                lightModeItems.add(LightModeItem(4, ledImageResIds[3], resources.getString(ledLabelResIds[3])))
                lightModeItems.add(LightModeItem(6, ledImageResIds[5], resources.getString(ledLabelResIds[5])))
                lightModeItems.add(LightModeItem(7, ledImageResIds[6], resources.getString(ledLabelResIds[6])))
                lightModeItems.add(LightModeItem(8, ledImageResIds[7], resources.getString(ledLabelResIds[7])))
                lightModeItems.add(LightModeItem(12, ledImageResIds[11], resources.getString(ledLabelResIds[11])))
                lightModeItems.add(LightModeItem(2, ledImageResIds[1], resources.getString(ledLabelResIds[1])))
                lightModeItems.add(LightModeItem(3, ledImageResIds[2], resources.getString(ledLabelResIds[2])))
                lightModeItems.add(LightModeItem(10, ledImageResIds[9], resources.getString(ledLabelResIds[9])))
                setLightButtonEnabled(binding, true)
            }
            else -> {
                // Any other index (4..7) lists all 24 modes, with ids 1..24.
                lightModeItems.clear()
                for (i in ledImageResIds.indices) {
                    lightModeItems.add(LightModeItem(i + 1, ledImageResIds[i], resources.getString(ledLabelResIds[i])))
                }
                setLightButtonEnabled(binding, true)
            }
        }
        // Every rebuild chooses the first row's mode and highlights that row.
        selectedModeId = lightModeItems[0].getId()
        // Each branch adds at least five rows, so row 0 always exists. initLight creates
        // lightModeAdapter before its first call here.
        lightModeAdapter!!.setSelection(0)
    }

    /**
     * Calls super.finish directly, so unlike finish() it skips this class's override and its log
     * line.
     */
    fun restartActivity() {
        Log.e("ferfer", "restart: 进来这里")
        super.finish()
    }

    override fun finish() {
        Log.e("ferfer", "finish: 进来这里")
        super.finish()
    }

    /**
     * Removes 50 keys from the "data" preferences: gpu_fan_0..9, plus overclock_i_g for i in 0..9
     * and g in 0..3. apply changes the in-memory values at once and writes them to disk in the
     * background.
     */
    private fun clearSavedSettings() {
        val sp: SharedPreferences = getContext().getSharedPreferences("data", MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sp.edit()
        for (i in 0..9) editor.remove("gpu_fan_$i")
        for (i in 0..9) for (g in 0..3) editor.remove("overclock_${i}_$g")
        editor.apply()
    }

    /**
     * Built on first access by createTipPopup and then reused.
     */
    private val tipPopup: PopupWindow by lazy { createTipPopup() }
    /**
     * Selected LED index, 0..7. The default of 1 stays when initLight selects no LED. It indexes
     * lightModeIds and names the "light_N" color preference.
     */
    private var lightIndex: Int = 1

    /**
     * The -1, -1 sizes are MATCH_PARENT, so the popup covers the window. A tap anywhere on its
     * content dismisses it.
     */
    private fun createTipPopup(): PopupWindow {
        val inflater: LayoutInflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.popup_tip, null)
        val ppw = PopupWindow(view, -1, -1)
        PrefsUtil.setPopupFullScreen(ppw, true)
        view.setOnClickListener { _ -> ppw.dismiss() }
        ppw.animationStyle = R.style.PopupAnimation
        return ppw
    }

    /**
     * Backing list for lightModeAdapter. updateLightModes clears and refills it in place, and
     * onModeItemSelected reads ids from it by position.
     */
    private val lightModeItems = ArrayList<LightModeItem>()
    /**
     * The eight LED buttons from initLight. Indices 0..3 are cast to Button and 4..7 to
     * ImageButton. Delegates.notNull throws IllegalStateException if this is read before
     * setLedButtons.
     */
    private var btnLed: Array<View> by Delegates.notNull()
    /**
     * Value sent for each LED index in the lighting record. Indices 0..3 send 1..4 and indices
     * 4..7 send 51..54.
     */
    private val lightModeIds = intArrayOf(1, 2, 3, 4, 51, 52, 53, 54)
    /**
     * Holds -1 until the first setLedSelected, which then has no earlier button to reset.
     */
    private var activeLedIndex: Int = -1

    private fun getLedButtons(): Array<View> = btnLed

    /**
     * Every shown caller goes through here with keepPrevious false, so selecting an LED resets the
     * one highlighted before it.
     */
    private fun selectLed(index: Int) {
        setLedSelected(index, false)
    }

    /**
     * lightIndex picks both the entry in lightModeIds and the "light_N" preference key, so index
     * must stay in 0..7. An extra LED (index >= 4) also highlights button 2, LED3; with
     * keepPrevious false any other index resets button 2.
     */
    private fun setLedSelected(index: Int, keepPrevious: Boolean) {
        lightIndex = index
        // The old button is reset before the new one is highlighted. Selecting the already-active
        // index therefore still leaves it highlighted.
        if (activeLedIndex >= 0 && !keepPrevious) getLedButtons()[activeLedIndex].setBackgroundResource(R.mipmap.bg_led_normal)
        if (index >= 4) getLedButtons()[2].setBackgroundResource(R.mipmap.bg_led_selected)
        if (!keepPrevious && index < 4) getLedButtons()[2].setBackgroundResource(R.mipmap.bg_led_normal)
        getLedButtons()[index].setBackgroundResource(R.mipmap.bg_led_selected)
        activeLedIndex = index
    }

    /**
     * Builds the lighting tab. It enables LED buttons from configMap flags and calls selectLed for
     * each one, so the last call decides lightIndex. Example: with GM002_2 and GMother both "1",
     * selectLed(3) runs and then selectLed(0), ending at 0. It then fills the mode list, wires MB
     * sync and the Default and Apply buttons, and loads the saved color for the chosen LED.
     */
    private fun initLight(mainBinding: ActivityMainBinding): View {
        val binding = DataBindingUtil.inflate<LightTabBinding>(LayoutInflater.from(this), R.layout.layout_light, null, false)
        binding.colorPicker.setOnColorChangedListener { color, fromUser, flag -> onLightColorChanged(binding, color, fromUser, flag) }
        binding.sbRed.setOnSeekBarChangeListener(RedSeekBarListener(binding))
        binding.sbGreen.setOnSeekBarChangeListener(GreenSeekBarListener(binding))
        binding.sbBlue.setOnSeekBarChangeListener(BlueSeekBarListener(binding))
        binding.btnColor1.setOnClickListener { view -> onColorPreset1Click(binding, view) }
        binding.btnColor2.setOnClickListener { view -> onColorPreset2Click(binding, view) }
        binding.btnColor3.setOnClickListener { view -> onColorPreset3Click(binding, view) }
        binding.btnColor4.setOnClickListener { view -> onColorPreset4Click(binding, view) }
        binding.btnColor5.setOnClickListener { view -> onColorPreset5Click(binding, view) }
        binding.btnColor6.setOnClickListener { view -> onColorPreset6Click(binding, view) }
        binding.btnColor7.setOnClickListener { view -> onColorPreset7Click(binding, view) }
        binding.btnColor8.setOnClickListener { view -> onColorPreset8Click(binding, view) }
        // Assigns btnLed. Every getLedButtons call below depends on this line.
        setLedButtons(arrayOf(binding.btnLed1, binding.btnLed2, binding.btnLed3, binding.btnLed4, binding.btnLed5, binding.btnLed6, binding.btnLed7, binding.btnLed8))
        // When GpuDescribe is "ARGB-BOX", the top, LED3 and bottom LED rows are hidden.
        if (dataStore.configMap.containsKey("GpuDescribe") && dataStore.configMap["GpuDescribe"] == "ARGB-BOX") {
            binding.layoutLedTop.visibility = View.GONE
            binding.layoutLed3.visibility = View.GONE
            binding.layoutLedBottom.visibility = View.GONE
        } else {
            binding.layoutLedTop.visibility = View.VISIBLE
            binding.layoutLed3.visibility = View.VISIBLE
            binding.layoutLedBottom.visibility = View.VISIBLE
        }
        // Listeners go on all eight buttons, including those still disabled or hidden. A disabled
        // view gets no click callbacks.
        for (i in getLedButtons().indices) getLedButtons()[i].setOnClickListener { view -> onLedButtonClick(i, binding, view) }
        // Any of GM002_2..4 or GM005_2..4 set to "1" enables LED button 3 and selects it.
        if (dataStore.configMap.containsKey("GM002_2") && dataStore.configMap["GM002_2"] == "1"
            || dataStore.configMap.containsKey("GM002_3") && dataStore.configMap["GM002_3"] == "1"
            || dataStore.configMap.containsKey("GM002_4") && dataStore.configMap["GM002_4"] == "1"
            || dataStore.configMap.containsKey("GM005_2") && dataStore.configMap["GM005_2"] == "1"
            || dataStore.configMap.containsKey("GM005_3") && dataStore.configMap["GM005_3"] == "1"
            || dataStore.configMap.containsKey("GM005_4") && dataStore.configMap["GM005_4"] == "1") {
            getLedButtons()[3].isEnabled = true
            (getLedButtons()[3] as Button).setTextColor(PrefsUtil.getAttrColor(getContext(), R.attr.textColorEnabled))
            selectLed(3)
        }
        // Devices that are not "ARGB-BOX" and have GM006Type "1029" or "9" relabel button 2 as
        // LED3 and tag it 1. They then turn on the image buttons 5..8 from the GM006_4..1 flags.
        // Later code reads these tags: an untagged button 4 is hidden, and a tagged button 2 makes
        // Default select index 4.
        if (dataStore.configMap["GpuDescribe"] != "ARGB-BOX" && (dataStore.configMap.containsKey("GM006Type") && dataStore.configMap["GM006Type"] == "1029" || dataStore.configMap.containsKey("GM006Type") && dataStore.configMap["GM006Type"] == "9")) {
            (getLedButtons()[2] as Button).text = "LED3"
            (getLedButtons()[2] as Button).setTextColor(PrefsUtil.getAttrColor(getContext(), R.attr.textColorEnabled))
            getLedButtons()[2].tag = 1
            selectLed(2)
            binding.layoutLed3.visibility = View.VISIBLE
            // The flags are checked from GM006_4 down to GM006_1, so the lowest enabled extra LED
            // gets the last selectLed call in this branch.
            if (dataStore.configMap.containsKey("GM006_4") && dataStore.configMap["GM006_4"] == "1") {
                getLedButtons()[7].tag = 1
                (getLedButtons()[7] as ImageButton).setImageResource(if (App.theme == R.style.AppTheme_Light) R.mipmap.ic_led_on_light else R.mipmap.ic_led_on_dark)
                selectLed(7)
            }
            if (dataStore.configMap.containsKey("GM006_3") && dataStore.configMap["GM006_3"] == "1") {
                getLedButtons()[6].tag = 1
                (getLedButtons()[6] as ImageButton).setImageResource(if (App.theme == R.style.AppTheme_Light) R.mipmap.ic_led_on_light else R.mipmap.ic_led_on_dark)
                selectLed(6)
            }
            if (dataStore.configMap.containsKey("GM006_2") && dataStore.configMap["GM006_2"] == "1") {
                getLedButtons()[5].tag = 1
                (getLedButtons()[5] as ImageButton).setImageResource(if (App.theme == R.style.AppTheme_Light) R.mipmap.ic_led_on_light else R.mipmap.ic_led_on_dark)
                selectLed(5)
            }
            // Button 4 is shown and tagged only when GM006_1 is "1"; otherwise it is hidden.
            if (dataStore.configMap.containsKey("GM006_1") && dataStore.configMap["GM006_1"] == "1") {
                getLedButtons()[4].visibility = View.VISIBLE
                getLedButtons()[4].tag = 1
                (getLedButtons()[4] as ImageButton).setImageResource(R.mipmap.ic_led5_on)
                selectLed(4)
            } else {
                getLedButtons()[4].visibility = View.GONE
            }
        } else if (dataStore.configMap.containsKey("GM002_1") && dataStore.configMap["GM002_1"] == "1"
            || dataStore.configMap.containsKey("GM005_1") && dataStore.configMap["GM005_1"] == "1"
            || dataStore.configMap.containsKey("GM006_1") && dataStore.configMap["GM006_1"] == "1"
            || dataStore.configMap.containsKey("GM006_2") && dataStore.configMap["GM006_2"] == "1"
            || dataStore.configMap.containsKey("GM006_3") && dataStore.configMap["GM006_3"] == "1"
            || dataStore.configMap.containsKey("GM006_4") && dataStore.configMap["GM006_4"] == "1") {
            // When the LED3 branch did not run, any of GM002_1, GM005_1 or GM006_1..4 set to "1"
            // enables button 2 as a plain LED.
            getLedButtons()[2].isEnabled = true
            (getLedButtons()[2] as Button).setTextColor(PrefsUtil.getAttrColor(getContext(), R.attr.textColorEnabled))
            selectLed(2)
        }
        // LED button 4 stays only where the LED3 branch above showed and tagged it.
        if (getLedButtons()[4].tag == null) getLedButtons()[4].visibility = View.GONE
        // GM001 enables button 1 and GMother enables button 0. Because they come after the calls
        // above, they take the selection.
        if (dataStore.configMap.containsKey("GM001") && dataStore.configMap["GM001"] == "1") {
            getLedButtons()[1].isEnabled = true
            (getLedButtons()[1] as Button).setTextColor(PrefsUtil.getAttrColor(getContext(), R.attr.textColorEnabled))
            selectLed(1)
        }
        if (dataStore.configMap.containsKey("GMother") && dataStore.configMap["GMother"] == "1") {
            getLedButtons()[0].isEnabled = true
            (getLedButtons()[0] as Button).setTextColor(PrefsUtil.getAttrColor(getContext(), R.attr.textColorEnabled))
            selectLed(0)
        }
        // For an "ARGB-BOX", the selection always ends on index 7, overriding every earlier
        // selectLed.
        if (dataStore.configMap.containsKey("GpuDescribe") && dataStore.configMap["GpuDescribe"] == "ARGB-BOX") selectLed(7)
        // The adapter must exist before updateLightModes runs, because that method calls
        // setSelection on it.
        lightModeAdapter = LightModeAdapter(this, lightModeItems)
        // Modes are built only when the GM005_1 key is present at all. Otherwise the list stays
        // empty until an LED button is tapped.
        if (dataStore.configMap.containsKey("GM005_1")) updateLightModes(binding, lightIndex)
        binding.modeList.adapter = lightModeAdapter
        binding.modeList.setOnItemClickListener { parent, view, position, id -> onModeItemSelected(parent, view, position, id) }
        // MB sync is offered for GM006Type "9" or GM005Type "3000". Its starting state comes from
        // MBflag and is passed on to dataStore.setMbState.
        if (dataStore.configMap.containsKey("GM006Type") && dataStore.configMap["GM006Type"] == "9" ||
            dataStore.configMap.containsKey("GM005Type") && dataStore.configMap["GM005Type"] == "3000") {
            binding.btnMbSync.isEnabled = true
            mbFlag = dataStore.configMap.containsKey("MBflag") && dataStore.configMap["MBflag"] == "1"
            dataStore.setMbState(mbFlag, true)
            binding.btnMbSync.setTextColor(if (mbFlag) PrefsUtil.getAttrColor(getContext(), R.attr.textColorEnabled) else PrefsUtil.getAttrColor(getContext(), R.attr.textColorDisabled))
            binding.btnMbSync.setBackgroundResource(if (mbFlag) R.drawable.bg_btn_on else R.drawable.bg_btn_off)
        }
        // runOnUiThread lets onChanged be called from any thread while the button changes still
        // run on the main thread. onCleared does nothing.
        dataStore.setDataListener(object : DataListener {
            override fun onChanged() {
                runOnUiThread { updateMbToggle(binding) }
            }

            override fun onCleared() {
            }
        })
        binding.btnMbSync.setOnClickListener { view -> onMbToggleClick(binding, view) }
        binding.btnDefault.setOnClickListener { view -> onLightDefaultClick(view) }
        binding.btnApply.setOnClickListener { view -> onLightApplyClick(binding, mainBinding, view) }
        val view = binding.root
        // Loads the color saved under "light_" plus the final lightIndex, for example "light_0"
        // when button 0 was selected last.
        setLightColor(binding, PrefsUtil.getInt(this, "light_$lightIndex"))
        return view
    }

    /**
     * Copies the sync state and its availability from dataStore. Unlike onMbToggleClick, it sends
     * nothing to the device.
     */
    private fun updateMbToggle(binding: LightTabBinding) {
        mbFlag = dataStore.isMbFlag()
        binding.btnMbSync.isEnabled = dataStore.isMbEnabled()
        binding.btnMbSync.setTextColor(if (mbFlag) PrefsUtil.getAttrColor(getContext(), R.attr.textColorEnabled) else PrefsUtil.getAttrColor(getContext(), R.attr.textColorDisabled))
        binding.btnMbSync.setBackgroundResource(if (mbFlag) R.drawable.bg_btn_on else R.drawable.bg_btn_off)
    }

    /**
     * Splits a 24-bit RGB int into bytes and shows them in the labels, the sliders and the swatch.
     * Example: 1193046 gives b = 86, g = 4660 % 256 = 52 and r = 18. -16777216 is 0xFF000000, so
     * the swatch color is opaque. onLightApplyClick sends the label texts set here.
     */
    private fun setLightColor(binding: LightTabBinding, i: Int) {
        val b: Int = i % 256
        val g: Int = i / 256 % 256
        val r: Int = i / 65536 % 256
        binding.tvRed.text = r.toString()
        binding.tvGreen.text = g.toString()
        binding.tvBlue.text = b.toString()
        binding.sbRed.progress = r
        binding.sbGreen.progress = g
        binding.sbBlue.progress = b
        binding.ivColor.setColorFilter(-16777216 + b + g * 256 + r * 65536)
    }

    /**
     * Only changes made by the user are applied, so colors set from code do not come back through
     * here. The alpha byte is dropped; for example, color 0xFF123456 becomes 18*65536 + 52*256 +
     * 86 = 1193046.
     */
    private fun onLightColorChanged(binding: LightTabBinding, color: Int, fromUser: Boolean, flag: Boolean) {
        if (fromUser) {
            val argb = abs((0xff0000 and color shr 16) * 65536 + (0xff00 and color shr 8) * 256 + (0xff and color))
            setLightColor(binding, argb)
        }
    }

    /**
     * Controls cbSync. While it is disabled, onLightApplyClick sends "0" for sync even if the box
     * is checked.
     */
    private fun setLightButtonEnabled(binding: LightTabBinding, enabled: Boolean) {
        binding.cbSync.isEnabled = enabled
        binding.cbSync.setTextColor(PrefsUtil.getAttrColor(if (enabled) getContext() else getContext(), if (enabled) R.attr.textColorEnabled else R.attr.textColorDisabled))
        binding.cbSync.setBackgroundResource(if (enabled) R.drawable.bg_btn_on else R.drawable.bg_btn_off)
    }

    /**
     * Each preset passes a fixed 24-bit RGB value through setLightColor. Presets only change the
     * display until Apply is pressed.
     */
    private fun onColorPreset1Click(binding: LightTabBinding, view: View) {
        setLightColor(binding, 16777215)
    }

    private fun onColorPreset2Click(binding: LightTabBinding, view: View) {
        setLightColor(binding, 16580613)
    }

    /**
     * Created on the first showSavedPopup and reused on every later call.
     */
    private var popupWindow: PopupWindow? = null

    /**
     * Shows the "saved" popup centred over the tab bar and dismisses it after 2 s if it is still
     * showing. Tapping the popup closes it sooner through onPopupDismissClick.
     */
    private fun showSavedPopup(binding: ActivityMainBinding) {
        if (popupWindow == null) {
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val popupView: View = inflater.inflate(R.layout.popup_saved, null)
            popupWindow = PopupWindow(popupView, -1, -1)
            PrefsUtil.setPopupFullScreen(popupWindow!!, true)
            popupView.setOnClickListener { view -> onPopupDismissClick(view) }
            popupWindow!!.animationStyle = R.style.PopupAnimation
            popupWindow!!.showAtLocation(binding.tabBar, Gravity.CENTER, 0, 0)
        } else {
            popupWindow!!.showAtLocation(binding.tabBar, Gravity.CENTER, 0, 0)
        }
        lifecycleScope.launch {
            delay(2000)
            if (popupWindow != null && popupWindow!!.isShowing) popupWindow!!.dismiss()
        }
    }

    /**
     * popupWindow cannot be null here, because this listener is only attached after the popup is
     * created.
     */
    private fun onPopupDismissClick(view: View) {
        popupWindow!!.dismiss()
    }

    private fun onColorPreset3Click(binding: LightTabBinding, view: View) {
        setLightColor(binding, 16759561)
    }

    private fun onColorPreset4Click(binding: LightTabBinding, view: View) {
        setLightColor(binding, 16776960)
    }

    private fun onColorPreset5Click(binding: LightTabBinding, view: View) {
        setLightColor(binding, 65280)
    }

    private fun onColorPreset6Click(binding: LightTabBinding, view: View) {
        setLightColor(binding, 29374)
    }

    private fun onColorPreset7Click(binding: LightTabBinding, view: View) {
        setLightColor(binding, 16761035)
    }

    private fun onColorPreset8Click(binding: LightTabBinding, view: View) {
        setLightColor(binding, 7025558)
    }

    /**
     * Order matters. selectLed updates lightIndex before the color is read from
     * "light_$lightIndex", and then updateLightModes rebuilds the list and resets the mode to the
     * first row.
     */
    private fun onLedButtonClick(i: Int, binding: LightTabBinding, view: View) {
        selectLed(i)
        setLightColor(binding, PrefsUtil.getInt(getContext(), "light_$lightIndex"))
        updateLightModes(binding, i)
    }

    /**
     * selectedModeId comes from the tapped item's id. The position only drives the highlight.
     */
    private fun onModeItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        selectedModeId = lightModeItems[position].getId()
        lightModeAdapter!!.setSelection(position)
    }

    /**
     * Flips the state and sends code 112 when turning on and 113 when turning off, with no
     * payload. With no currentTask, only the local toggle and its look change.
     */
    private fun onMbToggleClick(binding: LightTabBinding, view: View) {
        mbFlag = !mbFlag
        binding.btnMbSync.setTextColor(if (mbFlag) PrefsUtil.getAttrColor(getContext(), R.attr.textColorEnabled) else PrefsUtil.getAttrColor(getContext(), R.attr.textColorDisabled))
        binding.btnMbSync.setBackgroundResource(if (mbFlag) R.drawable.bg_btn_on else R.drawable.bg_btn_off)
        currentTask?.sendCommand(null, if (mbFlag) 112 else 113)
    }

    /**
     * If button 2 has no tag, this selects the highest enabled LED among 3..0, or none if all are
     * disabled. A tagged button 2 (the LED3 layout) selects index 4 instead. It then sets mode id
     * 1, highlights row 0 and sends code 102 with no payload.
     */
    private fun onLightDefaultClick(view: View) {
        if (mbFlag) showToast(getString(R.string.mb_sync_on)) else {
            if (getLedButtons()[2].tag == null) {
                for (i in 3 downTo 0) if (getLedButtons()[i].isEnabled) {
                    selectLed(i)
                    break
                }
            } else selectLed(4)
            selectedModeId = 1
            lightModeAdapter!!.setSelection(0)
            currentTask?.sendCommand(null, 102)
        }
    }

    /**
     * Builds a LightSettingRecord from GpuIndex, the LED value from lightModeIds, the chosen mode
     * id, the RGB label texts, the sync flag and a timestamp. It sends the record's toString with
     * code 98, then shows the saved popup. Example: lightIndex 5, mode 9, color 255/0/0 with sync
     * off sends "52", "9", "255", "0", "0", "0".
     */
    private fun onLightApplyClick(binding: LightTabBinding, mainBinding: ActivityMainBinding, view: View) {
        if (mbFlag) showToast(getString(R.string.mb_sync_on)) else {
            val record = LightSettingRecord(dataStore.configMap["GpuIndex"], "" + lightModeIds[lightIndex], "" + selectedModeId, binding.tvRed.text.toString(), binding.tvGreen.text.toString(), binding.tvBlue.text.toString(), if (binding.cbSync.isChecked && binding.cbSync.isEnabled) "1" else "0", PrefsUtil.getTimestamp())
            currentTask?.sendCommand(record.toString(), 98)
            showSavedPopup(mainBinding)
        }
    }

    /**
     * Inflates the one-click page. The visibility of the state label is the only record of whether
     * one-click is on.
     */
    private fun createOneClickTab(): View {
        val view = LayoutInflater.from(this).inflate(R.layout.layout_one_click, null)
        val textView = view.findViewById<TextView>(R.id.tvOneClickState)
        view.findViewById<View>(R.id.btnOneClick).setOnClickListener { onOneClickToggle(textView, it) }
        view.findViewById<View>(R.id.btnOverclock).setOnClickListener { view1 -> onOverclockClick(view1) }
        return view
    }

    /**
     * Needs configMap "bOneClick" to be "1", otherwise it only shows a toast. An invisible label
     * means off: turning on asks for confirmation first, while turning off sends 105 at once and
     * hides the label.
     */
    private fun onOneClickToggle(stateView: TextView, view: View) {
        if (dataStore.configMap.containsKey("bOneClick") && dataStore.configMap["bOneClick"] == "1") {
            if (stateView.visibility == View.INVISIBLE) AlertDialog.Builder(getActivity()).setTitle(R.string.one_click_title).setPositiveButton(R.string.confirm) { dialog, which -> onOneClickConfirm(stateView, dialog, which) }.setNegativeButton(R.string.cancel, null).show() else {
                currentTask?.sendCommand(null, 105)
                stateView.visibility = View.INVISIBLE
            }
        } else {
            showToast(getString(R.string.one_click_unsupported))
        }
    }

    /**
     * Runs only from the dialog's positive button. It sends 101 and shows the state label.
     */
    private fun onOneClickConfirm(stateView: TextView, dialog: DialogInterface, which: Int) {
        currentTask?.sendCommand(null, 101)
        stateView.visibility = View.VISIBLE
    }

    /**
     * Passes the selected GPU's index as "gpu_index", the same index used for the "gpu_fan_"
     * preference keys.
     */
    private fun onOverclockClick(view: View) {
        val intent = Intent(getContext(), OverclockActivity::class.java)
        intent.putExtra("gpu_index", viewModel.selectedGpu().value.getIndex())
        startActivity(intent)
    }

    /**
     * Inflates the settings page, shows the app version from PrefsUtil.getVersionName, and wires
     * each row to its handler.
     */
    private fun createSettingsTab(): View {
        val view = LayoutInflater.from(this).inflate(R.layout.layout_setting, null)
        val textView = view.findViewById<View>(R.id.tvVersion) as TextView
        textView.text = resources.getString(R.string.version_format, PrefsUtil.getVersionName(getContext()))
        view.findViewById<View>(R.id.llSettingInfo).setOnClickListener { onSettingInfoClick(it) }
        view.findViewById<View>(R.id.llLanguage).setOnClickListener { onLanguageClick(it) }
        view.findViewById<View>(R.id.llTheme).setOnClickListener { onThemeClick(it) }
        view.findViewById<View>(R.id.llWeb).setOnClickListener { onWebClick(it) }
        view.findViewById<View>(R.id.llUserAgreement).setOnClickListener { onUserAgreementClick(it) }
        view.findViewById<View>(R.id.llPrivacyPolicy).setOnClickListener { onPrivacyPolicyClick(it) }
        view.findViewById<View>(R.id.llWebsite).setOnClickListener { onWebsiteClick(it) }
        view.findViewById<View>(R.id.llFacebook).setOnClickListener { onFacebookClick(it) }
        view.findViewById<View>(R.id.llInstagram).setOnClickListener { onInstagramClick(it) }
        view.findViewById<View>(R.id.llWeibo).setOnClickListener { onWeiboClick(it) }
        view.findViewById<View>(R.id.btnLogout).setOnClickListener { view1 -> onLogoutClick(view1) }
        return view
    }

    private fun onThemeClick(view: View) {
        startActivity(Intent(getContext(), ThemeActivity::class.java))
    }

    private fun onWebClick(view: View) {
        WebActivity.start(getActivity(), 0)
    }

    /**
     * Rows of the info list, filled and rebuilt in place by createSystemInfoTab.
     */
    private val systemInfoItems = ArrayList<SystemInfoItem>()
    /**
     * Built during construction with the activity itself as context. createSystemInfoTab replaces
     * it with the adapter that is actually set on the list.
     */
    internal var systemInfoAdapter = SystemInfoAdapter(this, systemInfoItems)

    /**
     * Registers finish as the disconnect action only when currentTask exists. It then sets the
     * main layout and builds every tab through initView.
     */
    override fun initContentView() {
        if (currentTask != null) ActivityHelper.setOnDisconnect(this) { finish() }
        val binding = DataBindingUtil.setContentView<ActivityMainBinding>(this, R.layout.activity_main)
        initView(binding)
    }
    /**
     * Icons for 24 modes, parallel to ledLabelResIds. Position p belongs to mode id p + 1.
     */
    private val ledImageResIds = intArrayOf(
        R.mipmap.ic_light_mode_1,
        R.mipmap.ic_light_mode_2,
        R.mipmap.ic_light_mode_3,
        R.mipmap.ic_light_mode_4,
        R.mipmap.ic_light_mode_5,
        R.mipmap.ic_light_mode_6,
        R.mipmap.ic_light_mode_7,
        R.mipmap.ic_light_mode_8,
        R.mipmap.ic_light_mode_9,
        R.mipmap.ic_light_mode_10,
        R.mipmap.ic_light_mode_11,
        R.mipmap.ic_light_mode_12,
        R.mipmap.ic_light_mode_13,
        R.mipmap.ic_light_mode_14,
        R.mipmap.ic_light_mode_15,
        R.mipmap.ic_light_mode_16,
        R.mipmap.ic_light_mode_17,
        R.mipmap.ic_light_mode_18,
        R.mipmap.ic_light_mode_19,
        R.mipmap.ic_light_mode_20,
        R.mipmap.ic_light_mode_21,
        R.mipmap.ic_light_mode_22,
        R.mipmap.ic_light_mode_23,
        R.mipmap.ic_light_mode_24
    )
    /**
     * Labels for the same 24 modes in the same order. updateLightModes reads both arrays with the
     * same position.
     */
    private val ledLabelResIds = intArrayOf(
        R.string.light_mode_1,
        R.string.light_mode_2,
        R.string.light_mode_3,
        R.string.light_mode_4,
        R.string.light_mode_5,
        R.string.light_mode_6,
        R.string.light_mode_7,
        R.string.light_mode_8,
        R.string.light_mode_9,
        R.string.light_mode_10,
        R.string.light_mode_11,
        R.string.light_mode_12,
        R.string.light_mode_13,
        R.string.light_mode_14,
        R.string.light_mode_15,
        R.string.light_mode_16,
        R.string.light_mode_17,
        R.string.light_mode_18,
        R.string.light_mode_19,
        R.string.light_mode_20,
        R.string.light_mode_21,
        R.string.light_mode_22,
        R.string.light_mode_23,
        R.string.light_mode_24
    )

    /**
     * Landscape shows one fixed title. Portrait uses page_titles at the "point" extra (default 0),
     * which initView also uses as the starting page. A "point" outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    override fun getTitleText(): String {
        return if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            resources.getString(R.string.landscape_title)
        else resources.getStringArray(R.array.page_titles)[intent.getIntExtra("point", 0)]
    }

    /**
     * Requests both Wi-Fi permissions together, with request code 1, when either one is not
     * granted. Nothing is requested when both are already granted.
     */
    private fun requestWifiPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE),
                1
            )
        }
    }

    /**
     * Builds the fan page. All three sliders start disabled and get their ranges from configMap
     * min/max pairs. A FanStateFlow on the selected GPU is collected with FanStateCollector for as
     * long as lifecycleScope lasts.
     */
    private fun initFan(mainBinding: ActivityMainBinding): View {
        val binding = DataBindingUtil.inflate<FanTabBinding>(LayoutInflater.from(this), R.layout.layout_fan, null, false)
        binding.sbFan1.isEnabled = false
        binding.sbFan2.isEnabled = false
        binding.sbFans.isEnabled = false
        binding.switchAuto.setOnCheckedChangeListener { button, isChecked -> onFanSwitchChanged(binding, button, isChecked) }
        // A missing minimum defaults to 0. The min labels show these values, and onFanSaveClick
        // later sends their text.
        val df1 = if (dataStore.configMap.containsKey("TFan1Min")) dataStore.configMap["TFan1Min"]!!.toInt() else 0
        val df2 = if (dataStore.configMap.containsKey("TFan2Min")) dataStore.configMap["TFan2Min"]!!.toInt() else 0
        val dfs = if (dataStore.configMap.containsKey("FansMin")) dataStore.configMap["FansMin"]!!.toInt() else 0
        binding.tvFan1Min.text = df1.toString()
        binding.tvFan2Min.text = df2.toString()
        binding.tvFansMin.text = dfs.toString()
        // The slider's max is the span above the minimum, so progress 0 stands for the minimum.
        // Example: TFan1Min 30 and TFan1Max 100 give a max of 70. Without a max key, the slider
        // keeps its layout default.
        if (dataStore.configMap.containsKey("TFan1Max")) binding.sbFan1.max =
            dataStore.configMap["TFan1Max"]!!.toInt() - df1
        if (dataStore.configMap.containsKey("TFan2Max")) binding.sbFan2.max =
            dataStore.configMap["TFan2Max"]!!.toInt() - df2
        if (dataStore.configMap.containsKey("FansMax")) binding.sbFans.max =
            dataStore.configMap["FansMax"]!!.toInt() - dfs
        // Each listener gets the same minimum that was subtracted from its slider's max.
        binding.sbFan1.setOnSeekBarChangeListener(FanSeekBarListener(binding, df1))
        binding.sbFan2.setOnSeekBarChangeListener(Fan2SeekBarListener(binding, df2))
        binding.sbFans.setOnSeekBarChangeListener(FansSeekBarListener(binding, dfs))
        binding.btnReset.setOnClickListener { view -> onFanResetClick(binding, view) }
        binding.btnApply.setOnClickListener { view -> onFanSaveClick(binding, mainBinding, view) }
        // FanStateFlow gets this coroutine's scope and the activity. collectLatest cancels
        // handling of an older state when a newer one arrives.
        lifecycleScope.launch {
            val gpuFlow = viewModel.selectedGpu()
            FanStateFlow(gpuFlow, this, this@MainActivity)
                .collectLatest(FanStateCollector(binding))
        }
        val view = binding.root
        return view
    }

    /**
     * Checked means automatic: the per-fan sliders are zeroed and disabled, 103 is sent, the
     * switch is restyled, and the state is saved as JSON under "gpu_fan_" plus the GPU index.
     * Unchecked means manual: bTrFans "1" enables the two per-fan sliders, otherwise the combined
     * slider is enabled. The manual branch sends and saves nothing.
     */
    private fun onFanSwitchChanged(binding: FanTabBinding, button: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            binding.sbFan1.progress = 0
            binding.sbFan2.progress = 0
            binding.sbFan1.isEnabled = false
            binding.sbFan2.isEnabled = false
            currentTask?.sendCommand(null, 103)
            binding.sbFans.isEnabled = false
            binding.switchAuto.setTextColor(getColor(R.color.main_light))
            binding.switchAuto.text = resources.getString(R.string.fan_auto)
            binding.switchAuto.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
            binding.switchAuto.setBackgroundResource(if (App.theme == R.style.AppTheme_Light) R.mipmap.bg_switch_on_light else R.mipmap.bg_switch_on_dark)
            //存状态
            PrefsUtil.putString(
                this,
                "gpu_fan_" + viewModel.selectedGpu().value.getIndex(),
                Json.encodeToString(
                    FanState.serializer(), FanState(
                        binding.sbFan1.progress,
                        binding.sbFan2.progress,
                        binding.sbFans.progress,
                        binding.switchAuto.isChecked
                    )
                )
            )
        } else {
            if (dataStore.configMap.containsKey("bTrFans") && dataStore.configMap["bTrFans"] == "1") {
                binding.sbFan1.isEnabled = true
                binding.sbFan2.isEnabled = true
            } else binding.sbFans.isEnabled = true
            binding.switchAuto.text = resources.getString(R.string.fan_manual)
            binding.switchAuto.setTextColor(PrefsUtil.getAttrColor(getContext(), R.attr.textColorEnabled))
            binding.switchAuto.gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
            binding.switchAuto.setBackgroundResource(R.mipmap.bg_switch_off)
        }
    }

    /**
     * Must run before any getLedButtons call; initLight calls it first.
     */
    private fun setLedButtons(views: Array<View>) { btnLed = views }

    /**
     * Sends 103, zeroes all three sliders, disables the per-fan sliders and switches to automatic,
     * then saves that state. If the switch was off, setting isChecked also runs
     * onFanSwitchChanged's automatic branch.
     */
    private fun onFanResetClick(binding: FanTabBinding, view: View) {
        currentTask?.sendCommand(null, 103)
        binding.sbFan1.progress = 0
        binding.sbFan2.progress = 0
        binding.sbFans.progress = 0
        binding.sbFan1.isEnabled = false
        binding.sbFan2.isEnabled = false
        binding.switchAuto.isChecked = true
        //存状态
        PrefsUtil.putString(
            this,
            "gpu_fan_" + viewModel.selectedGpu().value.getIndex(),
            Json.encodeToString(
                FanState.serializer(), FanState(
                    binding.sbFan1.progress,
                    binding.sbFan2.progress,
                    binding.sbFans.progress,
                    binding.switchAuto.isChecked
                )
            )
        )
    }

    /**
     * Saves the slider state for the selected GPU. It then sends a FanSettingRecord built from
     * GpuIndex, the three label texts, a fixed "1", the auto flag and a timestamp with code 99,
     * and shows the saved popup.
     */
    private fun onFanSaveClick(binding: FanTabBinding, mainBinding: ActivityMainBinding, view: View) {
        //存状态
        PrefsUtil.putString(
            this,
            "gpu_fan_" + viewModel.selectedGpu().value.getIndex(),
            Json.encodeToString(
                FanState.serializer(), FanState(
                    binding.sbFan1.progress,
                    binding.sbFan2.progress,
                    binding.sbFans.progress,
                    binding.switchAuto.isChecked
                )
            )
        )
        val record = FanSettingRecord(
            dataStore.configMap["GpuIndex"],
            binding.tvFan1Min.text.toString(),
            binding.tvFan2Min.text.toString(),
            binding.tvFansMin.text.toString(),
            "1",
            if (binding.switchAuto.isChecked) "1" else "0",
            PrefsUtil.getTimestamp()
        )
        currentTask?.sendCommand(record.toString(), 99)
        showSavedPopup(mainBinding)
        //存状态
        PrefsUtil.putString(
            this,
            "gpu_fan_" + viewModel.selectedGpu().value.getIndex(),
            Json.encodeToString(
                FanState.serializer(), FanState(
                    binding.sbFan1.progress,
                    binding.sbFan2.progress,
                    binding.sbFans.progress,
                    binding.switchAuto.isChecked
                )
            )
        )
    }

    /**
     * Sets up the whole screen. The view model is initialised first because the tabs read from it.
     * The five views are built in pager order, so views[i], tabs[i] and page_titles[i] describe
     * the same page.
     */
    fun initView(binding: ActivityMainBinding) {
        ActivityUtils.initViewModel(this, dataStore.getGpuList(), dataStore.getCurrentGpu(), viewModel)
        instance = this
        ActivityUtils.setupTitleBar(this, binding.cvTitleBar)
        if (App.theme == R.style.AppTheme_Light) binding.mainLayout.setBackgroundResource(R.color.main_light) else binding.mainLayout.setBackgroundResource(R.mipmap.bg_dark)
        binding.tvOneClick.setOnClickListener { view -> onPage0Click(binding, view) }
        binding.tvSystemInfo.setOnClickListener { view -> onPage1Click(binding, view) }
        binding.tvLight.setOnClickListener { view -> onPage2Click(binding, view) }
        binding.tvSetting.setOnClickListener { view -> onPage4Click(binding, view) }
        binding.tvFan.setOnClickListener { view -> onPage3Click(binding, view) }
        // Tab labels for the "ru" and "pt" languages are shrunk to 12 sp.
        if (App.language == "ru" || App.language == "pt") {
            binding.tvFan.textSize = 12f
            binding.tvOneClick.textSize = 12f
            binding.tvLight.textSize = 12f
            binding.tvSystemInfo.textSize = 12f
            binding.tvSetting.textSize = 12f
        }
        val tabs = arrayOf(binding.tvOneClick, binding.tvSystemInfo, binding.tvLight, binding.tvFan, binding.tvSetting)
        // Building the tabs starts the system-info and fan coroutines and registers the dataStore
        // listener. A second initView call would start a second set.
        val views = arrayOf(
            createOneClickTab(),
            createSystemInfoTab(),
            initLight(binding),
            initFan(binding),
            createSettingsTab()
        )
        binding.viewPager.adapter = MainPagerAdapter(views)
        // For an "ARGB-BOX", the one-click, system-info and fan tabs are greyed out and made
        // unclickable. Other devices get them visible and clickable.
        if (dataStore.configMap.containsKey("GpuDescribe") && dataStore.configMap["GpuDescribe"] == "ARGB-BOX") {
            if (App.theme == R.style.AppTheme_Dark) {
                binding.tvOneClick.setTextColor(Color.parseColor("#33FFFFFF"))
                binding.tvSystemInfo.setTextColor(Color.parseColor("#33FFFFFF"))
                binding.tvFan.setTextColor(Color.parseColor("#33FFFFFF"))
            } else {
                binding.tvOneClick.setTextColor(Color.parseColor("#E0E0E0"))
                binding.tvSystemInfo.setTextColor(Color.parseColor("#E0E0E0"))
                binding.tvFan.setTextColor(Color.parseColor("#E0E0E0"))
            }
            binding.tvOneClick.isClickable = false
            binding.tvSystemInfo.isClickable = false
            binding.tvFan.isClickable = false
        } else {
            binding.tvOneClick.visibility = View.VISIBLE
            binding.tvSystemInfo.visibility = View.VISIBLE
            binding.tvFan.visibility = View.VISIBLE
            binding.tvOneClick.isClickable = true
            binding.tvSystemInfo.isClickable = true
            binding.tvFan.isClickable = true
        }
        // The override b finishes the activity and c shares the image from composeShareBitmap; a
        // does nothing.
        setTitleBarListener(object : OnTitleBarListener {
            override fun a(v: View) {

            }

            override fun b(v: View) {
                finish()
            }

            override fun c(v: View) {
                composeShareBitmap(views)
            }
        })
        // PagerStateCollector gets the activity and all five tab views for each view-model event,
        // and collectLatest drops unfinished handling when a new event arrives.
        lifecycleScope.launch {
            viewModel.events()
                .collectLatest(PagerStateCollector(this@MainActivity, views))
        }
        // The share button is hidden on the settings page (4), both at start and on every page
        // change.
        viewModel.showShareButton().value = binding.viewPager.currentItem != 4
        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageSelected(position: Int) {
                viewModel.showShareButton().value = position != 4
                // For an "ARGB-BOX", only pages 2 and 4 move the indicator and change the title.
                // Other positions leave both unchanged.
                if (dataStore.configMap.containsKey("GpuDescribe") && dataStore.configMap["GpuDescribe"] == "ARGB-BOX") {
                    if (position == 2 || position == 4) {
                        PrefsUtil.lockPortrait(getActivity())
                        viewModel.landscapeEnabled().value = false
                        // The indicator slides between fifths of the screen width. Example: with a
                        // width of 1080, going from page 1 to 3 moves it from 216 to 648 px over
                        // 500 ms. fillAfter keeps it at the end position.
                        val translateAnimation = TranslateAnimation(
                            (selectedPage * PrefsUtil.getScreenWidth(getActivity()) / 5).toFloat(),
                            (PrefsUtil.getScreenWidth(getActivity()) * position / 5).toFloat(),
                            0f, 0f
                        )
                        translateAnimation.duration = 500
                        translateAnimation.fillAfter = true
                        binding.tabIndicator.clearAnimation()
                        binding.tabIndicator.startAnimation(translateAnimation)
                        // The new tab is colored before the old one is reset, and selectedPage is
                        // updated last, because the reset needs the old index.
                        tabs[position].setTextColor(-15887617)
                        viewModel.title().value = resources.getStringArray(R.array.page_titles)[position]
                        tabs[selectedPage].setTextColor(if (App.theme == R.style.AppTheme_Dark) Color.WHITE else Color.BLACK)
                        selectedPage = position
                    }
                } else {
                    // Only the system-info page (1) may rotate; every other page locks portrait.
                    if (position == 1) {
                        PrefsUtil.unlockOrientation(getActivity())
                        viewModel.landscapeEnabled().value = true
                    } else {
                        PrefsUtil.lockPortrait(getActivity())
                        viewModel.landscapeEnabled().value = false
                    }
                    val translateAnimation = TranslateAnimation(
                        (selectedPage * PrefsUtil.getScreenWidth(getActivity()) / 5).toFloat(),
                        (PrefsUtil.getScreenWidth(getActivity()) * position / 5).toFloat(),
                        0f, 0f
                    )
                    translateAnimation.duration = 500
                    translateAnimation.fillAfter = true
                    binding.tabIndicator.clearAnimation()
                    binding.tabIndicator.startAnimation(translateAnimation)
                    tabs[position].setTextColor(-15887617)
                    viewModel.title().value = resources.getStringArray(R.array.page_titles)[position]
                    tabs[selectedPage].setTextColor(if (App.theme == R.style.AppTheme_Dark) Color.WHITE else Color.BLACK)
                    selectedPage = position
                }
            }
        })
        // In landscape only the system-info page is used: swiping is off and the tab bar is
        // hidden.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            binding.viewPager.currentItem = 1
            binding.viewPager.setScroll(false)
            binding.tabBar.visibility = View.GONE
        } else {
            Log.e("----frffrt----", "initView: "+intent.getIntExtra("point", 0))
            // Portrait starts on the "point" extra (default 0), the same index getTitleText uses.
            // Swiping is off for an "ARGB-BOX".
            binding.viewPager.currentItem = intent.getIntExtra("point", 0)
            if (dataStore.configMap.containsKey("GpuDescribe") && dataStore.configMap["GpuDescribe"] == "ARGB-BOX") {
                binding.viewPager.setScroll(false)
            } else {
                binding.viewPager.setScroll(true)
            }
        }
        // Runs after all tabs and listeners are in place, so the permission prompt appears over
        // the finished screen.
        requestWifiPermission()
    }
}
