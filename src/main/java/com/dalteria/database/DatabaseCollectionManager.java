/*
 * Runs a per-collection Storm topology for a database collection and checks that the collection's
 * database answers a query. The constructor takes the shared local cluster and the Storm settings
 * from the CollectionManager singleton. start builds a topology with one spout feeding one bolt
 * and submits it under a name made of a table prefix plus the collection name. stop kills the
 * topology under that same name. The started flag is set after a submission returns and cleared by
 * stop.
 */
package com.dalteria.database;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.storm.StormConfiguration;
import com.dalteria.scanner.storm.StormConfiguration.STORM_COLLECTION;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.storm.Config;
import org.apache.storm.LocalCluster;
import org.apache.storm.generated.KillOptions;
import org.apache.storm.topology.TopologyBuilder;

public class DatabaseCollectionManager {
	private LocalCluster stormCluster = null;
	
	private boolean started=false;
	
	private com.dalteria.index.Collection collection=null;
	
	private StormConfiguration stormConfiguration = null;
	
	/**
	 * Reading strings here works because the static initializer fills the table when the class
	 * loads, before any instance field initializer runs.
	 */
	private SBLogger logger = LogManager.getLogger(strings[7]);
	
	private static final String[] strings;
	
	static {
		// Decodes the XOR-masked string table; every entry after the first is preceded by its length.
		String[] decoded = new String[10];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		int partLength = 34;
		int position = -1;
		int key = 171;
		boolean lastChunk = false;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + partLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 167;
					break;
				case 1:
					mask = 113;
					break;
				case 2:
					mask = 119;
					break;
				case 3:
					mask = 248;
					break;
				case 4:
					mask = 227;
					break;
				case 5:
					mask = 200;
					break;
				default:
					mask = 12;
					break;
				}
				// Each char is XORed with the current key combined with one of seven masks, picked
				// by the char's index mod 7.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += partLength;
			// The char at the new position gives the next segment's length. When the first string
			// runs out, the loop switches once to a second string with its own key and starting
			// length, and lastChunk ends the loop after that one.
			if (position < encodedLength) {
				partLength = encoded.charAt(position);
			} else if (lastChunk) {
				break;
			} else {
				encoded = "";
				encodedLength = encoded.length();
				partLength = 30;
				position = -1;
				key = 253;
				lastChunk = true;
			}
		}
		strings = decoded;
	}
	
	
	public DatabaseCollectionManager(com.dalteria.index.Collection collection) {
		stormCluster = CollectionManager.getInstance().getStormCluster();
		this.collection=collection;
		stormConfiguration=CollectionManager.getInstance().getStormConfiguration();
	}
	
	/**
	 * Returns true only when a JDBC connection is obtained and the query built from the
	 * collection's mapped URLs runs without an SQLException. A null connection gives false at
	 * once, and an SQLException is logged and also yields false.
	 */
	public boolean testConnection(){
		boolean connection_status = false;
		DatabaseConnection databaseAccessor = new DatabaseConnection(collection);
		Connection c = databaseAccessor.getJDBCConnection();
		try{
			if (c == null){
				return false;
			}
			Statement s = c.createStatement();
			s.executeQuery(DatabaseUtils.getSQL(collection.getMappedUrls()));
	        connection_status=true;
	        c.close();
		}catch(SQLException sqle){
			logger.error(sqle.getMessage(),sqle);
		}
		return connection_status;
	}
	
	public void start() {
		DatabaseConnection databaseAccessor = new DatabaseConnection(collection);
		Connection c = databaseAccessor.getJDBCConnection();
		// A null connection or an SQLException here never stops the topology from being submitted;
		// the error is only logged.
		try{
			if (c != null){
				c.createStatement();
		        c.close();
			}
		}catch(SQLException sqle){
			logger.error(sqle.getMessage(),sqle);
		}
		
		TopologyBuilder builder = new TopologyBuilder();
		Config config = new Config();
		
		config.replace(strings[8], 600);
		
		config.replace(strings[1], 600);
		config.replace(strings[0], 30000);
		config.replace(strings[2], 40000);
		config.replace(strings[5], 120);
		
		config.setDebug(false);
		// Worker count and spout and bolt parallelism come from the shared StormConfiguration for
		// the DATABASE kind, while task parallelism is capped at 10.
		config.setNumWorkers(stormConfiguration.getNumWorkers(STORM_COLLECTION.DATABASE));
		config.setMaxTaskParallelism(10);
		// The collection ID goes into the topology config, which Storm passes to the spout and
		// bolt when they are opened and prepared.
		config.put(strings[9],collection.getCollectionID());
		builder.setSpout(strings[6], new DatabaseSpout(), stormConfiguration.getSpoutParallelism(STORM_COLLECTION.DATABASE));
		// shuffleGrouping spreads the spout's tuples randomly and evenly over the bolt tasks.
		builder.setBolt(strings[4], new DatabaseBolt(), stormConfiguration.getBoltParallelism(STORM_COLLECTION.DATABASE)).shuffleGrouping(strings[6]);
 		
		// stop rebuilds the name from the collection's current name, so renaming the collection
		// between start and stop would make stop miss this topology.
		stormCluster.submitTopology(strings[3]+collection.getName(), config, builder.createTopology());
		// Set only after submitTopology returns, so an exception there leaves the flag unchanged.
		started=true;
	}
		
	public boolean isStarted(){
		return started;
		
	}
	
	public void stop() {
				
		CollectionManager collectionManager = CollectionManager.getInstance();
		// The kill is only requested for a name that CollectionManager reports alive, while
		// started is cleared either way.
		if (collectionManager.isTopologyAlive(strings[3]+collection.getName())) {
			KillOptions killOptions = new KillOptions();
			// Zero wait seconds makes Storm kill the topology without the usual deactivation
			// delay.
			killOptions.set_wait_secs(0);
			stormCluster.killTopologyWithOpts(strings[3]+collection.getName(), killOptions);
		}
		started=false;
	}

}
