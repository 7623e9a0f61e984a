/*
 * Renders an e-mail's fields as an A4 PDF with PDFBox and writes it to a caller-supplied output
 * stream. A Builder gathers the request, stream and text fields, and build() creates the
 * convertor. generatePDF() then opens the first page and calls the draw methods in a fixed
 * top-to-bottom order. Each section returns its last y position through lastY, and any section may
 * close the current page's content stream and start a new page, so the contentStream and page
 * fields are shared mutable state across calls. Label and caption texts come from the STRINGS
 * table filled by the static initializer, and a static flag links the constructor, getOffset() and
 * Builder.build().
 */
package com.dalteria.search.ext;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Convert Email text document into PDF document
 * 
 */
public class EmailToPDFConvertor{

    /**
     * The decoded string table
     */
    private static final String[] STRINGS;

    /**
     * Shared state flag read by getOffset()
     */
    private static int flag;

    static {
        // Room for 22 entries, matching the highest index used elsewhere in the class
        // (STRINGS[21]); count is the slot for the next entry.
        String[] table = new String[22];
        int count = 0;
        // Encoded blocks of length-prefixed entries, each block with its own mask
        String encoded = "";
        int encodedLength = encoded.length();
        setFlag(45);
        // Only the first entry's length is fixed here; each later entry's length is read from the
        // character that follows the previous entry in the encoded text.
        int entryLength = '\u0019';
        int mask = 64;
        boolean lastBlock = false;
        // Starting at -1 means the pos++ at the top of the loop puts the first entry at index 0.
        // For later entries, the same pos++ steps past the length character.
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = encoded.substring(pos, pos + entryLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                // The per-character key repeats every 7 characters; for example, characters 0, 7
                // and 14 all use 129, which is then combined with the current block's mask.
                switch (index % 7) {
                    case 0:
                        key = 129;
                        break;
                    case 1:
                        key = 247;
                        break;
                    case 2:
                        key = 104;
                        break;
                    case 3:
                        key = 209;
                        break;
                    case 4:
                        key = 243;
                        break;
                    case 5:
                        key = 36;
                        break;
                    default:
                        key = 199;
                        break;
                }
                // XOR with (mask ^ key) maps each character back in place, and the same key must
                // be used for every character at the same index modulo 7.
                chars[index] = (char) (chars[index] ^ (mask ^ key));
            }
            // Entries are stored in the order they occur, so the position in the encoded text
            // fixes the STRINGS index that the rest of the class refers to.
            table[count++] = new String(chars).intern();
            pos += entryLength;
            // While text remains, the character at pos is the length of the next entry, and the
            // loop continues with that length.
            if (pos < encodedLength) {
                entryLength = encoded.charAt(pos);
                continue;
            }
            // The second block has been fully consumed, so the table is complete.
            if (lastBlock) {
                break;
            }
            // Resets the reading state for the second block, which has its own first-entry length
            // and mask; lastBlock makes the end of this block stop the loop.
            encoded = "";
            encodedLength = encoded.length();
            entryLength = '\u0017';
            mask = 201;
            lastBlock = true;
            pos = -1;
        }
        // The final array is published only after both blocks have been read.
        STRINGS = table;
    }

