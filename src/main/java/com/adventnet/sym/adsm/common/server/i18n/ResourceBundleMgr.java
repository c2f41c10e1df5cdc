/*
 * Reads ApplicationResources.properties once, as UTF-8, when the class is initialised, and wraps
 * it in the one bundle that every getBundle overload returns. The locale, request or login passed
 * in never changes which texts come back.
 */
package com.adventnet.sym.adsm.common.server.i18n;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/** Hands out the bundle of ApplicationResources.properties; the program ships its English text only. */
public class ResourceBundleMgr {
    private static final ResourceBundleMgr INSTANCE = new ResourceBundleMgr();
    private final AdventNetResourceBundle bundle;

    private ResourceBundleMgr() {
        Properties texts = new Properties();
        try (Reader in = new InputStreamReader(ResourceBundleMgr.class.getClassLoader().getResourceAsStream("ApplicationResources.properties"), StandardCharsets.UTF_8)) {
            texts.load(in);
        } catch (IOException ex) {
            // The constructor runs from the static field's initialiser and cannot throw a checked
            // exception, so a read error is wrapped and the class then fails to initialise.
            throw new UncheckedIOException(ex);
        }
        bundle = new AdventNetResourceBundle(texts);
    }

    public static ResourceBundleMgr getInstance() {
        return INSTANCE;
    }

    public AdventNetResourceBundle getBundle(Locale locale) {
        return bundle;
    }

    public AdventNetResourceBundle getBundle(HttpServletRequest request) {
        return bundle;
    }

    public AdventNetResourceBundle getBundle(Long loginId) {
        return bundle;
    }
}
