/*
 * Drives the demo MIDlet's SMS purchase flow in MicroEmulator's headless device. startDemo
 * launches the MIDlet once and waits for its form. Each test sets whether the emulated SMS
 * connection delivers, buys through the form's command, and then steps through the screens with
 * soft-key presses. A screen's text is read by painting it into ScreenText, and the final form's
 * first StringItem is read as the result. Both tests share the static display and the Connection
 * state, so each one sets Connection.deliver itself.
 */
package com.jalsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.TextMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.cldc.sms.Connection;
import org.microemu.device.ui.CommandUI;

/**
 * Runs xDemoMidlet in MicroEmulator's headless device (its own class loader, as on a phone) and
 * drives a purchase with the soft keys, reading back the text the payment screen draws.
 */
public class SmsPaymentFlowTest {

    /**
     * Key codes sent to the display as the left and right soft keys.
     */
    static final int LEFT = -6;
    static final int RIGHT = -7;

    static DisplayAccess display;

    @BeforeClass
    public static void startDemo() throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Starts the demo only when it is not already the current MIDlet, so a second run in the
        // same JVM reuses it.
        if (midlet == null || !midlet.getClass().getName().equals("com.jalsafen.xDemoMidlet")) {
            Headless.main(new String[] {"--resizableDevice", "240", "320", "com.jalsafen.xDemoMidlet"});
        }
        display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        // Polls up to 50 times at 100 ms, about 5 s, for the demo form. A timeout raises no error
        // here; it surfaces later in buy.
        for (int i = 0; i < 50 && !(display.getCurrent() instanceof Form); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void everySendIsRefusedSoThePurchaseEndsUnpaid() throws Exception {
        // With every send refused, the first SMS fails and the flow goes back to the item
        // description. Leaving with the right key then shows the unpaid notice and ends with the
        // failure result.
        Connection.deliver = false;
        buy();
        waitForScreen("道具说明");
        waitForScreen("业务信息");
        waitForScreen("购买棒棒糖，资费2元");
        press(LEFT, "发送第1条短信失败");
        press(LEFT, "道具说明");
        press(RIGHT, "您还未完成付费");
        display.keyPressed(RIGHT);
        waitForResult("计费失败，请退出");
    }

    @Test
    public void deliveredSmsPayAndAHalfPaidOrderResumes() throws Exception {
        Connection.deliver = true;
        // Clearing the sent list lets the final count of 2 cover only this test's messages.
        Connection.sent.removeAllElements();
        buy();
        press(LEFT, "正在发送第1条短信");
        waitForScreen("免费短信已发送");
        press(RIGHT, "您还未完成付费");
        display.keyPressed(RIGHT);
        waitForResult("计费失败，请退出");

        // Reopened the same day: the free SMS is not sent again.
        buy();
        // The resumed order opens straight on the free-SMS-sent screen. One refused paid send and
        // then one delivered send complete the payment.
        waitForScreen("免费短信已发送");
        Connection.deliver = false;
        press(LEFT, "发送第2条短信失败");
        Connection.deliver = true;
        press(LEFT, "您已经发送了1条短信，还需发送1条短信");
        press(LEFT, "恭喜您获得棒棒糖");
        waitForScreen("返回游戏");
        display.keyPressed(RIGHT);
        waitForResult("计费成功，进入游戏");

        assertEquals(2, Connection.sent.size());
        TextMessage free = (TextMessage) Connection.sent.elementAt(0);
        TextMessage paid = (TextMessage) Connection.sent.elementAt(1);
        assertEquals("sms://00000001", free.getAddress());
        assertEquals("sms://00000002", paid.getAddress());
        assertEquals("P02001_src01_CH01", free.getPayloadText());
        assertEquals("P02001_src01_CH01", paid.getPayloadText());
    }

    /** Picks 购买道具 on the demo form. */
    static void buy() {
        Displayable form = display.getCurrent();
        Vector commands = display.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            // Matches by label, so every command carrying this label is triggered.
            if (c.getLabel().equals("购买道具")) {
                display.commandAction(c, form);
            }
        }
    }

    static void press(int key, String expected) throws Exception {
        display.keyPressed(key);
        waitForScreen(expected);
    }

    static void waitForScreen(String expected) throws Exception {
        String text = "";
        // Repaints into a fresh ScreenText every 100 ms, for up to 10 s, until the text contains
        // expected. A failing assert reports the last captured text.
        for (int i = 0; i < 100 && text.indexOf(expected) == -1; i++) {
            Thread.sleep(100);
            ScreenText g = new ScreenText();
            display.paint(g);
            text = g.text.toString();
        }
        assertTrue("screen shows " + expected + ": " + text, text.indexOf(expected) != -1);
    }

    static void waitForResult(String expected) throws Exception {
        String text = null;
        // Only a Form counts as the result screen. If none appears within 5 s, text stays null and
        // the assert fails.
        for (int i = 0; i < 50 && !expected.equals(text); i++) {
            Thread.sleep(100);
            if (display.getCurrent() instanceof Form) {
                text = ((StringItem) ((Form) display.getCurrent()).get(0)).getText();
            }
        }
        assertEquals(expected, text);
    }

    /** Keeps the strings a paint draws, in drawing order. */
    static class ScreenText extends Graphics {
        /**
         * Drawn strings are joined without separators, so an expected string can match across two
         * adjacent drawn strings.
         */
        StringBuffer text = new StringBuffer();
        int color;

        public Font getFont() { return Font.getDefaultFont(); }
        public int getColor() { return color; }
        public void setColor(int color) { this.color = color; }
        /**
         * Clipping, filling and translation are ignored, and the translate offsets stay zero.
         */
        public void setClip(int x, int y, int w, int h) { }
        public void fillRect(int x, int y, int w, int h) { }
        public void drawRect(int x, int y, int w, int h) { }
        public void translate(int x, int y) { }
        public int getTranslateX() { return 0; }
        public int getTranslateY() { return 0; }
        public void drawString(String s, int x, int y, int anchor) { text.append(s); }
    }
}
