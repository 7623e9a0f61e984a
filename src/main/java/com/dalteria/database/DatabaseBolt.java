package com.dalteria.database;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.DalteRiaDocument;
import com.dalteria.util.IndexUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.storm.task.OutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichBolt;
import org.apache.storm.tuple.Tuple;

public class DatabaseBolt extends BaseRichBolt {
	private SBLogger logger = null;
	private OutputCollector collector;
	
	public DatabaseBolt() {
		
	}
	
 	@Override
	public void execute(Tuple input) {
		DatabaseItem di = (DatabaseItem) input.getValueByField(strings[1]);
		Collection coll = CollectionManager.getInstance().getCollection(di.getCollectionID());
		String marker = DatabaseUtils.getMarker();
		Map<String,String> fields = di.getFields();
		if (marker == null || fields.containsKey(strings[2])) {
            fields.remove(strings[2]);
		}
		PreparedStatement stmt = null;
		Connection conn = null;
		ResultSet rs = null;
		if(di.getDbType().equalsIgnoreCase(strings[4])){
		// Query an extra value for this row and add it to the document fields
                DatabaseConnection dconn = new DatabaseConnection(coll);
                conn = dconn.getJDBCConnection();
                String query = strings[11];
                query += di.getDbName();
                query += strings[9];
                query += "?";
		try{          
                         stmt = conn.prepareStatement(query);
                         stmt.setString(1, di.getId());
                         rs = stmt.executeQuery();
                         while(rs.next()){
                                String sourceId = rs.getString(strings[5]);
                                fields.put(strings[6], sourceId);
                                if(marker==null)break;
                         }
                         rs.close();
                         if(marker!=null){
                                 stmt.close();
                                 conn.close();
                         }
                   }catch(SQLException e){
                         logger.errorWithClassInfo("", e, false, DatabaseBolt.class);
                   } finally{
                     try {
                        collector.ack(input);
                        if (rs != null) {
                            rs.close();
                        }
                        if (stmt != null) {
                            stmt.close();
                        }
                        if (conn != null) {
                            conn.close();
                        }
                     } catch (SQLException se) {
                        logger.errorWithClassInfo("", se, false, DatabaseBolt.class);
                     }
                }		
		} else {
			collector.ack(input);
		}
		
		if (di.getId() != null) {
			String id = di.getId().trim();
			DalteRiaDocument document = IndexUtils.getIndexDocument(fields, id, strings[10],
					coll, strings[8]);
			String digest = DigestUtils.md5Hex(document.getContent());
			try{
                boolean success = coll.addDocumentsToBulkWithType(document.getBuilder(), di.getId().trim(), digest, strings[7]);
                if (!success) {
                	logger.info(strings[0] + document.getContent());
                }
			}catch(CollectionException ce){
				logger.errorWithClassInfo("", ce, false, DatabaseBolt.class);
			}
		}
	}

	@Override
    public void prepare(Map stormConf, TopologyContext context, OutputCollector collector) {
       this.collector = collector;  
       logger = LogManager.getLogger(strings[3]);
    }

    @Override
    public void declareOutputFields(OutputFieldsDeclarer declarer) {
    }
	
	private static final String[] strings;
	  
    static {
        // Decodes two length-prefixed blocks of XOR-encoded strings
        String[] decoded = new String[12];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0013';
        int offset = -1;
        int key = 202;
        boolean secondBlock = false;
        while (true) {
            String chunk = encoded.substring(++offset, offset + chunkLength);
            char[] chars = chunk.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 114;
                        break;
                    case 1:
                        mask = 26;
                        break;
                    case 2:
                        mask = 239;
                        break;
                    case 3:
                        mask = 239;
                        break;
                    case 4:
                        mask = 178;
                        break;
                    case 5:
                        mask = 5;
                        break;
                    default:
                        mask = 248;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset < encodedLength) {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            if (secondBlock) {
                break;
            }
            secondBlock = true;
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u0002';
            offset = -1;
            key = 184;
        }
        strings = decoded;
   }
}
