// Replacement of the android-wheel widget library (kankan.wheel), not served by any registry.
package kankan.wheel.widget;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * A vertical wheel: shows visibleItems rows of the adapter's items with the current one in the
 * middle. A vertical drag moves the rows with the finger; on release the current item moves by the
 * whole rows dragged. A tap on a row above or below the middle moves to it. Changing listeners hear
 * every change of the current item; scrolling listeners hear a scroll start and end.
 */
public class WheelView extends LinearLayout {
    private static final String TAG = "WheelView";
    private static final int DEF_VISIBLE_ITEMS = 5;
    private static final int DEF_ITEM_HEIGHT_DP = 40;

    private WheelViewAdapter viewAdapter;
    private int currentItem;
    private int visibleItems = DEF_VISIBLE_ITEMS;
    private boolean cyclic;
    private boolean drawShadows = true;
    private int[] shadowColors = { 0xFF111111, 0x00AAAAAA, 0x00AAAAAA };
    private GradientDrawable topShadow, bottomShadow;
    private Drawable centerDrawable;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

    // touch state
    private float downY;
    private boolean scrolling;
    private int shownItem; // the item in the middle while dragging
    private final int touchSlop;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override public void onChanged() { invalidateWheel(false); }
        @Override public void onInvalidated() { invalidateWheel(true); }
    };

    public WheelView(Context context) { this(context, null); }

    public WheelView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        buildShadows();
    }

    // ---- adapter and current item ----

    public WheelViewAdapter getViewAdapter() { return viewAdapter; }

    public void setViewAdapter(WheelViewAdapter adapter) {
        if (viewAdapter != null) viewAdapter.unregisterDataSetObserver(dataObserver);
        viewAdapter = adapter;
        if (viewAdapter != null) viewAdapter.registerDataSetObserver(dataObserver);
        invalidateWheel(true);
    }

    private int count() { return viewAdapter == null ? 0 : viewAdapter.getItemsCount(); }

    public int getCurrentItem() { return currentItem; }

    public void setCurrentItem(int index) { setCurrentItem(index, false); }

    /** Sets the current item; an index outside the items wraps round on a cyclic wheel, else is ignored. */
    public void setCurrentItem(int index, boolean animated) {
        int count = count();
        if (count == 0) return;
        if (index < 0 || index >= count) {
            if (!cyclic) return;
            index = ((index % count) + count) % count;
        }
        if (index == currentItem) return;
        if (animated) notifyScrollingListenersAboutStart();
        int old = currentItem;
        currentItem = index;
        shownItem = index;
        buildRows();
        notifyChangingListeners(old, currentItem);
        if (animated) notifyScrollingListenersAboutEnd();
    }

    /** Scrolls by whole items, as a drag would (the time is not used). */
    public void scroll(int itemsToScroll, int time) {
        notifyScrollingListenersAboutStart();
        setCurrentItem(target(currentItem + itemsToScroll));
        notifyScrollingListenersAboutEnd();
    }

    private int target(int index) {
        int count = count();
        if (count == 0) return 0;
        if (cyclic) return ((index % count) + count) % count;
        return Math.max(0, Math.min(count - 1, index));
    }


    public void setVisibleItems(int count) {
        visibleItems = Math.max(1, count);
        invalidateWheel(true);
    }

    public boolean isCyclic() { return cyclic; }

    public void setCyclic(boolean isCyclic) {
        cyclic = isCyclic;
        invalidateWheel(false);
    }

    /** Rebuilds the rows (clearCaches: new item views instead of reusing the present ones). */
    public void invalidateWheel(boolean clearCaches) {
        if (clearCaches) removeAllViews();
        int count = count();
        if (currentItem >= count) currentItem = Math.max(0, count - 1);
        shownItem = currentItem;
        buildRows();
    }

    // ---- listeners ----

    public void addChangingListener(OnWheelChangedListener l) { if (l != null) changingListeners.add(l); }
    public void addScrollingListener(OnWheelScrollListener l) { if (l != null) scrollingListeners.add(l); }

    protected void notifyChangingListeners(int oldValue, int newValue) {
        for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changingListeners)) l.onChanged(this, oldValue, newValue);
    }

    protected void notifyScrollingListenersAboutStart() {
        for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) l.onScrollingStarted(this);
    }

    protected void notifyScrollingListenersAboutEnd() {
        for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) l.onScrollingFinished(this);
    }

    // ---- looks ----

    public void setWheelBackground(int resource) {
        try {
            setBackgroundResource(resource);
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "no wheel background " + resource);
        }
    }

    public void setWheelForeground(int resource) {
        try {
            centerDrawable = getContext().getResources().getDrawable(resource, getContext().getTheme());
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "no wheel foreground " + resource);
            centerDrawable = null;
        }
        invalidate();
    }

    public void setShadowColor(int start, int middle, int end) {
        shadowColors = new int[] { start, middle, end };
        buildShadows();
        invalidate();
    }


    private void buildShadows() {
        topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, shadowColors);
        bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, shadowColors);
    }

    // ---- rows ----

    private int rowsAbove() { return visibleItems / 2; }

    /** Fills the visibleItems rows around shownItem; rows past the ends are kept but invisible. */
    private void buildRows() {
        int count = count();
        if (count == 0) { removeAllViews(); return; }
        int above = rowsAbove();
        for (int row = 0; row < visibleItems; row++) {
            int index = shownItem - above + row;
            boolean valid = index >= 0 && index < count;
            if (!valid && cyclic) { index = ((index % count) + count) % count; valid = true; }
            View cached = row < getChildCount() ? getChildAt(row) : null;
            View v = viewAdapter.getItem(valid ? index : 0, cached, this);
            if (v == null) continue;
            v.setVisibility(valid ? View.VISIBLE : View.INVISIBLE);
            if (v != cached) {
                if (cached != null) removeViewAt(row);
                if (v.getParent() instanceof android.view.ViewGroup) ((android.view.ViewGroup) v.getParent()).removeView(v);
                android.view.ViewGroup.LayoutParams given = v.getLayoutParams();
                int height = given == null || given.height == LayoutParams.MATCH_PARENT ? LayoutParams.WRAP_CONTENT : given.height;
                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, height);
                addView(v, Math.min(row, getChildCount()), lp);
            }
        }
        while (getChildCount() > visibleItems) removeViewAt(getChildCount() - 1);
        requestLayout();
        invalidate();
    }

    /** The height of one row (the first row's height once laid out). */
    public int getItemHeight() {
        if (getChildCount() > 0 && getChildAt(0).getHeight() > 0) return getChildAt(0).getHeight();
        int inner = getHeight() - getPaddingTop() - getPaddingBottom();
        if (inner > 0) return inner / visibleItems;
        return (int) (DEF_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
    }

    private void offsetRows(float dy) {
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setTranslationY(dy);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int h = getItemHeight();
        int above = rowsAbove();
        int top = getPaddingTop() + above * h;
        if (centerDrawable != null) {
            centerDrawable.setBounds(0, top, getWidth(), top + h);
            centerDrawable.draw(canvas);
        }
        if (drawShadows) {
            topShadow.setBounds(0, 0, getWidth(), top);
            topShadow.draw(canvas);
            bottomShadow.setBounds(0, top + h, getWidth(), getHeight());
            bottomShadow.draw(canvas);
        }
    }

    // ---- touch ----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) { return isEnabled() && count() > 0; }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || count() == 0) return false;
        int h = getItemHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                scrolling = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dy = event.getY() - downY;
                if (!scrolling && Math.abs(dy) > touchSlop) {
                    scrolling = true;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    notifyScrollingListenersAboutStart();
                }
                if (scrolling) {
                    int rows = Math.round(-dy / h);
                    int shown = target(currentItem + rows);
                    if (shown != shownItem) { shownItem = shown; buildRows(); }
                    int moved = cyclic ? rows : shown - currentItem;
                    offsetRows(Math.max(-h, Math.min(h, dy + moved * h)));
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (scrolling) {
                    int rows = Math.round(-(event.getY() - downY) / h);
                    finishScroll(target(currentItem + rows));
                } else {
                    int row = (int) Math.floor((event.getY() - getPaddingTop()) / h) - rowsAbove();
                    if (row != 0) {
                        int index = currentItem + row;
                        if (cyclic || (index >= 0 && index < count())) {
                            notifyScrollingListenersAboutStart();
                            finishScroll(target(index));
                        }
                    } else {
                        performClick();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (scrolling) finishScroll(currentItem);
                return true;
            default:
                return true;
        }
    }

    private void finishScroll(int index) {
        scrolling = false;
        offsetRows(0);
        shownItem = currentItem;
        if (index != currentItem) setCurrentItem(index); else buildRows();
        notifyScrollingListenersAboutEnd();
    }
}
