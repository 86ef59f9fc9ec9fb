/*
 * Draws a round gauge: a disk in the empty color, a lower circular segment in the fill color whose
 * top edge rises with the fill fraction, and a border stroke on top. The side length and border
 * width do not come from onSizeChanged's arguments. PreDrawSizer pushes them in once through the
 * static package hooks and then calls refresh. Every change of size or fraction rebuilds the path
 * in updateGeometry and invalidates the view.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import app.crypto.DimenProvider;

public class CircleFillGauge extends View {
    private Paint borderPaint;
    private int borderColor;

    private Paint emptyPaint;
    private int emptyColor;

    private Paint fillPaint;
    private int fillColor;

    /**
     * Fill fraction, kept within 0 to 1 because every write other than the initial 0 goes through
     * clampPercentage.
     */
    private float fillPercentage;

    private PointF center;
    private int radius;

    private RectF arcBounds;
    private Path path;

    /**
     * While laidOut is false, updateGeometry only sets pendingUpdate, and markLaidOut replays the
     * deferred update; the constructor sets laidOut once.
     */
    private boolean laidOut;
    private boolean pendingUpdate;

    private int borderWidth;
    private DimenProvider mapper;


    /**
     * Side length in pixels set by PreDrawSizer; both stay 0 until it runs, so any geometry
     * computed before that has zero size.
     */
    private int width, height;

    public CircleFillGauge(Context context,
                           int emptyColor,
                           int fillColor,
                           int borderColor,
                           float initialPercentage,
                           DimenProvider mapper) {
        super(context);

        this.center = new PointF();
        this.borderPaint = new Paint();
        this.emptyPaint = new Paint();
        this.fillPaint = new Paint();
        this.arcBounds = new RectF();
        this.path = new Path();

        this.borderWidth = 0;

        this.fillPercentage = 0;
        this.mapper = mapper;

        this.borderColor = borderColor;
        this.emptyColor = emptyColor;
        this.fillColor = fillColor;
        this.fillPercentage = clampPercentage(initialPercentage);

        markLaidOut();

        // The listener sizes the view from its parent just before the first draw.
        getViewTreeObserver().addOnPreDrawListener(new PreDrawSizer(this));
    }

    private static float clampPercentage(float percentage) {
        return Math.min(1, Math.max(0, percentage));
    }

    private void updateGeometry() {
        if (!laidOut) {
            pendingUpdate = true;
            return;
        };

        // Integer division: a 201-pixel side gives a center at 100.
        center.x = width / 2;
        center.y = height / 2;
        // The radius is shrunk by the border width so the centered stroke stays inside the bounds;
        // side 200 with border 10 gives radius 90.
        radius = Math.min(width, height) / 2 - borderWidth;
        arcBounds.set(
                center.x - radius,
                center.y - radius,
                center.x + radius,
                center.y + radius
        );

        emptyPaint.setStyle(Paint.Style.FILL);
        emptyPaint.setAntiAlias(true);
        emptyPaint.setColor(emptyColor);

        int angleBase = 180;
        // y of the fill line, measured up from the bottom of the circle
        float percentagePoint = center.y + radius - ((float) (2 * radius) * fillPercentage - 1);
        float y0 = center.y;
        // Offset of the fill line from the center, positive below it; with side 200, border 0 and
        // fraction 0.75, the fill line sits at 51 and y is -49.
        float y = percentagePoint - y0;
        float x1 = center.x;
        // left intersection of the fill line with the circle
        float a1 = (float) Math.sqrt(Math.pow(radius, 2) - Math.pow(y, 2));
        float areaPercentage = x1 - a1;

        // Both legs are negated (-a1 and -y), so atan yields the angle of the radius to the right
        // intersection; with y -49 and a1 about 87.2, theta is about -29.3 degrees.
        float lenPercentageLeft = areaPercentage - x1;
        float lenPercentageHeight = y0 - percentagePoint;
        float theta = (float) Math.atan(lenPercentageHeight / lenPercentageLeft);
        float thetaDeg = (float) Math.toDegrees(theta);

        // Canvas angles run clockwise from three o'clock. The arc starts at the left intersection
        // (209.3 degrees in the example), and the negative sweep (-238.7) runs counterclockwise
        // through the bottom to the right intersection, so only the part below the fill line is
        // covered.
        float startAngle = angleBase - thetaDeg;
        float sweepAngle = (2.0f * thetaDeg) - angleBase;

        // rewind clears the previous segment but keeps the path's storage for reuse.
        path.rewind();
        path.addArc(arcBounds,
                /* angle range of the area height percentage */
                startAngle,
                sweepAngle
        );
        // Closing joins the arc ends with the straight fill line, and fillPaint's default FILL
        // style paints the enclosed segment.
        path.close();
        fillPaint.setColor(fillColor);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);


        invalidate();
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public int getEmptyColor() {
        return emptyColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getFillPercentage() {
        return fillPercentage;
    }

    private void markLaidOut() {
        laidOut = true;
        if (pendingUpdate) {
            updateGeometry();
            pendingUpdate = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draw order matters: the empty disk first, then the segment over it, then the border
        // stroke last so it covers the segment's edge.
        canvas.drawCircle(center.x,
                center.y,
                radius,
                emptyPaint
        );
        canvas.drawPath(path, fillPaint);
        canvas.drawCircle(center.x,
                center.y,
                radius,
                borderPaint
        );
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        int realWidth, realHeight;

        // Copying the constrained side's whole measure spec to both sides makes the view square;
        // with width AT_MOST 300 and height unspecified, both sides get AT_MOST 300.
        if (modeWidth == MeasureSpec.AT_MOST &&
                modeHeight == MeasureSpec.UNSPECIFIED) {
            realWidth = realHeight = widthMeasureSpec;
        } else if (modeHeight == MeasureSpec.AT_MOST &&
                modeWidth == MeasureSpec.UNSPECIFIED) {
            realWidth = realHeight = heightMeasureSpec;
        } else if (modeWidth == MeasureSpec.AT_MOST &&
                modeHeight == MeasureSpec.AT_MOST) {
            // When both sides are bounded, the smaller bound is used for both; equal bounds and
            // the other modes pass through unchanged.
            if (sizeWidth < sizeHeight) {
                realWidth = realHeight = widthMeasureSpec;
            } else if (sizeHeight < sizeWidth){
                realWidth = realHeight = heightMeasureSpec;
            } else {
                realWidth = widthMeasureSpec;
                realHeight = heightMeasureSpec;
            }
        } else {
            realWidth = widthMeasureSpec;
            realHeight = heightMeasureSpec;
        }
        super.onMeasure(realWidth, realHeight);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateGeometry();
    }

    public void setFillPercentage(float newPercentage) {
        // The comparison happens before clamping, so passing 1.5 while at 1 still recomputes the
        // geometry.
        if (newPercentage == fillPercentage)
            return;

        fillPercentage = clampPercentage(newPercentage);
        updateGeometry();
    }

    /**
     * Package hooks for PreDrawSizer, which writes the size fields first and then calls refresh to
     * rebuild the geometry.
     */
    static void refresh(CircleFillGauge gauge) {
        gauge.updateGeometry();
    }

    static void setWidth(CircleFillGauge gauge, int width) {
        gauge.width = width;
    }

    static void setHeight(CircleFillGauge gauge, int height) {
        gauge.height = height;
    }

    static void setBorderWidth(CircleFillGauge gauge, int width) {
        gauge.borderWidth = width;
    }

    static DimenProvider getMapper(CircleFillGauge gauge) {
        return gauge.mapper;
    }
}
