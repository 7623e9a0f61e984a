/*
 * Holds the application's shared fixed values: buffer size, index type names, schedule and alert
 * frequency keywords, numeric codes for collection types and for scanner, license and API
 * outcomes, document format names with their content types and file extensions, scanner and report
 * defaults, and per-language charset names. Most entries are compile-time constants. The
 * per-language encoding lists and the index-type lookup depend on a table of strings that the
 * static initializer at the end of the class builds once, when the class is first initialized.
 * getIndexType picks one entry of that table by collection type, and the encoding arrays hold
 * references to entries of the same table, so the table's order is a contract both rely on.
 * Everything is reached through static members.
 */
package com.dalteria.util;

/**
 * Constants define core variables used throughout the application
 */
public final class Constants {

    /**
     * Private so no instance is ever created; callers use the static members directly.
     */
    private Constants(){}


    /**
     * 8 * 1024 * 4 = 32768. Like every static final field here whose value is a literal or literal
     * expression, this is a compile-time constant, so Java copies the value into each class that
     * reads it; a changed value takes effect only in classes that are recompiled.
     */
    public static final int BUFFERSIZE = 8 * 1024 * 4;
    public static final String APPLICATION_NAME = "DalteRia"; //application name
    public static final String ES_INDEX_TYPE = "sdoc";
    public static final String ES_ADSSTORE_INDEX_TYPE = "";
    public static final String LOG_INDEX_TYPE = "slog";
    public static final String CLICKLOG_INDEX_TYPE = "clicklog";

    public static final String ES_INDEX_TYPE1 = "";

    public static final String ES_INDEX_TYPE2 = "dropbox";

    public static final String ES_INDEX_TYPE3 = "twitter";

    public static final String ES_INDEX_TYPE4 = "mongodb";

    public static final String ES_INDEX_TYPE5 = "csv";

    /**
     * ES_INDEX_TYPE6 and ES_INDEX_TYPE7 hold the same text "doc", so equals cannot tell them apart
     * once the value is stored.
     */
    public static final String ES_INDEX_TYPE6 = "doc";

    public static final String ES_INDEX_TYPE7 = "doc";

    public static final String ADSSTORE_NAME = "adsstore";
    public static final String AD_SSTORE_NAME = "idx9999";
    /**
     * Schedule keywords are compared as text, so case matters: "DAILY".equals("daily") is false.
     */
    public static final String ONCE = "ONCE";
    public static final String MINUTELY = "MINUTELY";
    public static final String HOURLY = "HOURLY";
    public static final String DAILY = "DAILY";
    public static final String WEEKLY = "WEEKLY";
    public static final String MONTHLY = "MONTHLY";
    public static final String RECURRING = "RECURRING";
    /**
     * Alert frequencies share their text with the schedule keywords above (DAILY, WEEKLY,
     * MONTHLY), so a stored string alone does not show which group it came from.
     */
    public static final String PERCOLATOR_ALERT_FREQUENCY_EACH = "EACH";
    public static final String PERCOLATOR_ALERT_FREQUENCY_DAILY = "DAILY";
    public static final String PERCOLATOR_ALERT_FREQUENCY_WEEKLY = "WEEKLY";
    public static final String PERCOLATOR_ALERT_FREQUENCY_MONTHLY = "MONTHLY";
    /**
     * Same text as PERCOLATOR_ALERT_FREQUENCY_WEEKLY, so a stored default compares equal to an
     * explicit weekly choice.
     */
    public static final String PERCOLATOR_ALERT_FREQUENCY_DEFAULT = "WEEKLY";
    /**
     * Collection type codes, consecutive from 100 to 114 and all distinct, which lets getIndexType
     * use them as switch cases. Other families below reuse the same numbers (INDEX_MEMORY,
     * SCANNER_READY, LICENSE_OK and others all equal 100), so a code only has meaning together
     * with the family it came from.
     */
    public static final int FILE = 100;
    public static final int HTTP = 101;
    public static final int FEED = 102;
    public static final int CUSTOM_COMBINED = 103;
    public static final int CUSTOM_STANDALONE = 104;
    public static final int DB = 105;
    public static final int DROPBOX = 106;
    public static final int TWITTER = 107;
    public static final int CSV = 108;
    public static final int MONGODB = 109;
    public static final int AMAZONS3 = 110;
    public static final int GOOGLEDRIVE = 111;
    public static final int FAST_FILE = 112;
    public static final int FAST_WEB = 113;
    public static final int ARCHIVE = 114;

    public static final String LOGGING_NORMAL = "NORMAL";
    public static final String LOGGING_DEBUG = "true";

    public static final String FAST_FILE_NAME = "fast_file";

    public static final String CSV_FILE_NAME = "csv";

    public static final String MONGO_FILE_NAME = "mongo";

    public static final String AMAZON_COLLECTION_NAME = "amazon";

    public static final String SENTIMENTAL_NAME = "sentimental";

    public static final String ENTITY_NAME = "entity";

