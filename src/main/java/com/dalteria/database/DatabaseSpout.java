/*
 * Reads a database table page by page as a Storm spout, emits each row as a DatabaseItem tuple,
 * then deletes index documents whose rows were not seen. When pageIndex is zero, nextTuple reloads
 * the collection's index UIDs, resets the offset and gets the page count from computePageCount.
 * processBuffer then runs one paged query per call and strikes each emitted id from pendingUids.
 * When the pages run out, the UIDs still pending are deleted, the spout sleeps and a new cycle
 * begins. An SQL failure nulls pendingUids so that cycle deletes nothing.
 */
package com.dalteria.database;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.util.TablesNamesFinder;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.httpclient.URIException;
import org.apache.storm.spout.SpoutOutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichSpout;
import org.apache.storm.tuple.Fields;
import org.apache.storm.tuple.Values;
import org.apache.storm.utils.Utils;

public class DatabaseSpout extends BaseRichSpout {

    /**
     * Set once in open and used by processBuffer to emit each row.
     */
    private SpoutOutputCollector outputCollector;
    private Collection collection = null;
    private DatabaseConnection databaseConnection = null;
    /**
     * Row offset of the next page; reset to zero at the start of each cycle and advanced by
     * batchSize per page.
     */
    private int offset = 0;
    private int batchSize = 100;
    /**
     * Number of pages already read in the current cycle; zero means a new cycle starts on the next
     * nextTuple call.
     */
    private int pageIndex = 0;
    private int pageCount = 0;
    private String tableName = "";
    /**
     * Overwritten from the scanner settings on every processBuffer call, so the sleep at the end
     * of a cycle uses the value read for its last page.
     */
    private long sleepMinutes = 10;
    private int collectionId;
	/**
	 * UIDs of indexed documents not yet seen in this cycle; whatever is left when the cycle ends
	 * is deleted, and null means delete nothing.
	 */
	private Hashtable<String, String> pendingUids;
    private SBLogger logger = null;

	@SuppressWarnings("rawtypes")
	public void open(Map conf, TopologyContext context, SpoutOutputCollector outputCollector) {
		// Logger
        logger = LogManager.getLogger(strings[3]);
        this.outputCollector = outputCollector;


        // The collection id comes from the topology configuration, and the collection, its
        // connection wrapper and the page size are all derived from it.
        collectionId = Integer.parseInt(conf.get(strings[12]).toString());

        collection = CollectionManager.getInstance().getCollection(collectionId);
        databaseConnection = new DatabaseConnection(collection);

        batchSize = Integer.parseInt(collection.getScannerSettings().getProperty(strings[2]));
		// Filled here and reloaded at the start of every cycle in nextTuple.
		pendingUids = collection.getIndexUIDs();
	}

    // takes the text following the marker string as the table name
    private static String extractTableName(String sql) {
        // Skips five characters from where the marker starts; if the marker is absent, indexOf
        // gives -1 and the text from index 4 on is returned.
        return sql.substring(sql.indexOf(strings[4]) + 4 + 1, sql.length()).trim();
    }

