/*
 * Checks user credentials against an LDAP directory and collects the binary identifier values of a
 * user's directory entry as string tokens. Settings come from a YAML file that getConfig reads
 * when an instance is created, and getEnvironment turns them into a JNDI environment. authenticate
 * binds with the caller's credentials, while getUserSids binds with the configured account.
 * getUserSids then finds the user's entry through lookupAttribute, reads its attributes and
 * converts each value with sid2String, and the two token methods copy that set into arrays. Keys,
 * logger names and constants come from a table the static initializer decodes once, and a static
 * flag shared by all instances decides whether the server address is added.
 */
package com.dalteria.secured;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.util.EncryptUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.yaml.snakeyaml.Yaml;

public class LDAPAuthentication {

    /**
     * Parsed YAML settings; stays null when the file was missing at construction, and then every
     * getter below throws NullPointerException, getOrDefault ones included.
     */
    private Map<String, Object> config = null;
    public static final String LDAP_CONFIGURATION = "";
    private static final String authMethod;
    private static final String socketFactoryClass;
    public static SBLogger sLogger;
    private static SBLogger logger;
    /**
     * Holds the same table entry that getUserSids passes directly as its search filter.
     */
    private static final String searchFilter;

    /**
     * Each new instance rereads the configuration file, so edits to it reach only objects created
     * afterwards.
     */
    public LDAPAuthentication() {
        config = getConfig();
    }

    /**
     * Builds a fresh Hashtable on every call, so authenticate and getUserSids can add their own
     * credentials without affecting each other.
     */
    public Hashtable<String, String> getEnvironment() {

        Hashtable<String, String> env = new Hashtable();

        env.put(stringTable[26], authMethod);
        if (!isDisabled()) {
            env.put(stringTable[16], getURL());

            // The URL is upper-cased before the prefix test, so the match ignores case; on a match
            // three more entries are added, one naming the socket factory class.
            if (getURL().toUpperCase().startsWith(stringTable[15])) {

                env.put(stringTable[37], stringTable[10]);
                env.put(stringTable[36], socketFactoryClass);
                env.put(stringTable[5], stringTable[20]);
            }
        }
        return env;
    }

