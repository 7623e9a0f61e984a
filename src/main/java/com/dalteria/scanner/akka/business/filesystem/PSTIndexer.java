/*
 * Walks an Outlook PST folder tree through the com.pff classes and turns its messages and their
 * attachments into JSON documents that are passed to Collection.addDocument. processPSTFolder
 * handles all subfolders before a folder's own messages. For each message it parses the transport
 * headers with JavaMail to get the from, to, cc and bcc values, and saves each attachment under
 * the collection base path. Each attachment is indexed through indexAttachment, and then the
 * message itself goes to indexEmail. Both index methods look up the document id in the shared
 * indexedDates table, remove any entry they find, and skip the document when its date is not later
 * than the stored one. Field names and log texts come from the strings table filled in the static
 * initializer.
 */
package com.dalteria.scanner.akka.business.filesystem;

import com.pff.PSTAttachment;
import com.pff.PSTException;
import com.pff.PSTFolder;
import com.pff.PSTMessage;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.aperture.ApertureAutoParser;
import com.dalteria.parser.excel.ExcelDocumentParser;
import com.dalteria.parser.html.HTMLDocumentParser;
import com.dalteria.parser.html.HTMLDocumentParser2;
import com.dalteria.parser.pdf.PDFDocumentParser;
import com.dalteria.parser.ppt.PPTDocumentParser;
import com.dalteria.parser.rtf.RTFDocumentParser;
import com.dalteria.parser.text.TextDocumentProcessor;
import com.dalteria.parser.tika.AutoParser;
import com.dalteria.parser.word.WordDocumentParser;
import com.dalteria.scanner.fs.AttachmentIndexerMessage;
import com.dalteria.scanner.fs.EmailIndexerMessage;
import com.dalteria.util.Helper;

import info.monitorenter.cpdetector.io.CodepageDetectorProxy;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.codec.digest.DigestUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Microsoft Outlook PST Indexing support
 */
public class PSTIndexer {
	/**
	 * Set on every EmailIndexerMessage and AttachmentIndexerMessage built in processPSTFolder; the
	 * index methods read the collection back from those messages rather than from this field.
	 */
	private Collection collection;
	/**
	 * infoLogger records skip and re-index decisions and debug traces, while errorLogger receives
	 * most caught exceptions through errorWithClassInfo; both are also copied into each message
	 * object.
	 */
	private SBLogger infoLogger=null;
	private SBLogger errorLogger=null;
	/**
	 * When true, indexAttachment logs each file URL and its modification date; the flag is also
	 * copied into each AttachmentIndexerMessage.
	 */
	private boolean debug=false;
	/**
	 * Maps a document id to its last indexed date as an ISO date-time string: the MD5 hex id for
	 * emails, the file URL for attachments. The constructor keeps the caller's table itself, so
	 * entries removed here are also gone for the caller.
	 */
	private Hashtable indexedDates = new Hashtable();
	/**
	 * Passed to IndexerHelper.getCharSet to choose the charset used to read each saved attachment.
	 */
	private CodepageDetectorProxy codepageDetector = null;


	/**
	 * Stores every argument as given without checks; a null indexedDates makes each index call
	 * throw inside its own try block, where the exception is caught and logged.
	 */
	public PSTIndexer(Collection collection,SBLogger infoLogger,SBLogger errorLogger,boolean debug,Hashtable indexedDates,CodepageDetectorProxy codepageDetector) {
		this.collection=collection;
		this.errorLogger=errorLogger;
		this.infoLogger=infoLogger;
		this.debug=debug;
		this.indexedDates = indexedDates;
		this.codepageDetector = codepageDetector;
	}

