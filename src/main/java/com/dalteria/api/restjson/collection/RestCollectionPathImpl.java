/*
 * Applies a JSON packet to one existing collection: its crawl paths and allowed formats, its
 * general and spider settings, its job schedules, or one action run at once. Each public method
 * parses the packet through RestCollectionImpl.parse, checks the name and then the API key, and
 * looks the collection up by name. pathSettings, updateSettings and updateScheduler change the
 * collection and write it back through save, while actions runs index, refresh or clear directly.
 * Every answer goes out through RestCollectionImpl.respond.
 */
package com.dalteria.api.restjson.collection;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.scheduler.Schedule;
import com.dalteria.util.Constants;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.core.Response;

/**
 * Changes the paths, settings and schedules of a collection and runs its actions for the REST API.
 */
public class RestCollectionPathImpl {

    private RestCollectionPathImpl() {
    }

    /** Replaces the root URLs, the allowed and disallowed paths and the allowed formats of the collection. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static Response pathSettings(String data) {
        CollectionPathItem item = RestCollectionImpl.parse(data, CollectionPathItem.class);
        if (item == null || item.getColname() == null) {
            return RestCollectionImpl.respond(Constants.INVALID_REQUEST, "Invalid request");
        }
        if (!RestCollectionImpl.validKey(item.getApikey())) {
            return RestCollectionImpl.invalidKey();
        }
        Collection collection = RestCollectionImpl.findCollection(item.getColname());
        if (collection == null) {
            return RestCollectionImpl.respond(Constants.INVALID_REQUEST, "Collection " + item.getColname() + " not found");
        }
        // Root URLs are required and must not be empty; the allowed and disallowed path lists are
        // optional, where a null list keeps the old entries and an empty list clears them.
        if (item.getRooturls() == null || item.getRooturls().isEmpty()) {
            return RestCollectionImpl.respond(Constants.COL_PATH_NOT_CONFIGURED, "No root URL given");
        }
        replace(collection.getMappedUrls(), item.getRooturls());
        replace(collection.getAllowRootFilters(), item.getAllowpaths());
        replace(collection.getDisallowRootFilters(), item.getDisallowpaths());
        // Unlisted formats are dropped and listed ones not yet present are added with empty
        // properties, while those already there keep theirs: {pdf, html} with allowformat [html,
        // doc] becomes html as before plus a new, empty doc.
        if (item.getAllowformat() != null) {
            Map formats = collection.getFormatProperties();
            formats.keySet().retainAll(item.getAllowformat());
            for (String format : item.getAllowformat()) {
                if (!formats.containsKey(format)) {
                    formats.put(format, new Properties());
                }
            }
        }
        // The answer reports an update only when CollectionManager stored the collection.
        if (!save(collection)) {
            return RestCollectionImpl.respond(Constants.INVALID_REQUEST, "Paths of " + item.getColname() + " not saved");
        }
        return RestCollectionImpl.respond(Constants.COLPATH_SUCCESS, "Paths of " + item.getColname() + " updated");
    }

    /** writes the changed collection to the configuration (the master also schedules its jobs anew) */
    private static boolean save(Collection collection) {
        try {
            CollectionManager.getInstance().updateCollection(collection);
            return true;
        } catch (CollectionException e) {
            return false;
        }
    }

    /**
     * Copies into the list the collection hands out; null means keep, so the list itself is never
     * replaced or set to null.
     */
    private static void replace(List<String> target, List<String> values) {
        if (values != null) {
            target.clear();
            target.addAll(values);
        }
    }

    /** Sets the general settings of the collection and the HTML spider settings among its scanner settings (where the web scanner reads them), under the names the JSON packet gives them. */
    public static Response updateSettings(String data) {
        CollectionSettingsItem item = RestCollectionImpl.parse(data, CollectionSettingsItem.class);
        if (item == null || item.getColname() == null) {
            return RestCollectionImpl.respond(Constants.INVALID_REQUEST, "Invalid request");
        }
        if (!RestCollectionImpl.validKey(item.getApikey())) {
            return RestCollectionImpl.invalidKey();
        }
        Collection collection = RestCollectionImpl.findCollection(item.getColname());
        if (collection == null) {
            return RestCollectionImpl.respond(Constants.COL_SETTINGS_FAIL, "Collection " + item.getColname() + " not found");
        }
        try {
            // boost is required: null or non-numeric text is rejected here, and valid text such as
            // "1.5" is stored exactly as sent.
            Float.parseFloat(item.getBoost());
        } catch (RuntimeException e) {
            return RestCollectionImpl.respond(Constants.COL_SETTINGS_VALIDATION_ERROR, "boost must be a number");
        }
        // The four switches may be absent, but when given must be exactly "0" or "1"; "1 " or
        // "true" is rejected.
        String[][] switches = { { "logging", item.getLogging() }, { "remove-duplicates", item.getRemoveDuplicates() },
                { "stemming", item.getStemming() }, { "spelling", item.getSpelling() } };
        // All checks run before any setting is written, so a rejected packet leaves the collection
        // unchanged.
        for (String[] setting : switches) {
            if (setting[1] != null && !setting[1].equals("0") && !setting[1].equals("1")) {
                return RestCollectionImpl.respond(Constants.COL_SETTINGS_VALIDATION_ERROR, setting[0] + " must be 0 or 1");
            }
        }
        Properties settings = collection.getSettings();
        settings.setProperty("boost", item.getBoost());
        // keyword-in-context is stored without any check.
        put(settings, "keyword-in-context", item.getKeywordInContext());
        for (String[] setting : switches) {
            put(settings, setting[0], setting[1]);
        }
        // Of the HTML settings, three go into the general settings and the spider ones into the
        // scanner settings, under names that differ from the JSON, such as spiderDelay stored as
        // spider-max-delay and followSitemaps as follow-sitemap.
        CollectionHTMLSettingsItem html = item.getCollectionHTMLSettingsItem();
        if (html != null) {
            put(settings, "description", html.getDescription());
            put(settings, "max-doc-age", html.getMaxDocAge());
            put(settings, "max-doc-size", html.getMaxDocSize());
            Properties spider = collection.getScannerSettings();
            put(spider, "spider-max-depth", html.getSpiderMaxDepth());
            put(spider, "spider-max-delay", html.getSpiderDelay());
            put(spider, "user-agent", html.getUserAgent());
            put(spider, "referer", html.getReferer());
            put(spider, "ignore-robots", html.getIgnoreRobots());
            put(spider, "follow-sitemap", html.getFollowSitemaps());
            put(spider, "follow-redirect", html.getFollowRedirects());
            put(spider, "ignore-canonical", html.getIgnoreCanonical());
        }
        if (!save(collection)) {
            return RestCollectionImpl.respond(Constants.COL_SETTINGS_FAIL, "Settings of " + item.getColname() + " not saved");
        }
        return RestCollectionImpl.respond(Constants.COL_SETTINGS_SUCCESS, "Settings of " + item.getColname() + " updated");
    }

