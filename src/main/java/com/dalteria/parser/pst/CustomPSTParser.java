/*
 * Reads a PST mail store through Tika. The parse step copies the stream into a temporary file,
 * opens it as a PSTFile, walks the folder tree from its root folder in depth-first order and
 * passes each message to parseMessage. parseMessage sends the message body and then its
 * attachments to the parse context's embedded document extractor. One XHTML document wraps the
 * whole walk, and the temporary resources and PST file are released in a finally block.
 */
package com.dalteria.parser.pst;

import com.pff.PSTAttachment;
import com.pff.PSTException;
import com.pff.PSTFile;
import com.pff.PSTFolder;
import com.pff.PSTMessage;
import com.pff.PSTObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.extractor.EmbeddedDocumentUtil;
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

/**
 * Tika parser for Outlook PST files. Every message is handed to the embedded
 * document extractor of the parse context as a plain text document (its body)
 * with the message fields in its metadata; every attachment follows as an
 * embedded file stream whose relationship id is the id of its message.
 */
public class CustomPSTParser extends AbstractParser {

	/**
	 * Its string form is "application/vnd.ms-outlook-pst", which is also written to the outer
	 * metadata's content type.
	 */
	public static final MediaType PST = MediaType.application("vnd.ms-outlook-pst");

	/** Metadata keys of the message fields that Tika has no name for */
	public static final String FOLDER = "folder";
	public static final String HEADERS = "headers";
	public static final String ATTACHMENTS = "attachments";

	@Override
	public Set<MediaType> getSupportedTypes(ParseContext context) {
		return Collections.singleton(PST);
	}

	@Override
	public void parse(InputStream stream, ContentHandler handler, Metadata metadata, ParseContext context)
			throws IOException, SAXException, TikaException {
		XHTMLContentHandler xhtml = new XHTMLContentHandler(handler, metadata);
		metadata.set(Metadata.CONTENT_TYPE, PST.toString());
		xhtml.startDocument();
		TemporaryResources tmp = new TemporaryResources();
		PSTFile pstFile = null;
		try {
			// PSTFile needs a file, so TikaInputStream spools a plain stream to a temporary file
			// held by tmp; tmp.dispose() below deletes it.
			pstFile = new PSTFile(TikaInputStream.get(stream, tmp).getFile());
			EmbeddedDocumentExtractor extractor = EmbeddedDocumentUtil.getEmbeddedDocumentExtractor(context);
			parseFolder(pstFile.getRootFolder(), "", xhtml, extractor);
		} catch (PSTException e) {
			// Wrapping keeps the exceptions this method throws to the ones the Tika parser
			// interface declares.
			throw new TikaException(e.getMessage(), e);
		} finally {
			// pstFile stays null when opening failed, so only a file that was opened gets closed.
			if (pstFile != null) {
				pstFile.close();
			}
			tmp.dispose();
		}
		xhtml.endDocument();
	}

	private void parseFolder(PSTFolder folder, String parentPath, XHTMLContentHandler xhtml,
			EmbeddedDocumentExtractor extractor) throws PSTException, IOException, SAXException {
		// Paths build up from the root, for example parent "" and folder "Inbox" give "/Inbox",
		// and its subfolder "Work" gives "/Inbox/Work".
		String path = parentPath + "/" + folder.getDisplayName();
		if (folder.getContentCount() > 0) {
			PSTObject child = folder.getNextChild();
			while (child != null) {
				// Children that are not messages are passed over, and getNextChild moves on to the
				// next one either way.
				if (child instanceof PSTMessage) {
					parseMessage((PSTMessage) child, path, xhtml, extractor);
				}
				child = folder.getNextChild();
			}
		}
		if (folder.hasSubfolders()) {
			for (PSTFolder subFolder : folder.getSubFolders()) {
				parseFolder(subFolder, path, xhtml, extractor);
			}
		}
	}

	private void parseMessage(PSTMessage message, String folderPath, XHTMLContentHandler xhtml,
			EmbeddedDocumentExtractor extractor) throws PSTException, IOException, SAXException {
		String messageId = message.getInternetMessageId();
		// A message with no internet message id gets its descriptor node id instead, so every
		// message and its attachments share a non-empty relationship id.
		if (messageId == null || messageId.equals("")) {
			messageId = String.valueOf(message.getDescriptorNodeId());
		}
		Metadata mail = new Metadata();
		mail.set(Metadata.RESOURCE_NAME_KEY, messageId);
		mail.set(Metadata.EMBEDDED_RELATIONSHIP_ID, messageId);
		mail.set(TikaCoreProperties.TITLE, message.getSubject());
		mail.set(Metadata.MESSAGE_FROM, message.getSenderName() + " <" + message.getSenderEmailAddress() + ">");
		mail.set(Metadata.MESSAGE_TO, message.getDisplayTo());
		mail.set(Metadata.MESSAGE_CC, message.getDisplayCC());
		mail.set(Metadata.MESSAGE_BCC, message.getDisplayBCC());
		mail.set(HEADERS, message.getTransportMessageHeaders());
		mail.set(FOLDER, folderPath);
		mail.set(Metadata.CONTENT_LENGTH, String.valueOf(message.getMessageSize()));
		Date date = message.getMessageDeliveryTime();
		// The delivery time is preferred and the creation time is the fallback; CREATED stays
		// unset when both are null.
		if (date == null) {
			date = message.getCreationTime();
		}
		if (date != null) {
			mail.set(TikaCoreProperties.CREATED, date);
		}
		StringBuilder names = new StringBuilder();
		// Names are joined with ", ", so "a.pdf" and "b.doc" give "a.pdf, b.doc". This list
		// includes attachments that are skipped below for having no content stream.
		for (int i = 0; i < message.getNumberOfAttachments(); i++) {
			if (names.length() > 0) {
				names.append(", ");
			}
			names.append(getName(message.getAttachment(i)));
		}
		mail.set(ATTACHMENTS, names.toString());

		byte[] body = message.getBody().getBytes(StandardCharsets.UTF_8);
		// The extractor may refuse the message body; its attachments are still offered one by one.
		if (extractor.shouldParseEmbedded(mail)) {
			extractor.parseEmbedded(new ByteArrayInputStream(body), xhtml, mail, true);
		}

		for (int i = 0; i < message.getNumberOfAttachments(); i++) {
			PSTAttachment attachment = message.getAttachment(i);
			InputStream content = attachment.getFileInputStream();
			// An attachment with no file stream gets no document of its own, and the loop
			// continues with the next one.
			if (content == null) {
				continue;
			}
			Metadata attached = new Metadata();
			attached.set(Metadata.RESOURCE_NAME_KEY, getName(attachment));
			attached.set(Metadata.EMBEDDED_RELATIONSHIP_ID, messageId);
			attached.set(Metadata.CONTENT_LENGTH, String.valueOf(attachment.getSize()));
			// The stream of each attachment is closed after it is offered, whether or not the
			// extractor accepts it.
			try (TikaInputStream in = TikaInputStream.get(content)) {
				if (extractor.shouldParseEmbedded(attached)) {
					extractor.parseEmbedded(in, xhtml, attached, true);
				}
			}
		}
	}

	private static String getName(PSTAttachment attachment) {
		String name = attachment.getLongFilename();
		// The long filename is used, and the short filename is the fallback when the long one is
		// null or empty.
		return name == null || name.isEmpty() ? attachment.getFilename() : name;
	}
}
