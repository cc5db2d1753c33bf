// Stand-in for the QR scanner library's scan box (not served by any registry here): a frame drawn
// over the camera preview. The preview is not cropped to it: getScanBoxAreaRect(previewHeight)
// gives null, the whole frame, as the part of a preview frame to decode.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class ScanBoxView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect box = new Rect();

    public ScanBoxView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        paint.setColor(Color.GREEN);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int side = Math.min(w, h) * 2 / 3;
        box.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
    }

    public Rect getScanBoxAreaRect(int previewHeight) {
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(box, paint);
    }
}
