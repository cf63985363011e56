/*
 * Makes a WebView act as a nested-scrolling child, so a parent layout can share each vertical drag
 * with it. The NestedScrollingChild methods pass through to one NestedScrollingChildHelper created
 * in every constructor. onTouchEvent offers each move to the parent before the WebView scrolls and
 * again afterwards. lastY and nestedOffsetY carry state from one touch event to the next within a
 * gesture. ACTION_DOWN resets that state and starts the nested scroll, and up, cancel or a second
 * pointer stops it.
 */
package com.mivorio.dev588515.app642859;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String logTag = NestedScrollWebView.class.getSimpleName();
    // The nesting fields
    private final int[] parentConsumed = new int[2];
    /**
     * Filled by the helper with how far this view moved in the window during a dispatch; only
     * index 1 (vertical) is used.
     */
    private final int[] windowOffset = new int[2];
    private NestedScrollingChildHelper childHelper;
    /**
     * Raw y of the previous event, corrected for window shifts, so the next deltaY counts only
     * finger movement and not movement of the view itself.
     */
    private int lastY;
    /**
     * Total vertical window shift since ACTION_DOWN, added to every incoming event so the WebView
     * sees coordinates that stay steady while the parent moves this view.
     */
    private int nestedOffsetY;

    public NestedScrollWebView(Context context) {
        super(context);
        initialize();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Every constructor runs this, and each NestedScrollingChild method uses childHelper, so none
     * of them may be called before it.
     */
    private void initialize() {
        this.childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    // Nested Scroll implements
    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return this.childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return this.childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;
        int action = MotionEventCompat.getActionMasked(ev);
        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture starts with no accumulated shift.
            nestedOffsetY = 0;
        }
        // Read before the shift below, so lastY and deltaY stay in the view's own coordinates.
        int y = (int) ev.getY();
        ev.offsetLocation(0, this.nestedOffsetY);
        // The copy is taken after ev is shifted by nestedOffsetY, and only this copy carries the
        // offsets the parent reports during MOVE.
        MotionEvent trackedEvent = MotionEvent.obtain(ev);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.lastY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up; for example, lastY 300 and y 280 give deltaY
                // 20.
                int deltaY = this.lastY - y;
                // parentConsumed receives what the parent consumed, and windowOffset receives
                // how far this view moved in the window.
                if (dispatchNestedPreScroll(0, deltaY, this.parentConsumed, this.windowOffset)) {
                    // Only what the parent left over is scrolled here; if the parent took 15 of
                    // 20, deltaY becomes 5.
                    deltaY -= this.parentConsumed[1];
                    trackedEvent.offsetLocation(0, this.windowOffset[1]);
                    this.nestedOffsetY += this.windowOffset[1];
                }
                int oldY = getScrollY();
                // If the view moved up 15 px in the window (windowOffset[1] = -15) while y is 280,
                // lastY becomes 295, so that shift is not counted as finger movement on the next
                // event.
                this.lastY = y - this.windowOffset[1];
                // Clamped at the top only. With oldY 3 and deltaY -10, newScrollY is 0, dyConsumed
                // is -3 and dyUnconsumed is -7; the -7 goes to the parent. The WebView itself
                // scrolls in super.onTouchEvent, not here.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                // The post-scroll dispatch can move the view again, so lastY and the offset are
                // corrected a second time.
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, this.windowOffset)) {
                    this.lastY -= this.windowOffset[1];
                    trackedEvent.offsetLocation(0, this.windowOffset[1]);
                    this.nestedOffsetY += this.windowOffset[1];
                }
                // The WebView gets the shifted copy, so its own scrolling follows the corrected
                // position.
                result = super.onTouchEvent(trackedEvent);
                break;
            // A second finger going down or up ends the nested scroll in the same way as lifting
            // or cancelling.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
                stopNestedScroll();
                result = super.onTouchEvent(ev);
                break;
        }
        // The copy from obtain is released on every path, including actions the switch does not
        // handle.
        trackedEvent.recycle();
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        this.childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return this.childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        this.childHelper.stopNestedScroll();
    }
}
