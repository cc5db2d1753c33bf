/*
 * Draws a progress ring with a 60° gap at the bottom: in canvas angles the arc spans 300°, from
 * 120° round to 60°, with round dots capping its ends and a label centered inside. Percentages
 * from attributes or setProgress are scaled to 0–300 degrees. onMeasure sets a square arc
 * rectangle inset by the stroke width. onDraw paints the gray rest of the track with a dot at its
 * far end, then the progress arc with a dot at its start, and it also puts a dot at the far end
 * once progress is full.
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

public class GapCircleProgressBar extends View {
    private int strokeWidth = 5;//画笔宽度

    private int backgroundColor = Color.parseColor("#A5A5A5");//整体背景颜色

    private int progressStartColor = Color.parseColor("#FA9025");//进度条颜色
    private int progressEndColor = Color.parseColor("#FA9025");//进度条颜色

    private int textColor = Color.WHITE;//字体颜色
    private float textSize = 51;//字体大小

    /**
     * Sweep in degrees out of 300, e.g. 40% gives 120.
     */
    private int progressAngle = 0;

    private String text = "100";//中间文字

    private Paint paint;
    private Paint textPaint = null;
    /**
     * Fill paint for the end dots; its color switches between the track and progress colors during
     * each draw.
     */
    private Paint dotPaint = null;
    private Paint.Style paintStyle = Paint.Style.STROKE;
    private RectF arcRect;
    private int width;
    private int height;
    Paint.FontMetrics fontMetrics = null;

    public GapCircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public GapCircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.progressBar);

        textSize = ta.getDimension(R.styleable.progressBar_TextSize, textSize);
        textColor = ta.getColor(R.styleable.progressBar_TextColor, textColor);
        text = ta.getString(R.styleable.progressBar_Text) == null ? text : ta.getString(R.styleable.progressBar_Text);
        strokeWidth = ta.getInteger(R.styleable.progressBar_StrokeWidth, strokeWidth);
        backgroundColor = ta.getColor(R.styleable.progressBar_BackgroundColor, backgroundColor);
        progressStartColor = ta.getColor(R.styleable.progressBar_ProgressColor, progressStartColor);
        progressEndColor = ta.getColor(R.styleable.progressBar_ProgressColor, progressEndColor);
        // The percentage is scaled to the 300° span with integer division, e.g. 33 gives 99.
        progressAngle = ta.getInt(R.styleable.progressBar_Progress, progressAngle) * 300 / 100;
        paintStyle = ta.getInt(R.styleable.progressBar_Style, 0) == 0 ? Paint.Style.STROKE : Paint.Style.FILL;
        ta.recycle();
        initPaints();
    }

    private void initPaints() {
        // 初始化画笔
        paint = new Paint();
        Shader mShader = new LinearGradient(0, 0, 200, 0, backgroundColor, backgroundColor, Shader.TileMode.REPEAT);
        paint.setShader(mShader);

        paint.setAntiAlias(true);
        paint.setStyle(paintStyle);
        paint.setStrokeWidth(strokeWidth);

        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);
        // Filled dots with a radius of half the stroke act as round caps at the arc ends.
        dotPaint.setStrokeWidth(0);
        dotPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
    }

    /**
     * Always requests a redraw through postInvalidate, which may be called off the UI thread; e.g.
     * 100 gives 300°, which makes onDraw skip the track and add the far-end dot in the progress
     * color.
     */
    public void setProgress(int progress, String text) {
        this.progressAngle = progress * 300 / 100;
        this.text = text;
        // 刷新视图
        postInvalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Shader mShader = new LinearGradient(0, 0, 200, 0, backgroundColor, backgroundColor, Shader.TileMode.REPEAT);
        paint.setShader(mShader);
        dotPaint.setColor(backgroundColor);

        // Below full progress the gray track runs from the progress end to 60°, e.g. 150° of
        // progress gives a track starting at 270° and sweeping 150°.
        if (progressAngle < 300) {


            canvas.drawArc(arcRect, 120 + progressAngle, 300 - progressAngle, paintStyle != Paint.Style.STROKE, paint);

            // The sin 30° and cos 30° offsets put the dot at 60°, the track end, on the arc's
            // radius, so it meets the arc end whatever the view's shape.
            float startX = width / 2 + arcRect.width() / 2 * (float) Math.sin(Math.PI / 6);
            float startY = height / 2 + arcRect.width() / 2 * (float) Math.cos(Math.PI / 6);
            // The dot radius is half the stroke, so its diameter roughly matches the ring
            // thickness; integer division drops the half, e.g. stroke 5 gives radius 2.
            canvas.drawCircle(startX, startY, strokeWidth / 2, dotPaint);
        }
        Shader progressShader = new LinearGradient(0, 0, 200, 0, progressStartColor, progressEndColor, Shader.TileMode.REPEAT);
        paint.setShader(progressShader);
        // Set before the start dot, so the dot takes the progress color even at 0%, where the
        // progress arc has no sweep.
        dotPaint.setColor(progressStartColor);
        canvas.drawArc(arcRect, 120, progressAngle, paintStyle != Paint.Style.STROKE, paint);

        // Start dot at 120°: x sits r·sin30° left of center and y sits r·cos30° below it, e.g. r
        // 90 places it 45 left and about 78 down.
        float startX = width / 2 - arcRect.width() / 2 * (float) Math.sin(Math.PI / 6);
        float startY = height / 2 + arcRect.width() / 2 * (float) Math.cos(Math.PI / 6);
        canvas.drawCircle(startX, startY, strokeWidth / 2, dotPaint);

        // At 300° or more the track was skipped, so the far-end dot is drawn here in the progress
        // color to close the arc.
        if (progressAngle >= 300) {
            startX = width / 2 + arcRect.width() / 2 * (float) Math.sin(Math.PI / 6);
            startY = height / 2 + arcRect.width() / 2 * (float) Math.cos(Math.PI / 6);
            canvas.drawCircle(startX, startY, strokeWidth / 2, dotPaint);
        }

        fontMetrics = textPaint.getFontMetrics();
        float textWidth = textPaint.measureText(text);
        float textHeight = textPaint.ascent() + textPaint.descent();
        // Subtracting half of the ascent plus descent, which is negative, lowers the baseline so
        // the glyphs sit about centered vertically.
        canvas.drawText(text, width / 2 - textWidth / 2, height / 2 - textHeight / 2, textPaint);
    }

    /**
     * Centers a square arc rectangle on the shorter side, inset by strokeWidth; e.g. 200×300 with
     * stroke 4 gives (4,54)-(196,246). The dot math in onDraw uses the view center and
     * arcRect.width(), which agree because the rectangle is a centered square.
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
