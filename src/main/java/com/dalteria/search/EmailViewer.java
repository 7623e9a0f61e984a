/*
 * Serves one indexed email as an HTML page, and also as a PDF download when asked, found by a
 * document id and a collection id taken from the request. doGet and doPost both hand off to
 * doGetOrPost. That method runs an Elasticsearch term query on the collection's index, copies
 * fields of the first hit into instance fields, builds attachment links and assembles the page
 * from TEXT fragments and escaped values. getPdf reads those same instance fields and printStream,
 * so it works only after doGetOrPost has filled them for the current request.
 */
package com.dalteria.search;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.search.ext.EmailToPDFConvertor;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;

public class EmailViewer extends HttpServlet {
	private static final long serialVersionUID = 1357650716730152646L;
	/**
	 * Filled from the hit's source map; only keys present in the hit are assigned, so a key
	 * missing from the hit leaves whatever value the field already held.
	 */
	private String emailSentDate, emailSender, emailReceiver, emailRecipientCC, emailRecipientBCC, emailSubject, headerText, attachmentCount,bodyText, attachmentLinks;
	/**
	 * attachments is reset to empty on each request and handed to the PDF builder; emailContent
	 * and emailHeader keep the body and header before they are escaped and rewritten for HTML.
	 */
	private String attachments = "", emailContent = "", emailHeader = "";
	/**
	 * Recreated over the response output stream on each doGetOrPost; the HTML page and the PDF
	 * convertor both write through it.
	 */
	PrintStream printStream;
	/**
	 * Fixed texts such as parameter names, source keys and markup fragments, filled once by the
	 * static block and always used by index.
	 */
	private static final String[] TEXT;
	/**
	 * Static initializers run before instance field initializers, so TEXT is already filled when
	 * this logger name is looked up.
	 */
	private SBLogger logger = LogManager.getLogger(EmailViewer.TEXT[107]);

	// Decodes the encoded string table used by this servlet.
	static {
		// index keeps counting across both blocks, so entries of the second block follow those of
		// the first.
		String[] table = new String[126];
		String[] blocks = { "", "" };
		char[] firstLengths = { '1', '%' };
		int[] keys = { 91, 139 };
		int[] mask = { 47, 6, 252, 176, 14, 62, 48 };
		int index = 0;
		for (int block = 0; block < blocks.length; block++) {
			String data = blocks[block];
			// The first segment's length comes from firstLengths; each later length is the char
			// that follows the previous segment.
			int segmentLength = firstLengths[block];
			int pos = -1;
			while (true) {
				pos++;
				char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
				for (int n = 0; n < chars.length; n++) {
					// The block key is combined with a mask entry chosen by n % 7, so positions n
					// and n+7 use the same mask value.
					chars[n] = (char) (chars[n] ^ (keys[block] ^ mask[n % 7]));
				}
				table[index++] = new String(chars).intern();
				// Moves pos onto the next length char; the pos++ at the top of the loop then steps
				// past it to the segment itself.
				pos += segmentLength;
				if (pos >= data.length()) {
					break;
				}
				segmentLength = data.charAt(pos);
			}
		}
		// Assigned only after every segment is processed, so the table is complete before any
		// instance reads it.
		TEXT = table;
	}

