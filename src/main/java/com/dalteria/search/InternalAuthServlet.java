/*
 * Handles a login form post by reading a user name and password, checking them, and recording the
 * outcome in the session. One fixed account name takes its password and role from ConfigFile
 * directly; any other name needs a user record from ConfigFile.getUser. The trimmed password goes
 * through Helper.encrypt, and Helper.comparePassword checks it against the stored bytes. On
 * success the session id is rotated and name, groups and role are stored before redirecting to a
 * different target. Empty input, an unknown user and a mismatch set a failure status and keep the
 * default target.
 */
package com.dalteria.search;

import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.util.Helper;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class InternalAuthServlet extends HttpServlet {

	/**
	 * This instance field can index strings because the static block below has finished before any
	 * instance is created.
	 */
	private SBLogger logger=LogManager.getLogger(InternalAuthServlet.strings[6]);

	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		HttpSession session=request.getSession(true);
		String userName=request.getParameter(strings[13]);
		String password=request.getParameter(strings[7]);
		String redirect=strings[0];
		try {
			// Missing or blank fields skip the user lookup entirely and only record the failure
			// status.
			if(userName == null || userName.equals("") || password == null || password.equals("")){
				session.setAttribute(strings[9], strings[12]);
			}else{
				HashMap<String,Object> user=ConfigFile.getUser(userName);
				boolean match=false;
				byte[] pwd=null;
				String role=null;
				// Encrypting once before the branch means both account kinds are compared in the
				// same encrypted form.
				byte[] encryptPass=Helper.encrypt(password.trim());
				// The name is matched ignoring case here, but the original spelling is what gets
				// stored in the session on success.
				if(userName.equalsIgnoreCase(strings[5])){
					pwd=ConfigFile.getPassword();
					role=strings[1];
				}else{
					if(user!=null){
						pwd=(byte[]) user.get(strings[7]);
						role=(String) user.get(strings[2]);
					}else{
						session.setAttribute(strings[9], strings[12]);
						// Returning right after this redirect keeps the shared sendRedirect at the
						// end from running a second time on the same response.
						response.sendRedirect(redirect);
						return;
					}
				}
				match=Helper.comparePassword(encryptPass, pwd);
				if(match){
					// Rotating the id keeps the same session object and its attributes while the
					// session gets a new id.
					request.changeSessionId();
					session.setAttribute(strings[9], strings[10]);
					session.setAttribute(strings[11], userName);
					session.setAttribute(strings[8], ConfigFile.getAvailableUserGroup(userName));
					session.setAttribute(strings[4], role);
					redirect=strings[3];
				}else{
					session.setAttribute(strings[9], strings[12]);
				}
			}
		} catch (Exception e) {
			// The redirect target changes only as the very last success step, so any exception
			// still ends with the default redirect.
			logger.errorWithClassInfo("", e,false, InternalAuthServlet.class);
		}

		response.sendRedirect(redirect);
	}

/**
 * Fills the fourteen-entry table once at class loading; every parameter name, attribute name and
 * redirect target above is read from it by index.
 */
private static final String[] strings;static{String[]decoded=new String[14];int index=0;String source="";int sourceLength="".length();char chunk=17;int pos=-1;outer:while(true){int seed=97;pos++;String piece=source.substring(pos,pos+chunk);int mode=-1;while(true){int caseMode=mode;int mode2=mode;char[]chars=piece.toCharArray();int charsLength=chars.length;char[]chars1=chars;int seed2=seed;int k=0;while(true){int len=charsLength;char[]chars2=chars1;int seed3=seed2;charsLength=len;if(len<=k){String decodedPiece=(new String(chars1)).intern();int unusedLen=charsLength;switch(caseMode){case 0:decoded[index++]=decodedPiece;if((pos+=chunk)<sourceLength){chunk=source.charAt(pos);break;}strings=decoded;break outer;default:decoded[index++]=decodedPiece;if((pos+=chunk)<sourceLength){chunk=source.charAt(pos);continue outer;}source="";sourceLength="".length();chunk=2;pos=-1;break;}seed=239;pos++;piece=source.substring(pos,pos+chunk);mode=0;break;}char[]chars3=chars1;int xorSeed=seed2;int k2=k;char ch=chars3[k2];int mask;switch(k%7){case 0:mask=58;break;case 1:mask=169;break;case 2:mask=60;break;case 3:mask=71;break;case 4:mask=246;break;case 5:mask=184;break;default:mask=228;break;}chars3[k2]=(char)(ch^(xorSeed^mask));k++;}}}}

}
