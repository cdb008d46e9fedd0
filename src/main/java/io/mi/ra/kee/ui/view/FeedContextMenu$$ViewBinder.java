/*
 * Wires the click handlers of a FeedContextMenu to its buttons, found through the given finder in
 * the source view. The report button is required, while the edit, repost and plagiarism buttons
 * are optional and get a listener only when present. Each listener is debounced and calls the
 * matching method on the target.
 */
package io.mi.ra.kee.ui.view;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;
import butterknife.internal.DebouncingOnClickListener;

import io.mi.ra.kee.R;

public class FeedContextMenu$$ViewBinder<T extends FeedContextMenu> implements ViewBinder<T> {

  @Override
  public void bind(Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when btnReport is absent, so every layout bound here must contain
    // that button.
    view = (View) finder.findRequiredView(source, R.id.btnReport, "method 'onReportClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onReportClick();
      }
    });
    // A null result means this layout has no edit button, so its handler is skipped rather than
    // failing.
    view = finder.findOptionalView(source, R.id.btnEdit, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onEditClick();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.btnRepost, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onRepostClick();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.btnPlagiarism, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onPlagiarismClick();
        }
      });
    }
  }

  /**
   * The binder keeps no fields, so there is nothing to release.
   */
  @Override
  public void unbind(T target) {
  }
}
