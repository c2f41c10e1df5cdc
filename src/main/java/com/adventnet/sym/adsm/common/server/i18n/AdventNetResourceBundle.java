package com.adventnet.sym.adsm.common.server.i18n;

import java.util.Properties;

/** Localised text: a key's text, or the key itself where the bundle has none. */
public class AdventNetResourceBundle {
    private final Properties texts;

    AdventNetResourceBundle(Properties texts) {
        this.texts = texts;
    }

    public String getString(String key) {
        // A key without text gives the key itself, so an untranslated key shows as it is. A null
        // key gives null.
        return key == null ? null : texts.getProperty(key, key);
    }
}
