package com.dalteria.sentiment;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.neural.rnn.RNNCoreAnnotations;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.sentiment.SentimentCoreAnnotations;
import edu.stanford.nlp.trees.Tree;
import edu.stanford.nlp.util.CoreMap;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.storm.task.OutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.IRichBolt;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.tuple.Tuple;
import org.ejml.simple.SimpleMatrix;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

public class SentimentBolt implements IRichBolt {
    private SBLogger logger = null;
    Properties properties = null;
    StanfordCoreNLP pipeline = null;

    @Override
    public void prepare(Map map, TopologyContext topologycontext, OutputCollector outputcollector) {
        logger = LogManager.getLogger(strings[6]);

        properties = new Properties();
        properties.setProperty(strings[1], strings[11]);

        try {
            pipeline = new StanfordCoreNLP(properties);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }


    @Override
    public void execute(Tuple tuple) {

        final String[] stringCache = SentimentManager.getStringCache();

        try {
            final String[] fields = tuple.getString(0).split(strings[5]);

            if (fields.length > 3) {

                final String documentContent = tuple.getString(1);

                if (stringCache != null && documentContent == null) {
                    return;
                }

                if (documentContent.isEmpty()) {
                    return;
                }

                if (stringCache != null && pipeline == null) {
                    return;
                }

                final Annotation annotation = pipeline.process(documentContent);

                final List<CoreMap> sentences = annotation.get(CoreAnnotations.SentencesAnnotation.class);

                final UpdateRequest update = new UpdateRequest();
                update.index(fields[1]);
                update.type(fields[3]);
                update.id(fields[0]);
                final XContentBuilder updateJSONBuilder = XContentFactory.jsonBuilder().startObject();
                updateJSONBuilder.field(strings[8], fields[0]);


                int sentimentScore = 0;
                long lengthTotal = 0;
                int i = 1;
                for (CoreMap sentence : sentences) {

                    final String sentiment = sentence.get(SentimentCoreAnnotations.SentimentClass.class);


                    updateJSONBuilder.field(strings[9] + fields[2] + "" + i, sentiment);
                    updateJSONBuilder.field(strings[10] + fields[2] + "" + i, sentence);

                    i++;

                    final Tree tree = sentence.get(SentimentCoreAnnotations.SentimentAnnotatedTree.class);
                    final int score = RNNCoreAnnotations.getPredictedClass(tree);
                    final double[] probabilities = new double[SentimentClass.values().length];
                    final SimpleMatrix predictions = RNNCoreAnnotations.getPredictions(tree);
                    if (stringCache == null) {
                        break;
                    }
                    for (int c = 0; c < SentimentClass.values().length; c++) {
                        probabilities[c] = predictions.get(c);
                    }

                    final String sentenceString = sentence.toString();


                    if (sentenceString.length() > 0) {
                        lengthTotal += sentenceString.length();
                        sentimentScore += score * sentenceString.length();
                    }

                    updateJSONBuilder.field(strings[2] + fields[2] + "" + (i - 1), score);
                }

                final double rawsentimentResult = sentimentScore / ((double) lengthTotal);


                updateJSONBuilder.field(strings[4] + fields[2], getSentimentOverAllScore(rawsentimentResult));
                updateJSONBuilder.field(strings[12] + fields[2], rawsentimentResult);
                updateJSONBuilder.endObject();
                updateJSONBuilder.close();
                update.doc(updateJSONBuilder);
                CollectionManager.getInstance().getBulkDataProcessor().getBulkProcessor().add(update);

            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

    }


    @Override
    public void cleanup() {

    }

    @Override
    public void declareOutputFields(OutputFieldsDeclarer outputfieldsdeclarer) {

    }

    @Override
    public Map<String, Object> getComponentConfiguration() {
        return null;
    }


    public String getSentimentOverAllScore(double score) {

        final String[] stringCache = SentimentManager.getStringCache();

        String sentiment = strings[7];

        if (stringCache != null) {
            if (score >= 2.5) {
                if (score <= 4) {
                    sentiment = strings[3];
                }
            } else if (score >= 1.5) {
                sentiment = strings[0];
            }
        }

        return sentiment;


    }

    private static final String[] strings;
    static {
        // Decodes the obfuscated string table.
        String[] decoded = new String[13];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0007';
        int position = -1;
        int key = 121;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int salt;
                switch (index % 7) {
                    case 0:
                        salt = 49;
                        break;
                    case 1:
                        salt = 239;
                        break;
                    case 2:
                        salt = 235;
                        break;
                    case 3:
                        salt = 5;
                        break;
                    case 4:
                        salt = 146;
                        break;
                    case 5:
                        salt = 184;
                        break;
                    default:
                        salt = 248;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ salt));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '.';
            position = -1;
            key = 226;
            secondPart = true;
        }

        strings = decoded;
    }
}
