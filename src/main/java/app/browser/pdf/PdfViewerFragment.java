/*
 * Opens a PDF from a file path or Uri when the view is created and lists its pages in a
 * RecyclerView, rendering each page into a bitmap as it is bound. The file descriptor and
 * PdfRenderer are opened in onViewCreated and kept in fields until onDestroyView closes them. The
 * adapter reads the renderer field, so it shows nothing once that field is cleared. When the file
 * cannot be opened, the title gets a note and no adapter is set.
 */
package app.browser.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

/**
 * Shows a PDF file's pages one below the other (rendered with {@link PdfRenderer}). Arguments: "pdfPath", a file
 * path or a content:// or file:// Uri string; optional "pdfName", the title shown above the pages.
 */
public class PdfViewerFragment extends Fragment {
    public static final String ARG_PATH = "pdfPath";
    public static final String ARG_NAME = "pdfName";

    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    public TextView titleView;
    public RecyclerView pagesView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.LTGRAY);
        // A clickable root takes touches itself, so they do not reach views under this fragment.
        root.setClickable(true);
        titleView = new TextView(requireContext());
        titleView.setPadding(24, 24, 24, 24);
        titleView.setBackgroundColor(Color.WHITE);
        titleView.setSingleLine(true);
        root.addView(titleView, new LinearLayout.LayoutParams(-1, -2));
        pagesView = new RecyclerView(requireContext());
        pagesView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // A height of 0 with weight 1 lets the page list fill whatever height the title leaves.
        root.addView(pagesView, new LinearLayout.LayoutParams(-1, 0, 1));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        String path = args.getString(ARG_PATH);
        String name = args.getString(ARG_NAME);
        // Text with "://" is parsed as a Uri and anything else is taken as a file path:
        // "/sdcard/Download/a.pdf" gives a file Uri whose last segment, "a.pdf", becomes the title
        // when no name is given.
        Uri uri = path == null ? null : path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path));
        titleView.setText(name != null ? name : uri != null && uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "");
        try {
            // file Uris are opened directly, while other schemes go through the ContentResolver;
            // either way the descriptor is read-only.
            descriptor = uri == null ? null : "file".equals(uri.getScheme())
                    ? ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY)
                    : requireContext().getContentResolver().openFileDescriptor(uri, "r");
            if (descriptor != null) {
                renderer = new PdfRenderer(descriptor);
            }
        } catch (IOException | RuntimeException | LinkageError e) {
            Timber.e(e);
        }
        if (renderer == null) {
            titleView.append("\n(cannot open this file)");
            return;
        }
        pagesView.setAdapter(new PageAdapter());
    }

    @Override
    public void onDestroyView() {
        // The renderer is closed before the descriptor it reads from, and both fields are nulled
        // so a late bind or count sees no document.
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
            descriptor = null;
        }
        super.onDestroyView();
    }

    private final class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView image = new ImageView(parent.getContext());
            image.setAdjustViewBounds(true);
            image.setBackgroundColor(Color.WHITE);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-1, -2);
            params.setMargins(0, 8, 0, 8);
            image.setLayoutParams(params);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setForegroundGravity(Gravity.CENTER);
            return new RecyclerView.ViewHolder(image) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ImageView image = (ImageView) holder.itemView;
            if (renderer == null) {
                return;
            }
            // Before layout the list width is 0, so the screen width is used instead; Math.max
            // keeps the width at least 1 for createBitmap.
            int width = Math.max(1, pagesView.getWidth() > 0 ? pagesView.getWidth() : getResources().getDisplayMetrics().widthPixels);
            // try-with-resources closes the page after rendering, since PdfRenderer allows only
            // one open page at a time.
            try (PdfRenderer.Page page = renderer.openPage(position)) {
                // The height keeps the page's aspect ratio: a 612 by 792 page at width 1080 gives
                // 1080 * 792 / 612 = 1397 after integer division.
                int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // The page is drawn onto a white bitmap so that transparent PDF areas show white
                // rather than see-through.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                image.setImageBitmap(bitmap);
            } catch (RuntimeException e) {
                Timber.e(e);
            }
        }

        @Override
        public int getItemCount() {
            // Zero rows once onDestroyView has cleared the renderer.
            return renderer == null ? 0 : renderer.getPageCount();
        }
    }
}
