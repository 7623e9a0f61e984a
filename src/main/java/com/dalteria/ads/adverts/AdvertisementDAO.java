/*
 * Stores advertisements as rows of one JDBC table and reads them back either as Advertisement
 * objects or as maps from column name to value. getInstance builds one shared DAO from
 * ads.properties, and its constructor runs the schema script before any other call. Each method
 * that touches the table opens its own connection through connect and closes it when done. values,
 * toMap and insert match values to columns by their position in COLUMNS, so all three must keep
 * that order in step. The CSV export and import go through getAds and saveOrUpdate, and
 * prepareForClient counts down the expiry count of each advert it hands out.
 */
package com.dalteria.ads.adverts;

import com.dalteria.ApplicationException;
import com.dalteria.index.CollectionManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.IOUtils;

/**
 * Keeps the advertisements in the ads store, a JDBC database whose settings (ads.properties)
 * and schema (ads-schema.sql) ship beside this class; ${dalteria.home} in its URL stands for
 * the installation folder (CollectionManager.getRealBasePath()).
 */
public class AdvertisementDAO {

	/** the columns of the advertisement table, in the order of the CSV export */
	static final List<String> COLUMNS = Arrays.asList("uid", "title", "type", "status", "url", "keywords_field_type",
			"keywords_phrase", "enable_keywords_phrase", "keywords", "keywords_url", "start_date", "expiry_date",
			"expiry_count", "priority", "description", "image_url", "collections", "use_dates");

	/**
	 * Built on the first getInstance call and shared by every later caller.
	 */
	private static AdvertisementDAO instance;

	private final String url;
	private final Properties credentials = new Properties();

	/**
	 * Synchronized so that concurrent first calls build only one DAO; if reading the settings or
	 * the constructor throws, instance stays null and the next call tries again.
	 */
	public static synchronized AdvertisementDAO getInstance() {
		if (instance == null) {
			Properties settings = new Properties();
			try (InputStream in = AdvertisementDAO.class.getResourceAsStream("ads.properties")) {
				settings.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("ads.properties not readable", e);
			}
			// String.replace substitutes the placeholder literally, not as a regex, so a URL like
			// prefix:${dalteria.home}/ads becomes the installation path followed by /ads.
			instance = new AdvertisementDAO(
					settings.getProperty("url").replace("${dalteria.home}", CollectionManager.getRealBasePath()),
					settings.getProperty("user"),
					settings.getProperty("password"));
		}
		return instance;
	}

	AdvertisementDAO(String url, String user, String password) {
		this.url = url;
		// Properties cannot hold null values, so a missing user or password is stored as an empty
		// string.
		credentials.setProperty("user", user == null ? "" : user);
		credentials.setProperty("password", password == null ? "" : password);
		// Runs the whole schema script as one statement on a fresh connection; any SQL or read
		// error becomes an IllegalStateException, so the constructor never returns unless the
		// script ran.
		try (Connection connection = connect(); Statement statement = connection.createStatement();
				InputStream in = AdvertisementDAO.class.getResourceAsStream("ads-schema.sql")) {
			statement.execute(IOUtils.toString(in, StandardCharsets.UTF_8));
		} catch (SQLException | IOException e) {
			throw new IllegalStateException("ads store " + url + " not ready", e);
		}
	}

	/**
	 * A new connection on every call; callers close it with try-with-resources, so no connection
	 * is kept between calls.
	 */
	private Connection connect() throws SQLException {
		return DriverManager.getConnection(url, credentials);
	}

