package androidx.viewpager.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * STAND-IN for androidx's PagerAdapter (no registry here serves androidx): the pages of a
 * ViewPager, with the members this app calls.
 */
public abstract class PagerAdapter {

    public static final int POSITION_UNCHANGED = -1;
    public static final int POSITION_NONE = -2;

    private ViewPager pager;

    public abstract int getCount();

    public abstract boolean isViewFromObject(View view, Object object);

    /** Adds the page's view to container and returns the object that stands for the page. */
    public Object instantiateItem(ViewGroup container, int position) {
        throw new UnsupportedOperationException("instantiateItem");
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        throw new UnsupportedOperationException("destroyItem");
    }

    /** POSITION_NONE makes the pager build the page again on notifyDataSetChanged. */
    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    public void notifyDataSetChanged() {
        if (pager != null) {
            pager.dataSetChanged();
        }
    }

    void setPager(ViewPager pager) {
        this.pager = pager;
    }
}