	/**
	 * Depth-first walk in which each subfolder is processed completely, through this same method,
	 * before the messages of this folder. emailPSTFIle is recorded on every document as its
	 * source, and itemNamespace is only passed down. An exception outside the per-header handlers,
	 * such as a message without headers or message id, is caught at the bottom and ends only this
	 * folder; the parent's loop over sibling folders goes on, because each recursive call catches
	 * its own errors.
	 */
	public void processPSTFolder(String emailPSTFIle, PSTFolder folder, String itemNamespace) throws PSTException, IOException, MessagingException {
		try {
			if (folder.hasSubfolders()) {
				Iterator childFolders = folder.getSubFolders().iterator();
				while (childFolders.hasNext()) {
					PSTFolder childFolder = (PSTFolder) childFolders.next();
					processPSTFolder(emailPSTFIle, childFolder, itemNamespace);
				}
			}

			// go through the messages in this folder
			if (folder.getContentCount() > 0)
			{

				// getNextChild works as a cursor over the folder's items and returns null after
				// the last one, which ends the loop. An item that is not a PSTMessage makes the
				// cast throw; at this first call the outer handler catches it, and at later calls
				// the handler around the next fetch stops the loop.
				PSTMessage email = (PSTMessage)folder.getNextChild();

				while (email != null)
				{
					// The raw header block is parsed as a bodiless MIME message, so JavaMail
					// splits it into header lines and supplies the sent date; getBytes uses the
					// platform default charset.
					String headers = email.getTransportMessageHeaders();
					Properties props = new Properties();
					Session sess     = Session.getDefaultInstance(props);
					ByteArrayInputStream is = new ByteArrayInputStream(headers.getBytes());
					MimeMessage mess = new MimeMessage(sess,is);
					Enumeration em = mess.getAllHeaderLines();
					String from = "";
					String to = "";
					String cc = "";
					String bcc = "";
					// Each pass tests the current line against four prefixes in a fixed order. On
					// a match, the text after the prefix is kept and the following lines are
					// appended while they are at most one character long. The first longer line
					// becomes the current line and is tested against the remaining prefixes in the
					// same pass.
					while ( em.hasMoreElements()) {

						String line = (String)em.nextElement();
						// The prefix is matched case-insensitively, and the value kept is
						// everything after the first five characters, trimmed.
						boolean field = line.toLowerCase().startsWith(strings[74]);

						try {
							if (field) {
								from = line.substring(5,line.length()).trim();
								String newLine = (String)em.nextElement();
								// split("") gives one element for an empty or one-character string
								// and one per character otherwise. For example, from "a@b"
								// followed by the lines "" and "c" becomes "a@bc", and a following
								// line "ab" stops the loop.
								while (newLine.split("").length <= 1) {
									from += newLine.trim();
									newLine = (String) em.nextElement();
								}
								line = newLine;
							}
						}
						catch (Exception ex) {
							// Running out of header lines inside the lookahead makes nextElement
							// throw; the error is logged and the value gathered so far is kept.
							errorLogger.errorWithClassInfo("", ex, false, PSTIndexer.class);
						}

						// For this prefix and the cc and bcc prefixes, three characters are
						// dropped before trimming.
						field = line.toLowerCase().startsWith(strings[65]);
						try {

							if (field) {
								to = line.substring(3, line.length()).trim();
								String newLine = (String)em.nextElement();
								while (newLine.split("").length <= 1) {
									to += newLine.trim();
									newLine = (String) em.nextElement();
								}
								line = newLine;
							}
						}
						catch (Exception ex) {
							errorLogger.errorWithClassInfo("", ex, false, PSTIndexer.class);
						}
						field = line.toLowerCase().startsWith(strings[68]);
						try {
							if (field) {
								cc = line.substring(3, line.length()).trim();
								String newLine = (String)em.nextElement();
								while (newLine.split("").length <= 1) {
									cc += newLine.trim();
									newLine = (String) em.nextElement();
								}
								line = newLine;
							}
						}
						catch (Exception ex) {
							errorLogger.errorWithClassInfo("", ex, false, PSTIndexer.class);
						}
						field = line.toLowerCase().startsWith(strings[49]);
						try {
							if (field) {
								bcc = line.substring(3, line.length()).trim();
								String newLine = (String)em.nextElement();
								while (newLine.split("").length <= 1) {
									bcc += newLine.trim();
									newLine = (String) em.nextElement();
								}
								line = newLine;
							}	
						}
						catch (Exception ex) {
							errorLogger.errorWithClassInfo("", ex, false, PSTIndexer.class);
						}
					}
					// Comes from the parsed headers, so it is null when the block has no date
					// header; indexEmail then throws on it and logs the email as not indexed.
					Date sentDate = mess.getSentDate();

					String messageid = email.getInternetMessageId();
					// Drops the first and last character, so "<id>" becomes "id"; an id shorter
					// than two characters makes substring throw, which ends this folder.
					messageid = messageid.substring(1,messageid.length()-1);
					String subject = email.getSubject();
					String emailBody = email.getBody();
					int numberOfAttachments = email.getNumberOfAttachments();
					
					// Carries everything indexEmail reads; its list of attachment files is filled
					// only after the attachment loop.
					EmailIndexerMessage efsim = new EmailIndexerMessage();
					efsim.setCollection(collection);
					efsim.setiLogger(infoLogger);
					efsim.setsLogger(errorLogger);
					efsim.setScannerSettings(collection.getScannerSettings());
					efsim.setHeaders(headers);
					// The email gets the PST path behind a table prefix, while attachment messages
					// get the bare path.
					efsim.setFile(strings[88] + emailPSTFIle);
					efsim.setFolder(folder.getDisplayName());
					efsim.setMessageid(messageid);
					efsim.setSentDate(sentDate);
					efsim.setFrom(from);
					efsim.setTo(to);
					efsim.setCc(cc);
					efsim.setBcc(bcc);
					efsim.setSubject(subject);
					efsim.setBody(emailBody);
					efsim.setSize(email.getMessageSize());
					efsim.setAttachments(numberOfAttachments);



					// Paths of attachments that passed the folder check, whether written now or
					// already on disk. Each one is also indexed on its own through indexAttachment
					// before the email.
					ArrayList attFiles = new ArrayList();
					String name = null;
					for (int i = 0; i < numberOfAttachments; i++)
					{
						PSTAttachment attachment = email.getAttachment(i);
						InputStream attachmentStream = attachment.getFileInputStream();
						// The long filename is preferred, and an attachment without one falls back
						// to the short name.
						name = attachment.getLongFilename();
						if(name.isEmpty()) {
							name = attachment.getFilename();
						}
						File attachmentFolder = new File(CollectionManager.getRealBasePath() + File.separator + strings[0]);
						// The saved name is the message id joined directly to the attachment name.
						// A second attachment with the same name in one message maps to the same
						// file, which is then not rewritten but is indexed again.
						String fileName=CollectionManager.getRealBasePath() + File.separator + strings[0] + File.separator + messageid + "" + name;
						File attachmentFile = new File(fileName);
						// Attachments whose canonical path falls outside the attachment folder,
						// for example through ".." in the name, are neither written, listed nor
						// indexed.
						if (!isInsideFolder(attachmentFolder, attachmentFile)) {
							attachmentStream.close();
							continue;
						}
						attFiles.add(fileName);
						//save attachment on disk
						if(!attachmentFile.exists()) {
							// An existing file is reused as is, so scanning the same PST again
							// does not rewrite its attachments.
							FileOutputStream out = new FileOutputStream(fileName);
							int bufferSize = 8176;
							byte[] buffer = new byte[bufferSize];
							int count = attachmentStream.read(buffer);
							// read() returns -1 when nothing is left
							while (count > 0)
							{
								out.write(buffer, 0, count);
								count = attachmentStream.read(buffer);
							}
							out.close();
							attachmentStream.close();
						}

						AttachmentIndexerMessage asim = new AttachmentIndexerMessage();
						asim.setCollection(collection);
						asim.setFile(emailPSTFIle);
						asim.setFolder(folder.getDisplayName());
						asim.setMessageid(messageid);
						asim.setSentDate(sentDate);
						asim.setAttName(fileName);
						asim.setMime(attachment.getMimeTag());
						// Read from disk after saving, so it is the size of the written bytes, or
						// of the earlier file when one already existed.
						asim.setSize(attachmentFile.length());
						asim.setiLogger(infoLogger);
						asim.setsLogger(errorLogger);
						asim.setDebug(debug);
						// Detected from the saved file; indexAttachment uses this charset for the
						// HTML reader and for the format-specific parsers.
						asim.setCharset(IndexerHelper.getCharSet(attachmentFile, collection, codepageDetector));
						indexAttachment(asim);

					}

					// Set only now, so the email document lists just the attachments kept by the
					// folder check.
					efsim.setAttFiles(attFiles);
					indexEmail(efsim);

					// A failure while fetching the next item is logged and stops this folder's
					// messages; its subfolders were already done.
					try{
						email = (PSTMessage)folder.getNextChild();
					}catch(Exception ex){
						errorLogger.errorWithClassInfo("", ex, false, PSTIndexer.class);
						break;
					}
				}
			}
		} catch (Exception ex) {
			// any other failure ends the processing of this folder
			errorLogger.errorWithClassInfo("", ex, false, PSTIndexer.class);
		}

	}

