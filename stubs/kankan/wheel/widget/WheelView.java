/* Stand-in for android-wheel's WheelView: a small vertical picker showing the rows around the
 * current item (current row highlighted); dragging up/down or tapping a row above/below moves it. */
package kankan.wheel.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * Extends LinearLayout and keeps the visible rows as child views, unlike the library's WheelView,
 * a plain View that draws its items itself.
 */
public class WheelView extends LinearLayout {
    private static final int HIGHLIGHT = 0x4033B5E5;
    private WheelViewAdapter adapter;
    private int visibleItems = 5;
    private int currentItem;
    private float scrolled;
    private GestureDetector detector;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override public void onChanged() { clampAndRebuild(); }
        @Override public void onInvalidated() { clampAndRebuild(); }
    };

    public WheelView(Context context) { super(context); init(context); }

    public WheelView(Context context, AttributeSet attrs) { super(context, attrs); init(context); }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { scrolled = 0; return true; }

            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                ViewParent parent = getParent();
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                int row = rowHeight();
                scrolled += dy;
                int steps = (int) (scrolled / row);
                if (steps != 0) {
                    scrolled -= steps * row;
                    moveBy(steps);
                }
                return true;
            }

            @Override public boolean onSingleTapUp(MotionEvent e) {
                for (int c = 0; c < getChildCount(); c++) {
                    View row = getChildAt(c);
                    if (e.getY() >= row.getTop() && e.getY() < row.getBottom()) {
                        moveBy(c - visibleItems / 2);
                        break;
                    }
                }
                return true;
            }
        });
    }

    private int rowHeight() {
        int n = Math.max(1, getChildCount());
        return Math.max(1, getHeight() / n);
    }

    private void moveBy(int steps) {
        if (adapter == null || adapter.getItemsCount() == 0 || steps == 0) return;
        int target = Math.max(0, Math.min(adapter.getItemsCount() - 1, currentItem + steps));
        setCurrentItem(target);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isEnabled() && adapter != null ? detector.onTouchEvent(event) : super.onTouchEvent(event);
    }

    public void setVisibleItems(int count) {
        visibleItems = Math.max(1, count);
        rebuild();
    }

    public WheelViewAdapter getViewAdapter() { return adapter; }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        if (adapter != null) adapter.unregisterDataSetObserver(observer);
        adapter = viewAdapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        clampAndRebuild();
    }

    public int getCurrentItem() { return currentItem; }

    /** Values outside the adapter's range (e.g. -1) are ignored. */
    public void setCurrentItem(int index) {
        if (adapter != null && (index < 0 || index >= adapter.getItemsCount())) return;
        if (adapter == null && index < 0) return;
        currentItem = index;
        rebuild();
    }

    /**
     * The animated flag is ignored in this stub; the library's WheelView scrolls to the item when
     * it is true.
     */
    public void setCurrentItem(int index, boolean animated) { setCurrentItem(index); }

    private void clampAndRebuild() {
        if (adapter != null) currentItem = Math.max(0, Math.min(currentItem, adapter.getItemsCount() - 1));
        rebuild();
    }

    private void rebuild() {
        removeAllViews();
        if (adapter == null) return;
        int half = visibleItems / 2, count = adapter.getItemsCount();
        for (int i = currentItem - half; i <= currentItem + half; i++) {
            View row = i >= 0 && i < count ? adapter.getItem(i, null, this) : adapter.getEmptyItem(null, this);
            if (row == null) continue;
            row.setBackgroundColor(i == currentItem ? HIGHLIGHT : 0);
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
