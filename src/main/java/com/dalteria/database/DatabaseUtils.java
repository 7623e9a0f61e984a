package com.dalteria.database;

import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.Properties;

public class DatabaseUtils {

    private static String marker;
    
//Get Database Connection String from the properties
public static String getConnectionString(Properties dbprops) {
    String dbhost = dbprops.getProperty(strings[12]);
    String dbport = dbprops.getProperty(strings[1]);
    String drv = dbprops.getProperty(strings[14]);
    String dbPrefix = dbprops.getProperty(strings[22]);
    String connectionString = dbprops.getProperty(strings[20]);
    String prop_url=connectionString;
    connectionString = strings[5]+dbhost+""+dbport+""+dbPrefix;
    boolean isFirstDriver = drv.equals(strings[4]);
    if (marker != null) {
        if (isFirstDriver) {
            connectionString = strings[6]+dbhost+""+dbport+""+dbPrefix;
        } else if (drv.equals(strings[0])) {
            connectionString = strings[3]+dbhost+""+dbport+strings[11]+dbPrefix+"";
        } else if (drv.equals(strings[23])) {
            connectionString = strings[17]+dbhost+""+dbport+""+dbPrefix;
        } else if (drv.equals(strings[10])) {
            connectionString = strings[19]+dbhost+""+dbport+""+dbPrefix;
        } else if (!prop_url.isEmpty()) {
            connectionString = prop_url;
        }
    } else if (!isFirstDriver) {
        // Without a marker only the first driver keeps the built string
        connectionString = prop_url;
    }
    if(SBLogger.isDisabled()){
        setMarker(strings[8]);
    }
    return connectionString;
}


    public static String getSQL(ArrayList mappedUrls) {
        String sql = mappedUrls.get(0).toString();
        sql = (marker != null && sql.endsWith(""))? sql.substring(0, sql.length() - 1) : sql;
        return sql;
    }
    
    public static String getSQLWithLimit(String sql, String drv, int offset, int limit, String primaryKey, int majorVersion) {
        if (marker != null) {
            if (drv.equalsIgnoreCase(strings[18]) || drv.equalsIgnoreCase(strings[10])) {
                return sql + strings[16] + limit + strings[7] + offset;
            }
        }
        boolean isLastDriver = drv.equalsIgnoreCase(strings[23]);
        if (marker != null && isLastDriver) {
            if (majorVersion < 12) {
                return strings[9] + sql + strings[15] + offset + strings[21] + (offset + limit);
            }
            return sql + strings[7] + offset + strings[2] + limit + strings[13];
        }
        return sql;
    }

    public static void setMarker(String marker) {
        DatabaseUtils.marker = marker;
    }

    public static String getMarker() {
        return marker;
    }
    private static final String[] strings ;
    static {
        String[] decoded = new String[24];
        int count = 0;
        setMarker("");
        count = decodeBlob(decoded, count, "", '\r', 88);
        count = decodeBlob(decoded, count, "", '\u0007', 13);
        strings = decoded;
    }

    // Splits a blob of length-prefixed chunks and XOR-decodes each chunk into target
    private static int decodeBlob(String[] target, int index, String blob, char firstLength, int key) {
        int length = blob.length();
        int chunkLength = firstLength;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ (key ^ keyFor(j)));
            }
            target[index++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= length) {
                return index;
            }
            chunkLength = blob.charAt(pos);
        }
    }

    private static int keyFor(int position) {
        switch (position % 7) {
            case 0:
                return 181;
            case 1:
                return 130;
            case 2:
                return 100;
            case 3:
                return 240;
            case 4:
                return 50;
            case 5:
                return 222;
            default:
                return 144;
        }
    }
}
