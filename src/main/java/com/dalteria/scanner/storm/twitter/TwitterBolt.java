package com.dalteria.scanner.storm.twitter;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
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
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import twitter4j.HashtagEntity;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.UserMentionEntity;

/**
 * Storm bolt that turns incoming tweets into documents of a collection.
 */
public class TwitterBolt implements IRichBolt {

	private int collectionId;

	private Collection collection = null;

	private boolean skipRetweets = false;

	private OutputCollector collector;

	private SBLogger logger = LogManager.getLogger(strings[46]);

	/**
	 * TwitterBolt Constructor
	 *
	 * @param collectionId id of the collection the tweets are added to
	 */
	public TwitterBolt(int collectionId) {

		this.collectionId = collectionId;
	}

	@Override
	public void prepare(Map map, TopologyContext topologyContext, OutputCollector outputCollector) {

		collector = outputCollector;

		collection = CollectionManager.getInstance().getCollection(collectionId);

		String[] twitterStrings = TwitterCollection.getStrings();

		String settings = collection.getScannerSettings().getProperty(strings[53]);

		if (twitterStrings != null) {

			if (settings == null) {

				return;

			}

		}

		if (settings.equalsIgnoreCase(strings[54])) {

			skipRetweets = true;

		}

	}

	@Override
	public void execute(Tuple tuple) {

		String[] twitterStrings = TwitterCollection.getStrings();

		Status status = (Status) tuple.getValueByField(strings[34]);

		if (status == null) {

			return;

		}

		if (skipRetweets) {

			return;

		}

		if (twitterStrings != null) {

			if (status.isRetweet()) {

				return;
			}

		}

		try {

			XContentBuilder builder = XContentFactory.jsonBuilder().startObject();

			builder.field(strings[0], status.getText());

			builder.field(strings[19], status.getText());

			builder.field(strings[22], strings[36] + status.getUser().getName());

			builder.field(strings[38], status.getText().length());

			builder.field(strings[16], strings[34]);

			builder.field(strings[6], status.getText());

			builder.field(strings[28], status.getCreatedAt());

			builder.field(strings[11], status.getCreatedAt());

			builder.field(strings[10], status.getSource());

			builder.field(strings[51], status.isTruncated());

			builder.field(strings[24], collection.getName());

			builder.field(strings[14], "" + collection.getCollectionID());

			int rate = 1;

			try {

				String rateStr = collection.getSettings().getProperty(strings[40]);

				if (twitterStrings != null)

					if (rateStr == null) {

						rateStr = "";

					}

				rate = Integer.parseInt(rateStr);

			} catch (Exception e1) {

				// a missing or invalid value keeps the default rate

			}

			builder.field(strings[40], rate);

			if (twitterStrings != null && status.getUserMentionEntities() != null) {

				builder.startArray(strings[39]);

				for (UserMentionEntity userMention : status.getUserMentionEntities()) {

					if (twitterStrings == null)

						break;
					builder.startObject();

					builder.field(strings[13], userMention.getId());

					builder.field(strings[27], userMention.getName());

					builder.field(strings[18], userMention.getScreenName());

					builder.field(strings[45], userMention.getStart());

					builder.field(strings[20], userMention.getEnd());

					builder.endObject();

				}

				builder.endArray();

			}

			boolean status_is_retweet = false;

			if (status.getRetweetCount() != -1)

				if (twitterStrings != null) {

					builder.field(strings[8], status.getRetweetCount());

				}

			status_is_retweet = status.isRetweet();

			if (twitterStrings != null) {

				if (status_is_retweet) {

					Status retweet = status.getRetweetedStatus();

					if (null != retweet) {

						builder.startObject(strings[17]);

						builder.field(strings[13], status.getRetweetedStatus().getId());

						if (status.getRetweetedStatus().getUser() != null) {

							builder.field(strings[41], status.getRetweetedStatus().getUser().getId());

							builder.field(strings[1], status.getRetweetedStatus().getUser().getScreenName());

							if (status.getRetweetedStatus().getRetweetCount() != -1) {

								builder.field(strings[8], status.getRetweetedStatus().getRetweetCount());

							}

						}

						builder.endObject();

					}

				}

				status_is_retweet = status.getInReplyToStatusId() != -1;

			}

			if (twitterStrings != null && status_is_retweet) {

				builder.startObject(strings[9]);

				builder.field(strings[46], status.getInReplyToStatusId());

				status_is_retweet = status.getInReplyToUserId() != -1;

				if (status_is_retweet) {

					builder.field(strings[41], status.getInReplyToUserId());

					builder.field(strings[1], status.getInReplyToScreenName());

				}

				builder.endObject();

			}

			StringBuilder hashTagBuilder = new StringBuilder();

			HashtagEntity[] htEntries = status.getHashtagEntities();

			if (twitterStrings != null && htEntries != null) {

				builder.startArray(strings[32]);

				htEntries = status.getHashtagEntities();

				for (HashtagEntity ht : htEntries) {

					if (twitterStrings == null)

						break;
					builder.startObject();

					builder.field(strings[0], ht.getText());

					builder.field(strings[45], ht.getStart());

					builder.field(strings[20], ht.getEnd());

					builder.endObject();

					hashTagBuilder.append(ht.getText());

				}

				builder.endArray();

			}

			if (!hashTagBuilder.toString().isEmpty()) {

				builder.field(strings[4], hashTagBuilder.toString());

			}

			if (twitterStrings != null && status.getContributors() != null) {

				if (status.getContributors().length > 0) {

					builder.array(strings[33], status.getContributors());

				}

			}

			if (twitterStrings != null && status.getGeoLocation() != null) {

				builder.startObject(strings[44]);

				builder.field(strings[5], status.getGeoLocation().getLatitude());

				builder.field(strings[37], status.getGeoLocation().getLongitude());

				builder.endObject();

			}

			if (twitterStrings != null && status.getPlace() != null) {

				builder.startObject(strings[43]);

				builder.field(strings[13], status.getPlace().getId());

				builder.field(strings[27], status.getPlace().getName());

				builder.field(strings[12], status.getPlace().getPlaceType());

				builder.field(strings[7], status.getPlace().getFullName());

				builder.field(strings[23], status.getPlace().getStreetAddress());

				builder.field(strings[50], status.getPlace().getCountry());

				builder.field(strings[25], status.getPlace().getCountryCode());

				builder.field(strings[30], status.getPlace().getURL());

				builder.endObject();

			}

			URLEntity[] entries = status.getURLEntities();

			if (twitterStrings != null && entries != null) {

				builder.startArray(strings[15]);

				entries = status.getURLEntities();

				for (URLEntity entry : entries) {

					if (twitterStrings == null)

						break;
					if (entry != null) {

						builder.startObject();

						String urlStr = entry.getURL();

						if (urlStr != null) {

							builder.field(strings[30], entry.getURL());

						}

						urlStr = entry.getDisplayURL();

						if (urlStr != null) {

							builder.field(strings[47], entry.getDisplayURL());

						}

						urlStr = entry.getExpandedURL();

						if (urlStr != null) {

							builder.field(strings[35], entry.getExpandedURL());

						}

						builder.field(strings[45], entry.getStart());

						builder.field(strings[20], entry.getEnd());

						builder.endObject();

					}

				}

				builder.endArray();

			}

			builder.startObject(strings[52]);

			builder.field(strings[13], status.getUser().getId());

			builder.field(strings[27], status.getUser().getName());

			builder.field(strings[18], status.getUser().getScreenName());

			builder.field(strings[44], status.getUser().getLocation());

			builder.field(strings[6], status.getUser().getDescription());

			builder.field(strings[3], status.getUser().getProfileImageURL());

			builder.field(strings[2], status.getUser().getProfileImageURLHttps());

			builder.endObject();

			builder.field(strings[21], strings[49] + status.getUser().getScreenName() + strings[26] + status.getId());

			builder.field(strings[30], strings[49] + status.getUser().getScreenName() + strings[26] + status.getId());

			builder.field(strings[31], status.getUser().getProfileImageURL());

			DateTime currentTime = new DateTime();

			DateTime zonedTime = currentTime.withZone(DateTimeZone.forID(strings[29]));

			builder.field(strings[42], "" + zonedTime.toString());

			builder.endObject();

			builder.close();

			collection.addDocumentsToBulkWithType(builder, Long.toString(status.getId()),
					DigestUtils.md5Hex(status.getText()), strings[48]);

		} catch (IOException e) {

			logger.errorWithClassInfo("", e, false, TwitterBolt.class);

		} catch (CollectionException e) {

			logger.errorWithClassInfo("", e, false, TwitterBolt.class);

		} finally {

			collector.ack(tuple);

		}

	}

	@Override
	public void cleanup() {

	}

	@Override
	public void declareOutputFields(OutputFieldsDeclarer outputFieldsDeclarer) {

	}

	@Override
	public Map<String, Object> getComponentConfiguration() {

		return null;
	}

	private static final String[] strings;

	// Decodes the obfuscated string table.
	static {
		String[] decoded = new String[55];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0004';
		int position = -1;
		outer: while (true) {
			int key = 226;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int mode = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (mode) {
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < packedLength) {
									chunkLength = packed.charAt(position);
									break;
								}
								strings = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < packedLength) {
									chunkLength = packed.charAt(position);
									continue outer;
								}
								packed = "";
								packedLength = "".length();
								chunkLength = '\u0016';
								position = -1;
								break;
						}
						key = 129;
						position++;
						chunk = packed.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 139;
							break;
						case 1:
							mask = 9;
							break;
						case 2:
							mask = 219;
							break;
						case 3:
							mask = 116;
							break;
						case 4:
							mask = 12;
							break;
						case 5:
							mask = 188;
							break;
						default:
							mask = 16;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}

}
