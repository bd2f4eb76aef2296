/*
 * Shows and keeps built only the current page of its adapter; androidx's ViewPager also keeps the
 * neighbouring pages built, one on each side by default.
 */
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * STAND-IN for androidx's ViewPager (no registry here serves androidx): shows one page of its
 * adapter at a time, full size, and pages by setCurrentItem or by a horizontal swipe of a quarter
 * of its width. As in androidx, no page is built before the first measure. Only the members this
 * app calls.
 */
public class ViewPager extends ViewGroup {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private PagerAdapter adapter;
    private OnPageChangeListener listener;
    private int current = 0;
    private Object page;
    private boolean measured = false;
    private float downX;
    private final int touchSlop;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter adapter) {
        removePage();
        this.adapter = adapter;
        current = 0;
        if (adapter != null) {
            adapter.setPager(this);
            showPage();
        }
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return current;
    }

    public void setCurrentItem(int item) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (item == current && page != null) {
            return;
        }
        removePage();
        current = item;
        showPage();
        if (listener != null) {
            listener.onPageSelected(current);
        }
    }

    /**
     * This stub only ever calls onPageSelected; unlike androidx, it never reports onPageScrolled
     * or onPageScrollStateChanged.
     */
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    void dataSetChanged() {
        if (page != null && adapter.getItemPosition(page) == PagerAdapter.POSITION_NONE) {
            removePage();
        }
        current = Math.max(0, Math.min(current, adapter.getCount() - 1));
        if (page == null) {
            showPage();
        }
    }

    private void showPage() {
        if (measured && current < adapter.getCount()) {
            page = adapter.instantiateItem(this, current);
        }
    }

    private void removePage() {
        if (page != null) {
            adapter.destroyItem(this, current, page);
            page = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        measured = true;
        if (page == null && adapter != null) {
            showPage();
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = ev.getX() - downX;
            // A swipe changes page only when it travels more than a quarter of the width; androidx
            // also changes page on a fast fling.
            if (Math.abs(dx) > getWidth() / 4f) {
                setCurrentItem(current + (dx < 0 ? 1 : -1));
            }
        }
        return true;
    }
}
