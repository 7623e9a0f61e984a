package com.dalteria.parser.image;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.ocr.OCRConfiguration;
import com.dalteria.parser.DocumentParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.tika.metadata.Metadata;
import org.xml.sax.ContentHandler;

public class ImageParser implements DocumentParser {

    private URL sourceUrl;
    private Metadata metadata = null;
    private ContentHandler contentHandler = null;
    private InputStream stream = null;

    private static SBLogger logger;

    public ImageParser(URL url) {

        try {
        	this.contentHandler = null;
            this.stream = null;
            this.sourceUrl = url;
            this.metadata = new Metadata();

        } catch (Exception e) {
            logger.errorWithClassInfo("", e, false, ImageParser.class);
        } finally {

            if (this.stream != null) {
                try {
                    this.stream.close();
                } catch (IOException ex2) {
                    logger.errorWithClassInfo("", ex2, false, ImageParser.class);
                }
            }
        }
    }

    public static boolean waitFor(Process proc, int timeoutInSecs) throws InterruptedException {
        int msToWait = 100;
        long totalTimeInMs = timeoutInSecs * 1000;
        long startTime = System.currentTimeMillis();
        long endTime = startTime + totalTimeInMs;

        while (true) {
            try {
                proc.exitValue();
                return true;
            } catch (IllegalThreadStateException e) {
                // process is still running
            }

            Thread.sleep(msToWait);
            if (System.currentTimeMillis() >= endTime)
                break;
        }

        return false;
    }

    public static final String runProcess(List<String> args, int waitSeconds, String outPutPath) {

        Process process = null;
        String response = "";
        try {
            
            File file = new File(outPutPath + constants[2]);
            ProcessBuilder pb = new ProcessBuilder(args);
            pb.redirectErrorStream(true);
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            process = pb.start();
            waitFor(process, waitSeconds);
            response = FileUtils.readFileToString(file);

        } catch (InterruptedException e) {
            logger.errorWithClassInfo("", e, false, ImageParser.class);
        } catch (IOException e) {
            logger.errorWithClassInfo("", e, false, ImageParser.class);
        } finally {
            if (process != null) {
                process.destroy();
            }
            FileUtils.deleteQuietly(new File(outPutPath + constants[2]));
        }

        return response;
    }

    @Override
    public String parseContent() {

        String response = "";
        OCRConfiguration ocrConfig = new OCRConfiguration();

        try {

            if (ocrConfig.getPath() != null) {
                if (!ocrConfig.getPath().equals("")) {

                    File outPutFile = File.createTempFile(constants[3], constants[1]);
                    File imagePath = new File(sourceUrl.getFile());
                    String inputPath = imagePath.getAbsolutePath();

                    List<String> processArgs = new ArrayList<String>();
                    processArgs.add(ocrConfig.getPath());
                    processArgs.add(inputPath); // input filepath
                    processArgs.add(outPutFile.getAbsolutePath()); // output path + file name
                    processArgs.add(constants[4]);
                    int waitSeconds = 60;

                    response = runProcess(processArgs, waitSeconds, outPutFile.getAbsolutePath());
                    FileUtils.deleteQuietly(outPutFile);
                }
            }
        } catch (Exception e) {

            logger.errorWithClassInfo("", e, false, ImageParser.class);
        }

        return response.trim();
    }

    @Override
    public void close() {
    }

    @Override
    public void setProperty(Properties properties) {
    }

    @Override
    public String parseTitle() throws IOException {
        File file = new File(sourceUrl.getFile());
        return file.getName();
    }

    @Override
    public String parseAuthor() throws IOException {
        return null;
    }

    @Override
    public String parseSubject() throws IOException {
        return null;
    }

    @Override
    public String parseDescription() throws IOException {
        return new String();
    }

    @Override
    public ArrayList parseCategory() throws IOException {
        return new ArrayList();
    }

    @Override
    public HashMap parseMetaData() throws IOException {
        return null;
    }

    @Override
    public String parseKeywords() throws IOException {
        return new String();
    }

    @Override
    public String parseCanonicalTags() {
        return null;
    }

    @Override
    public ArrayList<String> parseRobotMetaTags() {
        return null;
    }

    private static String[] stringTable;

    public static void setStringTable(String[] stringTable) {
        ImageParser.stringTable = stringTable;
    }

    public static String[] getStringTable() {
        return stringTable;
    }

    private static final String[] constants;

    // Decodes the class's string table in two passes and creates the logger.
    static {
        String[] table = new String[5];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u0006';
        int index = -1;
        setStringTable((String[]) null);
        outer:
        while (true) {
            int key = 3;
            index++;
            String chunk = encoded.substring(index, index + chunkLength);
            int pass = -1;
            while (true) {
                int currentPass = pass;
                char[] chars = chunk.toCharArray();
                int position = 0;
                while (true) {
                    if (chars.length <= position) {
                        String decoded = new String(chars).intern();
                        switch (currentPass) {
                            case 0:
                                table[count++] = decoded;
                                if ((index += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(index);
                                    break;
                                }
                                constants = table;
                                logger = LogManager.getLogger(constants[0]);
                                break outer;
                            default:
                                table[count++] = decoded;
                                if ((index += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(index);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '\u0003';
                                index = -1;
                                break;
                        }
                        key = 215;
                        index++;
                        chunk = encoded.substring(index, index + chunkLength);
                        pass = 0;
                        break;
                    }
                    int mask;
                    switch (position % 7) {
                        case 0:
                            mask = 15;
                            break;
                        case 1:
                            mask = 100;
                            break;
                        case 2:
                            mask = 64;
                            break;
                        case 3:
                            mask = 157;
                            break;
                        case 4:
                            mask = 32;
                            break;
                        case 5:
                            mask = 158;
                            break;
                        default:
                            mask = 201;
                            break;
                    }
                    chars[position] = (char) (chars[position] ^ (key ^ mask));
                    position++;
                }
            }
        }
    }
}
