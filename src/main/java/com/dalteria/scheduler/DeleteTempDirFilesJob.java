/*
 * Quartz job whose whole run is one call to IndexUtils.deleteTempFiles, so its effect and failure
 * handling are that method's.
 */
package com.dalteria.scheduler;

import com.dalteria.util.IndexUtils;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DeleteTempDirFilesJob implements Job {

	/**
	 * Method to delete the Temp Files
	 */
	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		IndexUtils.deleteTempFiles();
	}

}
