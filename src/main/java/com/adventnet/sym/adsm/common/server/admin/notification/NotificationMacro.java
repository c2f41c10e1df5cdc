package com.adventnet.sym.adsm.common.server.admin.notification;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The objects that a notification is about, each a table of macro names to values, and their filling into a template's text. */
public abstract class NotificationMacro {

    /**
     * Names are word characters only, so "%first name%" is never taken as a macro.
     */
    private static final Pattern MACRO = Pattern.compile("%(\\w+)%");

    protected Hashtable nameVsDetails = new Hashtable();

    public abstract void init(Hashtable props);

    /** Each object's macro values by the object's name. */
    public Hashtable getNameVsDetails() {
        return nameVsDetails;
    }

    /** The text with each %name% of the object's macros replaced by its value; other %...% are kept. */
    public String fill(String text, Hashtable details) {
        // quoteReplacement keeps "$" and "\" in values literal. For example, "Hi %name%, %x%" with
        // name=Ann gives "Hi Ann, %x%".
        return MACRO.matcher(text).replaceAll(m -> Matcher.quoteReplacement(details.containsKey(m.group(1)) ? String.valueOf(details.get(m.group(1))) : m.group()));
    }
}
