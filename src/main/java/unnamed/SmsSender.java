package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a text SMS via the wireless messaging API. Singleton.
 */
public final class SmsSender {
    private String content = "";
    private String number = "";


    private static SmsSender instance = null;

    private SmsSender() {
    }


    /**
     * Returns the result of send(); the instance is created on the first call and reused
     * afterwards.
     */
    public static boolean sendSms(String number, String content) {

        if (instance == null) {
            instance = new SmsSender();
        }

        instance.content = content;
        instance.number = number;

        return instance.send();
    }

    /**
     * @return true if the text message was sent successfully
     */
    private boolean send() {

        String url = "sms://" + number;

        MessageConnection conn = null;
        try {

            conn = (MessageConnection) Connector.open(url);

            TextMessage msg = (TextMessage) conn.newMessage(
                    MessageConnection.TEXT_MESSAGE);

            msg.setAddress(url);
            msg.setPayloadText(content);

            conn.send(msg);

            conn.close();

        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        } finally {

            // The finally block closes any connection that was opened, whether or not sending
            // failed.
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

}
