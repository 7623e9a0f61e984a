/*
 * Handles admin login requests: GET and POST share one path that sets the character encoding,
 * checks the submitted user name and credential, records the outcome in session attributes and
 * then redirects. A credential is passed through Helper.encrypt and compared either with the
 * single password from ConfigFile, for one special user name, or with a per-user record from
 * ConfigFile. On success the session is swapped for a new one that keeps the old attributes, and
 * role attributes are then set on it. Each outcome of handleLogin is written as one log line built
 * in a StringBuffer. All literals come from the table str, which the static block fills once.
 */
package com.dalteria.admin;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.util.Helper;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The purpose of this class is to process the user login request and response
 */

public class LoginServlet extends HttpServlet {

    /**
     * Set only in init(), so it stays null until the container calls init; handleLogin logs
     * through it.
     */
    private SBLogger logger = null;
    private SBLogger errorLogger = LogManager.getLogger(str[6]);
    /**
     * Holds every literal the servlet uses, read by index; it is filled once by the static block
     * below.
     */
    private static final String[] str;

    static {
        // decodes the encoded string table in two parts, each made of length-prefixed chunks
        String[] decoded = new String[30];
        // Next free slot in decoded; each decoded chunk adds one entry.
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // Length of the first chunk of the first part; each later length is read from the char
        // that follows a chunk.
        char partLength = '\b';
        int position = -1;
        // Combined with a per-index mask below; the second part uses its own key.
        int key = 135;
        boolean secondPart = false;
        while (true) {
            // The increment skips the length char before the chunk is cut; the starting value of
            // -1 makes the first chunk begin at 0.
            position++;
            char[] chars = encoded.substring(position, position + partLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // The mask repeats every 7 chars within a chunk, so index 8 uses the same mask as
                // index 1.
                switch (index % 7) {
                    case 0:
                        mask = 28;
                        break;
                    case 1:
                        mask = 39;
                        break;
                    case 2:
                        mask = 144;
                        break;
                    case 3:
                        mask = 198;
                        break;
                    case 4:
                        mask = 170;
                        break;
                    case 5:
                        mask = 82;
                        break;
                    default:
                        mask = 141;
                        break;
                }
                // Each char is XORed with key ^ mask; for key 135 at index 0 that is 135 ^ 28 =
                // 155.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            // Interned so that equal entries share one instance.
            decoded[count++] = new String(chars).intern();
            // If data remains, the char at position gives the next chunk length, and the loop's
            // increment steps past it.
            if ((position += partLength) < encodedLength) {
                partLength = encoded.charAt(position);
                continue;
            }
            // Once the second part runs out the loop ends; otherwise it switches to the second
            // part with chunk length 12 and key 243, adding entries after the first part's.
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            partLength = '\f';
            position = -1;
            key = 243;
            secondPart = true;
        }
        // The table is assigned only after both parts are done.
        str = decoded;
    }

    public void init() throws ServletException {
        logger = LogManager.getLogger(str[21]);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        doGetOrPost(request, response);
    }

    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) {
        doGetOrPost(request, response);
    }

    /**
     * If the encoding is not supported, the error is logged and the login still goes ahead. Any
     * other exception is logged, and if it comes from handleLogin the redirect is skipped.
     */
    public void doGetOrPost(HttpServletRequest request,
                            HttpServletResponse response) {
        try {
            try {
                // Set before handleLogin reads any parameter, so that parameters are decoded with
                // this encoding.
                request.setCharacterEncoding(str[16]);
                response.setCharacterEncoding(str[16]);
            } catch (UnsupportedEncodingException ex) {
                errorLogger.errorWithClassInfo("", ex, false, LoginServlet.class);
            }
            handleLogin(request);
            // The redirect target is the same for every outcome; the result travels in session
            // attribute str[5].
            response.sendRedirect(str[24]);
        } catch (Exception ex) {
            errorLogger.errorWithClassInfo("", ex, false, LoginServlet.class);
        }
    }

