package com.dalteria.index.percolate;

import com.dalteria.email.Emailer;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.io.FileUtils;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.IdsQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class PercolatorScheduler implements Job {

	private SBLogger logger = LogManager.getLogger(PercolatorScheduler.STRINGS[7]);
	private static final String[] STRINGS;

	// Decodes the string table used by this class
	static {
		String[] decoded = new String[42];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u000f';
		int offset = -1;
		outer: while (true) {
			int seed = 195;
			offset++;
			String chunk = packed.substring(offset, offset + chunkLength);
			int pass = -1;
			while (true) {
				int currentPass = pass;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int currentSeed = seed;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (currentPass) {
							case 0:
								decoded[count++] = value;
								if ((offset += chunkLength) < packedLength) {
									chunkLength = packed.charAt(offset);
									break;
								}
								STRINGS = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((offset += chunkLength) < packedLength) {
									chunkLength = packed.charAt(offset);
									continue outer;
								}
								packed = "";
								packedLength = "".length();
								chunkLength = '\u0013';
								offset = -1;
								break;
						}
						seed = 134;
						offset++;
						chunk = packed.substring(offset, offset + chunkLength);
						pass = 0;
						break;
					}
					char current = chars[index];
					int key;
					switch (index % 7) {
						case 0:
							key = 68;
							break;
						case 1:
							key = 233;
							break;
						case 2:
							key = 10;
							break;
						case 3:
							key = 143;
							break;
						case 4:
							key = 179;
							break;
						case 5:
							key = 38;
							break;
						default:
							key = 252;
							break;
					}
					chars[index] = (char) (current ^ (currentSeed ^ key));
					index++;
				}
			}
		}
	}
	
	public PercolatorScheduler() {
		
	}

	public void execute(JobExecutionContext context) throws JobExecutionException 
	{
		EmailMessage mail = null;
		try
		{
			JobDataMap data = context.getJobDetail().getJobDataMap();

			String id = data.getString(STRINGS[20]);
			Client client = CollectionManager.getInstance().getClient();

			TermQueryBuilder queryBuilder=QueryBuilders.termQuery(STRINGS[33],id);

			SearchResponse response=client.prepareSearch(STRINGS[3])
					.setTypes(STRINGS[14])
					.setQuery(queryBuilder)
					.setSize(10000).execute().actionGet();
			int total=(int) response.getHits().getTotalHits();
			if(total>0)
			{
				ArrayList<EmailMessage> list = new ArrayList<EmailMessage>();
				
				//Iterating through all the documents which matches to the given query(rule)
				for(SearchHit hit:response.getHits().hits())
				{

					mail=new EmailMessage();
					for(Map.Entry<String,Object> src:hit.getSource().entrySet())
					{
						if(src.getKey().equals(STRINGS[11]))
						{
							mail.setUid((String)src.getValue());
						}
						if(src.getKey().equals(STRINGS[41]))
						{
							mail.setUrl((String)src.getValue());
						}
						if(src.getKey().equals(STRINGS[19]))
						{
							mail.setTitle((String)src.getValue());
						}
						if(src.getKey().equals(STRINGS[29]))
						{
							mail.setCol((String)src.getValue());
						}
						if(src.getKey().equals(STRINGS[34]))
						{
							mail.setColname((String)src.getValue());
						}
						if(src.getKey().equals(STRINGS[37]))
						{
							mail.setDescription((String)src.getValue());
						}
					}
					list.add(mail);
				}
				//To get the details of a particular percolator
				HashMap<String, String> infomap=getdetailsofpercolator(id);
				String emailsToBeAdded = PercolatorMailProcessor.processmessagestomail(infomap,list);
				sendEmail(infomap, emailsToBeAdded);
			}

		}
		catch(Exception e)
		{
			logger.errorWithClassInfo("", e, false, PercolatorScheduler.class);
		}
	}

	public void forcedExecute(String id)
	{
		EmailMessage mail = null;
		try
		{
			Client client = CollectionManager.getInstance().getClient();
			TermQueryBuilder queryBuilder=QueryBuilders.termQuery(STRINGS[33],id);
			SearchResponse response=client.prepareSearch(STRINGS[3])
					.setTypes(STRINGS[14])
					.setQuery(queryBuilder)
					.setSize(10000)
					.execute().actionGet();
			int total=(int) response.getHits().getTotalHits();
			if(total>0)
			{
				ArrayList<EmailMessage> list = new ArrayList<EmailMessage>();
				for(SearchHit hit:response.getHits().hits())
				{
					mail=new EmailMessage();
					for(Map.Entry<String,Object> src:hit.getSource().entrySet())
					{
						if(src.getKey().equals(STRINGS[11]))
						{
							mail.setUid((String)src.getValue());
						}
						if(src.getKey().equals(STRINGS[41]))
						{
							mail.setUrl((String)src.getValue());
						}
						if(src.getKey().equals(STRINGS[19]))
						{
							mail.setTitle((String)src.getValue());
						}
						if(src.getKey().equals(STRINGS[29]))
						{
							mail.setCol((String)src.getValue());
						}
						if(src.getKey().equals(STRINGS[34]))
						{
							mail.setColname((String)src.getValue());
						}
						if(src.getKey().equals(STRINGS[37]))
						{
							mail.setDescription((String)src.getValue());
						}
					}
					list.add(mail);
				}

				//Retrieve percolator details
				HashMap<String, String> infomap=getdetailsofpercolator(id);
				String emailsToBeAdded = PercolatorMailProcessor.processmessagestomail(infomap,list);

				sendEmail(infomap, emailsToBeAdded);
			}

		}
		catch(Exception e)
		{
			logger.errorWithClassInfo("", e, false, PercolatorScheduler.class);
		}
	}
	
	@SuppressWarnings("unchecked")
	private synchronized void sendEmail(HashMap<String, String> infomap, String body)
	{
		final String subject = buildEmailSubject(infomap);
		String newBody = buildEmailBody(body, infomap);

		Emailer emailer = new Emailer();
		emailer.to = infomap.get(STRINGS[21]);
		emailer.percolatorname = infomap.get(STRINGS[33]);
		emailer.subject = subject;
		emailer.body = newBody;
		emailer.start();
	}

	@SuppressWarnings("unchecked")
	private String buildEmailBody(String body, HashMap<String, String> infomap) {

		String newBody = "";
		try {
			String templatefilepath = CollectionManager.getRealBasePath()+ File.separator+ STRINGS[28]+ File.separator + STRINGS[15];
			String template= FileUtils.readFileToString(new File(templatefilepath));
			int start = template.indexOf(STRINGS[9]);
			int end = template.indexOf(STRINGS[17]);
			newBody = template.substring(start + 6,end).trim();
			newBody = newBody.replace(STRINGS[0], body);
			newBody = newBody.replaceAll(STRINGS[27], replacement(infomap.get(STRINGS[33])));
			newBody = newBody.replaceAll(STRINGS[8], replacement(infomap.get(STRINGS[23])));
			newBody = newBody.replaceAll(STRINGS[25], STRINGS[38] + replacement(infomap.get(STRINGS[12])) + STRINGS[35] + replacement(infomap.get(STRINGS[40])) + STRINGS[36] + replacement(infomap.get(STRINGS[33])) + STRINGS[24]);
			newBody = newBody.replaceAll(STRINGS[22], STRINGS[38] + replacement(infomap.get(STRINGS[12])) + STRINGS[35] + replacement(infomap.get(STRINGS[40])) + STRINGS[1] + replacement(infomap.get(STRINGS[33])) + STRINGS[26]);
			newBody = newBody.replaceAll(STRINGS[5], STRINGS[38] + replacement(infomap.get(STRINGS[12])) + STRINGS[35] + replacement(infomap.get(STRINGS[40])) + STRINGS[10] + replacement(infomap.get(STRINGS[33])) + STRINGS[31]);
			newBody = newBody.trim();
		} catch (IOException e) {
			logger.errorWithClassInfo("", e, false, PercolatorScheduler.class);
		}
		return newBody;
	}

	private String buildEmailSubject(HashMap<String, String> infomap) {
		String subject = "";
		try {
		    String templatefilepath = CollectionManager.getRealBasePath()+ File.separator+ STRINGS[28]+ File.separator + STRINGS[15];
			String template = FileUtils.readFileToString(new File(templatefilepath));
			int start = template.indexOf(STRINGS[39]);
			int end = template.indexOf(STRINGS[32]);
			subject = template.substring(start + 7,end).trim();
			subject = subject.replaceAll(STRINGS[27], replacement(infomap.get(STRINGS[33])));
			subject = subject.replaceAll(STRINGS[8], replacement(infomap.get(STRINGS[23])));
			subject = subject.trim();
		} catch (IOException e) {
			logger.errorWithClassInfo("", e, false, PercolatorScheduler.class);
		}
		return subject;
	}


	// a stored field as literal replacement text; a missing field gives none
	private static String replacement(String value) {
		return value == null ? "" : Matcher.quoteReplacement(value);
	}

	//Looks up the stored settings of the given percolator
	public HashMap<String, String> getdetailsofpercolator(String id)
	{

		IdsQueryBuilder queryBuilder=null;
		Client client = CollectionManager.getInstance().getClient();
		queryBuilder=QueryBuilders.idsQuery(STRINGS[30]).addIds(id);
		SearchRequestBuilder responsebuilder=client.prepareSearch(Percolator.PERCOLATOR_INDEX)
				.setTypes(STRINGS[30])
				.setQuery(queryBuilder);
		SearchResponse response=responsebuilder.execute().actionGet();
		int total=(int) response.getHits().getTotalHits();
		HashMap<String, String> infomap=new HashMap<String, String>();		
		if(total>0)
		{
			SearchHit hit=response.getHits().getAt(0);
			for(Map.Entry<String,Object> mapObject:hit.getSource().entrySet())
			{
				if(mapObject.getKey().equals(STRINGS[21]))
				{
					infomap.put(mapObject.getKey(), (String)mapObject.getValue());
				}
				if(mapObject.getKey().equals(STRINGS[33]))
				{
					infomap.put(mapObject.getKey(), (String)mapObject.getValue());
				}
				if(mapObject.getKey().equals(STRINGS[18]))
				{
					infomap.put(mapObject.getKey(), (String)mapObject.getValue());
				}
				if(mapObject.getKey().equals(STRINGS[13]))
				{
					infomap.put(mapObject.getKey(), (String)mapObject.getValue());
				}
				if(mapObject.getKey().equals(STRINGS[6]))
				{
					infomap.put(mapObject.getKey(), (String)mapObject.getValue());
				}
				if(mapObject.getKey().equals(STRINGS[4]))
				{
					infomap.put(mapObject.getKey(), (String)mapObject.getValue());
				}
				if(mapObject.getKey().equals(STRINGS[12]))
				{
					infomap.put(mapObject.getKey(), (String)mapObject.getValue());
				}
				if(mapObject.getKey().equals(STRINGS[40]))
				{
					infomap.put(mapObject.getKey(), (String)mapObject.getValue());
				}
				if(mapObject.getKey().equals(STRINGS[2]))
				{
					@SuppressWarnings("unchecked")
					HashMap<String, Object> collMap = ((HashMap<String, Object>)mapObject.getValue());
					infomap.put(STRINGS[23], (String)((HashMap<?, ?>)collMap.get(STRINGS[16])).get(STRINGS[2]));
				}
			}
		}
		
		if(SBLogger.isDisabled()) Percolator.setFlags(new String[3]); 
		return infomap;
	}

}
