/*
 * Draws a ring-shaped progress indicator with a text label at its center. Attributes from the
 * progressBar styleable set the colors, stroke width, text, fill style and starting percentage,
 * and the percentage is stored as a sweep angle out of 360. onMeasure fits a square arc rectangle
 * inside the view, and onDraw paints the unfilled track, the progress arc from 135°, a small tick
 * at that start and the centered text. updateProgress changes the angle and text and requests a
 * redraw only when asked to.
 */
package com.zenvitec.xt.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.zenvitec.xt.R;

public class CircleProgressBar extends View {
    /**
     * Stroke width in pixels; it is also the inset of the arc rectangle from the view edges, so
     * the stroke stays inside the border.
     */
    private int strokeWidth = 5;//画笔宽度

    private int backgroundColor = Color.parseColor("#A5A5A5");//整体背景颜色

    private int progressStartColor = Color.parseColor("#FA9025");//进度条颜色
    /**
     * Both ends read the same ProgressColor attribute, so the progress gradient comes out as one
     * color.
     */
    private int progressEndColor = Color.parseColor("#FA9025");//进度条颜色

    private int textColor = Color.WHITE;//字体颜色
    private float textSize = 51f;//字体大小

    private int progressAngle = 0;//进度角度 0~360

    private String text = "100";//中间文字

    private Paint paint;
    private Paint textPaint = null;
    private Paint.Style paintStyle = Paint.Style.STROKE;

    private RectF arcRect;
    private int width;
    private int height;
    Paint.FontMetrics fontMetrics = null;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Each attribute falls back to the field's initial value when the layout leaves it out.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.progressBar);

        textSize = ta.getDimension(R.styleable.progressBar_TextSize, textSize);
        textColor = ta.getColor(R.styleable.progressBar_TextColor, textColor);
        // A missing Text attribute keeps the default label "100".
        text = ta.getString(R.styleable.progressBar_Text) == null ? text : ta.getString(R.styleable.progressBar_Text);
        // StrokeWidth is read as a plain integer, with no dimension conversion.
        strokeWidth = ta.getInteger(R.styleable.progressBar_StrokeWidth, strokeWidth);
        backgroundColor = ta.getColor(R.styleable.progressBar_BackgroundColor, backgroundColor);
        progressStartColor = ta.getColor(R.styleable.progressBar_ProgressColor, progressStartColor);
        progressEndColor = ta.getColor(R.styleable.progressBar_ProgressColor, progressEndColor);
        // The percentage becomes degrees through integer division, e.g. 33 gives 11880 / 100 =
        // 118.
        progressAngle = ta.getInt(R.styleable.progressBar_Progress, progressAngle) * 360 / 100;
        // Style 0, the default, gives a stroked ring; any other value gives filled wedges, because
        // drawArc then joins the ends through the center.
        paintStyle = ta.getInt(R.styleable.progressBar_Style, 0) == 0 ? Paint.Style.STROKE : Paint.Style.FILL;

        // All values have been read by this point, and the TypedArray must not be used after it is
        // recycled.
        ta.recycle();

        initPaints();
    }

    private void initPaints() {
        // 初始化画笔
        paint = new Paint();
        // A gradient between two equal colors paints a solid color; onDraw sets this shader again
        // on each draw before painting the track.
        Shader mShader = new LinearGradient(0, 0, 200, 0, backgroundColor, backgroundColor, Shader.TileMode.REPEAT);
        paint.setShader(mShader);

        paint.setAntiAlias(true);
        paint.setStyle(paintStyle);
        paint.setStrokeWidth(strokeWidth);


        textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
    }

    public void setProgress(int progress, String text) {
        updateProgress(progress, text, true);
    }

    /**
     * Converts the percentage to degrees, e.g. 75 gives 270. With postInvalidate false, the new
     * values show only at the next redraw triggered elsewhere. postInvalidate queues the redraw,
     * so this may be called from a thread other than the UI thread.
     */
    public void updateProgress(int progress, String text, boolean postInvalidate) {
        this.progressAngle = progress * 360 / 100;
        this.text = text;
        if (postInvalidate) {
            // 刷新视图
            postInvalidate();
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Shader mShader = new LinearGradient(0, 0, 200, 0, backgroundColor, backgroundColor, Shader.TileMode.REPEAT);
        paint.setShader(mShader);

        // The gray track covers only the remaining sweep and starts where progress ends, e.g. 90°
        // of progress gives a track from 225° sweeping 270°; at 360° or more the track is skipped.
        if (progressAngle < 360) {
            canvas.drawArc(arcRect, 135 + progressAngle, 360 - progressAngle, paintStyle != Paint.Style.STROKE, paint);
        }
        Shader progressShader = new LinearGradient(0, 0, 200, 0, progressStartColor, progressEndColor, Shader.TileMode.REPEAT);
        paint.setShader(progressShader);
        canvas.drawArc(arcRect, 135, progressAngle, paintStyle != Paint.Style.STROKE, paint);

        // This is the point on the ring's outer edge (the arc's radius plus half the stroke) at
        // 135°, where progress starts. A short diagonal tick of half the stroke width is drawn
        // there with the progress shader.
        float x = width / 2 - (arcRect.width() / 2 + strokeWidth / 2) * (float) Math.sin(Math.PI / 4);
        float y = height / 2 + (arcRect.width() / 2 + strokeWidth / 2) * (float) Math.cos(Math.PI / 4);
        // Half-width stroke for the tick; the full width is set again before the next draw uses
        // this paint.
        paint.setStrokeWidth(strokeWidth / 2);
        canvas.drawLine(x, y, x + strokeWidth, y - strokeWidth, paint);


        paint.setStrokeWidth(strokeWidth);
        fontMetrics = textPaint.getFontMetrics();
        float textWidth = textPaint.measureText(text);
        // ascent is negative, so textHeight is usually negative, and subtracting an eighth of it
        // moves the baseline slightly below the vertical center.
        float textHeight = textPaint.ascent() + textPaint.descent();
        canvas.drawText(text, width / 2 - textWidth / 2, height / 2 - textHeight / 8, textPaint);
    }

    /**
     * Takes the spec sizes as the view size and centers a square arc rectangle on the shorter
     * side, inset by strokeWidth; e.g. 300×200 with stroke 5 gives (55,5)-(245,195). arcRect is
     * only created here, so onDraw depends on a measure pass having run.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        height = MeasureSpec.getSize(heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);

        if (height > width) {
            arcRect = new RectF(strokeWidth, height / 2 - width / 2 + strokeWidth, width - strokeWidth, height / 2 + width / 2 - strokeWidth);
        } else if (width > height) {
            arcRect = new RectF(width / 2 - height / 2 + strokeWidth, strokeWidth, width / 2 + height / 2 - strokeWidth, height - strokeWidth);
        } else {
            arcRect = new RectF(strokeWidth, strokeWidth, this.width - strokeWidth, this.height - strokeWidth);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
