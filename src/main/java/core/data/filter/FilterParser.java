package core.data.filter;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import core.data.model.Subscription;
import lib.base.script.net.UrlFetcher;
import timber.log.Timber;

/**
 * Adblock Plus filter syntax: checks single rules and downloads subscription lists.
 */
public final class FilterParser {
    private static final Pattern TITLE = Pattern.compile("^!\\s*Title\\s*:\\s*(.+)$", Pattern.CASE_INSENSITIVE);

    private FilterParser() {
    }

    /** A rule that passed parse(). */
    public static final class Filter {
        public static final int BLOCK = 0;
        public static final int ALLOW = 1;
        public static final int HIDE = 2;
        public static final int UNHIDE = 3;

        public final String text;
        public final int type;

        Filter(String text, int type) {
            this.text = text;
            this.type = type;
        }
    }

    /**
     * Returns the rule, or null when the line is not one: blank, a comment ("!"), a list header
     * ("[Adblock ..."), an element-hiding rule without a selector, a request rule with an empty or
     * blank-containing pattern, or an invalid /regular expression/.
     */
    public static Filter parse(String line) {
        if (line == null) {
            return null;
        }
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("!") || text.startsWith("[")) {
            return null;
        }
        int hide = indexOfHiding(text);
        if (hide >= 0) {
            boolean unhide = text.startsWith("#@#", hide);
            boolean extended = !unhide && (text.startsWith("#?#", hide) || text.startsWith("#$#", hide));
            int selectorStart = hide + (unhide || extended ? 3 : 2);
            String domains = text.substring(0, hide);
            String selector = text.substring(selectorStart).trim();
            if (selector.isEmpty() || domains.contains(" ") || domains.contains("/")) {
                return null;
            }
            return new Filter(text, unhide ? Filter.UNHIDE : Filter.HIDE);
        }
        int type = Filter.BLOCK;
        String rule = text;
        if (rule.startsWith("@@")) {
            type = Filter.ALLOW;
            rule = rule.substring(2);
        }
        String pattern = rule;
        int dollar = rule.lastIndexOf('$');
        if (dollar >= 0 && !(rule.startsWith("/") && rule.endsWith("/"))) {
            String options = rule.substring(dollar + 1);
            pattern = rule.substring(0, dollar);
            if (options.isEmpty()) {
                return null;
            }
        }
        if (pattern.isEmpty() && dollar < 0) {
            return null;
        }
        for (int i = 0; i < pattern.length(); i++) {
            if (Character.isWhitespace(pattern.charAt(i))) {
                return null;
            }
        }
        if (pattern.length() > 2 && pattern.startsWith("/") && pattern.endsWith("/")) {
            try {
                Pattern.compile(pattern.substring(1, pattern.length() - 1));
            } catch (PatternSyntaxException e) {
                return null;
            }
        }
        return new Filter(text, type);
    }

    private static int indexOfHiding(String text) {
        int i = text.indexOf('#');
        while (i >= 0 && i + 1 < text.length()) {
            char next = text.charAt(i + 1);
            if (next == '#') {
                return i;
            }
            if ((next == '@' || next == '?' || next == '$') && i + 2 < text.length() && text.charAt(i + 2) == '#') {
                return i;
            }
            i = text.indexOf('#', i + 1);
        }
        return -1;
    }

    /**
     * Whether the subscription is set up to be loaded: an http(s) list URL and a local file to
     * keep it in. (The update action downloads every subscription for which this holds.)
     */
    public static boolean isLoaded(String url, String path) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(path)) {
            return false;
        }
        String lower = url.toLowerCase(java.util.Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Downloads the list to the subscription's file and records its rule count, title (when it has
     * none) and update time on the subscription. Blocking (HTTP); returns false when the download
     * failed, leaving the old file and values.
     */
    public static boolean loadSubscription(Subscription subscription) {
        byte[] body;
        try {
            body = UrlFetcher.fetchBytes(subscription.getUrl());
        } catch (IOException e) {
            Timber.w(e, "filter list download failed: %s", subscription.getUrl());
            return false;
        }
        File file = new File(subscription.getPath());
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        File temp = new File(file.getPath() + ".part");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(body);
        } catch (IOException e) {
            Timber.w(e, "cannot write %s", temp);
            temp.delete();
            return false;
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            return false;
        }
        String text = new String(body, StandardCharsets.UTF_8);
        int count = 0;
        String title = null;
        for (String line : text.split("\r?\n")) {
            if (title == null) {
                java.util.regex.Matcher m = TITLE.matcher(line.trim());
                if (m.matches()) {
                    title = m.group(1).trim();
                }
            }
            if (parse(line) != null) {
                count++;
            }
        }
        subscription.setCount(count);
        if (TextUtils.isEmpty(subscription.getTitle()) && title != null) {
            subscription.setTitle(title);
        }
        subscription.setUpdatedAt(System.currentTimeMillis());
        return true;
    }
}
