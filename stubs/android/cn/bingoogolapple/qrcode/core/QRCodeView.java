// Stand-in for the QR scanner library's QRCodeView (not served by any registry here): a camera
// preview that opens android.hardware.Camera, hands each preview frame to processData while
// spotting, and passes a decoded text to the Delegate. Members are named as the app calls them.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

public abstract class QRCodeView extends FrameLayout implements Camera.PreviewCallback {

    /** The open camera, or null. */
    protected Camera mCamera;
    /** The frame drawn over the preview. */
    protected ScanBoxView mScanBoxView;
    private final SurfaceView preview;
    private Delegate delegate;
    private boolean spotting;

    public QRCodeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        preview = new SurfaceView(context);
        mScanBoxView = new ScanBoxView(context);
        mScanBoxView.setVisibility(View.GONE);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mScanBoxView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setupReader();
    }

    /** Decodes a still picture. */
    protected abstract ScanResult processBitmapData(Bitmap bitmap);

    /** Decodes one NV21 preview frame. */
    public abstract ScanResult processData(byte[] data, int width, int height, boolean isRetry);

    /** Sets up the decoder. */
    protected abstract void setupReader();

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void startCamera() {
        if (mCamera != null) return;
        try {
            mCamera = Camera.open(0);
            mCamera.setPreviewDisplay(preview.getHolder());
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            stopCamera();
            if (delegate != null) delegate.onScanQRCodeOpenCameraError();
        }
    }

    public void stopCamera() {
        stopSpot();
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void startSpot() {
        spotting = true;
        startCamera();
    }

    public void stopSpot() {
        spotting = false;
    }

    public void startSpotAndShowRect() {
        mScanBoxView.setVisibility(View.VISIBLE);
        startSpot();
    }

    public void onDestroy() {
        stopCamera();
        delegate = null;
    }

    /** One decoded text per startSpot: spotting stops before the delegate hears of it. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!spotting || data == null) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        ScanResult scanResult = processData(data, size.width, size.height, false);
        if (scanResult != null && scanResult.result != null && delegate != null) {
            stopSpot();
            delegate.onScanQRCodeSuccess(scanResult.result);
        }
    }

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onScanQRCodeOpenCameraError();
    }
}
