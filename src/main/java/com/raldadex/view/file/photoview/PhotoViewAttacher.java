package com.raldadex.view.file.photoview;

import android.view.View;

/**
 * What a PhotoView reports.
 */
public class PhotoViewAttacher
{
    public interface OnPhotoTapListener
    {
        /** x and y are where the tap fell, 0 to 1 across the view. */
        void onPhotoTap(View view, float x, float y);
    }
}
