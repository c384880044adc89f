package core.ui.settings;

import app.list.view.SiteRowBinder;

/** Rows of IntervalRow: title with the current value as summary; a tap goes to the click listener. */
public class IntervalRowDelegate extends SiteRowBinder<IntervalRow> {
}
