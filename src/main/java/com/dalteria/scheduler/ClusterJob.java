package com.dalteria.scheduler;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.ConfigFileImportHelper;
import com.dalteria.index.ReplicationFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * The slave's side of the replication: pulls the configuration from the master's replication
 * servlet and takes it over when it differs from its own. The master does nothing here.
 */
public class ClusterJob implements Job {

	/** the request headers that the replication servlet reads: who asks, the password, what is asked for */
	static final String SOURCE_HEADER = "source";
	static final String AUTH_HEADER = "auth";
	static final String RESOURCE_HEADER = "resource";
	static final String CONFIG_RESOURCE = "config";

	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		// Only a slave pulls; on the master the job returns at once.
		if (ConfigFile.checkIsMaster()) {
			return;
		}
		Properties settings = ReplicationFile.getReplicationSettings();
		String master = settings.getProperty(ConfigFile.MASTER, "").trim();
		// Without a master address, replication is off and nothing is pulled.
		if (master.equals("")) {
			return;
		}
		try {
			byte[] config = pull(master, settings.getProperty(ConfigFile.PASSWORD, ""), CONFIG_RESOURCE);
			Document current = ConfigFile.getDocument();
			// An empty reply leaves the configuration untouched. Otherwise the two documents are
			// compared through asXML, and the pulled one is loaded and saved only when they
			// differ.
			if (config.length > 0 && (current == null
					|| !read(config).asXML().equals(current.asXML()))) {
				ConfigFileImportHelper.load(CONFIG_RESOURCE, new ByteArrayInputStream(config));
				ConfigFile.save();
			}
		} catch (IOException | DocumentException e) {
			// Any network or XML error ends the run with the current configuration left as it is.
			throw new JobExecutionException(e);
		}
	}

	/** the resource as the master's replication servlet serves it */
	static byte[] pull(String master, String password, String resource) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(master).openConnection();
		connection.setConnectTimeout(CollectionManager.connection_timeout);
		connection.setReadTimeout(CollectionManager.data_timeout);
		connection.setRequestProperty(SOURCE_HEADER, InetAddress.getLocalHost().getHostName());
		connection.setRequestProperty(AUTH_HEADER, password);
		connection.setRequestProperty(RESOURCE_HEADER, resource);
		// An error status from the master makes getInputStream throw, so a refused request ends in
		// an IOException rather than an empty config.
		try (InputStream in = connection.getInputStream()) {
			return IOUtils.toByteArray(in);
		} finally {
			// Runs after try-with-resources has closed the stream.
			connection.disconnect();
		}
	}

	private static Document read(byte[] xml) throws DocumentException {
		return new SAXReader().read(new ByteArrayInputStream(xml));
	}
}
