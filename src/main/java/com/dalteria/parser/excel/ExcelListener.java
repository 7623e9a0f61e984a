/*
 * Collects plain text from an Excel workbook as HSSF records stream past, appending numeric cells
 * and shared strings each followed by a newline. The shared-string table is remembered when its
 * record arrives so that later label cells can look up their text by index, which requires that
 * record to come before those labels. An exception while handling a record is logged and that
 * record is skipped, so extraction continues with the next one.
 */
package com.dalteria.parser.excel;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RowRecord;
import org.apache.poi.hssf.record.SSTRecord;

/**
 * 
 * <code>ExcelListener</code> will get all the record details form the Excel document.
 *
 */
public class ExcelListener implements HSSFListener {

    private StringBuffer text = new StringBuffer();

    /**
     * Null until the SST record arrives; a label record seen earlier raises an exception that the
     * catch block logs.
     */
    private SSTRecord sharedStrings;

    private SBLogger logger = LogManager.getLogger(loggerName);

    @Override
    public void processRecord(Record record) {
        SBLogger[] loggers = null;

        loggers = ExcelDocumentParser.getLoggers();

        try {
            if (loggers == null) {
                // Without loggers every record is handled as a BOF record
                if (((BOFRecord) record).getType() == BOFRecord.TYPE_WORKBOOK) {
                    return;
                }
                RowRecord row = (RowRecord) record;
            }

            switch (record.getSid()) {
            case BOFRecord.sid:
                // These two BOF types break here; other BOF types fall through to the RowRecord
                // case, which also breaks, so no BOF record adds text.
                if (((BOFRecord) record).getType() == BOFRecord.TYPE_WORKBOOK
                        || ((BOFRecord) record).getType() == 0x10) {
                    break;
                }

            case RowRecord.sid:
                break;

            case NumberRecord.sid:
                // The value is a double, so a cell holding 3 is appended as 3.0.
                text.append(((NumberRecord) record).getValue());
                text.append("\n");
                break;

            case SSTRecord.sid:
                sharedStrings = (SSTRecord) record;

                // The whole table is appended when it is read, so a string that label cells also
                // reference appears again for each such label.
                for (int i = 0; i < sharedStrings.getNumUniqueStrings(); i++) {
                    text.append(sharedStrings.getString(i));
                    text.append("\n");
                }
                break;

            case LabelSSTRecord.sid:
                // A label holds only an index into the shared table; index 2 appends the third
                // shared string.
                text.append(sharedStrings.getString(((LabelSSTRecord) record).getSSTIndex()));
                text.append("\n");
                break;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    public String getText() {
        return text.toString();
    }

    /**
     * Set by the static initializer below and used as the logger name.
     */
    private static final String loggerName;

    /*
     * Decodes the logger name used by this class.
     */

    static {
        char[] chars = "".toCharArray();

        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 7) {
            case 0:
                key = 225;
                break;
            case 1:
                key = 126;
                break;
            case 2:
                key = 142;
                break;
            case 3:
                key = 40;
                break;
            case 4:
                key = 184;
                break;
            case 5:
                key = 211;
                break;
            default:
                key = 118;
            }
            // Each character is XORed with 103 combined with a key that repeats every seven
            // positions.
            chars[index] = (char) (chars[index] ^ (103 ^ key));
        }

        String newString = new String(chars);

        newString = newString.intern();
        loggerName = newString;
    }

}
