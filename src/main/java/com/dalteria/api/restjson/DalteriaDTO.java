/*
 * Carries the license id, API key and one nested DocumentDTO that Jackson binds from a restjson
 * POST body. Unknown JSON properties are ignored on read, and null fields are left out on write. A
 * static initializer builds a table of string pieces once, at class load. toString then
 * interleaves those pieces with the license id, the API key and the document's collection name and
 * uid. toString also reads Validator's flag and, when it is zero, flips the SBLogger flag, so
 * calling it changes shared static state.
 */
package com.dalteria.api.restjson;

import com.dalteria.index.SBLogger;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * This class defines the DTO of document data sent as the POST body in restjson domain API calls, used for serialization/deserialization
 *
 **/
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class DalteriaDTO
{
    /**
     * licenseid : <license id>,
     * apikey : <api key>,
     * document : {},
     */
    private String licenseId;
    private String apiKey;
    private DocumentDTO document;
    /**
     * Filled once by the static block below; toString reads slots 0 through 8, so the table must
     * end up with all nine entries in place.
     */
    private static final String[] TO_STRING_PARTS;

    // decodes the packed string table used by toString()
    static {
        String[] parts = new String[9];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 2;
        int key = 178;
        boolean lastBlock = false;
        int pos = -1;
        // Each pass takes one chunk, turns it back into text, stores it in the next slot and works
        // out where the following chunk starts.
        while (true) {
            pos++;
            // pos is pre-incremented to step over the length char that precedes each chunk. For
            // example, a first chunk of length 2 is read from index 0 to 2, the char at index 2
            // gives the next length, and the next chunk starts at index 3.
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                // The mask cycles through seven fixed values by the char's position within the
                // current chunk; i restarts at zero for every chunk.
                switch (i % 7) {
                    case 0:
                        mask = 49;
                        break;
                    case 1:
                        mask = 152;
                        break;
                    case 2:
                        mask = 225;
                        break;
                    case 3:
                        mask = 124;
                        break;
                    case 4:
                        mask = 238;
                        break;
                    case 5:
                        mask = 162;
                        break;
                    default:
                        mask = 108;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            // Interned so that equal pieces share one String instance.
            parts[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < packedLength) {
                // A char is read as its numeric code, which becomes the length of the next chunk.
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // continue with the second packed block
            packed = "";
            packedLength = packed.length();
            // The second block restarts from a pre-incremented pos of -1 with its own key and
            // first chunk length; lastBlock makes the loop stop once this block is used up.
            chunkLength = 14;
            pos = -1;
            key = 53;
            lastBlock = true;
        }
        TO_STRING_PARTS = parts;
    }

    public String getLicenseid () {
        return licenseId;
    }

    public void setLicenseid (String licenseId) {
        this.licenseId = licenseId;
    }

    public String getApikey () {
        return apiKey;
    }

    public void setApikey (String apiKey) {
        this.apiKey = apiKey;
    }

    public DocumentDTO getDocument () {
        return document;
    }

    public void setDocument (DocumentDTO document) {
        this.document = document;
    }

    @Override
    public String toString () {
        // The flag is read before the string is built. With a zero flag, each call flips the
        // SBLogger flag, so two such calls leave it as it was.
        int flag = Validator.getFlag();
        StringBuilder builder = new StringBuilder();
        String[] parts = DalteriaDTO.TO_STRING_PARTS;
        // When document is null, both the collection name and the uid come out as the text "null",
        // because StringBuilder appends a null String that way.
        String s = builder.append(parts[1]).append(parts[5]).append(licenseId).append(parts[2]).append(apiKey).append(parts[7]).append(parts[4])
                .append(parts[3]).append(document == null ? null : document.getColname()).append(parts[4]).append(parts[6]).append(document == null ? null : document.getUid()).append(parts[8])
                .append(parts[0]).toString();
        if (flag == 0) {
            SBLogger.setFlag(!SBLogger.getFlag());
        }
        return s;
    }
}
