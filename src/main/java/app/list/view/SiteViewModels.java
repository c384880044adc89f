/*
 * Builds a new site-settings view model for a requested class, all on the store and settings
 * passed in. Most classes come from their factory: the factory takes two suppliers, and its get()
 * builds the instance. SettingsViewModel and ListSelectionViewModel are constructed directly. The
 * list selection model also gets a source for the user agent entries.
 */
package app.list.view;

import androidx.lifecycle.ViewModel;

import app.browser.data.site.store.SiteStore;
import app.settings2.BrowserSettings;

/**
 * Builds the site settings view models through their factories, all on the one site store and the
 * program's BrowserSettings (AppEnvironment's ViewModelProvider.Factory asks here first).
 */
public final class SiteViewModels {
    private SiteViewModels() {
    }

    /** A new view model of the class, or null when the class is not one of the site pages'. */
    @SuppressWarnings("unchecked")
    public static <T extends ViewModel> T create(Class<T> cls, SiteStore store, BrowserSettings settings) {
        // vm stays null when no branch matches, so an unknown class comes back as null and the
        // caller must check for it.
        Object vm = null;
        if (cls == BlockListViewModel.class) {
            // Each lambda captures the arguments, so the factory's suppliers always hand back this
            // same store and settings.
            vm = BlockListViewModelFactory.create(() -> store, () -> settings).get();
        } else if (cls == TriStateViewModel.class) {
            vm = TriStateViewModelFactory.create(() -> store, () -> settings).get();
        } else if (cls == SitePermissionViewModel.class) {
            vm = SitePermissionViewModelFactory.create(() -> store, () -> settings).get();
        } else if (cls == SiteSettingsViewModel.class) {
            vm = SiteSettingsViewModelFactory.create(() -> store, () -> settings).get();
        } else if (cls == MarkerListViewModel.class) {
            vm = MarkerListViewModelFactory.create(() -> store, () -> settings).get();
        } else if (cls == SwitchListViewModel.class) {
            vm = SwitchListViewModelFactory.create(() -> store, () -> settings).get();
        } else if (cls == SiteSettingsViewModel2.class) {
            vm = SiteSettingsViewModelFactory2.create(() -> store, () -> settings).get();
        } else if (cls == SettingsViewModel.class) {
            vm = new SettingsViewModel(store, settings);
        } else if (cls == ListSelectionViewModel.class) {
            // The source is a lambda, so the DAO is looked up and queried each time the model
            // reads it, not when the model is created.
            ListSelectionViewModel selection = new ListSelectionViewModel(store, settings);
            // the user's own user agents, as the user agent page lists them
            selection.customEngineSource = () -> app.browser.data.source.useragent.UserAgentDao
                    .get(app.browser.env.AppEnvironment.getInstance().getContext()).listByType(1);
            vm = selection;
        }
        // Each branch builds exactly the class it tested, so the unchecked cast matches T.
        return (T) vm;
    }
}
