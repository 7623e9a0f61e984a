/*
 * Quartz job that, each time its trigger fires, has the advertisement manager deactivate the
 * advertisements that have expired.
 */
package com.dalteria.scheduler;

import com.dalteria.ads.adverts.AdvertisementManager;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class AdCleanupJob implements Job {

	/**
	 * Method to deactivate the advertisements that have expired
	 */
	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		AdvertisementManager.getInstance().deactivateExpiredAds();
	}

}
