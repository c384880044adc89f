/*
 * Holds the home-page design state shared by the design screens and turns each edit into a stored
 * setting plus a change signal. The constructor fetches the five design objects once from
 * BrowserSettings. Fragments read and change those same objects through the getters. Each update
 * method copies one value into the held object, writes it back through its settings setter, sets
 * ToggleF and usually posts refresh. Observers listen on refresh, reset, apply and dirty, and
 * every post uses setValue, so all mutating methods must run on the main thread.
 */
package app.design;

import androidx.lifecycle.LiveData;

import app.browser.env.AppEnvironment;
import app.settings2.BrowserSettings;
import app.settings2.ToggleFlags;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.design.BackgroundDesign;
import app.design.ColorDesign;
import app.design.FavoriteDesign;
import app.design.LogoDesign;
import app.design.SearchBarDesign;

public class DesignViewModel extends ViewModel {
    public final MutableLiveData<Boolean> refreshTrigger = new MutableLiveData<>();
    /**
     * Each LiveData field exposes the matching trigger for observing; the posted Boolean is only a
     * signal, since every post of refresh, apply and dirty sends true.
     */
    public LiveData<Boolean> refresh = refreshTrigger;
    public final MutableLiveData<Void> resetTrigger = new MutableLiveData<>();
    /**
     * The Void trigger carries no payload: setValue(null) still counts as a new value and notifies
     * active observers, so the event itself is the message.
     */
    public LiveData<Void> reset = resetTrigger;
    public final MutableLiveData<Boolean> applyTrigger = new MutableLiveData<>();
    public LiveData<Boolean> apply = applyTrigger;
    public final MutableLiveData<Boolean> dirtyTrigger = new MutableLiveData<>();
    public LiveData<Boolean> dirty = dirtyTrigger;
    public final FavoriteDesign favoriteDesign;
    public final LogoDesign logoDesign;
    public final SearchBarDesign searchBarDesign;
    public final BackgroundDesign backgroundDesign;
    public final ColorDesign colorDesign;
    public final BrowserSettings settings;

    /**
     * Fragments get these same references through the getters, so whatever a fragment changes on
     * one of them is what the next update or reset call writes back to settings.
     */
    public DesignViewModel() {
        settings = AppEnvironment.getSettings();
        favoriteDesign = settings.getFlagsBase();
        logoDesign = settings.getFileStore();
        searchBarDesign = settings.getEngineConfig();
        backgroundDesign = settings.getViewFlags();
        colorDesign = settings.getSyncResult();
    }

    // Restores every design setting to its default and notifies all observers.
    public void resetDesigns() {
        // The name, logo type, display mode and zoom level are cleared first. Logo, search bar and
        // favorite then get the fixed values passed here, and background and color go back to 0,
        // each object saved right after it changes.
        settings.setAccountName(null);
        settings.setLogoType(0);
        logoDesign.setLogo(193766400);
        settings.setFileStore(logoDesign);
        settings.setFlagsBase(favoriteDesign);
        searchBarDesign.setSearchBar(2490468);
        settings.setEngineConfig(searchBarDesign);
        settings.setDisplayMode(null);
        settings.setZoomLevel(-1);
        favoriteDesign.setFavorite(1638446);
        // The favorite object is saved a second time because its favorite value changed after the
        // earlier save.
        settings.setFlagsBase(favoriteDesign);

        backgroundDesign.setBackground(0);
        settings.setViewFlags(backgroundDesign);
        colorDesign.setColor(0);
        settings.setSyncResult(colorDesign);
        // Reset sets both toggle flags, while single-design updates set only ToggleF; dirty is
        // posted only here, and reset is posted last, after apply and refresh.
        ToggleFlags.getInstance().setToggleF(true).setToggleG(true);
        applyTrigger.setValue(true);
        refreshTrigger.setValue(true);
        dirtyTrigger.setValue(true);
        triggerReset();
    }

    public ColorDesign getColorDesign() {
        return colorDesign;
    }

    /**
     * Only the color value is copied from the argument. Override, opacity and dark text live on
     * the held object, so callers that change them pass the held object itself; the copy then
     * changes nothing and the call just saves and signals. With notifyObserver false no refresh is
     * posted, for callers that post reset and refresh themselves.
     */
    public void updateColorDesign(ColorDesign newColorDesign, boolean notifyObserver) {
        colorDesign.setColor(newColorDesign.getColor());
        settings.setSyncResult(colorDesign);
        timber.log.Timber.d("background design info: %s", colorDesign);
        ToggleFlags.getInstance().setToggleF(true);
        if (notifyObserver) {
            refreshTrigger.setValue(true);
        }
    }

    public BackgroundDesign getBackgroundDesign() {
        return backgroundDesign;
    }

    /**
     * Same copy, save, flag and refresh sequence as the color update, but refresh is always
     * posted.
     */
    public void updateBackgroundDesign(BackgroundDesign newBackgroundDesign) {
        backgroundDesign.setBackground(newBackgroundDesign.getBackground());
        settings.setViewFlags(backgroundDesign);
        timber.log.Timber.d("custom design info: %s", backgroundDesign);
        ToggleFlags.getInstance().setToggleF(true);
        refreshTrigger.setValue(true);
    }


    public FavoriteDesign getFavoriteDesign() {
        return favoriteDesign;
    }

    public void updateFavoriteDesign(FavoriteDesign newFavoriteDesign) {
        favoriteDesign.setFavorite(newFavoriteDesign.getFavorite());
        settings.setFlagsBase(favoriteDesign);
        timber.log.Timber.d("favorite design info: %s", favoriteDesign);
        ToggleFlags.getInstance().setToggleF(true);
        refreshTrigger.setValue(true);
    }

    public LogoDesign getLogoDesign() {
        return logoDesign;
    }

    public void updateLogoDesign(LogoDesign newLogoDesign) {
        logoDesign.setLogo(newLogoDesign.getLogo());
        settings.setFileStore(logoDesign);
        timber.log.Timber.d("logo design info: %s", logoDesign);
        ToggleFlags.getInstance().setToggleF(true);
        refreshTrigger.setValue(true);
    }

    public SearchBarDesign getSearchBarDesign() {
        return searchBarDesign;
    }

    public void updateSearchBarDesign(SearchBarDesign newSearchBarDesign) {
        searchBarDesign.setSearchBar(newSearchBarDesign.getSearchBar());
        settings.setEngineConfig(searchBarDesign);
        timber.log.Timber.d("search bar design info: %s", searchBarDesign);
        ToggleFlags.getInstance().setToggleF(true);
        refreshTrigger.setValue(true);
    }

    public void triggerRefresh() {
        refreshTrigger.setValue(true);
    }

    public void triggerReset() {
        resetTrigger.setValue(null);
    }

    public void triggerApply() {
        applyTrigger.setValue(true);
    }

    /**
     * These short-named methods only delegate, so both names lead to the same behaviour.
     */
    public void updateSearchBar(SearchBarDesign newSearchBarDesign) {
        updateSearchBarDesign(newSearchBarDesign);
    }

    public void updateBackground(BackgroundDesign newBackgroundDesign) {
        updateBackgroundDesign(newBackgroundDesign);
    }

    public void updateLogo(LogoDesign newLogoDesign) {
        updateLogoDesign(newLogoDesign);
    }

    public void reset() {
        resetDesigns();
    }

    public void refresh() {
        triggerRefresh();
    }

    /**
     * Makes the preview drop its cached resources (the apply trigger clears the WebView cache).
     */
    public void refreshPreview() {
        triggerApply();
    }
}
