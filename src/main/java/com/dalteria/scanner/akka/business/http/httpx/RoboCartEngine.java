/*
 * Parses a robots-style rules file for one user agent and answers whether crawling is vetoed. A
 * single shared instance is built in the static initializer, which first rebuilds the lookup table
 * `strings` that every directive name and marker comes from. `setRobotsLocation` must be called
 * before `startEngine`. `startEngine` probes the location with `fetchPage`, then reads it line by
 * line into four static rule sets. `isDisallowedURLPattern` and `getRobotsLocation` then read the
 * resolved URL, the agent mode and those sets.
 */
package com.dalteria.scanner.akka.business.http.httpx;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.LinkedHashSet;

/** 
 * RoboCart engine robots.txt parser.
 */
final public class RoboCartEngine {

    private final String blank = "";
    /**
     * Built in the static block only after `strings` is assigned, because the constructor reads
     * `strings[7]` for the logger name.
     */
    private static final RoboCartEngine instance;
    private static final Date startTime;
    /**
     * The four rule sets are static but are created in the private constructor, so they belong to
     * the one instance. Insertion order matters because `isDisallowedURLPattern` stops at the
     * first matching entry.
     */
    private static LinkedHashSet<String> disallowedUrls;
    private static LinkedHashSet<String> allowedUrls;
    private static LinkedHashSet<String> disallowedPatterns;
    private static LinkedHashSet<String> allowedPatterns;
    /**
     * Holds `strings[8]` when a group named the exact agent, `strings[9]` when a group matched
     * through the blank value, and otherwise `strings[0]` or blank.
     */
    private String agentMode = this.blank;
    private String currentLine = this.blank;
    private String[] lineParts = {this.blank, this.blank};
    private String robotsLocation = this.blank;
    private String resolvedRobotsUrl = this.blank;
    private String userAgent = this.blank;
    /**
     * Also serves as the carried-over answer of `isDisallowedURLPattern` when its loops find no
     * deciding entry.
     */
    private boolean disallowed = false;
    private boolean fetched = false;
    private boolean started = false;
    private HttpURLConnection connection = null;
    private SBLogger logger = null;
    /**
     * ON only while the lines being read belong to a group that `startEngine` accepted. A blank
     * line or a non-matching agent line sets it back to OFF.
     */
    private EngineState state = EngineState.OFF;
    /**
     * Thirteen entries filled by the static block. All directive names, markers and the request
     * method are looked up here by index.
     */
    private static final String[] strings;

    /** 
     * Decodes the string table and creates the instance.
     */
    static {
        // Rebuilds thirteen table entries in order. Each packed part yields one or more chunks,
        // and each chunk becomes the next entry.
        String[] decoded = new String[13];
        int count = 0;
        String[] packed = {"", ""};
        // Length of the first chunk of each part. Later chunk lengths are read from the data
        // itself.
        char[] firstLengths = {'\b', '\u0013'};
        int[] keys = {103, 242};
        for (int part = 0; part < packed.length; part++) {
            String source = packed[part];
            int length = source.length();
            char chunkLength = firstLengths[part];
            int pos = 0;
            // Loops until the position reaches the end of the part. The first iteration takes its
            // length from `firstLengths`.
            while (true) {
                char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
                for (int idx = 0; idx < chars.length; idx++) {
                    int mask;
                    // The mask cycles every seven characters, so a character's mask depends only
                    // on its index within its chunk.
                    switch (idx % 7) {
                        case 0:
                            mask = 187;
                            break;
                        case 1:
                            mask = 117;
                            break;
                        case 2:
                            mask = 85;
                            break;
                        case 3:
                            mask = 192;
                            break;
                        case 4:
                            mask = 83;
                            break;
                        case 5:
                            mask = 8;
                            break;
                        default:
                            mask = 91;
                            break;
                    }
                    // Each character is XORed with the part's key combined with the position mask.
                    // Applying the same XOR again gives back the input.
                    chars[idx] = (char) (chars[idx] ^ (keys[part] ^ mask));
                }
                // Interned so that entries can be compared with `==` as well as `equals`.
                decoded[count++] = new String(chars).intern();
                pos += chunkLength;
                if (pos >= length) {
                    break;
                }
                // each following chunk is prefixed by its length
                chunkLength = source.charAt(pos);
                pos++;
            }
        }
        // Must come before the constructor call below, since the constructor indexes `strings`.
        strings = decoded;
        instance = new RoboCartEngine();
        startTime = new Date();
    }

