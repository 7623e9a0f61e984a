/*
 * Checks the file-system scanner's decisions. The tests cover which files pass a collection's
 * allow filters, disallow filters and format list, how a file under a mapped folder gets its web
 * address, and how ACL principal names become field names.
 */
package com.dalteria.scanner.akka.business.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalteria.index.Collection;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSystemRulesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The collection is built through its declared constructor, and setAccessible lets this
	 * package reach it.
	 */
	private static Collection collection() throws Exception {
		Constructor<Collection> c = Collection.class.getDeclaredConstructor(int.class, String.class, int.class,
				int.class, String.class, String.class, String.class, long.class);
		c.setAccessible(true);
		return c.newInstance(7, "docs", 0, 0, "en", "", "", 0L);
	}

	@Test
	public void filtersAndFormatsDecideWhatIsIndexed() throws Exception {
		Collection collection = collection();
		File report = folder.newFile("report.pdf");
		File draft = new File(folder.newFolder("drafts"), "draft.pdf");
		draft.createNewFile();
		// A dot-prefixed name counts as hidden on Unix-like systems, so this file is refused even
		// with no filters.
		File hidden = folder.newFile(".hidden.pdf");

		// no filters: every visible file
		assertTrue(IndexerHelper.isURLIndexable(report, collection));
		assertFalse(IndexerHelper.isURLIndexable(hidden, collection));

		// allow by the start of the path, disallow by an expression
		collection.getAllowRootFilters().add(folder.getRoot().getAbsolutePath());
		// Allow entries match the start of the path. Disallow entries are regular expressions
		// searched within the path, so drafts.*\.pdf$ hits only the file in the drafts folder.
		collection.getDisallowRootFilters().add("drafts.*\\.pdf$");
		assertTrue(IndexerHelper.isURLIndexable(report, collection));
		assertFalse(IndexerHelper.isURLIndexable(draft, collection));
		// A path outside the allowed root is refused, even though no disallow rule matches it.
		assertFalse(IndexerHelper.isURLIndexable(new File("/elsewhere/report.pdf"), collection));

		collection.getFormatProperties().put("PDF", new Properties());
		// A format is allowed only when the collection has properties for it, and an empty format
		// name is refused.
		assertTrue(IndexerHelper.isAllowedFormat("PDF", collection));
		assertFalse(IndexerHelper.isAllowedFormat("WORD", collection));
		assertFalse(IndexerHelper.isAllowedFormat("", collection));
	}

	@Test
	public void mappedFoldersGiveTheirWebAddress() throws Exception {
		Collection collection = collection();
		File root = folder.newFolder("share");
		File file = new File(new File(root, "a b"), "c.pdf");
		// The mapping entry is the folder path, the separator, then the web address.
		collection.getMappedUrls().add(root.getAbsolutePath() + "|http://intranet/docs/");

		// The path below the mapped root is added to the address with its space percent-encoded: a
		// b/c.pdf becomes a%20b/c.pdf, and the trailing slash of the address is not doubled.
		assertEquals("http://intranet/docs/a%20b/c.pdf", FileSystemIndexer.getMappedUrl(file, "http://intranet/docs/", collection));
		// no mapping: the file's own URL
		assertEquals(file.toURI().normalize().toString(), FileSystemIndexer.getMappedUrl(file, "", collection));
	}

	@Test
	public void aclPrincipalsBecomeFieldNames() {
		// The backslash and the space become underscores.
		assertEquals("BUILTIN_Administrators_ALLOW", FileSystemIndexer.escapeXml("BUILTIN\\Administrators ALLOW"));
		// A leading digit gets an underscore in front, because an XML name cannot start with a
		// digit.
		assertEquals("_1user", FileSystemIndexer.escapeXml("1user"));
	}
}
