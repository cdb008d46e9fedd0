package io.mi.ra.kee.ui.helper;

import android.support.v4.view.ViewPager;

/**
 * Adds no methods of its own to ViewPager.f.
 */
public interface PagerCallback extends ViewPager.f {}
