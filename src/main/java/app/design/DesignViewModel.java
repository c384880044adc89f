package app.design;

import androidx.lifecycle.LiveData;

import app.core.AppEnvironment;
import app.settings2.BrowserSettings;
import app.settings2.ToggleFlags;
import b.i.n;
import b.i.u;

import app.design.style.BackgroundDesign;
import app.design.style.ColorDesign;
import app.design.style.FavoriteDesign;
import app.design.style.LogoDesign;
import app.design.style.SearchBarDesign;

/**
 * The five design objects are read from settings once, here. Each update copies the new value into
 * the held instance and writes that same instance back, so objects returned by the getters always
 * reflect the latest change.
 */
public class DesignViewModel extends u {
    /**
     * Observers subscribe to the LiveData fields; this class writes only through the matching
     * trigger fields.
     */
    public final n<Boolean> refreshTrigger = new n<>();
    public LiveData<Boolean> refresh = refreshTrigger;
    public final n<Void> resetTrigger = new n<>();
    public LiveData<Void> reset = resetTrigger;
    public final n<Boolean> applyTrigger = new n<>();
    public LiveData<Boolean> apply = applyTrigger;
    public final n<Boolean> dirtyTrigger = new n<>();
    public LiveData<Boolean> dirty = dirtyTrigger;
    public final FavoriteDesign favoriteDesign;
    public final LogoDesign logoDesign;
    public final SearchBarDesign searchBarDesign;
    public final BackgroundDesign backgroundDesign;
    public final ColorDesign colorDesign;
    public final BrowserSettings settings;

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
        settings.setAccountName(null);
        settings.setMargin(0);
        logoDesign.setLogo(193766400);
        settings.setFileStore(logoDesign);
        // favoriteDesign is written here before its value is reset, and again after setFavorite
        // below; that later write carries the reset value.
        settings.setFlagsBase(favoriteDesign);
        searchBarDesign.setSearchBar(2490468);
        settings.setEngineConfig(searchBarDesign);
        settings.setDisplayMode(null);
        // -1 is also what the background picker stores for a colour swatch of 0, so reset and "no
        // colour" use the same value.
        settings.setZoomLevel(-1);
        favoriteDesign.setFavorite(1638446);
        settings.setFlagsBase(favoriteDesign);

        backgroundDesign.setBackground(0);
        settings.setViewFlags(backgroundDesign);
        colorDesign.setColor(0);
        settings.setSyncResult(colorDesign);
        // Reset sets both flags, while single design updates set only F.
        ToggleFlags.getInstance().setToggleF(true).setToggleG(true);
        // All four triggers fire, with reset last, so every observer sees one event for a single
        // reset.
        applyTrigger.m(true);
        refreshTrigger.m(true);
        dirtyTrigger.m(true);
        triggerReset();
    }

    public ColorDesign getColorDesign() {
        return colorDesign;
    }

    /**
     * Pass notifyObserver false when the caller fires its own refresh afterwards, as the
     * background picker does, to avoid a second refresh.
     */
    public void updateColorDesign(ColorDesign newColorDesign, boolean notifyObserver) {
        colorDesign.setColor(newColorDesign.getColor());
        settings.setSyncResult(colorDesign);
        l.a.a_2.a("background design info: %s", backgroundDesign);
        ToggleFlags.getInstance().setToggleF(true);
        if (notifyObserver) {
            refreshTrigger.m(true);
        }
    }

    public BackgroundDesign getBackgroundDesign() {
        return backgroundDesign;
    }

    public void updateBackgroundDesign(BackgroundDesign newBackgroundDesign) {
        backgroundDesign.setBackground(newBackgroundDesign.getBackground());
        settings.setViewFlags(backgroundDesign);
        l.a.a_2.a("custom design info: %s", backgroundDesign);
        ToggleFlags.getInstance().setToggleF(true);
        refreshTrigger.m(true);
    }


    public FavoriteDesign getFavoriteDesign() {
        return favoriteDesign;
    }

    public void updateFavoriteDesign(FavoriteDesign newFavoriteDesign) {
        favoriteDesign.setFavorite(newFavoriteDesign.getFavorite());
        settings.setFlagsBase(favoriteDesign);
        l.a.a_2.a("favorite design info: %s", favoriteDesign);
        ToggleFlags.getInstance().setToggleF(true);
        refreshTrigger.m(true);
    }

    public LogoDesign getLogoDesign() {
        return logoDesign;
    }

    public void updateLogoDesign(LogoDesign newLogoDesign) {
        logoDesign.setLogo(newLogoDesign.getLogo());
        settings.setFileStore(logoDesign);
        l.a.a_2.a("logo design info: %s", logoDesign);
        ToggleFlags.getInstance().setToggleF(true);
        refreshTrigger.m(true);
    }

    public SearchBarDesign getSearchBarDesign() {
        return searchBarDesign;
    }

    public void updateSearchBarDesign(SearchBarDesign newSearchBarDesign) {
        searchBarDesign.setSearchBar(newSearchBarDesign.getSearchBar());
        settings.setEngineConfig(searchBarDesign);
        l.a.a_2.a("search bar design info: %s", searchBarDesign);
        ToggleFlags.getInstance().setToggleF(true);
        refreshTrigger.m(true);
    }

    public void triggerRefresh() {
        refreshTrigger.m(true);
    }

    public void triggerReset() {
        resetTrigger.m(null);
    }

    public void triggerApply() {
        applyTrigger.m(true);
    }
}
