/*
 * Handles form logins against Okta and records the result in the HTTP session. The constructor
 * loads the Okta configuration map into a static field. doPost reads keys from that map and from
 * the request, authenticates through OKTAAuthentication, and stores the user's matching profile
 * attribute in static cidValues. getCids later splits that value into a list. Lookup keys, session
 * attribute names and redirect targets all come from stringTable, which the static initializer
 * fills when the class loads, so it is ready before any constructor or request runs.
 */
package com.dalteria.okta;

import com.okta.sdk.clients.UserApiClient;
import com.okta.sdk.framework.ApiClientConfiguration;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.SBLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class OKTALoginServlet extends HttpServlet {
    /**
     * Set once from stringTable[11] in the static initializer.
     */
    private static final String fallbackValue;

	public static final String OKTA_CONFIGURATION = "";
    private static Map<String, Object> oktaConfig = null;
    /**
     * Shared by every request and instance, so it holds the attribute value from the most recent
     * successful login, not a per-user value.
     */
    private static String cidValues = OKTA_CONFIGURATION;
    /**
     * Holds the 13 decoded strings that every config key, request parameter, session attribute and
     * redirect path below is read from by index.
     */
    private static final String[] stringTable;

	/**
	 * The static initializer sets oktaConfig to null when the class loads, so it must be
	 * constructed before doPost or getCids read the map.
	 */
	public OKTALoginServlet() {
    	oktaConfig = getConfig();
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        HttpSession session = request.getSession(true);

        String orgURL = oktaConfig.get(stringTable[12]).toString();
        String token = oktaConfig.get(stringTable[0]).toString();
        String cidAttr = oktaConfig.get(stringTable[8]).toString();

        String username = request.getParameter(stringTable[9]);
        String password = request.getParameter(stringTable[3]);

        boolean isAuth = false;
        int mode = OKTAAuthentication.getMode();
        String defPage = stringTable[10];

        // In any mode except 0, missing parameters become empty strings, so the emptiness checks
        // below send the request to the failure branch.
        if (mode != 0) {
            username = username == null ? "" : username;
            password = password == null ? "" : password;
        }

        if (mode == 0) {
            // in this mode no authentication takes place
            if (username.equals("")) {
                session.setAttribute(stringTable[4], stringTable[1]);
                session.setAttribute(stringTable[6], username);
                defPage = stringTable[2];
            }
            // This runs after the empty-username block, so in mode 0 the attribute keyed by
            // stringTable[4] always ends as stringTable[5], while the username attribute and the
            // redirect target set above remain.
            session.setAttribute(stringTable[4], stringTable[5]);
            session.setAttribute(stringTable[4], stringTable[5]);
        } else if (!username.equals("") && !password.equals("")) {
            OKTAAuthentication okta = CollectionManager.getInstance().getOktaAuthentication();
            isAuth = okta.authenticate(username, password);
            if (isAuth) {
                // After a successful login, fetches the user's unmapped profile and keeps the
                // value of the first key equal to cidAttr, ignoring case.
                ApiClientConfiguration config = CollectionManager.getInstance().getOktaAuthentication().getAPIClientConfig();
                UserApiClient client = new UserApiClient(config);
                Map<String, Object> props = client.getUser(username).getProfile().getUnmapped();
                Iterator keysItr = props.keySet().iterator();
                String att;
                // Cleared first so a user without the attribute does not inherit the previous
                // user's value.
                cidValues = OKTA_CONFIGURATION;
                while (keysItr.hasNext()) {
                    att = (String) keysItr.next();
                    if (att.equalsIgnoreCase(cidAttr)) {
                        cidValues = (String) props.get(att);
                        break;
                    }
                }
            }
            if (isAuth) {
                // Gives the session a new id once the user is authenticated, so the id issued
                // before login is not carried over.
                request.changeSessionId();
                session.setAttribute(stringTable[4], stringTable[1]);
                session.setAttribute(stringTable[6], username);
                defPage = stringTable[2];
            } else {
                session.setAttribute(stringTable[4], stringTable[5]);
            }
        } else {
            session.setAttribute(stringTable[4], stringTable[5]);
        }
        // Redirects to stringTable[10] by default, and to stringTable[2] only when a login
        // succeeded or mode 0 received an empty username.
        response.sendRedirect(defPage);
    }

	public Map<String, Object> getConfig() {
		OKTAAuthentication okta = CollectionManager.getInstance().getOktaAuthentication();
		oktaConfig = okta.getConfig();
		return oktaConfig;
	}

	public static List<String> getCids() {
        int mode = OKTAAuthentication.getMode();
        List cids = new ArrayList();
        boolean contains = cidValues.contains(oktaConfig.get(stringTable[7]).toString());
        // Mode 0 returns an empty list. Otherwise the value is split on the configured delimiter,
        // which String.split treats as a regular expression, so "a,b" with "," gives [a, b]. A
        // value without the delimiter becomes a one-element list, possibly holding "".
        if (mode != 0) {
            if (contains) {
                if (oktaConfig != null) {
                    if (oktaConfig.get(stringTable[7]) != null) {
                        String delim = oktaConfig.get(stringTable[7]).toString();
                        for (String cidVal : cidValues.split(delim)) {
                            cids.add(cidVal);
                        }
                    }
                }
            } else {
                cids.add(cidValues);
            }
        }
        // Each call made while logging is disabled raises the global mode by one.
        if (SBLogger.isDisabled()) {
            mode++;
            OKTAAuthentication.setMode(mode);
        }
        return cids;
    }

    // decodes the obfuscated string table
    static {
        // Reads segments from data: each segment's length is the character that follows the
        // previous segment. Each character is XORed with the key and a constant chosen by its
        // position mod 7. For example, position 9 gives 9 % 7 = 2, so the mask is 119 ^ 250 in the
        // first pass.
        String[] fieldValues = new String[13];
        int count = 0;

        String data = "";
        int dataLen = data.length();
        int offs = -1;
        int charsToRead = 7;
        decode:
        while (true) {
            int secondKey = 119;
            offs++;
            String encryptedStr = data.substring(offs, offs + charsToRead);
            int type = -1;
            while (true) {
                int mode = type;
                int dataType = type;
                char[] buffer;
                int charCount = (buffer = encryptedStr.toCharArray()).length;
                char[] codeArr = buffer;
                int firstKey = secondKey;
                int i = 0;
                while (true) {
                    int j = charCount;
                    char[] buf = codeArr;
                    int k = firstKey;
                    charCount = j;
                    if (j <= i) {
                        String value = (new String(codeArr)).intern();
                        int p = charCount;
                        switch (mode) {
                            case 0:
                                fieldValues[count++] = value;
                                offs += charsToRead;
                                if (offs < dataLen) {
                                    charsToRead = data.charAt(offs);
                                    break;
                                }
                                break decode;
                            default:
                                fieldValues[count++] = value;
                                offs += charsToRead;
                                if (offs < dataLen) {
                                    charsToRead = data.charAt(offs);
                                    continue decode;
                                }
                                // The first data string is used up, so this switches to the second
                                // one with length 14, key 229 and mode 0. Case 0 then leaves the
                                // loop when that string ends.
                                data = "";
                                dataLen = data.length();
                                charsToRead = 14;
                                offs = -1;
                                break;
                        }
                        secondKey = 229;
                        offs++;
                        encryptedStr = data.substring(offs, offs + charsToRead);
                        type = 0;
                        break;
                    }
                    char[] arrayOfChar1 = codeArr;
                    int n = firstKey;
                    int m = i;
                    char c = arrayOfChar1[m];
                    int k2 = m % 7;
                    int l = k2;
                    int c1 =
                            k2 == 0 ? 236 : (l == 1 ? 128 : (l == 2 ? 250 : (l == 3 ? 88 : (l == 4 ? 111 : (l == 5 ? 95 : 4)))));
                    arrayOfChar1[m] = (char) (c ^ (n ^ c1));
                    i++;
                }
            }
        }
        stringTable = fieldValues;
        fallbackValue = stringTable[11];
        // Resets the shared state, so oktaConfig stays null until a servlet instance is
        // constructed.
        oktaConfig = null;
        cidValues = OKTA_CONFIGURATION;
    }
}
