/*
 * Extracts the messages and attachments of a PST mail archive to a directory tree and feeds each
 * message body and attachment into a Tika content handler as embedded documents. The nine-argument
 * parse stores the caller's settings in instance fields and then calls the standard parse. That
 * parse opens the archive from the stream's backing file and walks its folders recursively through
 * parseFolder. For each message, parseMessage writes a text summary and the saved attachments
 * under a date and folder path, and parseAttachmentsInDir streams the attachments to the
 * extractor. The messageCount and errorCount fields are reset per parse, incremented across all
 * these methods and logged at the end.
 */
package com.dalteria.scanner.archive;

import com.pff.PSTAttachment;
import com.pff.PSTException;
import com.pff.PSTFile;
import com.pff.PSTFolder;
import com.pff.PSTMessage;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.log.CustomLog;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Collections;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.extractor.ParsingEmbeddedDocumentExtractor;
import org.apache.tika.io.IOUtils;
import org.apache.tika.io.TemporaryResources;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A Tika parser that reports a single supported media type, built in the static block once the
 * string table is filled.
 */
public class ArchivePSTParser extends AbstractParser {

  /**
   * Assigned only inside the static block, after strings is populated, because its subtype comes
   * from that table.
   */
  private static final MediaType pstMediaType;
  private static final long serialVersionUID = 620998217748364063L;
  /**
   * Returned by getSupportedTypes whatever the context, as a singleton set holding pstMediaType.
   */
  private static final Set<MediaType> supportedTypes;
  /**
   * Set by the nine-argument parse and used as a path segment under the extractor location, and in
   * log lines.
   */
  String sourcePath = "";
  /**
   * Compared with strings[37] in parseFolder: only on a case-insensitive match are folders with
   * content filtered by name through matchesFilter.
   */
  String folderFilter = "";
  String[] filterNames;
  String sourceFile = "";
  /**
   * The four-argument parse logs through this field unconditionally, so it must hold a log before
   * that parse runs, normally through the nine-argument overload.
   */
  CustomLog customLog = null;
  /**
   * Counts message bodies handed to the extractor plus attachments streamed, and is reduced by one
   * before logging when it is at least one.
   */
  int messageCount = 0;
  /**
   * Counts attachments whose name lookup or streaming failed. It is added to the adjusted
   * messageCount for the logged total.
   */
  int errorCount = 0;
  /**
   * Reads strings[21] during instance construction, which works because the static initializer has
   * already filled the table.
   */
  private SBLogger sbLogger = LogManager.getLogger(ArchivePSTParser.strings[21]);
  private static final String[] strings;

  /**
   * The attribute has an empty namespace URI, the same local and qualified name, and the type
   * taken from strings[39].
   */
  private static AttributesImpl createAttributes(String name, String value) {
    AttributesImpl attrs = new AttributesImpl();
    attrs.addAttribute("", name, name, strings[39], value);
    return attrs;
  }

  @Override
  public Set<MediaType> getSupportedTypes(ParseContext context) {
    return supportedTypes;
  }

  /**
   * Entry point that carries the extraction settings; the four-argument parse reads them from
   * fields, so they stay set for later calls on this instance.
   */
  public void parse(InputStream stream,
                    ContentHandler handler,
                    Metadata metadata,
                    ParseContext context,
                    String sourcePath,
                    String folderFilter,
                    String filterString,
                    CustomLog customLog,
                    String sourceFile)
      throws IOException, SAXException, TikaException {
    this.sourcePath = sourcePath;
    this.folderFilter = folderFilter;
    if (filterString != null) {
      this.filterNames = filterString.split("");
    } else {
      // A null filter string gives an empty array, so the loop in matchesFilter runs zero times
      // and returns false.
      this.filterNames = new String[0];
    }
    this.customLog = customLog;
    this.sourceFile = sourceFile;
    parse(stream, handler, metadata, context);
  }

