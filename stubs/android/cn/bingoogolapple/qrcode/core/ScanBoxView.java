// Stand-in for the QR scanner library's scan box (not served by any registry here): a frame drawn
// over the camera preview. h(previewHeight) maps the frame onto a preview frame, or gives null
// (decode the whole frame) while the frame is hidden or not laid out.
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

    public Rect h(int previewHeight) {
        if (getVisibility() != VISIBLE || getHeight() == 0 || box.isEmpty()) return null;
        float scale = previewHeight / (float) getHeight();
        return new Rect((int) (box.left * scale), (int) (box.top * scale), (int) (box.right * scale), (int) (box.bottom * scale));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(box, paint);
    }
}
