/*
 * Builds the language lists the translation screens choose from and sends one blocking HTTP GET
 * per translation to a server whose base address is kept in SharedPreferences. The constructor
 * fills sources with "auto" followed by CODES, and targets with CODES alone, so index 0 is each
 * list's fallback. translate reads the base address through AppEnvironment's context, builds the
 * query with Uri.encode and parses the JSON reply into a TranslationResult. Every failure returns
 * null.
 */
package app.browser.data.translate;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Client of the translation service. Its address is the setting "translate_server" (SharedPreferences "services",
 * default http://localhost:8793/): GET &lt;base&gt;translate?text=..&amp;from=..&amp;to=.. answers
 * {"text": "...", "detected": "&lt;code&gt;"} (see stubs/TranslateServer.java). translate() blocks: call it off the main
 * thread. findSource/findTarget never return null (unknown codes fall back to "auto" / English).
 */
public class Translator {
    public static final String PREFS = "services";
    public static final String KEY_SERVER = "translate_server";
    public static final String DEFAULT_SERVER = "http://localhost:8793/";

    /**
     * This order sets the order of both lists; "en" comes first, which makes it the fallback in
     * findTarget.
     */
    static final String[] CODES = {"en", "zh", "zh_HANT", "ja", "ko", "fr", "de", "es", "it", "pt", "ru", "ar",
            "hi", "nl", "pl", "tr", "vi", "th", "id"};

    /**
     * Filled once in the constructor and handed out only as unmodifiable views.
     */
    private final List<Language> sources = new ArrayList<>();
    private final List<Language> targets = new ArrayList<>();

    public Translator(LanguageNames names) {
        sources.add(new Language("auto", names.nameOf("auto")));
        for (String code : CODES) {
            sources.add(new Language(code, names.nameOf(code)));
            targets.add(new Language(code, names.nameOf(code)));
        }
    }

    public static String getServer(Context context) {
        return prefs(context).getString(KEY_SERVER, DEFAULT_SERVER);
    }

    public static void setServer(Context context, String base) {
        // apply writes to disk in the background, but a getServer call right after it already sees
        // the new value.
        prefs(context).edit().putString(KEY_SERVER, base).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public List<Language> getSources() {
        return Collections.unmodifiableList(sources);
    }

    public List<Language> getTargets() {
        return Collections.unmodifiableList(targets);
    }

    /** The source language of code, or "auto" when unknown. */
    public Language findSource(String code) {
        Language found = find(sources, code);
        return found != null ? found : sources.get(0);
    }

    /** The target language of code (or of its language part), or English when unknown. */
    public Language findTarget(String code) {
        Language found = find(targets, code);
        // A region code falls back to its language: "pt_BR" has no entry, so "pt" is looked up.
        // indexOf > 0 skips codes that begin with an underscore.
        if (found == null && code != null && code.indexOf('_') > 0) {
            found = find(targets, code.substring(0, code.indexOf('_')));
        }
        return found != null ? found : targets.get(0);
    }

    private static Language find(List<Language> languages, String code) {
        for (Language language : languages) {
            // The match is exact and case-sensitive; a null code matches nothing.
            if (language.getCode().equals(code)) {
                return language;
            }
        }
        return null;
    }

    /** Translates text; null when the service could not be reached or refused it. Blocking. */
    public TranslationResult translate(String text, String srcCode, String tgtCode) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        // Before AppEnvironment.init there is no context, so the default server is used.
        Context context = app.browser.env.AppEnvironment.getInstance() == null ? null
                : app.browser.env.AppEnvironment.getInstance().getContext();
        String base = context == null ? DEFAULT_SERVER : getServer(context);
        // A base without a trailing slash still yields <base>/translate.
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        String url = base + "translate?text=" + Uri.encode(text) + "&from=" + Uri.encode(srcCode)
                + "&to=" + Uri.encode(tgtCode);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 10 seconds to connect and 15 to read; past them the call throws an IOException and
            // translate returns null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != 200) {
                Timber.w("translate: HTTP %d", connection.getResponseCode());
                return null;
            }
            JSONObject json = new JSONObject(read(connection.getInputStream()));
            // With a null fallback, optString returns null when "text" is missing, and that case
            // counts as a refusal.
            String translated = json.optString("text", null);
            if (translated == null) {
                return null;
            }
            // Without a "detected" field, the requested source code is reported.
            return new TranslationResult(translated, json.optString("detected", srcCode));
        } catch (IOException | JSONException e) {
            Timber.w("translate failed: %s", e.getMessage());
            return null;
        } finally {
            // disconnect runs on every path, including the early null returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The whole body is collected before one UTF-8 decode, so a multi-byte character split across
     * 4096-byte chunks stays whole; try-with-resources closes the stream.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
