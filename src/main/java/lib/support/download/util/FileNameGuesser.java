/*
 * Takes the name from Content-Disposition, otherwise from the URL's last path segment, otherwise
 * uses "download". It then replaces forbidden characters and adds an extension taken from the MIME
 * type when the name has none.
 */
package lib.support.download.util;

import android.net.Uri;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Picks a file name for a download from its Content-Disposition, its URL and its MIME type. */
public final class FileNameGuesser {
    /**
     * Matches filename="report.pdf" as well as filename*=UTF-8''na%20me.txt. The captured part is
     * then percent-decoded, so the second becomes "na me.txt".
     */
    private static final Pattern DISPOSITION =
            Pattern.compile("filename\\*?\\s*=\\s*(?:UTF-8'')?\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

    private FileNameGuesser() {
    }

    public static String guess(String url, String contentDisposition, String mime) {
        String name = null;
        if (contentDisposition != null) {
            Matcher m = DISPOSITION.matcher(contentDisposition);
            if (m.find()) {
                name = Uri.decode(m.group(1).trim());
            }
        }
        if (name == null || name.isEmpty()) {
            String segment = url == null ? null : Uri.parse(url).getLastPathSegment();
            name = segment == null || segment.isEmpty() ? "download" : segment;
        }
        // No folders in a name.
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        // A dot at index 0 does not count as an extension. "data" with application/pdf becomes
        // "data.pdf", and ".config" gets an extension added too.
        if (name.lastIndexOf('.') <= 0 && mime != null) {
            String ext = MimeTypes.extensionFor(mime.toLowerCase(Locale.ROOT));
            if (ext != null) {
                name = name + "." + ext;
            }
        }
        return name;
    }
}
