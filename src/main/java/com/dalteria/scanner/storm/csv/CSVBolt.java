/*
 * Reads the CSV file named by each incoming tuple, turns every record into a JSON document and
 * hands it to the collection's bulk indexer. prepare fetches the collection, a Hazelcast map named
 * after the collection id and a logger. execute builds a parser from the collection's scanner
 * settings and calls csv once per record. csv maps columns to values, picks a uid, derives
 * content, description and keywords, drops that uid from the shared map and sends the fields with
 * an MD5 of the content. Setting keys, field names and other literals come from a static string
 * table built once when the class loads.
 */
package com.dalteria.scanner.storm.csv;

import com.google.gson.Gson;
import com.hazelcast.core.Hazelcast;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.FieldsEnum;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.storm.task.OutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.IRichBolt;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.tuple.Tuple;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Bolt that indexes the records of a CSV file.
 */
@SuppressWarnings("unchecked")
public class CSVBolt implements IRichBolt {
	/**
	 * Fixed at construction and used both to fetch the collection and to name the shared uid map,
	 * so each collection id gets its own map.
	 */
	private int collectionId;
	private Collection collection = null;
	private OutputCollector collector;
	private Map<String, String> uidMap = null;
	private SBLogger logger = null;
    
	public CSVBolt(int collectionId) {
		this.collectionId = collectionId;
	}

	/**
	 * Must run before execute, because execute and csv use collection, uidMap and logger without
	 * null checks.
	 */
	public void prepare(Map conf, TopologyContext context,
			OutputCollector collector) {
		collection = CollectionManager.getInstance().getCollection(collectionId);
		this.collector = collector;
		// Hazelcast.getMap returns a distributed map, so its entries are shared with every member
		// that asks for the same name.
		uidMap = Hazelcast.getMap(strings[12] + collectionId);
		logger = LogManager.getLogger(strings[5]);
	}

	@SuppressWarnings("deprecation")
	public void execute(Tuple tuple) {
		String delimeter = collection.getScannerSettings().getProperty(strings[7]);
		String quote = CSVSpout.getMarker();
		String escape = collection.getScannerSettings().getProperty(strings[20]);
		quote = collection.getScannerSettings().getProperty(strings[21]);
		String csvheader = collection.getScannerSettings().getProperty(strings[3]);
		// The tuple's first field is a local file path, opened through a file URL.
		String csvFile = tuple.getString(0);
		Reader in = null;
		CSVParser parser = null;
		try {
			URL url = new File(csvFile).toURI().toURL();
			// Strips a leading byte order mark so that it does not end up inside the first header
			// name or value.
			BOMInputStream bomIn = new BOMInputStream(url.openStream());
			in = new InputStreamReader(bomIn,strings[8]);
			// When the setting matches (case-insensitively), the first row is read as the header
			// row; otherwise the columns stay unnamed.
			if(csvheader.equalsIgnoreCase(strings[14])) {
				// Only the first character of the delimiter, escape and quote settings is used. An
				// empty or missing setting throws a runtime exception that neither catch block
				// handles; finally still acks the tuple, and the exception then propagates.
				parser = new CSVParser(in, CSVFormat.EXCEL.withHeader().withDelimiter(delimeter.charAt(0)).withEscape(escape.charAt(0)).withQuote(quote.charAt(0)));
			}else {
				parser = new CSVParser(in, CSVFormat.EXCEL.withDelimiter(delimeter.charAt(0)).withEscape(escape.charAt(0)).withQuote(quote.charAt(0)));
			}
			for(CSVRecord csvrecord : parser) {
				 try {
					csv(csvrecord,parser,csvheader);
				} catch (IOException e) {
					throw e;
				}
			}
		} catch (FileNotFoundException e) {
            logger.error(e.getMessage(),e);
		} catch (IOException e) {
            logger.error(e.getMessage(),e);
		}finally{
			   // Acks the tuple whether reading succeeded or failed, so Storm does not replay a
			   // failed file; the parser and reader are closed only after the ack.
			   try {
				collector.ack(tuple);	
				if(parser!=null) {
					parser.close();
				}
					if(in!=null) {
						in.close();
					}
				
			} catch (IOException e) {
	                logger.errorWithClassInfo("",e,false,CSVBolt.class);
		        }
		       
		}
	}
	
	/**
	 * Compares every key of the shared map case-insensitively, so "ABC" matches "abc", and the
	 * cost grows linearly with the map's size.
	 */
	private boolean isDuplicate(String uid){
		CSVSpout.getMarker();
		boolean duplicate = false;
		Iterator iterator = uidMap.keySet().iterator();
		for(;iterator.hasNext();){
			String key = (String) iterator.next();
			if(key.equalsIgnoreCase(uid)){
				duplicate = true;
				break;
			}
		}
		return duplicate;
	}
	
