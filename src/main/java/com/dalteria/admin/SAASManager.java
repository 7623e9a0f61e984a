/*
 * Reads optional limits and endpoints from a YAML file under the base path, then, through
 * processZapierHook, reports the host name and one network address to a web endpoint and polls an
 * S3 object to confirm the instance. Every string constant comes from the strings table built by
 * the static block, which class loading runs before isSaasFile or any constructor reads it. The
 * constructor fills maxCollection, maxDocSize, url and urlStart, which the hook and checkS3Bucket
 * later use. failCount is instance state shared by all checkS3Bucket calls, and both check paths
 * can end the process with Runtime.halt(0), which skips shutdown hooks.
 */
package com.dalteria.admin;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;
import org.yaml.snakeyaml.Yaml;

public class SAASManager {
    /**
     * Built from the same two table entries as the path in isSaasFile, so both test the same file.
     */
    String configPath = CollectionManager.getRealBasePath()+ File.separator + strings[5] + File.separator + strings[18];

    /**
     * Returns true when the config file exists; the AWSManager.isEnabled result is discarded here.
     */
    public static boolean isSaasFile(){
        String marketFilePath = CollectionManager.getRealBasePath()+ File.separator + strings[5] + File.separator + strings[18];
        AWSManager.isEnabled();
        File fileMarket = new File(marketFilePath);
        boolean exist = fileMarket.exists();
        return exist;
    }

    /**
     * Stays null when the file is absent; SnakeYAML yields numeric entries as Integer, which the
     * casts below unbox.
     */
    private Map<String, Object> config = null;

    /**
     * Defaults kept when the file or a key is missing: one collection and a document size of zero.
     */
    private int maxCollection = 1;
    private int maxDocSize = 0;
    private String url = strings[12];
    private String urlStart = null;
    private SBLogger logger = null;
    /**
     * Counts checkS3Bucket passes and exceptions for the life of this instance and is never reset,
     * so exceptions on later calls see the total from earlier ones.
     */
    private int failCount = 0;

    /**
     * Each of the four settings is overwritten only when its key is present; a missing key keeps
     * the field default.
     */
    public SAASManager() {
        logger = LogManager.getLogger(strings[16]);
        File file = new File(configPath);
        if (file.exists()) {
            try {
                InputStream input = new FileInputStream(new File(configPath));
                Yaml yaml = new Yaml();
                config = (Map<String, Object>) yaml.load(input);
            } catch (FileNotFoundException e) {
                logger.errorWithClassInfo("", e, false, SAASManager.class);
            }
            if (config.get(strings[2]) != null) {
                maxCollection = (int) config.get(strings[2]);
            }
            if (config.get(strings[1]) != null) {
                maxDocSize = (int) config.get(strings[1]);
            }
            if (config.get(strings[13]) != null) {
                url = (String) config.get(strings[13]);
            }
            if (config.get(strings[3]) != null) {
                urlStart = (String) config.get(strings[3]);
            }
        }
    }

    /**
     * Creates a new default client on each call and returns the raw response, or null when execute
     * throws; callers read the entity and status line from it.
     */
    private HttpResponse fetchUrl (String toBeFetched) {
        HttpClient httpClient = HttpClients.createDefault();
        HttpGet httpget = new HttpGet(toBeFetched);
        HttpResponse execute = null;
        try {
            execute = httpClient.execute(httpget);
        } catch (UnsupportedEncodingException e) {
            logger.errorWithClassInfo("",e,false,SAASManager.class);
        } catch (ClientProtocolException e) {
            logger.errorWithClassInfo("",e,false,SAASManager.class);
        } catch (IOException e) {
            logger.errorWithClassInfo("",e,false,SAASManager.class);
        }
        return execute;
    }

