/*
 * Builds a two-stage Storm topology for one collection, in which a MongoDBSpout feeds a
 * MongoDBBolt, and submits it to the shared local cluster held by CollectionManager; it can later
 * kill that topology. Each topology is named with a fixed prefix plus the collection name, so
 * start and stop must see the same collection name to refer to the same topology.
 */
package com.dalteria.scanner.storm.mongodb;

import com.mongodb.MongoClient;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.scanner.storm.StormConfiguration;

import org.apache.storm.Config;
import org.apache.storm.LocalCluster;
import org.apache.storm.generated.KillOptions;
import org.apache.storm.topology.TopologyBuilder;

public class MongoDBCollection 
{
	private LocalCluster stormCluster=null;
	private Collection collection=null;
	private MongoClient mongoClient=null;
	private StormConfiguration stormConfiguration=null;
	/**
	 * The cluster and configuration are read from the CollectionManager singleton here, so it must
	 * already hold both before this object is created.
	 */
	public MongoDBCollection(final Collection collection) 
	{
		this.collection=collection;
		this.stormCluster=CollectionManager.getInstance().getStormCluster();
		this.stormConfiguration=CollectionManager.getInstance().getStormConfiguration();
	}

	public void start()
	{
		 TopologyBuilder builder = new TopologyBuilder();
		 Config conf = new Config();
		 conf.setDebug(false);
		 // Spout, bolt and overall parallelism all come from the MONGODB entry of the shared Storm
		 // configuration.
		 conf.setMaxTaskParallelism(this.stormConfiguration.getMaxParallelism(StormConfiguration.STORM_COLLECTION.MONGODB));
		 builder.setSpout(componentNames[0], new MongoDBSpout(this.collection.getCollectionID()),this.stormConfiguration.getSpoutParallelism(StormConfiguration.STORM_COLLECTION.MONGODB));
		 // shuffleGrouping spreads the spout's tuples randomly over the bolt tasks.
		 builder.setBolt(componentNames[1], new MongoDBBolt(this.collection.getCollectionID()),this.stormConfiguration.getBoltParallelism(StormConfiguration.STORM_COLLECTION.MONGODB)).shuffleGrouping(componentNames[0]);
		 this.stormCluster.submitTopology(componentNames[2]+collection.getName(), conf, builder.createTopology());
	}
	
	public void stop()
	{
		// The kill is only attempted when CollectionManager reports the named topology alive, so
		// calling stop twice is harmless.
		if(CollectionManager.getInstance().isTopologyAlive(componentNames[2]+this.collection.getName()))
		{
	   	 	KillOptions killOpts = new KillOptions();
	   	 	// A wait of zero seconds kills the topology at once, without a grace period for tuples
	   	 	// in flight.
	   	 	killOpts.set_wait_secs(0);
	   	 	this.stormCluster.killTopologyWithOpts(componentNames[2]+this.collection.getName(),killOpts);
		}
	}
	//spout and bolt names, topology name prefix
	private static final String componentNames[]="V210,tf226,X5e4".split(",");
}