    public static final String DEEP_LEARNING_NAME = "deeplearning";
    /**
     * Index storage choices reuse 100 and 101, the same numbers as FILE and HTTP, so they must not
     * be mixed with collection type codes.
     */
    public static final int INDEX_MEMORY = 100;
    public static final int INDEX_DISK = 101;
    /**
     * Integer.MAX_VALUE is 2147483647; in int arithmetic count + 1 wraps to -2147483648 when count
     * is already at the limit, so a check written as count + 1 > MAX_COLLECTIONS never succeeds.
     */
    public static final int MAX_COLLECTIONS = Integer.MAX_VALUE;
    public static final String DEFAULT_TEMPLATE = "default.xsl";
    /**
     * Format names are upper case; many have partners with the same suffix below, e.g. PDF with
     * CONTENTTYPE_PDF ("application/pdf") and FILEEXT_PDF ("pdf").
     */
    public static final String HTML = "HTML";
    public static final String PDF = "PDF";
    public static final String WORD = "WORD";
    public static final String EXCEL = "EXCEL";
    public static final String RTF = "";
    public static final String PPT = "";
    public static final String TEXT = "TEXT";
    public static final String XML = "XML";
    public static final String PST = "";
    public static final String ODF = "";
    public static final String WP = "";
    public static final String DWG = "";
    public static final String PSD = "";
    public static final String PSP = "";
    public static final String VSD = "";
    public static final String MP3 = "";
    public static final String WAV = "WAV";
    public static final String MID = "MID";
    public static final String MIDI = "MIDI";
    /**
     * JPEG and JPG are separate format names that share one content type, so code recognising
     * either must check both names.
     */
    public static final String JPEG = "JPEG";
    public static final String JPG = "JPG";
    public static final String GIF = "GIF";
    public static final String TIFF = "TIFF";
    public static final String PNG = "PNG";
    public static final String BMP = "BMP";
    public static final String MPEG = "MPEG";
    public static final String MPG = "";
    public static final String AVI = "AVI";
    public static final String MOV = "";
    public static final String WMV = "";
    public static final String RM = "";
    public static final String _3GP = "";
    public static final String MP4 = "";
    public static final String FLV = "";
    public static final String MBOX = "MBOX";
    public static final String EMLX = "";
    public static final String EPUB = "EPUB";
    public static final String KEY = "KEY";
    public static final String PAGES = "PAGES";
    public static final String NUMBERS = "NUMBERS";
    public static final String SVG = "SVG";
    public static final String AIF = "";
    public static final String AIFF = "AIFF";
    public static final String ZIP = "ZIP";
    public static final String TAR = "";
    public static final String TAR_BZ2 = "";
    public static final String TAR_GZ = "";
    public static final String MSG = "MSG";
    public static final String EML = "";

