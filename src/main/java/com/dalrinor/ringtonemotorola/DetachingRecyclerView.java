package com.dalrinor.ringtonemotorola;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A {@link RecyclerView} that has no strong references to a providing {@link android.support.v7.widget.RecyclerView.Adapter} when not attached to a window.
 */
public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
        // Drops the adapter reference once detached; it is not restored on reattach, so the
        // adapter must be set again.
        swapAdapter(null, true);
    }
}
