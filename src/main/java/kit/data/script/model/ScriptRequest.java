/*
 * Turns user-script text into a ScriptInfo ready to store, reading the "// ==UserScript=="
 * metadata block line by line. Both entry points, create for fetched or file scripts and parse for
 * editor text, go through read and then set the source and fall back on it as the update URL. read
 * returns null unless it finds a start marker, a later end marker and a non-empty @name, so
 * callers must handle null. The info object is shared by reference and never copied, so the
 * enabled setters change what getInfo hands out. compareVersions is a standalone helper for
 * deciding whether a fetched version is newer.
 */
package kit.data.script.model;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A script to insert or update: its code and the metadata read from its "// ==UserScript==" block.
 */
public class ScriptRequest {
    public static final String HEADER_START = "// ==UserScript==";
    public static final String HEADER_END = "// ==/UserScript==";
    private static final Pattern META = Pattern.compile("^//\\s*@([\\w:.-]+)(?:\\s+(.*))?$");

    private final ScriptInfo info;

    private ScriptRequest(ScriptInfo info) {
        this.info = info;
    }

    /**
     * Reads the script fetched from url (null for a file). Returns null when the metadata block is
     * missing, unterminated or names no script. Without @updateURL/@downloadURL the script is
     * updated from url.
     */
    public static ScriptRequest create(String content, String url) {
        ScriptRequest request = read(content);
        if (request == null) {
            return null;
        }
        request.info.setSource(url);
        // An update URL from the header (or from @downloadURL, already applied by read) wins; an
        // empty or null url leaves it null.
        if (request.info.getUpdateUrl() == null && url != null && !url.isEmpty()) {
            request.info.setUpdateUrl(url);
        }
        return request;
    }

    /**
     * Reads the code typed in the editor; oldSource is the edited script's source URL (kept), or
     * null. Returns null when the metadata block cannot be read.
     */
    public static ScriptRequest parse(String code, String oldSource) {
        ScriptRequest request = read(code);
        if (request == null) {
            return null;
        }
        // The previous source is kept even when it is null, so a file script edited in the editor
        // stays without a source.
        request.info.setSource(oldSource);
        if (request.info.getUpdateUrl() == null && oldSource != null && !oldSource.isEmpty()) {
            request.info.setUpdateUrl(oldSource);
        }
        return request;
    }

    private static ScriptRequest read(String code) {
        if (code == null) {
            return null;
        }
        // Handles both LF and CRLF endings; line indexes found here are reused in the second loop.
        String[] lines = code.split("\r?\n");
        int start = -1;
        int end = -1;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            // Only the first start marker counts, and the end marker is looked for only after it,
            // so an end marker above the block is ignored.
            if (start < 0 && line.startsWith(HEADER_START)) {
                start = i;
            } else if (start >= 0 && line.startsWith(HEADER_END)) {
                end = i;
                break;
            }
        }
        if (start < 0 || end < 0) {
            return null;
        }
        ScriptInfo info = new UserScript();
        String downloadUrl = null;
        // Only lines strictly between the two markers are read; lines that don't match META, such
        // as blank lines or plain comments, are skipped.
        for (int i = start + 1; i < end; i++) {
            Matcher m = META.matcher(lines[i].trim());
            if (!m.matches()) {
                continue;
            }
            String key = m.group(1);
            String value = m.group(2) == null ? "" : m.group(2).trim();
            switch (key) {
                case "name":
                    // The first @name wins, unlike @namespace and @run-at, where a later line
                    // overwrites an earlier one.
                    if (info.getName() == null) {
                        info.setName(value);
                    }
                    break;
                case "namespace":
                    info.setNamespace(value);
                    break;
                case "version":
                    info.setVersion(value.isEmpty() ? null : value);
                    break;
                case "description":
                    if (info.getDescription() == null) {
                        info.setDescription(value);
                    }
                    break;
                case "match":
                    // List keys keep every non-empty value in header order, duplicates included.
                    addTo(info.getMatches(), value);
                    break;
                case "include":
                    addTo(info.getIncludes(), value);
                    break;
                case "exclude":
                case "exclude-match":
                    addTo(info.getExcludes(), value);
                    break;
                case "require":
                    addTo(info.getRequires(), value);
                    break;
                case "updateURL":
                    info.setUpdateUrl(value.isEmpty() ? null : value);
                    break;
                case "downloadURL":
                    // Held aside rather than stored, so @updateURL wins whichever of the two comes
                    // first in the header.
                    downloadUrl = value.isEmpty() ? null : value;
                    break;
                case "homepageURL":
                case "homepage":
                case "website":
                    info.setHomepageUrl(value);
                    break;
                case "run-at":
                    info.setRunAt(value);
                    break;
                default:
                    break;
            }
        }
        // A header that has no @name, or only an empty one, makes the whole script unreadable.
        if (info.getName() == null || info.getName().isEmpty()) {
            return null;
        }
        if (info.getUpdateUrl() == null && downloadUrl != null) {
            info.setUpdateUrl(downloadUrl);
        }
        // The stored code is the full text, header included, not just the body after the end
        // marker.
        info.setCode(code);
        return new ScriptRequest(info);
    }

    private static void addTo(List<String> list, String value) {
        if (!value.isEmpty()) {
            list.add(value);
        }
    }

    public ScriptInfo getInfo() {
        return info;
    }

    public String getKey() {
        return info.getKey();
    }

    public String getCode() {
        return info.getCode();
    }

    public List<String> getRequires() {
        return info.getRequires();
    }

    /** Enabled state the stored script gets (an update keeps the installed script's). */
    public void setUpdateEnabled(boolean enabled) {
        info.setEnabled(enabled);
    }

    /** Keeps the stored state (ScriptInfo.getState()) when an edit is saved. */
    public void setState(boolean state) {
        info.setEnabled(state);
    }

    /** Compares dotted versions number by number ("1.10" > "1.9"); null counts as lowest. */
    public static int compareVersions(String a, String b) {
        // Null sorts below any version: (null, "1") gives -1, ("1", null) gives 1, two nulls give
        // 0.
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        String[] pa = a.split("[.-]");
        String[] pb = b.split("[.-]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // Missing parts count as "0", so "1.0" and "1" compare equal.
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c;
            try {
                // Numeric parts compare as numbers, "1.10" against "1.9" gives 10 > 9; if either
                // part is not a number they compare as strings, so "1.0-beta" against "1.0-rc"
                // compares "beta" with "rc" and is lower.
                c = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } catch (NumberFormatException e) {
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
