/*
 * Mutable holder of one stored script plus the url-rule logic that decides where it runs. The four
 * rule lists are created empty and have no setters, so callers fill them in place. appliesTo
 * combines the two static matchers: exclude rules are tried with both, @match rules with
 * matchPattern and @include rules with globMatches. getKey derives the script's identity from
 * namespace and name.
 */
package kit.data.script.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A user script as stored: its metadata (from the "// ==UserScript==" block), code, where it came
 * from (source URL) and its enabled and update state. The script list calls it UserScript (a
 * subclass with no members of its own); the records pager and editor call it ScriptInfo.
 */
public class ScriptInfo {
    private int id;
    private String name;
    private String namespace;
    private String version;
    private String description;
    private String source;
    private String code;
    private String updateUrl;
    private String homepageUrl;
    private String runAt;
    /**
     * A new script starts enabled, like the table's column default.
     */
    private boolean enabled = true;
    private boolean updateAvailable;
    private long lastCheck;
    /**
     * Never null: with no setter, these list objects stay the same for the life of the instance.
     */
    private List<String> matches = new ArrayList<>();
    private List<String> includes = new ArrayList<>();
    private List<String> excludes = new ArrayList<>();
    private List<String> requires = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    /** May be null when the script declares no @version. */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** URL the script was installed from, or null. */
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /** Where updates are fetched from; null when the script cannot be updated. */
    public String getUpdateUrl() {
        return updateUrl;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public String getHomepageUrl() {
        return homepageUrl;
    }

    public void setHomepageUrl(String homepageUrl) {
        this.homepageUrl = homepageUrl;
    }

    public String getRunAt() {
        return runAt;
    }

    public void setRunAt(String runAt) {
        this.runAt = runAt;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The stored state an edit keeps: the enabled flag. */
    public boolean getState() {
        return enabled;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    /** Status from ScriptRepository.loadStatus(id): whether a newer version was found. */
    public void setStatus(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    public long getLastCheck() {
        return lastCheck;
    }

    public void setLastCheck(long lastCheck) {
        this.lastCheck = lastCheck;
    }

    public List<String> getMatches() {
        return matches;
    }

    public List<String> getIncludes() {
        return includes;
    }

    public List<String> getExcludes() {
        return excludes;
    }

    public List<String> getRequires() {
        return requires;
    }

    /** Identifies an installed script: namespace and name. */
    public String getKey() {
        // Null parts count as empty: namespace null and name Demo give /Demo.
        return (namespace == null ? "" : namespace) + "/" + (name == null ? "" : name);
    }

    /**
     * Whether the script runs on the page: an @match or @include rule applies (a script with
     * neither runs everywhere) and no @exclude rule does.
     */
    public boolean appliesTo(String url) {
        // A null or empty url never matches, even for a script with no rules.
        if (url == null || url.isEmpty()) {
            return false;
        }
        // Exclusions win over everything and are tried both as a glob and as a match pattern, so
        // either form of @exclude works.
        for (String rule : excludes) {
            if (globMatches(rule, url) || matchPattern(rule, url)) {
                return false;
            }
        }
        // No @match and no @include means every url that is not excluded.
        if (matches.isEmpty() && includes.isEmpty()) {
            return true;
        }
        for (String rule : matches) {
            if (matchPattern(rule, url)) {
                return true;
            }
        }
        for (String rule : includes) {
            if (globMatches(rule, url)) {
                return true;
            }
        }
        return false;
    }

    /** A Chrome-style match pattern: scheme://host/path, "*" wildcards, or <all_urls>. */
    public static boolean matchPattern(String pattern, String url) {
        if (pattern == null) {
            return false;
        }
        pattern = pattern.trim();
        // Both forms cover only http, https and file urls.
        if (pattern.equals("<all_urls>") || pattern.equals("*")) {
            return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://");
        }
        int sep = pattern.indexOf("://");
        int urlSep = url.indexOf("://");
        // Either side lacking a scheme separator cannot match.
        if (sep < 0 || urlSep < 0) {
            return false;
        }
        String scheme = pattern.substring(0, sep);
        String urlScheme = url.substring(0, urlSep).toLowerCase(Locale.ROOT);
        // A * scheme admits only http and https; any other scheme must equal the url's, ignoring
        // case.
        if (scheme.equals("*")) {
            if (!urlScheme.equals("http") && !urlScheme.equals("https")) {
                return false;
            }
        } else if (!scheme.equalsIgnoreCase(urlScheme)) {
            return false;
        }
        String rest = pattern.substring(sep + 3);
        String urlRest = url.substring(urlSep + 3);
        int slash = rest.indexOf('/');
        String host = slash < 0 ? rest : rest.substring(0, slash);
        // A pattern with no path, such as *://example.com, matches any path.
        String path = slash < 0 ? "/*" : rest.substring(slash);
        int urlSlash = urlRest.indexOf('/');
        String urlHost = (urlSlash < 0 ? urlRest : urlRest.substring(0, urlSlash)).toLowerCase(Locale.ROOT);
        String urlPath = urlSlash < 0 ? "/" : urlRest.substring(urlSlash);
        int colon = urlHost.indexOf(':');
        // The url's port is dropped unless the pattern names one, so example.com matches
        // example.com:8080, while example.com:80 needs exactly that host and port.
        if (colon >= 0 && host.indexOf(':') < 0) {
            urlHost = urlHost.substring(0, colon);
        }
        host = host.toLowerCase(Locale.ROOT);
        boolean hostOk;
        if (host.equals("*")) {
            hostOk = true;
        } else if (host.startsWith("*.")) {
            String base = host.substring(2);
            hostOk = urlHost.equals(base) || urlHost.endsWith("." + base);
        } else {
            hostOk = urlHost.equals(host);
        }
        return hostOk && globMatches(path, urlPath);
    }

    /** A glob where "*" stands for any text; "/regex/" rules are regular expressions. */
    public static boolean globMatches(String glob, String text) {
        if (glob == null) {
            return false;
        }
        glob = glob.trim();
        // Text between slashes is a case-insensitive regex that may match anywhere in the text,
        // and an invalid one matches nothing; a bare // is too short and is taken as a glob.
        if (glob.length() > 2 && glob.startsWith("/") && glob.endsWith("/")) {
            try {
                return Pattern.compile(glob.substring(1, glob.length() - 1), Pattern.CASE_INSENSITIVE).matcher(text).find();
            } catch (RuntimeException e) {
                return false;
            }
        }
        // Literal runs are quoted so characters such as . and ? match themselves; only * is
        // special.
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            if (c == '*') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(".*");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
    }
}
