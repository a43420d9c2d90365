/*
 * A RecyclerView that drops its adapter when it is taken off the window. The constructors only
 * pass through to the platform ones, so the view can be built in code or inflated from XML.
 */
package com.selvevo.mp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing a null adapter with true recycles the existing child views and unhooks the old
        // adapter.
        swapAdapter(null, true);
    }
}
