/*
 * Builds index-analysis settings and checks whether a collection's language and encoding go
 * together, using labels held in the STRINGS table. A static block decodes STRINGS and creates one
 * empty encoding table per language. The private constructor, reached only through getInstance,
 * fills each table with encoding names drawn from Constants. The is* methods test one table each,
 * and isCollectionLanguage picks which one applies. getAnalyzerSettings loads or copies a
 * stop-word file, adds common and per-language keys to an Elasticsearch Settings.Builder, and uses
 * getSynName for the file name, while getCharset maps a language label to a charset string.
 */
package com.dalteria.index;

import com.dalteria.util.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.Hashtable;

import org.apache.commons.io.FileUtils;
import org.elasticsearch.common.settings.Settings;

public class LanguageManager {

    /**
     * Lazily created sole instance; it is set only inside the synchronized getInstance, so every
     * caller shares one set of loggers.
     */
    private static LanguageManager instance;


    //hash table for various  encodings
    private static Hashtable japaneseCharsets;
    /**
     * Each table maps an encoding name, as the key, to the STRINGS label of its language. The
     * checks below call only containsKey, so just the keys matter to them. The tables are static
     * and created empty in the static block, and they stay empty until the constructor has run
     * once.
     */
    private static Hashtable simplifiedChineseCharsets;
    private static Hashtable traditionalChineseCharsets;
    private static Hashtable koreanCharsets;
    private static Hashtable thaiCharsets;
    private static Hashtable polishCharsets;
    private static Hashtable russianCharsets;
    private static Hashtable greekCharsets;
    private static Hashtable czechCharsets;
    private static Hashtable arabicCharsets;
    private static Hashtable hebrewCharsets;
    private static Hashtable hungarianCharsets;
    private static Hashtable turkishCharsets;
    private static Hashtable estonianCharsets;
    private static Hashtable slovakCharsets;
    private static Hashtable slovenianCharsets;
    private static Hashtable latvianCharsets;
    private static Hashtable lithuanianCharsets;
    private static Hashtable romanianCharsets;
    private static Hashtable hindiCharsets;
    private static Hashtable tamilCharsets;
    private static Hashtable teluguCharsets;
    private static Hashtable bengaliCharsets;
    private static Hashtable malayalamCharsets;
    private static Hashtable gujaratiCharsets;
    private static Hashtable kannadaCharsets;

    //encoded string table, decoded once when the class is loaded
    private static final String[] STRINGS;

    static {
        // 118 slots, which covers every index from STRINGS[0] to STRINGS[117] used in this class.
        // The two decode calls together fill the array from index 0 upward.
        String[] decoded = new String[118];
        int count = 0;
        // The first call starts at slot 0 and returns the next free slot, so the second call
        // continues right after it instead of overwriting.
        count = decodeStrings("", 124, decoded, count);
        // Same layout as the first call but a different key; its return value is not needed
        // because no further call follows.
        decodeStrings("", 137, decoded, count);
        // Assigned only after both calls finish, so the final field is set once with the complete
        // array.
        STRINGS = decoded;
        // The tables must exist before the constructor runs. The static initializer finishes
        // before any instance can be created, so the constructor's put calls always find them.
        japaneseCharsets = new Hashtable<>();
        simplifiedChineseCharsets = new Hashtable<>();
        traditionalChineseCharsets = new Hashtable<>();
        koreanCharsets = new Hashtable<>();
        thaiCharsets = new Hashtable<>();
        polishCharsets = new Hashtable<>();
        russianCharsets = new Hashtable<>();
        greekCharsets = new Hashtable<>();
        czechCharsets = new Hashtable<>();
        arabicCharsets = new Hashtable<>();
        hebrewCharsets = new Hashtable<>();
        hungarianCharsets = new Hashtable<>();
        turkishCharsets = new Hashtable<>();
        estonianCharsets = new Hashtable<>();
        slovakCharsets = new Hashtable<>();
        slovenianCharsets = new Hashtable<>();
        latvianCharsets = new Hashtable<>();
        lithuanianCharsets = new Hashtable<>();
        romanianCharsets = new Hashtable<>();
        hindiCharsets = new Hashtable<>();
        tamilCharsets = new Hashtable<>();
        teluguCharsets = new Hashtable<>();
        bengaliCharsets = new Hashtable<>();
        malayalamCharsets = new Hashtable<>();
        gujaratiCharsets = new Hashtable<>();
        kannadaCharsets = new Hashtable<>();
    }

