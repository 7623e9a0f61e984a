package com.dalteria.ads.adverts;

import com.dalteria.index.SBLogger;

public class Advertisement {
    public static final String AD_TYPE_TEXT = "TEXT";
    public static final String AD_TYPE_GRAPHIC = "GRAPHIC";
    public static final String AD_CATEGORY_ACTIVE = "active";
    public static final String AD_CATEGORY_INACTIVE = "inactive";
    public static final String KEYWORDS_FIELD_TYPE_STRING = "STRING";
    public static final String KEYWORDS_FIELD_TYPE_URL = "URL";

    private long uid;
    private String title;
    private String type;
    private String status;
    private String url;
    private String keywordsFieldType;
    private String keywordsPhrase;
    private String enableKeywordsPhrase;
    private String keywords;
    private String keywordsUrl;
    private long startDate;
    private long expiryDate;
    private int expiryCount;
    private char priority;
    private String description;
    private String imageUrl;
    private String collections;
    private boolean useDates = true;
    private static boolean verbose;
    private static final String[] strings;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getKeywordsFieldType() {
        return keywordsFieldType;
    }

    public void setKeywordsFieldType(String keywordsFieldType) {
        this.keywordsFieldType = keywordsFieldType;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        boolean quiet = Advertisement.isQuiet();
        if (!quiet && keywords == null) {
            this.keywords = keywords;
            return;
        }
        if (keywords.length() > 500) {
            this.keywords = keywords.substring(0, 500);
            if (!quiet) return;
        }
        this.keywords = keywords;
    }

    public String getKeywordsUrl() {
        return keywordsUrl;
    }

    public void setKeywordsUrl(String keywordsUrl) {
        this.keywordsUrl = keywordsUrl;
    }

    public boolean isUseDates() {
        return useDates;
    }

    public void setUseDates(boolean useDates) {
        this.useDates = useDates;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(long expiryDate) {
        this.expiryDate = expiryDate;
    }

    public int getExpiryCount() {
        return expiryCount;
    }

    public void setExpiryCount(int expiryCount) {
        this.expiryCount = expiryCount;
    }

    public char getPriority() {
        return priority;
    }

    public void setPriority(char priority) {
        this.priority = priority;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        boolean verbose = Advertisement.isVerbose();
        if (verbose && description == null) {
            this.description = description;
            return;
        }
        if (description.length() > 255) {
            this.description = description.substring(0, 255);
            if (verbose) return;
        }
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getKeywordsPhrase() {
        return keywordsPhrase;
    }

    public void setKeywordsPhrase(String keywordsPhrase) {
        this.keywordsPhrase = keywordsPhrase;
    }

    public String getEnableKeywordsPhrase() {
        return enableKeywordsPhrase;
    }

    public void setEnableKeywordsPhrase(String enableKeywordsPhrase) {
        this.enableKeywordsPhrase = enableKeywordsPhrase;
    }

    public String getCollections() {
        return collections;
    }

    public void setCollections(String collections) {
        this.collections = collections;
    }

    @Override
    public String toString() {
        boolean quiet = Advertisement.isQuiet();
        String string = strings[12] + this.uid + strings[17] + this.title + '\'' + strings[2] + this.type + '\'' + strings[13] + this.status + '\'' + strings[3] + this.url + '\'' + strings[14] + this.keywordsFieldType + '\'' + strings[15] + this.keywordsPhrase + '\'' + strings[0] + this.enableKeywordsPhrase + '\'' + strings[4] + this.keywords + '\'' + strings[9] + this.keywordsUrl + '\'' + strings[11] + this.startDate + strings[7] + this.expiryDate + strings[16] + this.expiryCount + strings[10] + this.priority + strings[6] + this.description + '\'' + strings[5] + this.imageUrl + '\'' + strings[8] + this.collections + '\'' + strings[1] + this.useDates + '}';
        if (!SBLogger.isEnabled()) {
            Advertisement.setVerbose(!quiet);
        }
        return string;
    }

    public static void setVerbose(boolean verbose) {
        Advertisement.verbose = verbose;
    }

    public static boolean isVerbose() {
        return verbose;
    }

    public static boolean isQuiet() {
        return !Advertisement.isVerbose();
    }

    // Decodes the length-prefixed string table used by this class
    static {
        String[] decoded = new String[18];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        Advertisement.setVerbose(true);
        char segmentLength = '\u0018';
        int position = -1;
        int key = 91;
        boolean lastPart = false;
        while (true) {
            ++position;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            for (int charIndex = 0; charIndex < chars.length; ++charIndex) {
                int mask;
                switch (charIndex % 7) {
                    case 0:
                        mask = 192;
                        break;
                    case 1:
                        mask = 62;
                        break;
                    case 2:
                        mask = 80;
                        break;
                    case 3:
                        mask = 183;
                        break;
                    case 4:
                        mask = 180;
                        break;
                    case 5:
                        mask = 137;
                        break;
                    default:
                        mask = 215;
                        break;
                }
                chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += segmentLength;
            if (position < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            segmentLength = '\u000e';
            position = -1;
            key = 60;
            lastPart = true;
        }
        strings = decoded;
    }
}