	/** Stores the advert (a new one when its uid is 0, which then gets the next free uid); gives its row. */
	public List<?> saveOrUpdate(Advertisement ad) throws SQLException {
		try (Connection connection = connect()) {
			// A uid of 0 marks a new advert, which takes the highest uid plus one (1 in an empty
			// table); the advert object itself is changed to carry it.
			if (ad.getUid() == 0L) {
				try (Statement statement = connection.createStatement();
						ResultSet rs = statement.executeQuery("SELECT COALESCE(MAX(uid), 0) + 1 FROM advertisement")) {
					rs.next();
					ad.setUid(rs.getLong(1));
				}
			}
			// Builds an UPDATE over every column but uid: the 18 entries of COLUMNS give 17 "name
			// = ?" parts, placeholders 1 to 17, and the uid is placeholder 18 in the WHERE clause.
			StringBuilder update = new StringBuilder("UPDATE advertisement SET ");
			for (int i = 1; i < COLUMNS.size(); i++) {
				update.append(i > 1 ? ", " : "").append(COLUMNS.get(i)).append(" = ?");
			}
			update.append(" WHERE uid = ?");
			int updated;
			try (PreparedStatement statement = connection.prepareStatement(update.toString())) {
				Object[] values = values(ad);
				// values(ad) follows the order of COLUMNS, so array index i fills placeholder i
				// and index 0 (the uid) is skipped here; values.length, which is 18, is then the
				// WHERE placeholder.
				for (int i = 1; i < values.length; i++) {
					statement.setObject(i, values[i]);
				}
				statement.setLong(values.length, ad.getUid());
				updated = statement.executeUpdate();
			}
			// No row had this uid, so the advert is inserted under it; this is how a nonzero uid
			// unknown to the table, such as one from a CSV import, is stored under that same uid.
			if (updated == 0) {
				insert(connection, values(ad));
			}
		}
		// The answer is a one-element list holding the saved advert as a map from column name to
		// value.
		List<Object> result = new ArrayList<Object>();
		result.add(toMap(values(ad)));
		return result;
	}

