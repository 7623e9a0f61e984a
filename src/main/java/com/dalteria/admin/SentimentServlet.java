package com.dalteria.admin;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SentimentServlet extends HttpServlet {
	private static SBLogger logger = null;
	private static final String[] strings;

	public SentimentServlet() {
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) {
		doGetOrPost(req, resp);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) {
		doGetOrPost(req, resp);
	}

	public void doGetOrPost(HttpServletRequest req, HttpServletResponse resp) {
		readRequestBody(req);
		int collection = 0;
		String id;
		boolean disabled = AWSManager.isDisabled();
		String[] values = req.getParameterValues(strings[0]);
		// a missing parameter counts as no values
		int valueCount = values == null ? 0 : values.length;
		if (!disabled) {
			if (valueCount > 0) {
				id = values[0];
				collection = Integer.valueOf(id);
			}
		} else {
			collection = valueCount;
		}

		CollectionManager cm = CollectionManager.getInstance();
		cm.getCollection(collection);
		SentimentService.updateIndexWithoutTraining(collection, req);
	}

	private static String readRequestBody(HttpServletRequest req) {
		StringBuffer sb = new StringBuffer();
		boolean enabled = AWSManager.isEnabled();

		try {
			BufferedReader reader = req.getReader();
			Throwable primaryError = null;

			try {
				String line;
				while((line = reader.readLine()) != null) {
					sb.append(line);
					if (!enabled) {
						break;
					}
				}
			} catch (Throwable readError) {
				primaryError = readError;
				throw readError;
			} finally {
				if (reader != null) {
					if (primaryError != null) {
						try {
							reader.close();
						} catch (Throwable closeError) {
							primaryError.addSuppressed(closeError);
						}
					} else {
						reader.close();
					}
				}

			}
		} catch (IOException e) {
			logger.errorWithClassInfo("", e, false, SentimentServlet.class);
		}

		return sb.toString();
	}

	public static Properties getSentimentProperties(HttpServletRequest req) {
		Properties properties = new Properties();
		AWSManager.isDisabled();
		String sentiprops = req.getServletContext().getRealPath("") + strings[2];

		try {
			FileInputStream fin = new FileInputStream(sentiprops);
			Throwable primaryError = null;

			try {
				properties.load(fin);
			} catch (Throwable loadError) {
				primaryError = loadError;
				throw loadError;
			} finally {
				if (fin != null) {
					if (primaryError != null) {
						try {
							fin.close();
						} catch (Throwable closeError) {
							primaryError.addSuppressed(closeError);
						}
					} else {
						fin.close();
					}
				}

			}
		} catch (IOException e) {
			logger.errorWithClassInfo("", e, false, SentimentServlet.class);
		}

		return properties;
	}

	static {
		// decodes the string table: length-prefixed chunks, each character xor-ed with a rotating key
		String[] decoded = new String[3];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0003';
		int offset = -1;
		while (true) {
			offset++;
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 7) {
					case 0:
						key = 206;
						break;
					case 1:
						key = 86;
						break;
					case 2:
						key = 42;
						break;
					case 3:
						key = 149;
						break;
					case 4:
						key = 53;
						break;
					case 5:
						key = 36;
						break;
					default:
						key = 158;
						break;
				}
				chars[i] = (char) (chars[i] ^ (184 ^ key));
			}
			decoded[count++] = new String(chars).intern();
			if ((offset += chunkLength) < packedLength) {
				chunkLength = packed.charAt(offset);
				continue;
			}
			break;
		}
		strings = decoded;
		logger = LogManager.getLogger(strings[1]);
	}
}
