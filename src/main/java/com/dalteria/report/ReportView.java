/*
 * Carries a collection's query counts per week, day and hour on top of the CollectionView data, so
 * analytic reports can show and sort collections by their query load.
 */
package com.dalteria.report;

import com.dalteria.admin.view.CollectionView;

/**
 * The Class ReportView implements support for analytic views.
 */
public class ReportView extends CollectionView {

	private int queriesPerWeek;
	private int queriesPerDay;
	private int queriesPerHour;
	
	public int getQueriesPerWeek() {
		return queriesPerWeek;
	}
	public void setQueriesPerWeek(int queriesPerWeek) {
		this.queriesPerWeek = queriesPerWeek;
	}
	public int getQueriesPerDay() {
		return queriesPerDay;
	}
	public void setQueriesPerDay(int queriesPerDay) {
		this.queriesPerDay = queriesPerDay;
	}
	public int getQueriesPerHour() {
		return queriesPerHour;
	}
	public void setQueriesPerHour(int queriesPerHour) {
		this.queriesPerHour = queriesPerHour;
	}
	
	
}