	private static void insert(Connection connection, Object[] values) throws SQLException {
		// Lists every column including uid with one placeholder per value, so values must have
		// exactly as many entries as COLUMNS.
		StringBuilder insert = new StringBuilder("INSERT INTO advertisement (" + String.join(", ", COLUMNS) + ") VALUES (");
		for (int i = 0; i < values.length; i++) {
			insert.append(i > 0 ? ", ?" : "?");
		}
		try (PreparedStatement statement = connection.prepareStatement(insert.append(")").toString())) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			statement.executeUpdate();
		}
	}

	/**
	 * The order must match COLUMNS because saveOrUpdate, insert and toMap pair values with columns
	 * by index; a priority of 0 is stored as null, any other as its String.valueOf text.
	 */
	private static Object[] values(Advertisement ad) {
		return new Object[] { ad.getUid(), ad.getTitle(), ad.getType(), ad.getStatus(), ad.getUrl(),
				ad.getKeywordsFieldType(), ad.getKeywordsPhrase(), ad.getEnableKeywordsPhrase(), ad.getKeywords(),
				ad.getKeywordsUrl(), ad.getStartDate(), ad.getExpiryDate(), ad.getExpiryCount(),
				ad.getPriority() == 0 ? null : String.valueOf(ad.getPriority()), ad.getDescription(), ad.getImageUrl(),
				ad.getCollections(), ad.isUseDates() };
	}

	private static HashMap<String, Object> toMap(Object[] values) {
		HashMap<String, Object> row = new HashMap<String, Object>();
		for (int i = 0; i < values.length; i++) {
			row.put(COLUMNS.get(i), values[i]);
		}
		return row;
	}

	/**
	 * Reads columns by name; a null or empty priority gives 0, otherwise the priority is the first
	 * character of the stored text, and SQL NULL reads as 0 or false through getLong, getInt and
	 * getBoolean.
	 */
	private static Advertisement toAdvertisement(ResultSet rs) throws SQLException {
		Advertisement ad = new Advertisement();
		ad.setUid(rs.getLong("uid"));
		ad.setTitle(rs.getString("title"));
		ad.setType(rs.getString("type"));
		ad.setStatus(rs.getString("status"));
		ad.setUrl(rs.getString("url"));
		ad.setKeywordsFieldType(rs.getString("keywords_field_type"));
		ad.setKeywordsPhrase(rs.getString("keywords_phrase"));
		ad.setEnableKeywordsPhrase(rs.getString("enable_keywords_phrase"));
		ad.setKeywords(rs.getString("keywords"));
		ad.setKeywordsUrl(rs.getString("keywords_url"));
		ad.setStartDate(rs.getLong("start_date"));
		ad.setExpiryDate(rs.getLong("expiry_date"));
		ad.setExpiryCount(rs.getInt("expiry_count"));
		String priority = rs.getString("priority");
		ad.setPriority(priority == null || priority.isEmpty() ? 0 : priority.charAt(0));
		ad.setDescription(rs.getString("description"));
		ad.setImageUrl(rs.getString("image_url"));
		ad.setCollections(rs.getString("collections"));
		ad.setUseDates(rs.getBoolean("use_dates"));
		return ad;
	}

	/**
	 * Binds the parameters in order to placeholders 1, 2 and so on, and turns each result row into
	 * an Advertisement; no match gives an empty list.
	 */
	private List<Advertisement> query(String sql, Object... parameters) throws SQLException {
		List<Advertisement> ads = new ArrayList<Advertisement>();
		try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				statement.setObject(i + 1, parameters[i]);
			}
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					ads.add(toAdvertisement(rs));
				}
			}
		}
		return ads;
	}

	/**
	 * Binds like query and gives the number of rows changed, which deleteAds and prepareForClient
	 * use to tell whether a row was hit.
	 */
	private int update(String sql, Object... parameters) throws SQLException {
		try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				statement.setObject(i + 1, parameters[i]);
			}
			return statement.executeUpdate();
		}
	}

	/** the advert with this uid, or null when there is none */
	public Advertisement load(long uid) throws ApplicationException {
		try {
			List<Advertisement> ads = query("SELECT * FROM advertisement WHERE uid = ?", uid);
			return ads.isEmpty() ? null : ads.get(0);
		} catch (SQLException e) {
			// The SQL error's message becomes the explanation shown to the user.
			throw new ApplicationException("Advertisement " + uid + " not loaded", e.getMessage());
		}
	}

	public void deleteAd(String uid) throws SQLException {
		// The uid text is trimmed and must parse as a long, or NumberFormatException reaches the
		// caller; an unknown uid changes nothing and raises nothing.
		update("DELETE FROM advertisement WHERE uid = ?", Long.parseLong(uid.trim()));
	}

	/** Deletes the adverts with these uids; gives the uids deleted. */
	public List<?> deleteAds(String[] uids) {
		// Only uids that removed a row are returned, trimmed: for {" 7", "x", "9"} with no advert
		// 9 the answer is ["7"].
		List<Object> deleted = new ArrayList<Object>();
		if (uids == null) {
			return deleted;
		}
		for (String uid : uids) {
			try {
				if (update("DELETE FROM advertisement WHERE uid = ?", Long.parseLong(uid.trim())) > 0) {
					deleted.add(uid.trim());
				}
			} catch (SQLException | NumberFormatException e) {
				// an unknown or bad uid is not deleted
			}
		}
		return deleted;
	}

	/**
	 * One page of the adverts as rows: from the row start, at most limit rows, ordered by the column
	 * sort in the direction dir (ASC or DESC); with keywords, only the rows where one of the given
	 * columns contains them.
	 */
	public List<?> getAds(String start, String limit, String sort, String dir, String keywords, String[] fields) {
		List<Object> rows = new ArrayList<Object>();
		List<Object> parameters = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT * FROM advertisement");
		// The filter applies only with non-blank keywords and a fields array; names not in COLUMNS
		// are dropped, so only known column names reach the SQL text, and when none is left there
		// is no WHERE clause.
		if (keywords != null && !keywords.trim().isEmpty() && fields != null) {
			StringBuilder where = new StringBuilder();
			for (String field : fields) {
				if (COLUMNS.contains(field.trim().toLowerCase())) {
					where.append(where.length() > 0 ? " OR " : "").append("LOWER(CAST(").append(field.trim().toLowerCase())
							.append(" AS VARCHAR)) LIKE ?");
					parameters.add("%" + keywords.trim().toLowerCase() + "%");
				}
			}
			if (where.length() > 0) {
				sql.append(" WHERE ").append(where);
			}
		}
		// A missing or unknown sort column falls back to uid, and any dir other than DESC in any
		// case, null included, sorts ascending.
		String order = sort != null && COLUMNS.contains(sort.trim().toLowerCase()) ? sort.trim().toLowerCase() : "uid";
		sql.append(" ORDER BY ").append(order).append("DESC".equalsIgnoreCase(dir) ? " DESC" : " ASC");
		sql.append(" LIMIT ? OFFSET ?");
		// Limit and offset are bound after any keyword patterns: a null or unreadable limit means
		// Integer.MAX_VALUE rows, a null or unreadable start means 0, and negative numbers become
		// 0.
		parameters.add(parseInt(limit, Integer.MAX_VALUE));
		parameters.add(parseInt(start, 0));
		try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(sql.toString())) {
			for (int i = 0; i < parameters.size(); i++) {
				statement.setObject(i + 1, parameters.get(i));
			}
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					HashMap<String, Object> row = new HashMap<String, Object>();
					// Keys are lower-cased column labels, so exportAdsAsCsvString finds them by
					// the names in COLUMNS whatever case the database reports.
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
					}
					rows.add(row);
				}
			}
		} catch (SQLException e) {
			// On an SQL error the list holds the error message as a String in place of rows.
			rows.add(e.getMessage());
		}
		return rows;
	}

	/**
	 * A null value fails on trim with a NullPointerException, a RuntimeException, so it gives the
	 * default like any unparsable text; "-3" gives 0.
	 */
	private static int parseInt(String value, int defaultValue) {
		try {
			return Math.max(0, Integer.parseInt(value.trim()));
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	/**
	 * An unknown uid updates no row and raises nothing; only an SQL error becomes an
	 * IllegalStateException.
	 */
	public void setActive(long uid, boolean active) {
		try {
			update("UPDATE advertisement SET status = ? WHERE uid = ?",
					active ? Advertisement.AD_CATEGORY_ACTIVE : Advertisement.AD_CATEGORY_INACTIVE, uid);
		} catch (SQLException e) {
			throw new IllegalStateException("Advertisement " + uid + " not updated", e);
		}
	}

	/** the number of active adverts */
	public int getActiveAds() {
		// Any SQL error gives 0, the same answer as no active adverts.
		try (Connection connection = connect();
				PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM advertisement WHERE status = ?")) {
			statement.setString(1, Advertisement.AD_CATEGORY_ACTIVE);
			try (ResultSet rs = statement.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		} catch (SQLException e) {
			return 0;
		}
	}

	/** the active adverts whose expiry date has passed (when they use dates) or whose expiry count is used up */
	public List<Advertisement> loadExpiredButActive() throws ApplicationException {
		try {
			// expiry_date is compared with the current time in milliseconds, so dates are epoch
			// milliseconds; only a count of exactly 0 counts as used up, never a negative one.
			return query("SELECT * FROM advertisement WHERE status = ? AND ((use_dates AND expiry_date < ?) OR expiry_count = 0)",
					Advertisement.AD_CATEGORY_ACTIVE, System.currentTimeMillis());
		} catch (SQLException e) {
			throw new ApplicationException("Expired advertisements not loaded", e.getMessage());
		}
	}

	/**
	 * The active adverts to show a client, those with the preferred uids when any are given, by
	 * priority; each one shown uses up one of its expiry count (a negative count has no limit).
	 */
	public List<Advertisement> prepareForClient(List<?> preferredTypes) {
		List<Advertisement> ads = new ArrayList<Advertisement>();
		try {
			// Ordered by priority, then uid; the preferred list is matched with contains against
			// the boxed long uid, so it must hold Long values to match.
			for (Advertisement ad : query("SELECT * FROM advertisement WHERE status = ? ORDER BY priority, uid",
					Advertisement.AD_CATEGORY_ACTIVE)) {
				if (preferredTypes != null && !preferredTypes.isEmpty() && !preferredTypes.contains(ad.getUid())) {
					continue;
				}
				// The conditional UPDATE lowers only a positive count, so two callers racing for
				// the last showing cannot push it below 0, and the advert is shown only when this
				// call's decrement hit a row. Example: count 1 becomes 0 and the advert is shown;
				// on the next call count 0 skips it, and loadExpiredButActive then finds it.
				if (ad.getExpiryCount() > 0 && update(
						"UPDATE advertisement SET expiry_count = expiry_count - 1 WHERE uid = ? AND expiry_count > 0",
						ad.getUid()) > 0) {
					ad.setExpiryCount(ad.getExpiryCount() - 1);
				} else if (ad.getExpiryCount() >= 0) {
					continue;
				}
				ads.add(ad);
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Advertisements not loaded", e);
		}
		return ads;
	}

	/** all adverts as CSV, one line of column names first */
	public static String exportAdsAsCsvString() throws IOException {
		StringWriter out = new StringWriter();
		// The header comes from COLUMNS and each row is printed in that same order, which is the
		// shape importAdsFromCsvString reads.
		try (CSVPrinter printer = new CSVPrinter(out, CSVFormat.DEFAULT.withHeader(COLUMNS.toArray(new String[0])))) {
			// With every argument null, getAds gives all adverts by uid ascending, without a
			// limit.
			for (Object row : getInstance().getAds(null, null, null, null, null, null)) {
				Map<?, ?> values = (Map<?, ?>) row;
				for (String column : COLUMNS) {
					printer.print(values.get(column));
				}
				printer.println();
			}
		}
		return out.toString();
	}

	/** Stores each advert of CSV text as written by exportAdsAsCsvString. */
	public static void importAdsFromCsvString(String csv) throws IOException, SQLException {
		// The first record is the header, so fields are read by column name and the column order
		// of the file does not matter.
		for (CSVRecord record : CSVFormat.DEFAULT.withFirstRecordAsHeader().parse(new StringReader(csv))) {
			Advertisement ad = new Advertisement();
			ad.setUid(Long.parseLong(record.get("uid")));
			ad.setTitle(record.get("title"));
			ad.setType(record.get("type"));
			ad.setStatus(record.get("status"));
			ad.setUrl(record.get("url"));
			ad.setKeywordsFieldType(record.get("keywords_field_type"));
			ad.setKeywordsPhrase(record.get("keywords_phrase"));
			ad.setEnableKeywordsPhrase(record.get("enable_keywords_phrase"));
			ad.setKeywords(record.get("keywords"));
			ad.setKeywordsUrl(record.get("keywords_url"));
			// Numeric fields must hold number text; an empty or other value throws
			// NumberFormatException and ends the import.
			ad.setStartDate(Long.parseLong(record.get("start_date")));
			ad.setExpiryDate(Long.parseLong(record.get("expiry_date")));
			ad.setExpiryCount(Integer.parseInt(record.get("expiry_count")));
			ad.setPriority(record.get("priority").isEmpty() ? 0 : record.get("priority").charAt(0));
			ad.setDescription(record.get("description"));
			ad.setImageUrl(record.get("image_url"));
			ad.setCollections(record.get("collections"));
			// Any text other than true, in any case, gives false.
			ad.setUseDates(Boolean.parseBoolean(record.get("use_dates")));
			// Each record is saved on its own connection, so a failing record ends the loop with
			// the earlier ones already stored; uid 0 gets a new uid, and any other uid is updated
			// or inserted under that uid.
			getInstance().saveOrUpdate(ad);
		}
	}
}
