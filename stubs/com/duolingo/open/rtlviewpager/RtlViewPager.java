// Stand-in for RtlViewPager (com.duolingo.open.rtlviewpager), which no registry serves: an androidx
// ViewPager that, in a right-to-left layout, shows the first page on the right. Callers and
// listeners see the adapter's own positions in both directions.
package com.duolingo.open.rtlviewpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.Map;

public class RtlViewPager extends ViewPager {
    private final Map<OnPageChangeListener, OnPageChangeListener> pageListeners = new HashMap<>();
    private final Map<OnAdapterChangeListener, OnAdapterChangeListener> adapterListeners = new HashMap<>();
    /** Set while the pager shows an adapter in right-to-left order. */
    private ReversingAdapter reversing;

    public RtlViewPager(Context context) {
        super(context);
    }

    public RtlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Right-to-left order is decided only when setAdapter runs, from the app's RTL support flag
     * and the configuration's direction. The library's pager follows the view's own layout
     * direction and reorders its pages when that direction changes later, which this stub does
     * not.
     */
    private boolean isRtl() {
        return getContext().getApplicationInfo().hasRtlSupport()
                && getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /** Turns an adapter position into a page position and back. */
    private int flip(int position) {
        return reversing == null ? position : reversing.flip(position);
    }

    private PagerAdapter unwrap(PagerAdapter adapter) {
        return adapter instanceof ReversingAdapter ? ((ReversingAdapter) adapter).adapter : adapter;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        if (reversing != null) {
            reversing.adapter.unregisterDataSetObserver(reversing.observer);
            reversing = null;
        }
        reversing = adapter != null && isRtl() ? new ReversingAdapter(adapter) : null;
        super.setAdapter(reversing != null ? reversing : adapter);
        if (reversing != null && super.getCurrentItem() == 0) {
            // Not restored at another page: start at the adapter's first page.
            super.setCurrentItem(flip(0), false);
        }
    }

    @Override
    public PagerAdapter getAdapter() {
        return unwrap(super.getAdapter());
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(flip(item));
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(flip(item), smoothScroll);
    }

    @Override
    public int getCurrentItem() {
        return flip(super.getCurrentItem());
    }

    @Override
    public void addOnPageChangeListener(final OnPageChangeListener listener) {
        OnPageChangeListener flipping = new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (reversing == null || offset == 0) {
                    listener.onPageScrolled(flip(position), offset, offsetPixels);
                } else {
                    // Between pages p and p+1 is between adapter positions flip(p)-1 and flip(p).
                    listener.onPageScrolled(flip(position) - 1, 1 - offset,
                            getWidth() + getPageMargin() - offsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(flip(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.onPageScrollStateChanged(state);
            }
        };
        pageListeners.put(listener, flipping);
        super.addOnPageChangeListener(flipping);
    }

    @Override
    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        OnPageChangeListener flipping = pageListeners.remove(listener);
        if (flipping != null) {
            super.removeOnPageChangeListener(flipping);
        }
    }

    @Override
    public void addOnAdapterChangeListener(final OnAdapterChangeListener listener) {
        OnAdapterChangeListener unwrapping = new OnAdapterChangeListener() {
            @Override
            public void onAdapterChanged(ViewPager pager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
                listener.onAdapterChanged(pager, unwrap(oldAdapter), unwrap(newAdapter));
            }
        };
        adapterListeners.put(listener, unwrapping);
        super.addOnAdapterChangeListener(unwrapping);
    }

    @Override
    public void removeOnAdapterChangeListener(OnAdapterChangeListener listener) {
        OnAdapterChangeListener unwrapping = adapterListeners.remove(listener);
        if (unwrapping != null) {
            super.removeOnAdapterChangeListener(unwrapping);
        }
    }

    /** Shows the caller's adapter with its positions in reverse order. */
    private class ReversingAdapter extends PagerAdapter {
        final PagerAdapter adapter;
        int count;
        /** Set while a change of count is passed on: pages that keep their object move. */
        boolean countChanged;
        final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                int current = flip(RtlViewPager.super.getCurrentItem());
                countChanged = adapter.getCount() != count;
                count = adapter.getCount();
                notifyDataSetChanged();
                countChanged = false;
                if (count > 0) {
                    RtlViewPager.super.setCurrentItem(flip(Math.min(current, count - 1)), false);
                }
            }
        };

        ReversingAdapter(PagerAdapter adapter) {
            this.adapter = adapter;
            count = adapter.getCount();
            adapter.registerDataSetObserver(observer);
        }

        int flip(int position) {
            return count - 1 - position;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public int getItemPosition(Object object) {
            int position = adapter.getItemPosition(object);
            if (position >= 0) {
                return flip(position);
            }
            return position == POSITION_UNCHANGED && countChanged ? POSITION_NONE : position;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return adapter.instantiateItem(container, flip(position));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            adapter.destroyItem(container, flip(position), object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            adapter.setPrimaryItem(container, flip(position), object);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            adapter.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            adapter.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return adapter.isViewFromObject(view, object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return adapter.getPageTitle(flip(position));
        }

        @Override
        public float getPageWidth(int position) {
            return adapter.getPageWidth(flip(position));
        }

        @Override
        public Parcelable saveState() {
            return adapter.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            adapter.restoreState(state, loader);
        }
    }
}
