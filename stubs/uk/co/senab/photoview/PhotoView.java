/*
 * Stand-in for the zoomable picture view (uk.co.senab.photoview.PhotoView), which no registry serves.
 * A plain ImageView: it shows the picture without zooming.
 */
package uk.co.senab.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Extends ImageView without the one-argument constructor or the scale methods of the real
 * PhotoView.
 */
public class PhotoView extends ImageView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
