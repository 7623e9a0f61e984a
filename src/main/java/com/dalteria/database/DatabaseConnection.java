package com.dalteria.database;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import org.yaml.snakeyaml.Yaml;

public class DatabaseConnection {

    private Collection collection=null;
    protected SBLogger iLogger = null;
    String configPath;
    private Map<String,String> settings=null;
    private static final String[] strings;

    // Decodes the string table: each segment is a series of chunks, each chunk prefixed
    // by its length character and XOR-ed with the segment key and a rotating table.
    static {
        String[] decoded = new String[169];
        int index = 0;
        String[] segments = {"", ""};
        char[] firstLengths = {'&', '\u000f'};
        int[] keys = {118, 90};
        int[] xorTable = {129, 81, 64, 103, 7, 59, 139};
        for (int segment = 0; segment < segments.length; segment++) {
            String encoded = segments[segment];
            int position = 0;
            int chunkLength = firstLengths[segment];
            while (true) {
                char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    chars[j] = (char) (chars[j] ^ (keys[segment] ^ xorTable[j % 7]));
                }
                decoded[index++] = new String(chars).intern();
                position += chunkLength;
                if (position >= encoded.length()) {
                    break;
                }
                chunkLength = encoded.charAt(position);
                position++;
            }
        }
        strings = decoded;
    }

    public DatabaseConnection(Collection collection){
        iLogger=LogManager.getLogger(strings[12]);
        configPath=CollectionManager.getRealBasePath()+ File.separator+strings[109]+ File.separator+strings[153];
        settings=null;
        this.collection=collection;
        if (new File(configPath).exists()) {
            try {
                FileInputStream inputStream = new FileInputStream(new File(configPath));
                Yaml yaml = new Yaml();
                settings=(Map<String, String>) yaml.load(inputStream);
            } catch (FileNotFoundException e) {
                iLogger.error(strings[128], e);
            }
        }
    }
    public Connection getJDBCConnection() {
        Connection connection = null;
        try {
            Properties prop = collection.getScannerSettings();
            String driverType = prop.getProperty(strings[64]);
            String driverClassName = prop.getProperty(strings[49]);
            if(!(driverClassName == null || driverClassName.isEmpty())) {
                Class.forName(getDatabaseClassName(driverType));
                String jdbcUrl = driverClassName;
                if (!(resolveServerAddress(driverType).isEmpty())) {
                    jdbcUrl = driverClassName + strings[15] + resolveServerAddress(driverType) + "";
                }
                iLogger.info(strings[65] + jdbcUrl);
                return DriverManager.getConnection(jdbcUrl);
            }
            String dbClassName = getDatabaseClassName(driverType);
            String username = prop.getProperty(strings[83]);
            String password = prop.getProperty(strings[41]);
            String connectionUrl = DatabaseUtils.getConnectionString(prop);
            Class.forName(dbClassName);
            connection = DriverManager.getConnection(connectionUrl, username, password);
        } catch (ClassNotFoundException e) {
            iLogger.error(strings[8]
                    + e.getMessage());
        } catch (SQLException e) {
            iLogger.error(strings[120]
                    + e.getMessage());
        }
        return connection;
    }

    private String resolveServerAddress(String driverType) {
        String serverAddress = "";
        if (settings == null) {
            return serverAddress;
        }
        if (driverType.equalsIgnoreCase(strings[52])) {
            serverAddress = settings.get(strings[155]);
        } else if (driverType.equalsIgnoreCase(strings[165])) {
            serverAddress = settings.get(strings[147]);
        } else if (driverType.equalsIgnoreCase(strings[102])) {
            serverAddress = settings.get(strings[94]);
        } else if (driverType.equalsIgnoreCase(strings[167])) {
            serverAddress = settings.get(strings[123]);
        } else if (driverType.equalsIgnoreCase(strings[60])) {
            serverAddress = settings.get(strings[104]);
        } else if (driverType.equalsIgnoreCase(strings[168])) {
            serverAddress = settings.get(strings[42]);
        } else if (driverType.equalsIgnoreCase(strings[159])) {
            serverAddress = settings.get(strings[141]);
        } else if (driverType.equalsIgnoreCase(strings[148])) {
            serverAddress = settings.get(strings[122]);
        } else if (driverType.equalsIgnoreCase(strings[26])) {
            serverAddress = settings.get(strings[76]);
        } else if (driverType.equalsIgnoreCase(strings[7])) {
            serverAddress = settings.get(strings[77]);
        } else if (driverType.equalsIgnoreCase(strings[139])) {
            serverAddress = settings.get(strings[149]);
        } else if (driverType.equalsIgnoreCase(strings[46])) {
            serverAddress = settings.get(strings[1]);
        } else if (driverType.equalsIgnoreCase(strings[164])) {
            serverAddress = settings.get(strings[140]);
        } else if (driverType.equalsIgnoreCase(strings[17])) {
            serverAddress = settings.get(strings[121]);
        } else if (driverType.equalsIgnoreCase(strings[79])) {
            serverAddress = settings.get(strings[67]);
        } else if (driverType.equalsIgnoreCase(strings[52])) {
            serverAddress = settings.get(strings[155]);
        } else if (driverType.equalsIgnoreCase(strings[75])) {
            serverAddress = settings.get(strings[88]);
        } else if (driverType.equalsIgnoreCase(strings[165])) {
            serverAddress = settings.get(strings[147]);
        } else if (driverType.equalsIgnoreCase(strings[142])) {
            serverAddress = settings.get(strings[66]);
        } else if (driverType.equalsIgnoreCase(strings[53])) {
            serverAddress = settings.get(strings[48]);
        } else if (driverType.equalsIgnoreCase(strings[80])) {
            serverAddress = settings.get(strings[89]);
        } else if (driverType.equalsIgnoreCase(strings[103])) {
            serverAddress = settings.get(strings[129]);
        } else if (driverType.equalsIgnoreCase(strings[156])) {
            serverAddress = settings.get(strings[84]);
        } else if (driverType.equalsIgnoreCase(strings[126])) {
            serverAddress = settings.get(strings[13]);
        } else if (driverType.equalsIgnoreCase(strings[137])) {
            serverAddress = settings.get(strings[36]);
        } else if (driverType.equalsIgnoreCase(strings[34])) {
            serverAddress = settings.get(strings[22]);
        } else if (driverType.equalsIgnoreCase(strings[114])) {
            serverAddress = settings.get(strings[108]);
        } else if (driverType.equalsIgnoreCase(strings[19])) {
            serverAddress = settings.get(strings[68]);
        } else if (driverType.equalsIgnoreCase(strings[110])) {
            serverAddress = settings.get(strings[31]);
        } else if (driverType.equalsIgnoreCase(strings[37])) {
            serverAddress = settings.get(strings[132]);
        } else if (driverType.equalsIgnoreCase(strings[135])) {
            serverAddress = settings.get(strings[78]);
        } else if (driverType.equalsIgnoreCase(strings[21])) {
            serverAddress = settings.get(strings[105]);
        } else if (driverType.equalsIgnoreCase(strings[27])) {
            serverAddress = settings.get(strings[39]);
        } else if (driverType.equalsIgnoreCase(strings[73])) {
            serverAddress = settings.get(strings[56]);
        } else if (driverType.equalsIgnoreCase(strings[32])) {
            serverAddress = settings.get(strings[116]);
        } else if (driverType.equalsIgnoreCase(strings[102])) {
            serverAddress = settings.get(strings[94]);
        } else if (driverType.equalsIgnoreCase(strings[50])) {
            serverAddress = settings.get(strings[51]);
        } else if (driverType.equalsIgnoreCase(strings[97])) {
            serverAddress = settings.get(strings[100]);
        } else if (driverType.equalsIgnoreCase(strings[62])) {
            serverAddress = settings.get(strings[133]);
        } else if (driverType.equalsIgnoreCase(strings[11])) {
            serverAddress = settings.get(strings[55]);
        } else if (driverType.equalsIgnoreCase(strings[57])) {
            serverAddress = settings.get(strings[163]);
        } else if (driverType.equalsIgnoreCase(strings[101])) {
            serverAddress = settings.get(strings[95]);
        } else if (driverType.equalsIgnoreCase(strings[107])) {
            serverAddress = settings.get(strings[166]);
        } else if (driverType.equalsIgnoreCase(strings[74])) {
            serverAddress = settings.get(strings[29]);
        } else if (driverType.equalsIgnoreCase(strings[58])) {
            serverAddress = settings.get(strings[38]);
        } else if (driverType.equalsIgnoreCase(strings[145])) {
            serverAddress = settings.get(strings[127]);
        }
        // a settings file without this type's key adds no address
        return serverAddress == null ? "" : serverAddress;
    }

    public static String getDatabaseClassName(String driver) {
        String className = strings[152];
        if (driver != null && !driver.isEmpty()) {
            if (driver.equalsIgnoreCase(strings[24])) {
                className = strings[14];
            } else if (driver.equalsIgnoreCase(strings[61])) {
                className = strings[20];
            } else if (driver.equalsIgnoreCase(strings[125])) {
                className = strings[162];
            } else if (driver.equalsIgnoreCase(strings[19])) {
                className = strings[152];
            } else if (driver.equalsIgnoreCase(strings[102])) {
                className = strings[10];
            } else if (driver.equalsIgnoreCase(strings[52])) {
                className = strings[72];
            } else if (driver.equalsIgnoreCase(strings[165])) {
                className = strings[6];
            } else if (driver.equalsIgnoreCase(strings[99])) {
                className = strings[28];
            } else if (driver.equalsIgnoreCase(strings[167])) {
                className = strings[124];
            } else if (driver.equalsIgnoreCase(strings[60])) {
                className = strings[150];
            } else if (driver.equalsIgnoreCase(strings[168])) {
                className = strings[86];
            } else if (driver.equalsIgnoreCase(strings[159])) {
                className = strings[25];
            } else if (driver.equalsIgnoreCase(strings[148])) {
                className = strings[0];
            } else if (driver.equalsIgnoreCase(strings[26])) {
                className = strings[154];
            } else if (driver.equalsIgnoreCase(strings[7])) {
                className = strings[18];
            } else if (driver.equalsIgnoreCase(strings[139])) {
                className = strings[44];
            } else if (driver.equalsIgnoreCase(strings[46])) {
                className = strings[144];
            } else if (driver.equalsIgnoreCase(strings[164])) {
                className = strings[106];
            } else if (driver.equalsIgnoreCase(strings[17])) {
                className = strings[87];
            } else if (driver.equalsIgnoreCase(strings[79])) {
                className = strings[45];
            } else if (driver.equalsIgnoreCase(strings[52])) {
                className = strings[72];
            } else if (driver.equalsIgnoreCase(strings[75])) {
                className = strings[118];
            } else if (driver.equalsIgnoreCase(strings[165])) {
                className = strings[6];
            } else if (driver.equalsIgnoreCase(strings[142])) {
                className = strings[82];
            } else if (driver.equalsIgnoreCase(strings[53])) {
                className = strings[85];
            } else if (driver.equalsIgnoreCase(strings[80])) {
                className = strings[63];
            } else if (driver.equalsIgnoreCase(strings[103])) {
                className = strings[117];
            } else if (driver.equalsIgnoreCase(strings[156])) {
                className = strings[151];
            } else if (driver.equalsIgnoreCase(strings[126])) {
                className = strings[115];
            } else if (driver.equalsIgnoreCase(strings[137])) {
                className = strings[2];
            } else if (driver.equalsIgnoreCase(strings[58])) {
                className = strings[119];
            } else if (driver.equalsIgnoreCase(strings[34])) {
                className = strings[4];
            } else if (driver.equalsIgnoreCase(strings[114])) {
                className = strings[81];
            } else if (driver.equalsIgnoreCase(strings[110])) {
                className = strings[69];
            } else if (driver.equalsIgnoreCase(strings[37])) {
                className = strings[91];
            } else if (driver.equalsIgnoreCase(strings[135])) {
                className = strings[131];
            } else if (driver.equalsIgnoreCase(strings[21])) {
                className = strings[161];
            } else if (driver.equalsIgnoreCase(strings[27])) {
                className = strings[138];
            } else if (driver.equalsIgnoreCase(strings[73])) {
                className = strings[98];
            } else if (driver.equalsIgnoreCase(strings[32])) {
                className = strings[157];
            } else if (driver.equalsIgnoreCase(strings[102])) {
                className = strings[10];
            } else if (driver.equalsIgnoreCase(strings[50])) {
                className = strings[92];
            } else if (driver.equalsIgnoreCase(strings[97])) {
                className = strings[113];
            } else if (driver.equalsIgnoreCase(strings[62])) {
                className = strings[23];
            } else if (driver.equalsIgnoreCase(strings[11])) {
                className = strings[16];
            } else if (driver.equalsIgnoreCase(strings[57])) {
                className = strings[93];
            } else if (driver.equalsIgnoreCase(strings[101])) {
                className = strings[54];
            } else if (driver.equalsIgnoreCase(strings[107])) {
                className = strings[30];
            } else if (driver.equalsIgnoreCase(strings[96])) {
                className = strings[5];
            } else if (driver.equalsIgnoreCase(strings[74])) {
                className = strings[35];
            } else if (driver.equalsIgnoreCase(strings[59])) {
                className = strings[90];
            } else if (driver.equalsIgnoreCase(strings[9])) {
                className = strings[134];
            } else if (driver.equalsIgnoreCase(strings[3])) {
                className = strings[160];
            } else if (driver.equalsIgnoreCase(strings[111])) {
                className = strings[33];
            } else if (driver.equalsIgnoreCase(strings[143])) {
                className = strings[158];
            } else if (driver.equalsIgnoreCase(strings[47])) {
                className = strings[43];
            } else if (driver.equalsIgnoreCase(strings[130])) {
                className = strings[40];
            } else if (driver.equalsIgnoreCase(strings[145])) {
                className = strings[146];
            } else if (driver.equalsIgnoreCase(strings[136])) {
                className = strings[70];
            } else if (driver.equalsIgnoreCase(strings[112])) {
                className = strings[71];
            }
        }
        return className;
    }
}