    // Contents Types
    public static final String CONTENTTYPE_HTML = "text/html";
    /**
     * MIME types per format. Several constants share one value: CONTENTTYPE_WORD,
     * CONTENTTYPE_WORDT and CONTENTTYPE_RTF are all application/msword, and CONTENTTYPE_EXCEL,
     * CONTENTTYPE_EXCELLA and CONTENTTYPE_EXCELT are all application/vnd.ms-excel, so mapping a
     * content type back to one format name cannot give a unique answer.
     */
    public static final String CONTENTTYPE_XHTML = "application/xhtml+xml";
    public static final String CONTENTTYPE_PDF = "application/pdf";
    public static final String CONTENTTYPE_WORD = "application/msword";
    /**
     * The Word family has a separate MIME type for each of these variants, so matching every
     * Word-family document by content type needs each of these constants compared one by one.
     */
    public static final String CONTENTTYPE_WORDX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    public static final String CONTENTTYPE_WORDTX = "application/vnd.openxmlformats-officedocument.wordprocessingml.template";
    public static final String CONTENTTYPE_WORDM = "application/vnd.ms-word.document.macroEnabled.12";
    public static final String CONTENTTYPE_WORDTM = "application/vnd.ms-word.template.macroEnabled.12";
    public static final String CONTENTTYPE_WORDT = "application/msword";
    public static final String CONTENTTYPE_WORDXPS = "application/vnd.ms-xpsdocument";
    public static final String CONTENTTYPE_EXCEL = "application/vnd.ms-excel";
    public static final String CONTENTTYPE_PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    public static final String CONTENTTYPE_EXCELM = "application/vnd.ms-excel.sheet.macroEnabled.12";
    public static final String CONTENTTYPE_EXCELTX = "application/vnd.openxmlformats-officedocument.spreadsheetml.template";
    public static final String CONTENTTYPE_EXCELTM = "application/vnd.ms-excel.template.macroEnabled.12";
    public static final String CONTENTTYPE_EXCELB = "application/vnd.ms-excel.sheet.binary.macroEnabled.12";
    public static final String CONTENTTYPE_EXCELAM = "application/vnd.ms-excel.addin.macroEnabled.12";
    public static final String CONTENTTYPE_EXCELL = "application/excel";
    public static final String CONTENTTYPE_EXCELLA = "application/vnd.ms-excel";
    public static final String CONTENTTYPE_EXCELLB = "application/excel";
    public static final String CONTENTTYPE_EXCELT = "application/vnd.ms-excel";
    public static final String CONTENTTYPE_RTF = "application/msword";
    /**
     * RTF has three entries (CONTENTTYPE_RTF, CONTENTTYPE_RTF1, CONTENTTYPE_RTF2), and the first
     * is also the Word type, so recognising RTF by content type means checking all three.
     */
    public static final String CONTENTTYPE_RTF1 = "application/rtf";
    public static final String CONTENTTYPE_RTF2 = "application/x-rtf";
    public static final String CONTENTTYPE_PPT = "application/vnd.ms-powerpoint";
    public static final String CONTENTTYPE_EXCELX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    public static final String CONTENTTYPE_PPTM = "application/vnd.ms-powerpoint.presentation.macroEnabled.12";
    public static final String CONTENTTYPE_PPTOX = "application/vnd.openxmlformats-officedocument.presentationml.template";
    public static final String CONTENTTYPE_PPTOM = "application/vnd.ms-powerpoint.template.macroEnabled.12";
    public static final String CONTENTTYPE_PPTAM = "application/vnd.ms-powerpoint.addin.macroEnabled.12";
    public static final String CONTENTTYPE_PPTSX = "application/vnd.openxmlformats-officedocument.presentationml.slideshow";
    public static final String CONTENTTYPE_PPTSM = "application/vnd.ms-powerpoint.slideshow.macroEnabled.12";
    public static final String CONTENTTYPE_PPTOT = "application/vnd.ms-powerpoint";
    public static final String CONTENTTYPE_PPTA = "application/vnd.ms-powerpoint";
    public static final String CONTENTTYPE_TEXT = "text/plain";
    public static final String CONTENTTYPE_XML = "text/xml";
    /**
     * XML has two MIME types, text/xml and application/xml; both need checking to recognise XML by
     * content type.
     */
    public static final String CONTENTTYPE_XML1 = "application/xml";
    public static final String CONTENTTYPE_ODT = "application/vnd.oasis.opendocument.text";
    public static final String CONTENTTYPE_ODP = "application/vnd.oasis.opendocument.presentation";
    public static final String CONTENTTYPE_ODS = "application/vnd.oasis.opendocument.spreadsheet";
    public static final String CONTENTTYPE_ODG = "application/vnd.oasis.opendocument.graphics";
    public static final String CONTENTTYPE_WP = "application/vnd.wordperfect";
    public static final String CONTENTTYPE_WPD = "application/wordperfect";
    public static final String CONTENTTYPE_DWG = "";
    /**
     * PSD and PSP share image/vnd.adobe.photoshop, so the content type alone does not separate
     * them.
     */
    public static final String CONTENTTYPE_PSD = "image/vnd.adobe.photoshop";
    public static final String CONTENTTYPE_PSP = "image/vnd.adobe.photoshop";
    public static final String CONTENTTYPE_VSD = "application/vnd.visio";
    public static final String CONTENTTYPE_VST = "application/vst";
    public static final String CONTENTTYPE_MP3 = "audio/mpeg";
    public static final String CONTENTTYPE_WAV = "audio/x-wav";
    public static final String CONTENTTYPE_MID = "audio/midi";
    public static final String CONTENTTYPE_MIDI = "audio/midi";
    /**
     * JPEG and JPG share image/jpeg, and MID and MIDI share audio/midi, matching their pairs of
     * format names and extensions.
     */
    public static final String CONTENTTYPE_JPEG = "image/jpeg";
    public static final String CONTENTTYPE_JPG = "image/jpeg";
    public static final String CONTENTTYPE_GIF = "image/gif";
    public static final String CONTENTTYPE_TIFF = "image/tiff";
    public static final String CONTENTTYPE_PNG = "image/png";
    public static final String CONTENTTYPE_BMP = "image/bmp";
    public static final String CONTENTTYPE_MPEG = "video/mpeg";
    public static final String CONTENTTYPE_MPG = "video/mpeg";
    public static final String CONTENTTYPE_AVI = "video/x-msvideo";
    public static final String CONTENTTYPE_MOV = "video/mpeg";
    public static final String CONTENTTYPE_WMV = "";
    public static final String CONTENTTYPE_RM = "application/vnd.rn-realmedia";
    public static final String CONTENTTYPE_3GP = "video/3gpp";
    public static final String CONTENTTYPE_MP4 = "video/mp4";
    public static final String CONTENTTYPE_FLV = "";
    public static final String CONTENTTYPE_MBOX = "application/mbox";
    public static final String CONTENTTYPE_EPUB = "application/epub+zip";
    public static final String CONTENTTYPE_KEY = "application/vnd.apple.keynote";
    public static final String CONTENTTYPE_PAGES = "application/vnd.apple.pages";
    public static final String CONTENTTYPE_NUMBERS = "application/vnd.apple.numbers";
    public static final String CONTENTTYPE_SVG = "image/svg+xml";
    public static final String CONTENTTYPE_AIF = "audio/x-aiff";
    public static final String CONTENTTYPE_AIFF = "audio/x-aiff";

