package com.dalteria.scanner.akka.business.filesystem;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.to.filesystem.FileToIndex;
import com.dalteria.util.RootURL;

import java.io.File;

/**
 * FileParserRetriever class
 *
 */
public class FileParserRetriever {
    private static final String[] strings;

    private Collection collection;
    private SBLogger logger = LogManager.getLogger(FileParserRetriever.strings[8]);
    private SBLogger activeLogger = logger;
    private boolean recursive = false;

    public Collection getCollection() {
        return collection;
    }

    public FileParserRetriever(Collection collection) {
        this.collection = collection;
    }

    /**
     * Method to fetch the cleaned folder
     *
     * @param incomingFiles path of the folder
     * @return FileToIndex object
     */
    public FileToIndex fetchAllFilesToIndex(String incomingFiles) {
        FileToIndex fileToIndex = new FileToIndex(incomingFiles);
        String[] flags = IndexerHelper.getFlags();
        String domain = RootURL.getDomainMapping(this.collection.getMappedUrls(), fileToIndex.getPath());
        if ((flags != null || domain != null) && !domain.equals("")) {
            fileToIndex.setDomain(domain);
        }
        return this.indexPath(fileToIndex);
    }

    /**
     * Method to collect the files and sub-directories of the given path
     *
     * @param fileToIndex the file or folder to scan
     * @return FileToIndex object
     */
    private FileToIndex indexPath(FileToIndex fileToIndex) {
        StringBuffer filesInDirectory = new StringBuffer();
        String[] flags = IndexerHelper.getFlags();
        File file = new File(fileToIndex.getPath());
        boolean bl = file.exists();
        if (flags == null) {
            if (!bl) {
                this.activeLogger.info(fileToIndex.toNotIndex(this.collection.getName() + FileParserRetriever.strings[1]));
                return fileToIndex;
            }
            bl = file.canRead();
            if (!bl) {
                this.activeLogger.info(fileToIndex.toNotIndex(this.collection.getName() + FileParserRetriever.strings[3]));
                return fileToIndex;
            }
            bl = file.isDirectory();
            if (bl) {
                if (this.recursive) {
                    this.activeLogger.info(this.collection.getName() + FileParserRetriever.strings[9] + file.getAbsolutePath());
                }
                String[] fileNames = file.list();
                if (fileNames != null) {
                    if (this.recursive) {
                        this.activeLogger.info(this.collection.getName() + FileParserRetriever.strings[5]);
                    }
                    for (int i = 0; i < fileNames.length; ++i) {
                        File child = new File(file, fileNames[i]);
                        if (this.recursive) {
                            if (child.isFile()) {
                                this.activeLogger.info(this.collection.getName() + FileParserRetriever.strings[6] + child.getAbsolutePath() + FileParserRetriever.strings[4]);
                            } else if (child.isDirectory()) {
                                this.activeLogger.info(this.collection.getName() + FileParserRetriever.strings[6] + child.getAbsolutePath() + FileParserRetriever.strings[2]);
                            } else {
                                this.activeLogger.info(this.collection.getName() + FileParserRetriever.strings[6] + child.getAbsolutePath() + FileParserRetriever.strings[7]);
                            }
                        }
                        if (child.isFile()) {
                            fileToIndex.addFile(child.getAbsolutePath());
                        } else if (child.isDirectory()) {
                            fileToIndex.addDirectory(child.getAbsolutePath());
                        }
                    }
                }
                return fileToIndex;
            }
        }
        try {
            if (flags == null) {
                bl = this.recursive;
                if (bl) {
                    this.activeLogger.info(this.collection.getName() + FileParserRetriever.strings[0] + file.getAbsolutePath());
                }
                bl = file.isFile();
            }
            if (bl) {
                fileToIndex.addFile(file.getAbsolutePath());
            }
        }
        catch (Throwable throwable) {
            this.logger.errorWithClassInfo("", throwable, false, FileParserRetriever.class);
        }
        return fileToIndex;
    }

    // Decodes the string table from two encoded parts, each with its own key.
    static {
        String[] decoded = new String[10];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0010';
        int offset = -1;
        int key = 199;
        boolean secondPart = false;
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0: {
                        mask = 28;
                        break;
                    }
                    case 1: {
                        mask = 176;
                        break;
                    }
                    case 2: {
                        mask = 78;
                        break;
                    }
                    case 3: {
                        mask = 4;
                        break;
                    }
                    case 4: {
                        mask = 247;
                        break;
                    }
                    case 5: {
                        mask = 51;
                        break;
                    }
                    default: {
                        mask = 18;
                    }
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u0006';
            offset = -1;
            key = 241;
            secondPart = true;
        }
        strings = decoded;
    }

}
