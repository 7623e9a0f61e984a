// Stand-in for com.digitalpebble.storm.crawler.bolt.StatusStreamBolt (StormCrawler on Storm 0.9), which
// storm-crawler-core 1.2 no longer has: marks each parsed document FETCHED on the status stream, for the
// status updater.
package com.digitalpebble.storm.crawler.bolt;

import com.digitalpebble.stormcrawler.Constants;
import com.digitalpebble.stormcrawler.persistence.Status;

import java.util.Map;

import org.apache.storm.task.OutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichBolt;
import org.apache.storm.tuple.Fields;
import org.apache.storm.tuple.Tuple;
import org.apache.storm.tuple.Values;

public class StatusStreamBolt extends BaseRichBolt {

	private static final long serialVersionUID = 1L;

	private OutputCollector collector;

	@SuppressWarnings("rawtypes")
	@Override
	public void prepare(Map stormConf, TopologyContext context, OutputCollector collector) {
		this.collector = collector;
	}

	@Override
	public void execute(Tuple tuple) {
		String url = tuple.getStringByField("url");
		Object metadata = tuple.getValueByField("metadata");
		collector.emit(Constants.StatusStreamName, tuple, new Values(url, metadata, Status.FETCHED));
		collector.ack(tuple);
	}

	@Override
	public void declareOutputFields(OutputFieldsDeclarer declarer) {
		declarer.declareStream(Constants.StatusStreamName, new Fields("url", "metadata", "status"));
	}
}
