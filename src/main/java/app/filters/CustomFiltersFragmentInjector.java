/*
 * Static setter that stores the injected Store into the filterStore field of a
 * CustomFiltersFragment.
 */
package app.filters;

import core.data.Store;

public final class CustomFiltersFragmentInjector {
  public static void setPresenter(
      final CustomFiltersFragment injectedTarget, final Store preferencesHelper) {
    injectedTarget.filterStore = preferencesHelper;
  }
}
