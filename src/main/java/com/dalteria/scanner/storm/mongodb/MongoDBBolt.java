package com.dalteria.scanner.storm.mongodb;

import com.google.gson.Gson;
import com.hazelcast.core.Hazelcast;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.FieldsEnum;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.storm.task.OutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.IRichBolt;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.tuple.Tuple;
import org.bson.Document;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class MongoDBBolt implements IRichBolt {
	private static final String[] strings;

	// Decodes the packed string table: each entry is prefixed by its length and XOR-masked
	// with a per-part key combined with a position-dependent mask.
	static {
		final String[] decoded = new String[18];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char partLength = '\u0006';
		int index = -1;
		int key = 211;
		boolean secondPart = false;
		while (true) {
			index++;
			final char[] chars = packed.substring(index, index + partLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
				case 0:
					mask = 244;
					break;
				case 1:
					mask = 244;
					break;
				case 2:
					mask = 146;
					break;
				case 3:
					mask = 187;
					break;
				case 4:
					mask = 230;
					break;
				case 5:
					mask = 42;
					break;
				default:
					mask = 128;
					break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			index += partLength;
			if (index < packedLength) {
				partLength = packed.charAt(index);
				continue;
			}
			if (secondPart) {
				break;
			}
			packed = "";
			packedLength = "".length();
			partLength = '\u0003';
			index = -1;
			key = 245;
			secondPart = true;
		}
		strings = decoded;
	}

	private int collectionId;
	private Collection collection = null;
	private OutputCollector collector;
	private Map<String, String> uidCache = null;
	private SBLogger logger = null;

	public MongoDBBolt(final int collectionId) {
		this.collectionId = collectionId;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void prepare(final Map stormConf, final TopologyContext context, final OutputCollector collector) {
		logger = LogManager.getLogger(MongoDBBolt.strings[12]);
		collection = CollectionManager.getInstance().getCollection(collectionId);
		this.collector = collector;
		uidCache = Hazelcast.getMap(MongoDBBolt.strings[0] + collectionId);
	}

	private boolean containsUid(final String uuid) {
		for (final String cacheUid : uidCache.keySet()) {
			if (cacheUid.equalsIgnoreCase(uuid)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void cleanup() {
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void execute(final Tuple input) {
		final Document doc = (Document) input.getValueByField(MongoDBBolt.strings[5]);
		if (doc != null && doc.containsKey(MongoDBBolt.strings[16])) {
			final String uid = doc.get(MongoDBBolt.strings[16]).toString();
			final String content = doc.toJson();
			final Gson gson = new Gson();
			final Map contentAsMap = gson.fromJson(content, Map.class);
			String title = "";
			String description = "";
			String bodyContent = "";
			String keywords = "";
			if (contentAsMap.containsKey(MongoDBBolt.strings[7]) && contentAsMap.get(MongoDBBolt.strings[7]) != null) {
				bodyContent = (String) contentAsMap.get(MongoDBBolt.strings[7]);
			} else {
				for (final Object key : contentAsMap.keySet()) {
					bodyContent = bodyContent + " " + contentAsMap.get(key);
				}
				bodyContent = bodyContent.replaceAll(MongoDBBolt.strings[13], "");
				bodyContent = bodyContent.replaceAll(MongoDBBolt.strings[10], "");
			}
			String md5 = "";
			if (description.isEmpty()) {
				if (bodyContent.length() > 256) {
					description = bodyContent.substring(0, 256) + MongoDBBolt.strings[9];
				} else {
					description = bodyContent;
				}
			}
			boolean status = true;
			if ((keywords != null) && keywords.isEmpty()) {
				if ((bodyContent != null) && !bodyContent.isEmpty()) {
					keywords = bodyContent.toString().replaceAll(MongoDBBolt.strings[13], "").replaceAll(MongoDBBolt.strings[10], "");
				}
			}
			int boost = 1;
			try {
				String boostStatus = collection.getSettings().getProperty(MongoDBBolt.strings[17]);
				if ((boostStatus == null) || boostStatus.isEmpty()) {
					boostStatus = "";
				}
				boost = Integer.parseInt(boostStatus);
			} catch (final Exception e) {
				boost = 1;
			}
			if (title.isEmpty()) {
				title = uid;
			}
			final DateTime crawlDate = new DateTime().withZone(DateTimeZone.forID(MongoDBBolt.strings[8]));
			if (containsUid(uid)) {
				uidCache = Hazelcast.getMap(MongoDBBolt.strings[0] + collectionId);
				uidCache.remove(uid);
			}
			String docmd5 = "";
			try {
				final XContentBuilder psource = XContentFactory.jsonBuilder().startObject();
				psource.field(FieldsEnum.TITLE.toString(), title);
				psource.field(FieldsEnum.UID.toString(), uid);
				psource.field(FieldsEnum.OLD_UID.toString(), uid);
				psource.field(FieldsEnum.KEYWORDS.toString(), keywords);
				psource.field(FieldsEnum.DESCRIPTION.toString(), description);
				psource.field(FieldsEnum.CONTENT.toString(), bodyContent);
				psource.field(FieldsEnum.CONTENTTYPE.toString(), MongoDBBolt.strings[11]);
				psource.field(FieldsEnum.COLNAME.toString(), collection.getName());
				psource.field(FieldsEnum.COL.toString(), collectionId);
				psource.field(FieldsEnum.URL.toString(), MongoDBBolt.strings[1]);
				psource.field(FieldsEnum.LANGUAGE.toString(), MongoDBBolt.strings[4]);
				psource.field(FieldsEnum.SB_BOOST.toString(), boost);
				psource.field(FieldsEnum.INDEXDATE.toString(), crawlDate.toString());
				psource.field(FieldsEnum.LASTMODIFIED.toString(), crawlDate.toString());
				psource.field(FieldsEnum.SORTDATE.toString(), crawlDate.toString() );
				String key = null;
				Object keyValue = null;
				if ((contentAsMap != null) && (contentAsMap.size() > 0))
					for (final Object myKey : contentAsMap.keySet()) {
						keyValue = null;
						key = myKey.toString();
						if (key.equalsIgnoreCase(MongoDBBolt.strings[2]) || key.equalsIgnoreCase(MongoDBBolt.strings[3])
								|| key.equalsIgnoreCase(MongoDBBolt.strings[7]) || key.equalsIgnoreCase(MongoDBBolt.strings[15])
								|| key.equalsIgnoreCase(MongoDBBolt.strings[6]) || key.equalsIgnoreCase(MongoDBBolt.strings[14]))
							continue;
						keyValue = contentAsMap.get(myKey);
						if ((keyValue != null) && !myKey.toString().equalsIgnoreCase(MongoDBBolt.strings[16]))
							psource.field(myKey.toString(), keyValue);

					}
				md5 = DigestUtils.md5Hex(bodyContent);
				docmd5 = md5;
				psource.endObject();
				psource.close();
				try {
					collection.addDocumentsToBulkWithType(psource, uid.trim(), docmd5,MongoDBBolt.strings[11]);
				} catch (final CollectionException e1) {
					logger.errorWithClassInfo("", e1, false, MongoDBBolt.class);
				}
			} catch (final IOException e) {
				logger.errorWithClassInfo("", e, false, MongoDBBolt.class);
			} finally {
				collector.ack(input);
			}
		}
	}

	@Override
	public void declareOutputFields(final OutputFieldsDeclarer declarer) {
	}

	@Override
	public Map<String, Object> getComponentConfiguration() {
		return null;
	}

}
