package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.example.android.displayingbitmaps.ui.ImageDetailActivity;
import com.jeyluta.timephotovideo.TimeStamp;

import java.util.Date;

/**
 * An ImageView that draws over its picture the capture time, as the stamp in the activity's
 * settings would show it on that picture.
 */
public class PhotoView extends ImageView {
    private TimeStamp mStamp;
    private Date mCreateTime;

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** This view never zooms; false is the only value it is given. */
    public void setZoomable(boolean zoomable) {
    }

    /** The activity's stamp, read in its settings once, not on every draw. */
    public void setActivity(ImageDetailActivity activity) {
        mStamp = activity.getTimeStamp();
        invalidate();
    }

    public void setCreateTime(Date createTime) {
        mCreateTime = createTime;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final Drawable drawable = getDrawable();
        if (mStamp == null || mCreateTime == null || drawable == null || drawable.getIntrinsicWidth() <= 0) {
            return;
        }
        // The stamp covers the picture as shown, not the whole view.
        final RectF shown = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getImageMatrix().mapRect(shown);
        canvas.save();
        canvas.translate(getPaddingLeft() + shown.left, getPaddingTop() + shown.top);
        mStamp.draw(canvas, mCreateTime, Math.round(shown.width()), Math.round(shown.height()));
        canvas.restore();
    }
}
