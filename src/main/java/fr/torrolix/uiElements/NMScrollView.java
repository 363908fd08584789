/*
 * enableScrolling(false) makes both touch hooks return false, so the view neither takes gestures
 * from its children nor scrolls on touch. Scrolling from code is not blocked.
 */
package fr.torrolix.uiElements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

/**
 * NestedScrollView whose touch scrolling can be switched off.
 */
public class NMScrollView extends NestedScrollView {

    private boolean scrollingEnabled = true;

    public NMScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableScrolling(boolean enable) {
        scrollingEnabled = enable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When scrolling is disabled, super is not called at all, so no drag state is tracked.
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollingEnabled && super.onTouchEvent(ev);
    }
}
