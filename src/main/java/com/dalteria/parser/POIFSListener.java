/*
 * Collects title, subject, keywords and author from a property-set stream handed over by a POIFS
 * event reader, and keeps them in fields for the getters. processPOIFSReaderEvent must run first,
 * or the getters see only null or empty text. Whether a missing value comes back as null or as an
 * empty string depends on static values held by RecursiveMetadataParser.
 */
package com.dalteria.parser;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.IOException;

import org.apache.poi.hpsf.MarkUnsupportedException;
import org.apache.poi.hpsf.NoPropertySetStreamException;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.eventfilesystem.POIFSReaderEvent;
import org.apache.poi.poifs.eventfilesystem.POIFSReaderListener;

public class POIFSListener implements POIFSReaderListener {

    private String title;
    private String subject;
    private String keywords;
    private String author;
    /**
     * LOGGER_NAME is already set here because static initializers run before instance field
     * initializers.
     */
    private SBLogger logger = LogManager.getLogger(LOGGER_NAME);
    private static final String LOGGER_NAME;

    // Decodes the logger name with a rotating XOR key
    static {
        char[] chars = "".toCharArray();
        // The key cycles with the position modulo 7, so characters 0, 7 and 14 share a key.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 165;
                    break;
                case 2:
                    key = 219;
                    break;
                case 3:
                    key = 172;
                    break;
                case 4:
                    key = 50;
                    break;
                case 5:
                    key = 88;
                    break;
                default:
                    key = 59;
                    break;
            }
            // Each character is rewritten in place as itself XORed with 45 XOR the position's key.
            chars[i] = (char) (chars[i] ^ (45 ^ key));
        }
        LOGGER_NAME = new String(chars).intern();
    }

    public void processPOIFSReaderEvent(POIFSReaderEvent poifsre) {
        SummaryInformation si;
        try {
            // PropertySetFactory builds a property set from the event's stream, and the cast
            // treats it as summary information.
            si = (SummaryInformation) PropertySetFactory.create(poifsre.getStream());
            title = si.getTitle();
            keywords = si.getKeywords();
            subject = si.getSubject();
            author = si.getAuthor();
        } catch (IOException e) {
            logger.errorWithClassInfo("", e, false, POIFSListener.class);
        } catch (NoPropertySetStreamException e) {
            logger.errorWithClassInfo("", e, false, POIFSListener.class);
        } catch (MarkUnsupportedException e) {
            logger.errorWithClassInfo("", e, false, POIFSListener.class);
        }
    }

    public String getTitle() {
        // Unlike the other getters, which turn null into empty text when getFlag is nonzero, this
        // one does so only when the shared state is zero.
        if (RecursiveMetadataParser.getState() == 0) {
            return (title == null) ? new String() : title;
        }
        return title;
    }

    public String getAuthor() {
        if (RecursiveMetadataParser.getFlag() != 0) {
            return (author == null) ? new String() : author;
        }
        return author;
    }

    /**
     * This returns the summary's subject, not a separate description field.
     */
    public String getDescription() {
        if (RecursiveMetadataParser.getFlag() != 0) {
            return (subject == null) ? new String() : subject;
        }
        return subject;
    }

    public String getKeywords() {
        if (RecursiveMetadataParser.getFlag() != 0) {
            return (keywords == null) ? new String() : keywords;
        }
        return keywords;
    }

}
