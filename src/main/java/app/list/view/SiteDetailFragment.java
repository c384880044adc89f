/*
 * Edits the per-site rules for one domain, shown as a master switch, section headers and one row
 * per setting. onViewCreated takes the domain from the arguments, opens a SiteEditor on it from
 * the site store and calls refreshItems, which builds the rows with buildItems off the main thread
 * and applies them with showItems. Clicking a row opens a single-choice dialog whose handler
 * changes the editor and calls refreshItems again, so the list is rebuilt from the editor, not
 * from the store. Edits stay in the editor until onDestroy calls saveAndReturn, which puts or
 * removes the stored record and posts a "result" fragment result.
 */
package app.list.view;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;

import browser.centent.com.R;

import com.tuyafeng.support.widget.TYFActionBar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;

import lib.common.ui.adapter.FolderListAdapter;
import lib.support.ui.dialog.AlertDialogBuilder;
import kit.support.ui.item.HeaderItem;
import support.kit.ui.item.HeaderItemBinder;
import lib.common.ui.item.ItemDiffCallback;
import support.ui.kit.item.SwitchItem;
import support.ui.kit.item.SwitchItemBinder;
import lib.support.view.item.TextItem;
import lib.support.view.item.TextItemBinder;
import lib.support.ui.util.ArrayUtils;

