/*
 * parse sorts one trimmed line into a comment or header (null), an element-hiding rule (HIDE or
 * UNHIDE) or a request rule (BLOCK or ALLOW). The Filter constructor builds each request rule by
 * turning the address pattern into a regular expression with toRegex and reading the options;
 * matches then checks both. loadSubscription fetches a list over HTTP, moves it into place through
 * a .part file and counts its lines with parse; isLoaded decides beforehand whether a subscription
 * can be fetched at all. Store uses parse to count rules and keeps only BLOCK and ALLOW filters
 * for matching.
 */
package core.data.filter;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import core.data.model.Subscription;
import lib.base.script.net.UrlFetcher;
import timber.log.Timber;

/**
 * Adblock Plus filter syntax: checks single rules and downloads subscription lists.
 */
public final class FilterParser {
    /**
     * Matches a header such as "! Title: My list" and captures "My list"; the word "title" may be
     * in any case.
     */
    private static final Pattern TITLE = Pattern.compile("^!\\s*Title\\s*:\\s*(.+)$", Pattern.CASE_INSENSITIVE);

    private FilterParser() {
    }

    /** A rule that passed parse(). */
    public static final class Filter {
        public static final int BLOCK = 0;
        public static final int ALLOW = 1;
        public static final int HIDE = 2;
        public static final int UNHIDE = 3;

        /**
         * The whole trimmed line as given, including any "@@" and options.
         */
        public final String text;
        public final int type;
        /** Request rules: the address pattern as a regular expression; null for element-hiding rules. */
        private final Pattern address;
        /**
         * Set by third-party and ~third-party; if a rule has both, matches goes by thirdParty
         * alone.
         */
        private boolean thirdParty;
        private boolean firstParty;
        private final List<String> domains = new ArrayList<>();
        private final List<String> notDomains = new ArrayList<>();

        Filter(String text, int type) {
            this.text = text;
            this.type = type;
            // Element-hiding rules have no address, so matches always returns false for them.
            this.address = null;
        }

        /** A request rule: its address pattern and its options (after "$", comma-separated; may be empty). */
        Filter(String text, int type, String pattern, String options) {
            this.text = text;
            this.type = type;
            boolean matchCase = false;
            // Unknown options, such as resource types, fall through every branch and are ignored;
            // an empty options string splits into one empty entry that matches no branch.
            for (String option : options.split(",")) {
                String o = option.trim().toLowerCase(Locale.ROOT);
                if (o.equals("match-case")) {
                    matchCase = true;
                } else if (o.equals("third-party")) {
                    thirdParty = true;
                } else if (o.equals("~third-party")) {
                    firstParty = true;
                } else if (o.startsWith("domain=")) {
                    // The option was lowercased above, so listed domains are lowercase; "~"
                    // entries become exclusions and empty entries are skipped.
                    for (String d : o.substring(7).split("\\|")) {
                        if (d.startsWith("~")) {
                            notDomains.add(d.substring(1));
                        } else if (!d.isEmpty()) {
                            domains.add(d);
                        }
                    }
                }
            }
            // Case-insensitive unless match-case was given, so the pattern is compiled only after
            // all options are read.
            this.address = Pattern.compile(toRegex(pattern), matchCase ? 0 : Pattern.CASE_INSENSITIVE);
        }

        /**
         * Whether this request rule applies to a request for url made by a page of pageHost: the address
         * matches its pattern ("||" anchors a host and its subdomains, "|" the start or end, "*" any text,
         * "^" a separator, /.../ a regular expression) and the options it keeps allow it: third-party or
         * ~third-party (the request's host is, or is not, the page's host, a subdomain of it or a parent),
         * domain=a|~b (pages of these hosts or their subdomains) and match-case. Resource-type options are
         * not known for a page's request and leave the rule as it is. Element-hiding rules match no request.
         */
        public boolean matches(String url, String pageHost) {
            // find() lets the pattern match anywhere in the URL unless toRegex anchored it.
            if (address == null || !address.matcher(url).find()) {
                return false;
            }
            if (thirdParty || firstParty) {
                String host = Uri.parse(url).getHost();
                // Same site when either host equals the other or is a subdomain of it: a request
                // to cdn.example.com from a page on example.com counts, while a null host or page
                // host never does.
                boolean sameSite = host != null && pageHost != null
                        && (isSubdomain(host, pageHost) || isSubdomain(pageHost, host));
                // A third-party rule fails for same-site requests; a ~third-party rule (thirdParty
                // false) fails for cross-site ones.
                if (thirdParty == sameSite) {
                    return false;
                }
            }
            // Exclusions are checked first and win over inclusions; with no page host the domain
            // lists cannot match, so a rule with domain= entries returns false.
            for (String d : notDomains) {
                if (pageHost != null && isSubdomain(pageHost, d)) {
                    return false;
                }
            }
            if (domains.isEmpty()) {
                return true;
            }
            for (String d : domains) {
                if (pageHost != null && isSubdomain(pageHost, d)) {
                    return true;
                }
            }
            return false;
        }

        private static boolean isSubdomain(String host, String domain) {
            host = host.toLowerCase(Locale.ROOT);
            // Only host is lowercased, because domains arrive lowercased from the options; the
            // leading dot keeps badexample.com from matching example.com.
            return host.equals(domain) || host.endsWith("." + domain);
        }

