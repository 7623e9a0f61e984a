package com.dalteria.deeplearning.nlp.tsne;

import com.dalteria.index.SBLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.datavec.api.util.ClassPathResource;
import org.deeplearning4j.berkeley.Pair;
import org.deeplearning4j.models.embeddings.inmemory.InMemoryLookupTable;
import org.deeplearning4j.models.embeddings.loader.WordVectorSerializer;
import org.deeplearning4j.models.word2vec.wordstore.VocabCache;
import org.deeplearning4j.plot.BarnesHutTsne;
import org.nd4j.linalg.api.buffer.DataBuffer;
import org.nd4j.linalg.api.ndarray.INDArray;
import org.nd4j.linalg.factory.Nd4j;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TSNEStandardExample {

    private static Logger logger;
    private static SBLogger[] loggers;
    private static final String[] messages;
    public static void setLoggers(final SBLogger[] loggers) {
        TSNEStandardExample.loggers = loggers;
    }
    public static SBLogger[] getLoggers() {
        return loggers;
    }

    public static void main(String[] args) throws Exception {
        int iterations = 100;
        Nd4j.factory().setDType(DataBuffer.Type.DOUBLE);
        List<String> cacheList = new ArrayList<>(); //cacheList is a dynamic array of strings used for labels
        //STEP 1: Initialize

        logger.info(messages[0]);
         File f = new ClassPathResource(messages[2]).getFile(); //f is the vector file (.txt)
        Pair<InMemoryLookupTable,VocabCache> vectors = WordVectorSerializer.loadTxt(f);
        VocabCache cache = vectors.getSecond();
        INDArray weights = vectors.getFirst().getSyn0();        //weights, wordvectors in doubles

        for(int i=0; i<cache.numWords(); i++) //seting cacheList from cache
            cacheList.add(cache.wordAtIndex(i));

        //STEP 2: Turn text input into a list of words
        logger.info(messages[3]);


        //STEP 3: Build Model
        BarnesHutTsne tsne = new BarnesHutTsne.Builder()
                .setMaxIter(iterations)
                .theta(0.5)
                .normalize(false)
                .learningRate(500)
                .useAdaGrad(false)
                .build();

        //STEP 4: Establish the tsne values and save them to a file
        logger.info(messages[1]);
        String outputName = messages[4];
        new File(outputName).getParentFile().mkdirs();

        tsne.plot(weights,2,cacheList,outputName);
    }
    static
    {
        // decodes the packed message table
        String[] decoded = new String[5];
        int count = 0;
        String str = "";
        int n = ""
                .length();
        char length = '\u0019';
        setLoggers(null);
        int p = -1;
        outer:
        while (true) {
            int key = 67;
            p++;
            String segment = str.substring(p, p + length);
            int phase = -1;
            while (true) {
                char[] array = segment.toCharArray();
                for (int j = 0; j < array.length; ++j) {
                    final char c = array[j];
                    int mask;
                    switch (j % 7) {
                        case 0: {
                            mask = 125;
                            break;
                        }
                        case 1: {
                            mask = 113;
                            break;
                        }
                        case 2: {
                            mask = 222;
                            break;
                        }
                        case 3: {
                            mask = 195;
                            break;
                        }
                        case 4: {
                            mask = 249;
                            break;
                        }
                        case 5: {
                            mask = 255;
                            break;
                        }
                        default: {
                            mask = 149;
                            break;
                        }
                    }
                    array[j] = (char)(c ^ (key ^ mask));
                }
                String s = new String(array).intern();
                switch (phase) {
                    case 0: {
                        decoded[count++] = s;
                        if ((p += length) < n) {
                            length = str.charAt(p);
                            break;
                        }
                        messages = decoded;
                        logger = LoggerFactory.getLogger(TSNEStandardExample.class);
                        break outer;
                    }
                    default: {
                        decoded[count++] = s;
                        if ((p += length) < n) {
                            length = str.charAt(p);
                            continue outer;
                        }
                        str = "";
                        n = ""
                                .length();
                        length = '\u000f';
                        p = -1;
                        break;
                    }
                }
                key = 37;
                p++;
                segment = str.substring(p, p + length);
                phase = 0;
            }
        }
    }
}
