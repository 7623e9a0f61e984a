package com.dalteria.index.percolate;

import java.util.HashMap;

/** Alert message to be send over email */
public class EmailMessage {
    private String title;
    private String url;
    private String col;
    private String uid;
    private String colname;
    private  String description;

    /**
     * Gets the title of the email message
     * @return returns title of the email message
     */
    public String getTitle() {
        return title;
    }

    /**
     * Set the title of the email message
     * @param title Title of the email message
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * gets the unique id of the document
     * @return id of the document
     */
    public String getUid() {
        return uid;
    }

    /**
     * Set the internal UID for the message
     * @param uid id of the document
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Gets the url of the document
     * @return url url of the document
     */
    public String getUrl() {
        return url;
    }

    /**
     * Set the url of the document
     * @param url url of the document
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * gets the collection id of the document
     * @return collection id of the document
     */
    public String getCol() {
        return col;
    }


    /**
     * Set the collection id of the document
     * @param col collection id of the document
     */
    public void setCol(String col) {
        this.col = col;
    }

    /**
     * gets the collection name of the document
     * @return collection name of the document
     */
    public String getColname() {
        return colname;
    }


    /**
     * Set the collection name of the document
     * @param colname collection name of the document
     */
    public void setColname(String colname) {
        this.colname = colname;
    }

    /** gets the description of the document */
    public String getDescription() {
        return description;
    }


    /** Set the description of the document */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Generates the email message in the format required
     * @param config settings used to build the document link
     * @return email message string in the required format
     */
    public String getemailmessage(HashMap<String, String> config) {
        String[] flags = Percolator.getFlags();
        return (new StringBuilder(strings[6]).append(resolveLink(config)).append(
                strings[1]).append(
                (flags != null ? (getTitle() != null ? (getTitle().trim().equals("") ? getUrl() : getTitle().trim()) : getUrl()) : getTitle())).append(
                strings[4]).append(
                getDescription().replaceAll(strings[16]," ")
                        .replaceAll(strings[9]," "))
                .append(strings[14]).toString());
    }


    private String resolveLink(HashMap<String, String> config) {
        String[] flags = Percolator.getFlags();
        String link = getUrl();
        boolean matches = url.startsWith(strings[8]);
        if (flags != null) {
            if (matches) {
                return config.get(strings[5])+strings[10]+config.get(strings[0])+strings[15]+col+strings[2]+uid;
            }
            if (uid.startsWith(strings[12])) {
                return config.get(strings[5])+strings[10]+config.get(strings[0])+strings[11]+getUrl()+strings[13]+col;
            }
            matches = url.startsWith(strings[3]);
        }
        if (matches) {
            link = config.get(strings[5])+strings[10]+config.get(strings[0])+strings[7]+uid+strings[13]+col;
        }
        return link;
    }

    
    private static final String[] strings;

    static {
        String[] decrypted = new String[17];
        int count = 0;
        String str = "";
        int strLen = str.length();
        int blockSize = 19;
        int i = -1;
        int key = 212;
        boolean lastPart = false;
        for(;;) {
            i++;
            char[] chars = str.substring(i, i + blockSize).toCharArray();
            for(int n = 0; n < chars.length; n++) {
                int mask;
                switch (n % 7) {
                    case 0:
                        mask = 138;
                        break;
                    case 1:
                        mask = 196;
                        break;
                    case 2:
                        mask = 254;
                        break;
                    case 3:
                        mask = 16;
                        break;
                    case 4:
                        mask = 128;
                        break;
                    case 5:
                        mask = 196;
                        break;
                    default:
                        mask = 63;
                        break;
                }
                chars[n] = (char) (chars[n] ^ (key ^ mask));
            }
            decrypted[count++] = new String(chars).intern();
            if ((i += blockSize) < strLen) {
                blockSize = str.charAt(i);
                continue;
            }
            if (lastPart) break;
            str = "";
            strLen = str.length();
            blockSize = 34;
            i = -1;
            key = 229;
            lastPart = true;
        }
        strings = decrypted;
    }
}
