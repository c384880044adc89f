package app.address;

import app.settings2.BrowserSettings;
import app.browser.data.history.HistoryController;

public final class UrlInputFragmentHelper {

	/**
	 * Puts the dependency straight into the field; onCreate reads it after injection.
	 */
	public static void setDataManager(UrlInputFragment instance, BrowserSettings settings) {
		instance.dataManager = settings;
	}

	public static void setHistoryController(UrlInputFragment instance, HistoryController controller) {
		instance.historyController = controller;
	}
}
