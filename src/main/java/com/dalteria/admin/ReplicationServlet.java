/*
 * Handles replication requests over HTTP. GET and POST both go to one dispatcher. Depending on
 * whether AWSManager reports being enabled, it either saves replication settings and a schedule
 * from form parameters, or answers a file request that a request header authenticates. File
 * requests map a resource header onto paths under the collection base path and either stream the
 * file or write an XML listing of collections or of directory entries with modification times. A
 * settings save leaves a password status code in the session, which the dispatcher clears at the
 * start of each request. Every header, parameter, key and path fragment comes from the static
 * table built by decryptStrings.
 */
package com.dalteria.admin;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scheduler.Schedule;
import com.dalteria.util.Helper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class ReplicationServlet extends HttpServlet {

    private static final long serialVersionUID = 6356308459572775693L;
    /**
     * Stays null until the container calls init, so no request method may run before init.
     */
    private SBLogger logger = null;

    @Override
    public void init() throws ServletException {

        logger = LogManager.getLogger(strings[7]);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) {

        doGetOrPost(req, res);
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) {

        doGetOrPost(req, res);
    }

    public void doGetOrPost(HttpServletRequest req, HttpServletResponse res) {

        // Read once per request; it chooses both the parameter scheme and which action values are
        // accepted.
        boolean awsEnabled = AWSManager.isEnabled();
        try {
            String mEncoding = strings[34];
            // The request encoding must be set before any parameter is read or it has no effect;
            // an unsupported name is only logged, and the request goes on with the container
            // default.
            req.setCharacterEncoding(mEncoding);
            res.setCharacterEncoding(mEncoding);
        } catch (UnsupportedEncodingException e1) {
            logger.errorWithClassInfo("", e1, false, ReplicationServlet.class);
        }

        try {

            HttpSession session = req.getSession(true);

            // Clears the status code left by an earlier save, so the session only holds a code
            // written during this request.
            session.removeAttribute(strings[2]);

            String action = req.getParameter(strings[14]);
            // Outside AWS mode the debug call is made every time; inside it, only when debug
            // logging is on.
            if (!awsEnabled || logger.isDebugEnabled()) {
                logger.debug(strings[18] + action);
            }

            String source;
            // In AWS mode a missing action becomes empty and source comes from its own header;
            // otherwise source just mirrors the action parameter.
            if (awsEnabled) {
                if (action == null) {
                    action = "";
                }
                source = req.getHeader(strings[20]);
            } else {
                source = action;
            }
            String auth = req.getHeader(strings[21]);
            String resource = req.getHeader(strings[13]);

            if (awsEnabled) {
                // A file request needs no action parameter and three non-empty headers, e.g.
                // action absent with source, auth and resource all set.
                if (action.equals("") && !source.equals("") && !auth.equals("") && !resource.equals("")) {
                    handleFileRequest(req, res, source, auth, resource);
                }
                if (action.equals(strings[15])) {
                    saveReplicationSettings(req);
                }
            } else if (action.equals("")) {
                saveReplicationSettings(req);
            }

        } catch (Exception e) {
            // Any failure while dispatching is only logged, and the response is left as the
            // handlers wrote it.
            logger.error(strings[10], e);
        }
    }

    private void saveReplicationSettings(HttpServletRequest request) {

        CollectionManager manager = CollectionManager.getInstance();
        boolean awsEnabled = AWSManager.isEnabled();

        HttpSession session = request.getSession(true);

        // The schedule is always built with this fixed action, whatever the request sent.
        String action = strings[15];

        String enableSlave = request.getParameter(strings[33]);
        if (!awsEnabled || logger.isDebugEnabled()) {
            logger.debug(strings[27] + enableSlave);
        }
        if (enableSlave == null) {
            // an unchecked checkbox sends no parameter
            enableSlave = "";
        }

        String master = request.getParameter(strings[11]);
        String masterPw, slavePw, slavePw2;
        // In AWS mode four separate fields are read, each null turned into empty; otherwise all
        // three passwords are copies of the master value.
        if (awsEnabled) {
            if (master == null) {
                master = "";
            }
            masterPw = request.getParameter(strings[20]);
            if (masterPw == null) {
                masterPw = "";
            }
            slavePw = request.getParameter(strings[0]);
            if (slavePw == null) {
                slavePw = "";
            }
            slavePw2 = request.getParameter(strings[16]);
            if (slavePw2 == null) {
                slavePw2 = "";
            }
        } else {
            masterPw = master;
            slavePw = master;
            slavePw2 = master;
        }

        // Outcomes: outside AWS mode matching passwords give 1; in AWS mode a match gives 0 and a
        // mismatch such as "abc" vs "abd" gives 101 with nothing saved.
        int passwordError = 0;
        boolean passwordsMatch = slavePw.equals(slavePw2);
        if (!awsEnabled) {
            passwordError = passwordsMatch ? 1 : 0;
        }

        if (awsEnabled && !passwordsMatch) {
            // error code stored in the session when the two passwords differ
            passwordError = 101;
        } else {
            try {
                Properties prop = new Properties();
                // The repeat field slavePw2 is stored; it equals slavePw whenever this branch runs
                // in AWS mode.
                prop.setProperty(strings[30], enableSlave);
                prop.setProperty(strings[11], master);
                prop.setProperty(strings[20], masterPw);
                prop.setProperty(strings[21], slavePw2);
                manager.updateReplicationSettings(prop);
            } catch (Exception e) {
                // A failed update is only logged, and the status code already chosen is still
                // stored.
                logger.errorWithClassInfo("", e, false, ReplicationServlet.class);
            }
        }
        // Stored as text, so readers see "0", "1" or "101".
        session.setAttribute(strings[2], "" + passwordError);

        String rFrequency = request.getParameter(strings[29]);
        String rDuration = request.getParameter(strings[3]);
        if (awsEnabled && rDuration == null) {
            rDuration = "";
        }

        // The schedule is saved even when the passwords did not match, because this step lies
        // outside the password check.
        Schedule schedule = new Schedule(action, rFrequency, rDuration.trim());

        manager.updateReplicationSchedule(schedule);

    }


    @SuppressWarnings("rawtypes")
    private void handleFileRequest(HttpServletRequest request, HttpServletResponse res, String source, String auth, String resource) {

        boolean awsDisabled = AWSManager.isDisabled();
        try {

            request.getRemoteAddr();

            // The trimmed header is encrypted and compared with the stored password; on a mismatch
            // the method returns without writing anything.
            byte[] encryptedAuth = Helper.encrypt(auth.trim());
            byte[] sbPassword = ConfigFile.getPassword();
            if (!Helper.comparePassword(encryptedAuth, sbPassword)) {
                return;
            }

            String fileName = "";
            String baseDir = null;
            boolean skipFile;
            // With AWS disabled no path is mapped: a strings[26] prefix writes nothing, and any
            // other resource keeps fileName empty, so the existence check fails and a 404 follows.
            if (awsDisabled) {
                skipFile = resource.startsWith(strings[26]);
            } else {
                // Only the first matching test applies, so the order of these prefix and suffix
                // checks decides how a resource is served.
                if (resource.startsWith(strings[26])) {
                    // baseDir stays null here, so isWithin accepts this fixed file without a
                    // containment check.
                    fileName = CollectionManager.getRealBasePath() + File.separator + strings[31] + File.separator + strings[25];

                } else if (resource.startsWith(strings[24])) {

                    baseDir = CollectionManager.getRealBasePath() + File.separator + strings[23];
                    // The whole resource, prefix included, is appended to the base directory.
                    fileName = baseDir + File.separator + resource;

                } else if (resource.startsWith(strings[4])) {

                    baseDir = CollectionManager.getRealBasePath() + File.separator + strings[8];
                    fileName = baseDir + File.separator + resource;

                } else if (resource.endsWith(strings[32])) {

                    baseDir = CollectionManager.getRealBasePath() + File.separator + strings[9];
                    fileName = baseDir + File.separator + resource;

                } else if (resource.endsWith(strings[22])) {

                    baseDir = CollectionManager.getRealBasePath() + File.separator + strings[28];
                    fileName = baseDir + File.separator + resource;

                } else if (resource.startsWith(strings[23])) {
                    // The collection list maps each name to a status string; both are cast from
                    // the raw map.
                    HashMap collections = CollectionManager.getInstance().getCollectionList();
                    Document doc = DocumentHelper.createDocument();
                    Element rootElement = doc.addElement(strings[1]).addElement(strings[5]);
                    for (Object collection : collections.keySet()) {
                        String name = (String) collection;
                        String status = (String) collections.get(collection);
                        rootElement.addElement(strings[23]).addAttribute(strings[17], name)
                                .addAttribute(strings[6], status);
                    }

                    // The listing is written and the stream closed here; fileName stays empty, so
                    // skipFile becomes true and no file is streamed afterwards.
                    res.setContentType(strings[19]);
                    OutputStream out = res.getOutputStream();
                    OutputFormat format = OutputFormat.createPrettyPrint();
                    XMLWriter writer = new XMLWriter(out, format);
                    writer.write(doc);
                    writer.close();
                    out.flush();
                    out.close();
                } else if (resource.startsWith(strings[9])) {
                    String dirPath = CollectionManager.getRealBasePath() + File.separator + strings[9];
                    File dir = new File(dirPath);

                    Document doc = DocumentHelper.createDocument();
                    Element rootElement = doc.addElement(strings[1]).addElement(strings[5]);

                    // Only names ending in strings[32], compared in lower case, are listed, each
                    // with its lastModified value in epoch milliseconds as decimal text.
                    String[] flist = dir.list();
                    for (String aFlist : flist) {
                        File rf = new File(dirPath + File.separator + aFlist);
                        long mtime = rf.lastModified();
                        if (rf.getName().toLowerCase().endsWith(strings[32])) {
                            rootElement.addElement(strings[13]).addAttribute(strings[17], rf.getName()).addAttribute(strings[6], "" + mtime);
                        }
                    }

                    res.setContentType(strings[19]);

                    OutputStream out = res.getOutputStream();
                    OutputFormat format = OutputFormat.createPrettyPrint();
                    XMLWriter writer = new XMLWriter(out, format);
                    writer.write(doc);
                    writer.close();
                    out.flush();
                    out.close();
                } else if (resource.startsWith(strings[28])) {
                    String dirPath = CollectionManager.getRealBasePath() + File.separator + strings[28];
                    File dir = new File(dirPath);

                    Document doc = DocumentHelper.createDocument();
                    Element rootElement = doc.addElement(strings[1]).addElement(strings[5]);

                    String[] flist = dir.list();
                    for (String aFlist : flist) {
                        File rf = new File(dirPath + File.separator + aFlist);
                        long mtime = rf.lastModified();
                        if (rf.getName().toLowerCase().endsWith(strings[22])) {
                            rootElement.addElement(strings[13]).addAttribute(strings[17], rf.getName()).addAttribute(strings[6], "" + mtime);
                        }
                    }

                    res.setContentType(strings[19]);

                    OutputStream out = res.getOutputStream();
                    OutputFormat format = OutputFormat.createPrettyPrint();
                    XMLWriter writer = new XMLWriter(out, format);
                    writer.write(doc);
                    writer.close();
                    out.flush();
                    out.close();
                }
                // Every branch that sets a path leaves fileName non-empty; the listing branches
                // and a resource matching no test leave it empty, and no file is streamed.
                skipFile = fileName.equals("");
            }

            if (!skipFile) {
                File f = new File(fileName);
                // The file must exist and resolve inside its base directory; otherwise a 404 with
                // the strings[12] message is sent.
                if (f.exists() && isWithin(baseDir, f)) {
                    ServletOutputStream stream = null;
                    BufferedOutputStream buf = null;
                    stream = res.getOutputStream();
                    buf = new BufferedOutputStream(stream);

                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fileName));
                    // Copies in 32 KB blocks until read returns -1 at end of file.
                    byte b[] = new byte[32768];
                    int read;
                    while ((read = bis.read(b)) != -1) {
                        buf.write(b, 0, read);
                    }
                    // Closing the buffered stream flushes the last partial block to the response.
                    buf.close();
                    bis.close();
                } else {
                    res.sendError(HttpServletResponse.SC_NOT_FOUND, strings[12]);
                }
            }
        } catch (Exception e) {
            // Errors while checking the password, building a listing or streaming are only logged.
            logger.errorWithClassInfo("", e, false, ReplicationServlet.class);
        }


    }


    /**
     * Compares canonical paths, which resolves ".." and links, with a trailing separator added to
     * the base: base "/data/idx" becomes "/data/idx/", so "/data/idx2/a" and "/data/idx/../x" are
     * both rejected, while a null base accepts any file.
     */
    private static boolean isWithin(String baseDir, File file) throws IOException {
        if (baseDir == null) {
            return true;
        }
        String basePath = new File(baseDir).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Built once when the class is initialized, before init or any request uses the table.
     */
    private static final String[] strings = decryptStrings();

    // Decodes the obfuscated string table: two encoded blocks, each made of
    // length-prefixed chunks XORed with a per-block seed and a rotating key.
    private static String[] decryptStrings() {
        // count indexes the table in decode order, one entry per chunk across both blocks.
        String[] decoded = new String[35];
        int count = 0;

        String encryptedData = "";
        int dataLength = encryptedData.length();
        int chunkLength = 9;
        int index = -1;
        int seed = 251;
        boolean secondBlock = false;
        // index starts at -1 so that the increment here puts the first chunk at position 0; later
        // increments skip the length character.
        while (true) {
            index++;
            char[] charArray = encryptedData.substring(index, index + chunkLength).toCharArray();
            for (int i = 0; i < charArray.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 63;
                        break;
                    case 1:
                        mask = 228;
                        break;
                    case 2:
                        mask = 75;
                        break;
                    case 3:
                        mask = 36;
                        break;
                    case 4:
                        mask = 106;
                        break;
                    case 5:
                        mask = 72;
                        break;
                    default:
                        mask = 203;
                        break;
                }
                // Each character is XORed with the block seed combined with a mask picked by
                // position mod 7, so characters 0 and 7 of a chunk share a mask.
                charArray[i] = (char) (charArray[i] ^ (seed ^ mask));
            }

            // Interning lets equal entries share one String instance.
            decoded[count++] = new String(charArray).intern();

            // Trace: the first chunk of 9 covers positions 0 to 8; index becomes 9, the character
            // there is the next chunk length, and the next pass starts at 10.
            if ((index += chunkLength) < dataLength) {
                chunkLength = encryptedData.charAt(index);
                continue;
            }
            // The end of the second block returns the table; the end of the first resets the state
            // for the second block.
            if (secondBlock) {
                return decoded;
            }
            encryptedData = "";
            dataLength = encryptedData.length();
            // The second block starts with an 11-character chunk and seed 164.
            chunkLength = 11;
            index = -1;
            seed = 164;
            secondBlock = true;
        }
    }
}