  /**
   * Returns true at the first filter entry that matches and false when none match or the array is
   * empty. The caller passes a lower-cased folder name, and both sides are trimmed and compared
   * case-insensitively, so a filter entry " X " matches folder "x".
   */
  private boolean matchesFilter(String name) {
    boolean matchesName = false;
    for (String filterName : filterNames) {
      matchesName = filterName.equalsIgnoreCase(strings[1]);
      if (matchesName) {
        // Reassigning the loop variable affects only this iteration, so the later comparisons use
        // strings[36] in place of the entry.
        filterName = strings[36];
      }
      // Overwrites the result of the check above, so only this test decides which branch runs.
      matchesName = filterName.equalsIgnoreCase(strings[16]);
      if (matchesName) {
        // When the entry is the special value strings[16] and the name is one of these five,
        // control falls through to a plain name comparison against the entry itself.
        matchesName = name.equalsIgnoreCase(strings[38]) || name.equalsIgnoreCase(strings[50]) || name.equalsIgnoreCase(strings[18]) ||
            name.equalsIgnoreCase(strings[3]) || name.equalsIgnoreCase(strings[36]);

        // any folder other than the listed ones matches this filter
        if (!matchesName) {
          matchesName = true;
          break;
        }
        matchesName = filterName.trim().equalsIgnoreCase(name.trim());
      } else {
        matchesName = filterName.trim().equalsIgnoreCase(name.trim());
      }
      if (matchesName) {
        matchesName = true;
        break;
      }
    }
    return matchesName;
  }

  @Override
  public void parse(
      InputStream stream,
      ContentHandler handler,
      Metadata metadata,
      ParseContext context)
      throws IOException, SAXException, TikaException {

    // Reset here so the logged totals cover only this call, since the fields persist on the
    // instance.
    messageCount = 0;
    errorCount = 0;
    //default document-attachment splitter
    final EmbeddedDocumentExtractor embeddedDocumentExtractor =
        context.get(EmbeddedDocumentExtractor.class,
            new ParsingEmbeddedDocumentExtractor(context));

    metadata.set(strings[29], pstMediaType.toString());
    XHTMLContentHandler xhtml = new XHTMLContentHandler(handler, metadata);
    xhtml.startDocument();
    // PSTFile needs a file path. getFile returns the stream's backing file, spooling the stream to
    // a temporary file when it is not already file-based.
    TikaInputStream tikaStream = TikaInputStream.get(stream);
    PSTFile pstFile = null;
    try {
      pstFile = new PSTFile(tikaStream.getFile().getPath());
      metadata.set(strings[53], String.valueOf(pstFile.getFileHandle().length()));
      // When the descriptor is not valid, no folders are walked and the output holds only the
      // document frame and metadata.
      boolean pstValid = pstFile.getFileHandle().getFD().valid();
      metadata.set(strings[17], String.valueOf(pstValid));
      if (pstValid) {
        parseFolder(xhtml, pstFile.getRootFolder(), embeddedDocumentExtractor);
      }
    } catch (Exception e) {
      customLog.log(strings[51] + sourceFile);
      File destFile = new File(CollectionManager.getInstance().getPstExtractor().getUnProcessedFolder().getAbsolutePath() + File.separator + FilenameUtils.getName(sourceFile));
      FileUtils.copyFile(new File(sourceFile), destFile);
      throw new TikaException(e.getMessage(), e);
    } finally {
      // Closes the handle on success and failure alike. A close error is ignored so it cannot
      // replace an exception already propagating.
      if (pstFile != null && pstFile.getFileHandle() != null) {
        try {
          pstFile.getFileHandle().close();
        } catch (IOException e) {
          //Ignore
        }
      }
    }

    xhtml.endDocument();
    // A count of 5 is logged as 4, and 0 stays 0, so the logged value is never negative.
    if (messageCount >= 1) {
      messageCount = messageCount - 1;
    }

    // Uses the adjusted count: 4 messages and 2 errors log a total of 6.
    int total = messageCount + errorCount;
    customLog.log(strings[13] + total);
    customLog.log(strings[41] + messageCount);
    customLog.log(strings[49] + errorCount);
  }

