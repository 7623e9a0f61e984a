package com.dalteria.index.percolate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/** Processes the message structure to email */
public class PercolatorMailProcessor {

    private static final String separator;

    static {
        char[] decrypted = "".toCharArray();
        for(int i = 0; i < decrypted.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 24;
                    break;
                case 1:
                    mask = 72;
                    break;
                case 2:
                    mask = 220;
                    break;
                case 3:
                    mask = 113;
                    break;
                case 4:
                    mask = 223;
                    break;
                case 5:
                    mask = 149;
                    break;
                default:
                    mask = 159;
                    break;
            }
            decrypted[i] = (char) (decrypted[i] ^ (118 ^ mask));
        }
        separator = new String(decrypted).intern();
    }

    /**
     * Converts the ArrayList<EmailMessage> messages to String with individual content separated by separator
     * @param config       Settings used to build the document links
     * @param arrayList    Array list of email messages
     * @return String with individual content separated by separator
     * */
    public static String processmessagestomail(HashMap<String, String> config, ArrayList<EmailMessage> arrayList) {
        Iterator<EmailMessage> iterator = arrayList.iterator();
        String[] flags = Percolator.getFlags();
        StringBuffer alertNews = new StringBuffer();
        while (iterator.hasNext()) {
            alertNews.append(iterator.next().getemailmessage(config)+separator);
            if (flags == null) {
                break;
            }
        }
        return alertNews.toString();
    }

}
