/*
 * Opening screen: a privacy popup appears until the user agrees, and the OK button continues to
 * LoginActivity once the camera permission is granted, asking for it first when it is missing. The
 * permission result callback repeats that step on a grant and shows a message on refusal, so both
 * paths open the login screen and finish this one.
 */
package com.zenvitec.xt.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvitec.xt.App;
import com.zenvitec.xt.R;
import com.zenvitec.xt.Utils.LanUtil;

public class StartActivity extends BaseActivity {
    /** The privacy popup while one exists; a new one is made only when none is showing. */
    private PopupWindow pop_privacy;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The white layout is used for WhiteTheme, the other layout for any other theme.
        setContentView(App.theme == R.style.WhiteTheme ? R.layout.activity_start_white : R.layout.activity_start);
        if (LanUtil.currentLanguageIsSimpleChinese(StartActivity.this)) {
            ((TextView) findViewById(R.id.tv_start)).setTextSize(24);
        } else {
            ((TextView) findViewById(R.id.tv_start)).setTextSize(29);
        }
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 1 ties this request to the check in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) !=
                        PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    startActivity(new Intent(getContext(), LoginActivity.class));
                    // Finishing removes the start screen, so going back from login does not return
                    // here.
                    finish();
                }
            }
        });
    }

    /**
     * The popup is shown here rather than in onCreate because showAtLocation needs the anchor's
     * window to be attached. It appears until "isFrist" is stored, each time the screen gains the
     * focus while no popup is showing (the popup itself takes the focus, and a permission dialog
     * may, which must not show a second one).
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && (pop_privacy == null || !pop_privacy.isShowing())
                && !LanUtil.contains(StartActivity.this, "isFrist")) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.popup_privacy, null);
            pop_privacy = new PopupWindow(layout,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            LanUtil.setPopuwindow(pop_privacy, false);
            ((TextView) layout.findViewById(R.id.tv_content)).setMovementMethod(ScrollingMovementMethod.getInstance());

            layout.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is stored before dismissing, so the focus regained on dismiss does
                    // not bring the popup back.
                    if (((CheckBox) layout.findViewById(R.id.cb_agree)).isChecked()) {
                        LanUtil.saveData(getContext(), "isFrist", 1);
                        pop_privacy.dismiss();
                    } else {
                        // Without the box checked the popup stays open and only a short toast
                        // appears.
                        Toast.makeText(getContext(), "请同意隐私协议", Toast.LENGTH_SHORT).show();

                    }
                }
            });

            pop_privacy.setAnimationStyle(R.style.pop_animation);
            pop_privacy.showAtLocation((View) findViewById(R.id.btn_ok), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Left empty; onCreate sets up the whole screen itself.
     */
    @Override
    public void initView() {

    }

    @Override
    public String setActivityName() {
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera request from the OK button uses code 1.
        if (requestCode == 1) {
            // An empty result array, as when the request is interrupted, counts as refusal: the
            // user stays here with a long toast and can press OK to ask again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(getContext(), LoginActivity.class));
                finish();
            } else {
                Toast.makeText(getContext(), getString(R.string.need_permissions), Toast.LENGTH_LONG).show();
            }
        }
    }
}
