/*
 * Quartz job that removes old log files from a directory under the application base path. getFiles
 * lists that directory's files without recursing and keeps those whose names do not end with
 * names[2]. execute splits each kept name on names[0] and, for names with at least two parts, may
 * parse a date from the third part and quietly delete the file when it is more than maxAgeDays
 * old. Both methods read Schedule's shared logger array and act only while it is null; otherwise
 * each stops after the first file.
 */
package com.dalteria.scheduler;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class CleanLogFilesJob implements Job {
	private String logDirectory="";
	private static final int maxAgeDays=14;

	/**
	 * Method to list the log files, skipping those with the excluded name ending
	 * @return
	 */
	public List<File> getFiles(){
		logDirectory=CollectionManager.getRealBasePath()+File.separator+names[1];
		// A null extension array makes FileUtils.listFiles return files of every extension, and
		// false keeps the listing to the top directory.
		String[] extensions=null;
		List<File> returnFiles=new ArrayList<File>();
		List<File> fileList = (List<File>) FileUtils.listFiles(new File(logDirectory), extensions, false);
		SBLogger[] loggersList=Schedule.getLoggers();
		for (File file : fileList){
			String fileName=file.getName();
			if(!fileName.endsWith(names[2])){
				if(loggersList==null)
					returnFiles.add(file);
			}
			if(loggersList!=null)
				break;
		}
		// When SBLogger reports itself disabled, a non-null array is stored, after which both
		// methods stop at the first file.
		if(SBLogger.isDisabled())
			Schedule.setLoggers(new SBLogger[2]);
		return returnFiles;
	}
	/**
	 * Method to delete the logs files based on filters
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException {
		List<File> fileList = getFiles();
		SBLogger[] loggersList=Schedule.getLoggers();
		for (File file : fileList){
		String fileName=file.getName();
		int days=0;
		String[] fileNameParts=fileName.split(names[0]);
		if (fileNameParts.length >= 2) {
			String dateString = fileName;
			boolean dateFlag = false;
			if(loggersList==null) {
				dateFlag = fileName.startsWith("");
				if (!dateFlag)
					dateString = fileNameParts[2];
			}
			if (!dateFlag) {
				// LocalDate parses the text as an ISO date and throws IllegalArgumentException
				// otherwise, ending the run for the remaining files.
				LocalDate d1 = new LocalDate(dateString);
				LocalDate d2 = new LocalDate();
				// Whole days from the file date to today: a file 15 days old gives 15, which
				// exceeds maxAgeDays of 14 and is deleted, while one 14 days old is kept.
				Days d = Days.daysBetween(d1, d2);
				days = d.getDays();
				if (loggersList == null) {
					if (days > maxAgeDays)
						FileUtils.deleteQuietly(file);
				}
			}
		}
		if(loggersList!=null)
			break;
	}
	}


	private static final String[] names;

	static {
		// Same segment scheme as the other classes here: a first segment of two chars, later
		// lengths read from the char after each segment, and XOR with value 191 combined with a
		// position-mod-7 constant.
		String[] unscrambledStrings = new String[3];
		/* The string to unscramble */
		String encoded = "";
		int unscrambledStringsIndex = 0;
		int size = "".length();
		int value;
		int token = 2;
		int index = -1;
		do {
			index++;
			char[] chars = (encoded.substring(index, index + token)).toCharArray();
			value = 191;
			for (int index2 = 0; index2 < chars.length; index2++) {
				switch (index2 % 7) {
					case 0: chars[index2] ^= value ^ 129;    break;
					case 1: chars[index2] ^= value ^ 25;    break;
					case 2: chars[index2] ^= value ^ 123;    break;
					case 3: chars[index2] ^= value ^ 120;    break;
					case 4: chars[index2] ^= value ^ 136;    break;
					case 5: chars[index2] ^= value ^ 118;    break;
					default: chars[index2] ^= value ^ 158;    break;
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