	/**
	 * Compares canonical paths, which resolve "." and ".." segments, and adds a trailing separator
	 * to the base. With base /data/att, the file /data/attx/f therefore fails the prefix test, and
	 * the folder itself is not inside itself. getCanonicalPath can throw IOException, which ends
	 * the caller's folder.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

	/**
	 * Builds one JSON document for an email and passes it to the collection, unless indexedDates
	 * shows it was indexed with a sent date at least as late. Every Exception and Error is caught
	 * and logged, and the dom4j document is cleared in finally, including after the early return.
	 */
	public void indexEmail(EmailIndexerMessage idxmsg){
		long start = System.currentTimeMillis();

		Document document = DocumentHelper.createDocument();
		try {
			Collection collection = idxmsg.getCollection();
			Properties settings = collection.getSettings();
			// Only the file part is lowercased and trimmed before the separator and message id are
			// added; the MD5 hex of this string becomes the id. The same message found under the
			// same PST path therefore gets the same id on every run.
			String idField = idxmsg.getFile().toLowerCase().trim()+File.separatorChar+idxmsg.getMessageid();

			XContentBuilder jsonBuilder = null;
			try {
				jsonBuilder = XContentFactory.jsonBuilder().startObject();
				String idword = DigestUtils.md5Hex(idField);
				jsonBuilder.field(strings[35], idword);
				jsonBuilder.field(strings[77], idField);
				jsonBuilder.field(strings[40], collection.getCollectionID());
				jsonBuilder.field(strings[42], collection.getName());

				// This formatter serves only the log lines; the stored date fields use the Joda
				// ISO strings.
				TimeZone tz = TimeZone.getTimeZone(strings[25]);
				Calendar cal = GregorianCalendar.getInstance(tz);
				DateFormat utcFormat = new SimpleDateFormat(strings[37], Locale.US);
				utcFormat.setCalendar(cal);

				Date sentDate = idxmsg.getSentDate();

				// The sent instant is shown in the zone named by the table entry. Joda's toString
				// gives the ISO 8601 form with offset that ISODateTimeFormat.dateTime parses.
				DateTime indexDateTime = new DateTime(sentDate.getTime());
				indexDateTime = indexDateTime.withZone(DateTimeZone.forID(strings[13]));

				String sdateStr = indexDateTime.toString();

				// Same instant as sentDate, because a zone change does not alter the milliseconds.
				Date sDate = new Date(indexDateTime.getMillis());
				String utcDateStr = utcFormat.format(sDate);

				// a stored date means the message was indexed before
				String prevDateStr =  (String)indexedDates.get(idword);
				// The entry is removed whether or not the email is then skipped, so a later email
				// with the same id in this run finds no entry and is indexed.
				if(prevDateStr!=null){
					indexedDates.remove(idword);
					DateTime lastIndexedDateTime = ISODateTimeFormat.dateTime().parseDateTime(prevDateStr);
					lastIndexedDateTime = lastIndexedDateTime.withZone(DateTimeZone.forID(strings[13]));
					Date prevDate = lastIndexedDateTime.toDate();

					// Equal dates count as unchanged, and the email is skipped.
					if((sDate).compareTo(prevDate)<=0){
						infoLogger.info(collection.getName()+strings[69]+idField.toString()+strings[56]+utcDateStr+"");
						// not modified since the last indexing
						return;
					}
					else{
						infoLogger.info(collection.getName()+strings[112]+idField.toString()+strings[56]+utcDateStr+"");
					}
				}
				// Both date fields get the sent date in the same ISO form.
				jsonBuilder.field(strings[115], sdateStr);
				jsonBuilder.field(strings[50], sdateStr);

				//actual indexed date
				Date now = GregorianCalendar.getInstance(tz).getTime();
				// The calendar lookup simply yields the current instant; only the Joda zone below
				// affects the stored text.
				DateTime IndexDateTime = new DateTime(now.getTime());

				IndexDateTime = IndexDateTime.withZone(DateTimeZone.forID(strings[13]));
				String aFullyindexedDate = IndexDateTime.toString();



				jsonBuilder.field(strings[16], aFullyindexedDate);
				jsonBuilder.field(strings[84], idxmsg.getSize());
				String subject = idxmsg.getSubject();
				jsonBuilder.field(strings[63], subject);
				String subject1 = new String();
				if(subject.length()>35) {
					subject1 = subject.substring(0, 35);
				}
				else {
					subject1 = subject;
				}
				// The type field is a fixed table value for every email, where attachments store
				// their detected format.
				jsonBuilder.field(strings[61], strings[92]);
				jsonBuilder.field(strings[108], idxmsg.getFrom());
				jsonBuilder.field(strings[116], idxmsg.getTo());
				jsonBuilder.field(strings[99], idxmsg.getHeaders());
				jsonBuilder.field(strings[53],idxmsg.getMessageid());
				jsonBuilder.field(strings[94], idxmsg.getFile());
				jsonBuilder.field(strings[18], idxmsg.getFolder());
				jsonBuilder.field(strings[52], idxmsg.getBcc());
				jsonBuilder.field(strings[67], idxmsg.getCc());
				jsonBuilder.field(strings[64],idxmsg.getAttachments());
				jsonBuilder.field(strings[98], idxmsg.getSubject());
				ArrayList attFiles = idxmsg.getAttFiles();
				String afiles = "";
				// Joins the attachment paths gathered in processPSTFolder into one field value; an
				// email without kept attachments gets an empty string.
				for(int z=0;z<attFiles.size();z++) {
					String attFile = (String) attFiles.get(z);
					if(afiles.equals(""))
						afiles = attFile;
					else
						afiles = afiles + "" + attFile;
				}
				jsonBuilder.field(strings[22],afiles);
				String emailBody = idxmsg.getBody();
				String language = emailBody.trim();
				String field;
				// The body is passed through validateText only when it is not blank and the
				// collection's language code equals the table entry; the trimmed copy is used only
				// for the blank test.
				if (!language.equals("") && collection.getLanguageCode().equals(strings[29])){
					emailBody = Helper.validateText(emailBody);
				}
				jsonBuilder.field(strings[28], emailBody);

				// Each optional field follows the same rule: an absent setting takes the default
				// strings[111], and the field is added only when the value equals strings[41].
				field = settings.getProperty(strings[118]);
				if(field == null) field = strings[111];
				if(field.equals(strings[41])) jsonBuilder.field(strings[85], emailBody);

				field = settings.getProperty(strings[17]);
				if(field == null) field = strings[111];
				if(field.equals(strings[41])) {
					String namedContent = DigestUtils.md5Hex(emailBody);
					jsonBuilder.field(strings[9], namedContent);
				}

				field = settings.getProperty(strings[81]);
				if(field == null) field = strings[111];
				if(field.equals(strings[41])) {
					document.addElement( strings[36] ).addAttribute(strings[21], strings[6]).addText(emailBody);
				}

				field = settings.getProperty(strings[79]);
				if(field == null) field =strings[41];
				jsonBuilder.field(strings[28], emailBody);
				field = "";

				if(!field.trim().equals("") && collection.getLanguageCode().equals(strings[29])){
					field = Helper.validateText(field);
				}
				// fall back to the start of the body as description
				if(field.equals("")){
					// The description always comes from the body. A 300-character body gives its
					// first 256 characters plus the strings[62] suffix, and a body of 256
					// characters or fewer is used whole.
					if(emailBody.length()>256){
						field = emailBody.substring(0, 256)+strings[62];
					}else{
						field = emailBody;
					}
				}
				jsonBuilder.field(strings[71], field);
				jsonBuilder.field(strings[87], collection.getLanguageCode());

				int crawldepth = 1;
				try {
					// A missing setting becomes "", and parseInt throws on it, as on any
					// non-number; both cases fall back to a depth of 1.
					String crawl_depth = collection.getSettings().getProperty(strings[110]); 
					if(crawl_depth == null) crawl_depth = "";
					crawldepth = Integer.parseInt(crawl_depth);
				}
				catch(Exception ex) {
					crawldepth = 1;
				}
				jsonBuilder.field(strings[110], crawldepth);

				jsonBuilder.endObject();
				// The id and the MD5 hex of the body are passed together. Success is logged with
				// the milliseconds since the method started, and a false result writes no log
				// line.
				boolean addStatus = collection.addDocument(jsonBuilder,idword,DigestUtils.md5Hex(emailBody));
				long end = System.currentTimeMillis();
				if(addStatus) {
					idxmsg.getiLogger().info(collection.getName() +strings[51]+idword+strings[30]+ (end-start) + strings[8]);
				}
			} catch (Exception ex) {
				errorLogger.errorWithClassInfo("", ex, false, PSTIndexer.class);
				idxmsg.getsLogger().error( collection.getName() +strings[12]+idField,ex);
				idxmsg.getiLogger().error( collection.getName() +strings[12]+idField,ex);
			} catch (Throwable ex) {
				// Also catches Errors such as OutOfMemoryError, so one bad email does not stop the
				// folder walk.
				errorLogger.errorWithClassInfo("", ex, false, PSTIndexer.class);
				idxmsg.getsLogger().error( collection.getName() +strings[12]+idField,ex);
				idxmsg.getiLogger().error( collection.getName() +strings[12]+idField,ex);
			}
		}
		finally{
			//clear the doc
			if(document!=null) {
				document.clearContent();
			}
			document=null;				
		}
	}