  /**
   * A folder with content has its messages emitted either in unfiltered mode or when filtered mode
   * matches its name. A folder with no content always descends into its subfolders. Exceptions
   * from parseAttachmentsInDir or from the casts propagate to parse, which aborts the whole
   * archive.
   */
  private void parseFolder(XHTMLContentHandler xhtml, PSTFolder icFolder,
                           EmbeddedDocumentExtractor embeddedDocumentExtractor)
      throws Exception {

    if (icFolder.getContentCount() > 0) {
      if (folderFilter == null || !folderFilter.equalsIgnoreCase(strings[37])) {
        // Each child is cast to PSTMessage. A child of another type throws ClassCastException,
        // which reaches the catch in parse.
        PSTMessage item = (PSTMessage) icFolder.getNextChild();
        while (item != null) {
          AttributesImpl attrs = new AttributesImpl();
          attrs.addAttribute("", strings[10], strings[10], strings[39], strings[30]);
          attrs.addAttribute("", strings[48], strings[48], strings[39],
              item.getInternetMessageId());

          xhtml.startElement(strings[31], attrs);
          xhtml.element(strings[0], item.getSubject());

          // Runs before parseAttachmentsInDir, so the message's files are written before its
          // attachments are streamed inside the same element.
          parseMessage(xhtml, item, embeddedDocumentExtractor, icFolder.getDisplayName());
          parseAttachmentsInDir(xhtml, item, embeddedDocumentExtractor, icFolder
              .getDisplayName());

          xhtml.endElement(strings[31]);
          item = (PSTMessage) icFolder.getNextChild();
        }
      }
      // a filtered folder is only read if its name matches; otherwise its subfolders are skipped too
      else if (matchesFilter(icFolder.getDisplayName().toLowerCase()))
      {
        PSTMessage item = (PSTMessage) icFolder.getNextChild();
        while (item != null) {
          AttributesImpl attrs = new AttributesImpl();
          attrs.addAttribute("", strings[10], strings[10], strings[39], strings[30]);
          attrs.addAttribute("", strings[48], strings[48], strings[39],
              item.getInternetMessageId());
          xhtml.startElement(strings[31], attrs);
          xhtml.element(strings[0], item.getSubject());

          parseMessage(xhtml, item, embeddedDocumentExtractor, icFolder.getDisplayName());
          parseAttachmentsInDir(xhtml, item, embeddedDocumentExtractor, icFolder
              .getDisplayName());
          xhtml.endElement(strings[31]);
          item = (PSTMessage) icFolder.getNextChild();
        }
      } else {
        return;
      }
    }

    // Reached after the messages, or directly for empty folders. Each subfolder is wrapped in its
    // own element, so the nesting depth follows the folder tree.
    if (icFolder.hasSubfolders()) {
      Vector<PSTFolder> childFolders = icFolder.getSubFolders();
      for (PSTFolder childFolder : childFolders) {
        final String folderName = strings[31];
        xhtml.startElement(folderName, createAttributes(strings[10], strings[35]));
        xhtml.element(strings[0], childFolder.getDisplayName());
        parseFolder(xhtml, childFolder, embeddedDocumentExtractor);
        xhtml.endElement(folderName);
      }
    }
  }

