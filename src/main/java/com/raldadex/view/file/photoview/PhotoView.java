/*
 * Sends every touch to a GestureDetector instead of the ImageView's own handling, and passes a
 * single tap to the listener as a fraction of the view's size.
 */
package com.raldadex.view.file.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An image view that reports single taps.
 */
public class PhotoView extends ImageView
{
    private PhotoViewAttacher.OnPhotoTapListener tapListener;
    private final GestureDetector detector;

    public PhotoView(Context context)
    {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                // Claiming the down event lets the detector see the rest of the gesture and report
                // the tap.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                if (tapListener != null)
                {
                    // Coordinates are scaled to 0-1, so a tap at x=540 in a 1080-wide view gives
                    // 0.5; max(1, ...) avoids dividing by zero before layout.
                    tapListener.onPhotoTap(PhotoView.this, e.getX() / Math.max(1, getWidth()),
                            e.getY() / Math.max(1, getHeight()));
                }
                return true;
            }
        });
    }

    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener)
    {
        this.tapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Every touch is handled here, so a click listener set on the view itself never fires.
        return detector.onTouchEvent(event);
    }
}