    /**
     * Tries four cases in order: the special name str[23], a blank name, a known user and an
     * unknown user. Each case stores a status in str[5]. Failures are logged with logger.error and
     * successes with logger.info.
     */
    private void handleLogin(HttpServletRequest request) throws Exception {

        // Creates a session if none exists, so a failure status can be stored even on a first
        // visit.
        HttpSession session = request.getSession(true);
        CollectionManager.getInstance();

        request.getParameter(str[2]);
        StringBuffer sb = new StringBuffer();
        String userName = request.getParameter(str[10]);
        // A missing parameter becomes empty, so it falls into the blank-name branch.
        userName = (userName != null) ? userName : "";

        // Exact match with no trim; this name is checked against ConfigFile.getPassword() and not
        // against a user record.
        if (userName.equals(str[23])) {
            String credential = request.getParameter(str[20]);
            // The credential is trimmed before encrypting, so surrounding spaces are ignored.
            credential = (credential != null) ? credential.trim() : "";
            byte[] encryptedPassword = Helper.encrypt(credential);
            boolean canAuthenticate = Helper.comparePassword(encryptedPassword, ConfigFile.getPassword());
            // The name for the log line comes from session attribute str[15] when it is set and
            // non-empty, otherwise from str[23].
            String ssoLoggedInuserName = (session.getAttribute(str[15]) == null || session
                    .getAttribute(str[15]).equals("")) ? str[23]
                    : (String) session
                    .getAttribute(str[15]);
            if (userName.equals(str[23]) && canAuthenticate) {
                // Renewed first so that the attributes set next land on the new session.
                session = renewSession(request, session);
                session.setAttribute(str[5], str[3]); // token generation
                session.setAttribute(str[27], str[9]); // SSO role
                session.setAttribute(str[15], str[23]);   //SSO USER
                sb.append(str[1]).append("" + ssoLoggedInuserName + str[19]).append("" + request.getRemoteAddr() + str[19])
                        .append(str[14]).append(str[0]);
                logger.info(sb);
            } else {
                session.setAttribute(str[5], str[13]);
                sb.append(str[1]).append("" + ssoLoggedInuserName + str[19])
                        .append("" + request.getRemoteAddr() + str[19])
                        .append(str[17])
                        .append(str[25]);
                logger.error(sb);
            }
            return;
        } else if (userName.trim().equals("")) {
            session.setAttribute(str[5], str[13]);
            sb.append(str[1]).append("" + userName + str[19])
                    .append("" + request.getRemoteAddr() + str[19])
                    .append(str[11])
                    .append(str[25]);
            logger.error(sb);
            return;
        }

        boolean userExists = ConfigFile.checkUserExist(userName);
        if (userExists) {
            String credential = request.getParameter(str[20]);
            credential = (credential != null) ? credential.trim() : "";
            byte[] encryptedPassword = Helper.encrypt(credential);
            // If the map is null, the password, role and level all stay null.
            HashMap user = ConfigFile.getUser(userName);
            byte[] storedPassword = null;
            String role = null;
            String securityLevel = null;
            String encodedPassword = null;

            if (user != null) {
                storedPassword = (byte[]) user.get(str[20]);
                role = (String) user.get(str[29]);
                encodedPassword = (String) user.get(str[26]);
                securityLevel = (String) user.get(str[4]);
            }
            // A security level equal to str[22], ignoring case, rejects the login before any
            // password comparison.
            if (securityLevel != null && securityLevel.equalsIgnoreCase(str[22])) {
                session.setAttribute(str[5], str[13]);
                sb.append(str[1]).append("" + userName + str[19]).append("" + request.getRemoteAddr() + str[19])
                        .append(str[18])
                        .append(str[25]);
                logger.error(sb);

            } else {
                boolean canAuthenticate = Helper.comparePassword(encryptedPassword, storedPassword);
                if (canAuthenticate) {
                    session = renewSession(request, session);
                    // Role str[8] (ignoring case) is replaced by str[28], which goes into both
                    // str[5] and str[27]. Any other role sets str[5] to str[3] and keeps the role
                    // in str[27]. With no role, only str[5] is set, to str[28], and str[27] and
                    // str[12] are left unset.
                    if (role != null) {
                        if (role.equalsIgnoreCase(str[8])) {
                            role = str[28];
                            session.setAttribute(str[5], role);
                        } else {
                            session.setAttribute(str[5], str[3]);
                        }
                        String loggedInRole = ConfigFile.getAvailableUserGroup(userName);
                        session.setAttribute(str[27], role);
                        session.setAttribute(str[12], loggedInRole);
                    } else {
                        session.setAttribute(str[5], str[28]);
                    }
                    // Records the logged-in name, which the special-name branch later reads for
                    // its log line.
                    session.setAttribute(str[15], userName);
                    sb.append(str[1]).append("" + userName + str[19])
                            .append("" + request.getRemoteAddr() + str[19]).append(str[14])
                            .append(str[0]);
                    logger.info(sb);
                } else {
                    session.setAttribute(str[5], str[13]);
                    sb.append(str[1]).append("" + userName + str[19])
                            .append("" + request.getRemoteAddr() + str[19])
                            .append(str[17])
                            .append(str[25]);
                    logger.error(sb);
                }
            }
        } else {
            // Unknown user: same failure status as other rejections, logged with the message
            // str[7].
            session.setAttribute(str[5], str[13]);
            session.setAttribute(str[5], str[13]);
            sb.append(str[1]).append("" + userName + str[19])
                    .append("" + request.getRemoteAddr() + str[19])
                    .append(str[7])
                    .append(str[25]);
            logger.error(sb);
        }
    }

    /**
     * Copies all attributes into a map before invalidating, because an invalidated session can no
     * longer be read. It then creates a new session and restores the attributes on it. Callers
     * must use the returned session, since the one passed in is no longer valid.
     */
    private HttpSession renewSession(HttpServletRequest request, HttpSession session) {
        HashMap attributes = new HashMap();
        Enumeration names = session.getAttributeNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            attributes.put(name, session.getAttribute(name));
        }
        session.invalidate();
        // With the old session invalidated, getSession(true) creates a new one.
        HttpSession renewed = request.getSession(true);
        for (Object name : attributes.keySet()) {
            renewed.setAttribute((String) name, attributes.get(name));
        }
        return renewed;
    }
}