    /**
     * Waits 30 seconds, then reads the object keyed strings[16] from the bucket named hostName
     * followed by type and compares its text, ignoring case, with strings[7]. A match sends a GET
     * to urlStart, strings[14] and hostName and returns true even when that GET is not 200 OK,
     * which is only logged. When AWSManager.isEnabled is false the result is false after the read.
     */
    public boolean checkS3Bucket(String hostName,String type) {
        boolean flag = false;
        boolean enabled = AWSManager.isEnabled();
        try {
            InputStream inputStream = null;
            logger.info(strings[10]);
            Thread.sleep(30000);
            BasicAWSCredentials awsCreds = new BasicAWSCredentials(strings[11],
            strings[8]);
            AmazonS3Client awsClient = new AmazonS3Client(awsCreds);
            S3Object object = awsClient.getObject(new GetObjectRequest(hostName + type, strings[16]));
            inputStream = object.getObjectContent();
            String content = IOUtils.toString(inputStream);
            if (!enabled)
                return flag;
            if (content.equalsIgnoreCase(strings[7])) {
                HttpResponse execute = fetchUrl(urlStart +
                strings[14] +hostName);
                int statusCode = execute.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK) {
                logger.error(strings[4]);
                }
                flag = true;
            }
            // Incremented on every pass that reaches here, match or not.
            failCount++;
            inputStream.close();
        } catch (Exception e) {
            // Example: with failCount at 0, a first exception raises it to 1 and recurses; a
            // second raises it to 2 and recurses again; a third finds 2 and halts. Each earlier
            // call that completed leaves failCount one higher, so fewer exceptions reach the halt.
            if (!enabled)
                return flag;
            if (failCount == 2) {
                logger.error(strings[0]);
                Runtime.getRuntime().halt(0);
                return flag;
            }
            // retry; the result of the retry is not used
            failCount++;
            // The recursive call sleeps another 30 seconds first; this call returns false whatever
            // it yields.
            checkS3Bucket(hostName, type);
            return flag;
        }
        return flag;
    }

    /**
     * Returns at once when not disabled and the config file is missing. Otherwise it sends the
     * host name and the chosen address to url and, on a 200 response, runs up to three bucket
     * checks.
     */
    public void processZapierHook() {
        boolean disabled = AWSManager.isDisabled();
        if (!disabled && !new File(configPath).exists())
            return;
        boolean success = false;
        int counter = 0;
        String hostName = "";
        String instanceId = "";
        try {
            hostName = InetAddress.getLocalHost().getHostName();

            // Gathers the toString form of every address on every interface before filtering,
            // since the usable one may be on any interface.
            List<String> listOfAddresses = new ArrayList<String>();
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

            while (networkInterfaces.hasMoreElements()) {

                NetworkInterface networkInterface = networkInterfaces.nextElement();
                if (disabled)
                    return;

                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();

                while (inetAddresses.hasMoreElements()) {
                    listOfAddresses.add(inetAddresses.nextElement().toString());
                }

            }
            // the first address that passes the filters is used
            for (String tmp : listOfAddresses) {
                // Strips the first character before testing; the address kept is the first whose
                // stripped form passes all three tests, and instanceId stays empty when none does.
                if (tmp.startsWith(""))
                    tmp = tmp.substring(1, tmp.length());
                if (!tmp.contains("")
                && !tmp.startsWith(strings[17])
                && !tmp.equals(strings[15])) {
                    instanceId = tmp;
                    break;
                }
            }
            ///call for post hook
            String urlComplete = url + strings[14];
            // The request URL is url, strings[14], the host name, strings[6] and the address, in
            // that order.
            urlComplete += hostName;
            urlComplete += (strings[6]);
            urlComplete += instanceId;
            HttpResponse execute = fetchUrl(urlComplete);
            HttpEntity result = execute.getEntity();
            // A response with no body means no bucket checks run.
            if (result == null) {
                return;
            }
            int statusCode = execute.getStatusLine().getStatusCode();
            if (disabled || statusCode != HttpStatus.SC_OK) {
                return;
            }
            // Each attempt sleeps 30 seconds inside checkS3Bucket, so three misses take at least
            // 90 seconds.
            for (; counter < 3;counter++) {
                success=checkS3Bucket(hostName, instanceId);
                if (success)
                    break;
            }

            if (!success && counter == 2) {
                logger.error(strings[9]);
                Runtime.getRuntime().halt(0);
            }
        } catch (Exception e) {
            // Any exception above, from the address lookup, the request or the bucket loop, leads
            // to up to three more checks with whatever hostName and instanceId were set before it.
            for (int attempt = 0; attempt < 3; attempt++) {
                success=checkS3Bucket(hostName, instanceId);
                if (disabled)
                    return;
                if (success)
                    break;
                counter++;
            }
            if (!success && counter == 2) {
                logger.error(strings[9]);
                Runtime.getRuntime().halt(0);
            }
            return;
        }
    }

    public int getMaxCollection() {
        return maxCollection;
    }

    public void setMaxCollection(int maxCollection) {
        this.maxCollection = maxCollection;
    }

    /**
     * Zero unless the config sets it or setMaxDocSize is called.
     */
    public int getMaxDocSize() {
        return maxDocSize;
    }

    public void setMaxDocSize(int maxDocSize) {
        this.maxDocSize = maxDocSize;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrlStart() {
        return urlStart;
    }

    public void setUrlStart(String urlStart) {
        this.urlStart = urlStart;
    }

    /**
     * Holds 19 entries, filled once by the static block below; each use reads a fixed index.
     */
    private static final String[] strings;

    // decodes the packed string table
    static {
        // Each chunk of packed text is preceded by its length character; every character is XORed
        // with key XOR a mask that cycles every seven positions, and the result is interned into
        // the next slot.
        String[] decoded = new String[19];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '"';
        int pos = -1;
        outer: while (true) {
            int key = 181;
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 76;
                            break;
                        case 1:
                            mask = 64;
                            break;
                        case 2:
                            mask = 7;
                            break;
                        case 3:
                            mask = 157;
                            break;
                        case 4:
                            mask = 150;
                            break;
                        case 5:
                            mask = 219;
                            break;
                        default:
                            mask = 222;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                // Stage -1 handles the first packed string and switches to the second when it runs
                // out; stage 0 handles the second and publishes the table when it ends.
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(pos);
                            break;
                        }
                        strings = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(pos);
                            continue outer;
                        }
                        packed = "";
                        packedLength = packed.length();
                        chunkLength = 3;
                        pos = -1;
                        break;
                }
                // Chunks of the second packed string use a different base key from the first.
                key = 140;
                pos++;
                chunk = packed.substring(pos, pos + chunkLength);
                stage = 0;
            }
        }
    }
}