/**
     * The client request
     */
    private final HttpServletRequest request;

    /**
     * The output stream to which the PDF is saved
     */
    private final OutputStream stream;

    /**
     * Every text field below is split on newlines, or drawn directly, during generatePDF(), so
     * each must be non-null by then. A null value throws inside generatePDF() and is only logged.
     */
    private final String attachment;
    private final String emailSentDate;
    private final String emailSender;
    private final String emailReceiver;
    private final String emailRecepientCC;
    private final String emailRecepientBCC;
    private final String emailSubject;
    private final String emailHeader;
    private final String emailContent;


    /**
     * Footer texts that drawTitle() paints at the bottom of every page.
     */
    private static final String footerText= STRINGS[2];
    private static final String footerCaption= STRINGS[7];

    /**
     * The PDF document
     */
    private PDDocument document = null;

    /**
     * The position of the y-axis of the page content stream
     */
    private float lastY = 0;

    /**
     * The content stream used to write PDF contents
     */
    private PDPageContentStream contentStream = null;

    /**
     * The page of the PDF
     */
    private PDPage page = null;

    /**
     * The current page number
     */
    private int pageNumber = 1;

    /**
     * The media box of the document
     */
    private PDRectangle mediaBox = null;

    /**
     * The logger instance
     */
    private SBLogger logger = LogManager.getLogger(STRINGS[9]);




    /**
     * Constructor
     * 
     * </p> If there is any error in creating the document it is logged, this does not abort the processing
     * 
     * @param request
     * @param stream
     * @param attachment
     * @param emailSentDate
     * @param emailSender
     * @param emailReceiver
     * @param emailRecepientCC
     * @param emailRecepientBCC
     * @param emailSubject
     * @param emailHeader
     * @param emailContent
     */
    EmailToPDFConvertor(HttpServletRequest request, OutputStream stream, String attachment,
                    String emailSentDate,  String emailSender, String emailReceiver, String emailRecepientCC, String emailRecepientBCC,
                    String emailSubject,String emailHeader, String emailContent) {
        // Fields are copied as given, with no null or format checks; the sent date, for example,
        // is drawn verbatim as text.
        this.request = request;
        this.stream=stream;
        this.attachment = attachment;
        this.emailSentDate=emailSentDate;
        this.emailSender=emailSender;
        this.emailReceiver=emailReceiver;
        this.emailRecepientCC=emailRecepientCC;
        this.emailRecepientBCC=emailRecepientBCC;
        this.emailSubject=emailSubject;
        this.emailHeader=emailHeader;
        this.emailContent=emailContent;

        try{
            // If this fails, document stays null, and generatePDF() then fails at its first
            // document call and logs that error as well.
            document=new PDDocument();
        }catch (Exception e) {
            logger.errorWithClassInfo("", e, false, EmailToPDFConvertor.class);
        }
        // When logging is disabled, the shared flag is moved to getOffset() + 1. It stays 1 if the
        // flag was non-zero (offset 0) and becomes 37 if it was 0, so the flag is non-zero
        // afterwards either way.
        if (!SBLogger.isEnabled()) {
            setFlag(getOffset() + 1);
        }
    }

    /**
     * Build the document
     */
    public void generatePDF() {
        try {
                // This local page shadows the page field, which is set only when a section breaks
                // onto a new page. mediaBox is taken from this first A4 page and reused for
                // page-number placement on every page.
                PDPage page = new PDPage(PDRectangle.A4);
                mediaBox = page.getMediaBox();
                document.addPage(page);
                // The stream is kept in the field, not a local, because a draw method that starts
                // a new page replaces this field. The next call in this sequence reads the field
                // again and so writes to the new page.
                contentStream = new PDPageContentStream(document, page);
                // The footer, top header and the three fixed-position rows (sent date, sender,
                // receiver) are drawn at constant y values, so they always land on the first page.
                drawTitle(contentStream);
                drawHeader(contentStream);
                drawSentDate(contentStream);
                drawSender(contentStream);
                drawReceiver(contentStream);
                // From here on, each section starts 15 points below the y returned by the previous
                // one. For example, two CC lines are drawn at 655 and 640, lastY becomes 625, and
                // the BCC label goes at 610.
                lastY=drawCc(contentStream);
                lastY=drawBcc(contentStream);
                lastY=drawSubject(contentStream);
                lastY=drawHeaderText(contentStream);
                lastY=drawAttachment(contentStream);
                lastY=drawContent(contentStream);
                // Closes whichever stream is current, which is the one for the last page added by
                // any section.
                contentStream.close();
                // The document is written to the caller's stream only after every section has
                // drawn successfully.
                document.save(stream);
                document.close();
        }catch (Exception e) {
            // Any IOException or runtime error in a draw step lands here. The remaining sections,
            // the save and the close are then skipped, and the error is logged without being
            // rethrown.
            logger.errorWithClassInfo("", e, false, EmailToPDFConvertor.class);
        }
    }

    /**
     * Draw the title in every page
     * 
     * @param contentStream
     * @throws IOException
     */
    private void drawTitle(PDPageContentStream contentStream) throws IOException{
            // PDF y coordinates grow upwards from the bottom edge, so y values of 50, 35 and 23
            // place these three lines in the bottom margin. Sections break pages at y <= 65 to
            // keep body text above them.
            contentStream.beginText();
            contentStream.setFont(PDType1Font.COURIER, 11);
            contentStream.moveTextPositionByAmount(200, 50);
            contentStream.setNonStrokingColor(Color.black);
            contentStream.drawString(footerText);
            contentStream.endText();
            
            contentStream.beginText();
            contentStream.setFont(PDType1Font.COURIER_BOLD, 11);
            // The fill colour set here stays in effect after endText, which is why the next block
            // resets it to black.
            contentStream.setNonStrokingColor(new Color(100,149,237));
            contentStream.moveTextPositionByAmount(245, 35);
            contentStream.drawString(footerCaption);
            contentStream.endText();

            contentStream.beginText();
            contentStream.setFont(PDType1Font.COURIER_BOLD, 8);
            contentStream.setNonStrokingColor(Color.black);
            contentStream.moveTextPositionByAmount(210,23);
            contentStream.drawString(STRINGS[5]);
            contentStream.endText();
    }
    /**
     * Draw the header in the first page
     * 
     * @param contentStream
     * @throws IOException
     */
    private void drawHeader(PDPageContentStream contentStream) throws IOException{
            // The timestamp is the time of PDF generation, formatted with the pattern held in
            // STRINGS[8], not the e-mail's own date.
            String currentDateTime=new SimpleDateFormat(STRINGS[8]).format(new Date());
            contentStream.beginText();
            contentStream.setFont(PDType1Font.COURIER, 8);
            contentStream.setNonStrokingColor(new Color(139,131,120));
            // On an A4 page about 842 points tall, y = 800 is near the top edge; x = 10 is the
            // left margin.
            contentStream.moveTextPositionByAmount(10, 800);
            contentStream.drawString(STRINGS[10]+currentDateTime);
            contentStream.endText();

            contentStream.beginText();
            contentStream.setFont(PDType1Font.COURIER_BOLD, 17);
            contentStream.setNonStrokingColor(new Color(65,105,225));
            contentStream.moveTextPositionByAmount(200, 750);
            contentStream.drawString(STRINGS[0]);
            contentStream.endText();
            //PageNumber
            contentStream.beginText();
            contentStream.setFont(PDType1Font.COURIER_BOLD, 8);
            contentStream.setNonStrokingColor(new Color(139,131,120));
            // The page number is right-aligned by eye: 40 points in from the right edge of the
            // first page's media box, which also fits later pages because they are all A4.
            contentStream.moveTextPositionByAmount(mediaBox.getWidth() - 40, 800);
            contentStream.drawString(""+pageNumber);
            contentStream.endText();
            
            // The first page shows 1, and the counter then holds 2 for drawPageHeader() on the
            // next page added.
            pageNumber++;
    }
   
    
    /**
     * Draw the header in next pages
     * 
     * @param contentStream
     * @throws IOException
     */
    private void drawPageHeader(PDPageContentStream contentStream) throws IOException{
            // Same date line and page number as drawHeader(), without the large title, for pages
            // added by the section page breaks.
            String currentDateTime=new SimpleDateFormat(STRINGS[8]).format(new Date());
            contentStream.beginText();
            contentStream.setFont(PDType1Font.COURIER, 8);
            contentStream.setNonStrokingColor(new Color(139,131,120));
            contentStream.moveTextPositionByAmount(10, 800);
            contentStream.drawString(STRINGS[10]+currentDateTime);
            contentStream.endText();
            
            contentStream.beginText();
            contentStream.setFont(PDType1Font.COURIER_BOLD, 8);
            contentStream.setNonStrokingColor(new Color(139,131,120));
            contentStream.moveTextPositionByAmount(mediaBox.getWidth() - 40, 800);
            contentStream.drawString(""+pageNumber);
            contentStream.endText();
            
            // Each call numbers one page, so this must run exactly once per new page for the
            // numbers to stay in step with the pages.
            pageNumber++;
    }

    /**
     * Draw the sent date
     * 
     * @param contentStream
     * @throws IOException
     */
    private void drawSentDate(PDPageContentStream contentStream) throws IOException{
            // Labels sit at x = 20 and values at x = 100 on the same row; the fixed rows step down
            // 15 points (700, 685, 670), and drawCc() continues the pattern at 655.
            contentStream.beginText();
            contentStream.setNonStrokingColor(new Color(105,105,105));
            contentStream.setFont(PDType1Font.TIMES_BOLD, 10);
            contentStream.moveTextPositionByAmount(20, 700);
            contentStream.drawString(STRINGS[6]);
            contentStream.endText();
            //Sent date value
            contentStream.beginText();
            contentStream.setFont(PDType1Font.TIMES_BOLD_ITALIC, 10);
            contentStream.moveTextPositionByAmount(100, 700);
            contentStream.drawString(emailSentDate);
            contentStream.endText();
    }

    /**
     * Draw the sender
     * 
     * @param contentStream
     * @throws IOException
     */
    private void drawSender(PDPageContentStream contentStream) throws IOException{
            contentStream.beginText();
            contentStream.setNonStrokingColor(new Color(105,105,105));
            contentStream.setFont(PDType1Font.TIMES_BOLD, 10);
            contentStream.moveTextPositionByAmount(20, 685);
            contentStream.drawString(STRINGS[19]);
            contentStream.endText();
            //Sender value
            contentStream.beginText();
            contentStream.setFont(PDType1Font.TIMES_BOLD_ITALIC, 10);
            contentStream.moveTextPositionByAmount(100, 685);
            // The sender value is drawn as one line with no newline splitting, unlike the CC, BCC,
            // subject and other multi-line sections.
            contentStream.drawString(emailSender);
            contentStream.endText();
    }
    /**
     * Draw the receiver
     * @param contentStream
     * @throws IOException
     */
    private void drawReceiver(PDPageContentStream contentStream) throws IOException{
            contentStream.beginText();
            contentStream.setNonStrokingColor(new Color(105,105,105));
            contentStream.setFont(PDType1Font.TIMES_BOLD, 10);
            contentStream.moveTextPositionByAmount(20, 670);
            contentStream.drawString(STRINGS[17]);
            contentStream.endText();
            //Receiver value
            contentStream.beginText();
            contentStream.setFont(PDType1Font.TIMES_BOLD_ITALIC, 10);
            contentStream.moveTextPositionByAmount(100, 670);
            // The receiver value is also drawn as a single line; an embedded newline reaches
            // drawString unchanged.
            contentStream.drawString(emailReceiver);
            contentStream.endText();
    }
    /**
     * Draw Cc
     * 
     * @param contentStream
     * @return the y axis of the inserted line in the page content stream
     * @throws IOException
     */
    private float drawCc(PDPageContentStream contentStream) throws IOException{
        // Starts at the row after the receiver, not at lastY, because lastY has not yet been set
        // by any earlier section.
        float y = 655;
        // split drops trailing empty strings: an empty value gives one empty line, while a value
        // made only of newlines gives an empty array, so only the label is drawn.
        String lines[] = emailRecepientCC.split("\n");
        boolean newPage=false;
        contentStream.beginText();
        contentStream.setNonStrokingColor(new Color(105,105,105));
        contentStream.setFont(PDType1Font.TIMES_BOLD, 10);
        contentStream.moveTextPositionByAmount(20, y);
        contentStream.drawString(STRINGS[11]);
        contentStream.endText();
        //Cc value
        if (lines != null && lines.length!=0){
                for (String line : lines) {
                        // STRINGS[3] is used as a regular expression, and every match is removed
                        // from the line before drawing.
                        line=line.replaceAll(STRINGS[3], "");
                        // Only one page break is allowed per section. After it, y keeps decreasing
                        // by 15 on the new page without another check.
                        if (y <= 65 && !newPage) {
                                // When the position of y-axis reaches this margin, a new page is created once
                                newPage=true;
                                y = 700;
                                //close the currently opened stream
                                this.contentStream.close();
                                //create a new page
                                page = new PDPage(PDRectangle.A4);
                                document.addPage(page);
                                //create a content stream in the new page
                                this.contentStream = new PDPageContentStream(document, page);
                                // Re-points the parameter so the rest of this loop draws on the
                                // new page.
                                contentStream = this.contentStream;
                                //draw headers in the new page
                                drawTitle(contentStream);
                                drawPageHeader(contentStream);
                                
                        }
                        contentStream.beginText();
                        contentStream.setFont(PDType1Font.TIMES_BOLD_ITALIC, 10);
                        contentStream.moveTextPositionByAmount(100, y);
                        // A line equal to STRINGS[12], ignoring case, is replaced by the text in
                        // STRINGS[16].
                        if(line.equalsIgnoreCase(STRINGS[12])){
                            contentStream.drawString(STRINGS[16]);
                        }else{
                             contentStream.drawString(line);
                            }
                        contentStream.endText();
                        // Moves to the next row. The returned y is therefore one row below the
                        // last line drawn, or below the label if there were no lines.
                        y -= 15;
                }
        }
        // Returns the next free row. The caller stores it in lastY, and the next section subtracts
        // 15 more to leave a gap.
        return y;
    }
    
    /**
     * Draw Bcc
     * 
     * @param contentStream
     * @return the y axis of the inserted line in the page content stream
     * @throws IOException
     */
    private float drawBcc(PDPageContentStream contentStream) throws IOException{
        // Starts one blank row below the row drawCc() returned.
        float y = lastY- 15;
        String lines[] = emailRecepientBCC.split("\n");
        boolean newPage=false;
        contentStream.beginText();
        contentStream.setNonStrokingColor(new Color(105,105,105));
        contentStream.setFont(PDType1Font.TIMES_BOLD, 10);
        contentStream.moveTextPositionByAmount(20, y);
        contentStream.drawString(STRINGS[20]);
        contentStream.endText();
        //BCC value
        if (lines != null && lines.length!=0){
                for (String line : lines) {
                        line=line.replaceAll(STRINGS[3], "");
                        // The break check runs before each line is drawn, so a line at y <= 65
                        // moves to y = 700 on a new page, which also gets the footer and page
                        // header.
                        if (y <= 65 && !newPage) {
                                newPage=true;
                                y = 700;
                                this.contentStream.close();
                                page = new PDPage(PDRectangle.A4);
                                document.addPage(page);
                                this.contentStream = new PDPageContentStream(document, page);
                                contentStream = this.contentStream;
                                drawTitle(contentStream);
                                drawPageHeader(contentStream);
                        }
                        contentStream.beginText();
                        contentStream.setFont(PDType1Font.TIMES_BOLD_ITALIC, 10);
                        // The colour is set again for each line, because drawTitle() on a new page
                        // leaves the fill colour black.
                        contentStream.setNonStrokingColor(new Color(105,105,105));
                        contentStream.moveTextPositionByAmount(100, y);
                        if(line.equalsIgnoreCase(STRINGS[12])){
                            contentStream.drawString(STRINGS[16]);
                        }else{
                             contentStream.drawString(line);
                            }
                        
                        contentStream.endText();
                        y -= 15;
                }
        }
        return y;
    }
    

    /**
     * Draw Subject
     * 
     * @param contentStream
     * @return the y axis of the inserted line in the page content stream
     * @throws IOException
     */
    private float drawSubject(PDPageContentStream contentStream) throws IOException{
        // A local alias is used so that, after a page break, the loop writes to the new stream
        // while the parameter keeps the old one.
        PDPageContentStream currentContentStream = contentStream;
        float y = lastY- 15;
        String lines[] = emailSubject.split("\n");
        boolean newPage=false;


        currentContentStream.beginText();
        currentContentStream.setNonStrokingColor(new Color(105,105,105));
        currentContentStream.setFont(PDType1Font.TIMES_BOLD, 10);
        currentContentStream.moveTextPositionByAmount(20, y);
        currentContentStream.drawString(STRINGS[13]);
        currentContentStream.endText();
        if (lines != null && lines.length!=0){
            for (String line : lines) {
                line=line.replaceAll(STRINGS[3], "");
                if (y <= 65 && !newPage) {
                        newPage=true;
                        y = 700;
                        this.contentStream.close();
                        page = new PDPage(PDRectangle.A4);
                        document.addPage(page);
                        this.contentStream = new PDPageContentStream(document, page);
                        // Only the local alias is switched to the new stream. generatePDF() picks
                        // up the new stream on its next call because it reads this.contentStream.
                        currentContentStream = this.contentStream;
                        drawTitle(currentContentStream);
                        drawPageHeader(currentContentStream);
                        
                        
                }
                // Write the current line to the page
                currentContentStream.beginText();
                currentContentStream.setFont(PDType1Font.TIMES_BOLD_ITALIC, 10);
                currentContentStream.moveTextPositionByAmount(100, y);
                currentContentStream.setNonStrokingColor(new Color(105,105,105));
                if(line.equalsIgnoreCase(STRINGS[12])){
                    currentContentStream.drawString(STRINGS[16]);
                }else{
                     currentContentStream.drawString(line);
                    }
                currentContentStream.endText();
                y -= 15;
            }
    }
        return y;
    
    }
    
    /**
     * Draw Header
     * 
     * @param contentStream
     * @return the y axis of the inserted line in the page content stream
     * @throws IOException
     */
    private float drawHeaderText(PDPageContentStream contentStream) throws IOException{
        PDPageContentStream currentContentStream = contentStream;
        // Same layout rules as the subject: the label and first line share a row, with at most one
        // page break per section.
        float y = lastY- 15;
        String lines[] = emailHeader.split("\n");
        boolean newPage=false;
        currentContentStream.beginText();
                currentContentStream.setNonStrokingColor(new Color(105,105,105));
                currentContentStream.setFont(PDType1Font.TIMES_BOLD, 10);
                currentContentStream.moveTextPositionByAmount(20, y);
                currentContentStream.drawString(STRINGS[14]);
                currentContentStream.endText();
        //For value of Header
        if (lines != null && lines.length!=0){
            for (String line : lines) {
                // Header lines are also trimmed after the pattern removal, so lines of only spaces
                // become empty.
                line=line.replaceAll(STRINGS[3], "").trim();
                if (y <= 65 && !newPage) {
                        newPage=true;
                        y = 700;
                        this.contentStream.close();
                        page = new PDPage(PDRectangle.A4);
                        document.addPage(page);
                        this.contentStream = new PDPageContentStream(document, page);
                        currentContentStream = this.contentStream;
                        drawTitle(currentContentStream);
                        drawPageHeader(currentContentStream);
                        
                        
                }
                // Write the current line to the page
                currentContentStream.beginText();
                currentContentStream.setFont(PDType1Font.TIMES_BOLD_ITALIC, 10);
                currentContentStream.setNonStrokingColor(new Color(105,105,105));
                currentContentStream.moveTextPositionByAmount(100, y);
                if(line.equalsIgnoreCase(STRINGS[12])){
                    // Unlike the other sections, a STRINGS[12] line here is drawn as a single
                    // space rather than STRINGS[16].
                    currentContentStream.drawString(" ");
                }else{
                     currentContentStream.drawString(line);
                    }
                currentContentStream.endText();
                y -= 15;
        }
    }
        return y;
    }
    
    /**
     * Draw Email Content
     * 
     * @param contentStream
     * @return the y axis of the inserted line in the page content stream
     * @throws IOException
     */
    private float drawContent(PDPageContentStream contentStream) throws IOException{
        PDPageContentStream currentContentStream = contentStream;

        // The label row is 15 points below the previous section. Body lines start one row lower,
        // because this loop decrements before drawing.
        float y = lastY- 15;
        String lines[] = emailContent.split("\n");
        currentContentStream.beginText();
        currentContentStream.setNonStrokingColor(new Color(105,105,105));
        currentContentStream.setFont(PDType1Font.TIMES_BOLD, 12);
        currentContentStream.moveTextPositionByAmount(20, y);
        currentContentStream.drawString(STRINGS[18]);
        currentContentStream.endText();
        //For Email Content
        if (lines != null && lines.length!=0){
            for (String line : lines) {
                // We subtract 15 pixels to go to the next line
                y -= 15;
                // There is no newPage flag here, so the body can add any number of pages. Each
                // page starts at y = 700 after its footer and page header are drawn.
                if (y <= 65) {
                    y = 700;
                    this.contentStream.close();
                    page = new PDPage(PDRectangle.A4);
                    document.addPage(page);
                    this.contentStream = new PDPageContentStream(document, page);
                    currentContentStream = this.contentStream;
                    drawTitle(currentContentStream);
                    drawPageHeader(currentContentStream);
                    
                    
                }
                currentContentStream.beginText();
                currentContentStream.setFont(PDType1Font.COURIER, 10);
                currentContentStream.setNonStrokingColor(new Color(105,105,105));
                // Tabs, carriage returns and the STRINGS[21] and STRINGS[15] patterns become
                // spaces before showText, which can only draw glyphs that the Courier font's
                // encoding covers.
                line=line.replaceAll("\t", " ");
                line=line.replaceAll(STRINGS[21], " ");
                line=line.replaceAll(STRINGS[15], " ");
                line=line.replaceAll("\r", " ");

                if (line.equalsIgnoreCase(STRINGS[12]) && line.equalsIgnoreCase("\t")
                        && line.equalsIgnoreCase(STRINGS[4]) && line.equalsIgnoreCase("\r")){
                    if (!(line.equalsIgnoreCase("\r") && line.trim().equalsIgnoreCase("")
                            && line.equalsIgnoreCase("\t") && line.equalsIgnoreCase(STRINGS[4]))){
                        continue;
                    }
                    // Draws a single space instead of the line's text when the outer condition
                    // holds and the inner one does not.
                    currentContentStream.newLineAtOffset(10, y);
                    currentContentStream.showText(" ");
                }else{
                    // In a freshly begun text object, newLineAtOffset measures from the page
                    // origin, so (10, y) is an absolute position just like
                    // moveTextPositionByAmount elsewhere.
                    currentContentStream.newLineAtOffset(10, y);
                    currentContentStream.showText(line);
                }
                currentContentStream.endText();
            
            }
        }
        return y;
    }
    
    