        private static String toRegex(String pattern) {
            // A /regular expression/ is used as written; the length check keeps "//" from becoming
            // an empty expression.
            if (pattern.length() > 2 && pattern.startsWith("/") && pattern.endsWith("/")) {
                return pattern.substring(1, pattern.length() - 1);
            }
            StringBuilder regex = new StringBuilder();
            int start = 0;
            int end = pattern.length();
            if (pattern.startsWith("||")) {
                // "||ads.example.com^" becomes
                // ^[a-z][a-z0-9+.-]*://([^/?#]*\.)?ads\.example\.com([^\w.%-]|$), which matches
                // that host or any subdomain right after the scheme.
                regex.append("^[a-z][a-z0-9+.-]*://([^/?#]*\\.)?");
                start = 2;
            } else if (pattern.startsWith("|")) {
                regex.append('^');
                start = 1;
            }
            // end > start stops a lone "|" from being taken as both the start and the end anchor.
            boolean anchorEnd = end > start && pattern.charAt(end - 1) == '|';
            if (anchorEnd) {
                end--;
            }
            for (int i = start; i < end; i++) {
                char c = pattern.charAt(i);
                if (c == '*') {
                    regex.append(".*");
                } else if (c == '^') {
                    // A separator is any character other than a letter, digit, "_", ".", "%" or
                    // "-", or the end of the URL.
                    regex.append("([^\\w.%-]|$)");
                } else {
                    if (!Character.isLetterOrDigit(c)) {
                        // Java regex reads a backslash before a character that is not a letter or
                        // digit as that literal character, so "." and "?" in the pattern match
                        // only themselves.
                        regex.append('\\');
                    }
                    regex.append(c);
                }
            }
            return anchorEnd ? regex.append('$').toString() : regex.toString();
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
        // Hiding separators are looked for first, so "example.com##.ad" becomes an element rule
        // and is never read as an address.
        int hide = indexOfHiding(text);
        if (hide >= 0) {
            boolean unhide = text.startsWith("#@#", hide);
            boolean extended = !unhide && (text.startsWith("#?#", hide) || text.startsWith("#$#", hide));
            // Skips the separator: two characters for "##", three for "#@#", "#?#" and "#$#";
            // extended rules are still typed HIDE.
            int selectorStart = hide + (unhide || extended ? 3 : 2);
            String domains = text.substring(0, hide);
            String selector = text.substring(selectorStart).trim();
            // The domain part may be empty, for a rule on all sites; a space or "/" in it rejects
            // the whole line instead of retrying it as a request rule.
            if (selector.isEmpty() || domains.contains(" ") || domains.contains("/")) {
                return null;
            }
            return new Filter(text, unhide ? Filter.UNHIDE : Filter.HIDE);
        }
        int type = Filter.BLOCK;
        String rule = text;
        if (rule.startsWith("@@")) {
            type = Filter.ALLOW;
            // The type comes from "@@", but text keeps the prefix.
            rule = rule.substring(2);
        }
        String pattern = rule;
        String options = "";
        int dollar = rule.lastIndexOf('$');
        // The last "$" splits off the options, except in a /regular expression/, where "$" is an
        // end anchor: "||ads.example.com^$third-party" gives the pattern "||ads.example.com^" and
        // the options "third-party".
        if (dollar >= 0 && !(rule.startsWith("/") && rule.endsWith("/"))) {
            options = rule.substring(dollar + 1);
            pattern = rule.substring(0, dollar);
            if (options.isEmpty()) {
                return null;
            }
        }
        // An empty pattern is kept only with options, as in "$third-party": toRegex then gives an
        // empty expression that find() matches in every URL.
        if (pattern.isEmpty() && dollar < 0) {
            return null;
        }
        for (int i = 0; i < pattern.length(); i++) {
            if (Character.isWhitespace(pattern.charAt(i))) {
                return null;
            }
        }
        // Compiled here once so bad expressions are rejected, and the Filter constructor's compile
        // of the same text does not throw.
        if (pattern.length() > 2 && pattern.startsWith("/") && pattern.endsWith("/")) {
            try {
                Pattern.compile(pattern.substring(1, pattern.length() - 1));
            } catch (PatternSyntaxException e) {
                return null;
            }
        }
        return new Filter(text, type, pattern, options);
    }

    private static int indexOfHiding(String text) {
        // Finds the first "#" that starts "##", "#@#", "#?#" or "#$#": for "a#b##c" the "#" at 1
        // is passed over and 3 is returned, while a lone "#", as in a URL fragment, gives -1.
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
            // The whole body is held in memory; if the fetch fails, nothing on disk or on the
            // subscription changes.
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
        // Written to a ".part" file and then renamed, so the list file is not replaced by a
        // partial download; a failed write or rename deletes the partial file and keeps the old
        // one.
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
        // Lines split on LF or CRLF; every line parse accepts is counted, element-hiding rules
        // included, so this count can exceed what Store.getActiveRules keeps.
        for (String line : text.split("\r?\n")) {
            // Only the first title line is taken.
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
        // A title already set on the subscription is kept.
        if (TextUtils.isEmpty(subscription.getTitle()) && title != null) {
            subscription.setTitle(title);
        }
        // The time of this download, in milliseconds since the epoch.
        subscription.setUpdatedAt(System.currentTimeMillis());
        return true;
    }
}
