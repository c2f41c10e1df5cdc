// Stand-in for a PowerShell session connected to a tenant's Exchange Online (the service can't be
// had): runs the Set-Mailbox and Set-MailboxAutoReplyConfiguration lines of the script on its
// standard input against a mailbox store, the JSON file <tenantId>.json in the folder it is given.
package exchonline;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Arguments: the store folder and the tenant id. The store maps each mailbox identity to its
 * settings. Each line of the script is one cmdlet; an error is written to standard error in
 * PowerShell's form and the session exits with 1.
 */
public class ExchOnlineShell {

    /** The parameters of each cmdlet and their kinds: string, bool, date, days, or the allowed words split by '|'. */
    private static final Map<String, Map<String, String>> CMDLETS = Map.of(
            "Set-Mailbox", Map.of("Identity", "string", "Type", "Regular|Room|Equipment|Shared", "LitigationHoldEnabled", "bool",
                    "LitigationHoldDuration", "days", "HiddenFromAddressListsEnabled", "bool"),
            "Set-MailboxAutoReplyConfiguration", Map.of("Identity", "string", "AutoReplyState", "Enabled|Disabled|Scheduled",
                    "InternalMessage", "string", "ExternalMessage", "string", "ExternalAudience", "None|Known|All", "StartTime", "date", "EndTime", "date"));

    private record Parameter(String name) {
    }

    private static final class PSException extends Exception {
        PSException(String category, String message) {
            super(message + "\n    + CategoryInfo          : NotSpecified: (:) [], " + category);
        }
    }

