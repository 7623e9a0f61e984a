package com.dalteria.scanner.akka.actor.http;

import akka.actor.UntypedActor;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.http.PageAuthentication;
import com.dalteria.scanner.akka.business.http.PageParserRetriever;
import com.dalteria.scanner.akka.to.http.BotExclusion;
import com.dalteria.scanner.akka.to.http.Spider;
import com.dalteria.scanner.akka.to.http.URLToIndex;

/***
 * Page Actor
 *
 */
public class ScannerPageActor extends UntypedActor {
    private static final String[] strings;

    private SBLogger logger = LogManager.getLogger(ScannerPageActor.strings[1]);

    PageParserRetriever parserRetriever;
    PageAuthentication pageAuthentication;

    public ScannerPageActor(PageParserRetriever parserRetriever, PageAuthentication pageAuthentication) {
        this.parserRetriever = parserRetriever;
        this.pageAuthentication = pageAuthentication;
    }

    @Override
    public void onReceive(Object message) throws Exception {
        int flag = MasterActor.getFlag();
        if (flag != 0 || message instanceof URLToIndex) {
            URLToIndex urlToIndex = (URLToIndex) message;
            BotExclusion botExclusion = parserRetriever.loadBotExclusion(urlToIndex.getCleanURL(), urlToIndex.getClient());
            botExclusion.setUrlToIndex(urlToIndex);

            Spider spider = parserRetriever.getURLsToSpider(botExclusion);

            getSender().tell(spider, getSelf());
            logger.info(ScannerPageActor.strings[0]);
            if (flag == 0) {
                return;
            }
        }
        unhandled(message);
    }

    // Decodes the string table: each chunk is prefixed by its length and XOR-masked.
    static {
        String[] decoded = new String[2];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u000f';
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0: {
                        mask = 245;
                        break;
                    }
                    case 1: {
                        mask = 141;
                        break;
                    }
                    case 2: {
                        mask = 139;
                        break;
                    }
                    case 3: {
                        mask = 179;
                        break;
                    }
                    case 4: {
                        mask = 8;
                        break;
                    }
                    case 5: {
                        mask = 7;
                        break;
                    }
                    default: {
                        mask = 69;
                    }
                }
                chars[i] = (char) (chars[i] ^ (177 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            break;
        }
        strings = decoded;
    }
}