    //File Extensions
    public static final String FILEEXT_CSV = "csv";
    /**
     * Extensions are lower case and carry no leading dot, e.g. "pdf" rather than ".pdf", so a file
     * name's suffix needs its dot stripped and its case normalised before it is compared with
     * these.
     */
    public static final String FILEEXT_WP = "";
    public static final String FILEEXT_HTML = "html";
    public static final String FILEEXT_HTM = "";
    public static final String FILEEXT_PDF = "pdf";
    public static final String FILEEXT_WORD = "doc";
    public static final String FILEEXT_WORDX = "";
    /**
     * Word template and macro variants each have their own extension constant (dotx, docm, dotm,
     * dot), so each needs its own check.
     */
    public static final String FILEEXT_WORDTX = "dotx";
    public static final String FILEEXT_WORDM = "docm";
    public static final String FILEEXT_WORDTM = "dotm";
    public static final String FILEEXT_WORDT = "dot";
    public static final String FILEEXT_WORDXPS = "";
    public static final String FILEEXT_EXCEL = "";
    public static final String FILEEXT_EXCELX = "";
    public static final String FILEEXT_EXCELM = "";
    public static final String FILEEXT_EXCELTX = "";
    public static final String FILEEXT_EXCELTM = "";
    public static final String FILEEXT_EXCELB = "";
    public static final String FILEEXT_EXCELAM = "";
    public static final String FILEEXT_EXCELL = "";
    public static final String FILEEXT_EXCELLA = "";
    public static final String FILEEXT_EXCELLB = "";
    public static final String FILEEXT_EXCELT = "";
    public static final String FILEEXT_RTF = "";
    public static final String FILEEXT_PPT = "";
    public static final String FILEEXT_PPTX = "";
    public static final String FILEEXT_PPS = "";
    public static final String FILEEXT_PPTM = "";
    /**
     * PowerPoint template and add-in extensions potx, potm and ppam likewise each need their own
     * check.
     */
    public static final String FILEEXT_PPTOX = "potx";
    public static final String FILEEXT_PPTOM = "potm";
    public static final String FILEEXT_PPTAM = "ppam";
    public static final String FILEEXT_PPTSX = "";
    public static final String FILEEXT_PPTSM = "";
    public static final String FILEEXT_PPTOT = "";
    public static final String FILEEXT_PPTA = "";
    /**
     * The format name is TEXT but the extension is txt, so the two differ in more than case.
     */
    public static final String FILEEXT_TEXT = "txt";
    public static final String FILEEXT_PST = "";
    public static final String FILEEXT_ODT = "";
    public static final String FILEEXT_ODP = "";
    public static final String FILEEXT_ODS = "";
    public static final String FILEEXT_ODG = "";
    public static final String FILEEXT_DWG = "";
    public static final String FILEEXT_PSD = "";
    public static final String FILEEXT_PSP = "";
    public static final String FILEEXT_VSD = "";
    public static final String FILEEXT_VST = "";
    public static final String FILEEXT_MP3 = "";
    public static final String FILEEXT_WAV = "wav";
    public static final String FILEEXT_MID = "mid";
    public static final String FILEEXT_MIDI = "midi";
    public static final String FILEEXT_JPEG = "jpeg";
    public static final String FILEEXT_JPG = "jpg";
    public static final String FILEEXT_GIF = "gif";
    public static final String FILEEXT_TIFF = "tiff";
    public static final String FILEEXT_PNG = "png";
    public static final String FILEEXT_BMP = "bmp";
    public static final String FILEEXT_MPEG = "mpeg";
    public static final String FILEEXT_MPG = "";
    public static final String FILEEXT_AVI = "avi";
    public static final String FILEEXT_MOV = "";
    public static final String FILEEXT_WMV = "";
    public static final String FILEEXT_RM = "";
    public static final String FILEEXT_3GP = "";
    public static final String FILEEXT_MP4 = "";
    public static final String FILEEXT_FLV = "";
    public static final String FILEEXT_MBOX = "mbox";
    public static final String FILEEXT_EMLX = "";
    public static final String FILEEXT_EPUB = "epub";
    public static final String FILEEXT_KEY = "key";
    public static final String FILEEXT_PAGES = "pages";
    public static final String FILEEXT_NUMBERS = "numbers";
    public static final String FILEEXT_XML = "xml";
    public static final String FILEEXT_SVG = "svg";
    public static final String FILEEXT_AIF = "";
    public static final String FILEEXT_AIFF = "aiff";
    public static final String FILEEXT_ZIP = "zip";
    public static final String FILEEXT_TAR = "";
    public static final String FILEEXT_TAR_BZ2 = "";
    public static final String FILEEXT_TAR_GZ = "";
    public static final String FILEEXT_EML = "";
    public static final String FILEEXT_MSG = "msg";

    /**
     * Each of these values is the constant's own name spelled the same way.
     */
    public static final String ROOT_URL = "ROOT_URL";
    public static final String ALLOWED_FORMATS = "ALLOWED_FORMATS";
    public static final String ALLOWED_FILTERS = "ALLOWED_FILTERS";
    public static final String DISALLOWED_FILTERS = "DISALLOWED_FILTERS";

