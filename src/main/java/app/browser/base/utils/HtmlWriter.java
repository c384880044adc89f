/*
 * Converts between BookmarkRequest lists and the bookmark HTML format. write builds a Node tree
 * from the entries' folder paths, and writeNode prints it recursively. read scans the text with
 * one regular expression and a stack of folder paths, rebuilding the same path strings that
 * childPath makes, so a list written and read back keeps its folders.
 */
package app.browser.base.utils;

import app.browser.data.request.BookmarkRequest;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes and reads the common browser bookmark HTML file (Netscape bookmark file: nested DL lists, folders as
 * DT/H3, links as DT/A HREF). Entries are BookmarkRequests: a link's folder is the "/"-joined path of folder
 * names ("" = top level); a folder row (isFolder) has its parent's path as folder and its name as title.
 */
public final class HtmlWriter {
    public static final String SEPARATOR = "/";

    private HtmlWriter() {
    }

    /** Joins a parent path and a folder name; a "/" inside the name is replaced so the path stays splittable. */
    public static String childPath(String parent, String name) {
        String safe = name == null ? "" : name.replace(SEPARATOR, "\u2215");
        // A null or empty parent means top level: childPath("", "Work") is "Work", and
        // childPath("Work", "Docs") is "Work/Docs".
        return parent == null || parent.isEmpty() ? safe : parent + SEPARATOR + safe;
    }

    /** Writes the entries and returns the number of links written. */
    public static int write(OutputStream out, List<BookmarkRequest> requests) throws IOException {
        Node root = new Node("");
        for (BookmarkRequest r : requests) {
            if (r.isFolder()) {
                // Folder rows only create their node, so an empty folder still gets an H3 and its
                // own list.
                root.folder(childPath(r.getFolder(), r.getTitle()));
            } else {
                root.folder(r.getFolder()).links.add(r);
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n");
        sb.append("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n");
        sb.append("<TITLE>Bookmarks</TITLE>\n<H1>Bookmarks</H1>\n");
        int count = writeNode(sb, root, 0);
        // The writer is flushed but not closed, so the caller's stream stays open and is still the
        // caller's to close.
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        writer.write(sb.toString());
        writer.flush();
        return count;
    }

    private static int writeNode(StringBuilder sb, Node node, int depth) {
        String indent = repeat("    ", depth);
        int count = 0;
        sb.append(indent).append("<DL><p>\n");
        // Within each list, subfolders come first in the order they were first seen, then links in
        // input order. The count covers the links of this list plus those of all nested lists.
        for (Node child : node.children.values()) {
            sb.append(indent).append("    <DT><H3>").append(escape(child.name)).append("</H3>\n");
            count += writeNode(sb, child, depth + 1);
        }
        for (BookmarkRequest link : node.links) {
            sb.append(indent).append("    <DT><A HREF=\"").append(escape(link.getUrl())).append("\">")
                    .append(escape(link.getTitle())).append("</A>\n");
            count++;
        }
        sb.append(indent).append("</DL><p>\n");
        return count;
    }

    /**
     * Group 1 captures a folder title, and groups 2 and 3 capture a link's HREF and text; the bare
     * DL patterns only open or close a list. DOTALL lets a title or link text span lines, and the
     * lazy ".*?" stops each one at its nearest closing tag.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "<H3[^>]*>(.*?)</H3>|<A\\s[^>]*?HREF\\s*=\\s*\"([^\"]*)\"[^>]*>(.*?)</A>|<DL[^>]*>|</DL\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Reads a bookmark HTML file: folder rows (also empty folders) and links, in file order. */
    public static List<BookmarkRequest> read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder text = new StringBuilder();
        char[] buf = new char[8192];
        int n;
        while ((n = reader.read(buf)) > 0) {
            text.append(buf, 0, n);
        }
        List<BookmarkRequest> result = new ArrayList<>();
        List<String> stack = new ArrayList<>();
        String pendingFolder = null;
        boolean seenTopList = false;
        Matcher m = TOKEN.matcher(text);
        while (m.find()) {
            String token = m.group();
            // A folder title is only remembered here; it becomes a folder when the next DL opens.
            if (m.group(1) != null) {
                pendingFolder = unescape(m.group(1).trim());
            } else if (m.group(2) != null) {
                // The stack holds full paths, so a link takes the path of the innermost open list,
                // or "" before any list has opened.
                String path = stack.isEmpty() ? "" : stack.get(stack.size() - 1);
                result.add(new BookmarkRequest(unescape(m.group(2).trim()), unescape(m.group(3).trim()), path));
            } else if (token.startsWith("</")) {
                if (!stack.isEmpty()) {
                    stack.remove(stack.size() - 1);
                }
            } else {
                String parent = stack.isEmpty() ? "" : stack.get(stack.size() - 1);
                // The first DL with no title before it is the file's top list and adds no folder
                // row. Every later DL makes a folder, even without an H3, in which case the name
                // is empty.
                if (!seenTopList && pendingFolder == null) {
                    seenTopList = true;
                    stack.add("");
                } else {
                    String name = pendingFolder == null ? "" : pendingFolder;
                    BookmarkRequest folder = BookmarkRequest.folderEntry(childPath(parent, name), name);
                    // The folder row keeps its parent's path as folder and its own name as title,
                    // so childPath of the two gives back the path pushed on the stack.
                    folder.setFolder(parent);
                    result.add(folder);
                    stack.add(childPath(parent, name));
                }
                seenTopList = true;
                pendingFolder = null;
            }
        }
        return result;
    }

    /** The entries as a String (used by the sync payload and tests). */
    public static String toHtml(List<BookmarkRequest> requests) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            write(out, requests);
        } catch (IOException e) {
            return "";
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(s);
        return sb.toString();
    }

    static String escape(String s) {
        if (s == null) return "";
        // "&" is replaced first so that the entities added after it are not escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String unescape(String s) {
        // Inner tags are stripped first, and "&amp;" is decoded last, so a text such as "&amp;lt;"
        // becomes "&lt;" and not "<".
        return s.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&#x27;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
    }

    private static final class Node {
        final String name;
        final Map<String, Node> children = new LinkedHashMap<>();
        final List<BookmarkRequest> links = new ArrayList<>();

        Node(String name) {
            this.name = name;
        }

        Node folder(String path) {
            Node node = this;
            if (path == null || path.isEmpty()) {
                return node;
            }
            // The -1 limit keeps empty parts, so "A//B" gives a folder with an empty name between
            // A and B. A name already present reuses the existing child instead of adding a second
            // one.
            for (String part : path.split(SEPARATOR, -1)) {
                Node next = node.children.get(part);
                if (next == null) {
                    next = new Node(part);
                    node.children.put(part, next);
                }
                node = next;
            }
            return node;
        }
    }
}
