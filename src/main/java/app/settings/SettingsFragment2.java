/*
 * Builds and runs a browser settings screen. onViewCreated fills a SettingsAdapter with items
 * keyed by numeric id, and onItemClick sends each id either to another screen or to a dialog. The
 * dialog's callback writes the choice to prefs, updates the item's subtitle and refreshes that
 * adapter row. Bookmark export and import, settings backup and restore run off the main thread
 * through RxJava Single, with a shared progressDialog shown before each job and dismissed in its
 * result handler. File targets come from activity-result launchers, or from a Downloads-folder
 * path that may first ask for storage permission and parks the work in pendingAction.
 */
package app.settings;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import browser.centent.com.R;

import com.tuyafeng.support.widget.TYFActionBar;

import lib.toolkit.data.DataSource;
import lib.base.ui.contract.CreateDocumentContract;
import lib.support.ui.contract.OpenTreeContract;
import lib.support.ui.dialog.AlertDialogBuilder;
import core.ui.settings.SettingsAdapter;
import core.ui.settings.SettingsItem;
import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.DimenUtils;
import lib.support.ui.util.FragmentUtils;
import support.base.ui.utils.ResourceUtils;
import lib.support.ui.util.ToastUtils;
import lib.common.ui.builder.ViewBuilder;
import support.kit.ui.view.ItemPicker;

