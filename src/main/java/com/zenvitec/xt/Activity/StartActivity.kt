/*
 * Shows a launch screen whose layout and title depend on the app variant, then moves to
 * LoginActivity and closes itself. Every route forward goes through startSignal: a launch-time
 * auto-advance, the start button once camera permission is granted, or a granted permission
 * result. The navigation coroutine at the end of onCreate takes only the first signal, so later
 * emissions have no effect. A privacy dialog blocks the first launch until the user agrees or
 * leaves.
 */
package com.zenvitec.xt.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.zenvitec.xt.App
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import res.AppVariant
import res.IdRes
import res.LayoutRes
import res.StringRes
import util.PrefsUtil

class StartActivity : BaseActivity() {

    /**
     * No replay is configured, so an emit with no active subscriber is dropped, and the collector
     * must already be waiting on first().
     */
    private val startSignal = MutableSharedFlow<Unit>()
    private var privacyDialog: PrivacyPolicyDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(
            if (App.appVariant == AppVariant.ALTERNATE) {
                LayoutRes.activityStartAlternate
            } else {
                LayoutRes.activityStart
            }
        )
        findViewById<View>(IdRes.titleText).visibility = if (App.appVariant != AppVariant.ALTERNATE) View.VISIBLE else View.GONE
        // The title is 24sp on large screens and 29sp otherwise.
        if (PrefsUtil.isLargeScreen(this)) {
            findViewById<TextView>(IdRes.titleText).setTextSize(24f)
        } else {
            findViewById<TextView>(IdRes.titleText).setTextSize(29f)
        }
        privacyDialog = PrivacyPolicyDialog(this)
        privacyDialog!!.setOnChoiceListener(object : PrivacyPolicyDialog.OnPrivacyChoiceListener {
            override fun onAgree() {
                // Saving isChoose is what makes the hasPref check below skip the dialog on later
                // launches.
                PrefsUtil.putPref(this@StartActivity, "isChoose", true)
                // Auto-advance after 2000 ms happens only when the "ip" preference is true;
                // otherwise the user must press start.
                if (PrefsUtil.getPref(getHostContext(), "ip")) {
                    lifecycleScope.launch {
                        delay(2000)
                        startSignal.emit(Unit)
                    }
                }
                privacyDialog!!.dismiss()
            }

            // Refusing closes this screen, so the user cannot continue without agreeing.
            override fun onRefuse() {
                privacyDialog!!.dismiss()
                finish()
            }
        })
        if (!PrefsUtil.hasPref(this, "isChoose")) {
            privacyDialog!!.show()
        }else{
            if (PrefsUtil.getPref(getHostContext(), "ip")) {
                lifecycleScope.launch {
                    delay(2000)
                    startSignal.emit(Unit)
                }
            }
        }
        // The nullable lookup allows this view to be missing from the chosen layout, but
        // agreementLinkType0 below has no null check and must exist in both layouts.
        findViewById<View?>(IdRes.agreementLinkType1)?.setOnClickListener { v: View? ->
            val intent = Intent(this, AgreementActivity::class.java)
            intent.putExtra("type", 1)
            startActivity(intent)
        }
        findViewById<View>(IdRes.agreementLinkType0).setOnClickListener { v: View? ->
            val intent = Intent(this, AgreementActivity::class.java)
            intent.putExtra("type", 0)
            startActivity(intent)
        }

        findViewById<View>(IdRes.startButton).setOnClickListener {
            if (ContextCompat.checkSelfPermission(
                    getHostContext(),
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The dialog cannot be dismissed, and its only button triggers the permission
                // request handled under request code 1.
                AlertDialog.Builder(this)
                    .setTitle(getString(StringRes.cameraPermissionTitle))
                    .setMessage(getString(StringRes.cameraPermissionMessage))
                    .setPositiveButton(getString(StringRes.cameraPermissionConfirm)) { dialog, which->
                        ActivityCompat.requestPermissions(getHostActivity(), arrayOf(Manifest.permission.CAMERA), 1)
                    }
                    .setCancelable(false)
                    .create()
                    .show()
            } else {
                lifecycleScope.launch {
                    startSignal.emit(Unit)
                }
            }
        }
        // This coroutine is the single consumer: it waits for the first signal, opens
        // LoginActivity and finishes this activity.
        lifecycleScope.launch {
            startSignal.first()
            val intent = Intent(getHostContext(), LoginActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 1 matches the request made from the start button dialog.
        if (requestCode == 1) {
            // 注意: 如果请求被取消，结果数组将为空
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                lifecycleScope.launch {
                    startSignal.emit(Unit)
                }
            } else {
                // On denial the user stays here and can press start again to retry.
                Toast.makeText(getHostContext(), getString(StringRes.cameraPermissionDenied), Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun getScreenName(): String {
        return ""
    }

    override fun initViews() {}
}
