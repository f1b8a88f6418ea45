// Stand-in for support-v13's android.support.v13.app.FragmentPagerAdapter, which no registry here
// serves at any version: a PagerAdapter that shows each page as an android.app.Fragment. A page's
// fragment is added to the pager once, under a tag made of the pager's id and the position, and is
// detached when the pager lets the page go and attached again when it comes back.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter {

    private final FragmentManager fragments;
    private FragmentTransaction pending;
    private Fragment shown;

    public FragmentPagerAdapter(FragmentManager fm) {
        fragments = fm;
    }

    /** The fragment for a page that has none yet. */
    public abstract Fragment getItem(int position);

    private FragmentTransaction pending() {
        if (pending == null) {
            pending = fragments.beginTransaction();
        }
        return pending;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String tag = "page:" + container.getId() + ":" + position;
        Fragment page = fragments.findFragmentByTag(tag);
        if (page == null) {
            page = getItem(position);
            pending().add(container.getId(), page, tag);
        } else {
            pending().attach(page);
        }
        if (page != shown) {
            page.setMenuVisibility(false);
            page.setUserVisibleHint(false);
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        pending().detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment page = (Fragment) object;
        if (page == shown) {
            return;
        }
        if (shown != null) {
            shown.setMenuVisibility(false);
            shown.setUserVisibleHint(false);
        }
        if (page != null) {
            page.setMenuVisibility(true);
            page.setUserVisibleHint(true);
        }
        shown = page;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (pending != null) {
            pending.commitAllowingStateLoss();
            pending = null;
            fragments.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
