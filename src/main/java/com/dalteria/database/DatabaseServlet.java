/*
 * Answers a POST with a JSON object that reports whether a collection's database can be queried.
 * It reads a numeric collection ID from a request parameter and looks the collection up through
 * the CollectionManager singleton. It then calls testConnection on that collection's
 * DatabaseCollectionManager. The parameter name, content type, logger name and JSON key come from
 * a string table built once when the class loads.
 */
package com.dalteria.database;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;

/**
 * Servlet implementation class DatabaseServlet
 */
public class DatabaseServlet extends HttpServlet {
	
	/**
	 * Assigned in init, so it stays null until the container has initialized the servlet.
	 */
	private SBLogger logger = null;
	
	private static final String[] strings;
	
	static {
		// Decodes the XOR-masked string table; every entry after the first is preceded by its length.
		String[] decoded = new String[3];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		int partLength = 9;
		int position = -1;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + partLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 185;
					break;
				case 1:
					mask = 168;
					break;
				case 2:
					mask = 114;
					break;
				case 3:
					mask = 21;
					break;
				case 4:
					mask = 122;
					break;
				case 5:
					mask = 113;
					break;
				default:
					mask = 134;
					break;
				}
				// Uses a fixed key of 7, combined with a mask chosen by index mod 7.
				chars[index] = (char) (chars[index] ^ (7 ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += partLength;
			// Only one string is read, and the loop stops as soon as the position passes its end.
			if (position >= encodedLength) {
				break;
			}
			partLength = encoded.charAt(position);
		}
		strings = decoded;
	}
	
	public void init() throws ServletException{
		// strings[2] names the logger and is also the JSON key that doPost writes.
		logger = LogManager.getLogger(strings[2]);
	}
	
	protected void doPost(HttpServletRequest request,
	        HttpServletResponse response) throws ServletException, IOException {
		
		// A missing or non-numeric parameter makes Integer.parseInt throw NumberFormatException
		// before any response is written.
		int collectionId = Integer.parseInt(request.getParameter(strings[1]));
		com.dalteria.index.Collection collection = CollectionManager.getInstance().getCollection(collectionId);
		
		response.setContentType(strings[0]);
		PrintWriter out = response.getWriter();
		JSONObject obj = new JSONObject();
		// The body holds one boolean under strings[2], true only when testConnection ran its
		// query.
		obj.put(strings[2], collection.getDatabaseCollectionManager().testConnection());
		out.println(obj.toString());
		
	}
}