  /**
   * Builds location/sourcePath/year/month/day/folder/md5-of-message-id. Calendar.MONTH is
   * zero-based, so a message created on the fifth day of the third month lands under
   * .../year/2/5/folder/<hex>.
   */
  private void parseMessage(XHTMLContentHandler xhtml,
                            PSTMessage msg,
                            EmbeddedDocumentExtractor embeddedDocumentExtractor,
                            String folderName)
      throws SAXException, IOException {
    Metadata metadata = new Metadata();

    Calendar mycal = Calendar.getInstance();
    mycal.setTime(msg.getCreationTime());

    // Get the month 0-11
    int month = mycal.get(Calendar.MONTH);

    // Get the year
    int year = mycal.get(Calendar.YEAR);

    // Get the day
    int day = mycal.get(Calendar.DAY_OF_MONTH);

    String locationBase = CollectionManager.getInstance().getPstExtractor().getLocation() + File.separator + sourcePath;
    String fileLoc = locationBase + File.separator + year + File.separator + month + File.separator + day + File.separator + folderName + File.separator + DigestUtils.md5Hex(msg.getInternetMessageId());
    // Canonical resolution catches folder names with ".." segments. Such a message is logged and
    // skipped before any file is written or counted.
    if (!isWithin(new File(locationBase), new File(fileLoc))) {
      sbLogger.errorWithClassInfo("", new IOException("Folder name resolves outside extraction location: " + folderName), false, ArchivePSTParser.class);
      return;
    }
    String outFile = fileLoc + File.separator + strings[22];

    File msgFile = new File(outFile);

    // mkdirs creates the whole chain of date and folder directories at once.
    if (!msgFile.exists()) {
      msgFile.getParentFile().mkdirs();
    }

    try {
      PSTMessage msgItem;
      // With no attachments the message itself is written. Otherwise, if the first attachment
      // holds an embedded message, that message and its attachments are processed instead, and the
      // outer message is the fallback.
      if (msg.getNumberOfAttachments() <= 0) {
        msgItem = msg;
        parseMSGItem(msgItem, fileLoc, outFile, embeddedDocumentExtractor, metadata, folderName, xhtml);
      } else {
        msgItem = msg.getAttachment(0).getEmbeddedPSTMessage();
        if (msgItem != null) {
          parseMSGItem(msgItem, fileLoc, outFile, embeddedDocumentExtractor, metadata, folderName, xhtml);
          parseAttachments(xhtml, msgItem, embeddedDocumentExtractor, folderName, fileLoc);
        } else {
          msgItem = msg;
          parseMSGItem(msgItem, fileLoc, outFile, embeddedDocumentExtractor, metadata, folderName, xhtml);
        }
      }
    } catch (PSTException ex) {
      sbLogger.errorWithClassInfo("", ex, false, ArchivePSTParser.class);
    } catch (TikaException e) {
      sbLogger.errorWithClassInfo("", e, false, ArchivePSTParser.class);
    }

  }