    /**
     * Lifecycle states use the same numbers for scanner, publisher and deployer: 100 ready, 101
     * running, 102 paused.
     */
    public static final int SCANNER_READY = 100;
    public static final int SCANNER_RUNNING = 101;
    public static final int SCANNER_PAUSED = 102;
    public static final int PUBLISHER_READY = 100;
    public static final int PUBLISHER_RUNNING = 101;
    public static final int PUBLISHER_PAUSED = 102;
    public static final int DEPLOYER_READY = 100;
    public static final int DEPLOYER_RUNNING = 101;
    public static final int DEPLOYER_PAUSED = 102;
    /**
     * License states run from 100 to 105; like the lifecycle codes they overlap numerically with
     * other families.
     */
    public static final int LICENSE_OK = 100;
    public static final int LICENSE_INVALID = 101;
    public static final int LICENSE_EXPIRED = 102;
    public static final int LICENSE_INVALID_IPADDRESS = 103;
    public static final int LICENSE_MISSING = 104;
    public static final int LICENSE_LOADED = 105;
    /**
     * Outcome codes for custom API operations, grouped by hundreds: 1xx index, 2xx delete, 3xx
     * status, 4xx clear, 6xx authentication, 7xx optimize, 8xx collection delete, 9xx collection
     * add, with success ending in 0 and failure in 1. Document add and delete break the pattern
     * with 1001/1002 and 2001/2002.
     */
    public static final int CUSTOM_INDEX_SUCCESS = 100;
    public static final int CUSTOM_INDEX_FAIL = 101;
    public static final int CUSTOM_DELETE_SUCCESS = 200;
    public static final int CUSTOM_DELETE_FAIL = 201;
    public static final int CUSTOM_STATUS_SUCCESS = 300;
    public static final int CUSTOM_STATUS_FAIL = 301;
    public static final int CUSTOM_CLEAR_SUCCESS = 400;
    public static final int CUSTOM_CLEAR_FAIL = 401;
    /**
     * The 5xx group lists request validation errors from 500 to 506 rather than a success/fail
     * pair.
     */
    public static final int CUSTOM_INVALID_COLLECTION = 500;
    public static final int CUSTOM_INVALID_REQUEST = 501;
    public static final int CUSTOM_INVALID_DOCUMENT_URL = 502;
    public static final int CUSTOM_INVALID_COLLECTION_TYPE = 503;
    public static final int CUSTOM_DOCUMENT_LIMIT_EXCEEDED = 504;
    public static final int CUSTOM_DUPLICATE_COLLECTION = 505;
    public static final int CUSTOM_INVALID_DOCUMENT_UID = 506;
    public static final int CUSTOM_AUTHENTICATION_SUCCESS = 600;
    public static final int CUSTOM_AUTHENTICATION_INVALID_APIKEY = 601;
    public static final int CUSTOM_OPTIMIZE_SUCCESS = 700;
    public static final int CUSTOM_OPTIMIZE_FAIL = 701;
    public static final int CUSTOM_COLDELETE_SUCCESS = 800;
    public static final int CUSTOM_COLDELETE_FAIL = 801;
    public static final int CUSTOM_COLADD_SUCCESS = 900;
    public static final int CUSTOM_COLADD_FAIL = 901;
    public static final int CUSTOM_DOCADD_SUCCESS = 1001;
    public static final int CUSTOM_DOCADD_FAIL = 1002;
    public static final int CUSTOM_DOCDELETE_SUCCESS = 2001;
    public static final int CUSTOM_DOCDELETE_FAIL = 2002;
    public static final int SUBSCRIPTION_OK = 100;
    public static final int SUBSCRIPTION_EXPIRED = 101;
    public static final String SPELL_DEFAULT_FIELD = "content";
    public static final String SPELL_FIELD = "spell";
    public static final int JVM_SUN = 100;
    public static final int JVM_IBM = 101;
    /**
     * Ad API result codes in the 70000 range. 70000 to 70008 report individual input problems; for
     * creation, update and deletion the failure code is the success code plus 4, e.g.
     * AD_CREATION_SUCCESS 70010 and AD_CREATION_FAILED 70014.
     */
    public static final int AD_INVALID_API_KEY = 70000;
    public static final int AD_TITLE_NOT_FOUND = 70001;
    public static final int AD_COLLECTION_NOT_FOUND = 70002;
    public static final int AD_START_DATE_END_DATE_MATCH = 70003;
    public static final int AD_URL_NOT_FOUND = 70004;
    public static final int AD_KEYWORDS_NOT_FOUND = 70005;
    public static final int AD_KEYWORDS_URL_NOT_FOUND = 70006;
    public static final int AD_DESCRIPTION_NOT_FOUND = 70007;
    public static final int AD_IMAGE_URL_NOT_FOUND = 70008;
    public static final int AD_CREATION_SUCCESS = 70010;
    public static final int AD_CREATION_FAILED = 70014;
    public static final int AD_UPDATION_SUCCESS = 70011;
    public static final int AD_UPDATION_FAILED = 70015;
    public static final int AD_DELETION_SUCCESS = 70012;
    public static final int AD_DELETION_FAILED = 70016;
    public static final int AD_UPDATION_UID_MISSING = 70013;
    /**
     * For activation changes the order flips: failure is 70017 and success 70018.
     */
    public static final int AD_ACTIVE_DE_FAILED = 70017;
    public static final int AD_ACTIVE_DE_SUCCESS = 70018;
    public static final int COLADD_SUCCESS = 5000;
    public static final int COLADD_FAIL = 50001;
    public static final int INVALID_REQUEST = 50002;
    public static final int COLDEL_SUCCESS = 50003;
    public static final int COLDEL_FAIL = 50004;
    public static final int COLPATH_SUCCESS = 50005;
    public static final int COL_SETTINGS_SUCCESS = 50006;
    public static final int COL_SETTINGS_FAIL = 50007;
    public static final int COL_SCHEDULE_SUCCESS = 50008;
    public static final int COL_SCHEDULE_FAIL = 50009;
    public static final int COL_ACTION_SUCCESS = 50008;
    public static final int COL_ACTION_FAIL = 50009;
    /**
     * Collection configuration errors use the 6001 and 6002 codes, apart from the 5000x collection
     * results above.
     */
    public static final int COL_PATH_NOT_CONFIGURED = 6001;
    public static final int COL_SETTINGS_VALIDATION_ERROR = 6002;

    /**
     * Scanner defaults are kept as text, so a caller needing a number or boolean converts them,
     * e.g. Integer.parseInt(SCANNER_DEPTH) gives 6 and Boolean.parseBoolean(SCANNER_ROBOTS) gives
     * false.
     */
    public static final String SCANNER = "SCANNER";
    public static final String SCANNER_DESCRIPTION = "META";
    public static final String SCANNER_DOC_AGE = "-1";
    public static final String SCANNER_DOC_SIZE = "";
    public static final String SCANNER_HTTP_DOC_SIZE = "";
    public static final String SCANNER_FILE_DOC_SIZE = "";
    public static final String SCANNER_DEPTH = "6";
    public static final String SCANNER_DELAY = "0";
    public static final String SCANNER_ROBOTS = "false";
    public static final String SCANNER_CANONICAL = "true";
    public static final String SCANNER_SITEMAP = "false";
    public static final String SCANNER_REDIRECTS = "true";
    /**
     * Same text as APPLICATION_NAME.
     */
    public static final String SCANNER_USER_AGENT = "DalteRia";
    public static final String SCANNER_IGNORE_CANONICAL = "true";

