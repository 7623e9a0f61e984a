package com.dalteria.admin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class AWSManager {
	private SBLogger logger = LogManager.getLogger(strings[3]);
	private static AWSManager instance;
	private static boolean disabled = false;

	public static AWSManager getInstance() {
		return instance;
	}

	ObjectMapper mapper = null;
	HttpResponse lastResponse = null;
	Map<String, String> responseMap = null;

	private final static String apiUrl;
	private static final String[] strings;

	static {
		// Each packed part holds chunks prefixed by their length; every char is XOR-masked
		String[] decoded = new String[5];
		int count = 0;
		String[] packedParts = { "", "" };
		char[] firstLengths = { '\u0016', '\u0006' };
		int[] keys = { 151, 119 };
		int[] masks = { 192, 180, 124, 26, 92, 152, 115 };
		for (int part = 0; part < packedParts.length; part++) {
			String packed = packedParts[part];
			int length = packed.length();
			char chunkLength = firstLengths[part];
			int index = -1;
			do {
				index++;
				char[] chars = packed.substring(index, index + chunkLength).toCharArray();
				for (int j = 0; j < chars.length; j++) {
					chars[j] = (char) (chars[j] ^ (keys[part] ^ masks[j % 7]));
				}
				decoded[count++] = new String(chars).intern();
				index += chunkLength;
				if (index < length) {
					chunkLength = packed.charAt(index);
				}
			} while (index < length);
		}
		strings = decoded;
		apiUrl = strings[1];
		instance = new AWSManager();
	}

	private AWSManager() {
		this.mapper = new ObjectMapper();
		this.responseMap = new HashMap<>();
	}

	public Map<String, String> getAWSResponse() {
		CloseableHttpClient httpclient = HttpClients.createDefault();
		boolean disabled = isDisabled();
		HttpGet httpget = new HttpGet(strings[1]);
		try {
			HttpResponse response = httpclient.execute(httpget);
			// The status code is only checked while the manager is enabled
			if (disabled || response.getStatusLine().getStatusCode() == 200) {
				String output = IOUtils.toString(response.getEntity().getContent(), Charset.defaultCharset());
				responseMap = mapper.readValue(output, new StringMapTypeReference(this));
			}
		} catch (UnsupportedEncodingException e) {
			logger.error(strings[0] + e);
		} catch (ClientProtocolException e) {
			logger.error(strings[4] + e);
		} catch (IOException e) {
			logger.error(strings[2] + e);
		} finally {
			IOUtils.closeQuietly(httpclient);
		}
		return responseMap;
	}

	/**
	 * @param disabled
	 *            the disabled to set
	 */
	public static void setDisabled(boolean disabled) {
		AWSManager.disabled = disabled;
	}

	/**
	 * @return the disabled
	 */
	public static boolean isDisabled() {
		return disabled;
	}
	public static boolean isEnabled() {
		boolean disabled = !AWSManager.isDisabled();
		return (disabled);
	}

	/**
	 * @return true when the AWS manager is switched off (same as isDisabled)
	 */
	public static boolean isAmIInvoked() {
		return isDisabled();
	}

	/**
	 * @return true when the AWS manager is switched on (same as isEnabled)
	 */
	public static boolean isAmGettingInvoked() {
		return isEnabled();
	}
}
