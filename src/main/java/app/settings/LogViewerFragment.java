/*
 * Displays the log files of the file-logging trees currently planted in Timber, and lets the user
 * delete them or share them as a zip archive. The text view starts with device info. File contents
 * are then read on an IO thread in chunks of up to 50 lines and appended on the main thread, and
 * scrolling to the bottom requests the next chunk. The fields fileIndex, filePosition and loading
 * form a read cursor shared by loadNextChunk, readNextChunk and appendChunk, and reloadLogs resets
 * that cursor. All background work is bound to the view lifecycle.
 */
package app.settings;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.tuyafeng.support.widget.TYFActionBar;

import browser.centent.com.R;

import lib.common.ui.builder.ViewBuilder;
import lib.support.ui.dialog.AlertDialogBuilder;
import lib.support.ui.util.ActionBarIcons;
import lib.toolkit.ui.widget.ObservableScrollView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import app.browser.icon.DrawableUtils;
import app.ui.FileLoggingTree;
import app.ui.fragment.ActionBarFragment;
import app.ui.lifecycle.LifecycleBinder;
import app.script.rules.ActionBarUtils;
import app.script.rules.FileUtils;
import app.script.rules.KeyboardUtils;
import app.script.rules.PathUtils;
import app.browser.ui.util.TextSizeUtils;
import app.browser.base.style.ViewDelay;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class LogViewerFragment extends ActionBarFragment {
    public TextView logView;
    public TYFActionBar actionBar;
    /**
     * Holds the existing, non-empty log files found by the last reloadLogs; each reload replaces
     * the list rather than changing it.
     */
    public List<File> logFiles;
    /**
     * Index into logFiles of the file being read; it equals the list size once every file has been
     * fully appended.
     */
    public int fileIndex = 0;
    /**
     * True while a chunk read is in flight, so scroll events cannot start overlapping reads that
     * would advance the cursor twice.
     */
    public boolean loading = false;
    /**
     * Character offset into the current file where the next chunk starts, counting each line plus
     * one for its newline.
     */
    public long filePosition = 0;
    /**
     * Id of the delete action, kept so reloadLogs can hide the action when no logs remain.
     */
    public int deleteActionId;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // reloadLogs dereferences both logView and actionBar, so both must be set by the time the
        // view is created.
        reloadLogs();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        ScrollView scrollView = new ViewBuilder<>(new ObservableScrollView(requireContext()), new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            .apply(this::configureScrollView)
            .build();
        logView = new ViewBuilder<>(new TextView(requireContext()), new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            .margin(ActionBarIcons.dpToPx(requireContext(), 16f))
            .apply(this::styleLogView)
            .build();
        scrollView.addView(logView);
        return scrollView;
    }

    @Override
    public void onActionBarCreated(TYFActionBar actionBar) {
        super.onActionBarCreated(actionBar);
        this.actionBar = actionBar;

        ActionBarUtils.setTitleRes(actionBar, R.string.ea);

        // Assigning the generated id inline records it in deleteActionId for later visibility
        // changes.
        final TYFActionBar.ActionItem deleteAction = new TYFActionBar.ActionItem(
            deleteActionId = ActionBarIcons.generateId(),
            0,
            DrawableUtils.createIcon(requireContext(), R.drawable.be, R.string.qf),
            getString(R.string.s)
        );
        actionBar.addAction(deleteAction, this::onDeleteClicked);
        final TYFActionBar.ActionItem shareAction = new TYFActionBar.ActionItem(
            ActionBarIcons.generateId(),
            0,
            DrawableUtils.createIcon(requireContext(), R.drawable.d8, R.string.rw),
            getString(R.string.am)
        );
        actionBar.addAction(shareAction, this::onShareClicked);
    }

    // Deletes the given files and reloads the view if any of them was removed
    public void countValidLogs(final List<File> logFiles) {
        if (logFiles == null || logFiles.isEmpty()) return;
        // Deletion runs on the IO thread and returns how many files were actually removed;
        // reloadIfFound reloads only when that count is above zero.
        Single.fromCallable(() -> {
                int count = 0;
                for (File file : logFiles) {
                    if (FileUtils.delete(file))
                        count ++;
                }
                return count;
            }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(LifecycleBinder.bind(getViewLifecycleOwner()))
            .subscribe(
                this::reloadIfFound,
                Throwable::printStackTrace
            );
    }

    public final void zipAndShareLogs(final List<File> logFiles) {
        int size = logFiles.size();
        // An empty list does nothing and shows no dialog.
        if (size <= 0) return;

        // This loading dialog cannot be cancelled and stays up until onZipPrepared or the error
        // handler dismisses it.
        final AlertDialogBuilder dialog = AlertDialogBuilder.create(requireContext())
            .setLoadingMessage(R.string.ub)
            .setCancelable(false)
            .setCanceledOnTouchOutside(false);
        dialog.show();
        final File first = logFiles.get(0);

        // The archive and the info file are both written next to the first log file.
        final File parentDir = first.getParentFile();
        // The stamp runs from a four-digit year down to seconds, so archive names created in
        // different seconds do not collide.
        final String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault())
            .format(System.currentTimeMillis());
        // Device info is read here on the main thread, and only the resulting string is passed
        // into the background task.
        final String message = KeyboardUtils.getDeviceInfo(requireContext());
        final File destFile = new File(parentDir, "via-log-" + time + ".zip");
        // The info file is added to a copy so the viewer's list stays unchanged
        final List<File> zipFiles = new ArrayList<File>(logFiles);
        Observable.fromCallable(() -> {
                File messageFile = new File(parentDir, "info.txt");
                FileUtils.writeText(messageFile, message);

                zipFiles.add(messageFile);

                // The Boolean result of zipping goes to onZipPrepared; the info file is not
                // removed here.
                return PathUtils.zip(destFile.getAbsolutePath(), zipFiles);
            }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(LifecycleBinder.bind(getViewLifecycleOwner()))
            .subscribe(
                (res) -> onZipPrepared(destFile, dialog, res),
                (err) -> dialog.dismiss()
            );
    }

    public final void reloadLogs() {
        logFiles = findLogFiles();

        // The delete action is shown only when there is at least one log to act on.
        actionBar.setActionVisible(deleteActionId, !logFiles.isEmpty());
        final String message = KeyboardUtils.getDeviceInfo(requireContext());

        // The view text is replaced rather than appended to, so a reload starts again from device
        // info and a blank line.
        logView.setText(message);
        logView.append("\n\n");

        // Resetting the cursor makes the next read start at the beginning of the first file, and
        // clearing loading lets loadNextChunk start at once.
        fileIndex = 0;
        filePosition = 0;
        loading = false;

        loadNextChunk();
    }

    private void reloadIfFound(Integer foundCount) {
        // Reloads only when at least one file was really deleted.
        if (foundCount > 0)
            reloadLogs();
    }

    public final boolean sendIssueEmail(File zipFile) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        // The email MIME type targets mail apps. The method returns false when none can be
        // launched, so the caller can fall back to a generic share.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"reports@mail.example"});
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Via Issue Report");

        Uri uri = Uri.fromFile(zipFile);
        // From API 24, file URIs cannot be handed to other apps, so a FileProvider content URI
        // with a temporary read grant is used instead.
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(requireContext(), "browser.centent.com.provider", zipFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Any launch failure, such as no matching activity, yields false.
        try {
            startActivity(intent);
            return true;
        } catch (Exception ignored) {}
        return false;
    }

    public final void shareZipFile(File zipFile) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/zip");

        Uri uri = Uri.fromFile(zipFile);
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(requireContext(), "browser.centent.com.provider", zipFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public final List<File> findLogFiles() {
        List<File> targetFiles = new ArrayList<File>();
        // Only FileLoggingTree instances contribute a path; other planted trees are ignored.
        for (timber.log.Timber.Tree tree : timber.log.Timber.forest()) {
            if (tree instanceof FileLoggingTree) {
                targetFiles.add(new File(((FileLoggingTree) tree).getFilePath()));
            }
        }

        List<File> files = new ArrayList<File>();
        for (File file : targetFiles) {
            // Missing paths, directories and empty files are dropped, so an empty result hides the
            // delete action and makes sharing a no-op.
            if (file.exists() && file.isFile() && file.length() > 0)
                files.add(file);
        }

        return files;
    }

    public final void loadNextChunk() {
        // A read starts only when none is running and the cursor still points at a file; once
        // fileIndex reaches the list size, further scroll events do nothing.
        if (!loading && fileIndex >= 0 && fileIndex < logFiles.size()) {
            loading = true;
            Observable.fromCallable(this::readNextChunk)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(LifecycleBinder.bind(getViewLifecycleOwner()))
                .subscribe(this::appendChunk, timber.log.Timber::d);
        }
    }

    // Reads up to 50 lines of the current file, continuing where the last read stopped
    private Serializable readNextChunk() {
        final StringBuilder content = new StringBuilder();
        // A file that vanished after the list was built is skipped by moving the cursor to the
        // next file, and this call returns an empty chunk.
        if (!logFiles.get(fileIndex).exists()) {
            ++fileIndex;
            filePosition = 0;
        } else {
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(logFiles.get(fileIndex)), "UTF-8");
                BufferedReader reader = new BufferedReader(in)
            ) {
                // skip returns how many characters were actually skipped, and that count becomes
                // the new base offset.
                filePosition = reader.skip(filePosition);
                String line = null;
                int i = 0;
                // i is tested before each readLine, so at most 50 lines are read. After 50 lines
                // the loop exits with line still non-null and fileIndex unchanged.
                while (i ++ < 50 && (line = reader.readLine()) != null) {
                    // Adds one for the newline that readLine strips, so the next skip lands at the
                    // start of the following line.
                    filePosition += line.length() + 1;
                    content.append(line).append("\n");
                }

                // A null line means end of file was reached in this chunk, so the cursor moves to
                // the next file at offset zero. A file of exactly 50 lines therefore needs one
                // extra, empty read to advance.
                if (line == null) {
                    ++fileIndex;
                    filePosition = 0;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return content.toString();
    }

    private void appendChunk(Serializable value) {
        // Clearing the flag lets the next bottom-of-scroll event fetch more.
        loading = false;
        logView.setTextIsSelectable(false);
        logView.append((CharSequence) value);
        logView.setTextIsSelectable(true);
    }

    public final void confirmDelete(final List<File> files) {
        if (files == null || files.isEmpty()) return;

        // Deletion starts only from the positive button; cancel just closes the dialog.
        AlertDialogBuilder.create(requireContext())
            .setTitle(R.string.s)
            .setMessageText(getString(R.string.el, "logs"))
            .setPositiveButton(R.string.s, (view, handle) -> onDeleteConfirmed(files, view, handle))
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    // Loads the next chunk once the view is scrolled to the bottom
    private void onScrollChanged(ObservableScrollView scrollView, int l, int t, int oldL, int oldT) {
        // The last child is the log TextView, and up is the distance in pixels still hidden below
        // the visible area.
        int bottom = scrollView.getChildAt(scrollView.getChildCount() - 1).getHeight();
        int up = bottom - (scrollView.getHeight() + scrollView.getScrollY());
        // Only an exact zero counts. For example, content 2000, viewport 800 and scrollY 1200 give
        // 0 and trigger a load, while the loading flag absorbs repeated events at the bottom.
        if (up == 0) loadNextChunk();
    }

    private void configureScrollView(ObservableScrollView scroll) {
        scroll.setFillViewport(true);
        scroll.setScrollViewListener(this::onScrollChanged);
    }

    private void styleLogView(TextView textView) {
        textView.setTextIsSelectable(true);
        textView.setTypeface(Typeface.MONOSPACE);
        ViewDelay.applyTextSize(textView, TextSizeUtils.getMonoTextSize(requireContext()));
        ViewDelay.applyStyle(textView);
    }

    private void onDeleteClicked(View view) {
        // Passes the current list, so the files deleted are the ones being displayed.
        confirmDelete(logFiles);
    }

    private void onDeleteConfirmed(List logs, View view, AlertDialogBuilder.DialogHandle handle) {
        countValidLogs(logs);
    }

    private void onShareClicked(View view) {
        zipAndShareLogs(logFiles);
    }

    private void onZipPrepared(File zipFilePath, AlertDialogBuilder dialog, Boolean state) {
        // Email is tried first, and generic sharing is used only if email could not be started. A
        // false result or a missing archive shares nothing, and the dialog is closed in every
        // case.
        if (state && zipFilePath.exists() && !sendIssueEmail(zipFilePath))
            shareZipFile(zipFilePath);

        dialog.dismiss();
    }
}