    /**
     * Thread count as text; Integer.parseInt gives 50.
     */
    public static final String FAST_MAX_THREAD = "50";
    public static final String REPORT_3_MONTHS = "";
    /**
     * Report windows in minutes: REPORT_1_HOUR is 60, REPORT_24_HOURS is 24 × 60 = 1440,
     * REPORT_48_HOURS 2880, REPORT_WEEK 7 × 1440 = 10080 and REPORT_MONTH 30 × 1440 = 43200.
     */
    public static final String REPORT_MONTH = "43200";
    public static final String REPORT_WEEK = "10080";
    public static final String REPORT_48_HOURS = "2880";
    public static final String REPORT_24_HOURS = "1440";
    public static final String REPORT_12_HOURS = "720";
    public static final String REPORT_6_HOURS = "360";
    public static final String REPORT_1_HOUR = "60";
    public static final String REPORT_10_MINUTES = "10";
    /**
     * Result display defaults, also text: page size "10", lower-case sort keywords, and "0"/"1"
     * flags for highlighting and the search form.
     */
    public static final String RESULTS_PAGE_SIZE = "10";
    public static final String RESULTS_SORT_RELEVANCE = "relevance";
    public static final String RESULTS_SORT_DATE = "date";
    public static final String RESULTS_SORT_ALPHA = "alpha";
    public static final String RESULTS_HIGHLIGHT = "0";
    public static final String RESULTS_SEARCHFORM = "1";
    /**
     * "8859_1" is a Java alias for ISO-8859-1, so Charset.forName resolves it to the same charset
     * as "ISO-8859-1".
     */
    public static final String DEFAULT_CHARSET = "8859_1";
    public static final String DEFAULT_OUTPUT_ENCODING = "UTF-8";

    public static final String CHINESE_TRADITIONAL = "";
    public static final String CHINESE_SIMPLIFIED = "";
    public static final String FRENCH = "";
    public static final String GERMAN = "";
    public static final String SPANISH = "";
    public static final String DANISH = "";
    public static final String SWEDISH = "";
    public static final String PORTUGUESE = "";
    public static final String FINNISH = "";
    public static final String NORWEGIAN = "";
    public static final String ITALIAN = "";
    public static final String KOREAN = "";
    public static final String JAPANESE = "";
    public static final String THAI = "";
    public static final String POLISH = "";
    public static final String RUSSIAN = "";
    public static final String GREEK = "";
    public static final String CZECH = "";
    public static final String ARABIC = "";
    public static final String HEBREW = "";
    public static final String HUNGARIAN = "";
    public static final String TURKISH = "";
    public static final String ESTONIAN = "";
    public static final String SLOVAK = "";
    public static final String SLOVENIAN = "";
    public static final String LATVIAN = "";
    public static final String LITHUANIAN = "";
    public static final String ROMANIAN = "";
    public static final String HINDI = "";
    public static final String TAMIL = "";
    public static final String TELUGU = "";
    public static final String KANNADA = "";
    public static final String MALAYALAM = "";
    public static final String GUJARATI = "";
    public static final String BENGALI = "";
    public static final String ENGLISH = "";

    /**
     * Default charset per language. Several languages share one: Polish, Czech, Hungarian, Slovak,
     * Slovenian and Romanian all use ISO-8859-2, Latvian and Lithuanian use ISO-8859-13, and the
     * Indic languages use UTF-8.
     */
    public static final String DEFAULT_JAPANESE_CHARSET = "SHIFT_JIS";
    public static final String DEFAULT_KOREAN_CHARSET = "";
    public static final String DEFAULT_CHINESE_TRADITIONAL_CHARSET = "";
    public static final String DEFAULT_CHINESE_SIMPLIFIED_CHARSET = "";
    public static final String DEFAULT_THAI_CHARSET = "ISO-8859-11";
    public static final String DEFAULT_POLISH_CHARSET = "ISO-8859-2";
    public static final String DEFAULT_RUSSIAN_CHARSET = "ISO-8859-5";
    public static final String DEFAULT_GREEK_CHARSET = "ISO-8859-7";
    public static final String DEFAULT_CZECH_CHARSET = "ISO-8859-2";
    public static final String DEFAULT_ARABIC_CHARSET = "ISO-8859-6";
    public static final String DEFAULT_HEBREW_CHARSET = "ISO-8859-8";
    public static final String DEFAULT_HUNGARIAN_CHARSET = "ISO-8859-2";
    public static final String DEFAULT_TURKISH_CHARSET = "ISO-8859-9";
    public static final String DEFAULT_ESTONIAN_CHARSET = "ISO-8859-1";
    public static final String DEFAULT_SLOVAK_CHARSET = "ISO-8859-2";
    public static final String DEFAULT_SLOVENIAN_CHARSET = "ISO-8859-2";
    public static final String DEFAULT_LATVIAN_CHARSET = "ISO-8859-13";
    public static final String DEFAULT_LITHUANIAN_CHARSET = "ISO-8859-13";
    public static final String DEFAULT_ROMANIAN_CHARSET = "ISO-8859-2";
    public static final String DEFAULT_HINDI_CHARSET = "UTF-8";
    public static final String DEFAULT_TAMIL_CHARSET = "UTF-8";
    public static final String DEFAULT_TELUGU_CHARSET = "UTF-8";
    public static final String DEFAULT_MALAYALAM_CHARSET = "UTF-8";
    public static final String DEFAULT_BENGALI_CHARSET = "UTF-8";
    public static final String DEFAULT_GUJARATI_CHARSET = "UTF-8";
    public static final String DEFAULT_KANNADA_CHARSET = "UTF-8";

    /**
     * Unlike the constants above, this field is not final: it is not inlined into other classes,
     * any code can reassign it, and every later reader sees the new value.
     */
    public static String AUTOCOMPLETE_COLLECTION_NAME = "autocomplete";

    /**
     * Also not final, with the same consequences as AUTOCOMPLETE_COLLECTION_NAME.
     */
    public static String AUTOCOMPLETE_ES_TYPE = "auto";

