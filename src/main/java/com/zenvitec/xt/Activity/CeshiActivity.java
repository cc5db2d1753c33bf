/*
 * Shows a PDF user manual from the assets, in Chinese or English, and closes the shared socket
 * when the screen finishes.
 */
package com.zenvitec.xt.Activity;

import com.github.barteksc.pdfviewer.PDFView;
import com.zenvitec.xt.R;
import com.zenvitec.xt.Utils.LanUtil;

public class CeshiActivity extends GetDataActivity {
    private PDFView pdfView;
    private StringBuffer stringBuffer = new StringBuffer();

    @Override
    public void initView() {
        setContentView(R.layout.activity_ceshi);
        // The later call replaces the first layout, so pdfView and the title are looked up in
        // activity_user.
        setContentView(R.layout.activity_user);
        pdfView = findViewById(R.id.pdfView);
        findViewById(R.id.title).setBackgroundResource(R.color.normal);
        // Simplified Chinese gets user_zh.pdf, and every other language gets user_en.pdf.
        if (LanUtil.currentLanguageIsSimpleChinese(CeshiActivity.this)) {
            displayFromAssets("user_zh.pdf");
        } else {
            displayFromAssets("user_en.pdf");
        }
    }

    private void displayFromAssets(String assetFileName) {
        pdfView.fromAsset(assetFileName)
                .defaultPage(0)
                .enableSwipe(true)
                .load();
    }

    @Override
    public String setActivityName() {
        // Null keeps the title set by the layout.
        return null;
    }


    @Override
    public void finish() {
        super.finish();
        // Disconnects the socket shared through GetDataActivity, if one was created.
        if (socketClient != null)
            socketClient.disconnect();
    }
}
