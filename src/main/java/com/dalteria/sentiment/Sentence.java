/*
 * Holds one analysed sentence: its text, its predicted SentimentClass and a per-class probability
 * map built from a double array, where index i maps to SentimentClass.values()[i].
 */
package com.dalteria.sentiment;

import com.dalteria.index.SBLogger;

import java.util.EnumMap;

public class Sentence {
    private String sentence;
    private SentimentClass sentiment;
    private EnumMap<SentimentClass, Double> probabilities;

    public Sentence(final double[] probabilities, final String sentence, final SentimentClass sentiment) {
        this.sentence = sentence;

        final String[] stringCache = SentimentManager.getStringCache();

        this.sentiment = sentiment;
        this.probabilities = new EnumMap<>(SentimentClass.class);

        int i = 0;

        // An array longer than SentimentClass.values() throws, and if the shared string cache is
        // null only index 0 is stored.
        while (i < probabilities.length){
            this.probabilities.put(SentimentClass.values()[i], probabilities[i]);

            i++;

            if(stringCache == null){
                break;
            }
        }

        if (SBLogger.isDisabled()) {
            SentimentManager.setStringCache(new String[2]);
        }
    }

    public String getSentence() {
        return sentence;
    }

    /**
     * Returns the live map, so changes a caller makes show up in this Sentence.
     */
    public EnumMap<SentimentClass, Double> getSentimentProbabilities() {
        return probabilities;
    }

    public SentimentClass getSentiment() {
        return sentiment;
    }
}