    /**
     * Maps a collection type code to an index type name taken from the decoded string table. Only
     * seven codes have their own case; every other value, including FILE, HTTP, FEED and any
     * unknown number, falls to the default, so an unrecognised code never throws. Java finishes
     * the static initializer before any outside call to a static method runs, so decodedStrings is
     * already set when callers reach here.
     */
    public static String getIndexType(int collectionType) {

        // Case labels must be compile-time constants with distinct values; DB through GOOGLEDRIVE
        // are 105 to 111, all different. Reordering the table built in the static initializer
        // changes what each case returns without any compile error.
        switch (collectionType) {

            case DB:
                return decodedStrings[1];

            case DROPBOX:
                return decodedStrings[14];

            case TWITTER:
                return decodedStrings[53];

            case CSV:
                return decodedStrings[6];

            case MONGODB:
                return decodedStrings[59];

            // AMAZONS3 and GOOGLEDRIVE return the same table entry, index 63, so they share one
            // index type.
            case AMAZONS3:
                return decodedStrings[63];

            case GOOGLEDRIVE:
                return decodedStrings[63];

            // Index 26 serves every code not listed above.
            default:
                return decodedStrings[26];
        }
    }

    /**
     * Candidate charset names per language, filled in the static initializer from entries of the
     * decoded table. As blank finals they must be assigned exactly once in a static initializer,
     * hence no value here. final fixes only the array reference: any caller can overwrite an
     * element, and the change is seen by every other user of that array.
     */
    public static final String[] CHINESE_TRADITIONAL_ENCODINGS;
    public static final String[] CHINESE_SIMPLIFIED_ENCODINGS;
    public static final String KOREAN_ENCODINGS[];
    public static final String THAI_ENCODINGS[];
    public static final String POLISH_ENCODINGS[];
    public static final String CZECH_ENCODINGS[];
    public static final String GREEK_ENCODINGS[];
    public static final String LATVIAN_ENCODINGS[];
    public static final String LITHUANIAN_ENCODINGS[];
    public static final String TURKISH_ENCODINGS[];
    public static final String ESTONIAN_ENCODINGS[];
    public static final String ARABIC_ENCODINGS[];
    public static final String HEBREW_ENCODINGS[];
    public static final String HUNGARIAN_ENCODINGS[];
    public static final String HINDI_ENCODINGS[];
    public static final String TAMIL_ENCODINGS[];
    public static final String KANNADA_ENCODINGS[];
    public static final String TELUGU_ENCODINGS[];
    public static final String MALAYALAM_ENCODINGS[];
    public static final String BENGALI_ENCODINGS[];
    public static final String GUJARATI_ENCODINGS[];
    public static final String ROMANIAN_ENCODINGS[];
    public static final String SLOVAK_ENCODINGS[];
    public static final String SLOVENIAN_ENCODINGS[];
    public static final String RUSSIAN_ENCODINGS[];
    public static final String JAPANESE_ENCODINGS[];

    /**
     * Version and revision labels, held as strings.
     */
    public static final String Version = "8";
    public static final String Revision = "6.7";
    public static final String Build_Date = "";
    /**
     * The full decoded table, kept after initialization so getIndexType can index into it; the
     * encoding arrays refer to the same String objects.
     */
    private static final String[] decodedStrings;

