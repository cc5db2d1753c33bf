package com.zenvitec.xt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * Line chart of the last MAX_POINTS readings: y labels with grid lines on the left, the newest
 * point at the right edge. The list is read while another thread appends to it, so each draw
 * works on a copy.
 */
public class QuXianView extends View {
    private static final int MAX_POINTS = 150;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private List<PointDataBean> points;
    private int max = 100, min = 0;
    private int[] yLables = new int[0];

    public QuXianView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initPaint(int color) {
        linePaint.setColor(color);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        gridPaint.setColor(color);
        gridPaint.setAlpha(120);
        gridPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setYValues(List<PointDataBean> points, int max, int min) {
        this.points = points;
        this.max = max;
        this.min = min;
        postInvalidate();
    }

    public void setyLables(int[] yLables) {
        this.yLables = yLables;
        postInvalidate();
    }

    /** The y of a value, max at the top edge and min at the bottom. */
    private float y(int value, float top, float bottom) {
        return bottom - (value - min) * (bottom - top) / Math.max(1, max - min);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float top = gridPaint.getTextSize(), bottom = getHeight() - gridPaint.getTextSize();
        float left = gridPaint.measureText(String.valueOf(max)) + 8, right = getWidth();
        for (int lable : yLables) {
            float y = y(lable, top, bottom);
            canvas.drawText(String.valueOf(lable), 0, y + gridPaint.getTextSize() / 3, gridPaint);
            canvas.drawLine(left, y, right, y, gridPaint);
        }
        if (points == null) return;
        Object[] copy = points.toArray();
        path.reset();
        float step = (right - left) / (MAX_POINTS - 1);
        boolean first = true;
        for (int i = 0; i < copy.length; i++) {
            if (copy[i] == null) continue;
            float x = right - (copy.length - 1 - i) * step;
            float y = y(((PointDataBean) copy[i]).getValue(), top, bottom);
            if (first) path.moveTo(x, y);
            else path.lineTo(x, y);
            first = false;
        }
        canvas.drawPath(path, linePaint);
    }
}
