/*
 * Keeps a set of replication settings and a replication schedule in an XML document, held in
 * static state and backed by a file under the collection base path. Call load or reload before any
 * getter or setter, because they all read the shared document. Getters turn elements into
 * Properties or a Schedule and fill in defaults. Setters change the tree in memory and then write
 * the whole document back at once. The timestamp recorded after each read or write lets isModified
 * detect changes made to the file by someone else.
 */
package com.dalteria.index;

import com.dalteria.scheduler.Schedule;
import com.dalteria.util.Helper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ReplicationFile {

	/**
	 * Filled once by the static block; the rest of the class picks element paths, attribute names,
	 * defaults and the encoding by index, so the order of entries matters.
	 */
	private static final String[] strings;
	private static String fileName;
	/**
	 * File timestamp taken after the last successful read or write; isModified compares the file
	 * against it.
	 */
	private static long lastModifiedTime;
	/**
	 * Shared tree used by every getter and setter; it stays null until a load or reload succeeds,
	 * or until load finds no file.
	 */
	private static Document document;
	private static SBLogger logger;
	private static boolean initialized=false;

	// Decodes the string table used by this class.
	static {
		String[] decoded = new String[24];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char partLength = '\u001c';
		int pos = -1;
		int key = 111;
		boolean secondPart = false;
		// Each pass takes a run whose length is the character just before it. It switches once to
		// the second data string and key when the first is used up, and stops after the second.
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + partLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
				case 0:
					mask = 253;
					break;
				case 1:
					mask = 58;
					break;
				case 2:
					mask = 26;
					break;
				case 3:
					mask = 241;
					break;
				case 4:
					mask = 140;
					break;
				case 5:
					mask = 157;
					break;
				default:
					mask = 50;
					break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((pos += partLength) < dataLength) {
				partLength = data.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			secondPart = true;
			data = "";
			dataLength = "".length();
			partLength = '\t';
			pos = -1;
			key = 59;
		}
		// fileName and the logger are only assigned after the table exists, because both take
		// their values from it.
		strings = decoded;
		fileName = strings[6];
		logger = LogManager.getLogger(strings[9]);
	}

	/**
	 * A parse failure is logged and leaves document as it was. A missing file gives a new document
	 * with one root element that exists only in memory until the next save.
	 */
	public static void load(boolean init) {
		initialized=init;
		File file;
		file = new File(CollectionManager.getRealBasePath()+File.separator+fileName);
		if(file.exists()){
			SAXReader xmlReader = newReader();
			try {
				document = xmlReader.read(new File(CollectionManager.getRealBasePath()+File.separator+fileName));
				lastModifiedTime = getLastModified();
			} catch (DocumentException e) {
				logger.errorWithClassInfo("", e, false, com.dalteria.index.ReplicationFile.class); 
			}
		} else {
			document = DocumentHelper.createDocument();
			document.addElement( strings[8] );
		}
	}

	// Creates a reader that does not resolve external entities.
	private static SAXReader newReader() {
		SAXReader xmlReader = new SAXReader();
		xmlReader.setEntityResolver(new EntityResolver() {
			// Every external entity resolves to empty input, so parsing never opens the resources
			// a document refers to.
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return xmlReader;
	}

	/**
	 * The timestamp is refreshed after flushing, so this class's own write is not later reported
	 * by isModified as an outside change.
	 */
	private static void saveFile(String filePath){
		try{
			FileWriter out = new FileWriter(CollectionManager.getRealBasePath()+File.separator+filePath);
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setEncoding(strings[20]);
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(document);
			writer.flush();
			lastModifiedTime = getLastModified();
		} catch(IOException ex){
			logger.errorWithClassInfo("", ex, false, com.dalteria.index.ReplicationFile.class); 
		}
	}

	private static long getLastModified(){
		File file = new File(CollectionManager.getRealBasePath()+File.separator+fileName);
		return file.lastModified();
	}

	/**
	 * File.lastModified returns 0 for a missing file, so a deleted file reads as unmodified.
	 */
	public static boolean isModified(){
		if(getLastModified() > lastModifiedTime) return true;
		return false;
	}

	/**
	 * Like load, but without the existence check; a missing or unreadable file is logged and the
	 * previous document is kept.
	 */
	public static void reload(){
		SAXReader xmlReader = newReader();

		try {
			document = xmlReader.read(new File(CollectionManager.getRealBasePath()+File.separator+fileName));
			lastModifiedTime = getLastModified();
		} catch (DocumentException e) {
			logger.errorWithClassInfo("", e, false, com.dalteria.index.ReplicationFile.class); 
		}

	}

	/**
	 * Each matching element adds one entry, and later duplicates overwrite earlier ones. Both
	 * attributes must be present, because Properties does not accept null.
	 */
	private static Properties loadProperties(String strNode) {
		Properties properties = new Properties();
		for ( Iterator iterator = document.selectNodes(strNode).iterator(); iterator.hasNext(); ) {
			Element element = (Element) iterator.next();
			properties.setProperty(element.attributeValue(strings[11]),element.attributeValue(strings[18]));
		}
		return properties;
	}

	public static void close(){
		saveFile(fileName);
	}

	/**
	 * Four keys always come back set: one gets a default from the table and three get "". The key
	 * at index 14 is stored encoded, so it is decoded to bytes and then to text in the table's
	 * encoding. If that fails, the stored text is kept.
	 */
	public static Properties getReplicationSettings() {
		Properties properties = new Properties();
		String strNode = strings[0];

		Element node = (Element) document.selectSingleNode(strNode);
		if(node!=null) {
			properties = loadProperties(strNode);
		}
		String value = properties.getProperty(strings[5]);

		if ( value == null ) properties.setProperty(strings[5],strings[19]);

		value = properties.getProperty(strings[21]);

		if ( value == null ) properties.setProperty(strings[21],"");

		value = properties.getProperty(strings[1]);

		if ( value == null ) properties.setProperty(strings[1],"");

		value = properties.getProperty(strings[14]);

		if ( value == null ) properties.setProperty(strings[14],"");
		else {
			byte[] resultByte;
			String configStr = "";
			try {
				resultByte = Helper.decode(value);
				configStr = new String(resultByte,strings[20]);
				properties.setProperty(strings[14],configStr);
			} catch (Exception e) {
				logger.errorWithClassInfo("", e, false, com.dalteria.index.ReplicationFile.class); 
			}
		}

		return properties;
	}

	/**
	 * Rebuilds the settings element from scratch, with one child per property. Keys that are
	 * absent from the argument therefore disappear from the file. Index 14 is encoded, the reverse
	 * of getReplicationSettings.
	 */
	public static void setReplicationSettings(Properties properties) {
		String strNode = strings[10];

		Element node = (Element) document.selectSingleNode(strNode);
		Element parentNode;
		if(node==null){
			strNode = strings[23];
			parentNode = (Element) document.selectSingleNode(strNode);   	
		} else {
			parentNode = (Element)node.getParent();
			parentNode.remove(node);
		}

		// The new element is appended at the end of its parent, so it may end up in a different
		// position than the one it replaced.
		node = parentNode.addElement(strings[4]);

		for (Enumeration enumeration = properties.keys();enumeration.hasMoreElements();) {
			String key = (String) enumeration.nextElement();
			String value = properties.getProperty(key);
			if( key.equals(strings[14])) {
				try {
					value = Helper.encode(value.getBytes(strings[20]));
				} catch (Exception e) {
					// the value is stored as given
				}
			}
			node.addElement(strings[12]).addAttribute(strings[11], key).addAttribute(strings[18], value);
		}

		saveFile(fileName);

	}

	/**
	 * With no node, the schedule gets the default frequency from the table. A missing timestamp
	 * attribute becomes "", while a missing frequency attribute is passed on as null.
	 */
	public static Schedule getReplicationSchedule() {
		Schedule schedule = null;
		String strNode = strings[16];
		String timeStamp;

		Element node = (Element) document.selectSingleNode(strNode);
		if(node==null) {
			return new Schedule(strings[22], strings[7], "");
		} else {
			String frequency = node.attributeValue(strings[15]);
			timeStamp = node.attributeValue(strings[3]);
			if (timeStamp == null ) timeStamp="";
			return new Schedule(strings[22], frequency, timeStamp);
		}
	}

	/**
	 * When the node exists, addAttribute overwrites its attributes in place. Otherwise a new child
	 * element is created under the settings element.
	 */
	public static void setReplicateSchedule(Schedule replicateSchedule) {

		String strNode = strings[13];

		Element node = (Element) document.selectSingleNode(strNode);

		if(node!=null){
			node.addAttribute(strings[17], strings[22]).addAttribute(strings[15], replicateSchedule.getFrequency()).addAttribute(strings[3], replicateSchedule.getTimestamp());
		} else {
			strNode = strings[10];
			Element parentNode = (Element) document.selectSingleNode(strNode);
			parentNode.addElement(strings[2]).addAttribute(strings[17], strings[22]).addAttribute(strings[15], replicateSchedule.getFrequency()).addAttribute(strings[3], replicateSchedule.getTimestamp());
		}

		saveFile(fileName);
	}

}
