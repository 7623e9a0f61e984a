package com.dalteria.email;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.reindex.DeleteByQueryAction;
import org.elasticsearch.index.reindex.DeleteByQueryRequestBuilder;

public class Emailer extends Thread{
    public String percolatorname="";
    private String username="";
    private String password;
    private static int state;
    public String to;
    private String from;
    public String subject;
    public String body;
    public Properties props;
    private SBLogger logger;
    private static final String[] strings;

    public Emailer(){
        username = password = to = from = subject = body = "";
        logger = LogManager.getLogger(strings[8]);
        try {
            String str;
            synchronized (body) {
                str = FileUtils.readFileToString(new File(CollectionManager.getRealBasePath() + File.separator + Emailer.strings[13] + File.separator + Emailer.strings[1]));
            }
            JsonObject data = (JsonObject) new JsonParser().parse(str);
            username = data.get(strings[12]).getAsString();
            password = data.get(strings[6]).getAsString();
            from = data.get(strings[11]).getAsString();
            Properties prop = new Properties();
            prop.put(strings[0], data.get(strings[0]).getAsString());
            prop.put(strings[4], data.get(strings[4]).getAsString());
            prop.put(strings[5], data.get(strings[5]).getAsString());
            prop.put(strings[2], data.get(strings[2]).getAsString());
            props = prop;
        } catch (IOException e) {
            logger.errorWithClassInfo("", e, false, Emailer.class);
        }



                }
        public boolean send() {
        try{
        Session session = Session.getInstance(props,new EmailAuthenticator(this));

        Message message = new MimeMessage(session);
        message.setFrom(new InternetAddress(from));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
        message.setSubject(subject);
        message.setContent(body,strings[14]);
        message.setHeader(strings[9], Emailer.strings[7]);
        message.setSentDate(new Date());
        Transport.send(message);
        return true;
        }catch(Exception e){
        logger.errorWithClassInfo("",e,false,Emailer.class);
        return false;
        }
        }


@Override
public void run(){
        boolean sent=send();
        if(sent==true){
        deletePercolatorDocs();
        }

        }
private void deletePercolatorDocs() {
        Client client = CollectionManager.getInstance().getClient();
        TermQueryBuilder percolatorquery = QueryBuilders.termQuery(strings[3], this.percolatorname);
        DeleteByQueryRequestBuilder deleteRequest =
        DeleteByQueryAction.INSTANCE.newRequestBuilder(client).source(Emailer.strings[10]);
        deleteRequest.filter(percolatorquery).execute().actionGet();
        }
        public static void setState(final int state) {
        Emailer.state = state;
        }
public static int getEmailerState() {
        return Emailer.state;
        }
        static String getUsername(Emailer em){
        return em.username;
        }
        static String getPassword(Emailer em){
        return em.password;
        }
public static int computeFlag() {
                if (getEmailerState() == 0) {
                    return 66;
                }
        return 0;
    }
    static
    {
        // decodes the packed string table
        String[] decoded = new String[15];
        int i = 0;
        setState(8);
        String str = "";
        int n = ""
                .length();
        char length = '\u000e';
        int p = -1;
        outer:
        while (true) {
            int n4 = 49;
            p++;
            String segment = str.substring(p, p + length);
            int n3 = -1;
            while (true) {
                char[] array = segment.toCharArray();
                for (int j = 0; j < array.length; ++j) {
                    final char c = array[j];
                    int n5;
                    switch (j % 7) {
                        case 0: {
                            n5 = 16;
                            break;
                        }
                        case 1: {
                            n5 = 1;
                            break;
                        }
                        case 2: {
                            n5 = 10;
                            break;
                        }
                        case 3: {
                            n5 = 34;
                            break;
                        }
                        case 4: {
                            n5 = 137;
                            break;
                        }
                        case 5: {
                            n5 = 21;
                            break;
                        }
                        default: {
                            n5 = 216;
                            break;
                        }
                    }
                    array[j] = (char)(c ^ (n4 ^ n5));
                }
                String s = new String(array).intern();
                switch (n3) {
                    case 0: {
                        decoded[i++] = s;
                        if ((p += length) < n) {
                            length = str.charAt(p);
                            break;
                        }
                        strings = decoded;
                        break outer;
                    }
                    default: {
                        decoded[i++] = s;
                        if ((p += length) < n) {
                            length = str.charAt(p);
                            continue outer;
                        }
                        str = "";
                        n = "".length();
                        length = '\u0007';
                        p = -1;
                        break;
                    }
                }
                n4 = 66;
                p++;
                segment = str.substring(p, p + length);
                n3 = 0;
            }
        }
    }
}
