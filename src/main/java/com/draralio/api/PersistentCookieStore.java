/*
 * Keeps cookies in one private SharedPreferences file named cookie_store, with one string entry
 * per cookie keyed by name, domain and path. add writes or removes an entry. Every read parses all
 * entries again, skipping expired or unreadable ones. All CookieStore methods lock on the
 * instance.
 */
package com.draralio.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The cookie store behind API.getCookieManager(). Every cookie lives in its own
 * SharedPreferences file, so a saved sign-in keeps its session cookie after a restart.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String PREFS_NAME = "cookie_store";

    private SharedPreferences getPrefs() {
        return MyApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String key(HttpCookie cookie) {
        return cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        // A cookie without a domain takes the request host, so get can match it later.
        if (cookie.getDomain() == null && uri != null) {
            cookie.setDomain(uri.getHost());
        }
        SharedPreferences.Editor editor = getPrefs().edit();
        // max-age 0 means the server removes the cookie
        if (cookie.getMaxAge() == 0) {
            editor.remove(key(cookie));
        } else {
            // Only name, value, domain and path are saved; other attributes are not kept.
            String s = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
            if (cookie.getPath() != null) {
                s += "; path=" + cookie.getPath();
            }
            editor.putString(key(cookie), s);
        }
        editor.apply();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        List<HttpCookie> result = new ArrayList<>();
        // A URI without a host matches no cookie and gives an empty list.
        String host = uri.getHost();
        for (HttpCookie cookie : getCookies()) {
            // Matches on the host alone, either by exact domain or by HttpCookie.domainMatches;
            // the path is not compared.
            if (host != null && (host.equalsIgnoreCase(cookie.getDomain()) || HttpCookie.domainMatches(cookie.getDomain(), host))) {
                result.add(cookie);
            }
        }
        return result;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> cookies = new ArrayList<>();
        for (Map.Entry<String, ?> entry : getPrefs().getAll().entrySet()) {
            try {
                // Each entry holds one cookie, so the first parsed one is taken; a string that
                // fails to parse is skipped.
                HttpCookie cookie = HttpCookie.parse(String.valueOf(entry.getValue())).get(0);
                if (!cookie.hasExpired()) {
                    cookies.add(cookie);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return cookies;
    }

    @Override
    public synchronized List<URI> getURIs() {
        // Cookies are kept by name, domain and path, not by URI.
        return new ArrayList<>();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        // The key comes from the cookie alone; the URI is not used.
        boolean had = getPrefs().contains(key(cookie));
        getPrefs().edit().remove(key(cookie)).apply();
        return had;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean had = !getPrefs().getAll().isEmpty();
        getPrefs().edit().clear().apply();
        return had;
    }

    /**
     * "name=value" of every cookie, as the sockets send them in their Cookie header.
     */
    public List<String> getCookiesList() {
        List<String> list = new ArrayList<>();
        for (HttpCookie cookie : getCookies()) {
            list.add(cookie.getName() + "=" + cookie.getValue());
        }
        return list;
    }
}
