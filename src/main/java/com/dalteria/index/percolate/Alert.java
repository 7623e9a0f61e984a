package com.dalteria.index.percolate;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.elasticsearch.client.Client;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

/** Used to create alert definition */
public class Alert {

    private String keyword;
    private String title;
    private String type;
    private int size = 10;
    private String defaultMode = strings[21];
    private Date date;
    private SBLogger logger = LogManager.getLogger(strings[1]);
    String sender = "";
    String recipient = "";
    String subject = "";
    String category = "";
    String source = "";
    String note = "";

    /**
     * The Alert constructor
     * @param keyword    Keyword that to alert on
     * @param title      Title of the saved alert
     * @param type       Determines when the alert to be send.
     *                   An empty or unknown value falls back to the default mode.
     * @param date       The date when the alert created
     * @param size       Optional size of the alert; 10 when not given
     */
    public Alert(String keyword, String title, String type, Date date, Integer... size) {
        // a null guard from Percolator switches to the alternative paths below
        String[] flags = Percolator.getFlags();
        this.keyword = keyword.trim();
        this.title = title.trim();
        boolean empty = type.trim().equals("");
        if (flags != null) {
            this.type = empty?defaultMode:(isValidType(type.trim())?type.trim():defaultMode);
        } else {
            this.type = empty?type.trim():defaultMode;
        }
        this.size = flags != null?(size.length>0?size[0]:10):size.length;
        this.date = date;
        if(flags == null)SBLogger.setDisabled(!SBLogger.isDisabled());
    }

    /**
     * Returns Alert object to String
     * @return Returns keyword, title, type and size of the Alert object
     */
    @Override
    public String toString() {
        return new StringBuilder(strings[11]).append(keyword).append(strings[12]).append(title).append(strings[4]).append(type).append(strings[8]).append(size).append("").toString();
    }

    private boolean isValidType(String type) {
        String[] flags = Percolator.getFlags();
        if (flags == null) {
            return type.equals(strings[17]);
        }
        return (type.equals(strings[17])||(type.equals(strings[20])||(type.equals(strings[19])||(type.equals(strings[21])))));
    }

    /** add the alert data to index; returns the id the index gave it */
    public String addalerttoindex() {
        try {
            Client client = CollectionManager.getInstance().getClient();
            XContentBuilder builder = null;
            builder = XContentFactory.jsonBuilder().startObject();
            builder.field(strings[0], keyword);
            builder.field(strings[15], title);
            builder.field(strings[14], type);
            builder.field(strings[3], size);
            builder.field(strings[7], new SimpleDateFormat(strings[16]).format(date));
            builder.field(strings[6], recipient);
            builder.field(strings[5], sender);
            builder.field(strings[10], source);
            builder.field(strings[22], category);
            builder.field(strings[9], subject);
            builder.field(strings[13], note);
            builder.endObject();
            return client.prepareIndex(strings[18], strings[2]).setSource(builder).execute().actionGet().getId();
        } catch (IOException ex) {
            logger.errorWithClassInfo("",ex, false, Alert.class);
            return null;
        }
    }

    private static final String[] strings;

    static {
        String[] decrypted = new String[23];
        int count = 0;
        String str = "";
        int strLen = str.length();
        int blockSize = 19;
        int i = -1;
        int key = 156;
        boolean lastPart = false;
        for(;;) {
            i++;
            char[] chars = str.substring(i, i + blockSize).toCharArray();
            for(int n = 0; n < chars.length; n++) {
                int mask;
                switch (n % 7) {
                    case 0:
                        mask = 43;
                        break;
                    case 1:
                        mask = 223;
                        break;
                    case 2:
                        mask = 63;
                        break;
                    case 3:
                        mask = 109;
                        break;
                    case 4:
                        mask = 196;
                        break;
                    case 5:
                        mask = 6;
                        break;
                    default:
                        mask = 209;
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
            blockSize = 6;
            i = -1;
            key = 102;
            lastPart = true;
        }
        strings = decrypted;
    }
}
