/*
 * Decodes QR codes from camera preview frames using a ZXing MultiFormatReader inside the
 * QRCodeView scanning framework. Each view builds one reader with shared static hints that limit
 * it to QR codes, try harder and read text as UTF-8. processData crops each YUV frame to the scan
 * box when one exists, binarizes it and decodes it, returning a ScanResult with null text when
 * decoding fails. processBitmapData returns null for still bitmaps, and enableContinuousFocus
 * switches the camera to continuous video focus when the device supports it.
 */
package com.zenvitec.xt.view;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.core.ScanResult;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class QRScanView extends QRCodeView {

    /**
     * Reused for every frame, so it is reset after each decode.
     */
    private MultiFormatReader reader;

    public QRScanView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QRScanView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initReader();
    }

    /**
     * Static and raw-typed: one hints map is shared by every instance and filled once by the
     * static block.
     */
    static final Map decodeHints = new EnumMap(DecodeHintType.class);

    static {
        // Only QR_CODE is allowed, so other barcode types in view are not reported.
        decodeHints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        decodeHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        decodeHints.put(DecodeHintType.CHARACTER_SET, "utf-8");
    }

    /**
     * 进初始化解码器
     */
    private void initReader() {
        reader = new MultiFormatReader();
        reader.setHints(decodeHints);
    }

    /**
     * 处理识别图片
     *
     * @param bitmap 图片
     */
    @Override
    protected ScanResult processBitmapData(Bitmap bitmap) {
        return null;
    }

    /**
     * 处理预览图片
     *
     * @param data   数据
     * @param width  宽
     * @param height 高
     */
    @Override
    public ScanResult processData(byte[] data, int width, int height, boolean isRetry) {
        // rawResult stays null when decoding throws, including ZXing's NotFoundException for
        // frames with no code, and that gives a ScanResult with null text.
        Result rawResult = null;
        String result = null;
        try {
            // The scan box rect is computed for the preview height; when there is no box, the
            // whole frame is decoded.
            Rect rect = mScanBoxView.getScanBoxAreaRect(height);
            PlanarYUVLuminanceSource source;
            if (rect != null) {
                // The final false means the cropped region is not mirrored horizontally.
                source = new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
            } else {
                source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            }

            HybridBinarizer binarizer = new HybridBinarizer(source);
            BinaryBitmap binaryBitmap = new BinaryBitmap(binarizer);
            // decodeWithState keeps the hints set in initReader, whereas decode(image) would clear
            // them.
            rawResult = reader.decodeWithState(binaryBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // reset runs in finally, so state from this frame does not carry into the next,
            // whether decoding succeeded or threw.
            reader.reset();

        }
        if (rawResult != null) {
            result = rawResult.getText();
        }
        return new ScanResult(result);
    }

    /**
     * Empty; the reader is built by initReader, which the constructor calls.
     */
    @Override
    protected void setupReader() {

    }

    /**
     * 启动摄像头连续对焦
     */
    public void enableContinuousFocus() {
        // Must be called while mCamera is open, since the parameters are read from it.
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        // getParameters 返回的是副本，需写回摄像头才生效
        List<String> focusModes = parameters.getSupportedFocusModes();
        // The parameters are written back only when continuous video focus is supported, so other
        // devices keep their current focus mode.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            mCamera.setParameters(parameters);
        }
    }
}
