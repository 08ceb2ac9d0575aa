/*
 * Takes its first child as the ViewPager and reports each single tap to a listener while still
 * passing every touch on to the children.
 */
package me.crosswall.lib.coverflow.core;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Stand-in for the coverflow library's PagerContainer, which no registry here serves:
 * a frame around its child ViewPager that tells a listener when a page is tapped.
 */
public class PagerContainer extends FrameLayout {

    public interface PageItemClickListener {
        void onItemClick();
    }

    private ViewPager viewPager;
    private PageItemClickListener listener;

    private final GestureDetector taps = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (listener != null) {
                listener.onItemClick();
            }
            return false;
        }
    });

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        viewPager = (ViewPager) getChildAt(0);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setPageItemClickListener(PageItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        taps.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }
}