/**
     * Draw Attachment
     * 
     * @param contentStream
     * @return the y axis of the inserted line in the page content stream
     * @throws IOException
     */
    private float drawAttachment(PDPageContentStream contentStream) throws IOException{
        PDPageContentStream currentContentStream = contentStream;
        // The attachment section sits between the header text and the body, 15 points below the
        // header section's returned y.
        float y = lastY- 15;
        String lines[] =attachment.split("\n");
        boolean newPage=false;
        currentContentStream.beginText();
        currentContentStream.setNonStrokingColor(new Color(105,105,105));
        currentContentStream.setFont(PDType1Font.TIMES_BOLD, 10);
        currentContentStream.moveTextPositionByAmount(20, y);
        currentContentStream.drawString(STRINGS[1]);
        currentContentStream.endText();
        if (lines != null && lines.length!=0){
            for (String line : lines) {
                // Attachment lines go through the same pattern removal and trimming as the header
                // lines.
                line=line.replaceAll(STRINGS[3], "").trim();
                if (y <= 65 && !newPage) {
                    newPage=true;
                    y = 700;
                    this.contentStream.close();
                    page = new PDPage(PDRectangle.A4);
                    document.addPage(page);
                    this.contentStream = new PDPageContentStream(document, page);
                    currentContentStream = this.contentStream;
                    drawTitle(currentContentStream);
                    drawPageHeader(currentContentStream);
                }
                
                currentContentStream.beginText();
                currentContentStream.setFont(PDType1Font.TIMES_BOLD_ITALIC, 10);
                currentContentStream.setNonStrokingColor(new Color(105,105,105));
                currentContentStream.moveTextPositionByAmount(100, y);
                if(line.equalsIgnoreCase(STRINGS[12])){
                    currentContentStream.drawString(STRINGS[16]);
                }else{
                     currentContentStream.drawString(line);
                    }
                currentContentStream.endText();
                // We subtract 15 pixels to go to the next line
                y -= 15;
            
            }
        }
        // Returned to generatePDF(), which stores it in lastY as the starting point for
        // drawContent().
        return y;
    }

    /**
     * The flag is static, so every instance and every Builder sees and changes the same value.
     */
    public static void setFlag(int flag) {
        EmailToPDFConvertor.flag = flag;
    }

    public static int getFlag() {
        return flag;
    }

    /**
     * Returns 36 only while the flag is 0 and 0 otherwise. Because the static initializer sets the
     * flag to 45, this is 0 unless something resets the flag.
     */
    public static int getOffset() {
        if (getFlag() == 0) {
            return 36;
        }
        return 0;
    }

