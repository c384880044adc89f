/*
 * Maps extensions to MIME types and back. A fixed table is checked first, and Android's
 * MimeTypeMap is the fallback for anything the table lacks. mimeFor lowercases its input before
 * any lookup. extensionFor compares the exact text it is given, so callers must lowercase first,
 * as FileNameGuesser does.
 */
package lib.support.download.util;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** File extension to MIME type. */
public final class MimeTypes {
    private static final Map<String, String> COMMON = new HashMap<>();

    static {
        // A flat array of pairs: each even index holds an extension and the next index holds its
        // type. The array must keep an even length, or pairs[i + 1] goes out of bounds.
        String[] pairs = {
                "txt", "text/plain", "html", "text/html", "htm", "text/html", "css", "text/css", "csv", "text/csv",
                "xml", "text/xml", "js", "application/javascript", "json", "application/json",
                "pdf", "application/pdf", "zip", "application/zip", "gz", "application/gzip", "tar", "application/x-tar",
                "rar", "application/vnd.rar", "7z", "application/x-7z-compressed",
                "apk", "application/vnd.android.package-archive", "epub", "application/epub+zip",
                "doc", "application/msword",
                "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "xls", "application/vnd.ms-excel", "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "ppt", "application/vnd.ms-powerpoint",
                "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif", "webp", "image/webp",
                "svg", "image/svg+xml", "bmp", "image/bmp",
                "mp3", "audio/mpeg", "ogg", "audio/ogg", "wav", "audio/wav", "m4a", "audio/mp4", "flac", "audio/flac",
                "mp4", "video/mp4", "webm", "video/webm", "mkv", "video/x-matroska", "3gp", "video/3gpp",
                "mht", "multipart/related", "bin", "application/octet-stream"};
        for (int i = 0; i < pairs.length; i += 2) {
            COMMON.put(pairs[i], pairs[i + 1]);
        }
    }

    private MimeTypes() {
    }

    /** The MIME type of an extension (without the dot), or the fallback when it is unknown. */
    public static String mimeFor(String ext, String fallback) {
        if (ext == null || ext.isEmpty()) {
            return fallback;
        }
        // Makes the lookup case-blind, so "PNG" finds image/png.
        String lower = ext.toLowerCase(Locale.ROOT);
        String mime = COMMON.get(lower);
        // An extension outside the table, such as "heic", is looked up in the platform map.
        if (mime == null) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lower);
        }
        return mime != null ? mime : fallback;
    }

    /** An extension (without the dot) for a MIME type, or null. */
    public static String extensionFor(String mime) {
        if (mime == null) {
            return null;
        }
        for (Map.Entry<String, String> entry : COMMON.entrySet()) {
            // text/html and image/jpeg each have two keys, and HashMap order is unspecified.
            // Skipping htm and jpeg makes every type match exactly one key, so text/html always
            // gives html and image/jpeg always gives jpg.
            if (entry.getValue().equals(mime) && !entry.getKey().equals("htm") && !entry.getKey().equals("jpeg")) {
                return entry.getKey();
            }
        }
        // Reached only when no entry in the table has this exact type.
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
    }
}
