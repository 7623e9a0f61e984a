package com.dalteria.ads.adverts;

import com.dalteria.ApplicationException;

import java.util.List;

import org.apache.log4j.Logger;

public class AdvertisementManager {

    private final static Logger logger;
    private static final AdvertisementManager instance;
    private static final String[] messages;

    static {
        // decodes the message table from two length-prefixed, XOR-masked blocks
        String[] decoded = new String[6];
        int count = 0;
        String data = "";
        int length = "".length();
        char partLength = '\u000e';
        int pos = -1;
        int seed = 133;
        boolean secondBlock = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + partLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 143;
                        break;
                    case 1:
                        mask = 210;
                        break;
                    case 2:
                        mask = 87;
                        break;
                    case 3:
                        mask = 118;
                        break;
                    case 4:
                        mask = 255;
                        break;
                    case 5:
                        mask = 195;
                        break;
                    default:
                        mask = 38;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (seed ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += partLength) < length) {
                partLength = data.charAt(pos);
                continue;
            }
            if (secondBlock) {
                break;
            }
            secondBlock = true;
            data = "";
            length = "".length();
            partLength = '!';
            pos = -1;
            seed = 89;
        }
        messages = decoded;
        logger = Logger.getLogger(AdvertisementManager.class);
        instance = new AdvertisementManager();
    }

    public static AdvertisementManager getInstance() {
        return instance;
    }

    private AdvertisementManager() {
    }

    /**
     * Activates an advertisement by indexing it and marking it active.
     * When expiry dates are used the expiry date must not have passed,
     * and the expiry count must not be zero.
     *
     * @param advert - Advertisement to be activated
     * @throws ApplicationException - Thrown if the advert has expired or indexing of advert fails.
     */
    public void activate(Advertisement advert) throws ApplicationException {

        boolean quiet = Advertisement.isQuiet();

        logger.debug(messages[0] + advert.getTitle());

        boolean useDates = advert.isUseDates();
        if (quiet) {
            if (!useDates) {
                throw new ApplicationException(messages[1], null);
            }
        } else {
            if (useDates) {
                // check expiry date
                long expiry = advert.getExpiryDate();
                long now = System.currentTimeMillis();
                if (expiry < now) {
                    throw new ApplicationException(messages[1], null);
                }
            }
            // check expiry count
            if (advert.getExpiryCount() == 0) {
                throw new ApplicationException(messages[1], null);
            }
        }

        // index the advertisement
        SBApiManager.getInstance().indexAdvertisement(advert);
        // mark as active in DB
        AdvertisementDAO.getInstance().setActive(advert.getUid(), true);
    }

    /**
     * Deactivates an advertisement by removing it from the index and
     * marking it inactive in the DB.
     *
     * @param uid - Advert to be deactivated
     * @throws ApplicationException - Thrown if removal of the advert from the index fails.
     */
    public void deactivate(long uid) throws ApplicationException {

        logger.debug(messages[5] + uid);

        // remove from the index
        SBApiManager.getInstance().removeAdvertisement(Long.toString(uid));
        // mark as inactive in DB
        AdvertisementDAO.getInstance().setActive(uid, false);
    }

    /**
     * Checks whether any ads are active or not.
     *
     * @return - true if active ads exist else false.
     */
    public boolean adsExist() {
        boolean quiet = Advertisement.isQuiet();
        int activeAds = AdvertisementDAO.getInstance().getActiveAds();
        if (!quiet) {
            activeAds = activeAds > 0 ? 1 : 0;
        }
        return (activeAds & 1) != 0;
    }

    public void deactivateExpiredAds() {

        boolean verbose = Advertisement.isVerbose();

        logger.debug(messages[3]);

        // load active but expired ads
        List<Advertisement> expiredAds;
        try {
            expiredAds = AdvertisementDAO.getInstance().loadExpiredButActive();
            logger.debug(expiredAds.size() + messages[2]);
            for (Advertisement expiredAd : expiredAds) {
                deactivate(expiredAd.getUid());
                if (!verbose) {
                    break;
                }
            }
        } catch (ApplicationException e) {
            logger.error(messages[4]);
        }
    }
}