    /**
     * Counts the table's rows with a single query and turns the total into a page count, loading
     * the table name first if no earlier call has set it.
     */
    private int computePageCount() {
        int totalRecords = 0;
        String sql = DatabaseUtils.getSQL(collection.getMappedUrls());
        if (tableName == null || tableName.isEmpty()) {
            tableName = resolveTableName(sql);
        }
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            connection = databaseConnection.getJDBCConnection();
            if (connection == null) {
                // the database is unreachable (logged by the getter): no count, delete nothing this cycle
                pendingUids = null;
                return 0;
            }
            statement = connection.createStatement();
            String query = strings[6] + tableName;
            resultSet = statement.executeQuery(query);
            // Only the first row of the count result is read, and its first column holds the
            // total.
            resultSet.next();
            totalRecords = resultSet.getInt(1);
            logger.info(strings[1] + totalRecords);

        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            // without the count the pages of this cycle are unknown: delete nothing at its end
            pendingUids = null;
        }finally {
            try {
                if (resultSet != null )resultSet.close();
                if (statement != null )statement.close();
                if (connection != null )connection.close();
            } catch (SQLException se) {
                logger.errorWithClassInfo("", se, false, DatabaseSpout.class);
            }
        }
        // The division is on ints, so it truncates before rounding: 250 rows with a batch size of
        // 100 give 2, and since nextTuple reads pages 0 through 2, three pages cover all 250 rows.
        return Math.round(totalRecords / batchSize);
    }

    @Override
    public void declareOutputFields(OutputFieldsDeclarer outputFieldsDeclarer) {
        // Each tuple carries a single value, the DatabaseItem built in processBuffer.
        outputFieldsDeclarer.declare(new Fields(strings[13]));
    }

    public void nextTuple() {

        try {
            // Paces the spout to at most one page per second.
            Utils.sleep(TimeUnit.SECONDS.toMillis(1));

            if (pageIndex == 0) {
				pendingUids = collection.getIndexUIDs();
                offset = 0;
                pageCount = computePageCount();
            }

            // The comparison is inclusive, so one page more than pageCount is read, which picks up
            // the rows left over after the truncating division.
            if (pageIndex <= pageCount) {
                processBuffer();
                pageIndex++;

            } else {
                logger.info(strings[8]);
				if (this.pendingUids != null) {
					// Every UID still pending matched no emitted row in this cycle; the key is
					// hashed to MD5 hex before being passed to the delete call.
					for (String uid : pendingUids.keySet()) {
						try {
							String encodedUid = DigestUtils.md5Hex(uid);
							logger.info(strings[14] + uid);
							collection.deleteDocumentByUID(encodedUid);
						} catch (URIException e) {
							// A failed delete is logged and the loop goes on with the remaining
							// UIDs.
							logger.errorWithClassInfo("", e, false, DatabaseSpout.class);
						}
					}
					// Cleared so the same UIDs are not deleted again; the next cycle reloads them
					// from the collection.
					pendingUids.clear();
				}
                logger.info(strings[5]);
                Utils.sleep(TimeUnit.MINUTES.toMillis(sleepMinutes));
                logger.info(strings[10]);
                // Resetting to zero makes the next call start a fresh cycle.
                pageIndex = 0;
            }
        } catch (Exception e) {
            // Any other failure is logged; pageIndex is not advanced here, so the same step is
            // tried again on the next call.
            logger.errorWithClassInfo("", e, false, DatabaseSpout.class);
        }

    }

    /**
     * Reads one page of rows at the current offset, emits each as a DatabaseItem and removes its
     * id from pendingUids.
     */
    public void processBuffer() {

        Connection connection = null;
        Statement statement = null;
        ResultSet result = null;

        try {
            Properties properties = collection.getScannerSettings();
            String rdbmsType = properties.getProperty(strings[9]);
            sleepMinutes = Integer.parseInt(collection.getScannerSettings().getProperty(strings[0]));

            String query = DatabaseUtils.getSQL(collection.getMappedUrls());

            connection = databaseConnection.getJDBCConnection();

            statement = connection.createStatement();

            // The table name is resolved again on every page, and this also updates the field.
            tableName = resolveTableName(query);

			boolean isKeyRequired = query.contains(strings[11]);
			String primaryKey = "";

			if (isKeyRequired) {
				primaryKey = strings[11];
			}

            // With no key marker in the query, the key is taken from the table's metadata; with a
            // composite key the loop keeps the last column returned.
            if (!isKeyRequired && primaryKey.isEmpty()) {
                if (!tableName.isEmpty()) {
                    ResultSet rs = connection.getMetaData().getPrimaryKeys(null, null, tableName);

                    while (rs.next()) {
						primaryKey = rs.getString(strings[7]);
	                 }
					rs.close();
                }
            }

            // without a table name there is nothing to page through
            if (tableName.isEmpty()) {
                return;
            }
            int majorVersion=connection.getMetaData().getDatabaseMajorVersion();
            // The paged query depends on the database type, the key column and the server's major
            // version.
            String limitedQuery = DatabaseUtils.getSQLWithLimit(query, rdbmsType, offset, batchSize, primaryKey, majorVersion );
            result = statement.executeQuery(limitedQuery);
            // The offset is advanced before the rows are read, so a failure while reading still
            // moves the next call on to the following page.
            offset = offset + batchSize;

            while (result.next()) {
                DatabaseItem databaseItem = new DatabaseItem();
                databaseItem.setDbName(tableName);

                Map<String, String> rowMap = new HashMap<>();
                ResultSetMetaData resultSetMetaData = result.getMetaData();
                int noOfColumns = resultSetMetaData.getColumnCount();
                databaseItem.setDbType(rdbmsType);
                for (int i = 1; i <= noOfColumns; i++) {
                    String columnName = resultSetMetaData.getColumnLabel(i);
                    if (columnName != null) {
                        String columnValue = result.getString(columnName);
                        if (columnValue == null) columnValue = "";
                        // Labels and values are trimmed and a null value is stored as an empty
                        // string; two labels that trim to the same text keep the later column.
                        rowMap.put(columnName.trim(), columnValue.trim());

						// setting the id in case of one column is set as key
						if (!primaryKey.isEmpty()) {
							// The key column is matched without regard to case, and its trimmed
							// value becomes the item's id.
							if (columnName.equalsIgnoreCase(primaryKey)) {
								columnValue = columnValue.trim();
								if (columnValue != null) {
									databaseItem.setId(columnValue);
								} else {
									databaseItem.setId(UUID.randomUUID().toString());
								}
							}
						}
                    }
                }
                // Rows with no key value get a random id, which matches no pending UID, so it
                // spares no document from deletion.
                if(databaseItem.getId()==null)
                databaseItem.setId(UUID.randomUUID().toString());
				databaseItem.setCollectionID(collection.getCollectionID());
				databaseItem.setCollectionName(collection.getName());
                databaseItem.setFields(rowMap);

                Values values = new Values();
                values.add(databaseItem);
                outputCollector.emit(values);

				if (pendingUids != null) {
					// The id is trimmed again to match the trimmed value set above.
					pendingUids.remove(databaseItem.getId().trim());
				}
            }

        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            // this page was not read: its documents must not be deleted at the end of the cycle
            pendingUids = null;
        }finally {
            try {
                if (result != null )result.close();
                if (statement != null )statement.close();
                if (connection != null )connection.close();
            } catch (SQLException se) {
                logger.errorWithClassInfo("", se, false, DatabaseSpout.class);
            }
        }
    }

	/**
	 * Gets the first table named in the query from the SQL parser and stores it in the tableName
	 * field, falling back to extractTableName when the text cannot be parsed.
	 */
	private String resolveTableName(String sql) {
		List<String> tables = null;
		try {
			Select select = (Select) CCJSqlParserUtil.parse(sql);
			TablesNamesFinder tablesNamesFinder = new TablesNamesFinder();
			tables = tablesNamesFinder.getTableList(select);
		} catch (JSQLParserException e) {
			tableName = extractTableName(sql);
		}

		// If the parser finds no tables, the field keeps its earlier value and that value is
		// returned.
		if (tables != null && tables.size() > 0) {
			tableName = tables.get(0);
		}
		return tableName;

	}

    /**
     * Lookup table of the labels, setting keys and query parts used throughout the class, filled
     * once by the static block below.
     */
    private static final String[] strings;
    static {
        String[] dst = new String[15];
        int dstIndex = 0;
        String str = "";
        int keyLength = 12;
        int ofs = -1;
        int strLength = str.length();
        
        // Each segment is keyLength characters long, and the character after it gives the next
        // segment's length; the loop stops when the offset reaches the end of the text.
        while (true) {
            ofs++;
            String source = str.substring(ofs, ofs + keyLength);
            
            dst[dstIndex++] = new String(decrypt(
                source.toCharArray(), 114)).intern();
            if ((ofs += keyLength) < strLength)
                keyLength = str.charAt(ofs);
            else
                break;
        }

        // second packed block, decoded with its own seed
        str = "";
        keyLength = 3;
        ofs = -1;
        strLength = str.length();

        // Continues filling dst after the entries written by the first loop, so the fifteen slots
        // are filled in order across both blocks.
        while (true) {
            ofs++;
            String source = str.substring(ofs, ofs + keyLength);

            dst[dstIndex++] = new String(decrypt(
                source.toCharArray(), 62)).intern();
            if ((ofs += keyLength) < strLength)
                keyLength = str.charAt(ofs);
            else
                break;
        }
        strings = dst;
    }

    /**
     * Transforms the array in place and returns it, XORing each character with the seed combined
     * with one of seven constants picked by position: index 8 gives 8 % 7 = 1 and so uses the
     * second constant.
     */
    private static char[] decrypt (char[] arr, int seed)
    {
        int xorKey = 0;
        for (int i = 0; i < arr.length; i++) {
             switch (i % 7) {
                case 0:
                    xorKey = 171;
                    break;
                case 1:
                    xorKey = 134;
                    break;
                case 2:
                    xorKey = 17;
                    break;
                case 3:
                    xorKey = 172;
                    break;
                case 4:
                    xorKey = 83;
                    break;
                case 5:
                    xorKey = 78;
                    break;
                default:
                    xorKey = 199;
            }
            arr[i] = (char) (arr[i] ^ (seed ^ xorKey));
        }
        return arr;
    }
}
