package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.Properties;

/** The configured mail server: the settings MAIL_SERVER (host), MAIL_PORT and MAIL_SENDER (the sender's address). */
public class MailServerUtil {

    /** The mail server's settings by name; a setting without a row is left out. */
    public static Properties getMailProps() {
        Properties props = new Properties();
        for (String name : new String[] {"MAIL_SERVER", "MAIL_PORT", "MAIL_SENDER"}) {
            // A setting without a value is left out, since Properties holds no null; callers check
            // each key.
            String value = ADSMPersUtil.getSyMParameter(name);
            if (value != null) {
                props.put(name, value);
            }
        }
        return props;
    }
}