    /** 
     * Gets the engine instance.
     * @return RoboCartEngine.
     */
    public static RoboCartEngine getInstance() {
        // Always the instance created in the static block. No further instance is ever made.
        return instance;
    }

    /** 
     * Clears all flags related to robots.txt data.
     */
    public void clearFlags() {
        // Resets the parsed state like the start of `startEngine`, and also clears
        // `robotsLocation`. After this, `setRobotsLocation` is needed before another start.
        SBLogger[] loggers = SiteMapEngine.getLoggers();
        this.agentMode = this.blank;
        this.currentLine = this.blank;
        if ( !disallowedUrls.isEmpty() ) {
            disallowedUrls.clear();
        } 
        if ( !allowedUrls.isEmpty() ) {
            allowedUrls.clear();
        } 
        if ( !disallowedPatterns.isEmpty() ) {
            disallowedPatterns.clear();
        } 
        if ( !allowedPatterns.isEmpty() ) {
            allowedPatterns.clear();
        } 
        this.robotsLocation = this.blank;
        this.resolvedRobotsUrl = this.blank;
        this.started = false;
        this.userAgent = this.blank;
        this.disallowed = false;
        if ( loggers != null ) {
            SBLogger.setDisabled(!SBLogger.isDisabled());
        } 
    }

    /** 
     * Creates the rule sets and the logger.
     */
    private RoboCartEngine() {
        // Reassigns the static sets. This is safe here only because the constructor runs once,
        // from the static block.
        disallowedUrls = new LinkedHashSet<>();
        allowedUrls = new LinkedHashSet<>();
        disallowedPatterns = new LinkedHashSet<>();
        allowedPatterns = new LinkedHashSet<>();
        this.logger = LogManager.getLogger(strings[7]);
    }

    /** 
     * Checks that the robots.txt location answers with HTTP 200.
     * @param address URL.
     * @return String the checked address, or a marker string when it is unavailable.
     */
    final private String fetchPage(String address) throws Throwable {
        String responseText;
        try
        {
            // An address without `strings[10]` is reduced to protocol, host and port with
            // `strings[6]` as the path, dropping any path the caller gave.
            boolean containsMarker = address.contains(strings[10]);
            if ( !containsMarker ) {
                URL webURL = new URL(address);
                String protocolAuthority = new URL(webURL.getProtocol(), webURL.getHost(), webURL.getPort(), strings[6]).toString();
                address = protocolAuthority;
            } 
            this.connection = (HttpURLConnection) new URL(address).openConnection();
            // `setFollowRedirects` is static and affects every `HttpURLConnection` in the JVM, so
            // the finally block turns it back on. A redirect therefore counts as a non-200 answer.
            HttpURLConnection.setFollowRedirects(false);
            this.connection.setRequestMethod( strings[3] );
            int response = this.connection.getResponseCode();
            // Only an exact 200 counts. A 404, a 301 or a 500 all give `strings[4]`.
            this.fetched = response == HttpURLConnection.HTTP_OK;
            if ( this.fetched ) {
                responseText = address;
            } 
            else {
                responseText = strings[4];
            } 
        } 
        catch ( IOException ex ) {
            // Network and URL errors give `strings[11]`, a second marker that callers test for
            // separately.
            responseText = strings[11];
        } 
        finally {
            // Skipped when no connection was ever opened, so redirects then stay in whatever state
            // they already had.
            if ( this.connection != null ) {
                this.connection.disconnect();
                HttpURLConnection.setFollowRedirects(true);
            } 
        } 
        return responseText;
    }

