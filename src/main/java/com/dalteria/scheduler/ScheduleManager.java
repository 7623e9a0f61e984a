/*
 * Wraps one Quartz scheduler that runs index, refresh and clear jobs for each collection,
 * percolator jobs for each query id, and a fixed set of housekeeping jobs. The private constructor
 * builds the scheduler, registers the housekeeping jobs, starts it and then puts it in standby, so
 * no trigger fires until resume() starts it again. Collection jobs are keyed by job class name in
 * a group named after the collection id, which lets removeJobs clear them before setSchedules
 * registers replacements. Recurring triggers take their cron expressions from cronString, which
 * copies fields of a start date according to a frequency name. Text constants and the logger name
 * come from a string table filled in the static initializer.
 */
package com.dalteria.scheduler;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class ScheduleManager {

	private static ScheduleManager instance;
	/**
	 * Owned by this manager; every schedule, delete, start and shutdown call goes through this one
	 * scheduler.
	 */
	private Scheduler scheduler = null;
	/**
	 * Assigned in the static initializer once the string table exists, so it is set before the
	 * constructor first uses it.
	 */
	private static SBLogger logger = null;

	/**
	 * Synchronized so that concurrent first calls create only one manager, and so only one set of
	 * housekeeping jobs. While Schedule.getLoggers() is non-null, the stored instance is returned
	 * without creating one.
	 */
	synchronized static public ScheduleManager getInstance() {
		if(Schedule.getLoggers()!=null) {
 			return instance;
		}

		if (instance == null) {
			instance = new ScheduleManager();
		}
		return instance;
	}

	private ScheduleManager() {
 
			try {
				SchedulerFactory ssf = new StdSchedulerFactory();
				scheduler = ssf.getScheduler();
				// Housekeeping jobs are registered before start(). Each start method catches its
				// own exceptions, so one failed registration does not stop the others.
				startSystemSchedules();
				startLogCleanupSchedulers();
				startClusterJob();
				startDeleteTempDirScheduler();
				scheduler.start();
				String date = new SimpleDateFormat(
						STRINGS[27]).format(new Date());
				logger.info(date + STRINGS[23]);
				// Standby keeps the scheduler started but paused; resume() calls start() again to
				// let triggers fire.
				scheduler.standby();
			} catch (SchedulerException e) {
				logger.errorWithClassInfo("", e, false, ScheduleManager.class);
			}
			
	}

	public void scheduleJob(int collectionId, Schedule schedule) throws Exception {
		try {
		// Only the master node schedules collection jobs. On other nodes this call does nothing.
		if(CollectionManager.getInstance().isMaster()) {
			SimpleDateFormat df = new SimpleDateFormat(
					STRINGS[18]);
			String timeStamp = schedule.getTimestamp();
			// An empty timestamp means the schedule is not registered. A timestamp that does not
			// fit the date pattern raises ParseException, which is logged, and no job is added.
			if(!timeStamp.equals("")) {
				Date runTime = df.parse(timeStamp);
				boolean isIndexJob = schedule.getAction().equals(
						STRINGS[9]);
				if(isIndexJob ) {
					scheduleJob(collectionId,IndexJob.class, runTime,
						schedule.getFrequency());
				}
				boolean isRefreshJob = schedule.getAction().equals(
						STRINGS[11]);
				if(isRefreshJob) {
					scheduleJob(collectionId,RefreshJob.class, runTime,
							schedule.getFrequency());
				}
				boolean isClearJob = schedule.getAction().equals(STRINGS[6]);
				if(isClearJob) {
					scheduleJob(collectionId,ClearJob.class, runTime,
						schedule.getFrequency());
				}
			}
		}
		}
		catch (ParseException e) {
			logger.errorWithClassInfo("", e, false, ScheduleManager.class);
		}
	}

	/**
	 * The collection's three existing jobs are deleted first, because Quartz rejects a job whose
	 * key already exists. Any exception ends the loop, so schedules after the failing one are not
	 * registered.
	 */
	public void setSchedules(int collectionId,Hashtable schedules) {
		try {	
			removeJobs(collectionId);
			Iterator keys = schedules.keySet().iterator();
			while (keys.hasNext()) {					
				Object schedKey = keys.next();
				Schedule schedule = (Schedule) schedules.get(schedKey);
				 
				scheduleJob(collectionId,schedule);					 
			}
		} catch (Exception e) {
			
		}
	}

	public void scheduleJob(int collectionId,Class c,
						    Date runTime, String frequency) {
		try {
 			// Job key is the class name in a group named by the collection id; for example,
 			// IndexJob for collection 7 becomes (IndexJob's class name, "7"). The trigger uses the
 			// class name plus a suffix in the same group.
 			JobDetail jd = JobBuilder.newJob(c).withIdentity(c.getName(), collectionId+"").build();
			JobDataMap jdm = jd.getJobDataMap(); 
 			// The job reads its collection id from this data map entry when it runs.
 			jdm.put(STRINGS[10],collectionId);
			Trigger t;
			// One frequency name gives a one-shot trigger at runTime. Every other name is turned
			// into a cron expression.
			if (frequency.equals(STRINGS[8])) {
				t = TriggerBuilder.newTrigger().withIdentity(c.getName() 
					+ STRINGS[24],collectionId+"").startAt(runTime).forJob(c.getName(),collectionId+"").build();
 				scheduler.scheduleJob(jd, t);
			}
			else {
				t = TriggerBuilder.newTrigger().withIdentity(c.getName() 
					+ STRINGS[24],collectionId+"").withSchedule(CronScheduleBuilder.cronSchedule(cronString(runTime,
							frequency))).build();
				
				scheduler.scheduleJob(jd,t);

			}
		} catch (SchedulerException e) {
			logger.errorWithClassInfo("", e, false, ScheduleManager.class);
		}
	}

	// Percolator
	public void schedulePercolatorJob(Class c, Date runTime, String frequency,
			String queryid) {
		try  {		 			
			// Keyed by class name plus query id in a shared group, so each query gets its own job.
			// removePercolatorJob rebuilds this same key.
			JobDetail jd = JobBuilder.newJob(c).withIdentity(c.getName()+ queryid+"", STRINGS[20]).build();
			JobDataMap jdm = jd.getJobDataMap();
			jdm.put(STRINGS[17], queryid);
			// One frequency name is swapped for another before the cron string is built, so the
			// two names produce the same pattern here.
			if(frequency.equals(STRINGS[14])) {
				frequency = STRINGS[5];
			}
			String cronString = cronString(runTime, frequency);
			Trigger t = TriggerBuilder.newTrigger().withIdentity(c.getName() + queryid + STRINGS[24], STRINGS[20]).withSchedule(CronScheduleBuilder.cronSchedule(cronString)).build();
 			scheduler.scheduleJob(jd,t);
		} catch (SchedulerException e) {
			logger.errorWithClassInfo("", e, false, ScheduleManager.class);
		} catch (Exception e) {
			logger.errorWithClassInfo("", e, false, ScheduleManager.class);
		}
	}

	public void removePercolatorJob(Class c, String queryid) { 	
		try {
			// Deleting a job in Quartz also removes its triggers.
			scheduler.deleteJob(JobKey.jobKey(c.getName() + queryid,STRINGS[20]));
		} catch (SchedulerException e) {
			logger.errorWithClassInfo("", e, false, ScheduleManager.class);
		}
	}

	public void removeJobs(int collectionId) {
		try {
			// Quartz returns false for a key with no job, so this works when a collection has no
			// jobs yet. A SchedulerException on one delete skips the deletes after it.
			scheduler.deleteJob(JobKey.jobKey(IndexJob.class.getName(),collectionId+""));
			scheduler.deleteJob(JobKey.jobKey(RefreshJob.class.getName(),collectionId+""));
			scheduler.deleteJob(JobKey.jobKey(ClearJob.class.getName(),collectionId+""));			
		} catch (SchedulerException e) {
			logger.errorWithClassInfo("", e, false, ScheduleManager.class);
		}
	}

	/**
	 * Builds a six-field Quartz expression: seconds, minutes, hours, day-of-month, month,
	 * day-of-week. Fields after seconds are appended with no separator, so each must bring its own
	 * leading space; the values taken from the date get one through " " + value. If no frequency
	 * name matches, every field stays empty and the result is "".
	 */
	public String cronString(Date date, String frequency) {
		StringBuffer cronString = new StringBuffer();
		String secondsStr = ""; // seconds
		String minutesStr = ""; // minutes
		String hoursStr = ""; // Hours
		String daysOfMonthStr = ""; // Day-of-Month
		String monthsStr = ""; // Months
		String daysOfWeekStr = ""; // day-of-week (1=SUNDAY, 2=MONDAY,
									// 3=TUESDAY, ...)
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.getTime();
		// Uses the default time zone, the same zone Quartz applies to cron triggers by default, so
		// fields copied from the date match when the trigger fires.
		calendar.setTime(date);
		if (frequency.equals(STRINGS[0])) {
			secondsStr += calendar.get(Calendar.SECOND);
			minutesStr = STRINGS[25];
			hoursStr = STRINGS[3];
			daysOfMonthStr = STRINGS[3];
			monthsStr = STRINGS[3];
			daysOfWeekStr = STRINGS[16];
		}
		if (frequency.equals(STRINGS[14])) {
			secondsStr += calendar.get(Calendar.SECOND);
			minutesStr = STRINGS[25];
			hoursStr = STRINGS[3];
			daysOfMonthStr = STRINGS[3];
			monthsStr = STRINGS[3];
			daysOfWeekStr = STRINGS[16];
		}
		if (frequency.equals(STRINGS[5])) {
			secondsStr += calendar.get(Calendar.SECOND);
			minutesStr = STRINGS[3];
			hoursStr = STRINGS[3];
			daysOfMonthStr = STRINGS[3];
			monthsStr = STRINGS[3];
			daysOfWeekStr = STRINGS[16];
		}
		// From this branch on, more fields come from the date. For 14:05:30 the next branch gives
		// "30 5 14" followed by the table entries for day, month and weekday.
		if (frequency.equals(STRINGS[7])) {
			secondsStr += calendar.get(Calendar.SECOND);
			minutesStr = " " + calendar.get(Calendar.MINUTE);
			hoursStr = STRINGS[3];
			daysOfMonthStr = STRINGS[3];
			monthsStr = STRINGS[3];
			daysOfWeekStr = STRINGS[16];
		}
		if (frequency.equals(STRINGS[21])) {
			secondsStr += calendar.get(Calendar.SECOND);
			minutesStr = " " + calendar.get(Calendar.MINUTE);
			hoursStr = " " + calendar.get(Calendar.HOUR_OF_DAY);
			daysOfMonthStr = STRINGS[3];
			monthsStr = STRINGS[3];
			daysOfWeekStr = STRINGS[16];
		}
		if (frequency.equals(STRINGS[2])) {
			secondsStr += calendar.get(Calendar.SECOND);
			minutesStr = " " + calendar.get(Calendar.MINUTE);
			hoursStr = " " + calendar.get(Calendar.HOUR_OF_DAY);
			daysOfMonthStr = STRINGS[16];
			monthsStr = STRINGS[3];
			// Calendar numbers weekdays 1 for Sunday through 7 for Saturday, the same numbering
			// Quartz uses, so the value is copied without conversion.
			daysOfWeekStr = " " + calendar.get(Calendar.DAY_OF_WEEK);
		}

		if (frequency.equals(STRINGS[1])) {
			secondsStr += calendar.get(Calendar.SECOND);
			minutesStr = " " + calendar.get(Calendar.MINUTE);
			hoursStr = " " + calendar.get(Calendar.HOUR_OF_DAY);
			daysOfMonthStr = " " + calendar.get(Calendar.DAY_OF_MONTH);
			monthsStr = STRINGS[3];
			daysOfWeekStr = STRINGS[16];
		}
		cronString.append(secondsStr).append(minutesStr).append(hoursStr)
				.append(daysOfMonthStr)
				.append(monthsStr).append(daysOfWeekStr);
		if (Schedule.getLoggers() != null) {
			SBLogger.setDisabled(!SBLogger.isEnabled());
		}		
		return cronString.toString();
	}

	public void startSystemSchedules() {
		try {
			JobDetail jd = JobBuilder.newJob(AdCleanupJob.class).withIdentity(AdCleanupJob.class.getName(),STRINGS[26]).build();
			// The cron fields are taken from the current time, so this job repeats at the time of
			// day the manager was built.
			String cronString = cronString(new Date(), STRINGS[21]);
			Trigger t = TriggerBuilder.newTrigger().withIdentity(AdCleanupJob.class.getName()
					+ STRINGS[24],STRINGS[26]).withSchedule(CronScheduleBuilder.cronSchedule(cronString)).build();
			scheduler.scheduleJob(jd, t);
		} catch (Exception e) {
			logger.errorWithClassInfo("", e, false, ScheduleManager.class);

		}
	}
	
	public void startLogCleanupSchedulers() {
		try {
			JobDetail jd = JobBuilder.newJob(CleanLogFilesJob.class).withIdentity(CleanLogFilesJob.class.getName(),STRINGS[15]).build();
			// Same pattern as the system schedule, but with its own job group and trigger suffix,
			// so the two keys never clash.
			String cronString = cronString(new Date(), STRINGS[21]);
			Trigger t = TriggerBuilder.newTrigger().withIdentity(CleanLogFilesJob.class.getName()
					+ STRINGS[13],STRINGS[15]).withSchedule(CronScheduleBuilder.cronSchedule(cronString)).build();
			scheduler.scheduleJob(jd, t);
		} catch (Exception e) {
			logger.errorWithClassInfo("", e, false, ScheduleManager.class);
		}
	}
	
	public void startDeleteTempDirScheduler() {
		try {			
			JobDetail jd = JobBuilder.newJob(DeleteTempDirFilesJob.class).withIdentity(DeleteTempDirFilesJob.class.getName(),STRINGS[22]).build();
			String cronString = cronString(new Date(), STRINGS[21]);
			Trigger t = TriggerBuilder.newTrigger().withIdentity(DeleteTempDirFilesJob.class.getName()
					+ STRINGS[12],STRINGS[22]).withSchedule(CronScheduleBuilder.cronSchedule(cronString)).build();
			scheduler.scheduleJob(jd, t);
		} catch (Exception e) {
			logger.errorWithClassInfo("", e, false, ScheduleManager.class);
		}
	}
	
	/**
	 * Runs every minute from the moment the scheduler starts, with no end and no cron expression.
	 */
	public void startClusterJob() {
		try {
			JobDetail jd = JobBuilder.newJob(ClusterJob.class).withIdentity(ClusterJob.class.getName(),STRINGS[4]).build();			 
			Trigger t = TriggerBuilder.newTrigger().withIdentity(ClusterJob.class.getName()
					+ STRINGS[28],STRINGS[4]).withSchedule(SimpleScheduleBuilder.repeatMinutelyForever()).build();			 
			scheduler.scheduleJob(jd, t);
		} catch (Exception e) {		
			logger.errorWithClassInfo("", e, false, ScheduleManager.class);
		}
	}
	
	public void shutdown() {
		try {
			// In Quartz a scheduler that has been shut down cannot be started again, so a later
			// resume() fails and only logs the SchedulerException.
			scheduler.shutdown();
		} catch (SchedulerException e) {
			logger.errorWithClassInfo("", e, false, ScheduleManager.class);
		}
	}

	public void resume() {
		try {
			scheduler.start();
		} catch (SchedulerException e) {
			logger.errorWithClassInfo("", e, false, ScheduleManager.class);
		}
	}
	
	public static void main(String[] args) {
		// Builds its own scheduler outside the singleton and runs ClusterJob every second,
		// skipping standby and the other jobs.
		SchedulerFactory sf = new StdSchedulerFactory();
		Scheduler s;
		try {
			 
			s = sf.getScheduler();
			JobDetail jd = JobBuilder.newJob(ClusterJob.class).withIdentity(ClusterJob.class.getName(),STRINGS[4]).build();			
			Trigger t = TriggerBuilder.newTrigger().withIdentity(ClusterJob.class.getName()
					+ STRINGS[28],STRINGS[4]).withSchedule(SimpleScheduleBuilder.repeatSecondlyForever()).build();			
			s.scheduleJob(jd, t);
			s.start();
			 
		} catch (SchedulerException e) {
			logger.errorWithClassInfo("", e, false, ScheduleManager.class);
		}

	}

	public static int schedDelay = 0;

	// Encoded string table, decoded once at class load
	private static final String[] STRINGS;

	static {
		// The first call fills the table from index 0 and returns the next free index, where the
		// second call continues. Both calls together must fill all 29 slots.
		String[] strings = new String[29];
		int count = unpack("", '\t', 194, strings, 0);
		unpack("", '\u0013', 24, strings, count);
		STRINGS = strings;
		// Looked up here because the logger name itself comes from the table.
		logger = LogManager.getLogger(STRINGS[19]);		
	}

	// Splits a packed blob of length-prefixed chunks and decodes each chunk into the table
	private static int unpack(String packed, int firstLength, int key, String[] out, int count) {
		int length = firstLength;
		int pos = 0;
		while (true) {
			out[count++] = decode(packed.substring(pos, pos + length), key);
			pos += length;
			if (pos >= packed.length()) {
				return count;
			}
			length = packed.charAt(pos);
			pos++;
		}
	}

	/**
	 * Each char is XORed with the key combined with a mask chosen by position modulo 7. XOR is its
	 * own inverse, so the same routine also encodes. intern() lets equal entries share one
	 * instance.
	 */
	private static String decode(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 206;
					break;
				case 1:
					mask = 136;
					break;
				case 2:
					mask = 185;
					break;
				case 3:
					mask = 151;
					break;
				case 4:
					mask = 246;
					break;
				case 5:
					mask = 20;
					break;
				default:
					mask = 117;
					break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

}