    public boolean authenticate(String username, String password) {
        boolean auth = false;
        // Empty values are refused before any bind, because an LDAP server may accept a bind with
        // an empty password as unauthenticated, which would make the context creation below
        // succeed.
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            return auth;
        }
        Hashtable environment = getEnvironment();
        environment.put(stringTable[11], username);
        environment.put(stringTable[14], password);
        try {
            LdapContext ctx = new InitialLdapContext(environment, null);
            // Success means only that the context was created without a NamingException; auth is
            // set before close, so a failing close still returns true.
            auth = true;
            if (ctx != null) {
                ctx.close();
            }
        } catch (NamingException ex) {
            // Rejected credentials, an unreachable server and any other NamingException all end
            // here and give false.
            logger.errorWithClassInfo("", ex, false, LDAPAuthentication.class);
        }
        return auth;
    }

    /**
     * Compares against the custom pair in the configuration; when either configured value is
     * missing or empty the method returns false without looking at its arguments.
     */
    public boolean authenticateCustom(String username, String password) {
        if (getCustomUsername().isEmpty()) {
            return false;
        } else if (getCustomPassword().isEmpty()) {
            return false;
        } else {
            // From here username and password must be non-null, because equals is called on them.
            if (username.equals(getCustomUsername())) {
                    if (password.equals(getCustomPassword())) {
                        return true;
                    } else {
                        return false;
                    }
            } else {
                return false;
            }
        }

    }

    /**
     * Binds with the configured account rather than the user's own credentials, so it works for
     * any user name that account may read.
     */
    private Set<String> getUserSids(String user) {
        LdapContext ctx = null;
        Hashtable environment = getEnvironment();

        environment.put(stringTable[11], getUsername());
        environment.put(stringTable[14], getPassword());
        // This extra entry is set only for this lookup and is not part of getEnvironment.
        environment.put(stringTable[18], stringTable[23]);

        // A LinkedHashSet drops repeated values and keeps discovery order, so tokens come out in
        // the order the attributes were read.
        Set sids = new LinkedHashSet();

        try {
                ctx = new InitialLdapContext(environment, null);
            SearchControls searchControls = new SearchControls();
            searchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
            if (getUsername() != null) {
                if (getPassword() != null) {
                    String searchBase = getSearchBase();
                    if (searchBase != null) {
                        if (user.contains("")) {
                            user = user.split(stringTable[29])[1];
                            String domain = getUsername().split("")[1];
                            user = user + "" + domain;
                        }
                        searchBase = lookupAttribute(ctx, user, getSearchBase(), stringTable[0]);
                        String[] returnAttrs = new String[]{stringTable[25], stringTable[28]};
                        searchControls.setReturningAttributes(returnAttrs);
                        int count = 0;
                        NamingEnumeration objects = ctx.search(searchBase, stringTable[7], searchControls);
                        while (objects.hasMoreElements()) {
                            Attributes attributes = ((SearchResult) objects.next()).getAttributes();
                            if (attributes != null) {
                                try {
                                    NamingEnumeration attrs = attributes.getAll();
                                    while (attrs.hasMore()) {
                                        Attribute attribute = (Attribute) attrs.next();
                                        NamingEnumeration values = attribute.getAll();
                                        while (values.hasMore()) {
                                            // Each value is cast to byte[], so the requested
                                            // attributes must arrive as binary data; a string
                                            // value would throw ClassCastException, which no catch
                                            // here handles.
                                            byte[] sid = (byte[]) values.next();
                                            sids.add(sid2String(sid));
                                            count++;
                                        }
                                    }
                                } catch (NamingException e) {
                                    // A failure while reading one entry's attributes is logged,
                                    // and the loop goes on with the next search result.
                                    sLogger.error(stringTable[27] + e);
                                }
                            }
                        }
                    }
                }
            }
            if (ctx != null) {
                ctx.close();
            }
        } catch (NamingException ex) {
            // On a bind or search failure the set is returned with whatever was collected so far,
            // often empty.
            sLogger.errorWithClassInfo(stringTable[24], ex, false, LDAPAuthentication.class);
        }
        return sids;

    }

    /**
     * Every call does a new directory lookup; the array has one slot per distinct value, in set
     * order.
     */
    public String[] getUserTokens(String user) {
        Set sids = getUserSids(user);
        String[] tokens = new String[sids.size()];
        int i = 0;
        for (Object sid : sids) {
            tokens[i] = sid.toString();
            sLogger.info(stringTable[31] + i + " " + tokens[i]);
            i++;
        }
        return tokens;
    }

    /**
     * Same lookup and result as getUserTokens; only the log line differs, carrying the user name
     * instead of the index.
     */
    public String[] getUserTokensforLog(String user) {
        Set sids = getUserSids(user);
        int i = 0;
        String[] tokens = new String[sids.size()];
        for (Object sid : sids) {
            tokens[i] = sid.toString();
            sLogger.info(stringTable[32] + user + " " + tokens[i]);
            i++;
        }
        return tokens;
    }

    /**
     * Searches the whole subtree under baseDN for entries whose field matches the escaped user
     * name and returns the first entry's requested attribute as text, or null when nothing matches
     * or the search fails.
     */
    private static String lookupAttribute(LdapContext ctx, String user, String baseDN, String field) {
        String[] returnAttrs = new String[]{stringTable[33]};
        // The user name is escaped so its characters cannot change the filter; for example a*b
        // becomes a\2ab.
        String query = stringTable[6] + field + "" + escapeFilterValue(user) + stringTable[34];
        SearchControls userControl = new SearchControls();
        userControl.setReturningAttributes(returnAttrs);
        userControl.setSearchScope(SearchControls.SUBTREE_SCOPE);
        userControl.setReturningAttributes(returnAttrs);
        try {
            NamingEnumeration objects = ctx.search(baseDN, query, userControl);

            while (objects.hasMoreElements()) {
                Attributes attributes = ((SearchResult) objects.next()).getAttributes();
                if (attributes != null) {
                    Object attribute = attributes.get(stringTable[33]).get();
                    return attribute.toString();
                }
            }
        } catch (NamingException e) {
            logger.errorWithClassInfo("", e, false, LDAPAuthentication.class);
        }
        return null;
    }

    // Escapes the characters that have a special meaning inside an LDAP search filter.
    private static String escapeFilterValue(String value) {
        // Null passes through unchanged rather than becoming an empty string.
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        for (char ch : value.toCharArray()) {
            switch (ch) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(ch);
                    break;
            }
        }
        return escaped.toString();
    }

    /**
     * Reads byte 0 as one number and bytes 4 to 7 as a big-endian number, then a count from bytes
     * 1 and 2, then that many 4-byte groups starting at byte 8, appending each number after a
     * prefix literal.
     */
    protected static String sid2String(byte[] sid) {
        StringBuilder sb = new StringBuilder();
        sb.append("");

        sb.append("" + Long.toString(sid[0]));
        long lv = sid[4];

        for (int i = 0; i < 4; i++) {
            lv = (lv << 8) + (sid[4 + i] & 0xFF);
        }
        sb.append("" + Long.toString(lv));

        // The count takes byte 2 as the high byte and byte 1 as the low byte; with byte 1 equal to
        // 5 and byte 2 equal to 0 it is 5 groups, so the array must hold at least 8 + 4 × 5 = 28
        // bytes.
        int size = (sid[2] << 8) + (sid[1] & 0xFF);
        for (int j = 0; j < size; j++) {
            // Each group is little-endian: byte 11 + 4j is the most significant, so bytes 8 to 11
            // holding 0x15, 0, 0, 0 give 21 for j = 0.
            lv = sid[11 + j * 4] & 0xFF;
            for (int k = 1; k < 4; k++) {
                lv = (lv << 8) + (sid[11 - k + j * 4] & 0xFF);
            }
            sb.append("" + Long.toString(lv));
        }
        return sb.toString();
    }

    public String getUsername() {
        return config.get(stringTable[1]).toString();
    }

    public String getPassword() {
        // The file holds the password in encrypted form; EncryptUtils.decrypt turns it back before
        // use.
        return (EncryptUtils.decrypt(config.get(stringTable[35]).toString()));
    }

    public String getURL() {
        return config.get(stringTable[8]).toString();
    }

    public String getSearchBase() {
        return config.get(stringTable[30]).toString();
    }

    public String getSecuredType() {
        return config.get(stringTable[13]).toString();
    }

    public String getFilterType() {
        return config.get(stringTable[3]).toString();
    }

    public String getCustomUsername() {
        // The two custom settings default to an empty string when absent, which authenticateCustom
        // treats as switched off.
        return config.getOrDefault(stringTable[22],"").toString();
    }

    public String getCustomPassword() {
        return config.getOrDefault(stringTable[4],"").toString();
    }

    /**
     * The file path is the collection base path plus a subdirectory and a file name from the
     * table; when the file is missing the error is logged and the previous config, null at
     * construction, is returned.
     */
    public Map<String, Object> getConfig() {
        String fileName = CollectionManager.getRealBasePath() + File.separator + stringTable[19] + File.separator + stringTable[2];
        try {
            FileInputStream input = new FileInputStream(new File(fileName));
            Yaml yaml = new Yaml();
                config = (Map<String, Object>) yaml.load(input);
        } catch (FileNotFoundException e) {
            logger.errorWithClassInfo("", e, false, LDAPAuthentication.class);
        }
        return config;
    }

    /**
     * Static, so setDisabled changes behaviour for every instance, including those already
     * created.
     */
    private static boolean disabled = false;
    private static final String[] stringTable;

    public static void setDisabled(boolean isDisabled) {
        disabled = isDisabled;
    }

    public static boolean isDisabled() {
        return disabled;
    }

    public static boolean isEnabled() {
        return !isDisabled();
    }

    // Decodes the string table from two encoded blocks of length-prefixed chunks.
    static {
        // The table has 38 slots, so the two blocks together must decode to at most 38 chunks.
        String[] table = new String[38];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        // Only the first chunk length is fixed here; each later length is the character that
        // follows the previous chunk.
        int chunkLength = '\u0011';
        setDisabled(false);
        int key = 36;
        boolean secondPart = false;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                // The mask repeats every 7 characters, so characters 0 and 7 of a chunk use the
                // same mask.
                switch (k % 7) {
                    case 0:
                        mask = 140;
                        break;
                    case 1:
                        mask = 157;
                        break;
                    case 2:
                        mask = 78;
                        break;
                    case 3:
                        mask = 87;
                        break;
                    case 4:
                        mask = 114;
                        break;
                    case 5:
                        mask = 196;
                        break;
                    default:
                        mask = 59;
                        break;
                }
                // Each character is XORed with the block key combined with the position mask; the
                // second block uses a different key.
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < encodedLength) {
                chunkLength = encoded.charAt(pos);
                continue;
            }
            // After the first block runs out, the loop resets its state for the second block;
            // after the second it stops.
            if (secondPart) {
                break;
            }
            // the remaining entries come from a second block decoded with another key
            encoded = "";
            encodedLength = "".length();
            chunkLength = '#';
            pos = -1;
            key = 203;
            secondPart = true;
        }
        // The static final fields are assigned only after both blocks are decoded, since they read
        // entries from the finished table.
        stringTable = table;
        authMethod = table[12];
        socketFactoryClass = table[21];
        searchFilter = table[7];
        sLogger = LogManager.getLogger(table[9]);
        logger = LogManager.getLogger(table[17]);
    }

}
