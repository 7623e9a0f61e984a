/*
 * Declares what a document-format parser provides: body text, title, keywords, description,
 * author, subject, categories, a metadata map, and canonical and robots meta tags. It also takes a
 * Properties configuration hook and a close method.
 */
package com.dalteria.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public interface DocumentParser {

    public abstract String parseContent() throws IOException;

    public abstract String parseTitle() throws IOException;

    public abstract String parseKeywords() throws IOException;

    public abstract String parseCanonicalTags();

    public abstract ArrayList<String> parseRobotMetaTags();

    public abstract String parseDescription() throws IOException;

    public abstract ArrayList parseCategory() throws IOException;

    public abstract HashMap parseMetaData() throws IOException;

    public abstract void setProperty(Properties prop);

    public abstract void close();

    public abstract String parseAuthor() throws IOException;

    public abstract String parseSubject() throws IOException;

}