  /**
   * Writes a header block and the body to outFile, saves the attachments beside it, fills the
   * metadata and passes the body to the extractor. IO and SAX failures are logged and swallowed.
   */
  public void parseMSGItem(PSTMessage msgItem, String fileLoc, String outFile,
                           EmbeddedDocumentExtractor embeddedDocumentExtractor, Metadata metadata,
                           String folderName, XHTMLContentHandler xhtml) {
    String displayNames = buildAttachmentNames(msgItem, fileLoc);
    try {
      // Closing the writer through try-with-resources also closes this stream.
      FileOutputStream out = new FileOutputStream(outFile);
      try (Writer writer = new BufferedWriter(new OutputStreamWriter(out, strings[11]))) {
        writer.write(strings[19] + msgItem.getSenderName());
        writer.write("\n");
        writer.write(strings[52] + msgItem.getDisplayTo());
        writer.write("\n");
        writer.write(strings[20] + msgItem.getDisplayCC());
        writer.write("\n");
        writer.write(strings[9] + msgItem.getDisplayBCC());
        writer.write("\n");
        writer.write(strings[8] + msgItem.getSubject());
        writer.write("\n");
        writer.write(strings[46] + String.valueOf(msgItem.getNumberOfAttachments()));
        writer.write("\n");
        writer.write(strings[45] + displayNames);
        writer.write("\n");
        writer.write(strings[15] + msgItem.getTransportMessageHeaders());
        writer.write("\n");
        writer.write(msgItem.getBody());
      }
      // Attachments go into the same fileLoc directory as the summary file.
      saveAttachments(msgItem, fileLoc);

      metadata.set(strings[54], msgItem.getInternetMessageId());
      metadata.set(strings[33], fileLoc + File.separator + strings[22]);
      metadata.set(strings[47], msgItem.getInternetMessageId());
      metadata.set(strings[12], msgItem.getInternetMessageId());
      metadata.set(TikaCoreProperties.IDENTIFIER, msgItem.getInternetMessageId());
      metadata.set(TikaCoreProperties.TITLE, msgItem.getSubject());
      metadata.set(strings[32], msgItem.getSenderName());
      metadata.set(TikaCoreProperties.CREATOR, msgItem.getSenderName());
      metadata.set(TikaCoreProperties.CREATED, msgItem.getCreationTime());
      metadata.set(TikaCoreProperties.MODIFIED, msgItem.getLastModificationTime());
      metadata.set(TikaCoreProperties.COMMENTS, msgItem.getComment());

      metadata.set(strings[23], String.valueOf(msgItem.getMessageSize()));
      metadata.set(strings[34], msgItem.getTransportMessageHeaders());
      metadata.set(strings[24],
          String.valueOf(msgItem.getNumberOfAttachments()));
      metadata.set(strings[40], displayNames);
      metadata.set(strings[4],
          String.valueOf(msgItem.getDescriptorNodeId()));
      metadata.set(strings[7],
          msgItem.getSenderEmailAddress());
      metadata.set(strings[27],
          msgItem.getRecipientsString());
      metadata.set(strings[2],
          msgItem.getDisplayTo());
      metadata.set(strings[42],
          msgItem.getDisplayCC());
      metadata.set(strings[25],
          msgItem.getDisplayBCC());
      metadata.set(strings[26],
          String.valueOf(msgItem.getImportance()));
      metadata.set(strings[14],
          String.valueOf(msgItem.getPriority()));
      metadata.set(strings[6],
          String.valueOf(msgItem.isFlagged()));

      metadata.set(strings[44], folderName);


      // The body is encoded as UTF-8 for the extractor, independent of the charset strings[11]
      // used for the summary file.
      byte data[] = msgItem.getBody().getBytes(IOUtils.UTF_8);
      // Incremented before parseEmbedded, so a body whose embedded parse throws is still counted.
      messageCount++;
      embeddedDocumentExtractor.parseEmbedded(
          new ByteArrayInputStream(data),  //input stream
          xhtml,          //handler
          metadata, true);

    } catch (IOException e) {
      sbLogger.errorWithClassInfo("", e, false, ArchivePSTParser.class);
    } catch (SAXException s) {
      sbLogger.errorWithClassInfo("", s, false, ArchivePSTParser.class);
    }
  }

  /**
   * Each attachment is handled on its own: the long name is preferred, the short name is used when
   * the long name is empty, and a failure is logged before the loop moves to the next index. Two
   * attachments with the same name write the same path, so the later one overwrites the earlier.
   */
  private void saveAttachments(PSTMessage msgItem, String fileLoc) {
    for (int i = 0; i < msgItem.getNumberOfAttachments(); i++) {
      try {
        PSTAttachment attch = msgItem.getAttachment(i);
        String fileName = attch.getLongFilename();

        if (fileName.isEmpty()) {
          fileName = attch.getFilename();
        }
        File file = new File(fileLoc + File.separator + fileName);
        if (!isWithin(new File(fileLoc), file)) {
          throw new IOException("Attachment name resolves outside message folder: " + fileName);
        }
        FileUtils.copyInputStreamToFile(
            attch.getFileInputStream(), file);
      } catch (Exception ex) {
        try {
          // The wrapping exception is caught at once, and only the original cause reaches the
          // logger.
          throw new TikaException(strings[43], ex);
        } catch (TikaException e) {
          sbLogger.errorWithClassInfo("", ex, false, ArchivePSTParser.class);
        }
      }
    }
  }

  /**
   * Canonical paths resolve "." and ".." segments and symbolic links. Path.startsWith compares
   * whole name elements, so /base2/x is not within /base. Throws IOException when canonicalization
   * fails.
   */
  private static boolean isWithin(File baseDir, File target) throws IOException {
    return target.getCanonicalFile().toPath().startsWith(baseDir.getCanonicalFile().toPath());
  }

