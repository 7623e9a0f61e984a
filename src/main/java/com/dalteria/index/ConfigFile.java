package com.dalteria.index;

import com.dalteria.util.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The configuration file of the installation (collections, settings, users,
 * cluster nodes). The collection and settings readers and writers are those of
 * ConfigFileImportHelper, which reads the same document; this class adds the
 * users, their groups and the cluster nodes, and remembers which file is the
 * configuration so that reload() returns to it after another file (an
 * imported one) was read through the helper.
 */
public class ConfigFile extends ConfigFileImportHelper {

	public static final String USERS = "users";
	public static final String USER = "user";
	public static final String CLUSTER = "cluster";
	public static final String NODE = "node";

	public static final String NAME = "name";
	public static final String PASSWORD = "password";
	public static final String ENCODED_PASSWORD = "encodedpassword";
	public static final String EMAIL = "email";
	public static final String ROLE = "role";
	public static final String STATE = "state";
	public static final String GROUP = "group";
	public static final String IP = "ip";
	public static final String MASTER = "master";
	public static final String MODE = "mode";
	public static final String AWS = "aws";

	public static final String SINGLE_NODE = "single";
	public static final String MULTI_NODE = "multi";

	static final String EMPTY_CONFIGURATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<configuration/>\n";

	private static final String PASSWORD_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
	private static final int NEW_PASSWORD_LENGTH = 10;

	// the configuration file, relative to CollectionManager's base path
	private static String mainFileName;

	/**
	 * Reads the configuration file (a path relative to the base path) and
	 * keeps it as the file that reload() returns to.
	 */
	public static void load(String fileName) throws IOException {
		// Set before the file is opened, so reload() and save() go back to this file even when
		// this read fails.
		mainFileName = fileName;
		try (FileInputStream input = new FileInputStream(file(fileName))) {
			ConfigFileImportHelper.load(fileName, input);
		}
	}

	/**
	 * @return the configuration file (a path relative to the base path); a new
	 *         installation gets an empty one
	 */
	static File file(String fileName) throws IOException {
		// A missing file is created holding only an empty configuration element, so a new
		// installation reads an empty document instead of failing.
		File file = new File(CollectionManager.getRealBasePath(), fileName);
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), EMPTY_CONFIGURATION.getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	/**
	 * Reads the cluster name from the configuration file before it is loaded
	 * (the search node starts first: saving the configuration stores it in
	 * the index).
	 *
	 * @return the cluster name; "" when none is set
	 */
	public static String readClusterName(String fileName) throws IOException {
		try {
			// Reads the file itself, not the shared document, which is not loaded yet; a missing
			// file is created empty here, and the result is then "".
			Element cluster = new SAXReader().read(file(fileName)).getRootElement().element(CLUSTER);
			String name = cluster == null ? null : cluster.attributeValue(NAME);
			return name == null ? "" : name.trim();
		} catch (DocumentException e) {
			// Parse errors surface as IOException, the one exception callers of this method
			// handle.
			throw new IOException("The configuration " + fileName + " cannot be read", e);
		}
	}

	/**
	 * Reads the configuration file again, also after an imported file was read
	 * through ConfigFileImportHelper.
	 */
	public static void reload() {
		// Before load() ran, and when the main file cannot be opened, the helper's own reload is
		// used; mainFileName stays set either way.
		if (mainFileName == null) {
			ConfigFileImportHelper.reload();
			return;
		}
		try {
			load(mainFileName);
		} catch (IOException e) {
			ConfigFileImportHelper.reload();
		}
	}

	public static Document getDocument() {
		return document;
	}

	/**
	 * Writes the document to the configuration file, also when it was read
	 * from another source (a configuration pulled from the master).
	 */
	public static void save() {
		// Before load() ran, the file the helper read last is written instead.
		saveToFile(mainFileName != null ? mainFileName : configFileName);
	}

	// users

	public static ArrayList<HashMap<String, Object>> getAvailableUsers() {
		ArrayList<HashMap<String, Object>> users = new ArrayList<HashMap<String, Object>>();
		for (Element element : userElements()) {
			String name = element.attributeValue(NAME);
			// Entries with no or a blank name are left out of the list.
			if (name == null || name.trim().equals("")) {
				continue;
			}
			users.add(toUser(element));
		}
		return users;
	}

