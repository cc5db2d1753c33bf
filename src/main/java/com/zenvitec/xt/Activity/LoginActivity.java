/*
 * Login screen that moves between panels: QR scan, manual IP entry, saved PC choice, success and
 * failure. Each show method makes one panel visible and rebinds the title bar's back action.
 * connect creates the shared SocketClient and waits up to 5 s for the first data. On that data it
 * saves the PC name and IP and shows success; otherwise the timer shows failure. After success,
 * five buttons open MainActivity at a page index without closing the socket.
 */
package com.zenvitec.xt.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.zenvitec.xt.CallBack.ActionListener;
import com.zenvitec.xt.R;
import com.zenvitec.xt.Utils.LanUtil;
import com.zenvitec.xt.Utils.SocketClient;
import com.zenvitec.xt.view.QRScanView;

/**
 * 登录界面的Activity
 */
public class LoginActivity extends GetDataActivity implements QRCodeView.Delegate {
    private QRScanView zXingView;
    private RelativeLayout rl_scan, rl_failed, rl_ip, rl_success;
    private EditText et_ip;
    private LinearLayout ll_tv;
    private View iv_success;
    private Button btn_ip_connect;
    private TitleBar titleBar;
    private String title;
    private TextView tv_pcname, tv_gpuname, tv_wifiname;
    /**
     * True until the first data of the current connection arrives, so the success handling runs
     * once per connect.
     */
    private boolean isInit = true;
    /**
     * True while a connection attempt is pending; blocks a second connect until success or
     * timeout.
     */
    private boolean isWork = false;
    /** Runs the 5 s check of each connect; a successful login cancels it. */
    private final Handler timeout = new Handler();