  /**
   * Failures here increment errorCount, so an attachment whose name cannot be read counts as an
   * error even though the message is still written.
   */
  private String buildAttachmentNames(PSTMessage msgItem, String fileLoc) {

    StringBuffer displayNames = new StringBuffer();
    for (int i = 0; i < msgItem.getNumberOfAttachments(); i++) {
      try {
        PSTAttachment attch = msgItem.getAttachment(i);
        String fileName = attch.getLongFilename();

        if (fileName.isEmpty()) {
          fileName = attch.getFilename();
        }
        displayNames.append(fileName);
        displayNames.append("");
      } catch (Exception ex) {

        try {
          errorCount++;
          // The logged path puts fileLoc before sourcePath, whereas the attachment methods log
          // sourcePath alone.
          customLog.log("\n" + fileLoc + File.separator + sourcePath + strings[28]);
          throw new TikaException(strings[43], ex);
        } catch (TikaException e) {
          sbLogger.errorWithClassInfo("", ex, false, ArchivePSTParser.class);
        }
      }
    }
    return displayNames.toString();
  }

  /**
   * Handles the attachments of an embedded message. The first failure increments errorCount and
   * throws, which skips the remaining attachments. parseMessage catches that TikaException and
   * logs it, so the folder walk continues.
   */
  private void parseAttachments(XHTMLContentHandler xhtml, PSTMessage msgItem,
                                EmbeddedDocumentExtractor embeddedDocumentExtractor,
                                String folderName, String fileLoc)
      throws TikaException {
    int numberOfAttachments =
        msgItem.getNumberOfAttachments();

    for (int i = 0; i < numberOfAttachments; i++) {
      File tempFile = null;
      try {
        PSTAttachment attach = msgItem.getAttachment(i);
        String fileName = attach.getLongFilename();

        if (fileName.isEmpty()) {
          fileName = attach.getFilename();
        }
        // Emits the attachment name as text in front of the attachment's own element.
        xhtml.element("", fileName);

        Metadata attachMeta = new Metadata();

        attachMeta.set(strings[47], fileName);
        attachMeta.set(strings[54], msgItem.getInternetMessageId());
        attachMeta.set(strings[33], fileLoc);
        attachMeta.set(strings[12], fileName);

        AttributesImpl attributes = new AttributesImpl();
        attributes.addAttribute("", strings[10], strings[10], strings[39], strings[30]);
        attributes.addAttribute("", strings[48], strings[48], strings[39], fileName);

        xhtml.startElement(strings[31], attributes);

        // The extractor may decline an attachment based on its metadata; the element is still
        // emitted and the attachment still counted.
        if (embeddedDocumentExtractor.shouldParseEmbedded(attachMeta)) {
          // Holds any temporary file TikaInputStream creates for the attachment stream. dispose in
          // finally removes it even when the embedded parse fails.
          TemporaryResources tmp = new TemporaryResources();
          try {
            TikaInputStream attachStream = TikaInputStream.get(
                attach.getFileInputStream(), tmp);
            embeddedDocumentExtractor.parseEmbedded(
                attachStream, xhtml, attachMeta, true);
          } finally {
            tmp.dispose();
          }
        }

        xhtml.endElement(strings[31]);

        messageCount++;
      } catch (Exception ex) {
        errorCount++;
        customLog.log("\n" + sourcePath + strings[28]);
        throw new TikaException(strings[43], ex);
      } finally {
        if (tempFile != null) {
          tempFile.delete();
        }
      }
    }
  }

