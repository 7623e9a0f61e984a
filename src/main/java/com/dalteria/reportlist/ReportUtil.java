package com.dalteria.reportlist;

import com.dalteria.index.SBLogger;
import com.dalteria.report.ReportTerm;
import com.dalteria.report.ReportView;

import java.text.Collator;
import java.util.ArrayList;

/**
 * The Class ReportUtil implements sorting support class for analytic report
 * lists.
 */
public class ReportUtil {

	private static final String[] labels;

	static {
		// decode the string table, made of two encoded strings
		String[] elements = new String[9];
		int h = 0;
		String __dummyStr = "";
		int dummyStrLen = __dummyStr.length();
		int dummyFactor = 7;
		int x = -1;
		int g = 0xff;
		boolean second = false;
		while (true) {
			x++;
			char[] xy = __dummyStr.substring(x, x + dummyFactor).toCharArray();
			for (int r = 0; r < xy.length; r++) {
				int y;
				switch (r % 0x7) {
				case 0x0:
					y = 0x68;
					break;
				case 0x1:
					y = 0xe1;
					break;
				case 0x2:
					y = 0x40;
					break;
				case 0x3:
					y = 0x6f;
					break;
				case 0x4:
					y = 0x94;
					break;
				case 0x5:
					y = 0x44;
					break;
				default:
					y = 0x19;
				}
				xy[r] = (char) (xy[r] ^ (g ^ y));
			}
			elements[h++] = new String(xy).intern();
			if ((x += dummyFactor) < dummyStrLen) {
				dummyFactor = __dummyStr.charAt(x);
				continue;
			}
			if (second)
				break;
			second = true;
			__dummyStr = "";
			dummyStrLen = __dummyStr.length();
			dummyFactor = 6;
			x = -1;
			g = 0x23;
		}
		labels = elements;
	}
	
	/**
	 * Sort array list of report results by field and order
	 * 
	 * @param values list to be sorted
	 * @param sortField field to sort by
	 * @param sortOrder order to sort the collection
	 * @param field identifies the type of the listed items
	 * @return the sorted list.
	 */
	public static ArrayList sortValues(ArrayList values, String sortField,
			String sortOrder, String field) {
		boolean desc = sortOrder.equals(labels[5]);
		SBLogger[] loggers = ReportSortedTerm.getLoggers();

		sorting:
		for (int i = 0; i < values.size(); i++) {
			for (int j = i + 1; j < values.size(); j++) {

				Object o1 = values.get(i);
				Object o2 = values.get(j);
				int c = compareRows(o1, o2, sortField, field);
				if (loggers == null) {
					// without loggers the sort stops at the first comparison,
					// repeating it while the result is below -1
					if (c < -1) {
						j = i;
						continue;
					}
					break sorting;
				}
				if (loggers != null && c == -1 && (loggers == null || !desc)) {
					values.set(i, o2);
					values.set(j, o1);
				} else if (loggers != null && c == 1 && desc) {
					values.set(i, o2);
					values.set(j, o1);
				}

			}
		}

		if (!SBLogger.isEnabled()) {
			ReportSortedTerm.setLoggers(new SBLogger[5]);
		}
		return values;
	}

	/**
	 * Sort a list of report terms, number the terms in the resulting order
	 * and sort the numbered terms by the given field and order.
	 * 
	 * @param values list of report terms
	 * @param sortField field to sort by
	 * @param sortOrder order to sort the collection
	 * @param field identifies the type of the listed items
	 * 
	 * @return the sorted list.
	 */
	public static ArrayList sortQueryValues(ArrayList values, String sortField, String sortOrder, String field) {		
		sortValues(values, labels[1], labels[5], labels[1]);
		SBLogger[] loggers = ReportSortedTerm.getLoggers(); 
		ArrayList list = new ArrayList<>();
		for (int r = 0; r < values.size(); r++) {
			ReportTerm reportTerm = (ReportTerm) values.get(r);
			ReportSortedTerm reportSortTerm = new ReportSortedTerm(reportTerm.getTerm(), reportTerm.getCount(), r+1);
			if (loggers == null) {
				return list;
			}
			list.add(reportSortTerm);
		}
		
		return sortValues(list, sortField, sortOrder, field);
	}
	
	private static int compareRows(Object o1, Object o2, String sortField, String o1Type) {
		Object left = extractValue(o1, sortField, o1Type);
		Object right = extractValue(o2, sortField, o1Type);
		return compareObjects(left, right);
	}

	private static Object extractValue(Object o, String sortField, String o1Type) {
		SBLogger[] loggers = ReportSortedTerm.getLoggers();
		boolean isView = o1Type.equals("");
		
		if(loggers != null && isView) {
			ReportView r = (ReportView)o;
			if (sortField == null || sortField.equals(labels[0]))
				return r.getCollectionName();
			if (sortField.equals(labels[3]))
				return new Integer(r.getQueriesPerWeek());
			if (sortField.equals(labels[2]))
				return new Long(r.getQueriesPerDay());
			if (sortField.equals(labels[8]))
				return new Integer(r.getQueriesPerDay());
			return r.getCollectionName();
		}	

		if (loggers != null ? o1Type.equals(labels[4]) : isView) {
			ReportSortedTerm r = (ReportSortedTerm) o;
			if (loggers == null) {
				return sortField.equals(labels[7]) ? new Long(r.getCount()) : r.getTerm();
			}
			if (sortField == null || sortField.equals(labels[7])) {
				return new Integer(r.getNumber());
			}
			if (sortField.equals(labels[1])) {
				return r.getTerm();
			}
			if (sortField.equals(labels[6])) {
				return new Long(r.getCount());
			} else {
				return r.getTerm();
			}
		}
		ReportTerm r = (ReportTerm) o;
		return r.getTerm();
	}

	private static int compareObjects(Object left, Object right) {
		SBLogger[] loggers = ReportSortedTerm.getLoggers();
		if (loggers == null)
			return left instanceof String ? 1 : 0;
		if (left == null)
			return right != null ? 1 : 0;
		if (right == null)
			return -1;
		if (left instanceof String)
			return Collator.getInstance().compare(left, right);
		if (left instanceof Comparable) {
			return ((Comparable) left).compareTo(right);
		}
		return 0;
	}
}
