/*
 * Handles requests that configure two authentication providers held by CollectionManager: the LDAP
 * one and the one returned by getOktaAuthentication. doGet and doPost both pass to doGetOrPost,
 * which chooses a branch from the action parameter. Save branches call saveLdapConfig or
 * saveOktaConfig. Each compares the submitted fields with the provider's current values, writes an
 * audit line through logAuditEntry for each difference, and dumps the submitted values as a YAML
 * map to a file under the real base path. Other branches push small Properties sets into
 * updateResultSettingsSingle, or run a provider test and print its boolean result.
 */
package com.dalteria.secured;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.util.EncryptUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class SecuredServlet extends HttpServlet
{
	/**
	 * Assigned in init, and logAuditEntry writes through it, so init must run before any request
	 * is handled.
	 */
	private SBLogger logger = null;
	/**
	 * This instance initializer can read strings because the static block below has already run by
	 * the time any instance is created.
	 */
	private SBLogger errorLogger = LogManager.getLogger(strings[14]);
	/**
	 * Every request parameter name, action value, path segment and property key in this class is
	 * an index into this table.
	 */
	private static final String[] strings;

	// Decodes the packed string table: two parts, each a run of length-prefixed chunks
	static {
		String[] decoded = new String[49];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		// Only the first chunk's length is fixed. After each chunk, the next character in packed
		// gives the following chunk's length.
		int chunkLength = 8;
		int position = -1;
		int key = 16;
		boolean secondPart = false;
		while (true) {
			position++;
			// Position starts at -1 and is incremented first, so the first chunk starts at 0. Each
			// later chunk starts one character past its length character.
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				// The mask cycles with period 7 over the character's index within the chunk, and
				// is combined with the part's key before the XOR.
				switch (i % 7) {
					case 0:
						mask = 75;
						break;
					case 1:
						mask = 76;
						break;
					case 2:
						mask = 32;
						break;
					case 3:
						mask = 32;
						break;
					case 4:
						mask = 55;
						break;
					case 5:
						mask = 46;
						break;
					default:
						mask = 8;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			// Interning lets the decoded values share the canonical String instances.
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}
			// When the first part is used up, the loop switches to the second part, which starts
			// with a 15-character chunk and key 149. After the second part it stops.
			if (secondPart)
				break;
			packed = "";
			packedLength = packed.length();
			chunkLength = 15;
			position = -1;
			key = 149;
			secondPart = true;
		}
		strings = decoded;
	}

	  @Override
	  public void init() throws ServletException 
	  {
	  	 logger = LogManager.getLogger(strings[31]);
		   
	  }	  
	  
	  private void logAuditEntry( HttpServletRequest request, String propName, String currValue, String newValue){
		  
			StringBuffer sb = new StringBuffer();
			
			// Passing true creates a session if none exists, so the attribute lookup below always
			// has a session to read.
			HttpSession session = request.getSession(true);
			String username = strings[5];
		
			boolean isLDAPDisabled = LDAPAuthentication.isDisabled();
			
			// Nothing is audited while LDAPAuthentication reports itself disabled.
			if ( isLDAPDisabled )
				return; 
			
			// The default user name from strings[5] is replaced only when the session attribute is
			// present and not the empty string.
			if ( session.getAttribute( strings[34] ) != null ){
				Object sessionUser = session.getAttribute( strings[34] );
				if ( isLDAPDisabled==false ){
					if (!sessionUser.equals(""))
					{
						sessionUser = session.getAttribute( strings[34] );
						username = (String) sessionUser;
					}
				}
				else{
					username = (String) sessionUser;
				}
			}
			// The entry reads, in order: prefix, user, remote address, labelled property name, old
			// value, new value, suffix. The middle fields are each followed by the strings[48]
			// separator.
			sb.append(strings[17]).append((username+strings[48])).
					append((request.getRemoteAddr()+strings[48])).
					append((strings[19] +propName+ strings[48])).
					append((currValue+strings[48])).
					append((newValue+strings[48])).
					append(strings[30]);
				logger.info(sb);
		  
	  }
	 
	  public void doPost(HttpServletRequest request, HttpServletResponse response) {
		  
		  doGetOrPost(request, response);
	  }

	  public void doGet(HttpServletRequest request, HttpServletResponse response) {
	    doGetOrPost(request, response);
	  }
 
	/**
	 * All five parameters must be present. A missing one is null, and calling equalsIgnoreCase on
	 * it throws a NullPointerException, which the IOException handler does not catch.
	 */
	private void saveLdapConfig( HttpServletRequest request, String path) {
		boolean isLDAPDisabled = LDAPAuthentication.isDisabled();

		try {
			String accountName = request.getParameter(strings[26]);
			String urlPath = request.getParameter(strings[46]);
			String searchBasePath = request.getParameter(strings[1]);
			String securedType = request.getParameter(strings[13]);
			String filterType = request.getParameter(strings[39]);
			
			Map hm = new HashMap();

			CollectionManager cm = CollectionManager.getInstance();
			boolean same= false;
			// Comparisons ignore case, so a value that changes only in letter case produces no
			// audit entry.
			same = accountName.equalsIgnoreCase((cm.getLdapAuthentication().getUsername()));
			if ( isLDAPDisabled==false  ){
				if ( same!=true )
					logAuditEntry( request, strings[27], cm.getLdapAuthentication().getUsername(), accountName);
				same = urlPath.equalsIgnoreCase(cm.getLdapAuthentication().getURL());
				
				if ( same!=true )
					logAuditEntry( request, strings[15], cm.getLdapAuthentication().getURL(), urlPath);
				same = searchBasePath.equalsIgnoreCase (cm.getLdapAuthentication().getSearchBase());
				
				if ( same!=true )
					logAuditEntry( request, strings[47], cm.getLdapAuthentication().getSearchBase(), searchBasePath);
				
				same =securedType.equalsIgnoreCase(cm.getLdapAuthentication().getSecuredType());
				
				if ( same!=true )
					logAuditEntry( request, strings[44], cm.getLdapAuthentication().getSecuredType(), securedType);
				same =filterType.equalsIgnoreCase(cm.getLdapAuthentication().getFilterType());
			}
			
			if ( same!=true )
				logAuditEntry( request, strings[45], cm.getLdapAuthentication().getFilterType(), filterType);

			// Most keys match the request parameter names. The search base and filter type are
			// stored under strings[23] and strings[37] instead, and the password goes through
			// EncryptUtils.encrypt before it is stored.
			hm.put(strings[46], urlPath);
			hm.put(strings[23], searchBasePath);
			hm.put(strings[26], accountName);
			hm.put(strings[0], EncryptUtils.encrypt(request.getParameter(strings[0])));
			hm.put(strings[13], securedType);
			hm.put(strings[37], filterType);

			// Block style puts one key per line. The FileWriter replaces any existing file at
			// path.
			DumperOptions options = new DumperOptions();
			options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
			options.setPrettyFlow(true);
			Yaml yaml = new Yaml(options);
			yaml.dump(hm, new FileWriter(path));
		} catch (IOException e) {
			errorLogger.errorWithClassInfo("", e, false, SecuredServlet.class );
		}
	}
 
 	private void saveOktaConfig( HttpServletRequest request, String path) 
 	{
		boolean isLDAPDisabled = LDAPAuthentication.isDisabled();
 		try {
 			String url = request.getParameter(strings[46]);
 			String key = request.getParameter(strings[6]);

 			String attribute= request.getParameter(strings[33]);
 			String attributeSeperator= request.getParameter(strings[38]);

 			// The map is filled from the raw parameters before any comparison. A missing url, key
 			// or attribute is stored as null and then makes the matching equalsIgnoreCase call
 			// throw.
 			Map hm = new HashMap();
 			hm.put(strings[46], url);
 			hm.put(strings[8], key);
 			hm.put(strings[35], attribute);
 			hm.put(strings[32], attributeSeperator);
 			

 			CollectionManager cm = CollectionManager.getInstance();

 			boolean same= false;

 			// The same flag set in each block is read by the check at the start of the next block.
 			// This chains the four comparisons across the separate guards.
 			same = url.equalsIgnoreCase(cm.getOktaAuthentication().getURL());
			if ( isLDAPDisabled==false){
	 			 if ( same!=true )
	 				 logAuditEntry( request, strings[2], cm.getOktaAuthentication().getURL(), url);
	 			same = key.equalsIgnoreCase(cm.getOktaAuthentication().getApiKey());
 			}

 			if ( isLDAPDisabled==false){
	 			// the API key itself is kept out of the audit log
	 			if ( same!=true )
	 				logAuditEntry( request, strings[9], "********", "********");
	 			same = attribute.equalsIgnoreCase(cm.getOktaAuthentication().getAttribute());
 			}
		
			if ( isLDAPDisabled==false){
	 			if ( same!=true )						
	 				logAuditEntry( request, strings[43], cm.getOktaAuthentication().getAttribute(), attribute);
	 			same = attributeSeperator.equalsIgnoreCase(cm.getOktaAuthentication().getAttributeSeperator());
			}

 			if ( same!=true )
 				logAuditEntry( request, strings[7], cm.getOktaAuthentication().getAttributeSeperator(), attributeSeperator);

 			DumperOptions options = new DumperOptions();
 			options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
 			options.setPrettyFlow(true);
 			 Yaml yaml = new Yaml(options);

 			yaml.dump(hm, new FileWriter(path));
 		} 
 		catch (IOException e)
 		{
 			errorLogger.errorWithClassInfo("", e, false, SecuredServlet.class);
 		}
 			
 	}
 
	/**
	 * Both files share the strings[29] directory under the real base path. The action parameter
	 * must be present, because every branch calls equalsIgnoreCase on it.
	 */
	public void doGetOrPost(HttpServletRequest request, HttpServletResponse response) {
    
		String ldapPath = CollectionManager.getRealBasePath() + File.separator + strings[29] + File.separator + strings[4];
		boolean isLDAPDisabled = LDAPAuthentication.isDisabled();
		String oktaPath = CollectionManager.getRealBasePath() + File.separator + strings[29] + File.separator + strings[36];
	
		String action = request.getParameter(strings[42]);
		
		// while disabled, only the LDAP lookup for this action is made
		if (isLDAPDisabled)
		{
			if (action.equalsIgnoreCase(strings[16]))
				CollectionManager.getInstance().getLdapAuthentication();
			return;
		}
		
		// This if and the ones at 281, 369 and 375 are separate statements, not part of one
		// else-if chain. An action is checked against each group in turn.
		if (action.equalsIgnoreCase(strings[16]))
		{
			saveOktaConfig(request, oktaPath);
			Properties oktaProp = new Properties();
			oktaProp.put(strings[20], strings[28]);
			oktaProp.put(strings[12], strings[3]);
			oktaProp.put(strings[22], strings[3]);
			
			// The provider's getConfig runs after saveOktaConfig has written the file and before
			// the settings update.
			CollectionManager.getInstance().getOktaAuthentication().getConfig();
			CollectionManager.getInstance().updateResultSettingsSingle(oktaProp);
			
		}
		if(action.equalsIgnoreCase(strings[40]))
		{
			Properties pro = new Properties();
			// Only here does a request parameter become a setting value. The action parameter's
			// name, strings[40], is also used to read that value.
			pro.put(strings[12], request.getParameter(strings[40]));
			pro.put(strings[20], strings[3]);
			pro.put(strings[22], strings[3]);
			
			CollectionManager.getInstance().updateResultSettingsSingle(pro);
		}
		else if(action.equalsIgnoreCase(strings[18]))
		{
			Properties pro = new Properties();
			pro.put(strings[20], strings[3]);
			CollectionManager.getInstance().updateResultSettingsSingle(pro);
		}
		else if (action.equalsIgnoreCase(strings[24]))
		{
			// Saving first means the test runs against the values just submitted.
			saveOktaConfig(request, oktaPath);
			boolean result = false;
			
			response.setContentType(strings[10]);

            PrintWriter out = null;
			 
			try 
			{
				CollectionManager.getInstance().getOktaAuthentication().getConfig();
				// result stays false if getConfig or testAPI throws, so the client receives false
				// on failure.
				result = CollectionManager.getInstance().getOktaAuthentication().testAPI();
					
				
			} 
			catch (Exception e) 
			{
				errorLogger.errorWithClassInfo("", e, false, SecuredServlet.class);
			}
			
			try
			{
				out =  response.getWriter();
			}
			catch (IOException e) 
			{
				errorLogger.errorWithClassInfo("", e, false, SecuredServlet.class);
			}

	        // The response body is just the boolean printed as text.
	        out.println(result);
			
			
		}
		else if (action.equalsIgnoreCase(strings[21]))
		{

			saveLdapConfig(request, ldapPath);
			String accountName = request.getParameter(strings[26]);
			String password = request.getParameter(strings[0]);

			CollectionManager.getInstance().getLdapAuthentication().getConfig();
			// Authentication uses the raw password parameter, not the encrypted copy written to
			// the file.
			boolean authenticated = CollectionManager.getInstance().getLdapAuthentication().authenticate( accountName, password);

			
			

	        // Set content-type
	        response.setContentType(strings[10]);

	        // Get the writer and write the response data
	        PrintWriter out = null;
			
			try {
				out = response.getWriter();

				out.println(authenticated);
		        
			} catch (IOException e) 
			{
				errorLogger.errorWithClassInfo("", e, false, SecuredServlet.class);
			}
		}
		else if (action.equalsIgnoreCase(strings[11]))
		{
			// Saves the LDAP settings, then sets strings[22] to strings[28] and the other two keys
			// to strings[3]. This mirrors the branch at 269 with the roles of keys 20 and 22
			// swapped.
			saveLdapConfig(request, ldapPath);
			Properties pro = new Properties();
			pro.put(strings[22], strings[28]);
			pro.put(strings[12], strings[3]);
			pro.put(strings[20], strings[3]);
			CollectionManager.getInstance().getLdapAuthentication().getConfig();
			CollectionManager.getInstance().updateResultSettingsSingle(pro);
		}
		if (action.equalsIgnoreCase(strings[41]))
		{
			Properties pro = new Properties();
			// Sets only strings[22] to strings[3], just as the branch at 293 does for strings[20].
			pro.put(strings[22], strings[3]);
			CollectionManager.getInstance().updateResultSettingsSingle(pro);
		}
		if (action.equalsIgnoreCase(strings[25]))
		{
			CollectionManager.getInstance().getLdapAuthentication();
		}
    
	}
}
