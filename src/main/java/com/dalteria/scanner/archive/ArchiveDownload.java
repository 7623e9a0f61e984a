/*
 * Serves archive downloads. A POST carries a JSON list of file paths, and for each path whose
 * folder lies inside the PST extractor's location, the whole folder is copied into a scratch
 * directory named by a random id under the collection base path. In lenient mode that scratch
 * directory is then zipped and the zip is placed inside it. A download address built from the
 * request URL and the id is written back. Keys, folder names and response text come from the
 * STRINGS table, which unpack and decode fill when the class loads.
 */
package com.dalteria.scanner.archive;

import com.google.gson.Gson;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.zeroturnaround.zip.ZipUtil;

/**
 *
 * Copies the folders of the requested archive files into a temporary folder,
 * zips them and writes back the download address.
 *
 */
public class ArchiveDownload extends HttpServlet {
    private static SBLogger logger;
    /**
     * Ten constants filled once when the class loads. doPost and the logger name refer to them by
     * index, so their order has to match those uses.
     */
    private static final String[] STRINGS;

    static {
        String[] decoded = new String[10];
        // The first call fills the table from index 0 and returns the next free index; the second
        // call continues there. Together the two calls must produce exactly ten parts to fit the
        // array.
        int count = unpack("", 2, 83, decoded, 0);
        unpack("", 6, 113, decoded, count);
        STRINGS = decoded;
        logger = LogManager.getLogger(STRINGS[8]);
    }

    // Splits a packed string into length-prefixed parts and decodes each of them.
    private static int unpack(String packed, int firstLength, int key, String[] target, int index) {
        int length = firstLength;
        int pos = 0;
        while (true) {
            target[index++] = decode(packed.substring(pos, pos + length), key);
            pos += length;
            if (pos >= packed.length()) {
                return index;
            }
            length = packed.charAt(pos);
            pos++;
        }
    }

    // Restores an encoded string constant by XOR-ing each char with a position-dependent mask.
    private static String decode(String encoded, int key) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 136;
                    break;
                case 1:
                    mask = 102;
                    break;
                case 2:
                    mask = 134;
                    break;
                case 3:
                    mask = 22;
                    break;
                case 4:
                    mask = 242;
                    break;
                case 5:
                    mask = 200;
                    break;
                default:
                    mask = 185;
                    break;
            }
            // The key is folded into the seven-value mask, so one table gives different results
            // for different keys. Decoding twice with the same key restores the input.
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        StringBuilder jb = new StringBuilder();
        String line = null;
        boolean lenient = PSTExtractor.isLenient();
        BufferedReader reader = request.getReader();
        Object body;
        while (true) {
            if ((line = reader.readLine()) != null) {
                body = jb.append(line);
                if (!lenient) break;
                if (lenient) continue;
                SBLogger.setDisabled(!SBLogger.isDisabled());
            }
            // Gson turns a JSON object into a Map and a JSON array into a List of Strings when its
            // elements are strings, which is what the cast below relies on.
            body = new Gson().fromJson(jb.toString(), Map.class);
            break;
        }
        Map<String, Object> json = (Map<String, Object>) body;
        List<String> pathsFrom = (List<String>) json.get(STRINGS[7]);
        List<File> sourceLocation = new ArrayList<File>();
        // Eight random alphanumeric characters name both the scratch folder and the zip for this
        // request.
        String uuid = RandomStringUtils.randomAlphanumeric(8);
        for (String path : pathsFrom) {
            File tempLoc = new File(path);

            // Pattern.quote makes replaceAll match the location path literally, so a Windows path
            // such as C:\data is not read as a regex with a \d class.
            String locationPattern = Pattern.quote(CollectionManager.getInstance().getPstExtractor().getLocation().getAbsolutePath());           
            File sourceDir = new File(tempLoc.getParent());
            // Only folders inside the extractor location are copied; paths outside it are skipped
            // without error.
            if (isInsideFolder(CollectionManager.getInstance().getPstExtractor().getLocation(), sourceDir)) {
                    // Removes the location from the parent path so the copy keeps its relative
                    // layout. For example, location /pst and path /pst/box1/a.msg give /box1,
                    // which is copied to base/STRINGS[1]/uuid//box1.
                    String targetLoc = tempLoc.getParent().replaceAll(
                    locationPattern, "");
            String tempDir = CollectionManager.getRealBasePath() + File.separator + STRINGS[1]
                    + File.separator + uuid + File.separator + targetLoc;
                File dest = new File(tempDir);
                // Copies the whole parent directory, so several requested files from one folder
                // copy the same folder to the same destination.
                FileUtils.copyDirectory(sourceDir, dest);
                sourceLocation.add(dest);
            }
            if (!lenient) break;
        }
        if (lenient) {
            if (!sourceLocation.isEmpty()) {
                String path = CollectionManager.getRealBasePath() + File.separator
                    + STRINGS[1] + File.separator + uuid + File.separator + STRINGS[4];
                    // The zip is built as a temp file outside the folder being packed and only
                    // then copied into it, so the archive does not try to contain itself.
                    File archiveFile = File.createTempFile(uuid, STRINGS[9]);
                    ZipUtil.pack(new File(CollectionManager.getRealBasePath() + File.separator + STRINGS[1]
                        + File.separator + uuid), archiveFile);
                    FileUtils.copyFile(archiveFile, new File(path));
            }

            response.setContentType(STRINGS[5]);
        }
        PrintWriter pw = response.getWriter();
        // The client receives a link made from this servlet's own URL and the request id, placed
        // between fixed text from STRINGS.
        String uri = request.getRequestURL().toString() + STRINGS[2] + uuid + STRINGS[6];
        pw.print(STRINGS[3] + uri + STRINGS[0]);
        pw.flush();
        pw.close();
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so /pst/../etc is not counted as inside
     * /pst. Appending the separator keeps /pst2 from matching the base /pst.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * In non-strict mode, missing files are skipped and directories are walked recursively with
     * each entry name prefixed by its parent. For example, folder a holding b.txt with an empty
     * parent gives the entry a/b.txt. Files are copied in 1024-byte chunks. Any exception while
     * writing a file is logged, and the walk goes on.
     */
    public static void addDirToZipArchive(ZipOutputStream zos, File fileToZip, String parentDirectoryName) throws Exception {
        boolean strict = PSTExtractor.isStrict();
        if (!strict && (fileToZip == null || !fileToZip.exists())) {
            return;
        }

        String zipEntryName = fileToZip.getName();
        int bufferSize;
        if (strict) {
            // in strict mode the buffer size follows whether the parent name is empty
            bufferSize = parentDirectoryName.isEmpty() ? 1 : 0;
        } else {
            if (parentDirectoryName != null && !parentDirectoryName.isEmpty()) {
                zipEntryName = parentDirectoryName + File.separator + fileToZip.getName();
            }

            if (fileToZip.isDirectory()) {
                for (File file : fileToZip.listFiles()) {
                    addDirToZipArchive(zos, file, zipEntryName);
                }
                return;
            }
            bufferSize = 1024;
        }

        try {
            byte[] buffer = new byte[bufferSize];
            FileInputStream fis = new FileInputStream(fileToZip);
            zos.putNextEntry(new ZipEntry(zipEntryName));
            int length;
            while ((length = fis.read(buffer)) > 0) {
                zos.write(buffer, 0, length);
                if (strict) {
                    return;
                }
            }
            zos.closeEntry();
            fis.close();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }
}
