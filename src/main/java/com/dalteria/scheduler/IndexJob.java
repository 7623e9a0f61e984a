/*
 * Quartz job that reindexes one collection through the CollectionManager singleton, reading the
 * collection id from the job data map under names[0]. A CollectionException from the reindex is
 * logged and swallowed, so Quartz sees that run as successful, while any unchecked exception still
 * passes to Quartz.
 */
package com.dalteria.scheduler;

import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class IndexJob implements Job{

	/**
	 * The logger name comes from names[1]; instance fields initialise after the static block has
	 * filled names.
	 */
	private SBLogger logger=LogManager.getLogger(names[1]);

	/**
	 * Method to reindex the schedule collection
	 */
	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		try {

			// The job must be scheduled with an integer id under this key.
			int collectionId = context.getJobDetail().getJobDataMap().getInt(names[0]);
			CollectionManager.getInstance().reindex(collectionId);

		} catch (CollectionException e) {
			logger.errorWithClassInfo("",e,false,IndexJob.class);
		}
	}


	private static final String[] names;

	static {
		// Two entries: the first segment is twelve chars long, the char right after each segment
		// gives the next segment's length, and each char is XORed with value 244 combined with a
		// position-mod-7 constant.
		String[] unscrambledStrings = new String[2];
		/* The string to unscramble */
		String encoded = "";
		int unscrambledStringsIndex = 0;
		int size = "".length();
		int value;
		int token = 12;
		int index = -1;
		do {
			index++;
			char[] chars = (encoded.substring(index, index + token)).toCharArray();
			value = 244;
			for (int index2 = 0; index2 < chars.length; index2++) {
				switch (index2 % 7) {
					case 0: chars[index2] ^= value ^ 87;    break;
					case 1: chars[index2] ^= value ^ 187;    break;
					case 2: chars[index2] ^= value ^ 210;    break;
					case 3: chars[index2] ^= value ^ 64;    break;
					case 4: chars[index2] ^= value ^ 156;    break;
					case 5: chars[index2] ^= value ^ 185;    break;
					default: chars[index2] ^= value ^ 240;    break;
				}
			}
			String str = new String(chars);str = str.intern();
			unscrambledStrings[unscrambledStringsIndex++] = str;
			index += token;
			if (index >= size) {
				break;
			}
			token = encoded.charAt(index);
		} while (true);

		names = unscrambledStrings;
	}


}
