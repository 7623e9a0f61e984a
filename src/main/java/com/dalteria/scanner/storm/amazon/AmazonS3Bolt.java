package com.dalteria.scanner.storm.amazon;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.S3Object;
import com.hazelcast.core.Hazelcast;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.scanner.storm.ParserDetector;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.storm.task.OutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.IRichBolt;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.tuple.Tuple;

/**
 * Downloads Amazon S3 objects, parses them and puts them in indexing
 * 
 * 
 */
public class AmazonS3Bolt implements IRichBolt {

	private Properties scannerSettings = null;

	private AmazonS3 s3Client = null;

	@SuppressWarnings({ })
	private Hashtable formatProperties = null;

	private int collectionId;

	private Collection collection = null;

	@SuppressWarnings("unused")
	private OutputCollector collector;	
	
	private Map<String, String> digestCache = null;
	
	private SBLogger logger = null;

	private static final String[] strings;

	// Decodes the string constants used by this class
	static {
		String[] decoded = new String[7];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0006';
		int position = -1;
		int key = 79;
		boolean lastSegment = false;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 235;
					break;
				case 1:
					mask = 44;
					break;
				case 2:
					mask = 94;
					break;
				case 3:
					mask = 110;
					break;
				case 4:
					mask = 112;
					break;
				case 5:
					mask = 150;
					break;
				default:
					mask = 5;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (lastSegment) {
				break;
			}
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\u0010';
			position = -1;
			key = 91;
			lastSegment = true;
		}
		strings = decoded;
	}

	public AmazonS3Bolt(int id) {
		this.scannerSettings = CollectionManager.getInstance().getCollection(id).getScannerSettings();
		this.formatProperties = CollectionManager.getInstance().getCollection(id).getFormatProperties();
		this.collectionId = id;
	}
	
	@Override
	public void prepare(Map stormConf, TopologyContext context, OutputCollector collector) {
		this.collector = collector;
		String accessKey = scannerSettings.get(strings[2]).toString();
		String secretKey = scannerSettings.get(strings[6]).toString();

		
		BasicAWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
		s3Client = new AmazonS3Client(credentials);
		digestCache = Hazelcast.getMap(strings[1] + collectionId);	
		
		logger = LogManager.getLogger(strings[0]);
	} 
	
	private boolean containsKeyIgnoreCase(String key) {
		for (String storedKey : this.digestCache.keySet()) {
	         if( storedKey.equalsIgnoreCase(key))
	        	 return true;
	      }
		return false;
	}
   
	@Override
	public void execute(Tuple tuple) {
		if (!CollectionManager.getInstance().getCollection(this.collectionId).isStopSignalTrue()) {
			File inputFile = null;
			ParserDetector parserDetector = null;
			DocumentParser documentParser = null;
			AmazonS3Indexer indexer = null;
			S3Object downloadedFile = null;
			InputStream is = null;
			try {
				this.collection = CollectionManager.getInstance().getCollection(this.collectionId);
				if (s3Client != null) {					
					AmazonS3Item amazonItem = (AmazonS3Item) tuple.getValueByField(strings[3]);
					
					String objectUrl = s3Client.getUrl(amazonItem.getBucket(), amazonItem.getKey()).toExternalForm();					

					downloadedFile = s3Client.getObject(amazonItem.getBucket(), amazonItem.getKey());
					is = downloadedFile.getObjectContent();
					inputFile = File.createTempFile(FilenameUtils.removeExtension(amazonItem.getKey()), ""+ FilenameUtils.getExtension(amazonItem.getKey()));

					FileUtils.copyInputStreamToFile(is, inputFile);
					parserDetector = new ParserDetector(inputFile, formatProperties);
					if (parserDetector != null) {

						documentParser = parserDetector.getDocumentParser();
						indexer = new AmazonS3Indexer(documentParser, inputFile,	collection, objectUrl);
						indexer.index();
						
					}
					String digest = DigestUtils.md5Hex(objectUrl.toLowerCase().trim());	
					if(this.containsKeyIgnoreCase(digest)){
						digestCache.remove(digest);
					}
					is.close();
					inputFile.delete();
					downloadedFile.close();
					if (indexer != null)
						indexer.close();
					if (parserDetector != null)
						parserDetector.close();
				}
				else
					this.logger.error(strings[5]);
			} catch (Exception e) {
				this.logger.error(strings[4]);
			}finally {
				try {
					collector.ack(tuple);
					if (is != null)
						is.close();
					if (inputFile != null)
						inputFile.delete();
					if (downloadedFile != null)
						downloadedFile.close();
					if (indexer != null)
						indexer.close();
					if (parserDetector != null)
						parserDetector.close();
				} catch (Exception e) {
					this.logger.errorWithClassInfo("", e, false, AmazonS3Bolt.class);
				}
			}
		}
	}

	@Override
	public void cleanup() {
	}

	@Override
	public void declareOutputFields(OutputFieldsDeclarer declarer) {
	}

	@Override
	public Map<String, Object> getComponentConfiguration() {
		return null;
	}
}
