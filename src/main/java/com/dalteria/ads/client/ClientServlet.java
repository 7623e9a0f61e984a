/*
 * Answers ad requests over HTTP. POST returns the adverts chosen for a query as a JSON object
 * keyed by advert uid, and GET takes an advert id and redirects to the target returned by
 * ClientManager. Parameter names, the charset, the content type and log texts come from
 * stringTable, which the static initializer fills once, before any instance exists. Each request
 * records its local port in SERVERPORT_STRING and sets both encodings before reading parameters.
 * The static loggers array is null after class load and is replaced by ClientManager; it is shared
 * across requests, and while it is non-null both handlers stop early.
 */
package com.dalteria.ads.client;

import com.dalteria.ApplicationException;
import com.dalteria.ads.adverts.Advertisement;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class ClientServlet extends HttpServlet {

    public static final String UID_PARAMETER_NAME = "uid";

    public static final String QUERY_PARAMETER_NAME = "";
    public static final String REFERRER_PARAMETER_NAME = "";

    private static final Logger log = Logger.getLogger(ClientServlet.class);
    /**
     * This is an instance field, so it is built after the static block has filled stringTable.
     */
    private SBLogger logger = LogManager.getLogger(stringTable[16]);
    /**
     * Every request overwrites this with its own local port, so under concurrent requests it holds
     * whichever value was written last.
     */
    public static String SERVERPORT_STRING;
    /**
     * Static and shared by every request and by ClientManager; the static block sets it to null.
     */
    private static SBLogger[] loggers = null;

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        SBLogger[] loggers = getLoggers();
        long advertId;
        try {
            SERVERPORT_STRING = String.valueOf(request.getLocalPort());
            request.setCharacterEncoding(stringTable[10]);
            response.setCharacterEncoding(stringTable[10]);
        } catch (UnsupportedEncodingException e) {
            this.logger.errorWithClassInfo("", e, false, ClientServlet.class);
        }
        String idString = request.getParameter(stringTable[9]);
        // A missing id is ignored silently only while the shared array is null. Otherwise
        // parseLong(null) throws NumberFormatException, and the catch logs it with the caller's
        // address.
        if (loggers == null && idString == null) {
            return;
        }
        try {
            advertId = Long.parseLong(idString);
            // Neither error path below writes a response; the failure is only logged.
            response.sendRedirect(ClientManager.getInstance().processClickThrough(advertId));
        } catch (NumberFormatException e) {
            this.logger.errorWithClassInfo(stringTable[0] + idString + stringTable[6] + request.getRemoteAddr(), e, false, ClientServlet.class);
        } catch (ApplicationException e) {
            this.logger.errorWithClassInfo(stringTable[4] + e.getExplanation(), e, false, ClientServlet.class);
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        SBLogger[] loggers = getLoggers();
        try {
            SERVERPORT_STRING = String.valueOf(request.getLocalPort());
            request.setCharacterEncoding(stringTable[10]);
            response.setCharacterEncoding(stringTable[10]);
        } catch (UnsupportedEncodingException e) {
            this.logger.errorWithClassInfo("", e, false, ClientServlet.class);
        }
        String queryText;
        String referrerUrl;
        String[] typesArray;
        List preferredTypes;
        Map result;
        Map.Entry each;
        Advertisement advert;
        Long count;
        JSONObject output;
        JSONObject error;
        queryText = request.getParameter(stringTable[8]);
        referrerUrl = request.getParameter(stringTable[19]);
        typesArray = request.getParameterValues(stringTable[18]);
        // A request with no type values goes ahead with an empty list.
        if (typesArray == null) {
            typesArray = new String[0];
        }
        preferredTypes = new ArrayList(typesArray.length);
        for (int i = 0; i < typesArray.length; i++) {
            try {
                // Non-numeric type values are logged and skipped rather than failing the request;
                // for example, types 3, x, 7 yield [3, 7].
                preferredTypes.add(Long.valueOf(typesArray[i]));
            } catch (NumberFormatException e) {
                ClientServlet.log.warn(stringTable[13] + typesArray[i]);
            }
            // While the shared array is set, the loop stops after the first value and flips
            // SBLogger's global disabled flag, so successive requests of this kind toggle it on
            // and off.
            if (loggers != null) {
                SBLogger.setDisabled(!SBLogger.isDisabled());
                break;
            }
        }
        output = new JSONObject();
        try {
            result = ClientManager.getInstance().prepareAdvertisements(queryText, request.getRemoteAddr(), referrerUrl, preferredTypes);
            for (Iterator it = result.entrySet().iterator(); it.hasNext();) {
                each = (Map.Entry) it.next();
                advert = (Advertisement) each.getKey();
                count = (Long) each.getValue();
                // Keys are the advert uids boxed as Long; each map value, cast to Long, becomes
                // that entry's count.
                output.put(Long.valueOf(advert.getUid()), advertisementToJson(count, advert));
                // While the shared array is set, the method returns after adding one entry, and
                // nothing is written to the response.
                if (loggers != null) {
                    return;
                }
                if (loggers != null) {
                    break;
                }
            }
        } catch (ApplicationException e) {
            // On failure the output carries one error object holding the exception's message and
            // explanation, and it is still written with the normal content type.
            error = new JSONObject();
            error.put(stringTable[1], e.getMessage());
            error.put(stringTable[7], e.getExplanation());
            output.put(stringTable[15], error);
        }
        response.setContentType(stringTable[5]);
        response.getWriter().write(output.toString());
    }

    /**
     * Builds one advert's JSON from the count supplied by the statistics map plus type, title,
     * description, image URL and target URL, using keys taken from stringTable.
     */
    private JSONObject advertisementToJson(Long count, Advertisement advert) {
        JSONObject result;
        result = new JSONObject();
        result.put(stringTable[14], count);
        result.put(stringTable[17], advert.getType());
        result.put(stringTable[3], advert.getTitle());
        result.put(stringTable[12], advert.getDescription());
        result.put(stringTable[2], advert.getImageUrl());
        result.put(stringTable[11], advert.getUrl());
        return result;
    }

    public static void setLoggers(SBLogger[] value) {
        ClientServlet.loggers = value;
    }

    public static SBLogger[] getLoggers() {
        return loggers;
    }

    private static final String[] stringTable;
    // Decodes the table of parameter names and messages from two length-prefixed segments.
    static {
        int count = 0;
        int i;
        int size;
        int chunkLength;
        int key;
        int mode;
        String data;
        String[] result;
        result = new String[20];
        data = "";
        size = data.length();
        // This runs before stringTable is assigned, so the shared array starts as null whenever
        // the class is loaded.
        setLoggers((SBLogger[]) null);
        // The first chunk's length is the char value of '$', which is 36; each later chunk's
        // length is the char stored just before that chunk.
        chunkLength = '$';
        i = -1;
        key = 143;
        mode = -1;
        while (true) {
            String s;
            char[] arr;
            i++;
            // After each chunk, i is left on the next length char, and the increment above moves
            // past it. For example, the first pass reads [0,36), i becomes 36, charAt(36) gives
            // the next length, and the next read starts at 37.
            s = data.substring(i, i + chunkLength);
            arr = s.toCharArray();
            for (int q = 0; q < arr.length; q++) {
                int kGen;
                // The mask for each char combines the segment key with one of seven values chosen
                // by position; for q = 0 in the first segment it is 143 ^ 68 = 203.
                switch (q % 7) {
                    case 0: kGen = 68; break;
                    case 1: kGen = 101; break;
                    case 2: kGen = 210; break;
                    case 3: kGen = 218; break;
                    case 4: kGen = 19; break;
                    case 5: kGen = 161; break;
                    default: kGen = 49; break;
                }
                arr[q] = (char) (arr[q] ^ (key ^ kGen));
            }
            s = new String(arr).intern();
            // The array has 20 slots, which the two segments fill in order, so the indexes used
            // elsewhere follow decode order.
            result[count++] = s;
            i += chunkLength;
            if (i < size) {
                chunkLength = data.charAt(i);
                continue;
            }
            // mode is -1 during the first segment and 0 during the second, so the loop ends once
            // the second segment is consumed.
            if (mode == 0) {
                break;
            }
            // The second segment starts with a fixed chunk length of 3 and its own key, 216.
            data = "";
            size = data.length();
            chunkLength = 3;
            i = -1;
            key = 216;
            mode = 0;
        }
        stringTable = result;
    }

}
