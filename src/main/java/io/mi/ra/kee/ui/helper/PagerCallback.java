package io.mi.ra.kee.ui.helper;

import androidx.viewpager.widget.ViewPager;

/**
 * Adds no methods of its own to ViewPager.OnPageChangeListener.
 */
public interface PagerCallback extends ViewPager.OnPageChangeListener {}
