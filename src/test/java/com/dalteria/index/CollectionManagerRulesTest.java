/*
 * Exercises the rules of CollectionManager and Collection without a running index. The tests cover
 * lookup by name, id allocation, refused names, visibility by role or group, and which types can
 * scan. They also cover how root URLs are split from their mappings and how the language code is
 * formed.
 */
package com.dalteria.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

import com.dalteria.util.Constants;

public class CollectionManagerRulesTest {

	/**
	 * Builds a disk-indexed en_US collection, so each case varies only its id, name, type, role
	 * and group.
	 */
	private static Collection collection(int id, String name, int type, String role, String group) {
		return new Collection(id, name, type, Constants.INDEX_DISK, "en_US", role, group, 0L);
	}

	@Test
	public void findsCollectionsByNameAndAnswersZeroForUnknownNames() {
		CollectionManager manager = new CollectionManager();
		manager.putCollection(collection(3, "News", Constants.HTTP, "", ""));
		// Name lookup trims the name and ignores case, and an unknown name gives 0 instead of an
		// exception.
		assertEquals(3, manager.getCollectionID(" news "));
		assertEquals(0, manager.getCollectionID("Missing"));
	}

	@Test
	public void nextIdSkipsTheReservedIds() {
		CollectionManager manager = new CollectionManager();
		// An empty manager starts numbering at 1.
		assertEquals(1, manager.nextCollectionID());
		manager.putCollection(collection(5, "a", Constants.FILE, "", ""));
		manager.putCollection(collection(9999, "ads", Constants.CUSTOM_COMBINED, "", ""));
		// With ids 5 and 9999 present, the next id is 6, so 9999 is not counted as the highest id.
		assertEquals(6, manager.nextCollectionID());
		manager.putCollection(collection(9996, "b", Constants.FILE, "", ""));
		// Once 9996 is taken, the next id is 10000: the ids from 9997 to 9999 are passed over.
		assertEquals(10000, manager.nextCollectionID());
	}

	@Test
	public void refusesANameInUseOrNoName() {
		CollectionManager manager = new CollectionManager();
		manager.putCollection(collection(1, "News", Constants.HTTP, "", ""));
		for (String name : new String[] { "NEWS", " " }) {
			try {
				// A name that clashes ignoring case and a blank name both throw, and the manager
				// still holds one collection, so nothing is added before the check fails.
				manager.addCollection(name, Constants.CUSTOM_COMBINED, Constants.INDEX_DISK, "en", "", "");
				fail(name);
			} catch (CollectionException e) {
				assertEquals(1, manager.getCollections().size());
			}
		}
	}

	@Test(expected = CollectionException.class)
	public void refusesToWorkOnUnknownCollections() throws Exception {
		// Reindexing an id the manager never received throws CollectionException.
		new CollectionManager().reindex(2);
	}

	@Test
	public void scannersGetTheRootsAndTheConfigurationKeepsTheirMappings() {
		Collection docs = collection(1, "docs", Constants.FILE, "", "");
		docs.getMappedUrls().add("/data/docs|http://intranet/docs");
		// getRootURLs gives only the part before the separator, while the saved rooturl element
		// keeps the whole entry with its mapping.
		assertEquals(Arrays.asList("/data/docs"), docs.getRootURLs());
		assertEquals("/data/docs|http://intranet/docs",
				CollectionManager.toElement(docs).element("rooturl").attributeValue("url"));
	}

	@Test
	public void showsACollectionToItsRoleOrGroupOnly() {
		// A collection with no role and no group is visible to any user.
		assertTrue(CollectionManager.isVisible(collection(1, "a", Constants.FILE, "", ""), "user", ""));
		Collection restricted = collection(2, "b", Constants.FILE, "sales", "emea");
		// The role is compared ignoring case.
		assertTrue(CollectionManager.isVisible(restricted, "SALES", ""));
		// A matching group is enough on its own, even when the role differs.
		assertTrue(CollectionManager.isVisible(restricted, "user", "emea"));
		assertFalse(CollectionManager.isVisible(restricted, "user", "apac"));
		// When a role is set and the user has neither that role nor a group, the collection is
		// hidden.
		assertFalse(CollectionManager.isVisible(collection(3, "c", Constants.FILE, "sales", ""), "user", ""));
	}

	@Test
	public void scansOnlyWhatHasAScanner() throws CollectionException {
		Collection custom = collection(1, "api", Constants.CUSTOM_COMBINED, "", "");
		// A combined custom collection reports ready straight away from startScan.
		custom.startScan(new Hashtable());
		assertEquals(Constants.SCANNER_READY, custom.getScannerStatus());
		try {
			// The DROPBOX type has no scanner, so startScan throws.
			collection(2, "box", Constants.DROPBOX, "", "").startScan(new Hashtable());
			fail();
		} catch (CollectionException e) {
			// no scanner for this type
		}
	}

	@Test
	public void indexesTheLanguageWithoutItsCountry() {
		assertEquals("en", collection(1, "a", Constants.FILE, "", "").getLanguageCode());
		// Only the language part before the hyphen is kept, in lower case: DE-de gives de.
		assertEquals("de", new Collection(2, "b", Constants.FILE, Constants.INDEX_DISK, "DE-de", "", "", 0L)
				.getLanguageCode());
	}
}
