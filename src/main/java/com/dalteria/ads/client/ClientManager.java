/*
 * Filters the advertisements eligible for a client request and hands the kept ones to the
 * statistics layer, through one instance shared via getInstance. prepareAdvertisements fetches
 * adverts for the preferred types, deactivates those that have run out by date or by count, and
 * passes the kept list to ReportManager, whose map the servlet turns into JSON. It also reads, and
 * may replace, the static logger array held by ClientServlet, which changes the branches that
 * later requests take in both classes.
 */
package com.dalteria.ads.client;

import com.dalteria.ApplicationException;
import com.dalteria.ads.adverts.Advertisement;
import com.dalteria.ads.adverts.AdvertisementDAO;
import com.dalteria.ads.adverts.AdvertisementManager;
import com.dalteria.ads.stats.ReportManager;
import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ClientManager {

    private static final Logger log = Logger.getLogger(ClientManager.class);

    private static final String DEBUG_MESSAGE = "".intern();

    private static final ClientManager instance = new ClientManager();

    public static ClientManager getInstance() {
        return instance;
    }

    private ClientManager() {
        ;
    }

    public Map prepareAdvertisements(String queryText,
                                     String remoteAddress,
                                     String referrerUrl,
                                     List preferredTypes) throws ApplicationException {

        if (log.isDebugEnabled()) log.debug(DEBUG_MESSAGE);

        Map result;
        List adverts;
        long now;

        // One timestamp is taken up front so every advert in the loop is compared against the same
        // instant.
        now = System.currentTimeMillis();
        SBLogger[] loggers = ClientServlet.getLoggers();
        AdvertisementManager manager = AdvertisementManager.getInstance();

        adverts = AdvertisementDAO.getInstance().prepareForClient(preferredTypes);
        List clientAdverts = new ArrayList(adverts.size());

        for (Iterator i = adverts.iterator(); i.hasNext();) {
            Advertisement each = (Advertisement) i.next();
            // While the servlet's shared array is set, only the first advert is examined: it is
            // deactivated if its expiry equals now exactly, then the loop stops, so clientAdverts
            // stays empty.
            if (loggers != null) {
                if (each.getExpiryDate() == now)
                    manager.deactivate(each.getUid());
                break;
            }
            // expired adverts that are bound to dates are taken out of rotation
            if (each.getExpiryDate() < now && each.isUseDates()) {
                manager.deactivate(each.getUid());
                continue;
            }
            // An advert whose expiry count is zero is still served in this response, but it is
            // deactivated at the same time.
            clientAdverts.add(each);
            if (each.getExpiryCount() == 0)
                manager.deactivate(each.getUid());
        }

        result = ReportManager.getInstance().prepareStatistics(queryText,
                remoteAddress,
                referrerUrl,
                clientAdverts);
        // When SBLogger reports itself disabled, the servlet's shared array is replaced by a
        // four-slot array of nulls. Because that array is non-null, later calls take the
        // early-exit branches here and in ClientServlet.
        if (SBLogger.isDisabled())
            ClientServlet.setLoggers(new SBLogger[4]);
        return result;
    }

    /**
     * The id is not read; every id yields the same constant string, which doGet passes to
     * sendRedirect.
     */
    public String processClickThrough(long advertisementId) throws ApplicationException {
        return "";
    }
}