	public static boolean checkUserExist(String username) {
		return findUser(username) != null;
	}

	/**
	 * @return the user's name, password (decoded bytes), encoded password,
	 *         email, role, state and group; null when there is no such user
	 */
	public static HashMap<String, Object> getUser(String username) {
		Element element = findUser(username);
		return element == null ? null : toUser(element);
	}

	/**
	 * Adds a new element even when the name exists; findUser then returns the earlier one. Every
	 * change is written to the file at once.
	 */
	public static void addUser(String username, byte[] password, String email, String role, String state) {
		Element users = document.getRootElement().element(USERS);
		if (users == null) {
			users = document.getRootElement().addElement(USERS);
		}
		Element user = users.addElement(USER);
		// Trimmed so that the trimmed comparison in findUser matches it.
		user.addAttribute(NAME, username.trim());
		// Stored encoded; toUser decodes it back and also returns the stored text unchanged.
		user.addAttribute(PASSWORD, Helper.encode(password));
		user.addAttribute(EMAIL, email == null ? "" : email);
		user.addAttribute(ROLE, role == null ? "" : role);
		user.addAttribute(STATE, state == null ? "" : state);
		save();
	}

	public static void removeUser(String username) {
		Element element = findUser(username);
		if (element == null) {
			return;
		}
		element.detach();
		save();
	}

	/**
	 * @return the group the user belongs to; "" when none is set or there is
	 *         no such user
	 */
	public static String getAvailableUserGroup(String username) {
		Element element = findUser(username);
		if (element == null) {
			return "";
		}
		String group = element.attributeValue(GROUP);
		return group == null ? "" : group.trim();
	}

	/**
	 * @return a new random password of letters and digits that are not
	 *         mistaken for each other
	 */
	public static String createNewPassword() {
		// 56 characters (24 upper case, 24 lower case, 8 digits), 10 draws: 56^10, about 3 * 10^17
		// passwords, close to 58 bits.
		SecureRandom random = new SecureRandom();
		StringBuilder password = new StringBuilder();
		for (int i = 0; i < NEW_PASSWORD_LENGTH; i++) {
			password.append(PASSWORD_CHARACTERS.charAt(random.nextInt(PASSWORD_CHARACTERS.length())));
		}
		return password.toString();
	}

	public static boolean isAWS() {
		// A missing attribute reads as false; the value is compared ignoring case.
		return "true".equalsIgnoreCase(document.getRootElement().attributeValue(AWS));
	}

	// cluster

	/**
	 * Sets whether this installation runs alone ("single") or as one node of
	 * a cluster ("multi").
	 */
	public static void singleOrMultiNode(String mode) {
		if (mode == null) {
			return;
		}
		// Any value but "multi" (in any case) is stored as "single", so isMultiNode can compare
		// exactly.
		clusterElement().addAttribute(MODE, mode.trim().equalsIgnoreCase(MULTI_NODE) ? MULTI_NODE : SINGLE_NODE);
		save();
	}

	private static boolean isMultiNode() {
		Element cluster = document.getRootElement().element(CLUSTER);
		// No cluster element means single mode.
		return cluster != null && MULTI_NODE.equals(cluster.attributeValue(MODE));
	}

	public static void addClusterName(String name) {
		if (name == null) {
			return;
		}
		clusterElement().addAttribute(NAME, name.trim());
		save();
	}

	/**
	 * Adds a node, or changes the master flag of the node with that address.
	 * There is one master: a node added as master takes the flag from the
	 * others.
	 */
	public static void addClusterNode(String ip, String master) {
		if (ip == null || ip.trim().equals("")) {
			return;
		}
		// Only "true" in any case marks a master; null, "" or any other value adds a plain node.
		boolean isMaster = "true".equalsIgnoreCase(master == null ? "" : master.trim());
		Element cluster = clusterElement();
		Element node = findNode(ip);
		if (node == null) {
			// The address is stored trimmed; findNode compares the trimmed argument with the
			// stored text as it is.
			node = cluster.addElement(NODE).addAttribute(IP, ip.trim());
		}
		if (isMaster) {
			// Every flag is cleared, the target's included, before it is set, so this method
			// leaves at most one master.
			for (Iterator it = cluster.elementIterator(NODE); it.hasNext();) {
				((Element) it.next()).addAttribute(MASTER, "false");
			}
		}
		// Passing a non-true value for the current master leaves the cluster with none.
		node.addAttribute(MASTER, String.valueOf(isMaster));
		save();
	}