import lib.common.model.text.Crypto;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import app.core.useragent.UserAgents;
import app.list.view.SettingsFragment;
import app.filters.AdblockSettingsFragment;
import app.player.AppServices;
import browser.menu.MenuEditFragment;
import app.ui.fragment.PlaceholderFragment;
import app.core.common.util.BookmarkIO;
import app.script.rules.IntentUtils;
import app.script.rules.ActionBarUtils;
import app.core.common.util.SearchProfiles;
import app.script.rules.FileUtils;
import app.script.rules.PathUtils;
import app.script.rules.ShareUtils;
import app.core.common.util.LabelUtils;
import app.script.rules.TimestampUtils;
import app.script.rules.KeyboardUtils;
import app.script.rules.SearchEngines;
import app.settings2.BrowserSettings;
import app.settings2.ToggleFlags;
import app.settings2.ViewFlags;
import app.core.common.constants.Charsets;
import app.ui.lifecycle.LifecycleBinder;
import app.browser.ui.util.TextSizeUtils;
import app.core.model.backup.BackupManager;
import app.core.model.importer.SettingsImporter;
import app.browser.data.bookmark.Bookmark;
import app.browser.data.bookmark.BookmarkFolder;
import app.data.bookmark.BookmarkRepository;
import app.browser.data.search.engine.SearchEngine;
import app.browser.env.AppEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class SettingsFragment2 extends PlaceholderFragment implements SettingsAdapter.ItemListener {

    // Result codes of restoreFromUri, shown by onRestoreResult
    private static final int RESTORE_STATUS_SUCCESS = 0;
    private static final int RESTORE_STATUS_FAILED = 1;
    private static final int RESTORE_STATUS_INVALID_INPUT = 2;
    /**
     * Returned when the picked document exceeds the size limit in restoreFromUri; onRestoreResult
     * gives it its own message, while FAILED and INVALID_INPUT share one.
     */
    private static final int RESTORE_STATUS_FILE_TOO_LARGE = 3;

    /**
     * Shared by every background job: showProgressDialog reuses it while set, and
     * dismissProgressDialog nulls it, so a new instance is built only after the previous one was
     * dismissed.
     */
    public AlertDialogBuilder progressDialog = null;
    /**
     * Search engine list loaded in onViewCreated; selectedProfileIndex indexes into it, and
     * showProfileDialog builds its labels from it in the same order.
     */
    public List<SearchEngine> profiles;
    /**
     * Two parallel rows from UserAgents.loadEntries: row 0 holds values matched against the
     * current user agent, row 1 the labels shown in the dialog and subtitle; themeIndex indexes
     * both. The empty initial array is replaced by loadThemeEntries before onViewCreated reads it.
     */
    public String[][] themeEntries = new String[0][0];
    public int themeIndex = 0;
    /**
     * After loadBrowserEntries, entry 0 is the ("", default label) pair and the rest are (package
     * name, app label) pairs of enabled activities; browserIndex points into it.
     */
    public final List<Pair<String, String>> browserEntries = new ArrayList<>();
    public int browserIndex = 0;
    public BrowserSettings prefs;
    public BookmarkRepository bookmarkStore;
    public DataSource dataSource;
    /**
     * Today's stamp from TimestampUtils, set in onViewCreated and appended to export file names.
     */
    public String dateStamp = "";
    public SettingsAdapter settingsAdapter;
    /**
     * Accent picker cached across showAccentDialog calls so it is built once; later calls detach
     * it from its previous dialog before reuse.
     */
    public ItemPicker colorPalette = null;
    /**
     * -1 means no search engine matched prefs.getSearchEngineId(); onViewCreated then leaves item
     * 11's subtitle empty and showProfileDialog passes it as the checked index.
     */
    public int selectedProfileIndex = -1;
    /**
     * Created lazily by getBackupManager and shared by backup and restore.
     */
    public BackupManager backupManager = null;
    /**
     * Level handed to createZip and writeBackupTo in zipBackupToUri; onItemClick case 22 sets it
     * right before exportZip.
     */
    public int compressionLevel = 0;

    /**
     * Tree picker result for the download folder; a cancelled pick gives null, which
     * onFolderPicked ignores.
     */
    public final ActivityResultLauncher<Uri> openDocumentLauncher = registerForActivityResult(new OpenTreeContract(), uri -> {
        onFolderPicked(uri);
    });

    /**
     * Used when no create-document activity could be launched; goes through the permission check
     * in requestHtmlExport.
     */
    private void startHtmlExport(String fileName) {
        requestHtmlExport(fileName);
    }

    /**
     * Work waiting on the storage permission answer. requestHtmlExport and requestZipExport set
     * it, and onPermissionResult runs and clears it on grant. On denial it stays set and the app
     * settings page opens instead. Each new request overwrites the previous one.
     */
    public Runnable pendingAction = null;

    /**
     * Runtime permission answer, passed on as a Boolean to onPermissionResult.
     */
    public final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        onPermissionResult(isGranted);
    });

    /**
     * Called from the item 15 single-choice dialog with the picked index. Besides storing the id,
     * it mirrors the chosen label onto item 2 through updateProfileSummary. It also records
     * themeIndex so the next dialog opens on this choice.
     */
    private void onThemeItemSelected(SettingsItem item, int position, AdapterView<?> parent, View selView, int index, long id) {
        // the user agent list's choice (row 2's, by id), which the pages follow
        prefs.setUserAgentId(SearchProfiles.loadAll(requireContext()).get(index).getId());
        item.setSubtitle(this.themeEntries[1][index]);
        updateProfileSummary(this.themeEntries[1][index]);
        this.settingsAdapter.updateItem(position);
        this.themeIndex = index;
    }

    /**
     * Download-folder export: creates "<baseName>.html" in the public Downloads directory, then
     * reads the uri's display name back and joins it to the directory to build the path shown in
     * the success toast. Nothing happens if creation returns null.
     */
    private void writeHtmlFile(String baseName) {
        String fileName = baseName + ".html";
        Context context = requireContext();
        Uri uri = FileUtils.createFile(context, Environment.DIRECTORY_DOWNLOADS, fileName, "text/html");
        if (uri != null) {
            String actualName = FileUtils.getDisplayName(requireContext(), uri);
            String savedPath = PathUtils.join(Environment.DIRECTORY_DOWNLOADS, actualName);
            exportHtmlToUri(uri, savedPath);
        }
    }

    /**
     * Stores the package name as the video app (empty for entry 0) and shows its label; index
     * comes from the dialog built over browserEntries, so both share one order.
     */
    private void onBrowserItemSelected(SettingsItem item, int position, AdapterView<?> parent, View selView, int index, long id) {
        this.prefs.setVideoApp(this.browserEntries.get(index).first);
        item.setSubtitle(this.browserEntries.get(index).second);
        this.settingsAdapter.updateItem(position);
        this.browserIndex = index;
    }

    /**
     * Runs on the io scheduler; writes all folders and bookmarks through BookmarkIO.write and
     * returns its count. Any exception is logged and yields 0, which showHtmlExportResult reports
     * as nothing exported.
     */
    private Integer writeBookmarksTo(Uri uri) {
        int result = 0;

        try (OutputStream outputStream = FileUtils.openOutputStream(requireContext(), uri)) {
            Pair<List<BookmarkFolder>, List<Bookmark>> bookmarkData = Pair.create(bookmarkStore.getFolders(), bookmarkStore.getBookmarks());
            result = BookmarkIO.write(outputStream, bookmarkData);
        } catch (Exception e) {
            timber.log.Timber.e(e);
        }

        return result;
    }

    /**
     * An entry with id -999 is the custom search URL: picking it opens showHomePageDialog and
     * leaves the stored engine and selection alone until a URL is accepted there. Other entries
     * store their id and take their label from profNames, the same names the dialog showed.
     */
    private void onProfileSelected(SettingsItem item, int position, String[] profNames, AdapterView<?> parent, View selView, int index, long id) {
        SearchEngine profile = this.profiles.get(index);
        if (profile.getId() == -999) {
            showHomePageDialog(item, position);
        } else {
            this.selectedProfileIndex = index;
            this.prefs.setSearchEngineId(profile.getId());
            item.setSubtitle(ResourceUtils.itemAt(profNames, index));
            this.settingsAdapter.updateItem(position);
        }
    }

    /**
     * Runs on the main thread after writeBookmarksTo. A result of 0 shows toast kz. A positive
     * count shows the saved path when one is known, as on the Downloads path, or a generic message
     * for picker exports. A negative value only closes the dialog.
     */
    private void showHtmlExportResult(String fileName, Integer exported) {
        dismissProgressDialog();

        if (exported == 0) {
            ToastUtils.showToast(requireContext(), R.string.kz);
        } else if (exported > 0) {
            if (fileName != null) {
                ToastUtils.showInfo(requireContext(), getString(R.string.f3), getString(R.string.gr, fileName));
            } else {
                ToastUtils.showToast(this.requireContext(), R.string.ci);
            }
        }
    }

    /**
     * Accepts the custom search URL typed in showHomePageDialog. An empty input array is ignored.
     * The text goes through Crypto.normalizeUrl and is kept only if the result contains "://";
     * otherwise nothing is saved. On success the engine id becomes -999 and selectedProfileIndex
     * becomes 0, which is where the profile dialog opens next time.
     */
    private void onCustomHomeSet(SettingsItem item, int position, View dialog, AlertDialogBuilder.Result result) {
        if (ResourceUtils.isShorterThan(result.inputs, 1)) {
            return;
        }

        String input = result.inputs[0];
        String url = Crypto.normalizeUrl(input);
        if (url.contains("://")) {
            this.prefs.setServerUrl(url);
            this.prefs.setSearchEngineId(-999);
            item.setSubtitle(getString(R.string.dz));
            this.settingsAdapter.updateItem(position);
            this.selectedProfileIndex = 0;
        }
    }

    /**
     * ZIP counterpart of startHtmlExport, going through requestZipExport's permission check.
     */
    private void startZipExport(String fileName) {
        requestZipExport(fileName);
    }

    /**
     * Positive button of showRateDialog; both parameters are unused and only the context is handed
     * to KeyboardUtils.openStore.
     */
    private void openRatingPage(View dialog, AlertDialogBuilder.Result result) {
        Context context = requireContext();
        KeyboardUtils.openStore(context);
    }

    /**
     * ZIP counterpart of writeHtmlFile: creates "<baseName>.zip" with type application/zip in
     * Downloads and passes the joined path on for the toast.
     */
    private void writeZipFile(String baseName) {
        String fileName = baseName + ".zip";
        Context context = requireContext();
        Uri uri = FileUtils.createFile(context, Environment.DIRECTORY_DOWNLOADS, fileName, "application/zip");
        if (uri != null) {
            String actualName = FileUtils.getDisplayName(requireContext(), uri);
            String filePath = PathUtils.join(Environment.DIRECTORY_DOWNLOADS, actualName);
            exportZipToUri(uri, filePath);
        }
    }

    /**
     * Text-input result of the pre-Lollipop folder dialog. Missing, blank or whitespace-only input
     * is stored as null; for example, "  " becomes null, the same value the reset option uses.
     * Other input is stored trimmed.
     */
    private void onDownloadDirChosen(View dialog, AlertDialogBuilder.Result result) {
        String userInput = null;

        String[] inputs = result.inputs;
        if (inputs.length > 0) {
            userInput = inputs[0];
        }
        if (userInput != null) {
            userInput = userInput.trim();
            if (userInput.isEmpty()) {
                userInput = null;
            }
        }
        this.prefs.setDownloadPath(userInput);
        refreshDownloadDirSummary();
    }

    /**
     * Runs on the io scheduler. First it tries to build the archive in a uniquely named temp file,
     * copy that to the target uri, delete the temp file and return the copy result. If there is no
     * temp path or createZip returns false, BackupManager writes straight into an output stream on
     * the target uri instead.
     */
    private Boolean zipBackupToUri(Uri uri) {
        String tempFile = PathUtils.tempPath(requireContext(), "temp", UUID.randomUUID().toString() + ".zip");
        BackupManager manager = getBackupManager();
        // The null check comes first, so createZip is never called without a temp path.
        if (tempFile != null && manager.createZip(new File(tempFile), this.compressionLevel)) {
            boolean copied = FileUtils.copyFile(requireContext(), Uri.fromFile(new File(tempFile)), uri);
            new File(tempFile).delete();
            return copied;
        } else {
            return manager.writeBackupTo(FileUtils.openOutputStream(requireContext(), uri), this.compressionLevel);
        }
    }

    /**
     * Result of showAdvancedFlagsDialog. Each checked row index i adds bit 1<<i; for example, rows
     * 0 and 3 give 1+8=9, and no checks give 0. After storing, ToggleF is raised on the shared
     * ToggleFlags.
     */
    private void onAdvancedFlagsChanged(View dialog, AlertDialogBuilder.Result result) {
        int[] indices = result.checked;
        int flags = 0;

        if (indices != null && indices.length > 0) {
            for (int index : indices) {
                flags += 1 << index;
            }
        }

        this.prefs.setAdvancedFlags(flags);
        ToggleFlags.getInstance().setToggleF(true);
    }

    /**
     * Main-thread result of zipBackupToUri. false only closes the dialog. Success shows the saved
     * path for Downloads exports, or a generic toast when targetPath is null because the uri came
     * from the picker.
     */
    private void onExportResult(String targetPath, Boolean success) {
        dismissProgressDialog();
        if (!success) {
            return;
        }
        if (targetPath != null) {
            Context context = requireContext();
            String message = context.getString(R.string.gu, targetPath);
            ToastUtils.showInfoRes(requireContext(), R.string.f3, message);
        } else {
            Context context = requireContext();
            ToastUtils.showToast(context, R.string.e6);
        }
    }

    /**
     * Configures a fresh ItemPicker for the highlight dialog. It pairs three icons with the
     * R.array.i labels, applies theme-derived colors, 90dp by 50dp drawables and scaled text, and
     * preselects the stored highlight index. Runs through ViewBuilder.configure while the picker
     * is being built.
     */
    private void setupColorPalette(ItemPicker palette) {
        int[] icons = {
                R.drawable.a9,
                R.drawable.a8,
                R.drawable.a7
        };

        int textColor = ResourceUtils.getThemeColor(requireContext(), R.attr.a7);
        palette.setItemTextColor(textColor);

        int highlightColor = DimenUtils.getColor(requireContext(), R.color.p);
        palette.setItemHighlightColor(highlightColor);

        int tintColor = ResourceUtils.getThemeColor(requireContext(), R.attr.a5);
        palette.setItemDrawableTint(tintColor);

        int height = ActionBarIcons.dpToPx(requireContext(), 90f);
        palette.setItemDrawaleHeight(height);

        int width = ActionBarIcons.dpToPx(requireContext(), 50f);
        palette.setItemDrawableWidth(width);

        palette.setItemBackground(DimenUtils.getDrawable(requireContext(), R.drawable.r));

        palette.setItemTextSize(TextSizeUtils.scaledTextSize(requireContext()));

        int current = this.prefs.getHighlightColor();
        palette.setItemsWithIcons(R.array.i, icons, current);
    }

    /**
     * Accent pick: the index is stored as theme mode and ToggleG is raised. The R.array.d label is
     * shown before the dialog closes.
     */
    private void onAccentSelected(SettingsItem item, int position, AlertDialogBuilder dialog, int index) {
        this.prefs.setThemeMode(index);
        ToggleFlags.getInstance().setToggleG(true);
        String label = ResourceUtils.getArrayItem(requireContext(), R.array.d, index);
        item.setSubtitle(label);
        this.settingsAdapter.updateItem(position);
        dialog.dismiss();
    }

    /**
     * Stores the picked highlight entry, then keeps item 29 in line with it. wantsChecked is false
     * for entry 0; for other entries it keeps item 29's state unless wasFocused is true. Example:
     * item 29 is off, the palette was opened from item 29's redirect (wasFocused true), and entry
     * 2 is picked. wantsChecked becomes true, optionI is written and item 29 is checked. Picking
     * entry 0 unchecks it and clears optionI.
     */
    private void onHighlightSelected(SettingsItem item, int position, AlertDialogBuilder dialog, boolean wasFocused, int brightness) {
        this.prefs.setHighlightColor(brightness);
        String colorName = ResourceUtils.getArrayItem(requireContext(), R.array.i, brightness);
        item.setSubtitle(colorName);
        this.settingsAdapter.updateItem(position);
        dialog.dismiss();
        int idx = this.settingsAdapter.indexOfId(29);
        if (idx < 0) {
            return;
        }

        SettingsItem viewItem = this.settingsAdapter.getItemAt(idx);
        if (viewItem == null) {
            return;
        }

        boolean wantsChecked = (brightness != 0) && (viewItem.isChecked() || wasFocused);
        ViewFlags flags = this.prefs.getPageFlags();
        // The flags are written only when optionI differs, and the row is refreshed only when its
        // check state changes.
        if (flags.isOptionI() != wantsChecked) {
            flags.setOptionI(wantsChecked);
            this.prefs.setViewFlagsObject(flags);
        }
        if (wantsChecked != viewItem.isChecked()) {
            viewItem.setChecked(wantsChecked);
            this.settingsAdapter.updateItem(idx);
        }
    }

    /**
     * Custom start page from showHomePageInputDialog. It uses the same normalize and "://" check
     * as onCustomHomeSet, stores the result as home URL and shows the URL itself as the subtitle.
     */
    private void onCustomStartPageSet(SettingsItem item, int position, View dialog, AlertDialogBuilder.Result result) {
        if (ResourceUtils.isShorterThan(result.inputs, 1)) {
            return;
        }

        String page = Crypto.normalizeUrl(result.inputs[0]);
        if (page.contains("://")) {
            this.prefs.setHomeUrl(page);
            item.setSubtitle(page);
            ToggleFlags.getInstance().setToggleG(true);
            this.settingsAdapter.updateItem(position);
        }
    }

    /**
     * Rows 0 to 2 map to fixed about: pages, with labels from R.array.e at the same index; for
     * example, row 1 stores "about:blank". Row 3 opens the custom input dialog and stores nothing
     * yet.
     */
    private void onHomePageOptionSelected(SettingsItem item, int position, AdapterView<?> parent, View selView, int index, long id) {
        if (index == 3) {
            showHomePageInputDialog(item, position);
        } else {
            String[] homePages = {"about:home", "about:blank", "about:bookmarks"};
            this.prefs.setHomeUrl(homePages[index]);
            String label = ResourceUtils.getArrayItem(requireContext(), R.array.e, index);
            item.setSubtitle(label);
            this.settingsAdapter.updateItem(position);
            ToggleFlags.getInstance().setToggleG(true);
        }
    }

    /**
     * Runs on the io scheduler: parses the file with BookmarkIO.read and passes folders and
     * bookmarks to importAll, returning its count. Any exception is logged and gives 0.
     */
    private Integer readBookmarksFromUri(Uri uri) {
        int imported = 0;

        try (InputStream stream = FileUtils.openInputStream(requireContext(), uri)) {
            Pair<List<BookmarkFolder>, List<Bookmark>> data = BookmarkIO.read(stream);
            imported = this.bookmarkStore.importAll(data);
        } catch (Exception e) {
            timber.log.Timber.e(e);
            return 0;
        }

        return imported;
    }

    /**
     * A positive count appears in the toast and raises ToggleC through requestRestart; 0 or less
     * shows toast im.
     */
    private void onBookmarksImported(Integer result) {
        dismissProgressDialog();

        if (result > 0) {
            ToastUtils.showToastText(requireContext(), getString(R.string.cj, result));
            requestRestart();
        } else {
            Context context = requireContext();
            ToastUtils.showToast(context, R.string.im);
        }
    }

    /**
     * Runs on the io scheduler and returns a RESTORE_STATUS code. A missing display name or a size
     * of 0 or less gives INVALID_INPUT, and going over the limit below gives FILE_TOO_LARGE. Names
     * ending in ".zip" in any case go to BackupManager.restoreFrom; anything else is read as text
     * for SettingsImporter.importSettings. Either path stays FAILED unless the restore returns
     * true.
     */
    private Integer restoreFromUri(Uri uri) {
        int status = RESTORE_STATUS_FAILED;

        String originalName = FileUtils.getDisplayName(requireContext(), uri);
        final long fileSize = FileUtils.getFileSize(requireContext(), uri);

        if (originalName != null && fileSize > 0) {
            // Backups larger than 32 MiB are rejected
            if (fileSize <= 33554432) {
                timber.log.Timber.d("restore from %s, file name: %s", uri, originalName);

                // ZIP restore prefers a local temp copy. If there is no temp path or the copy
                // fails, fileUri is null and the original uri is read directly.
                if (originalName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                    // Handle ZIP file
                    String tempFile = PathUtils.tempPath(requireContext(), "temp", UUID.randomUUID().toString() + ".zip");
                    Uri fileUri = tempFile != null ? Uri.fromFile(new File(tempFile)) : null;

                    if (fileUri != null && !FileUtils.copyFile(requireContext(), uri, Uri.fromFile(new File(tempFile)))) {
                        fileUri = null;
                    }
                    Uri sourceUri = fileUri != null ? fileUri : uri;
                    BackupManager backupManager = getBackupManager();
                    InputStream inputStream = FileUtils.openInputStream(requireContext(), sourceUri);
                    if (backupManager.restoreFrom(inputStream)) {
                        status = RESTORE_STATUS_SUCCESS;
                    }
                    // restoreFrom has closed the stream, so the temp copy can go.
                    if (tempFile != null) {
                        new File(tempFile).delete();
                    }
                } else {
                    // readLine drops line terminators, so the lines are joined with no separator;
                    // for example, "a\nb" becomes "ab". A read error is logged, and the import
                    // still runs on whatever was read, possibly an empty string.
                    StringBuilder contentBuilder = new StringBuilder();

                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(FileUtils.openInputStream(requireContext(), uri)))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            contentBuilder.append(line);
                        }
                    } catch (Exception e) {
                        timber.log.Timber.e(e);
                    }

                    String contentString = contentBuilder.toString();

                    if (SettingsImporter.importSettings(prefs, AppEnvironment.getDataDir(), AppEnvironment.getCacheDir(), dataSource,
                            AppServices.getPreferences().getStore(), AppEnvironment.getLogDir(), contentString)) {
                        status = RESTORE_STATUS_SUCCESS;
                    }
                }

                return status;
            } else {
                status = RESTORE_STATUS_FILE_TOO_LARGE;
            }
        } else {
            status = RESTORE_STATUS_INVALID_INPUT;
        }

        return status;
    }

    /**
     * Main-thread result of restoreFromUri. Success restarts the fragment through
     * FragmentUtils.restart and toasts through the application context, which stays usable after
     * the restart. FILE_TOO_LARGE gets message iq, and every other failure code gets ip.
     */
    private void onRestoreResult(Integer result) {
        dismissProgressDialog();

        Context context;
        int messageResId;

        if (result == RESTORE_STATUS_SUCCESS) {
            context = requireContext().getApplicationContext();
            messageResId = R.string.ir;
            FragmentUtils.restart(this);
        } else if (result == RESTORE_STATUS_FILE_TOO_LARGE) {
            context = requireContext();
            messageResId = R.string.iq;
        } else {
            context = requireContext();
            messageResId = R.string.ip;
        }

        ToastUtils.showToast(context, messageResId);
    }

    /**
     * currentIndex is the row checked when the dialog opened, so reselecting it does nothing.
     * Otherwise, in order: the key is stored as language, every toggle is raised, and ToggleFlags'
     * resulting value is stored as retry count. Then the item shows the new label, with the empty
     * key showing hh, and the rate dialog opens.
     */
    private void onSearchEngineSelected(int currentIndex, String[] keys, SettingsItem item, int position, AdapterView<?> parent, View selView, int selectedIndex, long id) {
        if (currentIndex == selectedIndex) {
            return;
        }

        this.prefs.setLanguage(keys[selectedIndex]);
        ToggleFlags.getInstance().setAllToggles(true);
        this.prefs.setRetryCount(ToggleFlags.getInstance().getValue());

        String selectedLabel = LabelUtils.labelOrDefault(keys[selectedIndex], getString(R.string.hh));
        item.setSubtitle(selectedLabel);
        this.settingsAdapter.updateItem(position);

        showRateDialog();
    }

    /**
     * Runs off the main thread from loadProfiles. Returns the name of the first profile whose id
     * equals the stored user agent id, or "" when none matches, which blanks item 2's subtitle.
     */
    private String loadCurrentProfileName() {
        Context context = requireContext();
        List<SearchEngine> profiles = SearchProfiles.loadAll(context);
        int selectedId = this.prefs.getUserAgentId();

        for (SearchEngine profile : profiles) {
            if (profile.getId() == selectedId) {
                return profile.getName();
            }
        }

        return "";
    }

    /**
     * Sets name as item 2's subtitle. Returns quietly if the adapter is not built yet or item 2 is
     * absent, so an async result arriving early does nothing.
     */
    private void updateProfileSummary(String name) {
        if (settingsAdapter == null) {
            return;
        }

        int proxyTypeId = 2;
        int adapterIndex = settingsAdapter.indexOfId(proxyTypeId);
        if (adapterIndex < 0) {
            return;
        }

        SettingsItem item = settingsAdapter.getItemAt(adapterIndex);
        if (item == null) {
            return;
        }

        item.setSubtitle(name);
        settingsAdapter.updateItem(adapterIndex);
    }

    /**
     * Tree picker result. On KitKat and later, read and write access is taken as persistable so
     * the stored uri stays usable after the process restarts. The uri string then becomes the
     * download path and item 14 is refreshed.
     */
    private void onFolderPicked(Uri uri) {
        if (uri == null) {
            return;
        }

        Context context = requireContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int readPermission = Intent.FLAG_GRANT_READ_URI_PERMISSION;
            int writePermission = Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            int combinedPermissions = readPermission | writePermission;

            context.getContentResolver().takePersistableUriPermission(uri, combinedPermissions);
        }

        String uriString = uri.toString();
        this.prefs.setDownloadPath(uriString);
        refreshDownloadDirSummary();
    }

    /**
     * Denial opens the app's system settings and leaves pendingAction in place. On grant the
     * action runs and is then cleared; null means nothing was waiting.
     */
    private void onPermissionResult(Boolean granted) {
        if (!granted) {
            KeyboardUtils.openAppSettings(requireContext());
            return;
        }

        Runnable action = this.pendingAction;
        if (action != null) {
            action.run();
            this.pendingAction = null;
        }
    }

    /**
     * Picker result for the ZIP backup. targetPath stays null because the uri has no known path,
     * so onExportResult shows the generic message. A cancelled pick gives null, and exportZipToUri
     * returns at once.
     */
    private void exportZipTo(Uri uri) {
        String targetPath = null;
        exportZipToUri(uri, targetPath);
    }

    /**
     * HTML counterpart of exportZipTo; the null name selects the generic toast in
     * showHtmlExportResult.
     */
    private void exportHtmlTo(Uri uri) {
        String targetPath = null;
        exportHtmlToUri(uri, targetPath);
    }

    /**
     * Format mode is stored one-based (row + 1), matching the getFormatMode() - 1 used to
     * preselect the dialog, and applyOrientation applies it at once. Example: row 1 stores 2,
     * which applyOrientation maps to 10.
     */
    private void onStartupOptionSelected(SettingsItem item, int position, AdapterView<?> parent, View selView, int selectedIndex, long id) {
        this.prefs.setFormatMode(selectedIndex + 1);
        item.setSubtitle(ResourceUtils.getArrayItem(requireContext(), R.array.h, selectedIndex));
        this.settingsAdapter.updateItem(position);
        applyOrientation();
    }

    /**
     * Builds the mask from checked rows as onAdvancedFlagsChanged does, stores it so the dialog
     * reopens with these rows, then clears at once. Example: rows 0 and 2 give 1+4=5, clearing
     * history and cookies.
     */
    private void onClearDataConfirmed(View dialog, AlertDialogBuilder.Result result) {
        int[] indices = result.checked;
        int flags = 0;

        if (indices != null && indices.length > 0) {
            int mask = 0;
            for (int index : indices) {
                mask += 1 << index;
            }
            flags = mask;
        }

        this.prefs.setClearDataFlags(flags);
        clearData(requireContext(), this.prefs, flags);
    }

    /**
     * Clears the kinds of browsing data whose bits are set in the mask (bit i is row i of R.array.c): this
     * dialog's choice, and the "clear data on exit" choice (getMargin) when the user leaves with Exit.
     */
    public static void clearData(Context context, BrowserSettings prefs, int mask) {
        // A zero mask does nothing, not even the toast.
        if (mask != 0) {
            // Bit 0 clears both history lists, the history kept in prefs and the store held by
            // AppServices.getPreferences().
            if ((mask & 1) != 0) {
                IntentUtils.clearHistory(context);
                IntentUtils.clearSearchHistory(context);
                prefs.clearHistory();
                AppServices.getPreferences().getStore().clearAll();
            }
            if ((mask & 2) != 0) {
                IntentUtils.clearCache(context);
            }
            if ((mask & 4) != 0) {
                IntentUtils.clearCookies(context);
                // Cookie clearing also raises dataCleared on the shared ToggleFlags.
                ToggleFlags.getInstance().setDataCleared(true);
            }
            if ((mask & 8) != 0) {
                IntentUtils.clearWebStorage();
            }
            if ((mask & 0x10) != 0) {
                IntentUtils.clearFormData(context);
            }
            if ((mask & 0x20) != 0) {
                IntentUtils.clearPasswords(context);
            }
            // 0x3f covers bits 0 to 5, so toast e4 appears when any handled kind was cleared; a
            // mask with only higher bits clears nothing and shows nothing.
            if ((mask & 0x3f) != 0) {
                ToastUtils.showToastText(context, context.getResources().getString(R.string.e4));
            }
        }
    }

    /**
     * Stores the row index as is, with no offset, and shows the matching R.array.k label.
     */
    private void onSyncOptionSelected(SettingsItem item, int position, AdapterView<?> parent, View selView, int selectedIndex, long id) {
        this.prefs.setIndex(selectedIndex);
        item.setSubtitle(ResourceUtils.getArrayItem(requireContext(), R.array.k, selectedIndex));
        this.settingsAdapter.updateItem(position);
    }

    /**
     * Same bit building as onClearDataConfirmed, but only stores the mask through setMargin;
     * nothing is cleared now.
     */
    private void onFlagsSaved(View dialog, AlertDialogBuilder.Result result) {
        int[] indices = result.checked;
        int flags = 0;

        if (indices != null && indices.length > 0) {
            for (int index : indices) {
                flags += 1 << index;
            }
        }

        this.prefs.setMargin(flags);
    }

    /**
     * Row 0 exports bookmarks as HTML, row 1 starts the HTML bookmark import picker; other values
     * are ignored.
     */
    private void onExportChoiceSelected(AdapterView<?> parent, View view, int which, long id) {
        if (which == 0) {
            exportHtml();
        } else if (which == 1) {
            launchBackupPicker();
        }
    }

    /**
     * Row 0 resets the download path to null and refreshes item 14; any other row opens the folder
     * picker.
     */
    private void onDownloadDirOptionSelected(AdapterView<?> parent, View view, int which, long id) {
        if (which == 0) {
            this.prefs.setDownloadPath(null);
            refreshDownloadDirSummary();
        } else {
            showDownloadDirPicker();
        }
    }

    /**
     * Stores the row as text size level and shows the R.array.g label; toast na appears for every
     * level except 0.
     */
    private void onFontOptionSelected(SettingsItem item, int position, AdapterView<?> parent, View selView, int selectedIndex, long id) {
        int fontSize = selectedIndex;
        this.prefs.setTextSizeLevel(fontSize);

        String label = ResourceUtils.getArrayItem(requireContext(), R.array.g, selectedIndex);
        item.setSubtitle(label);

        int changedPosition = position;
        this.settingsAdapter.updateItem(changedPosition);

        if (selectedIndex != 0) {
            Context context = requireContext();
            int messageResId = R.string.na;
            ToastUtils.showToast(context, messageResId);
        }
    }

    /**
     * Runs only when the fragment becomes visible again: the name on item 2 and the percentage on
     * item 12 are reloaded.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            return;
        }
        loadProfiles();
        updateProgressSummary();
    }

    /**
     * Ids with a target screen set targetClass and break to the single openScreen call at the end.
     * Every other id is handled in place and returns, and unknown ids fall to default and do
     * nothing.
     */
    @Override
    public void onItemClick(View anchorView, int position, SettingsItem item) {
        Class targetClass = null;

        int itemId = item.getId();

        switch (itemId) {
            case 2:
                targetClass = UserAgentFragment.class;
                break;
            case 3:
                showCleanupDialog();
                return;
            case 4:
                targetClass = AdblockSettingsFragment.class;
                break;
            case 5:
                targetClass = SettingsFragment.class;
                break;
            case 6:
                targetClass = PrivacyFragment.class;
                break;
            case 7:
                showAccentDialog(item, position);
                return;
            case 8:
                showColorPaletteDialog(item, position, false);
                return;
            case 9:
                showSearchEngineDialog(item, position);
                return;
            case 10:
                showStartupDialog(item, position);
                return;
            case 11:
                showProfileDialog(item, position);
                return;
            case 12:
                openProfileSettings(item, position);
                return;
            case 13: {
                // The stored mode is one-based, so 1 is subtracted for the checked row.
                AlertDialogBuilder dialogBuilder = AlertDialogBuilder.create(requireContext())
                        .setTitleRes(R.string.m2)
                        .setSingleChoiceRes(R.array.h, prefs.getFormatMode() - 1, (parent, view, which, id) ->
                                onStartupOptionSelected(item, position, parent, view, which, id));
                dialogBuilder.show();
                return;
            }
            case 14: {
                showDownloadDirDialog();
                return;
            }
            case 15: {
                // Labels are row 1 of themeEntries, loaded in onViewCreated and again on each
                // onResume.
                AlertDialogBuilder dialogBuilder = AlertDialogBuilder.create(requireContext())
                        .setTitleRes(R.string.b6)
                        .setSingleChoice(themeEntries[1], this.themeIndex, (parent, view, which, id) ->
                                onThemeItemSelected(item, position, parent, view, which, id));
                dialogBuilder.show();
                return;
            }
            case 16: {
                AlertDialogBuilder dialogBuilder = AlertDialogBuilder.create(requireContext())
                        .setTitleRes(R.string.u2)
                        .setSingleChoiceRes(R.array.k, this.prefs.getIndex(), (parent, view, which, id) ->
                                onSyncOptionSelected(item, position, parent, view, which, id));
                dialogBuilder.show();
                return;
            }
            case 17: {
                // Stores the item's current value as the feature flag; the item itself is left as
                // is before the row refresh.
                boolean newValue = item.getValue();
                this.prefs.setFeatureValue(newValue);
                this.settingsAdapter.updateItem(position);
                return;
            }
            case 18: {
                showFlagsDialog();
                return;
            }
            case 19: {
                targetClass = ClearDataFragment.class;
                break;
            }
            case 20: {
                AlertDialogBuilder dialogBuilder = AlertDialogBuilder.create(requireContext())
                        .setTitleRes(R.string.is)
                        .setItems(new String[]{
                                requireContext().getString(R.string.gq),
                                requireContext().getString(R.string.in)
                        }, (parent, view, which, id) ->
                                onExportChoiceSelected(parent, view, which, id));
                dialogBuilder.show();
                return;
            }
            case 21: {
                launchRestorePicker();
                return;
            }
            case 22: {
                // The level is kept in compressionLevel because zipBackupToUri reads it later on
                // the io thread.
                int maxBackupCompressionLevel = 15;
                this.compressionLevel = maxBackupCompressionLevel;
                exportZip();
                return;
            }
            case 23: {
                AlertDialogBuilder dialogBuilder = AlertDialogBuilder.create(requireContext())
                        .setTitleRes(R.string.n9)
                        .setSingleChoiceRes(R.array.g, prefs.getZoomLevel(), (parent, view, which, id) ->
                                onFontOptionSelected(item, position, parent, view, which, id));
                dialogBuilder.show();
                return;
            }
            case 24: {
                IntentUtils.openHomePage(requireContext());
                return;
            }
            case 25: {
                showAdvancedFlagsDialog();
                return;
            }
            case 26: {
                targetClass = SwitchContainerFragment.class;
                break;
            }
            case 27: {
                // Labels are copied from browserEntries in order, so the dialog row equals the
                // list index onBrowserItemSelected uses.
                int browserCount = browserEntries.size();
                String[] browserLabels = new String[browserCount];

                for (int i = 0; i < browserCount; i++) {
                    browserLabels[i] = browserEntries.get(i).second;
                }

                AlertDialogBuilder dialogBuilder = AlertDialogBuilder.create(requireContext())
                        .setTitleRes(R.string.gw)
                        .setMessageRes(R.string.gx)
                        .setSingleChoice(browserLabels, browserIndex, (parent, view, which, id) ->
                                onBrowserItemSelected(item, position, parent, view, which, id));
                dialogBuilder.show();
                return;
            }
            case 28: {
                targetClass = MenuEditFragment.class;
                break;
            }
            case 29: {
                // Turning item 29 on while getHighlightColor() is 0 is redirected. The palette dialog of
                // item 8 opens with highlightEnabled true, and onHighlightSelected turns item 29
                // on once a non-zero entry is picked.
                boolean newChecked = !item.isChecked();

                // Same as newChecked && getHighlightColor() == 0. If item 8 cannot be found, the
                // click is dropped and item 29 stays unchanged.
                if (!(newChecked == false || prefs.getHighlightColor() != 0)) {
                    int highlightIndex = settingsAdapter.indexOfId(8);
                    if (highlightIndex < 0) {
                        return;
                    }

                    SettingsItem highlightItem = settingsAdapter.getItemAt(highlightIndex);
                    if (highlightItem == null) {
                        return;
                    }

                    Context context = requireContext();
                    ToastUtils.showToast(context, R.string.t6);
                    showColorPaletteDialog(highlightItem, highlightIndex, true);
                    return;
                }

                // Normal path: the check state and optionI are set together and the flags are
                // written back before the row refresh.
                ViewFlags viewFlags = prefs.getPageFlags();
                item.setChecked(newChecked);
                viewFlags.setOptionI(newChecked);
                this.prefs.setViewFlagsObject(viewFlags);
                this.settingsAdapter.updateItem(position);
                return;
            }
            default:
                return;
        }

        // Only the cases that set targetClass reach this call, so it is never null here.
        FragmentUtils.openScreen(this, targetClass);
    }

    /**
     * Reloads the dialog sources and summaries on every resume, so values stored while another
     * screen was open show up.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadThemeEntries();
        loadBrowserEntries();
        loadProfiles();
        updateProgressSummary();
    }

    /**
     * Builds the whole list in display order, which differs from the id numbers; onItemClick and
     * indexOfId work by id.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.dateStamp = TimestampUtils.today();
        // The stored engine id is matched to find selectedProfileIndex; with no match it keeps its
        // previous value, -1 at first.
        this.profiles = SearchEngines.load(requireContext());

        int targetId = this.prefs.getSearchEngineId();
        for (int i = 0; i < this.profiles.size(); i++) {
            if (this.profiles.get(i).getId() == targetId) {
                this.selectedProfileIndex = i;
                break;
            }
        }

        List<SettingsItem> initialItems = new ArrayList<>();
        initialItems.add(new SettingsItem(26, getString(R.string.pn)));
        // Item 2 starts with the R.array.l label at getUserAgentId() - 1; loadProfiles at the end
        // replaces it with the name found by id.
        initialItems.add(new SettingsItem(2, getString(R.string.b8),
                ResourceUtils.getArrayItem(requireContext(), R.array.l, this.prefs.getUserAgentId() - 1)));
        initialItems.add(new SettingsItem(3, getString(R.string.d3)));
        initialItems.add(new SettingsItem(4, getString(R.string.ca)));
        initialItems.add(new SettingsItem(5, getString(R.string.or)));
        initialItems.add(new SettingsItem(6, getString(R.string.a9)));
        initialItems.add(new SettingsItem(7, getString(R.string.ho),
                ResourceUtils.getArrayItem(requireContext(), R.array.d, this.prefs.getThemeMode())));
        initialItems.add(new SettingsItem(8, getString(R.string.tn),
                ResourceUtils.getArrayItem(requireContext(), R.array.i, this.prefs.getHighlightColor())));
        // Item 29 shows checked only when a highlight entry other than 0 is stored and optionI is
        // on; highlight 0 with optionI on still shows unchecked.
        int highlightValue = this.prefs.getHighlightColor();
        boolean isHighlightEnabled = highlightValue != 0 && this.prefs.getPageFlags().isOptionI();
        initialItems.add(new SettingsItem(29, getString(R.string.gd), isHighlightEnabled));
        initialItems.add(new SettingsItem(28, getString(R.string.e1)));
        initialItems.add(new SettingsItem(9, getString(R.string.je),
                LabelUtils.labelOrDefault(this.prefs.getSearchName(), getString(R.string.hh))));
        // Stored value 3 means a custom start page, so the URL itself becomes the subtitle instead
        // of an R.array.e label.
        int pageTimeoutIndex = this.prefs.getWindowWidth();
        String pageTimeoutLabel = pageTimeoutIndex == 3
                ? this.prefs.getHomeUrl()
                : ResourceUtils.getArrayItem(requireContext(), R.array.e, pageTimeoutIndex);
        initialItems.add(new SettingsItem(10, getString(R.string.ia), pageTimeoutLabel));
        String initialProgressSummary = "";
        if (this.selectedProfileIndex >= 0 && this.selectedProfileIndex < this.profiles.size()) {
            initialProgressSummary = this.profiles.get(this.selectedProfileIndex).getName();
        }
        initialItems.add(new SettingsItem(11, getString(R.string.np), initialProgressSummary));
        initialItems.add(new SettingsItem(25, getString(R.string.sw)));
        // The empty subtitle is filled by updateProgressSummary at the end.
        initialItems.add(new SettingsItem(12, getString(R.string.ou), ""));
        initialItems.add(new SettingsItem(13, getString(R.string.m2),
                ResourceUtils.getArrayItem(requireContext(), R.array.h, this.prefs.getFormatMode() - 1)));
        initialItems.add(new SettingsItem(14, getString(R.string.fg), this.prefs.getDeviceName(requireContext())));
        // themeEntries and themeIndex must be loaded before item 15 reads them, and browserEntries
        // before item 27.
        loadThemeEntries();
        initialItems.add(new SettingsItem(15, getString(R.string.b6), this.themeEntries[1][this.themeIndex]));
        loadBrowserEntries();
        initialItems.add(new SettingsItem(27, getString(R.string.gw), this.browserEntries.get(this.browserIndex).second));
        initialItems.add(new SettingsItem(16, getString(R.string.u2),
                ResourceUtils.getArrayItem(requireContext(), R.array.k, this.prefs.getIndex())));
        boolean isDebugEnabled = this.prefs.isDebug();
        initialItems.add(new SettingsItem(17, getString(R.string.df), getString(R.string.dg), isDebugEnabled));
        initialItems.add(new SettingsItem(18, getString(R.string.d4)));
        initialItems.add(new SettingsItem(19, getString(R.string.oe), getString(R.string.lr)));
        initialItems.add(new SettingsItem(20, getString(R.string.is)));
        initialItems.add(new SettingsItem(21, getString(R.string.io)));
        initialItems.add(new SettingsItem(22, getString(R.string.gs), getString(R.string.gt)));
        initialItems.add(new SettingsItem(23, getString(R.string.n9),
                ResourceUtils.getArrayItem(requireContext(), R.array.g, this.prefs.getZoomLevel())));
        initialItems.add(new SettingsItem(24, getString(R.string.o9)));
        this.settingsAdapter = new SettingsAdapter(initialItems);
        // Every row's click arrives in onItemClick.
        this.settingsAdapter.setListener(this);

        this.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // With no animator, updateItem refreshes rows without change animations.
        this.recyclerView.setItemAnimator(null);
        this.recyclerView.setAdapter(this.settingsAdapter);

        // Both refreshes look items up in settingsAdapter, so they run only after it is set.
        loadProfiles();
        updateProgressSummary();
    }

    /**
     * The label map gains a "" key for the default. After sorting, "" comes first because it is
     * the shortest string, so the default is row 0. The checked row is the key equal to
     * getSearchName(), else row 0. keys and labelValues stay aligned by index, and keys is
     * captured for storing the pick.
     */
    public final void showSearchEngineDialog(SettingsItem item, int position) {
        Map<String, String> labels = LabelUtils.getLabels();
        String empty = "";
        labels.put(empty, getString(R.string.hh));
        String[] keys = labels.keySet().toArray(new String[0]);
        Arrays.sort(keys);
        String[] labelValues = new String[keys.length];
        int selectedIndex = 0;
        String currentName = this.prefs.getSearchName();
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(currentName)) {
                selectedIndex = i;
            }
            labelValues[i] = labels.get(keys[i]);
        }

        int finalSelectedIndex = selectedIndex;
        AlertDialogBuilder.create(requireContext())
                .setTitleRes(R.string.je)
                .setSingleChoice(labelValues, selectedIndex, (dialog, view, which, id) -> {
                    onSearchEngineSelected(finalSelectedIndex, keys, item, position, dialog, view, which, id);
                }).show();
    }

    /**
     * Loads both rows from UserAgents and looks for the current user agent in row 0. A null or
     * empty value selects 0. A value found nowhere leaves themeIndex as it was, and with repeated
     * values the last match wins.
     */
    public final void loadThemeEntries() {
        Activity activity = requireActivity();
        UserAgents userAgents = UserAgents.getInstance();
        this.themeEntries = userAgents.loadEntries(activity);

        String currentTheme = app.ui.home.PageRules.userAgent(activity, null);
        if ((currentTheme == null) || currentTheme.isEmpty()) {
            this.themeIndex = 0;
        } else {
            String[] themeValues = this.themeEntries[0];
            for (int i = 0; i < themeValues.length; i++) {
                String candidate = themeValues[i];
                if (currentTheme.equals(candidate)) {
                    this.themeIndex = i;
                }
            }
        }
    }

    /**
     * Puts the stored sort order on item 12 as a percentage; for example, 75 becomes "75%".
     * Locale.ROOT keeps ASCII digits whatever the device language. Returns early when the adapter
     * or item is missing.
     */
    public final void updateProgressSummary() {
        if (settingsAdapter == null) {
            return;
        }

        int targetId = 12;
        int targetIndex = settingsAdapter.indexOfId(targetId);
        if (targetIndex < 0) {
            return;
        }

        SettingsItem item = settingsAdapter.getItemAt(targetIndex);
        if (item == null) {
            return;
        }

        int progress = this.prefs.getSortOrder();
        String summary = String.format(Locale.ROOT, "%d%%", progress);
        item.setSubtitle(summary);
        settingsAdapter.updateItem(targetIndex);
    }

    @Override
    public void onActionBarCreated(TYFActionBar actionBar) {
        super.onActionBarCreated(actionBar);
        int titleResId = R.string.od;
        ActionBarUtils.setActionBarTitle(actionBar, titleResId);
    }

    /**
     * Looks up the current profile name on the io scheduler and writes it to item 2 on the main
     * thread. The subscription is bound to getViewLifecycleOwner(), which throws when no view
     * exists, so this needs a live view. Errors are only logged.
     */
    public final void loadProfiles() {
        Single.fromCallable(() -> {
                    return loadCurrentProfileName();
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(LifecycleBinder.bind(getViewLifecycleOwner()))
                .subscribe(name -> updateProfileSummary(name), timber.log.Timber::e);
    }

    /**
     * Rebuilds the video app list on each call. The package manager is asked which activities can
     * view a sample MP4 URL, and disabled ones are skipped. One app can appear more than once if
     * several of its activities match.
     */
    public final void loadBrowserEntries() {
        this.browserEntries.clear();
        String defaultOption = "";
        this.browserEntries.add(Pair.create(defaultOption, getString(R.string.ml)));

        String testUrl = "https://file-examples.com/wp-content/uploads/2017/04/file_example_MP4_480_1_5MG.mp4";
        Intent intent = ShareUtils.buildViewIntent(testUrl, null);
        PackageManager packageManager = requireContext().getPackageManager();

        if (packageManager != null) {
            int queryFlags = 0;
            List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, queryFlags);

            for (ResolveInfo resolveInfo : resolveInfos) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                if (!activityInfo.enabled) {
                    continue;
                }

                String pkgName = activityInfo.packageName;
                String label = activityInfo.loadLabel(packageManager).toString();
                Pair<String, String> entry = Pair.create(pkgName, label);
                this.browserEntries.add(entry);
            }
        }

        // An empty stored package selects the default entry.
        String preferredBrowser = this.prefs.getVideoApp();
        if ((preferredBrowser == null) || preferredBrowser.isEmpty()) {
            this.browserIndex = 0;
            return;
        }

        // A stored package that is no longer installed falls back to entry 0.
        this.browserIndex = 0;
        // With several entries for the same package, the last one is chosen.
        for (int i = 0; i < this.browserEntries.size(); i++) {
            String pkg = this.browserEntries.get(i).first;
            if (preferredBrowser.equals(pkg)) {
                this.browserIndex = i;
            }
        }
    }

    /**
     * Only raises ToggleC on the shared ToggleFlags; nothing restarts here.
     */
    public final void requestRestart() {
        ToggleFlags.getInstance().setToggleC(true);
    }

    /**
     * Maps the stored format mode to a requested orientation value: 2 gives 10, 3 gives 1, 4 gives
     * 0, and anything else, 1 included, gives 2. The activity is left alone if detached or already
     * at that value.
     */
    public final void applyOrientation() {
        int mode = this.prefs.getFormatMode();
        int orientation;

        if (mode == 2) {
            orientation = 10;
        } else if (mode == 3) {
            orientation = 1;
        } else if (mode != 4) {
            orientation = 2;
        } else {
            orientation = 0;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (activity.getRequestedOrientation() == orientation) {
            return;
        }

        activity.setRequestedOrientation(orientation);
    }

    /**
     * Labels follow the order of profiles, so the picked index can index profiles directly in
     * onProfileSelected.
     */
    public final void showProfileDialog(SettingsItem item, int position) {
        String[] profileNames = new String[this.profiles.size()];

        for (int i = 0; i < profileNames.length; i++) {
            profileNames[i] = this.profiles.get(i).getName();
        }

        AlertDialogBuilder.create(requireContext())
                .setTitleRes(R.string.np)
                .setSingleChoice(profileNames, this.selectedProfileIndex, (dialog, view, which, id) -> {
                    onProfileSelected(item, position, profileNames, dialog, view, which, id);
                }).show();
    }

    /**
     * Turns the stored mask into checked rows for bits 0 to 5. Example: mask 37 (binary 100101)
     * gives rows 0, 2 and 5. The array has room for 10 but is trimmed to the count found.
     */
    public final void showCleanupDialog() {
        int clearFlags = this.prefs.getClearDataFlags();
        int[] selectedItems = new int[10];
        int selectedCount = 0;

        for (int i = 0; i < 6; i++) {
            int mask = 1 << i;
            if ((clearFlags & mask) != 0) {
                selectedItems[selectedCount] = i;
                selectedCount++;
            }
        }

        AlertDialogBuilder.create(requireContext())
                .setTitleRes(R.string.d3)
                .setMultiChoiceItems(R.array.c, Arrays.copyOf(selectedItems, selectedCount))
                .setPositiveButton(android.R.string.ok, (view, result) -> onClearDataConfirmed(view, result))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The input starts with the stored search URL; OK passes the result to onCustomHomeSet.
     */
    public final void showHomePageDialog(SettingsItem item, int position) {
        AlertDialogBuilder.create(requireContext())
                .setTitleRes(R.string.dz)
                .setInput(this.prefs.getSearchUrl(), getString(R.string.dz), 3)
                .setPositiveButton(android.R.string.ok, (dialog, result) -> onCustomHomeSet(item, position, dialog, result))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Same as showCleanupDialog, but over the setMargin mask, and it saves through onFlagsSaved
     * without clearing anything.
     */
    public final void showFlagsDialog() {
        int flags = this.prefs.getMargin();
        int[] checkedItems = new int[10];
        int checkedCount = 0;

        for (int i = 0; i < 6; i++) {
            int mask = 1 << i;
            if ((flags & mask) != 0) {
                checkedItems[checkedCount] = i;
                checkedCount++;
            }
        }

        AlertDialogBuilder.create(requireContext())
                .setTitleRes(R.string.d4)
                .setMultiChoiceItems(R.array.c, Arrays.copyOf(checkedItems, checkedCount))
                .setPositiveButton(android.R.string.ok, (dialog, result) -> onFlagsSaved(dialog, result))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Shown after a language change; its positive button leads to openRatingPage.
     */
    public final void showRateDialog() {
        AlertDialogBuilder.create(requireContext())
                .setTitleRes(R.string.je)
                .setMessageRes(R.string.n8)
                .setPositiveButton(R.string.dt, (view, result) -> openRatingPage(view, result))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Does nothing when no dialog is open, so each result handler can call it unconditionally.
     */
    public final void dismissProgressDialog() {
        AlertDialogBuilder dialog = this.progressDialog;
        if (dialog == null) {
            return;
        }

        dialog.dismiss();
        this.progressDialog = null;
    }

    /**
     * On Lollipop and later the system tree picker opens, starting at the current path when that
     * is a uri; if no activity handles it, the error is logged and nothing else opens. Older
     * versions get a text input under the storage root path, handled by onDownloadDirChosen.
     */
    public final void showDownloadDirPicker() {
        String current = this.prefs.getDownloadPath();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                openDocumentLauncher.launch(FileUtils.isUri(current) ? Uri.parse(current) : null);
            } catch (ActivityNotFoundException e) {
                timber.log.Timber.e(e);
            }
            return;
        }

        AlertDialogBuilder.create(requireContext())
                .setTitleRes(R.string.fg)
                .setMessage(PathUtils.storagePath(File.separator))
                .setInput(current, getString(R.string.f6), 1)
                .setPositiveButton(android.R.string.ok, (view, result) -> onDownloadDirChosen(view, result))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * A stored path equal to the Downloads directory name skips the list and opens the picker.
     * Otherwise row 0 resets to the default and row 1 opens the picker.
     */
    public final void showDownloadDirDialog() {
        String current = this.prefs.getDownloadPath();
        if (Environment.DIRECTORY_DOWNLOADS.equals(current)) {
            showDownloadDirPicker();
            return;
        }

        AlertDialogBuilder dialogBuilder = AlertDialogBuilder.create(requireContext());
        dialogBuilder.setTitleRes(R.string.fg);
        dialogBuilder.setItems(new String[]{getString(R.string.r), getString(R.string.h)},
                (parent, view, which, id) -> onDownloadDirOptionSelected(parent, view, which, id));
        dialogBuilder.show();
    }

    /**
     * Both parameters are unused; it only opens FontSettingsFragment.
     */
    public final void openProfileSettings(SettingsItem item, int position) {
        FragmentUtils.openScreen(this, FontSettingsFragment.class);
    }

    /**
     * Five fixed labels map to bits 0 to 4 of getAdvancedFlags; for example, flags 9 checks rows 0
     * and 3. Higher bits are not shown, and saving rebuilds the mask only from the checked rows.
     */
    public final void showAdvancedFlagsDialog() {
        String[] labels = new String[5];
        labels[0] = getString(R.string.y);
        labels[1] = getString(R.string.g);
        labels[2] = getString(R.string.sq);
        labels[3] = getString(R.string.a1);
        labels[4] = getString(R.string.np);
        int flags = this.prefs.getAdvancedFlags();
        int[] checkedItems = new int[10];
        int checkedCount = 0;

        for (int i = 0; i < 5; i++) {
            if ((1 << i & flags) != 0) {
                checkedItems[checkedCount] = i;
                checkedCount++;
            }
        }

        AlertDialogBuilder.create(requireContext())
                .setTitle(getString(R.string.sw))
                .setMessage(getString(R.string.kg))
                .setMultiChoiceLabels(labels, Arrays.copyOf(checkedItems, checkedCount))
                .setPositiveButton(android.R.string.ok, (view, result) -> onAdvancedFlagsChanged(view, result))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Builds a new full-width, wrap-height picker on each call, configured by setupColorPalette.
     * highlightEnabled reaches onHighlightSelected as wasFocused; item 29's redirect passes true.
     */
    public final void showColorPaletteDialog(SettingsItem item, int position, boolean highlightEnabled) {
        ItemPicker palette = (ItemPicker) new ViewBuilder<>(new ItemPicker(requireContext()),
                new LinearLayout.LayoutParams(-1, -2))
                .configure(this::setupColorPalette)
                .build();

        AlertDialogBuilder dialog = AlertDialogBuilder.create(requireContext())
                .setTitleRes(R.string.tn)
                .setView(palette);
        dialog.show();

        // The listener is set after show and captures this dialog so the handler can dismiss it.
        palette.setHighlightChangedListener(highlight -> {
            onHighlightSelected(item, position, dialog, highlightEnabled, highlight);
        });
    }

    /**
     * The accent picker is built once and cached in colorPalette. On later calls it is still
     * inside the previous dialog's container, and a view can have only one parent, so
     * removeAllViews on that parent frees it before setView. The listener is replaced each time so
     * it dismisses the current dialog.
     */
    public final void showAccentDialog(SettingsItem item, int position) {
        LinearLayout palette = this.colorPalette;
        if (palette == null) {
            ItemPicker picker = this.colorPalette = new ItemPicker(requireContext());
            int[] icons = {
                    R.drawable.a9,
                    R.drawable.a_,
                    R.drawable.aa
            };
            picker.setItemTextColor(ResourceUtils.getThemeColor(requireContext(), R.attr.a7));
            this.colorPalette.setItemHighlightColor(DimenUtils.getColor(requireContext(), R.color.p));
            this.colorPalette.setItemDrawableTint(ResourceUtils.getThemeColor(requireContext(), R.attr.a5));
            this.colorPalette.setItemDrawaleHeight(ActionBarIcons.dpToPx(requireContext(), 90f));
            this.colorPalette.setItemDrawableWidth(ActionBarIcons.dpToPx(requireContext(), 50f));
            this.colorPalette.setItemTextSize(TextSizeUtils.scaledTextSize(requireContext()));
            this.colorPalette.setItemBackground(DimenUtils.getDrawable(requireContext(), R.drawable.r));
            this.colorPalette.setItemsWithIcons(R.array.d, icons, this.prefs.getThemeMode());
        } else {
            ((ViewGroup) palette.getParent()).removeAllViews();
        }

        AlertDialogBuilder dialog = AlertDialogBuilder.create(requireContext())
                .setTitleRes(R.string.ho)
                .setView(this.colorPalette);
        dialog.show();

        this.colorPalette.setHighlightChangedListener(index -> onAccentSelected(item, position, dialog, index));
    }

    /**
     * The name is "<bz>_<e7>_<dateStamp>". On KitKat and later the create-document screen is tried
     * first. If it is unavailable, or the version is older, the Downloads path runs in a task
     * posted to the view, after this click handling returns.
     */
    public final void exportZip() {
        String baseName = getString(R.string.bz) + "_" + getString(R.string.e7) + "_" + this.dateStamp;
        boolean launched = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                exportZipLauncher.launch(baseName);
                launched = true;
            } catch (ActivityNotFoundException e) {
                timber.log.Timber.e(e);
            }
        }

        if (!launched) {
            requireView().post(() -> startZipExport(baseName));
        }
    }

    /**
     * HTML counterpart of exportZip, with R.string.g in the name.
     */
    public final void exportHtml() {
        String baseName = requireContext().getResources().getString(R.string.bz) + "_" + requireContext().getResources().getString(R.string.g) + "_" + this.dateStamp;
        boolean launched = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                exportHtmlLauncher.launch(baseName);
                launched = true;
            } catch (ActivityNotFoundException e) {
                timber.log.Timber.e(e);
            }
        }

        if (!launched) {
            requireView().post(() -> startHtmlExport(baseName));
        }
    }

    /**
     * Storage permission is requested only on API 23 through 28, and outside that range the write
     * runs at once. The action is stored first either way, so onPermissionResult can find it.
     */
    public final void requestHtmlExport(String fileName) {
        this.pendingAction = () -> writeHtmlFile(fileName);
        int sdkInt = Build.VERSION.SDK_INT;

        if (sdkInt >= Build.VERSION_CODES.M && sdkInt <= Build.VERSION_CODES.P) {
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            this.pendingAction.run();
        }
    }

    /**
     * Shows the existing dialog again instead of stacking a second one. A new one ignores back and
     * outside touches, so it stays up until dismissProgressDialog.
     */
    public final void showProgressDialog() {
        AlertDialogBuilder dialogBuilder = this.progressDialog;

        if (dialogBuilder != null) {
            dialogBuilder.show();
            return;
        }

        dialogBuilder = AlertDialogBuilder.create(requireContext())
                .setProgressMessage(R.string.ub)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false);
        this.progressDialog = dialogBuilder;
        dialogBuilder.show();
    }

    /**
     * A null uri, as from a cancelled picker, returns before any dialog shows. The write runs on
     * the io scheduler, and its result is handled on the main thread; errors are only logged.
     */
    public final void exportHtmlToUri(Uri uri, String displayName) {
        if (uri == null) {
            return;
        }

        showProgressDialog();

        Single.fromCallable(() -> writeBookmarksTo(uri))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(LifecycleBinder.bind(getViewLifecycleOwner()))
                .subscribe(result -> {
                    showHtmlExportResult(displayName, result);
                }, timber.log.Timber::e);
    }

    /**
     * Shows the stored download location, as given by getDeviceName, as item 14's subtitle;
     * returns without change if getItemAt gives no item.
     */
    public final void refreshDownloadDirSummary() {
        int adapterIndex = this.settingsAdapter.indexOfId(14);
        SettingsItem item = this.settingsAdapter.getItemAt(adapterIndex);
        if (item == null) {
            return;
        }

        String deviceName = this.prefs.getDeviceName(requireContext());
        item.setSubtitle(deviceName);
        this.settingsAdapter.updateItem(adapterIndex);
    }

    /**
     * ZIP counterpart of requestHtmlExport, parking writeZipFile in pendingAction.
     */
    public final void requestZipExport(String baseName) {
        this.pendingAction = () -> writeZipFile(baseName);
        int sdkVersion = Build.VERSION.SDK_INT;

        if ((sdkVersion >= Build.VERSION_CODES.M) && (sdkVersion <= Build.VERSION_CODES.P)) {
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            pendingAction.run();
        }
    }

    /**
     * Same flow as exportHtmlToUri around zipBackupToUri; targetPath is used only for the success
     * toast.
     */
    public final void exportZipToUri(Uri uri, String targetPath) {
        if (uri == null) {
            return;
        }

        showProgressDialog();

        Single.fromCallable(() -> zipBackupToUri(uri))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(LifecycleBinder.bind(getViewLifecycleOwner()))
                .subscribe(success -> onExportResult(targetPath, success), timber.log.Timber::e);
    }

    /**
     * Built on first use from this fragment's prefs and dataSource plus the app's data, cache and
     * log directories, then returned from the cache on later calls.
     */
    public BackupManager getBackupManager() {
        if (this.backupManager == null) {
            Context context = requireContext();
            BrowserSettings settings = this.prefs;
            DataSource dataSrc = this.dataSource;

            this.backupManager = new BackupManager(context, settings, AppEnvironment.getDataDir(), dataSrc,
                    AppServices.getPreferences().getStore(), AppEnvironment.getCacheDir(), AppEnvironment.getLogDir());
        }

        return this.backupManager;
    }

    /**
     * Prefills the input with the stored home URL when the custom option (3) is current, otherwise
     * with Charsets.DEFAULT_PAGE.
     */
    public final void showHomePageInputDialog(SettingsItem item, int position) {
        String defaultValue = Charsets.DEFAULT_PAGE;

        final int currentLinkMode = this.prefs.getWindowWidth();
        if (currentLinkMode == 3) {
            defaultValue = this.prefs.getHomeUrl();
        }

        AlertDialogBuilder.create(requireContext())
                .setTitleRes(R.string.sd)
                .setInput(defaultValue, getString(R.string.sd), 3)
                .setPositiveButton(android.R.string.ok, (view, result) -> onCustomStartPageSet(item, position, view, result))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The checked row comes from getWindowWidth, where 3 marks the custom start page.
     */
    public final void showStartupDialog(SettingsItem item, int position) {
        AlertDialogBuilder.create(requireContext())
                .setTitleRes(R.string.ia)
                .setSingleChoiceRes(R.array.e, this.prefs.getWindowWidth(), (dialog, view, which, id) -> {
                    onHomePageOptionSelected(item, position, dialog, view, which, id);
                }).show();
    }

    /**
     * Picks an HTML bookmark file, trying the document picker first on KitKat and later. If that
     * is missing, or the version is older, GetContent with the same type is tried, and a second
     * failure is only logged.
     */
    public final void launchBackupPicker() {
        boolean launched = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String[] mimeTypes = new String[]{"text/html"};
            try {
                importBookmarksLauncher.launch(mimeTypes);
                launched = true;
            } catch (ActivityNotFoundException e) {
                timber.log.Timber.e(e);
            }
        }

        if (!launched) {
            try {
                String mimeType = "text/html";
                importFileLauncher.launch(mimeType);
            } catch (ActivityNotFoundException e) {
                timber.log.Timber.e(e);
            }
        }
    }

    /**
     * Both restore launchers deliver to restoreBackup: this one from the document picker, the next
     * from GetContent.
     */
    public final ActivityResultLauncher<String[]> restoreZipLauncher = registerForActivityResult(new lib.base.ui.contract.OpenDocumentContract(), uri -> {
        restoreBackup(uri);
    });

    public final ActivityResultLauncher<String> restoreFileLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
        restoreBackup(uri);
    });

    /**
     * Both bookmark import launchers deliver to importBookmarks.
     */
    public final ActivityResultLauncher<String[]> importBookmarksLauncher = registerForActivityResult(new lib.base.ui.contract.OpenDocumentContract(), uri -> {
        importBookmarks(uri);
    });

    public final ActivityResultLauncher<String> importFileLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
        importBookmarks(uri);
    });

    /**
     * The string passed to launch is the suggested file name; the created uri goes to exportZipTo,
     * or exportHtmlTo for the next launcher.
     */
    public final ActivityResultLauncher<String> exportZipLauncher = registerForActivityResult(new CreateDocumentContract("application/zip"), uri -> {
        exportZipTo(uri);
    });

    public final ActivityResultLauncher<String> exportHtmlLauncher = registerForActivityResult(new CreateDocumentContract("text/html"), uri -> {
        exportHtmlTo(uri);
    });

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration happens on attach, before any of the view callbacks above.
        AppEnvironment.from(context).register(this);
    }

    /**
     * A null uri returns at once. Otherwise the file is parsed and imported on the io scheduler,
     * and onBookmarksImported reports the count on the main thread.
     */
    public final void importBookmarks(Uri uri) {
        if (uri == null) {
            return;
        }

        showProgressDialog();

        Single.fromCallable(() -> readBookmarksFromUri(uri))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(LifecycleBinder.bind(getViewLifecycleOwner()))
                .subscribe(this::onBookmarksImported);
    }

    /**
     * The document picker is offered plain text and ZIP files, and the fallback accepts any type.
     * restoreFromUri therefore decides by the ".zip" name suffix, not by MIME type.
     */
    public final void launchRestorePicker() {
        boolean launched = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String[] mimeTypes = new String[]{"text/plain", "application/zip"};
            try {
                restoreZipLauncher.launch(mimeTypes);
                launched = true;
            } catch (ActivityNotFoundException e) {
                timber.log.Timber.e(e);
            }
        }

        if (!launched) {
            try {
                String mimeType = "*/*";
                restoreFileLauncher.launch(mimeType);
            } catch (ActivityNotFoundException e) {
                timber.log.Timber.e(e);
            }
        }
    }

    /**
     * Shows the progress dialog, runs restoreFromUri on the io scheduler and passes its status to
     * onRestoreResult on the main thread.
     */
    public final void restoreBackup(Uri uri) {
        if (uri == null) {
            return;
        }

        showProgressDialog();

        Single.fromCallable(() -> restoreFromUri(uri))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(LifecycleBinder.bind(getViewLifecycleOwner()))
                .subscribe(this::onRestoreResult, timber.log.Timber::e);
    }
}
