package com.dalteria.ads.adverts;

import com.dalteria.ApplicationException;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.FieldsEnum;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.http.CustomHTTPScanner;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.httpclient.URIException;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class SBApiManager {
    private static final Logger logger;
    private static final SBApiManager instance;
    private static final String indexName;
    private static final String defaultName;
    private Collection collection = null;
    private SBLogger sbLogger = LogManager.getLogger(strings[21]);
    private static final String[] strings;
    
    public static SBApiManager getInstance() {
        return instance;
    }

    private SBApiManager() {
        collection = CollectionManager.getInstance().getCollection(9999);
    }

    private String extractKeywords(String url,Collection col){
        Hashtable scannersConfig = new Hashtable<>();
        Properties xpath =  new Properties();
        xpath.setProperty(strings[17], strings[9]);
        boolean verbose=Advertisement.isVerbose();
        String result = "";
        scannersConfig.put(strings[15], xpath);
        Document xpathXml;
        Element keywordNode;

        CustomHTTPScanner customHttpScanner = new CustomHTTPScanner(col,  scannersConfig, col.getScannerSettings());
        String nodePath=strings[8];
        xpathXml = customHttpScanner.index(url);
        keywordNode = (Element) xpathXml.selectSingleNode(nodePath);
        if (verbose) {
            if (keywordNode != null) {
                result = keywordNode.getTextTrim().toLowerCase();
                return result;
            }
            nodePath = strings[10];
            keywordNode = (Element) xpathXml.selectSingleNode(nodePath);
        }
        String[] keywordsArray = keywordNode.getTextTrim().toLowerCase().split(" ");
        StringBuilder stringBuilder = new StringBuilder();
        for (String keyword : keywordsArray) {
            keyword = keyword.trim();
            if (!verbose) {
                return keyword;
            }
            if (keyword.length() > 0 && keyword.substring(keyword.length() - 1).equals("")) {
                stringBuilder.append(keyword +" ");
                continue;
            }
            stringBuilder.append(keyword +strings[18]);
        }
        result = stringBuilder.toString();
        return result;
    }

    private String separateCharacters(String keywords) {
        return keywords.replaceAll("", " ");
    }

    public void indexAdvertisement(Advertisement advertisement) throws ApplicationException {
        boolean quiet = Advertisement.isQuiet();
        try {
            XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
            jsonBuilder.startObject();
            jsonBuilder.field(FieldsEnum.UID.toString(), advertisement.getUid());
            jsonBuilder.field(FieldsEnum.OLD_UID.toString(), advertisement.getUrl());
            jsonBuilder.field(FieldsEnum.URL.toString(), advertisement.getUrl());
            jsonBuilder.field(FieldsEnum.COL.toString(), strings[16]);
            jsonBuilder.field(FieldsEnum.COLNAME.toString(), strings[6]);
            jsonBuilder.field(FieldsEnum.TITLE.toString(), advertisement.getTitle());
            jsonBuilder.field(FieldsEnum.ALPHA.toString(), advertisement.getTitle());
            jsonBuilder.field(FieldsEnum.DESCRIPTION.toString(), advertisement.getDescription());
            DateTime startDate = new DateTime(advertisement.getStartDate()).withZone(DateTimeZone.forID(strings[19]));
            DateTime expiryDate = new DateTime(advertisement.getExpiryDate()).withZone(DateTimeZone.forID(strings[19]));
            jsonBuilder.field(strings[7], (advertisement.isUseDates() ? strings[2] : strings[0]));
            jsonBuilder.field(strings[22], startDate.toString());
            jsonBuilder.field(strings[12], expiryDate.toString());
            jsonBuilder.field(strings[1], advertisement.getCollections());
            boolean checkType = advertisement.getType().equals(strings[4]);
            boolean limitOption;
            if(quiet){
                limitOption = checkType;
            } else {
                if(checkType)
                    jsonBuilder.field(strings[3], String.valueOf(advertisement.getImageUrl()));

                jsonBuilder.field(strings[11], String.valueOf(advertisement.getPriority()));
                limitOption = advertisement.getKeywordsFieldType().equals(strings[13]);
            }

            String phraseEnabledValue = strings[2];
            String keywordsPhrase = null;
            boolean keywordsWritten = false;

            if(limitOption){
                keywordsPhrase = advertisement.getEnableKeywordsPhrase();
                boolean phraseEnabled;
                if (quiet) {
                    phraseEnabled = keywordsPhrase.equalsIgnoreCase(phraseEnabledValue);
                } else {
                    phraseEnabled = keywordsPhrase != null && advertisement.getEnableKeywordsPhrase().equalsIgnoreCase(phraseEnabledValue);
                }
                if (phraseEnabled) {
                    jsonBuilder.field(FieldsEnum.KEYWORDS.toString(), "");
                    jsonBuilder.field(FieldsEnum.KEYWORDS_PHRASE.toString(), advertisement.getKeywords().toLowerCase());
                    jsonBuilder.field(FieldsEnum.CONTENT.toString(), "");
                }
                if (!phraseEnabled || quiet) {
                    jsonBuilder.field(FieldsEnum.KEYWORDS.toString(), advertisement.getKeywords().toLowerCase());
                    jsonBuilder.field(FieldsEnum.KEYWORDS_PHRASE.toString(), "");
                    jsonBuilder.field(FieldsEnum.CONTENT.toString(), this.separateCharacters(advertisement.getKeywords().toLowerCase()));
                }
                keywordsWritten = !quiet;
            }

            if (!keywordsWritten) {
                String keywordsUrl = advertisement.getKeywordsUrl();
                String result = this.extractKeywords(keywordsUrl, collection);
                if (!quiet && advertisement.getEnableKeywordsPhrase() != null && advertisement.getEnableKeywordsPhrase().equalsIgnoreCase(phraseEnabledValue)) {
                    jsonBuilder.field(FieldsEnum.KEYWORDS.toString(), "");
                    jsonBuilder.field(FieldsEnum.KEYWORDS_PHRASE.toString(), result);
                    jsonBuilder.field(FieldsEnum.CONTENT.toString(), "");
                } else {
                    if (!quiet) {
                        jsonBuilder.field(FieldsEnum.KEYWORDS.toString(), result);
                        jsonBuilder.field(FieldsEnum.KEYWORDS_PHRASE.toString(), "");
                    }
                    jsonBuilder.field(FieldsEnum.CONTENT.toString(), result);
                }
            }

            jsonBuilder.endObject();
            jsonBuilder.close();
            String documentHashId = DigestUtils.md5Hex(advertisement.getKeywords());
            this.collection.addDocument(jsonBuilder, Long.toString(advertisement.getUid()), documentHashId);
        }
        catch (IOException | CollectionException e) {
            this.sbLogger.errorWithClassInfo("", e, false, SBApiManager.class);
            throw new ApplicationException("Advertisement " + advertisement.getUid() + " not indexed", e.getMessage());
        }
    }

    public void removeAdvertisement(String uid) throws ApplicationException {
        SBApiManager.logger.debug(strings[14]+uid);
        try {
            this.collection.deleteDocumentByUID(uid);
        }
        catch (URIException e) {
            this.sbLogger.errorWithClassInfo("", e, false, SBApiManager.class);
        }
    }

    // Decodes the string table: two encoded blocks of length-prefixed chunks, each XOR-masked.
    static {
        final String[] decoded = new String[23];
        int count = 0;
        String blob = "";
        int blobLength = "".length();
        char chunkLength = '\u0005';
        int key = 207;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; ++i) {
                int mask;
                switch (i % 7) {
                    case 0: {
                        mask = 86;
                        break;
                    }
                    case 1: {
                        mask = 152;
                        break;
                    }
                    case 2: {
                        mask = 76;
                        break;
                    }
                    case 3: {
                        mask = 86;
                        break;
                    }
                    case 4: {
                        mask = 222;
                        break;
                    }
                    case 5: {
                        mask = 37;
                        break;
                    }
                    default: {
                        mask = 15;
                        break;
                    }
                }
                chars[i] = (char)(chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < blobLength) {
                chunkLength = blob.charAt(pos);
                continue;
            }
            if (key == 47) {
                break;
            }
            blob = "";
            blobLength = "".length();
            chunkLength = '\u0006';
            key = 47;
            pos = -1;
        }
        strings = decoded;
        defaultName = strings[5];
        indexName = strings[20];
        logger = Logger.getLogger(SBApiManager.class);
        instance = new SBApiManager();
    }
}
