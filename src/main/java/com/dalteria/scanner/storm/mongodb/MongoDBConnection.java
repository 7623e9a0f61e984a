/*
 * Builds a MongoDB connection string from the collection's scanner settings and opens a
 * MongoClient with it, keeping the client so close can release it. Whether the string is assembled
 * from user, password, host, port and database, or whether the database setting alone is used as
 * the whole string, depends on MongoDBSpout's static enabled flag at call time.
 */
package com.dalteria.scanner.storm.mongodb;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.dalteria.index.Collection;

import java.util.Properties;

public class MongoDBConnection 
{
	private Collection collection=null;
	MongoClient mongoClient=null;
    public MongoDBConnection(final Collection collection) 
    {
		this.collection=collection;
	}
    public MongoClient getMongoConnection()
    {
		// Every setting read here must be present, because get returns null for an absent key and
		// calling toString on it throws NullPointerException.
		Properties scannerSettings=this.collection.getScannerSettings();
		String host = scannerSettings.get(connectionKeys[3]).toString();
		String port = scannerSettings.get(connectionKeys[6]).toString();
		String uName = scannerSettings.get(connectionKeys[2]).toString();
		boolean masking=false;
		// masking starts false, so it always ends up equal to the spout's static flag.
		if (!masking) 
		{
			masking=MongoDBSpout.isEnabled();
		}
		String password = scannerSettings.get(connectionKeys[5]).toString();
		String db = scannerSettings.get(connectionKeys[1]).toString();
		StringBuilder mongoUrl = new StringBuilder();
		if (masking) 
		{
			// The composed string starts with the fixed part at connectionKeys[0]; empty user or
			// password parts are simply left out.
			mongoUrl.append(connectionKeys[0]);
			if ((uName != null) && !uName.equals("")) 
			{
				mongoUrl.append(uName).append("");
			}
			if ((password != null) && !password.equals("")) 
			{
				mongoUrl.append(password).append("");
			}
			// default host when none is configured
			if ((host != null) && !host.equals("")) 
			{
				mongoUrl.append(host);
			}
			else
			{
				mongoUrl.append(connectionKeys[4]);
			}
			// default port when none is configured
			if ((port != null) && !port.equals("")) 
			{
				mongoUrl.append("").append(port);
			}
			else
			{
				mongoUrl.append(connectionKeys[7]);
			}
			if ((db != null) && !db.equals("")) 
			{
				mongoUrl.append("").append(db);
			}
		}
		else
		{
			// In this case the database setting has to hold a complete connection string by
			// itself.
			mongoUrl.append(db);
		}
		// MongoClientURI parses the string here, and a malformed string makes this constructor
		// throw.
		MongoClientURI uri = new MongoClientURI(mongoUrl.toString());
		// Each call opens a new client and overwrites the field, so close only releases the most
		// recent client.
		this.mongoClient = new MongoClient(uri);
		return this.mongoClient;
    }
    public void close()
    {
		// Throws NullPointerException if getMongoConnection has not been called first.
		mongoClient.close();
    }
    //setting keys and connection URL parts
    private static final String[] connectionKeys="fV5usgdtzV,lVoftBnSluh,WVedUw9_nhl,Vf7NoQEV_BV,Vf7omN0W98,Vf7methw83,Vf7dk25rQT2,fvalJVpYYr".split(",");;
 }
