/*
 * Binds the optional toolbar view into BaseActivity and clears it on unbind. Because the lookup is
 * optional, a layout without that id leaves toolbar null instead of failing.
 */
package io.mi.ra.kee.ui.activity;

import android.view.View;

import butterknife.ButterKnife;

import io.mi.ra.kee.R;

public class BaseActivity$$ViewBinder implements ButterKnife.ViewBinder<BaseActivity> {

    @Override
    public void bind(ButterKnife.Finder finder, BaseActivity activity, Object source) {
        activity.toolbar = finder.castView((View) finder.findOptionalView(source, R.id.toolbar, null),
                R.id.toolbar, "field 'toolbar'");
    }

    @Override
    public void unbind(BaseActivity activity) {
        activity.toolbar = null;
    }

}