	/**
	 * All the request from browser side will be catched by this method
	 * 
	 **/

	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		doGetOrPost(request, response);
	}

	/**
	 * GET behaves exactly like POST.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		doGetOrPost(request, response);
	}

	public void doGetOrPost(HttpServletRequest request, HttpServletResponse response) {

		try {

			printStream = new PrintStream(response.getOutputStream());

			// collectionId goes through Integer.parseInt below; if it is missing or not numeric,
			// that throws, and the catch forwards the request.
			String docId = request.getParameter(TEXT[46]);
			String collectionId = request.getParameter(TEXT[111]);
			// Cleared so that links from an earlier request do not show on this page.
			attachmentLinks ="";
			attachments = "";

			Collection collectionInfo = CollectionManager.getInstance().getCollection(Integer.parseInt(collectionId));
			// Exact-term match of docId on field TEXT[41] in the index named by the collection's
			// file name, with at most 60 hits.
			SearchRequestBuilder searchRequestBuilder = CollectionManager.getInstance().getClient()
					.prepareSearch(new String[] { collectionInfo.getFileName() })
					.setSearchType(SearchType.DFS_QUERY_THEN_FETCH).setFrom(0).setSize(60).setExplain(true)
					.setQuery(QueryBuilders.termQuery(TEXT[41], docId));

			searchRequestBuilder.setTrackScores(true);

			SearchResponse searchResponse = searchRequestBuilder.execute().actionGet();

			int total = (int) searchResponse.getHits().getTotalHits();

			// Only the first hit is used; with no hits getAt(0) fails, and the catch handles it.
			SearchHit hit = searchResponse.getHits().getAt(0);

			String tempAttchLinks[] = null;
			String attachmentName= null;

			for (Iterator iter = hit.sourceAsMap().entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				String tempKey = (String) entry.getKey();

				// "" + value turns a null value into the text "null" instead of leaving null.
				String keyValue = "" + entry.getValue();

				if (tempKey.equals(TEXT[73])) {
					emailRecipientCC = keyValue;
				} else if (tempKey.equals(TEXT[102])) {
					emailRecipientBCC = keyValue;

				} else if (tempKey.equals(TEXT[122])) {
					headerText = keyValue;

				}else if (tempKey.equals(TEXT[99])) {
					emailSubject = keyValue;

				}else if (tempKey.equals(TEXT[21])) {
					emailSender = keyValue;

				}else if (tempKey.equals(TEXT[120])) {
					emailReceiver = keyValue;

				}else if (tempKey.equals(TEXT[54])) {
					attachmentCount = keyValue;

				}else if (tempKey.equals(TEXT[74])) {
					bodyText = keyValue;
				} else if (tempKey.equals(TEXT[119])) {
					emailSentDate = keyValue;

				}else if(tempKey.equals(TEXT[30])){
					attachmentName = keyValue;
				} else if(tempKey.equals(TEXT[33])){
					attachmentLinks = keyValue;
				}
			}

			// Unprocessed copies are taken here for the PDF, before bodyText and headerText are
			// rewritten for HTML.
			emailContent = bodyText;
			emailHeader = headerText;

			// Links are built only when the link text and the count are present; a count equal to
			// TEXT[11] yields no links, otherwise the parsed count must be above zero.
			if((attachmentLinks!=null)&&(attachmentCount != null)&&(!attachmentLinks.isEmpty())){
				if(attachmentCount.equalsIgnoreCase(TEXT[11])){
					tempAttchLinks = null;
				}
				else if((Integer.parseInt(attachmentCount)>0)){
					// Drops the first and last char, e.g. a 7-char value "xa.pdfx" becomes
					// "a.pdf".
					attachmentName = attachmentName.substring(1, attachmentName.length()-1);
					tempAttchLinks = attachmentLinks.split(TEXT[7]);
					attachmentLinks="";
					// Ending the base path with a separator keeps the concatenated file paths well
					// formed.
					String filelocation = CollectionManager.getRealBasePath();
					if (!filelocation.endsWith(File.separator)) {
						filelocation += File.separator;
					}
					for (String temp : tempAttchLinks) {
						String filePath = "";
						if (attachmentName != null) {
							// The stored file name is the MD5 hex of the attachment name plus the
							// trimmed entry, with matches of regex TEXT[55] removed.
							String filetemp = DigestUtils.md5Hex(attachmentName) + "" + temp.trim();
							filetemp = filetemp.replaceAll(TEXT[55], "");
							filePath = filelocation + TEXT[54] + File.separator + filetemp;
						}else{
							filePath = filelocation + TEXT[54] + File.separator + "" + temp;
						}
						// Each entry adds one link; its URL carries the file path, URL-encoded
						// with charset TEXT[86], and the collection id, and the visible name is
						// HTML-escaped.
						attachmentLinks += TEXT[36] + request.getContextPath() + 
								TEXT[92] + URLEncoder.encode(filePath, TEXT[86])+ TEXT[62] + collectionId + 
								"" +escapeHtml(temp)+TEXT[43];
					}
				}
			}
						
			// Blank CC or BCC shows as TEXT[32]; the page gets escaped copies, while the fields
			// keep unescaped text for the PDF.
			String recipientCCHtml = emailRecipientCC.trim().equalsIgnoreCase("")? TEXT[32]:escapeHtml(emailRecipientCC);
			String recipientBCCHtml = emailRecipientBCC.trim().equalsIgnoreCase("")? TEXT[32]:escapeHtml(emailRecipientBCC);
			emailRecipientCC = emailRecipientCC.trim().equalsIgnoreCase("")? TEXT[32]:emailRecipientCC;
			emailRecipientBCC = emailRecipientBCC.trim().equalsIgnoreCase("")? TEXT[32]:emailRecipientBCC;
						
			// Newlines become TEXT[109] only after escaping, so the inserted markup is not escaped
			// itself.
			headerText = escapeHtml(headerText).replace("\n", TEXT[109]);
			bodyText = bodyText.replace("", TEXT[16]).replace("", TEXT[34]).replace("\n", TEXT[109]);

			// Plain field values are escaped as they are appended; headerText, attachmentLinks and
			// bodyText go in as already prepared.
			StringBuilder sb = new StringBuilder();
			
			sb.append(TEXT[112]).append(TEXT[5]).append(TEXT[19]).append(TEXT[6]).append(TEXT[69]).append(TEXT[80]);
			sb.append(TEXT[22]).append(TEXT[48]).append(TEXT[125]).append(TEXT[67]).append(TEXT[22]).append(TEXT[125]);
			sb.append(TEXT[91]).append(TEXT[124]).append(TEXT[28]).append(TEXT[64]).append(TEXT[10]).append(TEXT[68]);
			sb.append(TEXT[93]).append(TEXT[15]).append(TEXT[26]).append(TEXT[0]).append(TEXT[121]).append(TEXT[2]);
			sb.append(TEXT[37]).append(TEXT[106]).append(TEXT[116]).append(TEXT[38]).append(TEXT[53]).append(TEXT[114]);
			sb.append(TEXT[18]).append(TEXT[105]).append(TEXT[8]).append(TEXT[47]).append(TEXT[71]).append(TEXT[81]);
			sb.append(TEXT[84]).append(TEXT[1]).append(TEXT[96]).append(TEXT[89]).append(TEXT[57]).append(TEXT[27]);
			sb.append(TEXT[13]).append(TEXT[31]).append(TEXT[82]).append(TEXT[78]).append(TEXT[20]).append(TEXT[117]);
			sb.append(TEXT[49]).append(TEXT[115]).append(TEXT[44]).append(TEXT[40]).append(TEXT[29]).append(TEXT[63]);
			sb.append(escapeHtml(emailSentDate));
			sb.append(TEXT[50]).append(TEXT[65]).append(TEXT[3]).append(TEXT[44]).append(TEXT[45]).append(TEXT[29]).append(TEXT[63]);
			sb.append(escapeHtml(emailSender));
			sb.append(TEXT[50]).append(TEXT[65]).append(TEXT[3]).append(TEXT[44]).append(TEXT[35]).append(TEXT[59]).append(TEXT[66]);
			sb.append(escapeHtml(emailReceiver));
			sb.append(TEXT[113]).append(TEXT[23]).append(TEXT[51]).append(TEXT[44]).append(TEXT[94]).append(TEXT[59]).append(TEXT[66]);
			sb.append(recipientCCHtml);
			sb.append(TEXT[113]).append(TEXT[17]).append(TEXT[3]).append(TEXT[44]).append(TEXT[52]).append(TEXT[59]).append(TEXT[66]);
			sb.append(recipientBCCHtml);
			sb.append(TEXT[113]).append(TEXT[17]).append(TEXT[3]).append(TEXT[44]).append(TEXT[118]).append(TEXT[59]).append(TEXT[66]);
			sb.append(escapeHtml(emailSubject));
			sb.append(TEXT[113]).append(TEXT[17]).append(TEXT[3]).append(TEXT[87]).append(TEXT[12]).append(TEXT[70]).append(TEXT[108]);
			sb.append(headerText);
			sb.append(TEXT[83]).append(TEXT[61]).append(TEXT[3]).append(TEXT[44]).append(TEXT[104]).append(TEXT[70]).append(TEXT[76]);
			sb.append(escapeHtml(attachmentCount));
			sb.append(TEXT[98]).append(TEXT[61]).append(TEXT[3]).append(TEXT[58]).append(TEXT[77]).append(TEXT[4]);
			sb.append(attachmentLinks);
			sb.append(TEXT[24]).append(TEXT[3]).append(TEXT[103]).append(TEXT[9]).append(TEXT[60]);
			sb.append(bodyText);
			sb.append(TEXT[14]).append(TEXT[75]).append(TEXT[79]).append(TEXT[97]).append(TEXT[75]).append(TEXT[101]).append(TEXT[110]);

			ServletOutputStream outputstream = response.getOutputStream();

			// The presence of parameter TEXT[56] selects the PDF. Header TEXT[85] gets a name made
			// of the sender, or TEXT[25] when the sender is blank, followed by the sent date or
			// else the current date.
			if (request.getParameter(TEXT[56]) != null) {

				response.setContentType(TEXT[95]);
				String mailTo = "";
				if (!mailTo.equalsIgnoreCase(emailSender.trim())) {
					mailTo = emailSender;
				} else {
					mailTo = TEXT[25];
				}
					mailTo += !"".equalsIgnoreCase(emailSentDate.trim()) ? "" + emailSentDate + "" : "" + new Date() + "";

					response.addHeader(TEXT[85], TEXT[88]+mailTo+TEXT[123]);
					getPdf(request, outputstream);
			}

			// Runs after the PDF branch too, so the HTML is then printed to the same stream.
			response.setContentType(TEXT[72]);
			response.setCharacterEncoding(TEXT[86]);
			printStream.print(sb.toString());

		} catch (Exception ex) {
			// The failure is logged and the request forwarded to TEXT[39]; if forwarding fails,
			// the original exception is logged again.
			logger.errorWithClassInfo("", ex, false, EmailViewer.class);
			RequestDispatcher rd = request.getRequestDispatcher(TEXT[39]);
			try {
				rd.forward(request, response);
			} catch (ServletException e1) {
				logger.errorWithClassInfo("", ex, false, EmailViewer.class);

			} catch (IOException e1) {
				logger.errorWithClassInfo("", ex, false, EmailViewer.class);
			}
			logger.errorWithClassInfo("", ex, false, EmailViewer.class);
		}
	}

	/**
	 *To generate PDF 
	 *
	 **/
	public void getPdf(HttpServletRequest request, ServletOutputStream outputstream) {
		try {
			// Sender and receiver are split into single chars and rejoined by correctsigns, which
			// strips matches of TEXT[100].
			EmailToPDFConvertor emailToPDFConvertor = new EmailToPDFConvertor.Builder().setRequest_(request)
					.setStream_(printStream).setEmailSentDate(emailSentDate).setEmailSender(correctsigns(emailSender.split("")))
					.setEmailReceiver(correctsigns(emailReceiver.split(""))).setEmailRecepientCC(emailRecipientCC)
					.setEmailRecepientBCC(emailRecipientBCC).setEmailSubject(emailSubject).setEmailHeader(emailHeader)
					.setEmailContent(emailContent)
					.addAttachment(attachments)
					.build();
			emailToPDFConvertor.generatePDF();
		} catch (Exception e) {
			logger.errorWithClassInfo("", e, false, EmailViewer.class);
		}
	}
	public String[] splitstring(String string, int count) {

		// Splits on a regex made of TEXT[90], then count, then TEXT[42].
		return string.split(TEXT[90] + count + TEXT[42]);

	}
	public String[] joinstring(String[] string1, String[] string2) {

		// The result holds string1's items and then string2's, with a length equal to the sum of
		// both.
		String tempstring[] = new String[string1.length + string2.length];
		for (int i = 0; i < string1.length; i++) {
			tempstring[i] = string1[i];
		}
		for (int i = 0; i < string2.length; i++) {
			tempstring[string1.length + i] = string2[i];
		}

		return tempstring;

	}
	public String joinall(String []emailHeaders){
		// Concatenates in order; an empty array yields "".
		String address = "";
		for (String x : emailHeaders)
			address += x;
		return address;
	}
	public String correctsigns(String []emails){
		String address = "";
		// Matches of regex TEXT[100] are removed from each element before it is appended.
		for (String x : emails)
			address += x.replaceAll(TEXT[100], "");
		return address;
	}

	private static String escapeHtml(String value) {
		// Returning null makes StringBuilder.append add the text "null" to the page.
		if (value == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Five characters become entities, e.g. "a<b" becomes "a&lt;b"; "&" is always
			// replaced, so existing entities are escaped again ("&lt;" becomes "&amp;lt;").
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