	/**
	 * Indexes one saved attachment file. A parser is chosen from Helper.getFormat and, in three
	 * format groups, also from the extension; it supplies the title, keywords, metadata, content
	 * and description. The id is the file URL itself, not a hash, and the file's modification time
	 * decides against indexedDates whether the file is indexed again. A format without a branch
	 * leaves the parser null, so nothing is indexed and nothing is logged.
	 */
	public void indexAttachment(AttachmentIndexerMessage idxmsg){
		File dataFile = new File(idxmsg.getAttName());
		Collection collection = idxmsg.getCollection();
		DocumentParser aph = null;
		URL url = null;
		String fileUrl = dataFile.getName();
		String extn = Helper.getFormat(dataFile);
		Properties settings = collection.getSettings();
		Document document = DocumentHelper.createDocument();
		try {
			long start = System.currentTimeMillis();
			// The file URL's string form is both the document id and, with a table entry removed,
			// the path field.
			url = dataFile.toURL();
			if(idxmsg.isDebug()) {
				idxmsg.getiLogger().info(collection.getName() + strings[80] + url.toString()+strings[7]);
			}
			// The file is read line by line in the detected charset and rejoined with "\n", so
			// every original line ending becomes "\n" before parsing.
			if (extn.equals(strings[55])) {	

				StringWriter writer = null;
				BufferedReader reader = null;
				writer = new StringWriter();
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile),idxmsg.getCharset()));
				String line = "";
				while ((line = reader.readLine()) != null)
				{
					writer.write(line + "\n");
				}
				reader.close();
				// If building the first HTML parser throws, the second one parses the same text.
				try{
					aph = new HTMLDocumentParser2(writer.toString(), idxmsg.getCharset());
					aph.setProperty(new Properties());

				}catch(Exception ex){
					aph = new HTMLDocumentParser(writer.toString(), idxmsg.getCharset());
					aph.setProperty(new Properties());						
				}

			} else if (extn.equals(strings[2])) {

				aph = new PDFDocumentParser(url,idxmsg.getCharset());
			} else if(extn.equals(strings[59])){
				if(Helper.getExt(dataFile).endsWith(strings[73])){
					aph = new AutoParser(url);
				}else if(Helper.getExt(dataFile).endsWith(strings[14])){
					aph = new AutoParser(url);
				}else if(Helper.getExt(dataFile).endsWith(strings[5])){
					aph = new AutoParser(url);
				}else if(Helper.getExt(dataFile).endsWith(strings[31])){
					aph = new AutoParser(url);
				}else if(Helper.getExt(dataFile).endsWith(strings[70])){
					aph = new AutoParser(url);
				}else if(Helper.getExt(dataFile).endsWith(strings[113])){
					aph = new AutoParser(url);
				}else
					aph = new WordDocumentParser(url,idxmsg.getCharset());
			}else if(extn.equals(strings[1])){
				if(Helper.getExt(dataFile).endsWith(strings[47])){
					aph = new AutoParser(url);
				}else if(Helper.getExt(dataFile).endsWith(strings[44])){
					aph = new AutoParser(url);
				}else if(Helper.getExt(dataFile).endsWith(strings[93])){
					aph = new AutoParser(url);
				}else if(Helper.getExt(dataFile).endsWith(strings[83])){
					aph = new AutoParser(url);
				}else if(Helper.getExt(dataFile).endsWith(strings[95])){
					aph = new AutoParser(url);
				}else if(Helper.getExt(dataFile).endsWith(strings[102])){
					aph = new AutoParser(url);
				}else if(Helper.getExt(dataFile).endsWith(strings[89])){
					aph = new AutoParser(url);
				}else if(Helper.getExt(dataFile).endsWith(strings[57])){
					aph = new AutoParser(url);
				}else if(Helper.getExt(dataFile).endsWith(strings[32])){
					aph = new AutoParser(url);
				}else if(Helper.getExt(dataFile).endsWith(strings[72])){
					aph = new AutoParser(url);
				}else
					aph = new ExcelDocumentParser(url,idxmsg.getCharset());
			}					
			else if(extn.equals(strings[75])){
				if(Helper.getExt(dataFile).endsWith(strings[60])){
					aph = new AutoParser(url);
				}else if(Helper.getExt(dataFile).endsWith(strings[24])){
					aph = new AutoParser(url);
				}else if(Helper.getExt(dataFile).endsWith(strings[15])){
					aph = new AutoParser(url);
				}else if(Helper.getExt(dataFile).endsWith(strings[76])){
					aph = new AutoParser(url);
				}else if(Helper.getExt(dataFile).endsWith(strings[120])){
					aph = new AutoParser(url);
				}else if(Helper.getExt(dataFile).endsWith(strings[39])){
					aph = new AutoParser(url);
				}else if(Helper.getExt(dataFile).endsWith(strings[104])){
					aph = new AutoParser(url);
				}else if(Helper.getExt(dataFile).endsWith(strings[66])){
					aph = new AutoParser(url);
				}else if(Helper.getExt(dataFile).endsWith(strings[91])){
					aph = new AutoParser(url);
				}else
					aph = new PPTDocumentParser(url,idxmsg.getCharset());
			}	
			else if(extn.equals(strings[19])){
				aph = new RTFDocumentParser(url,idxmsg.getCharset());
			}
			else if(extn.equals(strings[97])){
				// The formats with a dedicated parser get the detected charset; AutoParser and
				// ApertureAutoParser get only the URL.
				aph = new TextDocumentProcessor(url,idxmsg.getCharset());
			}
			else if(extn.equals(strings[23])){
				aph = new AutoParser(url);
			}else if(extn.equals(strings[33])){
				aph = new ApertureAutoParser(url);
			}
			else if(extn.equals(strings[105])){
				aph = new AutoParser(url);
			}
			else if(extn.equals(strings[27])){
				aph = new AutoParser(url);
			}
			else if(extn.equals(strings[106])){
				aph = new AutoParser(url);
			}else if(extn.equals(strings[54])){
				aph = new AutoParser(url);
			}else if(extn.equals(strings[82])){
				aph = new AutoParser(url);
			}
			else if(extn.equals(strings[11])){
				aph = new AutoParser(url);
			}
			else if(extn.equals(strings[78])){
				aph = new AutoParser(url);
			}
			else if(extn.equals(strings[38])){
				aph = new AutoParser(url);
			}
			else if(extn.equals(strings[117])){
				aph = new AutoParser(url);
			}
			else if(extn.equals(strings[96])){
				aph = new AutoParser(url);
			}
			else if(extn.equals(strings[86])){
				aph = new AutoParser(url);
			}
			else if(extn.equals(strings[100])){
				aph = new AutoParser(url);
			}
			else if(extn.equals(strings[48])){
				aph = new AutoParser(url);
			}
			else if(extn.equals(strings[20])){
				aph = new ApertureAutoParser(url);
			}
			else if(extn.equals(strings[58])){
				aph = new AutoParser(url);
			}
			else if(extn.equals(strings[107])){
				aph = new AutoParser(url);
			}
			else if(extn.equals(strings[43])){
				aph = new AutoParser(url);
			}
			else if(extn.equals(strings[3])){
				aph = new AutoParser(url);
			}
			else if(extn.equals(strings[34])){
				aph = new AutoParser(url);
			}
			else if(extn.equals(strings[4])){
				aph = new AutoParser(url);
			}
			else if(extn.equals(strings[45])){
				aph = new AutoParser(url);
			}
			else if(extn.equals(strings[10])){
				aph = new AutoParser(url);
			}
			else if(extn.equals(strings[114])){
				aph = new AutoParser(url);
			}
			else if(extn.equals(strings[26])){
				aph = new AutoParser(url);
			}
			else if(extn.equals(strings[46])){
				aph = new AutoParser(url);
			}



			// The dom4j document stays empty on this path and is only cleared.
			if (null != aph) {
				XContentBuilder jsonBuilder = XContentFactory.jsonBuilder().startObject();
				dataFile.getAbsolutePath();

				String idword = url.toString().trim();
				jsonBuilder.field(strings[35], idword);
				jsonBuilder.field(strings[77], url.toString().replace(strings[101],""));
				jsonBuilder.field(strings[40], ""+collection.getCollectionID());
				jsonBuilder.field(strings[42], ""+collection.getName());
				jsonBuilder.field(strings[94], fileUrl);


				// The formatter is used only for log text; the stored fields use Joda ISO strings.
				TimeZone tz = TimeZone.getTimeZone(strings[25]);
				Calendar cal = GregorianCalendar.getInstance(tz);
				DateFormat utcFormat = new SimpleDateFormat(strings[37], Locale.US);
				utcFormat.setCalendar(cal);

				// add the index date even the document is not modified 
				long epoch = dataFile.lastModified();
				// For a file that already existed, this is the time of its first save, because
				// existing attachment files are not rewritten.
				Date date = new Date(epoch);
				String sdateStr = utcFormat.format(date);

				// Both date fields hold the modification time in the table zone, in the ISO form
				// parsed from indexedDates.
				DateTime indexDateTime = new DateTime(epoch);
				indexDateTime = indexDateTime.withZone(DateTimeZone.forID(strings[13]));
				String idateStr = indexDateTime.toString();

				jsonBuilder.field(strings[115], idateStr);
				jsonBuilder.field(strings[50], idateStr);

				if(this.debug) {
					this.infoLogger.info(collection.getName() + strings[12]+ url.toString()+ strings[103] + date);
				}   

				//proceed further only if the doc is new or updated. 					
				String indexedDate =  (String)indexedDates.get(idword);
				// Same rule as for emails: the entry is removed, and a modification time equal to
				// or earlier than the stored date skips the file. The parser is still closed in
				// finally.
				if(indexedDate!=null){
					indexedDates.remove(idword);
					DateTime lastIndexedDateTime = ISODateTimeFormat.dateTime().parseDateTime(indexedDate);
					lastIndexedDateTime = lastIndexedDateTime.withZone(DateTimeZone.forID(strings[13]));
					Date prevDate = lastIndexedDateTime.toDate();

					if((date).compareTo(prevDate)<=0){
						infoLogger.info(collection.getName()+strings[69]+url.toString()+strings[56]+sdateStr+"");
						return;
					}
					else{
						infoLogger.info(collection.getName()+strings[112]+url.toString()+strings[56]+sdateStr+"");
					}
				}

				//actual indexed date
				String dateStr = utcFormat.format(GregorianCalendar.getInstance(tz).getTime());
				// new DateTime() is the current instant; this becomes the time-of-indexing field.
				DateTime IndexDateTime = new DateTime();

				IndexDateTime = IndexDateTime.withZone(DateTimeZone.forID(strings[13]));
				String aFullyindexedDate=""+IndexDateTime.toString();

				jsonBuilder.field(strings[16],""+aFullyindexedDate);
				long len = dataFile.length();
				// The size is stored as a string here, while indexEmail stores the number as
				// given.
				jsonBuilder.field(strings[84], "" + len);
				// An empty or blank title is replaced by the file name.
				String title = aph.parseTitle();
				if (title.trim().equals(""))
					title = fileUrl;
				jsonBuilder.field(strings[63], title);
				String shortTitle = new String();
				// Titles longer than 35 characters are cut; for example, a 40-character title
				// keeps its first 35.
				if(title.length()>35) {
					shortTitle = title.substring(0, 35);
				}
				else {
					shortTitle = title;
				}						
				jsonBuilder.field(strings[90], shortTitle);
				String keywords = aph.parseKeywords();
				jsonBuilder.field(strings[119], keywords);
				jsonBuilder.field(strings[61], extn);
				// Each metadata entry becomes a field named by its key. Both key and value are
				// turned into strings with "" +, so a null becomes "null"; a null map adds
				// nothing.
				HashMap map = aph.parseMetaData();
				if(map!=null){
					Set s = map.entrySet();
					for (Iterator iterator = s.iterator(); iterator.hasNext();) {
						Map.Entry ent = (Map.Entry) iterator.next();
						jsonBuilder.field(""+ent.getKey(), ""+ent.getValue());
					}
				}
				String content = aph.parseContent();
				String field;
				String cont = content.trim();
				// validateText runs only for non-blank content and a matching language code.
				if(!cont.equals("") && collection.getLanguageCode().equals(strings[29])){
					content = Helper.validateText(content);	
				}				
				// Matches of the strings[109] pattern are replaced by spaces. The file name is
				// added only when the title is not already the file name, so title "Report" and
				// file "r.pdf" give "Report r.pdf " followed by the content.
				if(title.equals(fileUrl)){
					jsonBuilder.field(strings[28], title+" "+content.replaceAll(strings[109], " "));
				}else{
					jsonBuilder.field(strings[28], title+" "+fileUrl+" "+content.replaceAll(strings[109], " "));
				}

				field = settings.getProperty(strings[118]);
				if(field == null) field =strings[111];
				if(field.equals(strings[41])) jsonBuilder.field(strings[85], content);			

				field = settings.getProperty(strings[17]);
				if(field == null) field =strings[111];
				if(field.equals(strings[41])) {
					String namedContent = DigestUtils.md5Hex(content);
					jsonBuilder.field(strings[9], namedContent);
				}
				field = settings.getProperty(strings[81]);
				if(field == null) field =strings[111];
				field = settings.getProperty(strings[79]);
				if(field == null) field =strings[41];
				// A blank description from the parser is kept blank but still validated; an empty
				// one falls back to the first 256 characters of the content plus the suffix, as
				// for emails.
				String description = aph.parseDescription();
				String desc = description.trim();
				if(!desc.trim().equals("") && collection.getLanguageCode().equals(strings[29])){
					description = Helper.validateText(description);
				}
				// fall back to the start of the content as description
				if(description.equals("")){
					if(content.length()>256){
						description = content.substring(0, 256)+strings[62];
					}else{
						description = content;
					}
				}
				jsonBuilder.field(strings[71], description);
				jsonBuilder.field(strings[87], collection.getLanguageCode());
				jsonBuilder.endObject();

				collection.addDocument(jsonBuilder,idword,DigestUtils.md5Hex(content));
				long end = System.currentTimeMillis();
				aph.close();
				document.clearContent();
				document=null;
				jsonBuilder.close();
				idxmsg.getiLogger().info(collection.getName() +strings[51]+url.toString()+strings[30]+ (end-start) + strings[8]);
			}

		} catch (IOException ex) {
			// I/O failures go only to the message's two loggers, not through errorWithClassInfo as
			// the other failures do.
			idxmsg.getsLogger().error( collection.getName() +strings[12]+url.toString(),ex);
			idxmsg.getiLogger().error(collection.getName() +strings[12]+url.toString(),ex);

		} catch (Exception ex) {
			errorLogger.errorWithClassInfo("", ex, false, PSTIndexer.class);
			idxmsg.getsLogger().error( collection.getName() +strings[12]+url.toString(),ex);
			idxmsg.getiLogger().error( collection.getName() +strings[12]+url.toString(),ex);

		} catch (Throwable ex) {
			errorLogger.errorWithClassInfo("", ex, false, PSTIndexer.class);
			idxmsg.getsLogger().error( collection.getName() +strings[12]+url.toString(),ex);
			idxmsg.getiLogger().error( collection.getName() +strings[12]+url.toString(),ex);

		}
		finally{
			// Runs on every path, including the early return for unchanged files, so the parser is
			// always closed when one was built.
			if(aph!=null){
				aph.close();
			}
			//clear the doc
			if(document!=null) {
				document.clearContent();
			}
			document=null;				
		}
	}

	// Encoded string table, decoded once when the class is loaded
	private static final String[] strings;

	static {
		final int[] masks = { 138, 230, 52, 67, 252, 22, 167 };
		// Sized for the whole table; count advances once per decoded chunk across both parts.
		String[] decoded = new String[121];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		int chunkLength = 11;
		int pos = -1;
		int key = 202;
		boolean lastPart = false;
		while (true) {
			pos++;
			// Each chunk starts at pos; the character right after it gives the length of the next
			// chunk.
			char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				// Each character is XORed with the part's key combined with a mask picked by its
				// index modulo 7, so the masks repeat every seven characters.
				chars[i] = (char) (chars[i] ^ (key ^ masks[i % 7]));
			}
			// Interned, so equal decoded entries share one String instance.
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			// While characters remain, the length character at pos is read, and the pos++ at the
			// top of the loop steps past it.
			if (pos < length) {
				chunkLength = encoded.charAt(pos);
				continue;
			}
			// Decoding stops only after the second part runs out.
			if (lastPart) {
				break;
			}
			// the second part of the table uses its own key
			lastPart = true;
			// The second part restarts with its own text, its own first chunk length and its own
			// key.
			encoded = "";
			length = encoded.length();
			chunkLength = 8;
			pos = -1;
			key = 61;
		}
		// The table is published only once decoding has finished, before any method of the class
		// can run.
		strings = decoded;
	}
}