import app.browser.data.search.engine.SearchEngine;
import app.settings2.BrowserSettings;
import app.settings2.FeatureFlags;
import app.browser.data.site.SiteEditor;
import app.browser.data.site.SiteRecord;
import app.browser.data.site.store.SiteStore;
import app.browser.env.AppEnvironment;
import app.ui.fragment.PlaceholderFragment;
import app.ui.lifecycle.LifecycleBinder;
import app.script.rules.ActionBarUtils;
import app.browser.base.util.UserAgentUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SiteDetailFragment extends PlaceholderFragment {
   /**
    * Key used both to open the editor and to find, put or remove the stored record in
    * saveAndReturn.
    */
   public String domain;
   /**
    * Working copy of the site's rules; the switch and dialog handlers change it, and it reaches
    * the store only in saveAndReturn.
    */
   public SiteEditor siteRule;
   public BrowserSettings settings;
   public FolderListAdapter adapter;
   public SiteStore store;

   /**
    * Returns only the argument bundle. The "domain" key must match the one
    * read in onViewCreated.
    */
   public static Bundle createArgs(String url) {
      Bundle extras = new Bundle();
      extras.putString("domain", url);
      return extras;
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      this.settings = AppEnvironment.getSettings();
      this.store = AppEnvironment.getSiteStore();
      this.recyclerView.setLayoutManager(new LinearLayoutManager(this.requireContext()));
      this.recyclerView.setItemAnimator(new DefaultItemAnimator());
      // Starts empty, so the first showItems diff inserts every row.
      this.adapter = new FolderListAdapter(Collections.emptyList());
      // Rows are bound by class: the master SwitchItem goes to onToggleClicked and each TextItem
      // to onItemClicked, which picks a dialog by the row id.
      this.adapter.register(SwitchItem.class, new SwitchItemBinder((itemView, position, item) -> {
         this.onToggleClicked(itemView, position, item);
      }));
      this.adapter.register(TextItem.class, new TextItemBinder((itemView, position, item) -> {
         this.onItemClicked(itemView, position, item);
      }));
      this.adapter.register(HeaderItem.class, new HeaderItemBinder());
      this.recyclerView.setAdapter(this.adapter);
      // Fallback used when there are no arguments or the bundle has no "domain" key.
      String url = "www.google.com";
      if (this.getArguments() != null) {
         url = this.getArguments().getString("domain", "www.google.com");
      }

      this.domain = url;
      // Must be set before refreshItems, since loadItems builds the rows from this editor.
      this.siteRule = this.store.edit(this.domain);
      this.refreshItems();
   }

   /**
    * Builds the rows from a record, resolving each unset per-site value against the global
    * FeatureFlags and wrapping inherited values with formatDomainLabel. Row ids are the ones
    * onItemClicked dispatches on: 2 engine, 3 microphone, 4 location, 6 images, 5 camera, 8
    * sensors, 11 third-party cookie mode, 12 ads mode, 7 popups, 9 cookie mode, 10 autoplay. Every
    * text row gets !aEnabled as its last argument, so that flag follows the master switch. When
    * called through refreshItems it runs on the io scheduler.
    */
   public final List<Object> buildItems(SiteRecord siteRec, String url) {
      FeatureFlags flags = this.settings.getExtendedFlags();
      List<Object> items = new ArrayList();
      boolean aEnabled = siteRec.isEnabled();
      SwitchItem summary = new SwitchItem(1, this.getString(R.string.gc, url), aEnabled);
      items.add(summary);
      HeaderItem sTitle = new HeaderItem(this.getString(R.string.cv));
      items.add(sTitle);
      List<SearchEngine> engineList = UserAgentUtils.getBuiltIn(this.requireContext());
      // Adds the site's custom engine under id -999 so it can be matched like a built-in one; its
      // title is the site's search URL.
      engineList.add(SearchEngine.create(-999, siteRec.getSearchUrl(null), null));
      // -1000 means the site follows the global default engine
      int engineDef = siteRec.getSearchEngineId() == -1000 ? this.settings.getUserAgentId() : siteRec.getSearchEngineId();
      // Stays null when no engine in the list has the resolved id, and that null is passed to the
      // row as its value.
      String engine = null;
      Iterator engineIterator = engineList.iterator();

      while(engineIterator.hasNext()) {
         SearchEngine sEng = (SearchEngine)engineIterator.next();
         if (sEng.getId() == engineDef) {
            engine = sEng.getTitle();
            break;
         }
      }

      // Only an inherited engine is wrapped; e.g. a site id of -1000 with a global id matching a
      // built-in engine shows that engine's title inside R.string.ec.
      if (siteRec.getSearchEngineId() == -1000 && engine != null) {
         engine = this.formatDomainLabel(engine);
      }

      TextItem engineTxt = new TextItem(2, this.getString(R.string.b8), engine, !aEnabled);
      items.add(engineTxt);
      // The second formatAskMode argument is true when the site has no microphone setting, which
      // wraps the value taken from the global flag.
      TextItem micTxt = new TextItem(3, this.getString(R.string.site_microphone), this.formatAskMode(siteRec.isMicrophoneAllowed(flags.isMicrophoneAllowed()), !siteRec.hasMicrophoneSetting()), !aEnabled);
      items.add(micTxt);
      String cookieTxt;
      // The location text reuses cookieTxt as scratch; with no site setting it shows the global
      // default, replaced by R.string.il when the global location restriction is on, and is
      // wrapped in both cases.
      if (siteRec.hasLocationSetting()) {
         cookieTxt = this.formatEnabled(siteRec.isLocationEnabled(false), false);
      } else {
         cookieTxt = this.formatEnabled(flags.isAllowedByDefault(), false);
         cookieTxt = this.formatDomainLabel(flags.isLocationRestricted() ? this.getString(R.string.il) : cookieTxt);
      }

      TextItem locTxt = new TextItem(4, this.getString(R.string.ig), cookieTxt, !aEnabled);
      items.add(locTxt);
      TextItem imgTxt = new TextItem(6, this.getString(R.string.j7), this.formatEnabled(siteRec.isImagesEnabled(flags.isImagesEnabled()), !siteRec.hasImagesSetting()), !aEnabled);
      items.add(imgTxt);
      HeaderItem hTitle = new HeaderItem(this.getString(R.string.cu));
      items.add(hTitle);
      TextItem camTxt = new TextItem(5, this.getString(R.string.site_camera), this.formatAskMode(siteRec.isCameraAllowed(flags.isCameraAllowed()), !siteRec.hasCameraSetting()), !aEnabled);
      items.add(camTxt);
      TextItem senTxt = new TextItem(8, this.getString(R.string.site_sensors), this.formatAskMode(siteRec.isSensorAllowed(flags.isSensorAllowed()), !siteRec.hasSensorSetting()), !aEnabled);
      items.add(senTxt);
      HeaderItem hPrivacy = new HeaderItem(this.getString(R.string.cw));
      items.add(hPrivacy);
      // Modes 1 to 3 show formatEnabled(true), formatEnabled(false) and R.string.c1; mode 0 takes
      // 3 or 2 from the global strict flag. Example: mode 0 with the strict flag off gives 2, so
      // the row shows the wrapped formatEnabled(false) text.
      int cookieMode = siteRec.getThirdPartyCookieMode();
      if (cookieMode == 0) {
         cookieMode = flags.isStrictThirdPartyCookies() ? 3 : 2;
         cookieTxt = this.formatEnabled(cookieMode != 2, false);
         cookieTxt = this.formatDomainLabel(cookieMode == 3 ? this.getString(R.string.c1) : cookieTxt);
      } else {
         cookieTxt = cookieMode == 3 ? this.getString(R.string.c1) : this.formatEnabled(cookieMode == 1, false);
      }

      TextItem cookTitle = new TextItem(11, this.getString(R.string.kj), cookieTxt, !aEnabled);
      items.add(cookTitle);
      // Resolved like the third-party cookie mode, with the global strict ad blocking flag
      // choosing 3 or 2 when the site mode is 0.
      int adsMode = siteRec.getAdsMode();
      if (adsMode == 0) {
         adsMode = flags.isStrictAdBlocking() ? 3 : 2;
         cookieTxt = this.formatEnabled(adsMode != 2, false);
         cookieTxt = this.formatDomainLabel(adsMode == 3 ? this.getString(R.string.c1) : cookieTxt);
      } else {
         cookieTxt = adsMode == 3 ? this.getString(R.string.c1) : this.formatEnabled(adsMode == 1, false);
      }

      TextItem adsTitle = new TextItem(12, this.getString(R.string.cl), cookieTxt, !aEnabled);
      items.add(adsTitle);
      int winMode = siteRec.getPopupMode();
      if (winMode == 0) {
         // Unlike the two modes above, the inherited popup mode is the global value as is, so any
         // global value other than 2 or 3 shows formatEnabled(true).
         winMode = flags.getPopupMode();
         cookieTxt = this.formatEnabled(winMode != 2, false);
         cookieTxt = this.formatDomainLabel(winMode == 3 ? this.getString(R.string.c1) : cookieTxt);
      } else {
         cookieTxt = winMode == 3 ? this.getString(R.string.c1) : this.formatEnabled(winMode == 1, false);
      }

      TextItem winTitle = new TextItem(7, this.getString(R.string.d7), cookieTxt, !aEnabled);
      items.add(winTitle);
      // cookieInherited is true when the site's cookie mode is 0, meaning it inherits the global mode.
      boolean cookieInherited = siteRec.getCookieMode() == 0;
      // The text is built in three steps: on or off from whether the mode is 2, replaced by
      // R.string.c1 for mode 3, then wrapped when inherited; e.g. a site mode of 3 shows plain
      // R.string.c1.
      int dataMode = cookieInherited ? flags.getCookieMode() : siteRec.getCookieMode();
      cookieTxt = this.formatEnabled(dataMode != 2, false);
      cookieTxt = dataMode == 3 ? this.getString(R.string.c1) : cookieTxt;
      cookieTxt = cookieInherited ? this.formatDomainLabel(cookieTxt) : cookieTxt;
      TextItem dataTitle = new TextItem(9, this.getString(R.string.ld), cookieTxt, !aEnabled);
      items.add(dataTitle);
      boolean autoplayInherited = !siteRec.hasAutoplaySetting();
      // Starts from R.string.me and changes to formatEnabled(true) only when the site value, which
      // falls back to the global autoplay flag, allows autoplay.
      cookieTxt = this.getString(R.string.me);
      if (siteRec.isAutoplayAllowed(flags.isAutoplayAllowed())) {
         cookieTxt = this.formatEnabled(true, false);
      }

      cookieTxt = autoplayInherited ? this.formatDomainLabel(cookieTxt) : cookieTxt;
      TextItem autoplayTitle = new TextItem(10, this.getString(R.string.m_), cookieTxt, !aEnabled);
      items.add(autoplayTitle);
      return items;
   }

   /**
    * The diff is computed against the adapter's current list before setItems replaces it, and
    * dispatched afterwards so the row changes are reported against the new list.
    */
   public final void showItems(List<Object> items) {
      DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ItemDiffCallback(this.adapter.getItems(), items));
      this.adapter.setItems(items);
      diffResult.dispatchUpdatesTo(this.adapter);
   }

   /**
    * Compares the editor with the stored record and writes only on a change. With no stored
    * record, an empty editor posts an empty result and a non-empty one is put. With a stored
    * record, an equal editor posts an empty result, and a different one is removed if empty or put
    * otherwise. Both changed paths add "changed" = true to the bundle sent under the "result" key.
    */
   public final void saveAndReturn() {
      Bundle result = new Bundle();
      SiteRecord origRec = this.store.findRecord(this.domain, true);
      if ((origRec != null || this.siteRule.isEmpty()) && (origRec == null || origRec.equals(this.siteRule))) {
         this.getParentFragmentManager().setFragmentResult("result", result);
      } else {
         result.putBoolean("changed", true);
         if (this.siteRule.isEmpty()) {
            this.store.remove(this.domain);
         } else {
            this.store.put(this.domain, this.siteRule);
         }

         this.getParentFragmentManager().setFragmentResult("result", result);
      }
   }

   /**
    * Builds the rows with loadItems on the io scheduler and hands them to showItems on the main
    * thread; the subscription is bound to the view lifecycle owner through LifecycleBinder and
    * errors go to Timber. getViewLifecycleOwner requires an existing view, so this must run only
    * between onViewCreated and the view's destruction.
    */
   public final void refreshItems() {
      Single.fromCallable(this::loadItems).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).to(LifecycleBinder.bind(this.getViewLifecycleOwner())).subscribe(this::showItems, timber.log.Timber::e);
   }

   private List<Object> loadItems() {
      return this.buildItems(this.siteRule, this.domain);
   }

   /**
    * Ignores a result with no inputs; otherwise stores the trimmed first input as the search URL
    * and selects id -999, so the engine row then shows that URL as its title.
    */
   private void onDomainEntered(View view, AlertDialogBuilder.Result input) {
      if (!ArrayUtils.isShorterThan(input.inputs, 1)) {
         this.siteRule.setSearchUrl(input.inputs[0].trim());
         this.siteRule.setSearchEngineId(-999);
         this.refreshItems();
      }

   }

   /**
    * Index 0 clears the site value so it is inherited; 1 enables and 2 disables, the order of
    * showLocationDialog's choices.
    */
   private void onLocationChosen(AdapterView adapterView, View view, int i, long id) {
      if (i == 0) {
         this.siteRule.clearLocation();
      } else {
         this.siteRule.setLocationEnabled(i != 2);
      }

      this.refreshItems();
   }

   /**
    * Same index order as the location handler: 0 clears, 1 allows, 2 denies.
    */
   private void onMicrophoneChosen(AdapterView adapterView, View view, int i, long id) {
      if (i == 0) {
         this.siteRule.clearMicrophone();
      } else {
         this.siteRule.setMicrophoneAllowed(i == 1);
      }

      this.refreshItems();
   }

   /**
    * The checked index uses the same 0 inherited, 1 on, 2 off order the handler reads; the first
    * choice previews the global default, with R.string.il in its place when location is
    * restricted.
    */
   public final void showLocationDialog() {
      int checked = 0;
      if (this.siteRule.hasLocationSetting()) {
         checked = this.siteRule.isLocationEnabled(false) ? 1 : 2;
      }

      FeatureFlags flags = this.settings.getExtendedFlags();
      String locLabel = this.formatEnabled(flags.isAllowedByDefault(), false);
      if (flags.isLocationRestricted()) {
         locLabel = this.getString(R.string.il);
      }

      AlertDialogBuilder loc = AlertDialogBuilder.with(this.requireContext()).setTitle(R.string.ig).setSingleChoiceItems(new String[]{this.formatDomainLabel(locLabel), this.formatAllowed(true, false), this.formatAllowed(false, false)}, checked, (adapterView, view, i, id) -> {
         this.onLocationChosen(adapterView, view, i, id);
      });
      loc.setPositiveButton(android.R.string.ok, null).show();
   }

   /**
    * Laid out like the location dialog; the first entry is the global microphone value passed with
    * domainLabel true, so formatAskMode wraps it.
    */
   public final void showMicrophoneDialog() {
      int checked = 0;
      if (this.siteRule.hasMicrophoneSetting()) {
         checked = this.siteRule.isMicrophoneAllowed(false) ? 1 : 2;
      }

      AlertDialogBuilder mic = AlertDialogBuilder.with(this.requireContext()).setTitle(R.string.site_microphone).setSingleChoiceItems(new String[]{this.formatAskMode(this.settings.getExtendedFlags().isMicrophoneAllowed(), true), this.formatAskMode(true, false), this.formatAskMode(false, false)}, checked, (adapterView, view, i, id) -> {
         this.onMicrophoneChosen(adapterView, view, i, id);
      });
      mic.setPositiveButton(android.R.string.ok, null).show();
   }

   /**
    * Puts the label into the R.string.ec format; each inherited value this fragment shows goes
    * through here.
    */
   public final String formatDomainLabel(String label) {
      return this.getString(R.string.ec, label);
   }

   /**
    * With domainLabel true it formats the plain value and wraps it; e.g. formatEnabled(true, true)
    * gives R.string.bu inside R.string.ec.
    */
   public final String formatEnabled(boolean on, boolean domainLabel) {
      return domainLabel ? this.formatDomainLabel(this.formatEnabled(on, false)) : this.getString(on ? R.string.bu : R.string.ce);
   }

   /**
    * With domainLabel false it picks R.string.bo or R.string.c9; with true it wraps
    * formatEnabled's text instead.
    */
   public final String formatAllowed(boolean on, boolean domainLabel) {
      return domainLabel ? this.formatDomainLabel(this.formatEnabled(on, false)) : this.getString(on ? R.string.bo : R.string.c9);
   }

   public final String formatAskMode(boolean on, boolean domainLabel) {
      return domainLabel ? this.formatDomainLabel(this.formatAskMode(on, false)) : this.getString(on ? R.string.la : R.string.l8);
   }

   /**
    * The choice index equals the stored mode, because showCookiesDialog lists the inherited entry,
    * formatAllowed(true), formatAllowed(false) and R.string.c1 in mode order; e.g. index 2 stores
    * mode 2.
    */
   private void onCookiesChosen(AdapterView adapterView, View view, int i, long id) {
      if (i == 0) {
         this.siteRule.setCookieMode(0);
      } else if (i == 3) {
         this.siteRule.setCookieMode(3);
      } else {
         this.siteRule.setCookieMode(i == 2 ? 2 : 1);
      }

      this.refreshItems();
   }

   /**
    * The first entry previews the global cookie mode with the same 2 and 3 rules buildItems uses,
    * and the site's mode is used directly as the checked index, so stored modes must stay within 0
    * to 3.
    */
   public final void showCookiesDialog() {
      int mode = this.settings.getExtendedFlags().getCookieMode();
      String modeStr = this.formatEnabled(mode != 2, false);
      String label = modeStr;
      if (mode == 3) {
         label = this.getString(R.string.c1);
      }

      modeStr = label;
      AlertDialogBuilder builder = AlertDialogBuilder.with(this.requireContext()).setTitle(R.string.ld).setSingleChoiceItems(new String[]{this.formatDomainLabel(modeStr), this.formatAllowed(true, false), this.formatAllowed(false, false), this.getString(R.string.c1)}, this.siteRule.getCookieMode(), (adapterView, view, i, id) -> {
         this.onCookiesChosen(adapterView, view, i, id);
      });
      builder.setPositiveButton(android.R.string.ok, null).show();
   }

   /**
    * Checked index 0 means the site has no camera setting; otherwise 1 or 2 from the site value
    * read with false as its default.
    */
   public final void showCameraDialog() {
      int checked = 0;
      if (this.siteRule.hasCameraSetting()) {
         checked = this.siteRule.isCameraAllowed(false) ? 1 : 2;
      }

      AlertDialogBuilder cam = AlertDialogBuilder.with(this.requireContext()).setTitle(R.string.site_camera).setSingleChoiceItems(new String[]{this.formatAskMode(this.settings.getExtendedFlags().isCameraAllowed(), true), this.formatAskMode(true, false), this.formatAskMode(false, false)}, checked, (adapterView, view, i, id) -> {
         this.onCameraChosen(adapterView, view, i, id);
      });
      cam.setPositiveButton(android.R.string.ok, null).show();
   }

   /**
    * Any index other than 0 or 1 stores a denial.
    */
   private void onCameraChosen(AdapterView adapterView, View view, int i, long id) {
      if (i == 0) {
         this.siteRule.clearCamera();
      } else {
         this.siteRule.setCameraAllowed(i == 1);
      }

      this.refreshItems();
   }

   public final void showSensorDialog() {
      int checked = 0;
      if (this.siteRule.hasSensorSetting()) {
         checked = this.siteRule.isSensorAllowed(false) ? 1 : 2;
      }

      AlertDialogBuilder sensor = AlertDialogBuilder.with(this.requireContext()).setTitle(R.string.site_sensors).setSingleChoiceItems(new String[]{this.formatAskMode(this.settings.getExtendedFlags().isSensorAllowed(), true), this.formatAskMode(true, false), this.formatAskMode(false, false)}, checked, (adapterView, view, i, id) -> {
         this.onSensorChosen(adapterView, view, i, id);
      });
      sensor.setPositiveButton(android.R.string.ok, null).show();
   }

   /**
    * Builds a choice list of the inherited entry (id -1000, titled with the wrapped name of the
    * global engine), the built-in engines and the custom entry (id -999), then checks the entry
    * whose id equals the site's engine id, defaulting to index 0. With three built-in engines the
    * list has five entries, and a site with id -999 checks index 4. The dialog has no OK button;
    * onSearchEngineChosen acts on the click itself.
    */
   public final void showSearchEngineDialog() {
      List<SearchEngine> engineList = UserAgentUtils.getBuiltIn(this.requireContext());
      int sEngine = this.settings.getUserAgentId();
      // Stays empty when no built-in engine has the global id, which leaves the wrapper around an
      // empty name.
      String engineName = "";
      Iterator engineIterator = engineList.iterator();

      while(engineIterator.hasNext()) {
         SearchEngine engineModel = (SearchEngine)engineIterator.next();
         if (engineModel.getId() == sEngine) {
            engineName = engineModel.getTitle();
            break;
         }
      }

      String defaultLabel = this.formatDomainLabel(engineName);
      engineList.add(0, SearchEngine.create(-1000, defaultLabel, null));
      engineList.add(SearchEngine.create(-999, this.getString(R.string.bc), this.siteRule.getSearchUrl(null)));
      String[] engineItems = new String[engineList.size()];
      int checked = 0;

      for(int i = 0; i < engineItems.length; ++i) {
         engineItems[i] = ((SearchEngine)engineList.get(i)).getTitle();
         if (((SearchEngine)engineList.get(i)).getId() == this.siteRule.getSearchEngineId()) {
            checked = i;
         }
      }

      // The same engineList goes to the handler, so the clicked index is looked up in this list,
      // prepended entry included.
      AlertDialogBuilder builder = AlertDialogBuilder.with(this.requireContext()).setTitle(R.string.b8).setSingleChoiceItems(engineItems, checked, (adapterView, view, i, id) -> {
         this.onSearchEngineChosen(engineList, adapterView, view, i, id);
      });
      builder.show();
   }

   /**
    * The preview has only the strict flag to go on, so the inherited entry shows either
    * R.string.c1 or the formatEnabled(false) text; the site's ads mode is the checked index.
    */
   public final void showAdsDialog() {
      int mode = this.settings.getExtendedFlags().isStrictAdBlocking() ? 3 : 2;
      String modeStr = this.formatEnabled(mode != 2, false);
      String label = modeStr;
      if (mode == 3) {
         label = this.getString(R.string.c1);
      }

      modeStr = label;
      AlertDialogBuilder builder = AlertDialogBuilder.with(this.requireContext()).setTitle(R.string.cl).setSingleChoiceItems(new String[]{this.formatDomainLabel(modeStr), this.formatAllowed(true, false), this.formatAllowed(false, false), this.getString(R.string.c1)}, this.siteRule.getAdsMode(), (adapterView, view, i, id) -> {
         this.onAdsChosen(adapterView, view, i, id);
      });
      builder.setPositiveButton(android.R.string.ok, null).show();
   }

   /**
    * Prefilled with the site's current search URL; only OK reaches onDomainEntered, so Cancel
    * leaves the engine id unchanged.
    */
   public final void showDomainEditDialog() {
      String text = this.siteRule.getSearchUrl(null);
      AlertDialogBuilder builder = AlertDialogBuilder.with(this.requireContext()).setTitle(R.string.bc).setCancelable(false).addInput(text, this.getString(R.string.b8), 3).setPositiveButton(android.R.string.ok, (view, it) -> {
         this.onDomainEntered(view, it);
      });
      builder.setNegativeButton(android.R.string.cancel, null).show();
   }

   private void onImagesChosen(AdapterView adapterView, View view, int i, long id) {
      if (i == 0) {
         this.siteRule.clearImages();
      } else {
         this.siteRule.setImagesEnabled(i == 1);
      }

      this.refreshItems();
   }

   /**
    * The inherited entry is formatAllowed with domainLabel true, which wraps formatEnabled's
    * wording for the global images flag.
    */
   public final void showImagesDialog() {
      int checked = 0;
      if (this.siteRule.hasImagesSetting()) {
         checked = this.siteRule.isImagesEnabled(false) ? 1 : 2;
      }

      AlertDialogBuilder images = AlertDialogBuilder.with(this.requireContext()).setTitle(R.string.j7).setSingleChoiceItems(new String[]{this.formatAllowed(this.settings.getExtendedFlags().isImagesEnabled(), true), this.formatAllowed(true, false), this.formatAllowed(false, false)}, checked, (adapterView, view, i, id) -> {
         this.onImagesChosen(adapterView, view, i, id);
      });
      images.setPositiveButton(android.R.string.ok, null).show();
   }

   /**
    * Same index-to-mode mapping as onCookiesChosen, applied to the third-party cookie mode.
    */
   private void onThirdPartyCookieChosen(AdapterView adapterView, View view, int i, long id) {
      if (i == 0) {
         this.siteRule.setThirdPartyCookieMode(0);
      } else if (i == 3) {
         this.siteRule.setThirdPartyCookieMode(3);
      } else {
         this.siteRule.setThirdPartyCookieMode(i == 2 ? 2 : 1);
      }

      this.refreshItems();
   }

   /**
    * Reads the switch state from before the click and stores its inverse; the item itself is not
    * changed, the list rebuilt by refreshItems carries the new state. Only id 1, the master
    * switch, is handled.
    */
   public final void onToggleClicked(View itemView, int position, SwitchItem item) {
      if (item.getId() == 1) {
         this.siteRule.setEnabled(!item.isChecked());
         this.refreshItems();
      }

   }

   /**
    * Same index-to-mode mapping as onCookiesChosen, applied to the popup mode.
    */
   private void onPopupChosen(AdapterView adapterView, View view, int i, long id) {
      if (i == 0) {
         this.siteRule.setPopupMode(0);
      } else if (i == 3) {
         this.siteRule.setPopupMode(3);
      } else {
         this.siteRule.setPopupMode(i == 2 ? 2 : 1);
      }

      this.refreshItems();
   }

   /**
    * Row ids match those set in buildItems; an id with no case does nothing.
    */
   public final void onItemClicked(View itemView, int position, TextItem item) {
      switch (item.getId()) {
         case 2:
            this.showSearchEngineDialog();
            break;
         case 3:
            this.showMicrophoneDialog();
            break;
         case 4:
            this.showLocationDialog();
            break;
         case 5:
            this.showCameraDialog();
            break;
         case 6:
            this.showImagesDialog();
            break;
         case 7:
            this.showPopupDialog();
            break;
         case 8:
            this.showSensorDialog();
            break;
         case 9:
            this.showCookiesDialog();
            break;
         case 10:
            this.showAutoplayDialog();
            break;
         case 11:
            this.showThirdPartyCookieDialog();
            break;
         case 12:
            this.showAdsDialog();
      }

   }

   private void onSensorChosen(AdapterView adapterView, View view, int i, long id) {
      if (i == 0) {
         this.siteRule.clearSensor();
      } else {
         this.siteRule.setSensorAllowed(i == 1);
      }

      this.refreshItems();
   }

   /**
    * Saves the editor and posts the result before the superclass teardown runs.
    */
   @Override
   public void onDestroy() {
      this.saveAndReturn();
      super.onDestroy();
   }

   /**
    * Same index-to-mode mapping as onCookiesChosen, applied to the ads mode.
    */
   private void onAdsChosen(AdapterView adapterView, View view, int i, long id) {
      if (i == 0) {
         this.siteRule.setAdsMode(0);
      } else if (i == 3) {
         this.siteRule.setAdsMode(3);
      } else {
         this.siteRule.setAdsMode(i == 2 ? 2 : 1);
      }

      this.refreshItems();
   }

   /**
    * The custom entry only opens the URL editor and changes nothing until that input is confirmed;
    * picking the engine already selected skips the refresh; any other pick stores the entry's id,
    * -1000 included.
    */
   private void onSearchEngineChosen(List<SearchEngine> engineList, AdapterView adapterView, View view, int i, long id) {
      SearchEngine engine = (SearchEngine)engineList.get(i);
      // -999 is the custom search URL entry, -1000 follows the global default
      if (engine.getId() == -999) {
         this.showDomainEditDialog();
      } else if (engine.getId() != this.siteRule.getSearchEngineId()) {
         if (engine.getId() == -1000) {
            this.siteRule.setSearchEngineId(-1000);
         } else {
            this.siteRule.setSearchEngineId(engine.getId());
         }

         this.refreshItems();
      }
   }

   /**
    * Preview and checked index follow the showAdsDialog pattern, using the strict third-party
    * cookie flag and the site's third-party cookie mode.
    */
   public final void showThirdPartyCookieDialog() {
      int mode = this.settings.getExtendedFlags().isStrictThirdPartyCookies() ? 3 : 2;
      String modeStr = this.formatEnabled(mode != 2, false);
      String label = modeStr;
      if (mode == 3) {
         label = this.getString(R.string.c1);
      }

      modeStr = label;
      AlertDialogBuilder builder = AlertDialogBuilder.with(this.requireContext()).setTitle(R.string.kj).setSingleChoiceItems(new String[]{this.formatDomainLabel(modeStr), this.formatAllowed(true, false), this.formatAllowed(false, false), this.getString(R.string.c1)}, this.siteRule.getThirdPartyCookieMode(), (adapterView, view, i, id) -> {
         this.onThirdPartyCookieChosen(adapterView, view, i, id);
      });
      builder.setPositiveButton(android.R.string.ok, null).show();
   }

   /**
    * Opened from the action bar item; confirming calls onDomainAdded, which resets the editor.
    */
   private void showDomainMenu(View view) {
      AlertDialogBuilder builder = AlertDialogBuilder.with(this.requireContext()).setTitle(R.string.su).setMessage(this.getString(R.string.kf, this.domain)).setPositiveButton(R.string.ah, (itemView, it) -> {
         this.onDomainAdded(itemView, it);
      });
      builder.setNegativeButton(android.R.string.cancel, null).show();
   }

   public final void showPopupDialog() {
      // Unlike the ads and third-party previews, the global popup mode is read as is, as
      // buildItems does.
      int mode = this.settings.getExtendedFlags().getPopupMode();
      String modeStr = this.formatEnabled(mode != 2, false);
      String label = modeStr;
      if (mode == 3) {
         label = this.getString(R.string.c1);
      }

      modeStr = label;
      AlertDialogBuilder builder = AlertDialogBuilder.with(this.requireContext()).setTitle(R.string.d7).setSingleChoiceItems(new String[]{this.formatDomainLabel(modeStr), this.formatAllowed(true, false), this.formatAllowed(false, false), this.getString(R.string.c1)}, this.siteRule.getPopupMode(), (adapterView, view, i, id) -> {
         this.onPopupChosen(adapterView, view, i, id);
      });
      builder.setPositiveButton(android.R.string.ok, null).show();
   }

   /**
    * Resets the whole editor; if that leaves it empty, saveAndReturn later removes the stored
    * record for the domain.
    */
   private void onDomainAdded(View view, AlertDialogBuilder.Result input) {
      this.siteRule.reset();
      this.refreshItems();
   }

   private void onAutoplayChosen(AdapterView adapterView, View view, int i, long id) {
      if (i == 0) {
         this.siteRule.clearAutoplay();
      } else {
         this.siteRule.setAutoplayAllowed(i == 1);
      }

      this.refreshItems();
   }

   /**
    * The checked index reads the site value with true as its default; the entries are the wrapped
    * global value, formatEnabled(true) and R.string.me, matching onAutoplayChosen's 0 clear, 1
    * allow, 2 deny.
    */
   public final void showAutoplayDialog() {
      int checked = 0;
      if (this.siteRule.hasAutoplaySetting()) {
         checked = this.siteRule.isAutoplayAllowed(true) ? 1 : 2;
      }

      String allowStr = this.getString(R.string.me);
      if (this.settings.getExtendedFlags().isAutoplayAllowed()) {
         allowStr = this.formatEnabled(true, false);
      }

      AlertDialogBuilder sensor = AlertDialogBuilder.with(this.requireContext()).setTitle(R.string.m_).setSingleChoiceItems(new String[]{this.formatDomainLabel(allowStr), this.formatEnabled(true, false), this.getString(R.string.me)}, checked, (adapterView, view, i, id) -> {
         this.onAutoplayChosen(adapterView, view, i, id);
      });
      sensor.setPositiveButton(android.R.string.ok, null).show();
   }

   @Override
   public void onActionBarCreated(TYFActionBar actionBar) {
      super.onActionBarCreated(actionBar);
      ActionBarUtils.setTitleRes(actionBar, R.string.or);
      // The menu item's click passes the clicked view to showDomainMenu.
      actionBar.addMenuItem(new TYFActionBar.MenuItem(0, 0, null, this.getString(R.string.ah)), (it) -> {
         this.showDomainMenu(it);
      });
   }
}
