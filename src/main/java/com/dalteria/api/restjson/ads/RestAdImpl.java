/*
 * Handles ad create, update, delete and activation requests. Each public handler parses the
 * request body's JSON into an AdItem and checks its API key through Validator. It then reads or
 * writes ads through AdvertisementDAO and AdvertisementManager. Every outcome is wrapped in a
 * CommonResponse by buildResponse. Messages, the date pattern, the time zone and the logger name
 * are entries of STRINGS, which the static initializer fills before the logger is created.
 */
package com.dalteria.api.restjson.ads;

import com.dalteria.ApplicationException;
import com.dalteria.ads.adverts.Advertisement;
import com.dalteria.ads.adverts.AdvertisementDAO;
import com.dalteria.ads.adverts.AdvertisementManager;
import com.dalteria.api.restjson.Validator;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.restjson.collection.RestCollectionImpl;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.util.Constants;

import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class RestAdImpl {

	/**
	 * Assigned in the static initializer, only after STRINGS is filled, because its name is a
	 * table entry.
	 */
	private static SBLogger logger ;
	
	/**
	 * Holds 38 entries, indexed by position throughout the class; an index refers to a slot, so
	 * reordering the packed input shifts every use.
	 */
	private static final String[] STRINGS;
	
	/**
	 * Jackson maps the text onto AdItem; on any read or mapping error the error is logged and null
	 * is returned, so callers fail at item.getApikey() and land in their outer catch.
	 */
	private static AdItem parseItem(String jsonData) {
		AdItem adItem = null; 
		ObjectMapper mapper = new ObjectMapper();
		try {
			adItem = mapper.readValue(jsonData, AdItem.class);
		} catch (JsonParseException e) {
			logger.errorWithClassInfo("", e, false, RestCollectionImpl.class);
		} catch (JsonMappingException e) {
			logger.errorWithClassInfo("", e, false, RestCollectionImpl.class);
		} catch (IOException e) {
			logger.errorWithClassInfo("", e, false, RestCollectionImpl.class);
		}
		return adItem;
	}
	
	/**
	 * Returns epoch milliseconds, or -1 when the text does not match the pattern; a new
	 * SimpleDateFormat per call means no formatter instance is shared between concurrent requests.
	 */
	private static long parseDate(String dtStr) {
		  DateFormat sdf = new SimpleDateFormat(STRINGS[10]);
		  sdf.setTimeZone(TimeZone.getTimeZone(STRINGS[34]));
		  long time = 0;
		  try {
		   Date date = sdf.parse(dtStr);
		   time = date.getTime();
		  } catch (ParseException e) {
		   time = -1;
		  }
		  return time;
	}
	
	private static Response buildResponse(String msg, int statCode) {
		CommonResponse response = new CommonResponse();
		response.setMessage(msg);
		response.setStatusCode(statCode);
		// The HTTP status is always 200; success or failure is carried only in the body's
		// statusCode, so clients must read that field.
		return Response.status(HttpServletResponse.SC_OK).entity(response).build();		
	}
	
	/**
	 * <p>
	 * Creates a new ad from the given JSON data.
	 * </p>
	 */
	public static Response createAds(String jsonData) {
		return saveAd(jsonData, STRINGS[17]);
	}
	
	/**
	 * <p>
	 * Updates the ad identified by its unique id.
	 * </p>
	 */
	public static Response updateAds(String jsonData) {
		return saveAd(jsonData, STRINGS[5]);
	}
	
	/**
	 * <p>
	 * Deletes the ad identified by its unique id. 
	 * </p>
	 */
	public static Response deleteAd(String jsonData) {
		try {
		AdItem item = parseItem(jsonData);
		int code = Validator.validateApikey(item.getApikey());
		if(code != Constants.CUSTOM_AUTHENTICATION_SUCCESS){
			return buildResponse(STRINGS[30], Constants.AD_INVALID_API_KEY);
		}
		// A uid of 0 is treated as absent, since a missing JSON field leaves the primitive at
		// zero.
		if (item.getUid() == 0l) {
			return buildResponse(STRINGS[28], Constants.AD_UPDATION_UID_MISSING);
		}
		AdvertisementDAO dao = AdvertisementDAO.getInstance();
		try {			
			// Deactivation runs before deletion; if it throws, the method returns before deleteAd
			// is reached and the row stays.
			AdvertisementManager.getInstance().deactivate(item.getUid());
		}catch (Exception e) {
			return buildResponse(STRINGS[25], Constants.AD_ACTIVE_DE_FAILED);
		}		
		dao.deleteAd(Long.toString(item.getUid()));
		return buildResponse(STRINGS[4], Constants.AD_DELETION_SUCCESS);
		}catch (Exception e) {
			return buildResponse(STRINGS[24], 70017);
		}
	}
	
	/**
	 * <p>
	 * Activates or deactivates the ad identified by its unique id. 
	 * </p>
	 */
	public static Response activate(String jsonData) {
		try {
		AdItem item = parseItem(jsonData);
		int code = Validator.validateApikey(item.getApikey());
		if(code != Constants.CUSTOM_AUTHENTICATION_SUCCESS){
			return buildResponse(STRINGS[30], Constants.AD_INVALID_API_KEY);
		}
		
		if (item.getUid() == 0l) {
			return buildResponse(STRINGS[28], Constants.AD_UPDATION_UID_MISSING);
		}
		
		try {
			AdvertisementDAO dao = AdvertisementDAO.getInstance();
			Advertisement ad = dao.load(item.getUid());
			// Only an active value equal, ignoring case, to STRINGS[33] activates; a missing,
			// empty or other value deactivates by uid.
			if (null != item.getActive() && !item.getActive().isEmpty() && item.getActive().equalsIgnoreCase(STRINGS[33])) {
				AdvertisementManager.getInstance().activate(ad);					
			}
			else {
				AdvertisementManager.getInstance().deactivate(item.getUid());
			}
		} catch (ApplicationException e) {
			logger.error(STRINGS[11], e);
			// The exception's message is appended to the response text so the client sees the
			// cause.
			return buildResponse(STRINGS[14] + e.getMessage(), Constants.AD_ACTIVE_DE_FAILED);
		}
		
		return buildResponse(STRINGS[1], Constants.AD_ACTIVE_DE_SUCCESS);	
		}catch (Exception e) {
			e.printStackTrace();
			return buildResponse(STRINGS[3], Constants.AD_ACTIVE_DE_FAILED);	
		}
	}
	
	private static Response saveAd(String jsonData, String action) {
		try {
			AdItem item = parseItem(jsonData);
			int code = Validator.validateApikey(item.getApikey());
			AdvertisementDAO dao = AdvertisementDAO.getInstance();
			Advertisement ad = new Advertisement();
			if(code != Constants.CUSTOM_AUTHENTICATION_SUCCESS){
				return buildResponse(STRINGS[30], Constants.AD_INVALID_API_KEY);
			}
				// Only a create checks for an existing ad with the same uid; an
				// ApplicationException from that lookup is ignored, while any other exception
				// reaches the outer catch.
				if (!action.equalsIgnoreCase(STRINGS[5])) {
					try {
						Advertisement existing = dao.load(item.getUid());
						if (null!=existing && existing.getUid() != 0l) {
							return buildResponse(STRINGS[2], 70017); 
						}
					} catch (ApplicationException e) {
						// a failed lookup does not stop the ad from being created
					}
				}
				ad.setUid(item.getUid());
				// When dates are turned off both timestamps are stored as 0; otherwise both date
				// strings are required.
				if (null != item.getUseDates() && item.getUseDates().equalsIgnoreCase(STRINGS[22])) {
					ad.setUseDates(false);
					ad.setStartDate(0l);
					ad.setExpiryDate(0l);
				} 
				else {
					String startDate = item.getStartDate();
					String endDate = item.getExpiryDate();
					if (null ==startDate || startDate.equalsIgnoreCase("") || null ==endDate || endDate.equalsIgnoreCase("")) {
						return buildResponse(STRINGS[7], Constants.AD_START_DATE_END_DATE_MATCH);
					}
					long start = parseDate(startDate);
					long end = parseDate(endDate);
					ad.setUseDates(true);
					ad.setStartDate(start);
					ad.setExpiryDate(end);
					// Whole days between the dates, truncated toward zero. For example, 36 hours
					// is 129,600,000 ms, which divides by 86,400,000 to give 1 and is accepted. A
					// 23-hour span gives 0 and is rejected, so the expiry must be at least a full
					// day after the start.
					int timelimit = (int) ((end - start)/ (1000*60*60*24));
					if (timelimit <= 0) {
						return buildResponse(STRINGS[9], Constants.AD_START_DATE_END_DATE_MATCH);
					}
				}
				if (null != item.getTitle() && !item.getTitle().isEmpty()) {
					ad.setTitle(item.getTitle());
				}else{
					return buildResponse(STRINGS[19], Constants.AD_TITLE_NOT_FOUND);
				}
				if (null != item.getCollections() && !item.getCollections().isEmpty()) {
					ad.setCollections(item.getCollections());
				}else{
					return buildResponse(STRINGS[8], Constants.AD_COLLECTION_NOT_FOUND);
				}
				if (null != item.getType() && !item.getType().isEmpty()) {
					ad.setType(item.getType());
				}else{
					// A missing type gets the default STRINGS[35] on the ad; the later type checks
					// read the item's own field.
					ad.setType(STRINGS[35]);
				}
				if (null != item.getActive() && !item.getActive().isEmpty() && item.getActive().equalsIgnoreCase(STRINGS[33])) {
					ad.setStatus(STRINGS[32]);
				}else{
					ad.setStatus(STRINGS[0]);
				}
				if (null != item.getUrl() && !item.getUrl().isEmpty()) {
					ad.setUrl(item.getUrl());
				}else{
					return buildResponse(STRINGS[23], Constants.AD_URL_NOT_FOUND);
				}
				if(null == item.getKeywordstype() || item.getKeywordstype().isEmpty() ){
					// The default is written back into the item so the checks below and
					// setKeywordsFieldType see the same value.
					item.setKeywordstype(STRINGS[31]);
				}
				if(item.getKeywordstype().equalsIgnoreCase(STRINGS[31])){
					if(item.getKeywords()== null || item.getKeywords().isEmpty()){
					return buildResponse(STRINGS[13], Constants.AD_KEYWORDS_NOT_FOUND);
				}}
				
				if(item.getKeywordstype().equalsIgnoreCase(STRINGS[26])){
					if(item.getKeywordsurl()== null || item.getKeywordsurl().isEmpty()){
					return buildResponse(STRINGS[15], Constants.AD_KEYWORDS_URL_NOT_FOUND);
				}		
					
			}			
				if(item.getType().equalsIgnoreCase(STRINGS[6])){
					
				if(item.getDescription()==null || item.getDescription().isEmpty()){
					return buildResponse(STRINGS[37], Constants.AD_DESCRIPTION_NOT_FOUND);
				}	
			}
				if(item.getType().equalsIgnoreCase(STRINGS[27])){
				if(item.getImageUrl()==null || item.getImageUrl().isEmpty()){
					return buildResponse(STRINGS[16], Constants.AD_IMAGE_URL_NOT_FOUND);
				}}
		
				ad.setKeywordsFieldType(item.getKeywordstype());
				ad.setEnableKeywordsPhrase(item.getKeywordsphrase());
				ad.setKeywords(item.getKeywords());
				// A null keywords URL is stored as the empty string.
				if(item.getKeywordsurl() == null){
					item.setKeywordsurl("");
				}
				ad.setKeywordsUrl(item.getKeywordsurl());
				// The phrase field is filled from the keywords list as well.
				ad.setKeywordsPhrase(item.getKeywords());
				ad.setExpiryCount(item.getExpiryCount());
				// Priorities outside 1 to 26 are stored as null.
				ad.setPriority(getPriorityChar(item.getPriority()));
				ad.setDescription(item.getDescription());
				ad.setImageUrl(item.getImageUrl());
				// an update takes the ad off only once its data has passed the checks
				if (action.equalsIgnoreCase(STRINGS[5])) {
					try {
						AdvertisementManager.getInstance().deactivate(item.getUid());						
					} catch (ApplicationException e) {
						return buildResponse(STRINGS[29], Constants.AD_ACTIVE_DE_FAILED);
					}				
				}
				try {
					// Only an SQLException is mapped here, to code 70017; other failures reach the
					// outer catch.
					dao.saveOrUpdate(ad);				
				} catch (SQLException e) {
					 return  buildResponse(STRINGS[21], 70017);
				}
				// Only the create action's value reports creation; any other action reports with
				// code 70010.
				if(action.equalsIgnoreCase(STRINGS[17])){
					return buildResponse(STRINGS[12], Constants.AD_CREATION_SUCCESS);	
				}
				else{
					return buildResponse(STRINGS[18], 70010);	
				}				
		} catch (Exception e) {
			return buildResponse(STRINGS[20], 70017);
		}
	}
	
	/**
	 * Maps a priority from 1 to 26 onto the letters 'A' to 'Z'; any other value gives null.
	 */
	public static Character getPriorityChar(int priority) {
		if (priority <= 0 || priority >= 27) return null;
		// 64 is one below the code of 'A' (65), so priority 3 gives 67, which is 'C'.
		return (char)(64 + priority);
	}
	
	/**
	 * Fills the message table from a packed string: its segments follow one another,
	 * each one after the first preceded by a char holding its length.
	 */
	private static int unpack(String packed, int firstLength, int key, String[] table, int count) {
		// Segments are read back to back and written from index count onward. The return value is
		// the next free index, so a second call can continue filling the same table.
		int length = packed.length();
		int segmentLength = firstLength;
		int pos = -1;
		while (true) {
			// Skips the length char that precedes each segment after the first; starting at -1
			// makes the first pass land on index 0.
			pos++;
			// With a first length of 3, chars 0 to 2 form the first entry; char 3 holds the next
			// length n, and chars 4 to 3+n form the second entry.
			table[count++] = decode(packed.substring(pos, pos + segmentLength), key);
			pos += segmentLength;
			// Ending exactly on the string's end stops the loop, so the last segment has no
			// trailing length char.
			if (pos >= length) {
				return count;
			}
			segmentLength = packed.charAt(pos);
		}
	}
	
	private static String decode(String segment, int key) {
		char[] chars = segment.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// The mask cycles with period 7 over the char positions, so chars 0 and 7 share a
			// mask.
			switch (i % 7) {
			case 0:
				mask = 47;
				break;
			case 1:
				mask = 121;
				break;
			case 2:
				mask = 59;
				break;
			case 3:
				mask = 103;
				break;
			case 4:
				mask = 186;
				break;
			case 5:
				mask = 198;
				break;
			default:
				mask = 188;
				break;
			}
			// XOR with key ^ mask is its own inverse, so applying decode twice with the same key
			// restores the input.
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		// Interning makes every entry the canonical pooled instance of its text.
		return new String(chars).intern();
	}
	
static {
		String[] table = new String[38];
		// The second call starts at the first call's returned count, so its segments follow the
		// first block in the same table.
		int count = unpack("", 8, 210, table, 0);
		unpack("", 6, 122, table, count);
		STRINGS = table;
		logger = LogManager.getLogger(STRINGS[36]);
	}
}