    @Override
    public void initView() {
        setContentView(R.layout.activity_login);
        titleBar = findViewById(R.id.title);
        rl_scan = findViewById(R.id.rl_scan);
        rl_failed = findViewById(R.id.rl_failed);
        rl_ip = findViewById(R.id.rl_ip);
        et_ip = findViewById(R.id.et_ip);
        rl_success = findViewById(R.id.rl_success);
        iv_success = findViewById(R.id.iv_success);
        ll_tv = findViewById(R.id.ll_tv);
        tv_pcname = findViewById(R.id.tv_pcname);
        tv_gpuname = findViewById(R.id.tv_gpuname);
        tv_wifiname = findViewById(R.id.tv_wifiname);
        // Each button opens MainActivity at POINT 0 to 4 (overclock, system, light, fan, setting).
        // LoginActivity.super.finish skips this class's finish override, so the shared socket
        // stays connected for MainActivity.
        findViewById(R.id.btn_overclock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), MainActivity.class);
                intent.putExtra(MainActivity.POINT, 0);
                startActivity(intent);
                LoginActivity.super.finish();
            }
        });
        findViewById(R.id.btn_system).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), MainActivity.class);
                intent.putExtra(MainActivity.POINT, 1);
                startActivity(intent);
                LoginActivity.super.finish();
            }
        });
        findViewById(R.id.btn_light).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), MainActivity.class);
                intent.putExtra(MainActivity.POINT, 2);
                startActivity(intent);
                LoginActivity.super.finish();
            }
        });
        findViewById(R.id.btn_fan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), MainActivity.class);
                intent.putExtra(MainActivity.POINT, 3);
                startActivity(intent);
                LoginActivity.super.finish();
            }
        });
        findViewById(R.id.btn_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), MainActivity.class);
                intent.putExtra(MainActivity.POINT, 4);
                startActivity(intent);
                LoginActivity.super.finish();
            }
        });
        findViewById(R.id.btn_scan_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rl_failed.setVisibility(View.GONE);
                showScan();
            }
        });
        // The first panel has no back button.
        titleBar.getLeftView().setVisibility(View.GONE);
        zXingView = findViewById(R.id.zx_main);
        zXingView.setDelegate(this);
        // Only digits and dots can be typed.
        et_ip.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        // An IP saved by an earlier login opens the saved-PC panel; otherwise scanning starts.
        // title is set here because BaseActivity reads setActivityName right after initView.
        if (LanUtil.contains(this, "ip")) {
            rl_scan.setVisibility(View.GONE);
            title = getResources().getString(R.string.choice_pc);
            showChoice();
        } else {
            title = getResources().getString(R.string.scan_login);
            zXingView.startSpot();
        }
        findViewById(R.id.btn_ip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rl_scan.setVisibility(View.GONE);
                // Detection stops while the IP panel is shown.
                zXingView.stopSpot();
                showIP();
            }
        });
        findViewById(R.id.btn_ip_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed text is passed unchecked, with the IP panel as the panel to hide on
                // success.
                connect(et_ip.getText().toString(), rl_ip);
            }
        });
    }

    /**
     * Shows the scan panel and restarts code detection; back stays hidden, so this panel has no
     * visible way back.
     */
    private void showScan() {
        rl_scan.setVisibility(View.VISIBLE);
        zXingView.startSpot();
        titleBar.setTitle(getResources().getString(R.string.scan_login));
        titleBar.getLeftView().setVisibility(View.GONE);
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View view) {
                LoginActivity.this.finish();
            }

            @Override
            public void onTitleClick(View view) {

            }

            @Override
            public void onRightClick(View view) {

            }
        });
    }

    /**
     * Back from IP entry returns to scanning.
     */
    private void showIP() {
        titleBar.getLeftView().setVisibility(View.VISIBLE);
        rl_ip.setVisibility(View.VISIBLE);
        titleBar.setTitle(getResources().getString(R.string.ip_connect));
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View view) {
                rl_ip.setVisibility(View.GONE);
                showScan();
            }

            @Override
            public void onTitleClick(View view) {

            }

            @Override
            public void onRightClick(View view) {

            }
        });
    }

    /**
     * Plays a 3 s success animation with the text hidden, then shows the PC name, GPU and Wi-Fi
     * name. fillAfter keeps the icon at its end position.
     */
    private void showSuccess() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.animation_success);
        animation.setDuration(3000);
        //插值器，控制动画的变化速率
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        //控制动画结束之后是否停留在动画结束的位置(true:停留在动画结束位置)
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ll_tv.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ll_tv.setVisibility(View.VISIBLE);
                // Requests 1 and 2 each carry one permission; onRequestPermissionsResult re-reads
                // the Wi-Fi name when either is granted.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                }
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                }
                // Values come from the first data received during connect.
                tv_pcname.setText(ReceiveData.initData.get("Name"));
                tv_gpuname.setText(ReceiveData.initData.get("GpuDescribe"));
                tv_wifiname.setText(LanUtil.getWIFISSID(getActivity()));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Clearing first makes a repeated login replay the animation from the start.
        iv_success.clearAnimation();
        iv_success.startAnimation(animation);
        titleBar.getLeftView().setVisibility(View.VISIBLE);
        rl_success.setVisibility(View.VISIBLE);
        titleBar.setTitle(getResources().getString(R.string.login_success));
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View view) {
                // Back goes to the saved-PC panel when an IP is stored, otherwise to scanning.
                rl_success.setVisibility(View.GONE);
                if (LanUtil.contains(getContext(), "ip"))
                    showChoice();
                else
                    showScan();
            }

            @Override
            public void onTitleClick(View view) {

            }

            @Override
            public void onRightClick(View view) {

            }
        });
    }

    /**
     * Shows the stored PC name and IP. Continue reconnects to that IP with this panel as the one
     * to hide; the other button returns to scanning.
     */
    private void showChoice() {
        final LinearLayout ll_choice = findViewById(R.id.ll_choice);
        ll_choice.setVisibility(View.VISIBLE);
        titleBar.getLeftView().setVisibility(View.GONE);
        titleBar.setTitle(getResources().getString(R.string.choice_pc));
        ((TextView) findViewById(R.id.tv_name)).setText(LanUtil.getStringData(getContext(), "name"));
        ((TextView) findViewById(R.id.tv_ip)).setText(LanUtil.getStringData(getContext(), "ip"));
        findViewById(R.id.btn_scan_login2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ll_choice.setVisibility(View.GONE);
                showScan();
            }
        });
        findViewById(R.id.btn_continue_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connect(LanUtil.getStringData(getContext(), "ip"), ll_choice);
            }
        });
    }


    /**
     * view is the panel that started the connection. Success hides it and cancels the 5 s check,
     * which reads that visibility. Each call replaces the shared socketClient and the data
     * listener.
     */
    private void connect(final String ip, final View view) {
        // Ignores repeat calls, such as further scan results, while an attempt is pending.
        if (isWork) return;
        isWork = true;
        isInit = true;
        socketClient = new SocketClient(ReceiveData, ip);
        socketClient.start();
        // Set after start. UI work is posted with runOnUiThread because the callback may arrive
        // off the main thread.
        ReceiveData.setActionListener(new ActionListener() {
            @Override
            public void failed() {

            }

            @Override
            public void getDataSuccess() {
                if (isInit) {
                    isInit = false;
                    // The name and IP are stored before the UI update, so the next launch opens
                    // the saved-PC panel.
                    LanUtil.saveData(getContext(), "name", ReceiveData.initData.get("Name"));
                    LanUtil.saveData(getContext(), "ip", ip);
                    LoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Cancels the pending 5 s check; null removes every callback queued on
                            // this handler.
                            timeout.removeCallbacksAndMessages(null);
                            view.setVisibility(View.GONE);
                            isWork = false;
                            showSuccess();
                        }
                    });
                    // Detaching stops later data from reaching this login logic.
                    ReceiveData.setActionListener(null);
                }
            }

            @Override
            public void getActionSuccess() {

            }
        });
        // 5秒内未连接成功则视为登录失败
        timeout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // On failure the flags are reset so a new connect can start, the failure panel is
                // shown, and the socket is closed.
                if (view.getVisibility() != View.GONE) {
                    view.setVisibility(View.GONE);
                    isInit = true;
                    isWork = false;
                    showFailed();
                    socketClient.disconnect();
                }
            }
        }, 5000);
    }

    @Override
    public String setActivityName() {
        // Set in initView before BaseActivity reads it.
        return title;
    }


    @Override
    public void onScanQRCodeSuccess(String result) {
        // The raw code text is shown and then used directly as the IP.
        showToast(result);
        connect(result, rl_scan);
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
    }

    private void showFailed() {
        rl_failed.setVisibility(View.VISIBLE);
        titleBar.getLeftView().setVisibility(View.VISIBLE);
        titleBar.setTitle(getResources().getString(R.string.login_failed));
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View view) {
                rl_failed.setVisibility(View.GONE);
                if (LanUtil.contains(getContext(), "ip"))
                    showChoice();
                else
                    showScan();
            }

            @Override
            public void onTitleClick(View view) {

            }

            @Override
            public void onRightClick(View view) {

            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The camera and detection restart on every resume, whichever panel is visible.
        zXingView.startCamera();

        zXingView.startSpotAndShowRect();
        zXingView.enableContinuousFocus();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The camera is released whenever the screen is no longer visible.
        zXingView.stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 1 and 2 come from showSuccess. Only the first result is checked because each
        // request holds one permission.
        switch (requestCode) {
            case 1:
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    tv_wifiname.setText(LanUtil.getWIFISSID(this));
                }
                break;
            default:
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Leaving through back or finish closes the socket; the navigation buttons bypass this.
        if (socketClient != null)
            socketClient.disconnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the scanner view's resources.
        zXingView.onDestroy();
    }
}
