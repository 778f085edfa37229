/*
 * Item ids come from each Fragment object's identity hash, so a different Fragment at the same
 * position gets a new id and a new page.
 */
package com.xd.xystudy.ui.component;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Fragment适配器:按Fragment对象区分页面,新的适配器换上新的Fragment时不复用旧页面
 */
public abstract class BaseFragmentPagerAdapter extends FragmentPagerAdapter {

    public BaseFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public long getItemId(int position) {
        return System.identityHashCode(getItem(position));
    }
}
