/*
 * SMS network stand-in. It is not part of the game and not a billing service.
 *
 * MicroEmulator's Connector opens "sms://..." by loading org.microemu.cldc.sms.Connection and
 * calling openConnection on a new instance; the class of that name in microemu-jsr-120 returns
 * null from open, so no message can even be made. This class takes its place (it is compiled into
 * the application's classes, which come before the jar on the class path). It opens, makes text
 * messages with address and payload, and refuses every send with an IOException: no SMS ever
 * leaves, so every purchase ends unpaid.
 *
 * Only test code sets deliver; sends then succeed and each message is kept in sent.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    /** Set by tests only: sends are delivered instead of refused. */
    public static boolean deliver = false;

    /** The messages delivered while deliver was set, oldest first. */
    public static Vector sent = new Vector();

    private String url;
    private boolean closed;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        Connection conn = new Connection();
        conn.url = name;
        return conn;
    }

    public Message newMessage(String type) {
        return newMessage(type, url);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        Text msg = new Text();
        msg.address = address;
        return msg;
    }

    public int numberOfSegments(Message msg) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("no incoming SMS");
    }

    public void send(Message msg) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (!deliver) {
            throw new IOException("SMS sending is not available: " + msg.getAddress());
        }
        ((Text) msg).timestamp = new Date();
        sent.addElement(msg);
    }

    public void setMessageListener(MessageListener listener) throws IOException {
    }

    public void close() throws IOException {
        closed = true;
    }

    /** A text message: address, payload, and the time it was sent. */
    static class Text implements TextMessage {
        String address;
        String payload;
        Date timestamp;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String text) {
            payload = text;
        }
    }
}
