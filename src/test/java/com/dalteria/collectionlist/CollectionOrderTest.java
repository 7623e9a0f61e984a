/*
 * Checks how CollectionUtil sorts a list of collection views in place by a named column, and how
 * it compares single values.
 */
package com.dalteria.collectionlist;

import static org.junit.Assert.assertEquals;

import com.dalteria.admin.view.CollectionView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CollectionOrderTest {

	private static CollectionView view(String name, int documents) {
		CollectionView view = new CollectionView();
		view.setCollectionName(name);
		view.setDocuments(documents);
		return view;
	}

	private static String names(List<CollectionView> views) {
		StringBuilder names = new StringBuilder();
		for (CollectionView view : views) {
			names.append(view.getCollectionName()).append(';');
		}
		return names.toString();
	}

	@Test
	public void listIsSortedByTheChosenColumn() {
		List<CollectionView> views = new ArrayList<CollectionView>();
		views.add(view("web", 9));
		views.add(view("archive", 120));
		views.add(view("Mail", 10));
		// Ascending by document count: 9, 10, 120, which gives web, Mail, archive.
		CollectionUtil.sortValues(views, "documents", "asc");
		assertEquals("web;Mail;archive;", names(views));
		CollectionUtil.sortValues(views, "collectionName", "asc");
		// Names sort ignoring case, so Mail lands between archive and web even though its capital
		// M would come first in plain character order.
		assertEquals("archive;Mail;web;", names(views));
		CollectionUtil.sortValues(views, "collectionName", "desc");
		assertEquals("web;Mail;archive;", names(views));
		// An unknown column leaves the previous order as it was.
		CollectionUtil.sortValues(views, "noSuchColumn", "asc");
		assertEquals("web;Mail;archive;", names(views));
	}

	@Test
	public void valuesCompareByNumberOrTextIgnoringCase() {
		// Numbers compare by value: 10 is after 9.
		assertEquals(1, CollectionUtil.compare(10, 9));
		assertEquals(-1, CollectionUtil.compare("apple", "Banana"));
		// Names that differ only in case compare as equal.
		assertEquals(0, CollectionUtil.compare("Template.xsl", "template.XSL"));
		// Null sorts before a value.
		assertEquals(-1, CollectionUtil.compare(null, "a"));
	}
}
