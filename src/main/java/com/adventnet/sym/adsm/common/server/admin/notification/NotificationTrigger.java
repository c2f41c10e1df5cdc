/*
 * Sends mail for one action, whose domain, technician, module and action name are fixed at
 * construction and appear only in the log line. Set the templates and the audit module name before
 * start(), which reads them and the macro's current objects. start() never calls the macro's
 * init(), so a macro with no objects sends nothing. The mail settings are read again on each
 * start().
 */
package com.adventnet.sym.adsm.common.server.admin.notification;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.MailServerUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** Sends notification templates as mail through the configured mail server, the macros of each object filled in. */
public class NotificationTrigger {

    private static final Logger LOGGER = Logger.getLogger(NotificationTrigger.class.getName());

    private final String domainName;
    private final AdventNetResourceBundle rb;
    private final Long loginId;
    private final NotificationMacro macro;
    private final String moduleName;
    private final String actionName;
    private final ArrayList<NotificationTemplate> templates = new ArrayList<NotificationTemplate>();
    /**
     * Stays null until setAuditModuleName is called, and is then logged as "null".
     */
    private String auditModuleName;

    public NotificationTrigger(String domainName, AdventNetResourceBundle rb, Long loginId, NotificationMacro macro, String moduleName, String actionName) {
        this.domainName = domainName;
        this.rb = rb;
        this.loginId = loginId;
        this.macro = macro;
        this.moduleName = moduleName;
        this.actionName = actionName;
    }

    /** The templates to send: in place of those set before when replace is true, after them otherwise. */
    public void setNotificationTemplates(ArrayList<NotificationTemplate> list, boolean replace) {
        if (replace) {
            templates.clear();
        }
        templates.addAll(list);
    }

    public void setAuditModuleName(String auditModuleName) {
        this.auditModuleName = auditModuleName;
    }

    /** Sends each template to its recipients, one mail for each object of the macro; the mail server must be configured. */
    public void start() throws Exception {
        Properties mailProps = MailServerUtil.getMailProps();
        // The port and sender go into the session only when they are stored; otherwise JavaMail's
        // own defaults apply.
        Properties session = new Properties();
        session.put("mail.smtp.host", mailProps.getProperty("MAIL_SERVER"));
        if (mailProps.containsKey("MAIL_PORT")) {
            session.put("mail.smtp.port", mailProps.getProperty("MAIL_PORT"));
        }
        if (mailProps.containsKey("MAIL_SENDER")) {
            session.put("mail.from", mailProps.getProperty("MAIL_SENDER"));
        }
        for (NotificationTemplate template : templates) {
            // One mail goes out for each template and object, so 2 templates and 3 objects send 6
            // mails.
            for (Object details : macro.getNameVsDetails().values()) {
                MimeMessage mail = new MimeMessage(Session.getInstance(session));
                // With no argument, the sender is taken from the session's mail.from, which is set
                // above from MAIL_SENDER.
                mail.setFrom();
                mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(template.recipients));
                // The subject and message are bundle keys; this object's %name% macros are filled
                // into the localised text.
                mail.setSubject(macro.fill(rb.getString(template.subject), (Hashtable) details), "UTF-8");
                mail.setText(macro.fill(rb.getString(template.message), (Hashtable) details), "UTF-8");
                // A failure here ends start(): the mails already sent stay sent and the rest are
                // skipped.
                Transport.send(mail);
                LOGGER.info(auditModuleName + " (" + moduleName + ", " + actionName + ", domain " + domainName + ", technician " + loginId
                        + "): template " + template.id + " sent to " + template.recipients);
            }
        }
    }
}
