/*
 * Stand-in for the SOAP client's HTTP transport (org.a.b.a_2), which no registry serves. It posts the
 * envelope's body as a SOAP 1.1 envelope with the SOAPAction header and puts the reply's body element,
 * with its child elements as properties, into the envelope's a. A SOAP fault or HTTP error throws.
 */
package org.a.b;

import org.a.a.h;
import org.a.a.j;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class a_2 {

    private final String url;

    public a_2(String url) {
        this.url = url;
    }

    public void a(String soapAction, j envelope) throws IOException, XmlPullParserException {
        byte[] body = write(envelope).getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + code);
            }
            h reply = read(in);
            if (code >= 400 || "Fault".equals(reply.name)) {
                throw new IOException("HTTP " + code + " " + reply.name + " " + reply.values);
            }
            envelope.a = reply;
        } finally {
            conn.disconnect();
        }
    }

    private static String write(j envelope) {
        h body = (h) envelope.b;
        String prefix = envelope.p ? "" : "n0:";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>")
                .append('<').append(prefix).append(body.name)
                .append(envelope.p ? " xmlns=\"" : " xmlns:n0=\"").append(escape(body.namespace)).append("\">");
        for (int i = 0; i < body.names.size(); i++) {
            Object value = body.values.get(i);
            xml.append('<').append(body.names.get(i)).append('>')
                    .append(value == null ? "" : escape(value.toString()))
                    .append("</").append(body.names.get(i)).append('>');
        }
        return xml.append("</").append(prefix).append(body.name).append("></soap:Body></soap:Envelope>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The first element in Body, with the text of each of its child elements as a property. */
    private static h read(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(in, null);
        int bodyDepth = 0;
        h reply = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                if (bodyDepth == 0) {
                    if ("Body".equals(parser.getName())) {
                        bodyDepth = parser.getDepth();
                    }
                } else if (reply == null && parser.getDepth() == bodyDepth + 1) {
                    reply = new h(parser.getNamespace(), parser.getName());
                } else if (reply != null && parser.getDepth() == bodyDepth + 2) {
                    reply.b(parser.getName(), parser.nextText());
                }
            } else if (event == XmlPullParser.END_TAG && reply != null && parser.getDepth() == bodyDepth + 1) {
                return reply;
            }
        }
        throw new IOException("no SOAP body in reply");
    }
}
