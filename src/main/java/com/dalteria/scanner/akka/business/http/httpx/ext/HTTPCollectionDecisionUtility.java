package com.dalteria.scanner.akka.business.http.httpx.ext;

import com.dalteria.index.Collection;

import java.util.Properties;

public class HTTPCollectionDecisionUtility {
    private static final String[] downloadableTypes;
    private static final ThreadLocal<String> lastMatchedType = new ThreadLocal<String>();
    private static final String[] stringTable;

    public static boolean isDownloadable(String url) {
        int length = url.length();
        boolean found = false;
        for (String type : downloadableTypes) {
            RabinKarpAlgorithm rabinKarp = new RabinKarpAlgorithm(type);
            // search returns the text length when the pattern does not occur
            if (rabinKarp.search(url) != length) {
                lastMatchedType.set(type);
                found = true;
                break;
            }
        }
        return found;
    }

    public static String getFileType() {
        String matchedType = lastMatchedType.get();
        if (stringTable[52].equalsIgnoreCase(matchedType) || stringTable[12].equalsIgnoreCase(matchedType) || stringTable[19].equalsIgnoreCase(matchedType) || stringTable[42].equalsIgnoreCase(matchedType) || stringTable[65].equalsIgnoreCase(matchedType) || stringTable[57].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[72];
        } else if (stringTable[101].equalsIgnoreCase(matchedType) || stringTable[84].equalsIgnoreCase(matchedType) || stringTable[37].equalsIgnoreCase(matchedType) || stringTable[33].equalsIgnoreCase(matchedType) || stringTable[93].equalsIgnoreCase(matchedType) || stringTable[97].equalsIgnoreCase(matchedType) || stringTable[105].equalsIgnoreCase(matchedType) || stringTable[71].equalsIgnoreCase(matchedType) || stringTable[26].equalsIgnoreCase(matchedType) || stringTable[35].equalsIgnoreCase(matchedType) || stringTable[104].equalsIgnoreCase(matchedType) || stringTable[10].equalsIgnoreCase(matchedType) || stringTable[91].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[102];
        } else if (stringTable[63].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[75];
        } else if (stringTable[25].equalsIgnoreCase(matchedType) || stringTable[100].equalsIgnoreCase(matchedType) || stringTable[92].equalsIgnoreCase(matchedType) || stringTable[45].equalsIgnoreCase(matchedType) || stringTable[36].equalsIgnoreCase(matchedType) || stringTable[17].equalsIgnoreCase(matchedType) || stringTable[108].equalsIgnoreCase(matchedType) || stringTable[38].equalsIgnoreCase(matchedType) || stringTable[5].equalsIgnoreCase(matchedType) || stringTable[32].equalsIgnoreCase(matchedType) || stringTable[78].equalsIgnoreCase(matchedType) || stringTable[98].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[62];
        } else if (stringTable[24].equalsIgnoreCase(matchedType) || stringTable[8].equalsIgnoreCase(matchedType) || stringTable[73].equalsIgnoreCase(matchedType) || stringTable[46].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[21];
        } else if (stringTable[58].equalsIgnoreCase(matchedType) || stringTable[107].equalsIgnoreCase(matchedType) || stringTable[103].equalsIgnoreCase(matchedType) || stringTable[6].equalsIgnoreCase(matchedType) || stringTable[64].equalsIgnoreCase(matchedType) || stringTable[51].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[61];
        } else if (stringTable[76].equalsIgnoreCase(matchedType) || stringTable[40].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[74];
        } else if (stringTable[77].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[90];
        } else if (stringTable[86].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[7];
        } else if (stringTable[47].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[7];
        } else if (stringTable[0].equalsIgnoreCase(matchedType) || stringTable[59].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[55];
        } else if (stringTable[34].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[88];
        } else if (stringTable[3].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[80];
        } else if (stringTable[18].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[94];
        } else if (stringTable[69].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[99];
        } else if (stringTable[39].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[60];
        } else if (stringTable[68].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[22];
        } else if (stringTable[1].equalsIgnoreCase(matchedType) || stringTable[30].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[31];
        } else if (stringTable[96].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[89];
        } else if (stringTable[20].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[106];
        } else if (stringTable[28].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[23];
        } else if (stringTable[56].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[50];
        } else if (stringTable[27].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[49];
        } else if (stringTable[95].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[87];
        } else if (stringTable[82].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[83];
        } else if (stringTable[9].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[41];
        } else if (stringTable[43].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[67];
        } else if (stringTable[13].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[16];
        } else if (stringTable[70].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[15];
        } else if (stringTable[4].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[54];
        } else if (stringTable[85].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[29];
        } else if (stringTable[53].equalsIgnoreCase(matchedType)) {
            matchedType = stringTable[44];
        }
        return matchedType;
    }

    public static boolean isBasicAuthenticationRequired(Collection collection) {
        Properties properties = collection.getScannerSettings();
        String username = properties.getProperty(stringTable[81]);
        String password = properties.getProperty(stringTable[48]);
        boolean required = false;
        if (!"".equals(username) && !"".equals(password)) {
            required = true;
        }
        return required;
    }

    static {
        // Decodes the length-prefixed, XOR-masked string segments: first part with key 82, second with key 157
        String[] strings = new String[109];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '\u0005';
        int index = -1;
        int key = 82;
        boolean secondPart = false;
        while (true) {
            index++;
            char[] chars = encoded.substring(index, index + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 151;
                        break;
                    case 1:
                        mask = 12;
                        break;
                    case 2:
                        mask = 163;
                        break;
                    case 3:
                        mask = 162;
                        break;
                    case 4:
                        mask = 146;
                        break;
                    case 5:
                        mask = 217;
                        break;
                    default:
                        mask = 46;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            strings[count++] = new String(chars).intern();
            if ((index += segmentLength) < encodedLength) {
                segmentLength = encoded.charAt(index);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            segmentLength = '\u0003';
            index = -1;
            key = 157;
            secondPart = true;
        }
        stringTable = strings;
        downloadableTypes = new String[]{stringTable[63], stringTable[57], stringTable[52], stringTable[12], stringTable[19], stringTable[42], stringTable[65], stringTable[25], stringTable[100], stringTable[92], stringTable[45], stringTable[36], stringTable[17], stringTable[108], stringTable[38], stringTable[5], stringTable[32], stringTable[78], stringTable[98], stringTable[14], stringTable[101], stringTable[84], stringTable[37], stringTable[33], stringTable[93], stringTable[97], stringTable[105], stringTable[71], stringTable[26], stringTable[35], stringTable[104], stringTable[10], stringTable[91], stringTable[2], stringTable[79], stringTable[11], stringTable[66], stringTable[76], stringTable[77], stringTable[40], stringTable[24], stringTable[8], stringTable[73], stringTable[46], stringTable[58], stringTable[107], stringTable[103], stringTable[6], stringTable[64], stringTable[51], stringTable[86], stringTable[47], stringTable[0], stringTable[59], stringTable[34], stringTable[3], stringTable[18], stringTable[69], stringTable[39], stringTable[68], stringTable[1], stringTable[30], stringTable[96], stringTable[20], stringTable[27], stringTable[82], stringTable[95], stringTable[9], stringTable[43], stringTable[56], stringTable[13], stringTable[28], stringTable[70], stringTable[4], stringTable[85], stringTable[53]};
    }
}
