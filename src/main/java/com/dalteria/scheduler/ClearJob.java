/*
 * Quartz job that reads a collection id from the job's data map under jobDataKey and clears that
 * collection through the CollectionManager singleton.
 */
package com.dalteria.scheduler;

import com.dalteria.index.CollectionManager;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ClearJob implements Job{

	/**
	 * Set once in the static block by XORing each char with value combined with one of seven
	 * constants picked by index mod 7.
	 */
	private final static String jobDataKey;

	static {
		/* The string to unscramble */
		char[] chars = "".toCharArray();
		int value = 131;
		for (int index = 0; index < chars.length; index++) {
			switch (index % 7) {
				case 0: chars[index] ^= value ^ 3;    break;
				case 1: chars[index] ^= value ^ 61;    break;
				case 2: chars[index] ^= value ^ 178;    break;
				case 3: chars[index] ^= value ^ 186;    break;
				case 4: chars[index] ^= value ^ 190;    break;
				case 5: chars[index] ^= value ^ 206;    break;
				default: chars[index] ^= value ^ 123;    break;
			}
		}
		jobDataKey = new String(chars).intern();
	}

	/**
	 * Method to invoke collection clear method
	 */
	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		// The job must be scheduled with an integer id stored under this key.
		int collectionId=context.getJobDetail().getJobDataMap().getInt(jobDataKey);
		CollectionManager.getInstance().getCollection(collectionId).clear();
	}

}