	public static void deleteClusterNode(String ip) {
		Element node = ip == null ? null : findNode(ip);
		if (node == null) {
			return;
		}
		node.detach();
		save();
	}

	private static ArrayList<ClusterItem> getClusterNodes() {
		ArrayList<ClusterItem> nodes = new ArrayList<ClusterItem>();
		Element cluster = document.getRootElement().element(CLUSTER);
		if (cluster == null) {
			return nodes;
		}
		for (Iterator it = cluster.elementIterator(NODE); it.hasNext();) {
			Element node = (Element) it.next();
			ClusterItem item = new ClusterItem();
			item.setIp(node.attributeValue(IP));
			// Exact "true": addClusterNode always writes lower-case "true" or "false".
			item.setMaster("true".equals(node.attributeValue(MASTER)));
			nodes.add(item);
		}
		return nodes;
	}

	/**
	 * @return true when this installation runs alone, or when it is the node
	 *         of the cluster that is marked as master
	 */
	public static boolean checkIsMaster() {
		// In single mode every installation counts as master.
		if (!isMultiNode()) {
			return true;
		}
		List<String> addresses = localAddresses();
		for (ClusterItem node : getClusterNodes()) {
			if (node.isMaster() && node.getIp() != null && addresses.contains(node.getIp().trim())) {
				return true;
			}
		}
		return false;
	}

	// utils

	private static List<Element> userElements() {
		List<Element> list = new ArrayList<Element>();
		Element users = document.getRootElement().element(USERS);
		if (users != null) {
			for (Iterator it = users.elementIterator(USER); it.hasNext();) {
				list.add((Element) it.next());
			}
		}
		return list;
	}

	private static Element findUser(String username) {
		if (username == null) {
			return null;
		}
		for (Element element : userElements()) {
			String name = element.attributeValue(NAME);
			if (name != null && name.trim().equals(username.trim())) {
				return element;
			}
		}
		return null;
	}

	private static HashMap<String, Object> toUser(Element element) {
		HashMap<String, Object> user = new HashMap<String, Object>();
		String password = attribute(element, PASSWORD);
		user.put(NAME, attribute(element, NAME));
		user.put(PASSWORD, Helper.decode(password));
		user.put(ENCODED_PASSWORD, password);
		user.put(EMAIL, attribute(element, EMAIL));
		user.put(ROLE, attribute(element, ROLE));
		user.put(STATE, attribute(element, STATE));
		user.put(GROUP, attribute(element, GROUP));
		return user;
	}

	private static String attribute(Element element, String name) {
		String value = element.attributeValue(name);
		return value == null ? "" : value.trim();
	}

	private static Element clusterElement() {
		Element cluster = document.getRootElement().element(CLUSTER);
		if (cluster == null) {
			// A new cluster element starts in single mode, so adding a name or a node alone does
			// not switch to multi.
			cluster = document.getRootElement().addElement(CLUSTER).addAttribute(MODE, SINGLE_NODE);
		}
		return cluster;
	}

	private static Element findNode(String ip) {
		Element cluster = document.getRootElement().element(CLUSTER);
		if (cluster == null) {
			return null;
		}
		for (Iterator it = cluster.elementIterator(NODE); it.hasNext();) {
			Element node = (Element) it.next();
			if (ip.trim().equals(node.attributeValue(IP))) {
				return node;
			}
		}
		return null;
	}

	private static List<String> localAddresses() {
		List<String> addresses = new ArrayList<String>();
		try {
			for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces
					.hasMoreElements();) {
				for (Enumeration<InetAddress> it = interfaces.nextElement().getInetAddresses(); it.hasMoreElements();) {
					addresses.add(it.nextElement().getHostAddress());
				}
			}
		} catch (IOException e) {
			// no interface could be read: this machine matches no node
		}
		return addresses;
	}
}