    //each entry is a length character followed by that many encoded characters;
    //the first entry has an implicit length of 43
    private static int decodeStrings(String data, int key, String[] target, int count) {
        // The loop reads chunks until the read position passes the end of data.
        int length = data.length();
        // Holds the length of the first chunk. The character '+' has the value 43, which matches
        // the implicit first length described above.
        int chunkLength = '+';
        // Starts at -1 because each pass begins with position++. On the first pass this moves to
        // 0, and on later passes it steps over the length character just read.
        int position = -1;
        do {
            position++;
            // Takes exactly chunkLength characters after the current position. If a length
            // character claims more characters than remain, substring throws
            // StringIndexOutOfBoundsException.
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                // Each character is XORed with the call's key combined with a mask chosen by its
                // place within the chunk. The mask repeats every 7 characters: index 8 gives 8 % 7
                // = 1 and uses positionKey(1), the same as index 1.
                chars[index] = (char) (chars[index] ^ (key ^ positionKey(index % 7)));
            }
            // Interning makes each decoded label the canonical String instance. The count++ moves
            // the write slot so the next chunk lands in the following cell.
            target[count++] = new String(chars).intern();
            // Moves the position onto the length character of the next chunk, if there is one.
            position += chunkLength;
            // Past the end means no more chunks. In that case chunkLength keeps its old value and
            // the loop condition below stops the loop.
            if (position < length) {
                // The character's numeric value becomes the next chunk length, so one character
                // can describe lengths up to 65535.
                chunkLength = data.charAt(position);
            }
        } while (position < length);
        // Returns the next free slot, letting a later call append after this one.
        return count;
    }

    /**
     * Gives the mask for place 0 to 6 within a 7-character cycle. decodeStrings always passes
     * index % 7, so the default branch serves place 6 only.
     */
    private static int positionKey(int position) {
        switch (position) {
            case 0:
                return 164;
            case 1:
                return 42;
            case 2:
                return 32;
            case 3:
                return 165;
            case 4:
                return 198;
            case 5:
                return 114;
            default:
                return 9;
        }
    }

    /**
     * Synchronized so two threads calling at once cannot both see null and build two instances,
     * which would also fill the shared static tables twice.
     */
    public static synchronized LanguageManager getInstance() {
        if (instance == null) {
            instance = new LanguageManager();
        }
        return instance;
    }

    /**
     * Both loggers stay null until initLoggers runs in the constructor. Of the two, only sLogger
     * is used for error and info output in this class.
     */
    protected SBLogger sLogger = null;
    protected SBLogger iLogger = null;

    /**
     * Runs first in the constructor, so the loggers are ready before any other method can use
     * them.
     */
    private void initLoggers() {

        iLogger = LogManager.getLogger(STRINGS[69]);
        sLogger = LogManager.getLogger(STRINGS[106]);
    }

    /**
     * Private, so getInstance is the only way to build an object, and the static tables are filled
     * exactly once.
     */
    private LanguageManager() {
        initLoggers();
        //create the hashtables for various language encodings

        for (int i = 0; i < Constants.CHINESE_SIMPLIFIED_ENCODINGS.length; i++) {
            // Each encoding from the Constants array becomes a key in its table. A duplicate name
            // in an array simply overwrites the same entry, and an empty array leaves the table
            // empty, so every check on that language returns false.
            simplifiedChineseCharsets.put(Constants.CHINESE_SIMPLIFIED_ENCODINGS[i], STRINGS[114]);
        }

        for (int i = 0; i < Constants.CHINESE_TRADITIONAL_ENCODINGS.length; i++) {
            // The label stored here, STRINGS[58], is the same one isCJKLanguage and
            // isCollectionLanguage compare the language against.
            traditionalChineseCharsets.put(Constants.CHINESE_TRADITIONAL_ENCODINGS[i], STRINGS[58]);
        }

        for (int i = 0; i < Constants.KOREAN_ENCODINGS.length; i++) {
            // Keyed by the entries of the KOREAN_ENCODINGS array. A null entry would make
            // Hashtable.put throw NullPointerException and stop construction.
            koreanCharsets.put(Constants.KOREAN_ENCODINGS[i], STRINGS[46]);
        }

        for (int i = 0; i < Constants.JAPANESE_ENCODINGS.length; i++) {
            // Filled like the other tables. The stored label STRINGS[89] is also the language
            // value that getAnalyzerSettings and getCharset test for.
            japaneseCharsets.put(Constants.JAPANESE_ENCODINGS[i], STRINGS[89]);

        }

        for (int i = 0; i < Constants.THAI_ENCODINGS.length; i++) {
            // STRINGS[65] is handled with the CJK group by isCJKLanguage and isCollectionLanguage.
            // In getAnalyzerSettings it gets its own branch instead.
            thaiCharsets.put(Constants.THAI_ENCODINGS[i], STRINGS[65]);
        }

        for (int i = 0; i < Constants.POLISH_ENCODINGS.length; i++) {
            // Polish table. isPolish checks it only when the language equals STRINGS[83].
            polishCharsets.put(Constants.POLISH_ENCODINGS[i], STRINGS[83]);

        }

        for (int i = 0; i < Constants.GREEK_ENCODINGS.length; i++) {
            // Greek table, used only when isGreek sees the language STRINGS[44].
            greekCharsets.put(Constants.GREEK_ENCODINGS[i], STRINGS[44]);
        }


        for (int i = 0; i < Constants.RUSSIAN_ENCODINGS.length; i++) {
            // Russian table, checked by isRussian for STRINGS[101].
            russianCharsets.put(Constants.RUSSIAN_ENCODINGS[i], STRINGS[101]);
        }

        for (int i = 0; i < Constants.CZECH_ENCODINGS.length; i++) {
            // Czech table, checked by isCzech. The same label, STRINGS[68], has its own
            // countryWise-only branch in getAnalyzerSettings.
            czechCharsets.put(Constants.CZECH_ENCODINGS[i], STRINGS[68]);
        }

        for (int i = 0; i < Constants.ARABIC_ENCODINGS.length; i++) {
            // Arabic table, checked by isArabic for STRINGS[48].
            arabicCharsets.put(Constants.ARABIC_ENCODINGS[i], STRINGS[48]);
        }

        for (int i = 0; i < Constants.HEBREW_ENCODINGS.length; i++) {
            // Hebrew table, checked by isHebrew for STRINGS[108].
            hebrewCharsets.put(Constants.HEBREW_ENCODINGS[i], STRINGS[108]);
        }

        for (int i = 0; i < Constants.HUNGARIAN_ENCODINGS.length; i++) {
            // Hungarian table, checked by isHungarian for STRINGS[70].
            hungarianCharsets.put(Constants.HUNGARIAN_ENCODINGS[i], STRINGS[70]);
        }

        for (int i = 0; i < Constants.TURKISH_ENCODINGS.length; i++) {
            // Turkish table, checked by isTurkish for STRINGS[22].
            turkishCharsets.put(Constants.TURKISH_ENCODINGS[i], STRINGS[22]);
        }


        for (int i = 0; i < Constants.ESTONIAN_ENCODINGS.length; i++) {
            // Estonian table, checked by isEstonian for STRINGS[97].
            estonianCharsets.put(Constants.ESTONIAN_ENCODINGS[i], STRINGS[97]);
        }

        for (int i = 0; i < Constants.SLOVAK_ENCODINGS.length; i++) {
            // Slovak table, checked by isSlovak for STRINGS[32].
            slovakCharsets.put(Constants.SLOVAK_ENCODINGS[i], STRINGS[32]);
        }

        for (int i = 0; i < Constants.SLOVENIAN_ENCODINGS.length; i++) {
            // Slovenian table, checked by isSlovenian for STRINGS[98].
            slovenianCharsets.put(Constants.SLOVENIAN_ENCODINGS[i], STRINGS[98]);
        }

        for (int i = 0; i < Constants.LATVIAN_ENCODINGS.length; i++) {
            // Latvian table, checked by isLatvian for STRINGS[25].
            latvianCharsets.put(Constants.LATVIAN_ENCODINGS[i], STRINGS[25]);
        }

        for (int i = 0; i < Constants.LITHUANIAN_ENCODINGS.length; i++) {
            // Lithuanian table, checked by isLithuanian for STRINGS[67].
            lithuanianCharsets.put(Constants.LITHUANIAN_ENCODINGS[i], STRINGS[67]);
        }

        for (int i = 0; i < Constants.ROMANIAN_ENCODINGS.length; i++) {
            // Romanian table, checked by isRomanian for STRINGS[31].
            romanianCharsets.put(Constants.ROMANIAN_ENCODINGS[i], STRINGS[31]);
        }


        for (int i = 0; i < Constants.HINDI_ENCODINGS.length; i++) {
            // Hindi table, checked by isHindi for STRINGS[43].
            hindiCharsets.put(Constants.HINDI_ENCODINGS[i], STRINGS[43]);
        }

        for (int i = 0; i < Constants.TAMIL_ENCODINGS.length; i++) {
            // Tamil table, checked by isTamil for STRINGS[75].
            tamilCharsets.put(Constants.TAMIL_ENCODINGS[i], STRINGS[75]);
        }

        for (int i = 0; i < Constants.TELUGU_ENCODINGS.length; i++) {
            // Telugu table, checked by isTelugu for STRINGS[23].
            teluguCharsets.put(Constants.TELUGU_ENCODINGS[i], STRINGS[23]);
        }

        for (int i = 0; i < Constants.MALAYALAM_ENCODINGS.length; i++) {
            // Malayalam table, checked by isMalayalam for STRINGS[77].
            malayalamCharsets.put(Constants.MALAYALAM_ENCODINGS[i], STRINGS[77]);
        }


        for (int i = 0; i < Constants.KANNADA_ENCODINGS.length; i++) {
            // Kannada table, checked by isKannada for STRINGS[107].
            kannadaCharsets.put(Constants.KANNADA_ENCODINGS[i], STRINGS[107]);
        }


        for (int i = 0; i < Constants.GUJARATI_ENCODINGS.length; i++) {
            // Gujarati table, checked by isGujarati for STRINGS[33].
            gujaratiCharsets.put(Constants.GUJARATI_ENCODINGS[i], STRINGS[33]);
        }
        for (int i = 0; i < Constants.BENGALI_ENCODINGS.length; i++) {
            // Bengali table, checked by isBengali for STRINGS[18].
            bengaliCharsets.put(Constants.BENGALI_ENCODINGS[i], STRINGS[18]);
        }



    }

    //check whether the language is a CJK language
    //and the collection encoding set is valid for this language

    public boolean isCJKLanguage(String encoding, String language) {
        // Each block tests the language against one label and, on a match, looks up the encoding
        // only in that label's table. A language outside these five labels reaches the final false
        // without any lookup. A null language throws at the first equals. A null encoding throws
        // only when a label matches, because Hashtable.containsKey rejects null.
        boolean result = false;
        //japanese encoding
        if (language.equals(STRINGS[89])) {
            // A matching language with an encoding missing from its table does not return here. It
            // falls through the remaining blocks and ends at false.
            result = japaneseCharsets.containsKey(encoding);
            if (result) {
                return true;
            }

        }

        //korean encoding
        if (language.equals(STRINGS[46])) {
            // Same pattern as the other blocks: return true only when both the language and the
            // encoding match.
            result = koreanCharsets.containsKey(encoding);
            if (result) {
                return true;
            }

        }

        //chinese-simplified encoding
        if (language.equals(STRINGS[114])) {
            // Lookup in the table filled from CHINESE_SIMPLIFIED_ENCODINGS.
            result = simplifiedChineseCharsets.containsKey(encoding);
            if (result) {
                return true;
            }

        }


        //chinese-Traditional encoding
        if (language.equals(STRINGS[58])) {
            // Lookup in the table filled from CHINESE_TRADITIONAL_ENCODINGS.
            result = traditionalChineseCharsets.containsKey(encoding);
            if (result) {
                return true;
            }

        }

        //thai encoding
        if (language.equals(STRINGS[65])) {
            // Thai is grouped here with the CJK labels, so isCollectionLanguage sends it through
            // this method as well.
            result = thaiCharsets.containsKey(encoding);
            if (result) {
                return true;
            }

        }

        // Reached when no block returned, whether because the language matched nothing or the
        // encoding was not in the matching table.
        result = false;
        return result;
    }

    //check whether the language is Polish
    //and the collection encoding set is valid for this language

    public boolean isPolish(String encoding, String language) {
        // Stays false when the language is not STRINGS[83]. Otherwise the result is whether
        // polishCharsets has the encoding as a key.
        boolean result = false;
        // The language must be non-null here, or equals throws NullPointerException. The same
        // holds for every single-language check below.
        if (language.equals(STRINGS[83])) {
            result = polishCharsets.containsKey(encoding);
            if (result) {
                result = true;
            }

        }
        return result;
    }

    //check whether the language is Greek
    //and the collection encoding set is valid for this language

    public boolean isGreek(String encoding, String language) {
        // False unless the language equals STRINGS[44] and the encoding is a key in greekCharsets.
        boolean result = false;
        if (language.equals(STRINGS[44])) {
            result = greekCharsets.containsKey(encoding);
            if (result) {
                result = true;
            }

        }
        return result;
    }

    //check whether the language is Russian
    //and the collection encoding set is valid for this language

    public boolean isRussian(String encoding, String language) {
        // False unless the language equals STRINGS[101] and the encoding is a key in
        // russianCharsets.
        boolean result = false;
        if (language.equals(STRINGS[101])) {
            result = russianCharsets.containsKey(encoding);
            if (result) {
                result = true;
            }

        }
        return result;
    }

    //check whether the language is arabic
    //and the collection encoding set is valid for this language

    public boolean isArabic(String encoding, String language) {
        // False unless the language equals STRINGS[48] and the encoding is a key in
        // arabicCharsets.
        boolean result = false;
        if (language.equals(STRINGS[48])) {
            result = arabicCharsets.containsKey(encoding);
            if (result) {
                result = true;
            }

        }
        return result;
    }

    //check whether the language is czech
    //and the collection encoding set is valid for this language

    public boolean isCzech(String encoding, String language) {
        // False unless the language equals STRINGS[68] and the encoding is a key in czechCharsets.
        boolean result = false;
        if (language.equals(STRINGS[68])) {
            result = czechCharsets.containsKey(encoding);
            if (result) {
                result = true;
            }

        }
        return result;
    }


    //check whether the language is Hebrew
    //and the collection encoding set is valid for this language

    public boolean isHebrew(String encoding, String language) {
        // False unless the language equals STRINGS[108] and the encoding is a key in
        // hebrewCharsets.
        boolean result = false;
        if (language.equals(STRINGS[108])) {
            result = hebrewCharsets.containsKey(encoding);
            if (result) {
                result = true;
            }

        }
        return result;
    }

    //check whether the language is Hungarian
    //and the collection encoding set is valid for this language

    public boolean isHungarian(String encoding, String language) {
        // False unless the language equals STRINGS[70] and the encoding is a key in
        // hungarianCharsets.
        boolean result = false;
        if (language.equals(STRINGS[70])) {
            result = hungarianCharsets.containsKey(encoding);
            if (result) {
                result = true;
            }

        }
        return result;
    }


    //check whether the language is Turkish
    //and the collection encoding set is valid for this language

    public boolean isTurkish(String encoding, String language) {
        // False unless the language equals STRINGS[22] and the encoding is a key in
        // turkishCharsets.
        boolean result = false;
        if (language.equals(STRINGS[22])) {
            result = turkishCharsets.containsKey(encoding);
            if (result) {
                result = true;
            }

        }
        return result;
    }


    //check whether the language is Estonian
    //and the collection encoding set is valid for this language

    public boolean isEstonian(String encoding, String language) {
        // False unless the language equals STRINGS[97] and the encoding is a key in
        // estonianCharsets.
        boolean result = false;
        if (language.equals(STRINGS[97])) {
            result = estonianCharsets.containsKey(encoding);
            if (result) {
                result = true;
            }

        }
        return result;
    }

    //check whether the language is Slovak
    //and the collection encoding set is valid for this language

    public boolean isSlovak(String encoding, String language) {
        // False unless the language equals STRINGS[32] and the encoding is a key in
        // slovakCharsets.
        boolean result = false;
        if (language.equals(STRINGS[32])) {
            result = slovakCharsets.containsKey(encoding);
            if (result) {
                result = true;
            }

        }
        return result;
    }

    //check whether the language is Slovenian
    //and the collection encoding set is valid for this language

    public boolean isSlovenian(String encoding, String language) {
        // False unless the language equals STRINGS[98] and the encoding is a key in
        // slovenianCharsets.
        boolean result = false;
        if (language.equals(STRINGS[98])) {
            result = slovenianCharsets.containsKey(encoding);
            if (result) {
                result = true;
            }

        }
        return result;
    }

    //check whether the language is Latvian
    //and the collection encoding set is valid for this language

    public boolean isLatvian(String encoding, String language) {
        // False unless the language equals STRINGS[25] and the encoding is a key in
        // latvianCharsets.
        boolean result = false;
        if (language.equals(STRINGS[25])) {
            result = latvianCharsets.containsKey(encoding);
            if (result) {
                result = true;
            }

        }
        return result;
    }

    //check whether the language is Lithuanian
    //and the collection encoding set is valid for this language

    public boolean isLithuanian(String encoding, String language) {
        // False unless the language equals STRINGS[67] and the encoding is a key in
        // lithuanianCharsets.
        boolean result = false;
        if (language.equals(STRINGS[67])) {
            result = lithuanianCharsets.containsKey(encoding);
            if (result) {
                result = true;
            }

        }
        return result;
    }

    //check whether the language is Romanian
    //and the collection encoding set is valid for this language
    public boolean isRomanian(String encoding, String language) {
        // False unless the language equals STRINGS[31] and the encoding is a key in
        // romanianCharsets.
        boolean result = false;
        if (language.equals(STRINGS[31])) {
            result = romanianCharsets.containsKey(encoding);
            if (result) {
                result = true;
            }

        }
        return result;
    }


    //check whether the language is Hindi
    //and the collection encoding set is valid for this language

    public boolean isHindi(String encoding, String language) {
        // False unless the language equals STRINGS[43] and the encoding is a key in hindiCharsets.
        boolean result = false;
        if (language.equals(STRINGS[43])) {
            result = hindiCharsets.containsKey(encoding);
            if (result) {
                result = true;
            }

        }
        return result;
    }

    //check whether the language is Tamil
    //and the collection encoding set is valid for this language

    public boolean isTamil(String encoding, String language) {
        // False unless the language equals STRINGS[75] and the encoding is a key in tamilCharsets.
        boolean result = false;
        if (language.equals(STRINGS[75])) {
            result = tamilCharsets.containsKey(encoding);
            if (result) {
                result = true;
            }

        }
        return result;
    }

    //check whether the language is Telugu
    //and the collection encoding set is valid for this language

    public boolean isTelugu(String encoding, String language) {
        // False unless the language equals STRINGS[23] and the encoding is a key in
        // teluguCharsets.
        boolean result = false;
        if (language.equals(STRINGS[23])) {
            result = teluguCharsets.containsKey(encoding);
            if (result) {
                result = true;
            }

        }
        return result;
    }

    //check whether the language is Kannada
    //and the collection encoding set is valid for this language

    public boolean isKannada(String encoding, String language) {
        // False unless the language equals STRINGS[107] and the encoding is a key in
        // kannadaCharsets.
        boolean result = false;
        if (language.equals(STRINGS[107])) {
            result = kannadaCharsets.containsKey(encoding);
            if (result) {
                result = true;
            }

        }
        return result;
    }

    //check whether the language is Malayalam
    //and the collection encoding set is valid for this language

    public boolean isMalayalam(String encoding, String language) {
        // False unless the language equals STRINGS[77] and the encoding is a key in
        // malayalamCharsets.
        boolean result = false;
        if (language.equals(STRINGS[77])) {
            result = malayalamCharsets.containsKey(encoding);
            if (result) {
                result = true;
            }

        }
        return result;
    }

    //check whether the language is Gujarati
    //and the collection encoding set is valid for this language

    public boolean isGujarati(String encoding, String language) {
        // False unless the language equals STRINGS[33] and the encoding is a key in
        // gujaratiCharsets.
        boolean result = false;
        if (language.equals(STRINGS[33])) {
            result = gujaratiCharsets.containsKey(encoding);
            if (result) {
                result = true;
            }

        }
        return result;
    }


    //check whether the language is Bengali
    //and the collection encoding set is valid for this language

    public boolean isBengali(String encoding, String language) {
        // False unless the language equals STRINGS[18] and the encoding is a key in
        // bengaliCharsets.
        boolean result = false;
        if (language.equals(STRINGS[18])) {
            result = bengaliCharsets.containsKey(encoding);
            if (result) {
                result = true;
            }

        }
        return result;
    }

    //main method used to check collection language
    //and its encoding set is valid for this language

    public boolean isCollectionLanguage(String language, String encoding) throws IOException {
        // The argument order here is (language, encoding), while every is* helper takes (encoding,
        // language). Keep that in mind when adding a language.
        boolean result = false;

        //check CJK language encoding
        //------------------------
        if (language.equals(STRINGS[114])) {
            // Each CJK-group label returns the helper's answer directly. Because the constructor
            // is private, getInstance returns this same object.
            result = LanguageManager.getInstance().isCJKLanguage(encoding, language);
            return result;
        }

        if (language.equals(STRINGS[58])) {
            result = LanguageManager.getInstance().isCJKLanguage(encoding, language);
            return result;
        }


        if (language.equals(STRINGS[46])) {
            result = LanguageManager.getInstance().isCJKLanguage(encoding, language);
            return result;
        }

        if (language.equals(STRINGS[89])) {
            result = LanguageManager.getInstance().isCJKLanguage(encoding, language);
            return result;
        }

        // Thai also takes the CJK route, so a Thai language with an unlisted encoding returns
        // false here.
        if (language.equals(STRINGS[65])) {
            result = LanguageManager.getInstance().isCJKLanguage(encoding, language);
            return result;
        }

        //check Polish language encoding
        //----------------------------
        result = language.equals(STRINGS[83]);
        // From here on it is a chain: the first label that equals the language decides the
        // outcome. For example, a language equal to STRINGS[83] with an encoding missing from
        // polishCharsets makes isPolish false. The else branches are then skipped, and the method
        // returns false.
        if (result) {
            result = getInstance().isPolish(encoding, language);
            if (result) {
                return true;
            }
        } else {
            //check Greek language encoding
            //----------------------------
            result = language.equals(STRINGS[44]);
            // Reached only when the language was not the Polish label. Each deeper else is
            // likewise reached only after every earlier label failed to match.
            if (result) {
                result = getInstance().isGreek(encoding, language);
                if (result) {
                    return true;
                }
            } else {
                //check Russian language encoding

                result = language.equals(STRINGS[101]);
                if (result) {
                    result = getInstance().isRussian(encoding, language);
                    if (result) {
                        return true;
                    }
                } else {
                    //check Czech language encoding
                    result = language.equals(STRINGS[68]);
                    // The Czech label is checked here by table lookup. getAnalyzerSettings treats
                    // the same label separately.
                    if (result) {
                        result = getInstance().isCzech(encoding, language);
                        if (result) {
                            return true;
                        }
                    } else {
                        //check Arabic language encoding
                        result = language.equals(STRINGS[48]);
                        if (result) {
                            result = getInstance().isArabic(encoding, language);
                            if (result) {
                                return true;
                            }
                        } else {
                            //check Hebrew language encoding
                            result = language.equals(STRINGS[108]);
                            if (result) {
                                result = getInstance().isHebrew(encoding, language);
                                if (result) {
                                    return true;
                                }
                            } else {
                                //check Hungarian language encoding
                                result = language.equals(STRINGS[70]);
                                if (result) {
                                    result = getInstance().isHungarian(encoding, language);
                                    if (result) {
                                        return true;
                                    }
                                } else {
                                    //check Turkish language encoding
                                    result = language.equals(STRINGS[22]);
                                    if (result) {
                                        result = getInstance().isTurkish(encoding, language);
                                        if (result) {
                                            return true;
                                        }
                                    } else {
                                        //check Estonian language encoding
                                        result = language.equals(STRINGS[97]);
                                        if (result) {
                                            result = getInstance().isEstonian(encoding, language);
                                            if (result) {
                                                return true;
                                            }
                                        } else {
                                            //check Slovak language encoding
                                            result = language.equals(STRINGS[32]);
                                            if (result) {
                                                result = getInstance().isSlovak(encoding, language);
                                                if (result) {
                                                    return true;
                                                }
                                            } else {
                                                //check Slovenian language encoding
                                                result = language.equals(STRINGS[98]);
                                                // Slovenian is tested before Latvian here. The order
                                                // does not change the result as long as each
                                                // language equals only one label.
                                                if (result) {
                                                    result = getInstance().isSlovenian(encoding, language);
                                                    if (result) {
                                                        return true;
                                                    }
                                                } else {
                                                    //check Latvian language encoding
                                                    result = language.equals(STRINGS[25]);
                                                    if (result) {
                                                        result = getInstance().isLatvian(encoding, language);
                                                        if (result) {
                                                            return true;
                                                        }
                                                    } else {
                                                        //check Lithuanian language encoding
                                                        result = language.equals(STRINGS[67]);
                                                        if (result) {
                                                            result = getInstance().isLithuanian(encoding, language);
                                                            if (result) {
                                                                return true;
                                                            }
                                                        } else {
                                                            //check Romanian language encoding
                                                            result = language.equals(STRINGS[31]);
                                                            if (result) {
                                                                result = getInstance().isRomanian(encoding, language);
                                                                if (result) {
                                                                    return true;
                                                                }
                                                            } else {
                                                                //check Hindi language encoding
                                                                result = language.equals(STRINGS[43]);
                                                                if (result) {
                                                                    result = getInstance().isHindi(encoding, language);
                                                                    if (result) {
                                                                        return true;
                                                                    }
                                                                } else {
                                                                    //check Tamil language encoding
                                                                    result = language.equals(STRINGS[75]);
                                                                    if (result) {
                                                                        result = getInstance().isTamil(encoding, language);
                                                                        if (result) {
                                                                            return true;
                                                                        }
                                                                    } else {
                                                                        //check Telugu language encoding
                                                                        result = language.equals(STRINGS[23]);
                                                                        if (result) {
                                                                            result = getInstance().isTelugu(encoding, language);
                                                                            if (result) {
                                                                                return true;
                                                                            }
                                                                        } else {
                                                                            //check Malayalam language encoding
                                                                            result = language.equals(STRINGS[77]);
                                                                            // In this chain, Malayalam is checked before
                                                                            // Kannada, Bengali and Gujarati. Each one still
                                                                            // returns true only when the encoding is in its own
                                                                            // table.
                                                                            if (result) {
                                                                                result = getInstance().isMalayalam(encoding, language);
                                                                                if (result) {
                                                                                    return true;
                                                                                }
                                                                            } else {
                                                                                //check Kannada language encoding
                                                                                result = language.equals(STRINGS[107]);
                                                                                if (result) {
                                                                                    result = getInstance().isKannada(encoding, language);
                                                                                    if (result) {
                                                                                        return true;
                                                                                    }
                                                                                } else {
                                                                                    //check Bengali language encoding
                                                                                    result = language.equals(STRINGS[18]);
                                                                                    if (result) {
                                                                                        result = getInstance().isBengali(encoding, language);
                                                                                        if (result) {
                                                                                            return true;
                                                                                        }
                                                                                    } else {

                                                                                        //check Gujarati language encoding
                                                                                        result = language.equals(STRINGS[33]);
                                                                                        // Gujarati is the last label in the chain. A match
                                                                                        // with an unknown encoding leaves result false.
                                                                                        if (result) {
                                                                                            result = getInstance().isGujarati(encoding, language);
                                                                                            if (result) {
                                                                                                return true;
                                                                                            }
                                                                                        } else {
                                                                                            // A language that matches none of the labels is
                                                                                            // accepted whatever the encoding, so the method
                                                                                            // returns true.
                                                                                            result = true;
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }

                                                                    }

                                                                }

                                                            }
                                                        }

                                                    }

                                                }

                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }

                }

            }
        }
        // False only when the language matched a known label but the encoding was not in that
        // label's table. True when a listed pair matched or the language was unknown.
        return result;

    }

    /**
     * Copies fromFile to toFile byte for byte and replaces any file already at the destination.
     * Returns true only after both channels close. A missing source, an unwritable destination or
     * any I/O error is logged through sLogger, and the method returns false.
     */
    private boolean copyFile(String fromFile, String toFile) {
        FileInputStream inputStream;
        FileOutputStream outputStream;
        FileChannel fromChannel;
        FileChannel toChannel;
        try {
            File inputFile = new File(fromFile);
            inputStream = new FileInputStream(inputFile);

            // The source channel gives both the byte count and the data for transferFrom below.
            fromChannel = inputStream.getChannel();
            File outputFile = new File(toFile);
            // In both branches the destination ends up as a fresh empty file before the stream
            // opens. The return values of delete and createNewFile are not checked.
            if (!outputFile.exists()) {
                outputFile.createNewFile();
            } else {
                //delete file and recreate a new file to overwrite any existing configuration
                outputFile.delete();
                outputFile.createNewFile();
            }
            outputStream = new FileOutputStream(outputFile);
            toChannel = outputStream.getChannel();
            // Transfers the whole source size into the destination starting at offset 0.
            toChannel.transferFrom(fromChannel, 0, fromChannel.size());
            // Closing each channel also closes the stream it came from. This happens only on the
            // success path, before returning true.
            toChannel.close();
            fromChannel.close();
            return true;

        } catch (FileNotFoundException e) {

            // Logged with the class for context, after which control falls to the final return
            // false.
            sLogger.errorWithClassInfo("", e, false, LanguageManager.class);
        } catch (IOException e) {
            sLogger.errorWithClassInfo("", e, false, LanguageManager.class);
        }
        return false;

    }

    /**
     * Get settings for indices
     */
    public Settings.Builder getAnalyzerSettings(String specificLanguage, String generalLanguage, boolean countryWise, int synError) {
        // Starts from an empty builder. Later put calls with an existing key replace the earlier
        // value, which is how the language branches override the common defaults below.
        Settings.Builder builder = Settings.builder();

        // The stop-word file sits in the STRINGS[81] folder under the base path, and its name
        // comes from getSynName(synError). Different synError values therefore select different
        // files.
        File stopWords = new File(CollectionManager.getRealBasePath() + File.separator + STRINGS[81] + File.separator + getSynName(synError));
        String stopWordsPath = stopWords.getAbsolutePath();
        // Becomes true only when a stop-word file was read without an IOException. The language
        // branches use it to choose between key pairs.
        boolean exists = false;

        try {
            // Existing file: it is read with the charset STRINGS[17], and its content is split on
            // the pattern STRINGS[94]. String.split treats that pattern as a regular expression,
            // so any special characters in it matter.
            if (stopWords.exists()) {
                // The same value goes under two keys. The CJK branch below replaces both.
                builder.put(STRINGS[1], STRINGS[40]);
                builder.put(STRINGS[92], STRINGS[40]);
                builder.put(STRINGS[38], STRINGS[51]);
                // These two keys are set only when the file already existed, not in the copy
                // branch.
                builder.put(STRINGS[19], STRINGS[51]);

                builder.put(STRINGS[6], STRINGS[79]);
                String text = FileUtils.readFileToString(new File(stopWordsPath), STRINGS[17]);
                // The split parts become an array setting under STRINGS[74]. Trailing empty
                // strings are dropped by split.
                builder.putArray(STRINGS[74], text.split(STRINGS[94]));
                builder.put(STRINGS[0], STRINGS[21]);
                // The file was read successfully.
                exists = true;
                sLogger.info(STRINGS[42] + stopWordsPath);
            } else {
                // Missing file: the STRINGS[82] file from the same folder is copied into place
                // first, so a later call with the same synError finds it. The boolean result of
                // copyFile is ignored. If the copy fails and the file is absent, the read below
                // throws, and exists stays false.
                copyFile((new File(CollectionManager.getRealBasePath() + File.separator + STRINGS[81] + File.separator + STRINGS[82])).getAbsolutePath(), stopWordsPath);
                builder.put(STRINGS[1], STRINGS[40]);
                builder.put(STRINGS[92], STRINGS[40]);
                builder.put(STRINGS[6], STRINGS[79]);
                // Unlike the existing-file branch, this read passes no charset, so commons-io uses
                // the platform default.
                String text = FileUtils.readFileToString(new File(stopWordsPath));
                builder.putArray(STRINGS[74], text.split(STRINGS[94]));
                builder.put(STRINGS[0], STRINGS[21]);
                exists = true;
                // A different log message from the existing-file branch, so the logs show whether
                // the file was copied or found.
                sLogger.info(STRINGS[20] + stopWordsPath);
            }
        } catch (IOException e) {
            // Errors are logged rather than thrown, so the builder is still returned with the
            // common and language settings, just without the stop-word entries.
            sLogger.errorWithClassInfo("", e, false, LanguageManager.class);
        }

        //set common filters
        builder.put(STRINGS[45], STRINGS[112]);
        // The common keys are applied to every language. Some of them are replaced below, for
        // example STRINGS[87] and STRINGS[111].
        builder.put(STRINGS[87], STRINGS[71]);
        builder.put(STRINGS[73], STRINGS[10]);
        builder.put(STRINGS[63], STRINGS[30]);
        builder.put(STRINGS[55], STRINGS[112]);
        builder.put(STRINGS[111], STRINGS[90]);
        builder.put(STRINGS[5], STRINGS[10]);
        builder.put(STRINGS[102], STRINGS[30]);
        builder.put(STRINGS[116], STRINGS[117]);
        // A boolean setting, unlike the string values around it. The builder's put is overloaded
        // for the value type.
        builder.put(STRINGS[41], true);
        builder.put(STRINGS[57], STRINGS[61]);
        builder.put(STRINGS[100], STRINGS[117]);
        // Another boolean value. No branch below replaces it.
        builder.put(STRINGS[2], false);
        builder.put(STRINGS[60], STRINGS[76]);

        // language specific settings
        if (generalLanguage.equals(STRINGS[114]) || generalLanguage.equals(STRINGS[58])
                || generalLanguage.equals(STRINGS[46]) || generalLanguage.equals(STRINGS[89])) {
            // Applies only to the four labels STRINGS[114], [58], [46] and [89]. It writes again
            // to keys from the common block, some with the same value, and changes STRINGS[73] and
            // STRINGS[5].
            builder.put(STRINGS[87], STRINGS[71]);
            builder.put(STRINGS[73], STRINGS[7]);
            builder.put(STRINGS[63], STRINGS[30]);

            // Replaces the value that the stop-word step stored under STRINGS[1]. STRINGS[92] is
            // replaced the same way below.
            builder.put(STRINGS[1], STRINGS[8]);
            builder.put(STRINGS[111], STRINGS[71]);

            builder.put(STRINGS[5], STRINGS[7]);
            builder.put(STRINGS[102], STRINGS[30]);

            builder.put(STRINGS[92], STRINGS[8]);
        } else if (generalLanguage.equals(STRINGS[65])) {
            // STRINGS[65] changes only these two keys. Everything else keeps the common values.
            builder.put(STRINGS[87], STRINGS[99]);
            builder.put(STRINGS[111], STRINGS[99]);
        } else if (generalLanguage.equals(STRINGS[83]) || generalLanguage.equals(STRINGS[44])
                || generalLanguage.equals(STRINGS[108]) || generalLanguage.equals(STRINGS[70])
                || generalLanguage.equals(STRINGS[22]) || generalLanguage.equals(STRINGS[97])
                || generalLanguage.equals(STRINGS[25]) || generalLanguage.equals(STRINGS[67])
                || generalLanguage.equals(STRINGS[98]) || generalLanguage.equals(STRINGS[32])
                || generalLanguage.equals(STRINGS[31]) || generalLanguage.equals(STRINGS[48])
                || generalLanguage.equals(STRINGS[18]) || generalLanguage.equals(STRINGS[77])
                || generalLanguage.equals(STRINGS[107]) || generalLanguage.equals(STRINGS[23])
                || generalLanguage.equals(STRINGS[33]) || generalLanguage.equals(STRINGS[43])
                || generalLanguage.equals(STRINGS[75])) {
            // Every label in this group gets the same single change to STRINGS[45].
            builder.put(STRINGS[45], STRINGS[71]);
        } else if (generalLanguage.equals(STRINGS[68])) {
            // The Czech label changes settings only when countryWise is true. Otherwise it keeps
            // the common values.
            if (countryWise) {
                builder.put(STRINGS[45], STRINGS[105]);
                builder.put(STRINGS[24], STRINGS[52]);
                builder.put(STRINGS[111], STRINGS[52]);
            }
        } else if (generalLanguage.equals(STRINGS[28]) || generalLanguage.equals(STRINGS[86])
                || generalLanguage.equals(STRINGS[9]) || generalLanguage.equals(STRINGS[72])
                || generalLanguage.equals(STRINGS[62]) || generalLanguage.equals(STRINGS[26])
                || generalLanguage.equals(STRINGS[29]) || generalLanguage.equals(STRINGS[85])
                || generalLanguage.equals(STRINGS[95])) {
            // For this group, STRINGS[3] is set and STRINGS[66] gets the specific language in
            // lower case (default locale). specificLanguage must not be null on this path.
            builder.put(STRINGS[3], STRINGS[4]);
            builder.put(STRINGS[66], specificLanguage.toLowerCase());
            // If the stop-word file was read, STRINGS[84] and [12] are set. Otherwise countryWise
            // selects STRINGS[38] and [19], or else STRINGS[1] and [92].
            if (exists) {
                // Only this group, and only when exists is true, uses these two keys.
                builder.put(STRINGS[84], STRINGS[93]);
                builder.put(STRINGS[12], STRINGS[93]);
            } else if (countryWise) {
                // Reached only when the file could not be read, so these keys were not set
                // earlier.
                builder.put(STRINGS[38], STRINGS[93]);
                builder.put(STRINGS[19], STRINGS[93]);
            } else {
                // Overwrites the values the stop-word step may have stored under these two keys.
                builder.put(STRINGS[1], STRINGS[93]);
                builder.put(STRINGS[92], STRINGS[93]);
            }
        } else if (countryWise) {
            // For any other language, these keys are set only when countryWise is true. Without
            // it, the common values stand.
            builder.put(STRINGS[3], STRINGS[4]);
            builder.put(STRINGS[66], specificLanguage.toLowerCase());
            if (exists) {
                // Here exists picks STRINGS[38] and [19], the reverse of the group branch above,
                // which uses STRINGS[84] and [12] when exists is true.
                builder.put(STRINGS[38], STRINGS[93]);
                builder.put(STRINGS[19], STRINGS[93]);
            } else {
                builder.put(STRINGS[1], STRINGS[93]);
                builder.put(STRINGS[92], STRINGS[93]);
            }
        }

        // These closing keys are set for every language after the branches, so no branch can
        // override them.
        builder.put(STRINGS[80], STRINGS[112]);
        builder.put(STRINGS[15], STRINGS[71]);
        builder.put(STRINGS[113], STRINGS[104]);
        builder.put(STRINGS[13], STRINGS[30]);
        builder.put(STRINGS[54], STRINGS[78]);
        builder.put(STRINGS[109], STRINGS[47]);
        builder.put(STRINGS[11], STRINGS[37]);
        // The two integer settings, 3 and 6, are fixed and do not depend on any argument.
        builder.put(STRINGS[59], 3);
        builder.put(STRINGS[110], 6);
        return builder;
    }

    /**
     * The name is STRINGS[27] + synError formatted with the DecimalFormat pattern STRINGS[16] +
     * STRINGS[50]. The same synError always gives the same name, which getAnalyzerSettings uses as
     * the stop-word file name.
     */
    public String getSynName(int synError) {
        // A new DecimalFormat is made on each call. DecimalFormat is not thread-safe, so a local
        // instance avoids sharing one between threads.
        DecimalFormat fmt = new DecimalFormat(STRINGS[16]);
        return STRINGS[27] + fmt.format(synError) + STRINGS[50];
    }

    public String getCharset(String language) {
        // This default is returned for any language not listed below. A null language throws at
        // the first equals.
        String charsetVal = STRINGS[91];
        // Only the first matching label is used. Several labels share a value: STRINGS[115] covers
        // several Latin-script languages, STRINGS[64] covers two, and STRINGS[17] covers every
        // label from STRINGS[43] onward in this chain.
        if (language.equals(STRINGS[114])) {
            charsetVal = STRINGS[35];
        } else if (language.equals(STRINGS[58])) {
            charsetVal = STRINGS[49];
        } else if (language.equals(STRINGS[46])) {
            charsetVal = STRINGS[14];
        } else if (language.equals(STRINGS[89])) {
            charsetVal = STRINGS[56];
        } else if (language.equals(STRINGS[65])) {
            charsetVal = STRINGS[103];
        } else if (language.equals(STRINGS[83])) {
            charsetVal = STRINGS[115];
        } else if (language.equals(STRINGS[44])) {
            charsetVal = STRINGS[36];
        } else if (language.equals(STRINGS[101])) {
            charsetVal = STRINGS[39];
        } else if (language.equals(STRINGS[68])) {
            charsetVal = STRINGS[115];
        } else if (language.equals(STRINGS[48])) {
            charsetVal = STRINGS[88];
        } else if (language.equals(STRINGS[108])) {
            charsetVal = STRINGS[53];
        } else if (language.equals(STRINGS[70])) {
            charsetVal = STRINGS[115];
        } else if (language.equals(STRINGS[97])) {
            charsetVal = STRINGS[34];
        } else if (language.equals(STRINGS[22])) {
            charsetVal = STRINGS[96];
        } else if (language.equals(STRINGS[32])) {
            charsetVal = STRINGS[115];
        } else if (language.equals(STRINGS[98])) {
            charsetVal = STRINGS[115];
        } else if (language.equals(STRINGS[25])) {
            charsetVal = STRINGS[64];
        } else if (language.equals(STRINGS[67])) {
            charsetVal = STRINGS[64];
        } else if (language.equals(STRINGS[31])) {
            charsetVal = STRINGS[115];
        } else if (language.equals(STRINGS[43])) {
            // STRINGS[17] is also the charset getAnalyzerSettings uses to read an existing
            // stop-word file.
            charsetVal = STRINGS[17];
        } else if (language.equals(STRINGS[75])) {
            charsetVal = STRINGS[17];
        } else if (language.equals(STRINGS[23])) {
            charsetVal = STRINGS[17];
        } else if (language.equals(STRINGS[107])) {
            charsetVal = STRINGS[17];
        } else if (language.equals(STRINGS[77])) {
            charsetVal = STRINGS[17];
        } else if (language.equals(STRINGS[33])) {
            charsetVal = STRINGS[17];
        }
        // Returns either the default or the value of the first label that matched.
        return charsetVal;
    }

}
