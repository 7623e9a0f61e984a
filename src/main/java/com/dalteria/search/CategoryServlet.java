package com.dalteria.search;

import com.dalteria.admin.view.CollectionView;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import org.dom4j.Document;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class CategoryServlet
extends HttpServlet {
    private static final String[] STRINGS;
    private static char[] hexDigits;
    private SBLogger log = LogManager.getLogger(STRINGS[9]);
    private CategoryTransformerCache sCache = null;

    @Override
    public void init() throws ServletException {
        this.sCache = new CategoryTransformerCache(this);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        this.doGetOrPost(request, response);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        this.doGetOrPost(request, response);
    }

    public void doGetOrPost(HttpServletRequest request, HttpServletResponse response) {
        this.serveCategories(request, response);
    }

    private void serveCategories(HttpServletRequest request, HttpServletResponse response) {
        try {
            try {
                request.setCharacterEncoding(STRINGS[6]);
                response.setCharacterEncoding(STRINGS[6]);
            }
            catch (UnsupportedEncodingException e) {
                this.log.errorWithClassInfo("", e, false, CategoryServlet.class);
            }
            CollectionManager collectionManager = CollectionManager.getInstance();
            ArrayList<Integer> collectionIds = new ArrayList<Integer>();
            String[] names = request.getParameterValues(STRINGS[7]);
            if (names != null) {
                for (int i = 0; i < names.length; ++i) {
                    String name = names[i];
                    if (name == null) continue;
                    name = names[i].trim();
                    if (name.equals("")) continue;
                    int collectionId = collectionManager.getCollectionID(names[i]);
                    if (collectionId != 0) {
                        collectionIds.add(new Integer(collectionId));
                    }
                }
            }
            String[] ids = request.getParameterValues(STRINGS[8]);
            if (ids != null) {
                for (int i = 0; i < ids.length; ++i) {
                    String id = ids[i];
                    if (id == null) continue;
                    id = ids[i].trim();
                    if (id.equals("")) continue;
                    int collectionId = Integer.parseInt(ids[i]);
                    collectionIds.add(new Integer(collectionId));
                }
            }
            // no collection requested: use all of them
            if (collectionIds.isEmpty()) {
                ArrayList<CollectionView> collections = collectionManager.getCollections();
                for (int i = 0; i < collections.size(); ++i) {
                    CollectionView collectionView = collections.get(i);
                    collectionIds.add(new Integer(collectionView.getCollectionID()));
                }
            }
            Document document = collectionManager.getCategories(collectionIds);
            String style = request.getParameter(STRINGS[1]);
            style = style == null ? STRINGS[0] : style.trim();
            if (!style.trim().endsWith(STRINGS[5]) || !hasNoParentSegment(style)) {
                style = STRINGS[0];
            }
            if (style.equals(STRINGS[4])) {
                try {
                    XMLWriter xmlWriter = new XMLWriter(response.getOutputStream());
                    OutputFormat outputFormat = OutputFormat.createPrettyPrint();
                    outputFormat.setEncoding(STRINGS[6]);
                    xmlWriter.write(document);
                    xmlWriter.flush();
                    xmlWriter.close();
                }
                catch (IOException e) {
                    this.log.errorWithClassInfo("", e, false, CategoryServlet.class);
                }
                return;
            }
            this.writeTransformed(STRINGS[2] + style, response, document);
        }
        catch (Exception exception) {
            this.log.errorWithClassInfo("", exception, false, CategoryServlet.class);
        }
    }

    private static boolean hasNoParentSegment(String name) {
        for (String segment : name.split("[/\\\\]")) {
            if (segment.trim().equals("..")) {
                return false;
            }
        }
        return true;
    }

    private void writeTransformed(String stylesheet, HttpServletResponse response, Document document) {
        try {
            Transformer transformer = this.sCache.newTransformer(stylesheet, this.getServletContext());
            response.setContentType(STRINGS[3]);
            PrintWriter printWriter = response.getWriter();
            transformer.transform(new DocumentSource(document), new StreamResult(printWriter));
        }
        catch (TransformerConfigurationException transformerConfigurationException) {
            this.log.errorWithClassInfo("", transformerConfigurationException, false, CategoryServlet.class);
        }
        catch (TransformerException transformerException) {
            this.log.errorWithClassInfo("", transformerException, false, CategoryServlet.class);
        }
        catch (IOException iOException) {
            this.log.errorWithClassInfo("", iOException, false, CategoryServlet.class);
        }
    }

    // decodes the packed string table
    static {
        String[] decoded = new String[10];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\f';
        int offset = -1;
        outer: while (true) {
            int seed = 137;
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int phase = -1;
            while (true) {
                int currentPhase = phase;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int currentSeed = seed;
                int pos = 0;
                while (true) {
                    if (charCount <= pos) {
                        String value = new String(chars).intern();
                        switch (currentPhase) {
                            case 0:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    break;
                                }
                                STRINGS = decoded;
                                hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
                                        'e', 'f'};
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = "".length();
                                chunkLength = '\u0003';
                                offset = -1;
                                break;
                        }
                        seed = 44;
                        offset++;
                        chunk = packed.substring(offset, offset + chunkLength);
                        phase = 0;
                        break;
                    }
                    char current = chars[pos];
                    int mask;
                    switch (pos % 7) {
                        case 0:
                            mask = 22;
                            break;
                        case 1:
                            mask = 137;
                            break;
                        case 2:
                            mask = 215;
                            break;
                        case 3:
                            mask = 199;
                            break;
                        case 4:
                            mask = 20;
                            break;
                        case 5:
                            mask = 162;
                            break;
                        default:
                            mask = 79;
                            break;
                    }
                    chars[pos] = (char) (current ^ (currentSeed ^ mask));
                    pos++;
                }
            }
        }
    }
}
