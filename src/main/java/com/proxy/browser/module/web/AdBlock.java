/*
 * Decides whether a URL should be blocked by looking up its host in a host set, and holds a list
 * of whitelist keywords for substring checks. The host set is static and filled once from the
 * "hosts.txt" asset on a background thread started by the first constructor that finds it empty.
 * Lookups made before loading finishes see only the lines read so far. Keywords are reloaded from
 * BookmarkDao's whitelist on every construction.
 */
package com.proxy.browser.module.web;

import android.content.Context;
import android.content.res.AssetManager;

import com.proxy.browser.module.bookmarks.BookmarkDao;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AdBlock {
    private Context context;
    /**
     * Shared by all instances; each construction replaces its contents with the current whitelist.
     */
    private static final List<String> keywords = new ArrayList<>();

    // Filled by the loader thread while WebView threads look hosts up, so every access is synchronized.
    private static final Set<String> hosts = Collections.synchronizedSet(new HashSet<>());

    private static final Locale locale = Locale.getDefault();

    private static void loadHosts(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AssetManager assets = context.getAssets();
                // Each line of the asset becomes one lowercased host entry, exactly as written.
                // Read errors end the load quietly and keep the lines read so far.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open("hosts.txt")))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        hosts.add(line.toLowerCase(locale));
                    }
                } catch (IOException e) {
                }
            }
        }).start();
    }

    /**
     * Synchronized on the class, so two constructors cannot clear and refill the list at the same
     * time.
     */
    private static synchronized void loadKeywords(Context context) {
        BookmarkDao dao = new BookmarkDao(context);
        dao.open(false);
        keywords.clear();
        for (String b : dao.getWhitelist())
            keywords.add(b);
        dao.close();

    }

    public AdBlock(Context context) {
        this.context = context;
        if (hosts.isEmpty())
            loadHosts(context);
        loadKeywords(context);
    }

    public boolean matchesKeyword(String url) {
        for (String b : keywords)
            if (url.contains(b))
                return true;
        return false;
    }

    private static String extractHost(String url) throws URISyntaxException {
        url = url.toLowerCase(locale);
        int slashIndex = url.indexOf('/', 8);

        if (slashIndex != -1) {
            url = url.substring(0, slashIndex);
        }

        String domain = new URI(url).getHost();
        // When URI finds no host, as in a string without a scheme, the lowercased and cut string
        // is used as the host.
        if (domain == null)
            return url;
        return domain.startsWith("www.") ? domain.substring(4) : domain;
    }

    /**
     * Matching is exact on the whole host, so the entry "example.com" does not block
     * "ads.example.com".
     */
    public boolean isBlocked(String url) {
        String host;
        try {
            host = extractHost(url);
        } catch (URISyntaxException e) {
            // A URL that cannot be parsed is never blocked.
            return false;
        }
        return hosts.contains(host.toLowerCase(locale));
    }
}