    /** 
     * Initiates the engine.
     * @param agent UserAgent.
     * @return boolean True - start successful; False - error running.
     */
    public boolean startEngine(String agent) throws Throwable {
        // Clears the rules of any earlier run so sets from two locations never mix.
        if ( disallowedUrls != null ) {
            if ( !disallowedUrls.isEmpty() ) {
                disallowedUrls.clear();
            } 
        } 
        if ( allowedUrls != null ) {
            if ( !allowedUrls.isEmpty() ) {
                allowedUrls.clear();
            } 
        } 
        if ( disallowedPatterns != null ) {
            if ( !disallowedPatterns.isEmpty() ) {
                disallowedPatterns.clear();
            } 
        } 
        if ( allowedPatterns != null ) {
            if ( !allowedPatterns.isEmpty() ) {
                allowedPatterns.clear();
            } 
        } 
        this.agentMode = this.blank;
        this.currentLine = this.blank;
        // Returns either the address to read or one of the two markers, `strings[4]` or
        // `strings[11]`.
        this.resolvedRobotsUrl = fetchPage(this.robotsLocation);
        // Only a real address is read. Either marker leaves `started` false and the rule sets
        // empty.
        if ( (!this.resolvedRobotsUrl.equals(strings[4])) && (!this.resolvedRobotsUrl.equals(strings[11])) ) {
            try (BufferedReader myReader = new BufferedReader(new InputStreamReader(new URL(this.resolvedRobotsUrl).openStream())))
            {
                // `currentLine` is a field, so after the loop it holds the line that stopped it,
                // or null.
                while ((this.currentLine = myReader.readLine()) != null) {
                    if ( this.currentLine.trim().equals(this.blank) ) {
                        // A blank line ends the current group. Later rule lines are ignored until
                        // another agent line turns the state back ON.
                        this.state = EngineState.OFF;
                        continue;
                    } 
                    this.lineParts = currentLine.split(this.blank);
                    if ( this.lineParts.length > 1 ) {
                        // Reassigned on every line with two or more parts. The value compared is
                        // always the `agent` argument.
                        this.userAgent = agent;
                        // Example: a `strings[1]` line whose value equals `agent` sets the mode to
                        // `strings[8]`. Later `strings[9]` or `strings[0]` branches cannot
                        // override it, because both require the mode not to be `strings[8]`.
                        if ( this.lineParts[0].trim().equalsIgnoreCase(strings[1]) ) {
                            if ( this.lineParts[1].trim().equalsIgnoreCase(this.userAgent) ) {
                                this.state = EngineState.ON;
                                this.agentMode = strings[8];
                            } 
                            else if ( (!this.agentMode.equalsIgnoreCase( strings[8] ))
                                    && this.lineParts[1].trim().equalsIgnoreCase(this.blank) ) {
                                this.agentMode = strings[9];
                                this.state = EngineState.ON;
                            } 
                            else if ( (!this.agentMode.equalsIgnoreCase( strings[8] ))
                                    && (!this.agentMode.equalsIgnoreCase( strings[9] )) ) {
                                this.agentMode = strings[0];
                                this.state = EngineState.OFF;
                            } 
                        } 
                        // Rule lines are stored only while a group is ON. The target set depends
                        // on the mode: URL sets for `strings[8]`, pattern sets for `strings[9]`.
                        if ( this.state == EngineState.ON ) {
                            if ( this.lineParts[0].trim().equalsIgnoreCase( strings[5] ) ) {
                                if ( this.agentMode.equalsIgnoreCase( strings[8] ) ) {
                                    // Example: in `strings[8]` mode, a `strings[5]` line with
                                    // value "/private" adds "/private" to `disallowedUrls`. A line
                                    // with a blank value adds the `strings[12]` marker instead.
                                    if ( !this.lineParts[1].trim().equals(this.blank) ) {
                                        disallowedUrls.add(this.lineParts[1].trim());
                                    } 
                                    else if ( this.lineParts[1].trim().equals(this.blank) ) {
                                        disallowedUrls.add(strings[12]);
                                    } 
                                } 
                                else if ( this.agentMode.equals(strings[9]) ) {
                                    if ( !this.lineParts[1].trim().equals(this.blank) ) {
                                        disallowedPatterns.add(this.lineParts[1].trim());
                                    } 
                                    else if ( this.lineParts[1].trim().equals(this.blank) ) {
                                        disallowedPatterns.add(strings[12]);
                                    } 
                                } 
                            } 
                            else if ( this.lineParts[0].trim().equalsIgnoreCase( strings[2] ) ) {
                                // Allow values are stored as they come, even blank ones, unlike
                                // the disallow branch.
                                if ( this.agentMode.equalsIgnoreCase( strings[8] ) ) {
                                    allowedUrls.add(this.lineParts[1].trim());
                                } 
                                else if ( this.agentMode.equalsIgnoreCase( strings[9] ) ) {
                                    allowedPatterns.add(this.lineParts[1].trim());
                                } 
                            } 
                        } 
                    } 
                    else if ( this.lineParts.length == 1 ) {
                        // A bare `strings[1]` key resets the mode to `strings[0]` but leaves
                        // `state` unchanged.
                        if ( this.lineParts[0].trim().equalsIgnoreCase( strings[1] ) ) {
                            this.agentMode = strings[0];
                        } 
                        // a directive without a value stops the parsing
                        if ( this.state == EngineState.ON ) {
                            if ( this.lineParts[0].trim().equalsIgnoreCase( strings[5] ) ) {
                                if ( this.agentMode.trim().equalsIgnoreCase( strings[8] ) ) {
                                    disallowedUrls.add(strings[12]);
                                    break;
                                } 
                                if ( this.agentMode.trim().equalsIgnoreCase( strings[9] ) ) {
                                    disallowedPatterns.add(strings[12]);
                                    break;
                                } 
                            } 
                            else if ( this.lineParts[0].equalsIgnoreCase( strings[2] ) ) {
                                if ( this.agentMode.equalsIgnoreCase( strings[8] ) ) {
                                    allowedUrls.add(strings[12]);
                                    break;
                                } 
                                if ( this.agentMode.equalsIgnoreCase( strings[9] ) ) {
                                    allowedPatterns.add(strings[12]);
                                    break;
                                } 
                            } 
                        } 
                    } 
                } 
                // When a group named the agent exactly was found, the rules collected through the
                // blank-value group are discarded. This way exact-agent rules alone decide the
                // answer.
                boolean staticAgent = this.agentMode.equalsIgnoreCase( strings[8] );

                if ( staticAgent ) {
                    disallowedPatterns.clear();
                    allowedPatterns.clear();
                } 
                // Success means the file was read to the end or up to a stopping line. It does not
                // depend on whether any rules were found.
                this.started = true;
                return this.started;
            }
            catch ( IOException e ) {
                // A read failure after a successful probe is logged under the `strings[7]` logger.
                // Any rules already added before the failure stay in the sets.
                this.started = false;
                this.logger.error(e.getMessage());
                return this.started;
            }
        } 
        else {
            // The marker stays in `resolvedRobotsUrl`, so later `isDisallowedURLPattern` calls
            // answer false.
            this.started = false;
        } 
        return this.started;
    }

