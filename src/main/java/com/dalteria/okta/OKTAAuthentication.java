/*
 * Loads a YAML configuration into a map and uses it to reach Okta through the SDK's user and
 * authentication clients. The constructor loads the map once; getURL and getApiKey read it to
 * build the ApiClientConfiguration that authenticate passes to AuthApiClient, while testAPI takes
 * that configuration from the instance held by CollectionManager. getAttribute,
 * getAttributeSeperator and getCids read further keys from the same map. A static mode shared by
 * all instances drives getFlag and a shortcut in authenticate.
 */
package com.dalteria.okta;

import com.okta.sdk.clients.AuthApiClient;
import com.okta.sdk.clients.UserApiClient;
import com.okta.sdk.framework.ApiClientConfiguration;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class OKTAAuthentication {
	private SBLogger logger = LogManager.getLogger(strings[5]);
	private Map<String, Object> config = null;
	public static final String OKTA_CONFIGURATION = "";
	private static String cidSplitter = "";
	
	public OKTAAuthentication() {
		config = getConfig();
	}
	
	/**
	 * The file is base path, strings[4], strings[1]; the loaded map is stored in config and
	 * returned, and if the file is missing the error is logged and the previous config, null on
	 * first load, is returned.
	 */
	public Map<String, Object> getConfig(){
		FileInputStream in = null;
		String configFilePath = CollectionManager.getRealBasePath() + File.separator +strings[4]+ File.separator+ strings[1];
		try {
			in = new FileInputStream(new File(configFilePath));	
			Yaml yaml = new Yaml ();
			config = yaml.load(in);
		} catch (FileNotFoundException e) {
			logger.errorWithClassInfo("",e, false, OKTAAuthentication.class);
		} 			    
		return config;
	}
	
	
	public String getURL(){
		// getOrDefault supplies a fallback when the key is absent; a config must already be
		// loaded.
		return config.getOrDefault(strings[7], strings[0]).toString();
	}
	
	public String getApiKey(){
		return config.getOrDefault(strings[2], strings[8]).toString();
	}
	
	public String getAttribute(){
		// No default here, so the key must be present in the file.
		return config.get(strings[9]).toString();
	}

	public String getAttributeSeperator(){
		return config.get(strings[6]).toString();
	}
	
	public ApiClientConfiguration getAPIClientConfig(){
		return new ApiClientConfiguration(getURL(), getApiKey());
	}
	
	public boolean testAPI(){
		boolean success = false;
		ApiClientConfiguration authclientConfig = CollectionManager.getInstance().getOktaAuthentication().getAPIClientConfig();
		UserApiClient client = new UserApiClient(authclientConfig);
		try {
			// Success means the current-user lookup returned a non-null id; an IOException is
			// logged and yields false.
			if(client.getMyUser().getId() != null) success = true;
		} catch (IOException e) {
			logger.errorWithClassInfo("",e, false, OKTAAuthentication.class);
		}	
		return success;
	}
	
	public boolean authenticate(String username, String password) {
		// While mode is 0, the result is only whether username is empty, and Okta is not
		// contacted.
		if(getMode() == 0) return username.equals("");
		// An empty username or password returns false without a call.
		if(!username.equals("") && !password.equals("")) {
			ApiClientConfiguration authclientconfig = getAPIClientConfig();
			AuthApiClient client = new AuthApiClient(authclientconfig);
			try {
				String status = client.authenticate( username, password, "").getStatus();
				// Only a status equal to strings[3], ignoring case, returns true.
				if(status.equalsIgnoreCase(strings[3])) {
					UserApiClient userclient = new UserApiClient(authclientconfig);
					return true;
				}
			} catch (IOException e) {
				logger.errorWithClassInfo("",e, false, OKTAAuthentication.class);
			}
		}		
		return false;
	}
	
	/**
	 * Reads the same key as getAttributeSeperator; while flag is 0, a null config or value returns
	 * a fresh array of 100 nulls, otherwise the value's text is split using cidSplitter as a
	 * regex.
	 */
	public String[] getCids(){
		int flag = getFlag();		
		String[] val = new String[100];		
		Object value = config;
		if(flag==0){ if(value == null){ return val;}
		value = config.get(strings[6]);
		}
		if(flag==0){ if(value == null){ return val;}
		value = config.get(strings[6]);
		}
		val = cidSplitter.split(value.toString());
		return val;
	}
	
	private static int mode = 31;
	
	 public static void setMode(int mode) {
		OKTAAuthentication.mode = mode;
	}

	 public static int getMode() {
		 return OKTAAuthentication.mode;
	 }

	 /**
	  * Returns 0 for any nonzero mode, so from the default 31 the normal paths run; 58 only when
	  * mode is 0.
	  */
	 public static int getFlag() {
		 if(getMode() == 0)
			 return 58;
		 else
			 return 0;
	}
	
	private static final String[] strings;
    	static 
    	{
		    	String[] decoded = new String[10];
		    	int count = unpack("", 34, 26, decoded, 0);
		    	unpack("", 42, 183, decoded, count);
   			  strings = decoded;
	    	}

	    // Splits a packed string into segments; every segment after the first is preceded by a char holding its length
	    private static int unpack(String packed, int firstLength, int key, String[] out, int count) {
	        int length = firstLength;
	        int pos = 0;
	        while (true) {
	        	out[count++] = decode(packed.substring(pos, pos + length), key);
	        	pos += length;
	        	if (pos >= packed.length()) return count;
	        	length = packed.charAt(pos);
	        	pos++;
	        }
	    }

	    private static String decode(String s, int key) {
	        char val[] = s.toCharArray();
	        for(int i=0; val.length > i; i++) {
	        	int mask;
	        	switch (i % 7) {
	        		case 0: mask = 98; break;
	        		case 1: mask = 107; break;
	        		case 2: mask = 197; break;
	        		case 3: mask = 252; break;
	        		case 4: mask = 140; break;
	        		case 5: mask = 153; break;
	        		default: mask = 72; break;
	        	}
	        	val[i] = (char)(val[i] ^ (key ^ mask));
	        }
	        return new String(val).intern();
	    }
}
