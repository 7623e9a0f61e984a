package com.dalteria.ads.adapter;

import com.dalteria.ads.adverts.AdServlet;
import com.dalteria.ads.client.ClientServlet;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

public class DalteriaRestRequest {

    public static final String ENCODING = "";
    private String path;
    private String body;
    private SBLogger logger = LogManager.getLogger(strings[1]);
    private static final String[] strings;

    public DalteriaRestRequest(String path, String body) {
        this.path = path;
        this.body = body;
    }

    public String send() throws IOException {
        InvocationContextFilter.getInvocationContext();
        RequestWrapper dalteriaRequest = new RequestWrapper(strings[2], path);

        dalteriaRequest.setContent(body.getBytes(strings[4]));
        dalteriaRequest.setCharacterEncoding(strings[4]);
        dalteriaRequest.setPathInfo(path.substring(9));
        HttpClient client = new HttpClient();
        // Fall back to the client servlet port when no ad server port is set
        String servicePath = dalteriaRequest.getProtocol() + strings[3] + dalteriaRequest.getRemoteHost() + (AdServlet.SERVERPORT_STRING == null || AdServlet.SERVERPORT_STRING.trim().equals("") ? ClientServlet.SERVERPORT_STRING : AdServlet.SERVERPORT_STRING) + strings[0] + path;

        PostMethod method = new PostMethod(servicePath);
        method.setRequestBody(body);
        try {
            client.executeMethod(method);
        } catch (Exception e) {
            logger.errorWithClassInfo("", e, false, DalteriaRestRequest.class);
        }
        return method.getResponseBodyAsString();
    }

    // Decodes the length-prefixed string table used by this class
    static {
        String[] decoded = new String[5];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char segmentLength = '\u000b';
        int position = -1;
        int key = 169;
        boolean lastPart = false;
        while (true) {
            ++position;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            for (int charIndex = 0; charIndex < chars.length; ++charIndex) {
                int mask;
                switch (charIndex % 7) {
                    case 0:
                        mask = 21;
                        break;
                    case 1:
                        mask = 18;
                        break;
                    case 2:
                        mask = 201;
                        break;
                    case 3:
                        mask = 130;
                        break;
                    case 4:
                        mask = 203;
                        break;
                    case 5:
                        mask = 218;
                        break;
                    default:
                        mask = 96;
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
            segmentLength = '\u0003';
            position = -1;
            key = 52;
            lastPart = true;
        }
        strings = decoded;
    }
}