	private void csv(CSVRecord csvrecord, CSVParser parser, String csvheader) throws IOException {
		String uidcolumn = collection.getScannerSettings().getProperty(strings[0]);
		CSVSpout.getMarker();
		Map<String,Object> map = new HashMap<String,Object>();
		String keywords = "";
		String description = "";
		String content = "";
		String title = "";
		String uidcsv = "";
		int boost =1; 
		try {
			// With a header row, keys are the trimmed header names and values are trimmed. Without
			// one, keys are a fixed prefix plus the zero-based column index (the third column gets
			// prefix + "2"), and values are kept as read.
			if(csvheader.equalsIgnoreCase(strings[14])){
				Map<String,Integer> headers = parser.getHeaderMap();
				Iterator<Map.Entry<String, Integer>> headersIt = headers.entrySet().iterator();
				while(headersIt.hasNext()){
					Map.Entry<String, Integer> value = headersIt.next();
					String headerKey = value.getKey();
					String headerVal = csvrecord.get(headerKey);
					map.put(headerKey.trim(),headerVal.trim());
				}
			}else{
				int count = csvrecord.size();
				for (int i = 0; i < count; i++) {
					String headerKey = strings[10] + i;
					String headerVal = csvrecord.get(i);
					map.put(headerKey,headerVal);
				}
			}

			// Uses the configured uid column when it is present and non-null, even if its value is
			// empty. Otherwise a random UUID is used, which differs on every run.
			if(map.containsKey(uidcolumn.trim())){
				if(map.get(uidcolumn.trim())!=null){
					uidcsv = (String) map.get(uidcolumn.trim());
				}else{
					uidcsv = UUID.randomUUID().toString();
				}
			}else{
				uidcsv = UUID.randomUUID().toString();
			}

			// a dedicated content column is taken as is, otherwise all values are joined
			if(map.containsKey(strings[13]) && map.get(strings[13])!=null){
				content = (String) map.get(strings[13]);
			}else{
				// Joins the values in HashMap order, each preceded by a space, so the column order
				// is not preserved; two patterns are then removed.
				for(String key : map.keySet()){
					content = content + " "+map.get(key);
				}
				content = content.replaceAll(strings[2], "");
				content = content.replaceAll(strings[6], "");
			}
			
			if(description.isEmpty()){
				// A 300-character content keeps its first 256 characters plus a suffix; content of
				// exactly 256 characters is kept whole.
				if(content.length() > 256){
					description = content.substring(0,256)+strings[16];
				}else{
					description = content;
				}
			}

			// keywords is always empty at this point, so it becomes content with the same two
			// patterns removed again.
			if(keywords == null || keywords.isEmpty()){
				keywords = content.replaceAll(strings[2], "").replaceAll(strings[6], "");
			}

			String source = collection.getSettings().getProperty(strings[1]);

			// A missing or empty setting becomes "", and parseInt("") throws
			// NumberFormatException; the catch below then leaves boost at 1.
			if(source == null || source.isEmpty() ){
				source = "";
			}
			boost = Integer.parseInt(source);
		} catch (Exception e) {
			boost =1;
		}
		// title is never assigned before this point, so it always equals the uid.
		if(title == null || title.isEmpty()){
			title = uidcsv;
		}
		DateTime timedate = new DateTime().withZone(DateTimeZone.forID(strings[22]));
		Gson gson = new Gson();
		// The full column map, reserved columns included, is stored as JSON in the SOURCE field.
		String json = gson.toJson(map);

		// A uid already in the shared map is removed from it; the record is still indexed either
		// way.
		if(isDuplicate(uidcsv)){
			String mapName = strings[12] + collectionId;
			uidMap = Hazelcast.getMap(mapName);
			uidMap.remove(uidcsv);
		}

		String md5 = null;
		XContentBuilder builder = null;
		try {
			builder = XContentFactory.jsonBuilder().startObject();
			builder.field(FieldsEnum.TITLE.toString(), title);
			builder.field(FieldsEnum.UID.toString(), uidcsv);
			builder.field(FieldsEnum.OLD_UID.toString(), uidcsv);
			builder.field(FieldsEnum.KEYWORDS.toString(), keywords);
			builder.field(FieldsEnum.DESCRIPTION.toString(), description);
			builder.field(FieldsEnum.CONTENT.toString(), content);
			builder.field(FieldsEnum.CONTENTTYPE.toString(),strings[19]);
			builder.field(FieldsEnum.SOURCE.toString(), json);
			builder.field(FieldsEnum.COLNAME.toString(), collection.getName());
			builder.field(FieldsEnum.COL.toString(), collectionId);
			builder.field(FieldsEnum.URL.toString(),strings[9]);
			builder.field(FieldsEnum.LANGUAGE.toString(), strings[4]);
			builder.field(FieldsEnum.SB_BOOST.toString(), boost);
			builder.field(FieldsEnum.INDEXDATE.toString(), timedate.toString());
			builder.field(FieldsEnum.LASTMODIFIED.toString(),timedate.toString());
			builder.field(FieldsEnum.SORTDATE.toString(), timedate.toString());
			// Adds each non-reserved column as a top-level field under its trimmed name. Reserved
			// names and the uid column are matched case-insensitively and skipped, and one more
			// name is skipped by the continue.
			if (map != null && map.size() > 0) {
				Iterator it = map.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next().toString();
					boolean reserved = (key.equalsIgnoreCase(strings[15]) || key.equalsIgnoreCase(strings[11]) || key.equalsIgnoreCase(strings[13])
							|| key.equalsIgnoreCase(strings[17]) || key.equalsIgnoreCase(strings[24]) || key.equalsIgnoreCase(uidcolumn) || key.equalsIgnoreCase(strings[23]));
					if (!reserved) {
						Object value = map.get(key);
						if (value != null) {
							value = map.get(key);
						}
						if (value != null) {
							String keys = key.toString().trim();
							if(key.equalsIgnoreCase(strings[18])) {
								continue;
							}
							builder.field(keys, value);
						}
					}
				}
			}
			// The MD5 hex of the content is passed to the bulk call along with the document id.
			md5 = DigestUtils.md5Hex(content);
			builder.endObject();
			builder.close();
			try {
				// The document id is the trimmed uid, while the UID and OLD_UID fields keep the
				// untrimmed value.
				collection.addDocumentsToBulkWithType(builder, uidcsv.trim(),md5,strings[19]);
			} catch (CollectionException e) {
				logger.error(e.getMessage(),e );
			}
		} catch (IOException e) {
			logger.error(e.getMessage(),e );
		}
	}

	public void cleanup() {
	}

	/**
	 * Declares no output streams, so nothing downstream receives tuples from this bolt.
	 */
	public void declareOutputFields(OutputFieldsDeclarer outputFieldsDeclarer) {
	}

	public Map<String, Object> getComponentConfiguration() {
		return null;
	}

	/**
	 * Indexed 0 to 24 throughout the class; the static block below fills it.
	 */
	private static final String[] strings;

	static {
		// Reads the encoded text chunk by chunk. Each chunk's characters are XORed with a key and
		// a salt chosen by the position modulo 7, and the result is stored as the next entry. The
		// first pass uses key 177; a second pass with key 105 and an initial chunk length of 8
		// finishes by publishing the array.
		String[] decoded = new String[25];
		int count = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		char chunkLength = '\u0010';
		int position = -1;
		outer: while (true) {
			int key = 177;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int stage = -1;
			while (true) {
				int currentStage = stage;
				int savedStage = stage;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				char[] buffer = chars;
				int chunkKey = key;
				int index = 0;
				while (true) {
					int limit = charCount;
					char[] bufferCopy = buffer;
					int keyCopy = chunkKey;
					charCount = limit;
					if (limit <= index) {
						String value = new String(buffer).intern();
						int valueLength = charCount;
						switch (currentStage) {
							case 0:
								decoded[count++] = value;
								// The character after each chunk gives the length of the next
								// chunk; the outer loop's position++ then steps past it.
								if ((position += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(position);
									break;
								}
								strings = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(position);
									continue outer;
								}
								encoded = "";
								encodedLength = ""
										.length();
								chunkLength = '\b';
								position = -1;
								break;
						}
						key = 105;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						stage = 0;
						break;
					}
					char[] target = buffer;
					int mixKey = chunkKey;
					int at = index;
					char original = target[at];
					int salt;
					switch (index % 7) {
						case 0:
							salt = 228;
							break;
						case 1:
							salt = 42;
							break;
						case 2:
							salt = 229;
							break;
						case 3:
							salt = 202;
							break;
						case 4:
							salt = 143;
							break;
						case 5:
							salt = 111;
							break;
						default:
							salt = 197;
							break;
					}
					// XOR with the same key and salt is its own inverse, so each character is
					// restored in place within the chunk's array.
					target[at] = (char) (original ^ (mixKey ^ salt));
					index++;
				}
			}
		}
	}
}