  /**
   * Streams the attachments of a top-level message. Unlike parseAttachments, its TikaException is
   * not caught by parseMessage: it propagates through parseFolder into parse, which copies the
   * source to the unprocessed folder and fails the whole archive.
   */
  private void parseAttachmentsInDir(XHTMLContentHandler xhtml, PSTMessage msgItem,
                                     EmbeddedDocumentExtractor embeddedDocumentExtractor, String folderName)
      throws TikaException {

    int numberOfAttachments = msgItem.getNumberOfAttachments();
    for (int i = 0; i < numberOfAttachments; i++) {
      File tempFile = null;
      try {
        PSTAttachment attach = msgItem.getAttachment(i);


        Calendar mycal = Calendar.getInstance();
        mycal.setTime(msgItem.getCreationTime());

        // Get the month 0-11
        int month = mycal.get(Calendar.MONTH);

        // Get the year
        int year = mycal.get(Calendar.YEAR);

        // Get the day
        int day = mycal.get(Calendar.DAY_OF_MONTH);

        // Rebuilt with the same layout as parseMessage, so the metadata names the directory where
        // that message's summary and attachment files were written.
        String fileLoc = CollectionManager.getInstance().getPstExtractor().getLocation() + File.separator + sourcePath + File.separator + year + File.separator + month + File.separator + day + File.separator + folderName + File.separator + DigestUtils.md5Hex(msgItem.getInternetMessageId());

        String fileName = attach.getLongFilename();
        if (fileName.isEmpty()) {
          fileName = attach.getFilename();
        }


        xhtml.element("", fileName);

        Metadata attachMeta = new Metadata();

        attachMeta.set(strings[47], fileName);
        attachMeta.set(strings[54], msgItem.getInternetMessageId());

        attachMeta.set(strings[33], fileLoc);
        attachMeta.set(strings[12], fileName);

        AttributesImpl attributes = new AttributesImpl();
        attributes.addAttribute("", strings[10], strings[10], strings[39], strings[30]);
        attributes.addAttribute("", strings[48], strings[48], strings[39], fileName);

        xhtml.startElement(strings[31], attributes);

        if (embeddedDocumentExtractor.shouldParseEmbedded(attachMeta)) {
          TemporaryResources tmp = new TemporaryResources();
          try {
            TikaInputStream attachStream = TikaInputStream.get(
                attach.getFileInputStream(), tmp);
            embeddedDocumentExtractor.parseEmbedded(
                attachStream, xhtml, attachMeta, true);
          } finally {
            tmp.dispose();
          }
        }

        xhtml.endElement(strings[31]);

        // Each streamed attachment adds to messageCount, so the logged message count mixes bodies
        // and attachments.
        messageCount++;
      } catch (Exception ex) {
        errorCount++;
        customLog.log("\n" + sourcePath + strings[28]);
        throw new TikaException(strings[43], ex);
      } finally {
        if (tempFile != null) {
          tempFile.delete();
        }
      }
    }
  }

  // Decodes the string table used by this class
  static {
    // Fills a 55-slot table in two passes, keyed 191 and 16. Each chunk's length is read from the
    // character just before it, and every character is XORed with the pass key combined with a
    // mask that cycles every seven positions.
    String[] decoded = new String[55];
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    char chunkLength = 2;
    int position = -1;
    outer:
    for (; ; ) {
      int key = 191;
      position++;
      String chunk = encoded.substring(position, position + chunkLength);
      int stage = -1;
      for (; ; ) {
        char[] chars = chunk.toCharArray();
        for (int index = 0; index < chars.length; index++) {
          int mask;
          switch (index % 7) {
            case 0:
              mask = 103;
              break;
            case 1:
              mask = 194;
              break;
            case 2:
              mask = 37;
              break;
            case 3:
              mask = 200;
              break;
            case 4:
              mask = 114;
              break;
            case 5:
              mask = 150;
              break;
            default:
              mask = 70;
              break;
          }
          chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        String value = new String(chars).intern();
        if (stage == 0) {
          // Once the second pass reaches the end, the table is published and the media type and
          // supported set are built from it, which is why those static finals are assigned here.
          decoded[count++] = value;
          if ((position += chunkLength) >= encodedLength) {
            strings = decoded;
            pstMediaType = MediaType.application(strings[5]);
            supportedTypes = Collections.singleton(pstMediaType);
            break outer;
          }
          chunkLength = encoded.charAt(position);
        } else {
          decoded[count++] = value;
          if ((position += chunkLength) < encodedLength) {
            chunkLength = encoded.charAt(position);
            continue outer;
          }
          encoded = "";
          encodedLength = encoded.length();
          chunkLength = 14;
          position = -1;
        }
        key = 16;
        position++;
        chunk = encoded.substring(position, position + chunkLength);
        stage = 0;
      }
    }
  }

}