/**
 * Collects the convertor's inputs through chained setters and hands them all to the constructor in
 * build(). Any field left unset reaches the convertor as null.
 */
public static class Builder implements ObjectBuilder<EmailToPDFConvertor>{

 
 /**
  * Mirrors the convertor's constructor arguments one for one; nothing is validated until
  * generatePDF() uses them.
  */
 private HttpServletRequest request;
 private OutputStream stream;
 private String attachment;
 private String emailSentDate;
 private String emailSender;
 private String emailReceiver;
 private String emailRecepientCC;
 private String emailRecepientBCC;
 private String emailSubject;
 private String emailHeader;
 private String emailContent;
 
 public HttpServletRequest getRequest_(){
   return this.request;
 }
 
 /**
  * Each setter returns this, so calls can be chained before build().
  */
 public Builder setRequest_(HttpServletRequest request){
    this.request=request;
    return this;
}
public OutputStream getStream_()
{
	return this.stream;
}
public Builder setStream_(OutputStream stream) {
	this.stream=stream;
	return this;
}
/**
 * Sets the attachment text like the other setters, despite the different naming.
 */
public Builder addAttachment(String attachment) {
	this.attachment = attachment;
	return this;
}


/**
 * @return the emailSentDate
 */
public String getEmailSentDate() {
	return emailSentDate;
}
/**
 * @param emailSentDate the emailSentDate to set
 */
public Builder setEmailSentDate(String emailSentDate) {
	this.emailSentDate = emailSentDate;
        return this;
}
/**
 * @return the emailSender
 */
public String getEmailSender() {
	return emailSender;
}
/**
 * @param emailSender the emailSender to set
 */
public Builder setEmailSender(String emailSender) {
	this.emailSender = emailSender;
        return this;
}
/**
 * @return the emailReceiver
 */
public String getEmailReceiver() {
	return emailReceiver;
}
/**
 * @param emailReceiver the emailReceiver to set
 */
public Builder setEmailReceiver(String emailReceiver) {
	this.emailReceiver = emailReceiver;
        return this;
}
/**
 * @return the emailRecepientCC
 */
public String getEmailRecepientCC() {
	return emailRecepientCC;
}
/**
 * @param emailRecepientCC the emailRecepientCC to set
 */
public Builder setEmailRecepientCC(String emailRecepientCC) {
	this.emailRecepientCC = emailRecepientCC;
        return this;
}
/**
 * @return the emailRecepientBCC
 */
public String getEmailRecepientBCC() {
	return emailRecepientBCC;
}
/**
 * @param emailRecepientBCC the emailRecepientBCC to set
 */
public Builder setEmailRecepientBCC(String emailRecepientBCC) {
	this.emailRecepientBCC = emailRecepientBCC;
        return this;
}
/**
 * @return the emailSubject
 */
public String getEmailSubject() {
	return emailSubject;
}
/**
 * @param emailSubject the emailSubject to set
 */
public Builder setEmailSubject(String emailSubject) {
	this.emailSubject = emailSubject;
        return this;
}
/**
 * @return the emailHeader
 */
public String getEmailHeader() {
	return emailHeader;
}
/**
 * @param emailHeader the emailHeader to set
 */
public Builder setEmailHeader(String emailHeader) {
	this.emailHeader = emailHeader;
        return this;
}
/**
 * @return the emailContent
 */
public String getEmailContent() {
	return emailContent;
}
/**
 * @param emailContent the emailContent to set
 */
public Builder setEmailContent(String emailContent) {
	this.emailContent = emailContent;
        return this;
}

@Override
 public EmailToPDFConvertor build() {
   // The offset is read before the constructor runs, because the constructor may change the shared
   // flag.
   int offset = EmailToPDFConvertor.getOffset();
   // The arguments are passed in the constructor's exact order; the CC, BCC, subject and header
   // strings are easy to swap because they share one type.
   EmailToPDFConvertor result = new EmailToPDFConvertor(request, stream, attachment, emailSentDate, emailSender, emailReceiver, emailRecepientCC, emailRecepientBCC,emailSubject, emailHeader, emailContent);
   
    // Only when the flag was 0 before construction does this pass the negation of
    // SBLogger.isEnabled() to SBLogger.setDisabled.
    if(offset!=0){
      SBLogger.setDisabled(!SBLogger.isEnabled());
    }
  return result;
 }


}

}
