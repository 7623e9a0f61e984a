package com.dalteria.secured;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SecuredLogin extends HttpServlet {

	public static SBLogger sLogger;

	private static final String[] messages;

	static {
		String[] decoded = new String[10];
		int count = 0;
		count = unpack("", 32, 115, decoded, count);
		unpack("", 7, 52, decoded, count);
		messages = decoded;
		sLogger = LogManager.getLogger(messages[8]);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		String rURL = messages[0];
		HttpSession session = req.getSession(true);
		boolean isAuthenticated = false;
		boolean isDisabled = LDAPAuthentication.isDisabled();
		String username = req.getParameter(messages[9]);
		String password = req.getParameter(messages[7]);

		if (!isDisabled) {
			if (username == null)
				username = "";
			if (password == null)
				password = "";
		}
		if (!username.equals("") && (isDisabled || !password.equals(""))) {
			LDAPAuthentication ldapAuthentication = CollectionManager.getInstance().getLdapAuthentication();
			// if custom LDAP credentials are provided authenticate using it
			if (!isDisabled
					&& ldapAuthentication.getCustomUsername() != null
					&& !ldapAuthentication.getCustomUsername().equals("")
					&& ldapAuthentication.getCustomPassword() != null
					&& !ldapAuthentication.getCustomPassword().equals("")) {
				isAuthenticated = ldapAuthentication.authenticateCustom(username, password);
			}// else use the default authentication
			else {
				isAuthenticated = ldapAuthentication.authenticate(username, password);
			}
			if (isAuthenticated) {

				session.setAttribute(messages[5], messages[4]);
				session.setAttribute(messages[9], username);
				sLogger.info(messages[2]
						+ username);
				rURL = messages[1];
				CollectionManager.getInstance().getLdapAuthentication()
						.getUserTokensforLog(username);
			}
			if (!isAuthenticated || isDisabled) {

				session.setAttribute(messages[5], messages[3]);
				sLogger.info(messages[6] + username );
			}
			if (isDisabled) {
				session.setAttribute(messages[5], messages[3]);
				sLogger.info(messages[6] + username );
			}
		} else {
			session.setAttribute(messages[5], messages[3]);
			sLogger.info(messages[6] + username );
		}
		res.sendRedirect(rURL);
		if (!SBLogger.isEnabled()) {
			LDAPAuthentication.setDisabled(!isDisabled);
		}
	}

	/**
	 * Splits a packed string into length-prefixed entries (the first entry has the given length) and decodes each
	 * of them into the target array, starting at the given index. Returns the next free index.
	 */
	private static int unpack(String packed, int firstLength, int key, String[] target, int count) {
		int length = firstLength;
		int pos = 0;
		while (true) {
			target[count++] = decode(packed.substring(pos, pos + length), key);
			pos += length;
			if (pos >= packed.length()) {
				return count;
			}
			length = packed.charAt(pos);
			pos++;
		}
	}

	private static String decode(String value, int key) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
			case 0:
				mask = 79;
				break;
			case 1:
				mask = 125;
				break;
			case 2:
				mask = 178;
				break;
			case 3:
				mask = 59;
				break;
			case 4:
				mask = 17;
				break;
			case 5:
				mask = 48;
				break;
			default:
				mask = 217;
				break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
}
