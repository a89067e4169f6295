/*
 * Extends RecyclerView so that the latest scroll state can be read from a public field without
 * registering a scroll listener.
 */
package com.belvolix.belvolix.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/*
Subclassed RecyclerView to present current scroll state.
 */

public class FancyRecyclerView extends RecyclerView {
    /**
     * Starts idle and is updated only after the superclass has handled each scroll state change.
     */
    public int scrollState = RecyclerView.SCROLL_STATE_IDLE;

    public FancyRecyclerView(Context context) {
        super(context);
    }

    public FancyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FancyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        scrollState = state;
    }
}
