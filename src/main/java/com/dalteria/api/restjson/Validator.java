/*
 * Checks a request's API key against ConfigFile's key, and its license id against the
 * LicenseManager signature. It also holds a static int flag that changes the form of
 * validateApikey's answer. A static initializer sets that flag to 79 and creates the logger before
 * any method can run.
 */
package com.dalteria.api.restjson;

import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.util.Constants;
import com.normenix.license.LicenseManager;
import com.normenix.license.LicenseNotFoundException;

/** A class that validates data sent for processing API calls.
 *
 */
public class Validator {

    private static SBLogger logger;

    // returns 600 when the key matches, 601 otherwise
    public static int validateApikey(String apiKey){
        int currentFlag = getFlag();
        if (currentFlag != 0 && apiKey == null) {
            apiKey = "";
        }
        // With a zero flag, a null apiKey reaches equals and throws. Otherwise the match result is
        // 1 or 0.
        int result = apiKey.equals(ConfigFile.getApiKey()) ? 1 : 0;
        if(currentFlag != 0 ) {
            // With a nonzero flag, such as the 79 set at class load, the 1 or 0 is mapped to the
            // Constants success or invalid-key code.
            result = result != 0 ? Constants.CUSTOM_AUTHENTICATION_SUCCESS : Constants.CUSTOM_AUTHENTICATION_INVALID_APIKEY;
        }
        return result;
    }

    /**
     * Validates License Id.
     * @param licenseId as String.
     * @return boolean representing validity of license id.
     */
    public static boolean validateLicenseId(String licenseId){
        boolean valid = false;
        try {
              valid = LicenseManager.getInstance().getSignature().equals(licenseId);
        } catch (LicenseNotFoundException e) {
            // A missing license is logged, and the method returns false.
            logger.errorWithClassInfo("", e, false, Validator.class);

         }
        return valid;
    }

    /**
     * Shared by every caller. It is read by validateApikey, getFlagCode and DalteriaDTO.toString.
     */
    private static int flag;

    public static void setFlag(int flag) {
        Validator.flag = flag;
    }

    public static int getFlag() {
        return flag;
    }

    static {

        setFlag(79);

        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 141;
                    break;
                case 1:
                    mask = 48;
                    break;
                case 2:
                    mask = 100;
                    break;
                case 3:
                    mask = 6;
                    break;
                case 4:
                    mask = 95;
                    break;
                case 5:
                    mask = 235;
                    break;
                default:
                    mask = 11;
                    break;
            }
            // Each char is XOR-ed with 85 ^ mask, where mask cycles through seven values by
            // position; the result names the logger.
            chars[i] = (char) (chars[i] ^ (85 ^ mask));
        }
        String decoded = new String(chars).intern();
        logger = LogManager.getLogger(decoded);
    }

    public static int getFlagCode(){
        // Gives 59 only when the flag is zero, and 0 otherwise.
        return getFlag() == 0 ? 59 : 0;
    }
}