    public static void main(String[] args) throws Exception {
        Path store = Path.of(args[0], args[1] + ".json");
        int exit = 0;
        BufferedReader script = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = script.readLine()) != null;) {
            if (line.isBlank()) {
                continue;
            }
            try {
                if (!Files.exists(store)) {
                    throw new PSException("InvalidOperationException", "No Exchange Online session: tenant '" + args[1] + "' has no mailbox store.");
                }
                JSONObject mailboxes = new JSONObject(Files.readString(store));
                run(tokens(line), mailboxes, args[1]);
                Files.writeString(store, mailboxes.toString(2));
            } catch (PSException ex) {
                System.err.println(line.split(" ", 2)[0] + " : " + ex.getMessage());
                exit = 1;
            }
        }
        System.exit(exit);
    }

    private static void run(List<Object> tokens, JSONObject mailboxes, String tenantId) throws PSException {
        String cmdlet = String.valueOf(tokens.get(0));
        Map<String, String> kinds = CMDLETS.get(cmdlet);
        if (kinds == null) {
            throw new PSException("CommandNotFoundException", "The term '" + cmdlet + "' is not recognized as the name of a cmdlet.");
        }
        JSONObject changes = new JSONObject();
        for (int i = 1; i < tokens.size(); i += 2) {
            // A value needs a parameter name before it; Exchange Online's Set-Mailbox also takes
            // Identity by position.
            if (!(tokens.get(i) instanceof Parameter) || i + 1 >= tokens.size() || tokens.get(i + 1) instanceof Parameter) {
                throw new PSException("ParameterBindingException", "A positional parameter cannot be found that accepts argument '" + tokens.get(i) + "'.");
            }
            String name = ((Parameter) tokens.get(i)).name();
            // Names match case-sensitively here; PowerShell matches parameter names in any case.
            changes.put(name, bind(name, kinds.get(name), tokens.get(i + 1)));
        }
        Object identity = changes.remove("Identity");
        if (!(identity instanceof String)) {
            throw new PSException("ParameterBindingException", "Cannot bind argument to parameter 'Identity' because it is null.");
        }
        // Only an exact store key matches; Exchange Online also finds a mailbox by alias or
        // address.
        if (!mailboxes.has((String) identity)) {
            throw new PSException("ManagementObjectNotFoundException",
                    "The operation couldn't be performed because object '" + identity + "' couldn't be found on '" + tenantId + "'.");
        }
        for (String name : changes.keySet()) {
            mailboxes.getJSONObject((String) identity).put(name, changes.get(name));
        }
    }

    /** The value of a parameter checked and converted by its kind; JSONObject.NULL for $null. */
    private static Object bind(String name, String kind, Object value) throws PSException {
        if (kind == null) {
            throw new PSException("ParameterBindingException", "A parameter cannot be found that matches parameter name '" + name + "'.");
        }
        if (kind.equals("bool") || kind.equals("string")) {
            if (kind.equals("bool") ? value instanceof Boolean : value instanceof String || value == JSONObject.NULL) {
                return value;
            }
        } else if (value instanceof String) {
            String text = (String) value;
            try {
                if (kind.equals("date")) {
                    // Only this layout binds; PowerShell also converts dates written in other
                    // forms.
                    LocalDateTime.parse(text, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                    return text;
                }
                if (kind.equals("days")) {
                    return text.equalsIgnoreCase("Unlimited") ? "Unlimited" : String.valueOf(Integer.parseUnsignedInt(text));
                }
            } catch (RuntimeException ex) {
                throw new PSException("ParameterBindingException", "Cannot convert value '" + text + "' of parameter '" + name + "'.");
            }
            for (String word : kind.split("\\|")) {
                if (word.equalsIgnoreCase(text)) {
                    return word;
                }
            }
        }
        throw new PSException("ParameterBindingException", "Cannot bind parameter '" + name + "' to the value '" + value + "'.");
    }

    /**
     * The words of a line: a parameter name after a dash as a Parameter; a quoted string with its
     * quoting undone, joined to any text right after it; $null, $true and $false as their values.
     */
    private static List<Object> tokens(String line) throws PSException {
        List<Object> tokens = new ArrayList<Object>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || isDoubleQuote(c)) {
                StringBuilder text = new StringBuilder();
                i = quoted(line, i + 1, c == '\'', text);
                // As in PowerShell's argument mode, what follows the closing quote up to a blank is the same argument.
                for (; i < line.length() && !Character.isWhitespace(line.charAt(i)); i++) {
                    text.append(line.charAt(i));
                }
                tokens.add(text.toString());
            } else {
                int start = i;
                while (i < line.length() && !Character.isWhitespace(line.charAt(i))) {
                    i++;
                }
                String word = line.substring(start, i);
                if (word.startsWith("-")) {
                    tokens.add(new Parameter(word.substring(1)));
                } else if (word.startsWith("$")) {
                    tokens.add(word.equalsIgnoreCase("$true") ? Boolean.TRUE : word.equalsIgnoreCase("$false") ? Boolean.FALSE : variable(word));
                } else {
                    tokens.add(word);
                }
            }
        }
        return tokens;
    }

    /** Reads a quoted string from index i, after its opening quote; gives the index after its closing quote. */
    private static int quoted(String line, int i, boolean single, StringBuilder text) throws PSException {
        for (; i < line.length(); i++) {
            char c = line.charAt(i);
            boolean quote = single ? c == '\'' : isDoubleQuote(c);
            if (quote && i + 1 < line.length() && (single ? line.charAt(i + 1) == '\'' : isDoubleQuote(line.charAt(i + 1)))) {
                text.append(line.charAt(++i));
            } else if (quote) {
                return i + 1;
            } else if (!single && c == '`' && i + 1 < line.length()) {
                char e = line.charAt(++i);
                // PowerShell also turns `a, `b, `f and `v into control characters; here they stay
                // letters.
                text.append(e == 'n' ? '\n' : e == 'r' ? '\r' : e == 't' ? '\t' : e == '0' ? '\0' : e);
            } else if (!single && c == '$' && i + 1 < line.length() && (Character.isLetterOrDigit(line.charAt(i + 1)) || "_({".indexOf(line.charAt(i + 1)) >= 0)) {
                throw new PSException("ParseException", "The stand-in expands no variables or subexpressions: '" + line.substring(i) + "'.");
            } else {
                text.append(c);
            }
        }
        throw new PSException("ParseException", "The string is missing the terminator.");
    }

    private static Object variable(String word) throws PSException {
        if (word.equalsIgnoreCase("$null")) {
            return JSONObject.NULL;
        }
        throw new PSException("ParseException", "The stand-in expands no variables: '" + word + "'.");
    }

    private static boolean isDoubleQuote(char c) {
        return c == '"' || c == '\u201C' || c == '\u201D' || c == '\u201E';
    }
}