    static {
        // Each packed block holds length-prefixed chunks; every chunk is XOR-masked
        // with the block key and a 7-entry rolling mask.
        String[] strings = new String[106];
        // Number of strings decoded so far and also the next free slot, so the blocks fill the
        // table in order, block 0 first. The table has 106 slots: more chunks would throw
        // ArrayIndexOutOfBoundsException, and fewer would leave the trailing slots null.
        int count = 0;
        // Parallel arrays: entry i of firstLengths and blockKeys belongs to packedBlocks[i], so
        // all three must keep the same length and order.
        String[] packedBlocks = {"", ""};
        // Length of each block's first chunk, which has no length character in front of it, unlike
        // every later chunk.
        int[] firstLengths = {10, 6};
        // Per-block key, combined with the position mask in the XOR below.
        int[] blockKeys = {189, 186};
        for (int block = 0; block < packedBlocks.length; block++) {
            String data = packedBlocks[block];
            // Block length, checked after each chunk to detect the end of the block.
            int bsize = data.length();
            int nextLen = firstLengths[block];
            // Starts at -1 so the pos++ at the top of the loop lands on 0 for the first chunk; for
            // later chunks the same pos++ steps over the length character read at the end of the
            // previous pass.
            int pos = -1;
            // Each pass decodes one chunk; the loop exits only through the end check after a
            // chunk.
            while (true) {
                pos++;
                // Copies the current chunk; substring throws StringIndexOutOfBoundsException if a
                // length reaches past the end of the block.
                char[] b = data.substring(pos, pos + nextLen).toCharArray();
                for (int idx = 0; idx < b.length; idx++) {
                    int mask;
                    // The mask depends only on the character's position inside its chunk and
                    // repeats every 7 characters: positions 0 and 7 both use 64, positions 1 and 8
                    // both use 36. idx restarts at 0 for each chunk.
                    switch (idx % 7) {
                        case 0:
                            mask = 64;
                            break;
                        case 1:
                            mask = 36;
                            break;
                        case 2:
                            mask = 233;
                            break;
                        case 3:
                            mask = 192;
                            break;
                        case 4:
                            mask = 90;
                            break;
                        case 5:
                            mask = 116;
                            break;
                        default:
                            mask = 200;
                            break;
                    }
                    // XOR with blockKey ^ mask; for block 0 at position 0 that is 189 ^ 64 = 253.
                    // Both values are below 256, so only the low 8 bits of each char change, and
                    // because XOR is its own inverse the same step that encodes a chunk also
                    // restores it.
                    b[idx] = (char) (b[idx] ^ (blockKeys[block] ^ mask));
                }
                // intern() returns the single shared instance for this text, so an entry equal to
                // a string literal is the same object as that literal, and two entries with equal
                // text are one instance.
                strings[count++] = new String(b).intern();
                // Moves past the chunk, leaving pos on the next chunk's length character or at or
                // beyond the block's end. Example: in block 0 the first chunk covers positions 0
                // to 9, pos becomes 10, the char at 10 gives the next length, and the next pass's
                // pos++ starts that chunk at 11.
                pos += nextLen;
                if (pos >= bsize) {
                    break;
                }
                // The length is the char's numeric value, so one prefix char can describe a chunk
                // of up to 65535 characters.
                nextLen = data.charAt(pos);
            }
        }
        // Assigned only after both blocks are decoded, so the table is complete when other code
        // can see it.
        decodedStrings = strings;

        // Each language list is built from table entries by index. Entries 22 and 38 end every
        // list except Japanese, which ends with 22 alone, so a change to either entry affects
        // nearly every language.
        CHINESE_TRADITIONAL_ENCODINGS = new String[]{strings[68], strings[69], strings[15], strings[55], strings[56],
                strings[44], strings[17], strings[40], strings[37], strings[25], strings[18], strings[85], strings[65],
                strings[22], strings[38]};
        // Shares entries 65, 22 and 38 with the traditional Chinese list.
        CHINESE_SIMPLIFIED_ENCODINGS = new String[]{strings[51], strings[12], strings[98], strings[3], strings[45],
                strings[76], strings[54], strings[86], strings[78], strings[65], strings[22], strings[38]};
        // The longest list, 26 entries, ending with the same two shared entries.
        KOREAN_ENCODINGS = new String[]{strings[50], strings[31], strings[75], strings[82], strings[57], strings[32],
                strings[41], strings[36], strings[34], strings[66], strings[80], strings[61], strings[33], strings[13],
                strings[23], strings[99], strings[11], strings[7], strings[27], strings[19], strings[67], strings[21],
                strings[49], strings[101], strings[22], strings[38]};
        THAI_ENCODINGS = new String[]{strings[104], strings[87], strings[97], strings[8], strings[22], strings[38]};
        // Polish lists entries 58, 73, 4 in that order; Czech uses the same first two with 20 in
        // third place.
        POLISH_ENCODINGS = new String[]{strings[58], strings[73], strings[4], strings[22], strings[38]};
        CZECH_ENCODINGS = new String[]{strings[58], strings[73], strings[20], strings[22], strings[38]};
        GREEK_ENCODINGS = new String[]{strings[89], strings[35], strings[95], strings[22], strings[38]};
        // Latvian and Lithuanian hold the same entries in the same order, and Estonian has entries
        // 72 and 65 in front of that same tail.
        LATVIAN_ENCODINGS = new String[]{strings[70], strings[100], strings[9], strings[22], strings[38]};
        LITHUANIAN_ENCODINGS = new String[]{strings[70], strings[100], strings[9], strings[22], strings[38]};
        TURKISH_ENCODINGS = new String[]{strings[84], strings[103], strings[93], strings[22], strings[38]};
        ESTONIAN_ENCODINGS = new String[]{strings[72], strings[65], strings[100], strings[9], strings[22], strings[38]};
        ARABIC_ENCODINGS = new String[]{strings[0], strings[90], strings[48], strings[22], strings[38]};
        HEBREW_ENCODINGS = new String[]{strings[96], strings[16], strings[62], strings[22], strings[38]};
        // Hungarian, Romanian, Slovak and Slovenian use entries 58, 4, 73, the same three as
        // Polish in a different order; order is kept as written in each list.
        HUNGARIAN_ENCODINGS = new String[]{strings[58], strings[4], strings[73], strings[22], strings[38]};
        // The Indic language lists consist only of the two shared entries 22 and 38.
        HINDI_ENCODINGS = new String[]{strings[22], strings[38]};
        TAMIL_ENCODINGS = new String[]{strings[22], strings[38]};
        KANNADA_ENCODINGS = new String[]{strings[22], strings[38]};
        TELUGU_ENCODINGS = new String[]{strings[22], strings[38]};
        MALAYALAM_ENCODINGS = new String[]{strings[22], strings[38]};
        BENGALI_ENCODINGS = new String[]{strings[22], strings[38]};
        GUJARATI_ENCODINGS = new String[]{strings[22], strings[38]};
        ROMANIAN_ENCODINGS = new String[]{strings[58], strings[4], strings[73], strings[22], strings[38]};
        SLOVAK_ENCODINGS = new String[]{strings[58], strings[4], strings[73], strings[22], strings[38]};
        SLOVENIAN_ENCODINGS = new String[]{strings[58], strings[4], strings[73], strings[22], strings[38]};
        RUSSIAN_ENCODINGS = new String[]{strings[29], strings[52], strings[77], strings[22], strings[38]};
        // 25 entries; it reaches index 105, the last slot of the table, and ends with entry 22
        // without 38 after it.
        JAPANESE_ENCODINGS = new String[]{strings[24], strings[88], strings[92], strings[74], strings[71], strings[2],
                strings[83], strings[10], strings[28], strings[30], strings[81], strings[91], strings[5], strings[102],
                strings[43], strings[94], strings[46], strings[105], strings[60], strings[39], strings[42], strings[47],
                strings[79], strings[64], strings[22]};
    }
}
