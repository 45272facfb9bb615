/*
 * Feeds a ViewPager one TextView page per manual_pages string. Each page is inflated when the
 * pager asks for it and removed when the pager lets it go.
 */
package ua.com.alrato.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ua.com.bebeep.R;

/**
 * Pages of the manual on the start screen, one text each.
 */
public class ManualAdapter extends PagerAdapter {

    private final Context mContext;
    private final String[] mPages;

    public ManualAdapter(Context context) {
        mContext = context;
        // The texts are read once here, so the page count does not change afterwards.
        mPages = context.getResources().getStringArray(R.array.manual_pages);
    }

    @Override
    public int getCount() {
        return mPages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so identity is enough to match
        // them.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView page = (TextView) LayoutInflater.from(mContext).inflate(R.layout.page_manual, container, false);
        page.setText(mPages[position]);
        // A PagerAdapter adds its own page to the container; destroyItem undoes it.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