    /** 
     * Gets whether a given URL is disallowed.
     * @param url URL.
     * @return boolean
     */
    public boolean isDisallowedURLPattern(String url) {
        // Without a readable file nothing is vetoed. The result depends only on state stored by
        // `startEngine`.
        if ( this.resolvedRobotsUrl.equals(strings[4]) || this.resolvedRobotsUrl.equals(strings[11]) ) {
            this.disallowed = false;
            return this.disallowed;
        } 
        // Walks `disallowedUrls` in insertion order. A blank-trimmed entry gives true and
        // `strings[12]` gives false, whichever comes first. If neither occurs, the value from the
        // previous call is returned.
        if ( agentMode.equalsIgnoreCase(strings[8]) ) {
            if ( disallowedUrls.isEmpty() ) {
                this.disallowed = false;
                return this.disallowed;
            } 
            for ( String vetoedUrl : disallowedUrls ) {
                if ( vetoedUrl.trim().equals(this.blank) ) {
                    this.disallowed = true;
                    break;
                } 
                if ( vetoedUrl.equals(strings[12]) ) {
                    this.disallowed = false;
                    break;
                } 
            } 
            return this.disallowed;
        } 
        // In the blank-value group mode the loop also resets to false on each other entry. So the
        // result is true only when a blank-trimmed entry comes before any `strings[12]` marker.
        if ( agentMode.equalsIgnoreCase(strings[9]) ) {
            if ( disallowedPatterns.isEmpty() ) {
                this.disallowed = false;
                return this.disallowed;
            } 
            for ( String vetoedUrl : disallowedPatterns ) {
                if ( vetoedUrl.trim().equals(this.blank) ) {
                    this.disallowed = true;
                    break;
                } 
                if ( vetoedUrl.equals(strings[12]) ) {
                    this.disallowed = false;
                    break;
                } 
                this.disallowed = false;
            } 
        } 
        // Reached in pattern mode after the loop, or when the mode is neither `strings[8]` nor
        // `strings[9]`. In the latter case the last stored answer is returned.
        return this.disallowed;
    }

    /** 
     * Gets the RobotsURL.
     * @return String.
     */
    public String getRobotsLocation() {
        // Returns the address produced by `fetchPage`, or one of its markers, rather than the
        // value passed to `setRobotsLocation`.
        return this.resolvedRobotsUrl;
    }

    /** 
     * Sets the RobotsURL.
     * @param location String.
     */
    public void setRobotsLocation(String location) {
        // Read only by the next `startEngine` call. `fetchPage` may reduce it to protocol, host
        // and port.
        this.robotsLocation = location;
    }
}
