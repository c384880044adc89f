package lib.base.ui.list;

import app.list.view.SiteRowBinder;

/** Rows of SpinnerItem: title with the current choice as summary. */
public class SpinnerDelegate extends SiteRowBinder<SpinnerItem> {
}