    /**
     * Null values are skipped so absent fields keep their old setting; any other value is stored
     * as its toString text.
     */
    private static void put(Properties settings, String name, Object value) {
        if (value != null) {
            settings.setProperty(name, value.toString());
        }
    }

    /** Sets the schedules of the index, clear and refresh jobs of the collection that the JSON packet names. */
    public static Response updateScheduler(String data) {
        CollectionScheduleItem item = RestCollectionImpl.parse(data, CollectionScheduleItem.class);
        if (item == null || item.getColname() == null) {
            return RestCollectionImpl.respond(Constants.INVALID_REQUEST, "Invalid request");
        }
        if (!RestCollectionImpl.validKey(item.getApikey())) {
            return RestCollectionImpl.invalidKey();
        }
        Collection collection = RestCollectionImpl.findCollection(item.getColname());
        if (collection == null) {
            return RestCollectionImpl.respond(Constants.COL_SCHEDULE_FAIL, "Collection " + item.getColname() + " not found");
        }
        // Only the jobs given are replaced; a job missing from the packet or without a frequency
        // keeps its old schedule.
        Hashtable schedules = collection.getSchedules();
        addSchedule(schedules, "index", item.getIndex());
        addSchedule(schedules, "clear", item.getClear());
        addSchedule(schedules, "refresh", item.getRefresh());
        if (!save(collection)) {
            return RestCollectionImpl.respond(Constants.COL_SCHEDULE_FAIL, "Schedules of " + item.getColname() + " not saved");
        }
        return RestCollectionImpl.respond(Constants.COL_SCHEDULE_SUCCESS, "Schedules of " + item.getColname() + " updated");
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static void addSchedule(Hashtable schedules, String action, FrequencyLog log) {
        if (log != null && log.getFrequency() != null) {
            // A missing timestamp becomes the empty string, and the new Schedule replaces any
            // earlier one under the same action name.
            schedules.put(action, new Schedule(action, log.getFrequency(), log.getTimestamp() == null ? "" : log.getTimestamp()));
        }
    }

    /** Runs the action (index, refresh or clear) on the collection. */
    public static Response actions(String data) {
        CollectionActionItem item = RestCollectionImpl.parse(data, CollectionActionItem.class);
        if (item == null || item.getColname() == null || item.getAction() == null) {
            return RestCollectionImpl.respond(Constants.INVALID_REQUEST, "Invalid request");
        }
        if (!RestCollectionImpl.validKey(item.getApikey())) {
            return RestCollectionImpl.invalidKey();
        }
        Collection collection = RestCollectionImpl.findCollection(item.getColname());
        if (collection == null) {
            return RestCollectionImpl.respond(Constants.COL_ACTION_FAIL, "Collection " + item.getColname() + " not found");
        }
        // Trimmed and lower-cased, so " Index " runs index, and the success message uses this
        // form.
        String action = item.getAction().trim().toLowerCase();
        try {
            if (action.equals("index")) {
                CollectionManager.getInstance().reindex(collection.getCollectionID());
            } else if (action.equals("refresh")) {
                CollectionManager.getInstance().refresh(collection.getCollectionID());
            } else if (action.equals("clear")) {
                // clear reports failure by its return value rather than by an exception.
                if (!collection.clear()) {
                    return RestCollectionImpl.respond(Constants.COL_ACTION_FAIL, "Collection " + item.getColname() + " not cleared");
                }
            } else {
                return RestCollectionImpl.respond(Constants.INVALID_REQUEST, "Unknown action " + item.getAction());
            }
        } catch (Exception e) {
            // Any exception from the run, not only CollectionException, becomes COL_ACTION_FAIL
            // with its message.
            return RestCollectionImpl.respond(Constants.COL_ACTION_FAIL, action + " failed: " + e.getMessage());
        }
        return RestCollectionImpl.respond(Constants.COL_ACTION_SUCCESS, action + " done on " + item.getColname());
    }
}
