package com.dalteria.sentiment;

/**
 * The sentiment classes of the sentiment model, in the order of the class
 * indexes the model predicts (0 = very negative ... 4 = very positive)
 */
public enum SentimentClass {
    /**
     * The order must match the class indexes of the model; reordering changes what each index
     * means.
     */
    VERY_NEGATIVE, NEGATIVE, NEUTRAL, POSITIVE, VERY_POSITIVE
}
