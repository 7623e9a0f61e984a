/*
 * Runs the advertisement DAO against an in-memory H2 database seeded with three inactive ads. It
 * checks search, sort and paging in the admin list, the count of active ads and bulk deletion.
 */
package com.dalteria.ads.adverts;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class AdvertisementStoreTest {

	private static int databases;
	private AdvertisementDAO dao;

	@Before
	public void storeWithThreeAds() throws Exception {
		// Each test gets a fresh database name. DB_CLOSE_DELAY=-1 keeps the database alive after
		// its last connection closes, so the rows inserted here stay visible to the DAO's own
		// connections.
		String url = "jdbc:h2:mem:ads" + (++databases) + ";DB_CLOSE_DELAY=-1";
		// The DAO is built before the insert runs, and the test creates no table itself.
		dao = new AdvertisementDAO(url, "sa", "");
		try (Connection connection = DriverManager.getConnection(url, "sa", "");
				PreparedStatement insert = connection.prepareStatement(
						"INSERT INTO advertisement (uid, title, keywords, status) VALUES (?, ?, ?, ?)")) {
			// Values are in the order of the insert's columns: uid, title, keywords, status.
			Object[][] rows = { { 1L, "Cheap flights", "travel air", "inactive" },
					{ 2L, "Hotel deals", "travel rooms", "inactive" }, { 3L, "Garden tools", "spade", "inactive" } };
			for (Object[] row : rows) {
				for (int i = 0; i < row.length; i++) {
					insert.setObject(i + 1, row[i]);
				}
				insert.executeUpdate();
			}
		}
	}

	/**
	 * Joins each row's title with a trailing semicolon, so the order of the rows is part of the
	 * compared string.
	 */
	private static String titles(List<?> rows) {
		StringBuilder titles = new StringBuilder();
		for (Object row : rows) {
			titles.append(((Map<?, ?>) row).get("title")).append(';');
		}
		return titles.toString();
	}

	@Test
	public void adminListFindsSortsAndPages() {
		// The search for TRAVEL in keywords finds rows 1 and 2 regardless of case, and the
		// descending sort by title puts Hotel before Cheap.
		assertEquals("Hotel deals;Cheap flights;",
				titles(dao.getAds("0", "10", "title", "DESC", "TRAVEL", new String[] { "keywords" })));
		// Uid descending gives the order 3, 2, 1. Paging with "1" and "1" returns uid 2 only, so
		// the first argument is an offset and the second a page size.
		assertEquals("Hotel deals;", titles(dao.getAds("1", "1", "uid", "DESC", null, null)));
		// an unknown sort column or search field is not taken into the SQL
		assertEquals("Cheap flights;Hotel deals;Garden tools;",
				titles(dao.getAds(null, null, "uid; DROP TABLE advertisement", "ASC", "x", new String[] { "1=1 OR title" })));
	}

	@Test
	public void activationIsCountedAndDeletionReportsWhatWent() {
		dao.setActive(2L, true);
		dao.setActive(3L, true);
		dao.setActive(3L, false);
		// Activating 2 and 3 and then deactivating 3 leaves one active ad.
		assertEquals(1, dao.getActiveAds());
		// Of the ids 1, 3, 99 and x, only the existing 1 and 3 are reported as deleted, and the
		// unknown and non-numeric ids cause no failure.
		assertEquals(Arrays.asList("1", "3"), dao.deleteAds(new String[] { "1", "3", "99", "x" }));
		// Null paging, sort and search arguments list every remaining row.
		assertEquals("Hotel deals;", titles(dao.getAds(null, null, null, null, null, null)));
	}
}
