package com.dalteria.parser.pdf;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.scanner.akka.business.filesystem.IndexerHelper;
import com.dalteria.util.CustomURLEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.io.RandomAccessBuffer;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.sax.ExpandedTitleContentHandler;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PDFDocumentParser implements DocumentParser {

	private static final String[] STRINGS;

	/*
	 * Builds the string table from two packed literals; every piece is
	 * preceded by its length and XOR-masked with a per-pass key.
	 */
	static {
		String[] decoded = new String[14];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char pieceLength = '\u0004';
		int key = 128;
		int pass = -1;
		int index = -1;
		while (true) {
			index++;
			decoded[count++] = decode(packed.substring(index, index + pieceLength), key);
			if ((index += pieceLength) < packedLength) {
				pieceLength = packed.charAt(index);
				continue;
			}
			if (pass == 0) {
				break;
			}
			packed = "";
			packedLength = "".length();
			pieceLength = '\u0006';
			index = -1;
			key = 196;
			pass = 0;
		}
		STRINGS = decoded;
	}

	private URL url;

	private String sourceLabel;

	private boolean enabled = true;

	private PDDocument document = null;

	private PDDocumentInformation documentInfo = null;

	private Properties requestProperties = new Properties();

	private InputStream inputStream = null;

	private byte[] data = null;

	private static String configValue = null;

	private SBLogger logger = LogManager.getLogger(STRINGS[7]);

	public static String getConfigValue() {
		return configValue;
	}

	public PDFDocumentParser(URL url) throws Exception {
		this.url = url;
		this.sourceLabel = null;
		loadDocument();
	}

	public PDFDocumentParser(URL url, String inSourceLabel) throws Exception {
		this.url = url;
		this.sourceLabel = inSourceLabel;
		loadDocument();
	}

	public PDFDocumentParser(InputStream inputStream, String inSourceLabel)
			throws Exception {
		this.inputStream = inputStream;
		this.sourceLabel = inSourceLabel;
		loadDocument();
	}

	public PDFDocumentParser(URL inUrl, String inSourceLabel, Properties props)
			throws Exception {
		this.url = inUrl;
		this.sourceLabel = inSourceLabel;
		this.requestProperties = props;
		loadDocument();
	}

	private static String decode(String piece, int key) {
		char[] chars = piece.toCharArray();
		for (int k = 0; k < chars.length; k++) {
			int mask;
			switch (k % 7) {
			case 0:
				mask = 136;
				break;
			case 1:
				mask = 69;
				break;
			case 2:
				mask = 91;
				break;
			case 3:
				mask = 187;
				break;
			case 4:
				mask = 197;
				break;
			case 5:
				mask = 99;
				break;
			default:
				mask = 29;
				break;
			}
			chars[k] = (char) (chars[k] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

	private void loadDocument() throws Exception {
		String pdfResourceDir = CollectionManager.getRealBasePath()
				+ File.separator + STRINGS[13];
		File filepdf = new File(pdfResourceDir);
		if (!filepdf.exists()) {
			filepdf.mkdir();
		}
		try {
			data = IOUtils.toByteArray(openInputStream());
			PDFParser parser = new PDFParser(new RandomAccessBuffer(data));
			parser.parse();
			this.document = parser.getPDDocument();

			this.documentInfo = this.document.getDocumentInformation();
		} catch (Exception ex) {
			if (this.document != null) {
				close();
			}
			throw new Exception(ex);
		}
	}

	@Override
	public String parseContent() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			OutputStreamWriter writer = new OutputStreamWriter(bout);

			PDFTextStripper stripper = new PDFTextStripper();

			stripper.writeText(this.document, writer);

			writer.close();
		} catch (Exception e) {
			this.logger.errorWithClassInfo("", e, false, PDFDocumentParser.class);
		}

		String finaldata = "";
		try {
			String address = String.valueOf(this.url);
			if (this.url == null || address.startsWith(STRINGS[10])) {
				finaldata = bout.toString().trim();
			} else {
				finaldata = bout.toString(STRINGS[6]).trim();
			}
		} catch (Exception e) {
			this.logger.errorWithClassInfo("", e, false, PDFDocumentParser.class);
		}

		return finaldata;
	}

	@Override
	public String parseTitle() throws IOException {
		String title = "";
		if ((this.documentInfo != null) && (this.documentInfo.getTitle() != null)) {
			title = this.documentInfo.getTitle();
		}

		if ((title == null) || (title.isEmpty())) {
			title = getTitle(new ByteArrayInputStream(data));
		}
		if ((title == null) || (title.isEmpty())) {
			String html = getHTMLFromPDF(new ByteArrayInputStream(data));
			Document doc = Jsoup.parse(html);
			Elements eles = doc.select(STRINGS[5]);
			try {
				for (Element element : eles) {
					String text = element.text();
					if ((text.isEmpty()) || (element.text().length() < 30)) {
						continue;
					}
					title = element.text();
					if (title.length() <= 50)
						break;
					int end = title.indexOf(" ", 50);
					title = title.substring(0, end);
					title = title + STRINGS[3];
					break;
				}
			} catch (Exception e) {
				// no space after the 50th character: the title is kept whole
			}
		}

		return title;
	}

	@Override
	public String parseAuthor() throws IOException {
		String value = "";
		if ((this.documentInfo != null) && (this.documentInfo.getAuthor() != null)) {
			value = this.documentInfo.getAuthor();
		}
		return value;
	}

	@Override
	public String parseSubject() throws IOException {
		String value = "";
		if ((this.documentInfo != null) && (this.documentInfo.getSubject() != null)) {
			value = this.documentInfo.getSubject();
		}
		return value;
	}

	@Override
	public String parseKeywords() throws IOException {
		String value = "";
		if ((this.documentInfo != null) && (this.documentInfo.getKeywords() != null)) {
			value = this.documentInfo.getKeywords();
		}
		return value;
	}

	@Override
	public String parseDescription() throws IOException {
		String value = "";
		if ((this.documentInfo != null) && (this.documentInfo.getSubject() != null)) {
			value = this.documentInfo.getSubject();
		}
		return value;
	}

	@Override
	public void setProperty(Properties props) {
	}

	private InputStream openInputStream() {
		InputStream in = null;
		if (this.inputStream != null) {
			return this.inputStream;
		}
		try {
			String fileName = FilenameUtils.getName(this.url.toString());
			int lastSeparator = FilenameUtils.indexOfLastSeparator(this.url.toString());
			String path = this.url.toString().substring(0, lastSeparator + 1);
			String filePath = path + fileName;
			if (IndexerHelper.isAlphaNumeric(fileName)) {
				try {
					fileName = URIUtil.decode(fileName);
				} catch (Exception e) {
					this.logger.errorWithClassInfo("",e,false,PDFDocumentParser.class);
				}
				filePath = path + CustomURLEncoder.encodeSpecialCharAlone(fileName);
			}
			URL url = new URL(filePath);
			URLConnection connection = url.openConnection();

			String headerName = null;
			for (Enumeration e = this.requestProperties.propertyNames(); e
					.hasMoreElements();) {
				headerName = (String) e.nextElement();
				connection.setRequestProperty(headerName,
						this.requestProperties.getProperty(headerName));
			}

			in = connection.getInputStream();
		} catch (IOException e) {
			this.logger.errorWithClassInfo("",e,false,PDFDocumentParser.class);
		}

		return in;
	}

	@Override
	public void close() {
		try {
			this.documentInfo = null;
			this.document.close();
		} catch (IOException e) {
			this.logger.errorWithClassInfo("",e,false,PDFDocumentParser.class);
		}
	}

	@Override
	public ArrayList parseCategory() throws IOException {
		return new ArrayList();
	}

	@Override
	public HashMap parseMetaData() throws IOException {
		HashMap metadataMap = null;

		return metadataMap;
	}

	@Override
	public String parseCanonicalTags() {
		return null;
	}

	@Override
	public ArrayList<String> parseRobotMetaTags() {
		return null;
	}

	/**
	 * This method will return Title parsed for a pdf document.
	 */
	public String getTitle(InputStream in) {
		COSDocument cosDoc = null;
		PDDocument pdDoc = null;
		String fullTitle = "";
		try {
			PDFParser parser = new PDFParser(new RandomAccessBuffer(in));
			parser.parse();
			cosDoc = parser.getDocument();

			SBPDFTextStripper stripper = new SBPDFTextStripper();
			pdDoc = new PDDocument(cosDoc);
			stripper.setSortByPosition(true);
			String parsedText = stripper.getText(pdDoc);
			List<PDFLine> lineList = new ArrayList<PDFLine>();
			int startIndex = parsedText.indexOf("");
			int endIndex = parsedText.indexOf("");
			while ((startIndex >= 0) && (endIndex >= 0)) {
				PDFLine line = new PDFLine();
				String textBetweenMarker = "";
				int nextStartIndex = parsedText.indexOf("", startIndex + 1);
				String fontText = parsedText.substring(startIndex + 1, endIndex);
				if (nextStartIndex < 0) {
					startIndex = nextStartIndex;
				} else {
					textBetweenMarker = parsedText.substring(endIndex + 1,
							nextStartIndex);
					startIndex = nextStartIndex;
				}

				nextStartIndex = parsedText.indexOf("", endIndex + 1);

				endIndex = nextStartIndex;

				String[] fontArray = fontText.split(STRINGS[11]);
				line.setContent(textBetweenMarker.trim());
				if (fontArray.length > 1) {
					line.setFontSize(Float.parseFloat(fontArray[1]));
				}
				line.setFontLine(fontText);
				boolean isBold = fontText.toLowerCase().contains(STRINGS[9]);
				if (isBold) {
					line.setBold(true);
				}
				lineList.add(line);
			}

			// among the first ten lines, take the one with the largest font that is longer than 30 characters
			float maxFontSize = 0;
			int count = 0;
			for (PDFLine line : lineList) {
				if ((line.getFontSize() > maxFontSize)
						&& (line.getContent().length() > 30)) {
					fullTitle = line.getContent();
					maxFontSize = line.getFontSize();
				}

				count++;
				if (count == 10) {
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (cosDoc != null)
					cosDoc.close();
				if (pdDoc != null)
					pdDoc.close();
			} catch (Exception e1) {
				e.printStackTrace();
			}
		}
		return fullTitle;
	}

	/**
	 * This method will process a pdf document and return content of it in html format.
	 */
	public String getHTMLFromPDF(InputStream in) {
		String outPdf = null;
		try {
			AutoDetectParser parser = new AutoDetectParser();

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			SAXTransformerFactory jhandle = (SAXTransformerFactory) SAXTransformerFactory.newInstance();

			TransformerHandler trhandle = jhandle.newTransformerHandler();
			trhandle.getTransformer().setOutputProperty(STRINGS[12],
					STRINGS[0]);

			trhandle.getTransformer().setOutputProperty(STRINGS[2], STRINGS[4]);

			trhandle.getTransformer().setOutputProperty(STRINGS[1], STRINGS[6]);

			trhandle.setResult(new StreamResult(out));

			ExpandedTitleContentHandler trcontent = new ExpandedTitleContentHandler(
					trhandle);

			Metadata metadata = new Metadata();

			parser.parse(in, trcontent, metadata);

			outPdf = new String(out.toByteArray(), STRINGS[6]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return outPdf;
	}

}
