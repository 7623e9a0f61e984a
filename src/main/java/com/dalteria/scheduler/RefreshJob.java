/*
 * Quartz job that refreshes one collection through the CollectionManager singleton, reading its id
 * from the job data map under names[1]. An IOException from the refresh and a CollectionException
 * are both logged with the same logger and not rethrown, so neither fails the Quartz run.
 */
package com.dalteria.scheduler;

import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.IOException;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class RefreshJob implements Job{
	/**
	 * The logger name comes from names[0], which the static block has filled before any instance
	 * exists.
	 */
	private SBLogger logger=LogManager.getLogger(names[0]);

	/**
	 * Method to invoke the IndexRefresh Method of Collection Manager
	 */
	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		try {

			int collectionId = context.getJobDetail().getJobDataMap().getInt(names[1]);
			CollectionManager collectionManager=CollectionManager.getInstance();
			// The inner try catches only IOException, so a CollectionException passes to the outer
			// handler.
			try {
				collectionManager.refresh(collectionId);
			} catch (IOException e) {
				logger.errorWithClassInfo("",e,false,RefreshJob.class);
			}

		} catch (CollectionException e) {
			logger.errorWithClassInfo("",e,false,RefreshJob.class);
		}
	}


	private static final String[] names;

	static {
		// Same segment scheme as the other jobs, starting with a six-char segment and XOR value 74
		// combined with a position-mod-7 constant.
		String[] unscrambledStrings = new String[2];
		/* The string to unscramble */
		String encoded = "";
		int unscrambledStringsIndex = 0;
		int size = "".length();
		int value;
		int token = 6;
		int index = -1;
		do {
			index++;
			char[] chars = (encoded.substring(index, index + token)).toCharArray();
			value = 74;
			for (int index2 = 0; index2 < chars.length; index2++) {
				switch (index2 % 7) {
					case 0: chars[index2] ^= value ^ 156;    break;
					case 1: chars[index2] ^= value ^ 119;    break;
					case 2: chars[index2] ^= value ^ 123;    break;
					case 3: chars[index2] ^= value ^ 252;    break;
					case 4: chars[index2] ^= value ^ 111;    break;
					case 5: chars[index2] ^= value ^ 28;    break;
					default: chars[index2] ^= value ^ 22;    break;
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
