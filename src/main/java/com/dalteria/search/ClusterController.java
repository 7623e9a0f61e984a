package com.dalteria.search;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.carrot2.clustering.lingo.LingoClusteringAlgorithm;
import org.carrot2.core.Controller;
import org.carrot2.core.ControllerFactory;
import org.carrot2.core.IDocumentSource;
import org.carrot2.core.ProcessingResult;
import org.carrot2.core.attribute.CommonAttributesDescriptor;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public final class ClusterController {
    private static final String[] STRINGS;
    private static SBLogger log;
    static final Controller controller;

    public static void cluster(Document document, OutputStream outputStream) {
        List nodes = DocumentHelper.createXPath(STRINGS[2]).selectNodes(document);
        List<org.carrot2.core.Document> documents = Lists.newArrayList();
        int count = 0;
        for (Element element : (List<Element>) nodes) {
            // the first node only yields an empty placeholder document
            if (count == 0) {
                documents.add(new org.carrot2.core.Document("", "", ""));
                ++count;
                continue;
            }
            org.carrot2.core.Document clusterDocument = null;
            String title = element.element(STRINGS[4]).getTextTrim();
            String url = element.element(STRINGS[3]).getTextTrim();
            Element summaryElement = null;
            String summary = "";
            summaryElement = element.element(STRINGS[0]);
            if (summaryElement != null && !summaryElement.getTextTrim().isEmpty()) {
                summary = element.element(STRINGS[0]).getTextTrim();
            }
            clusterDocument = new org.carrot2.core.Document(title, summary, url);
            documents.add(clusterDocument);
        }
        Map<String, Object> map = Maps.newHashMap();
        // drop the placeholder when other documents follow it
        if (documents.size() > 1) {
            documents.remove(0);
        }
        CommonAttributesDescriptor.attributeBuilder(map).documents(documents);
        map.put(STRINGS[1], documents.size());
        ProcessingResult processingResult = controller.process(map, new Class[]{LingoClusteringAlgorithm.class});
        try {
            processingResult.serialize(outputStream);
        }
        catch (Exception exception) {
            log.error(exception.toString(), exception);
        }
    }

    // decodes the packed string table
    static {
        String[] decoded = new String[6];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0007';
        int offset = -1;
        outer: while (true) {
            int seed = 163;
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int phase = -1;
            while (true) {
                int currentPhase = phase;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int currentSeed = seed;
                int pos = 0;
                while (true) {
                    if (charCount <= pos) {
                        String value = new String(chars).intern();
                        switch (currentPhase) {
                            case 0:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    break;
                                }
                                STRINGS = decoded;
                                log = LogManager.getLogger(STRINGS[5]);
                                controller = ControllerFactory.createCachingPooling(new Class[]{IDocumentSource.class});
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = "".length();
                                chunkLength = '\u0005';
                                offset = -1;
                                break;
                        }
                        seed = 227;
                        offset++;
                        chunk = packed.substring(offset, offset + chunkLength);
                        phase = 0;
                        break;
                    }
                    char current = chars[pos];
                    int mask;
                    switch (pos % 7) {
                        case 0:
                            mask = 52;
                            break;
                        case 1:
                            mask = 45;
                            break;
                        case 2:
                            mask = 152;
                            break;
                        case 3:
                            mask = 45;
                            break;
                        case 4:
                            mask = 193;
                            break;
                        case 5:
                            mask = 130;
                            break;
                        default:
                            mask = 97;
                            break;
                    }
                    chars[pos] = (char) (current ^ (currentSeed ^ mask));
                    pos++;
                }
            }
        }
    }
}
