/*
 * Shows a full-screen MIDP screen for a product paid by SMS. The constructor loads or creates an
 * SmsFeeInfo, splits its charge tip into info and status text, and starts a thread that repaints
 * every 150 ms. paint draws one of two views: a scrollable two-panel text page with two soft-key
 * labels, or, while sending is true, a wavy multicolored caption with a sliding bar. Key and
 * pointer handlers act on the current button label strings, which serve as the screen's state. The
 * left action switches to sending and marks the SmsSenderThread pending; the right action reports
 * order.state against amount to the PaymentCallback.
 */
package com.jalsafen;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.SmsFeeInfo;
import unnamed.GameProgress;
import unnamed.ColorPalette;
import unnamed.SmsBilling;
import unnamed.SmsSenderThread;
import unnamed.TextUtil;

/**
 * 短信支付界面 Canvas
 * 负责短信订单的发送状态展示与交互
 */
public final class SmsPaymentCanvas
        extends Canvas
        implements Runnable {

    // 回调接口
    private PaymentCallback paymentCallback = null;

    /**
     * Starting values only; the constructor and every pass of run overwrite them with getWidth and
     * getHeight.
     */
    private int screenWidth = 240;
    private int screenHeight = 320;

    /**
     * Built with this canvas in the constructor; onPrimaryAction sets its pending flag.
     */
    private SmsSenderThread overlay=null;

    // 发送进度动画
    private boolean sending = false;
    /** The thread that runs the repaint loop; the loop ends once this no longer names it. */
    private volatile Thread repaintThread;
    private String progressText;

    /**
     * Index of the caption character drawn lowest; run advances it once per frame and wraps it to
     * 0 past the last character.
     */
    private int waveOffset = 3;
    /**
     * One baseline per progressText character from computeCharYs; paint indexes it by character
     * position, so run rebuilds it each frame together with progressText.
     */
    private int[] charYs;
    private Random random = new Random();
    private int fontHeight = 16;
    /**
     * The bar's x position inside the 6-pixel track drawn at mid-screen; run moves it and wraps
     * it.
     */
    private int barX;
    private int barWidth;

    private String leftButtonText = "下一步";
    private String rightButtonText = "返回";
    private String titleText = "道具说明";
    private String infoTitle = "业务信息";
    private String bodyText = null;
    private String secondaryText = null;

    /**
     * Cached wrapped lines for bodyText and secondaryText; the setters reset them to null so paint
     * rewraps new text on the next frame.
     */
    private Vector bodyLines = null;
    private Vector secondaryLines = null;

    private SmsFeeInfo order;
    /**
     * Set once in sendSms, so the status text of a sent order is shown a single time; later calls
     * show the progress count instead.
     */
    private boolean smsRequested = false;

    private boolean hasSecondary = true;
    /**
     * Recomputed at the start of every paint; the key and drag handlers read the values left by
     * the last frame.
     */
    private boolean canScroll = false;
    private boolean canScrollDown = false;
    private boolean canScrollUp = false;

    private int rightMargin = 6;
    private int sidePadding = 5;

    // 业务参数
    private String productId = null;
    private int amount = 0;
    private String productName = null;
    private String productDesc = null;

    private String infoText;
    private String statusText;
    private int smsIndex;
    /**
     * Vertical shift of all scrolled content, 0 at the top; paint clamps it between
     * availableHeight - contentHeight and 0.
     */
    private int scrollOffset = 0;

    /**
     * Drag samples; pointerDragged writes them alternately so each event compares the newest y
     * with the one before.
     */
    private int lastPointerY;
    private int prevPointerY;
    private boolean dragToggle = true;
    private boolean firstDrag = true;

    // 构造函数：初始化界面与订单
    public SmsPaymentCanvas(Display display, String productId,int amount, String productName, String productDesc) {
        super.setFullScreenMode(true);
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.overlay = new SmsSenderThread(this);
        // The track starts at width/4, and the bar starts one bar width left of it. For example, a
        // width of 240 gives barX 30 and barWidth 30, so the bar slides in from under the clip.
        this.barX = this.screenWidth/4-(this.screenWidth/8);
        this.barWidth = this.screenWidth/8;
        // The canvas becomes current before the order loads, so error text from loadOrder appears
        // on this screen.
        display.setCurrent(this);
        this.productId = productId;
        this.amount = amount;
        this.productName =  productName;
        this.productDesc = productDesc;

        // Puts the labels in the first-step state that onPrimaryAction and onSecondaryAction test
        // for.
        this.leftButtonText = ("\u4E0B\u4E00\u6B65");
        this.rightButtonText = ("\u8FD4\u56DE");
        // Fills order, infoText and statusText before the repaint thread starts.
        this.loadOrder();
        // Starts the loop in run through showNotify, unless the display has already shown the canvas;
        // it repaints every 150 ms until hideNotify, and showNotify starts it again.
        this.showNotify();
    }

    // 绘制界面
    @Override
    public final void paint(Graphics graphics) {
        // fontHeight / 5 * 7 is the height of the title bars and the soft-key strip; integer
        // division comes first, so a height of 16 gives 3 * 7 = 21.
        this.fontHeight = graphics.getFont().getHeight();
        if (!this.sending) {
            String bodyStr;
            int textTopY;
            int contentHeight;
            int availableWidth;
            int availableHeight;
            Graphics gfx;

            availableWidth = this.screenWidth - this.rightMargin - this.sidePadding;
            availableHeight = this.screenHeight - this.fontHeight / 5 * 7;
            gfx = graphics;

            // Content overflows when the title bars plus the wrapped body and secondary heights
            // exceed the area above the soft-key strip minus 5. For example, with height 16, a 320
            // screen and no secondary text, it overflows when 21 + body > 299 - 5.
            this.canScroll = this.hasSecondary
                    ? (this.fontHeight / 5 * 7 << 1) + this.measureTextHeight(gfx, this.bodyText, availableWidth) + this.measureTextHeight(gfx, this.secondaryText, availableWidth) > availableHeight - 5
                    : this.fontHeight / 5 * 7 + this.measureTextHeight(gfx, this.bodyText, availableWidth) > availableHeight - 5;

            // Content can move back down only after it has been moved up, that is, while
            // scrollOffset is below 0.
            this.canScrollDown = this.canScroll ? this.scrollOffset < 0 : false;

            availableWidth = this.screenWidth - this.rightMargin - this.sidePadding;
            availableHeight = this.screenHeight - this.fontHeight / 5 * 7;
            gfx = graphics;

            if (!this.canScroll) {
                this.canScrollUp = false;
            } else {
                contentHeight = this.hasSecondary
                        ? (this.fontHeight / 5 * 7 << 1) + this.measureTextHeight(gfx, this.bodyText, availableWidth) + this.measureTextHeight(gfx, this.secondaryText, availableWidth)
                        : this.fontHeight / 5 * 7 + this.measureTextHeight(gfx, this.bodyText, availableWidth);

                // Content can move further up while its bottom still lies below the visible area.
                // For example, with availableHeight 299 and contentHeight 400, it can do so while
                // scrollOffset > -101.
                this.canScrollUp = this.scrollOffset > availableHeight - contentHeight;
            }

            availableWidth = this.screenWidth - this.rightMargin - this.sidePadding;
            availableHeight = this.screenHeight - this.fontHeight / 5 * 7;
            gfx = graphics;

            // Clamps any overshoot left by key or drag steps: never above 0, and never below the
            // point where the content bottom meets the soft-key strip.
            if (this.canScroll && this.scrollOffset > 0) {
                this.scrollOffset = 0;
            }

            contentHeight = this.hasSecondary
                    ? (this.fontHeight / 5 * 7 << 1) + this.measureTextHeight(gfx, this.bodyText, availableWidth) + this.measureTextHeight(gfx, this.secondaryText, availableWidth)
                    : this.fontHeight / 5 * 7 + this.measureTextHeight(gfx, this.bodyText, availableWidth);

            if (this.canScroll && this.scrollOffset < availableHeight - contentHeight) {
                this.scrollOffset = availableHeight - contentHeight;
            }

            // The clip is set to the text area first so the background and the scrolled bars stay
            // off the soft-key strip; the clip is reopened below to fill the strip.
            graphics.setColor(0xFCFFFC);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight - this.fontHeight / 5 * 7);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);

            graphics.setColor(0xEE7600);
            graphics.fillRect(0, this.scrollOffset, this.screenWidth, this.fontHeight / 5 * 7);

            if (this.hasSecondary) {
                // The second bar sits below the first bar, a 5-pixel gap and the wrapped body, the
                // same y that infoTitle and the secondary text use further down.
                graphics.fillRect(0, this.fontHeight / 5 * 7 + 5 + this.measureTextHeight(graphics, this.bodyText, this.screenWidth - this.sidePadding - this.rightMargin) + this.scrollOffset, this.screenWidth, this.fontHeight / 5 * 7);
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            // The bottom strip starts one pixel below the clipped text area and holds the soft-key
            // labels.
            graphics.fillRect(0, this.screenHeight - this.fontHeight / 5 * 7 + 1, this.screenWidth, this.fontHeight / 5 * 7);

            graphics.setColor(16777215);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight - this.fontHeight / 5 * 7);

            // Anchor 0 acts as TOP|LEFT, so the title hangs from the top of the scrolled first
            // bar.
            TextUtil.drawText(graphics, this.titleText, 3, this.fontHeight / 7 + this.scrollOffset, 0, graphics.getColor());
            if (this.hasSecondary) {
                TextUtil.drawText(graphics, this.infoTitle, 3, this.fontHeight / 7 + this.fontHeight / 5 * 7 + 5 + this.measureTextHeight(graphics, this.bodyText, this.screenWidth - this.sidePadding - this.rightMargin) + this.scrollOffset, 0, graphics.getColor());
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

            // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, so the labels sit in the lower
            // corners, 3 pixels in from each side.
            TextUtil.drawText(graphics, this.leftButtonText, 3, this.screenHeight - this.fontHeight / 7, 36, graphics.getColor());
            TextUtil.drawText(graphics, this.rightButtonText, this.screenWidth - 3, this.screenHeight - this.fontHeight / 7, 40, graphics.getColor());

            textTopY = this.fontHeight / 5 * 7 + this.scrollOffset;
            // contentHeight is reused here as a width, the screen minus the left padding. Wrapping
            // subtracts rightMargin again, for example 240 - 5 - 6 = 229, the same width
            // measureTextHeight uses, so the drawn line count matches the measured height.
            contentHeight = this.screenWidth - this.sidePadding;
            bodyStr = this.bodyText;
            Graphics bodyGfx = graphics;
            graphics.setColor(0);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight - this.fontHeight / 5 * 7);

            if (bodyStr != null && bodyStr.length() > 0) {
                if (this.bodyLines == null) {
                    this.bodyLines = wrapText(bodyStr, bodyGfx.getFont(), contentHeight - this.rightMargin);
                }
                for (int i = 0; i < this.bodyLines.size(); i++) {
                    bodyGfx.setClip(0, 0, contentHeight, this.screenHeight - this.fontHeight / 5 * 7);
                    String line = (String) this.bodyLines.elementAt(i);
                    // Each line is drawn at x 5, one font height below the previous line, starting
                    // under the first title bar.
                    bodyGfx.drawString(line, 5, textTopY + bodyGfx.getFont().getHeight() * i, 0);
                }

                bodyGfx.setClip(0, 0, this.getWidth(), this.getHeight());
            }

            if (this.hasSecondary) {
                // availableHeight is reused as a width. The secondary block starts two bar
                // heights, the wrapped body and 5 pixels below the scrolled top.
                availableHeight = this.screenWidth - this.sidePadding - this.rightMargin;
                graphics.setColor(0);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight - this.fontHeight / 5 * 7);
                textTopY = this.fontHeight / 5 * 7 << 1;
                textTopY = textTopY + this.measureTextHeight(graphics, this.bodyText, availableHeight) + 5 + this.scrollOffset;
                bodyStr = this.secondaryText;
                contentHeight = this.measureTextHeight(graphics, this.secondaryText, this.screenWidth - this.sidePadding - this.rightMargin);
                availableHeight = this.screenWidth - this.sidePadding;
                Graphics secGfx = graphics;
                if (bodyStr != null && bodyStr.length() > 0) {
                    if (this.secondaryLines == null) {
                        this.secondaryLines = wrapText(bodyStr, secGfx.getFont(), availableHeight - this.rightMargin);
                    }
                    for (int i2 = 0; i2 < this.secondaryLines.size(); i2++) {
                        secGfx.setClip(0, 0, availableHeight, this.screenHeight - this.fontHeight / 5 * 7);
                        String line2 = (String) this.secondaryLines.elementAt(i2);
                        secGfx.drawString(line2, 5, textTopY + secGfx.getFont().getHeight() * i2, 0);
                    }

                    secGfx.setClip(0, 0, this.getWidth(), this.getHeight());
                }
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        } else if (this.progressText != null && this.progressText.length() != 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);

            graphics.setColor(0x3456FF);
            // A random start from 0 to 7 rotates the palette each frame. Negating covers every
            // negative value except Integer.MIN_VALUE, whose remainder by 8 is 0 anyway.
            int splitIndex = this.random.nextInt();
            if (splitIndex < 0) {
                splitIndex = -splitIndex;
            }
            splitIndex = splitIndex % 8;
            for (int position = 0; position < this.progressText.length(); position++) {
                graphics.setColor(ColorPalette.colors[(position+splitIndex) % (ColorPalette.colors.length-1)]);
                // Each character's x is the centered start of the whole caption plus the width of
                // the characters before it, so drawing char by char keeps normal spacing.
                graphics.drawString(this.progressText.substring(position, position + 1), this.screenWidth / 2 - graphics.getFont().stringWidth(this.progressText) / 2 + graphics.getFont().substringWidth(this.progressText, 0, position), this.charYs[position],0);
            }

            graphics.setColor(0xB8860B);
            graphics.drawRect(this.screenWidth / 4, this.screenHeight / 2, this.screenWidth / 2, 6);

            graphics.setColor(0xE3DCCA);
            // The clip is limited to the track, so the bar, which starts left of it and runs past
            // its right end, seems to slide in and out.
            graphics.setClip(this.screenWidth / 4, this.screenHeight / 2, this.screenWidth / 2, 6);
            graphics.fillRect(this.barX, this.screenHeight / 2 + 1, this.barWidth, 5);
        }
    }



    // 处理键盘按键事件
    @Override
    public final void keyPressed(int keyCode) {
        // Maps keyCode onto one set of codes: -21 for the left soft key, -22 for the right one,
        // otherwise the game action. Digit keys 48 to 57 ('0' to '9') keep their raw code.
        try {
            int gameAction = this.getGameAction(keyCode);
            if (keyCode != 48 && keyCode != 49 && keyCode != 50 && keyCode != 51 && keyCode != 52 && keyCode != 53 && keyCode != 54 && keyCode != 55 && keyCode != 56
                    && keyCode != 57) {
                // Game action 8 is FIRE; some devices report the soft keys as FIRE with codes 21
                // or 6 for the left key and 22 or 7 for the right key.
                if (gameAction == 8 && (Math.abs(keyCode) == 21 || Math.abs(keyCode) == 6)) {
                    keyCode = -21;
                } else if (gameAction == 8 && (Math.abs(keyCode) == 22 || Math.abs(keyCode) == 7)) {
                    keyCode = -22;
                } else if (gameAction == 0 && (Math.abs(keyCode) == 21 || keyCode == -6)) {
                    keyCode = -21;
                } else if (gameAction == 0 && (Math.abs(keyCode) == 22 || keyCode == -7)) {
                    keyCode = -22;
                } else if (gameAction != 0) {
                    keyCode = gameAction;
                }
            }
        } catch (Exception e) {
            // getGameAction throws IllegalArgumentException for codes it does not know. This
            // fallback maps -1 to -5 to UP, DOWN, LEFT, RIGHT and FIRE, and -6 and -7 to the soft
            // keys.
            if (keyCode == -1) {
                keyCode = 1;
            }
            if (keyCode == -2) {
                keyCode = 6;
            }
            if (keyCode == -3) {
                keyCode = 2;
            }
            if (keyCode == -4) {
                keyCode = 5;
            }
            if (keyCode == -5) {
                keyCode = 8;
            }
            if (keyCode == -6) {
                keyCode = -21;
            }
            if (keyCode == -7) {
                keyCode = -22;
            }
        }
        // LEFT (2), RIGHT (5) and FIRE (8) are ignored, so FIRE acts only when it was remapped to
        // a soft key above.
        switch (keyCode) {
            case 8: {
                return;
            }
            case 5: {
                return;
            }
            case 2: {
                return;
            }
            default:
                break;
        }
        switch (keyCode) {
            case -21: {
                this.onPrimaryAction();
                return;
            }
            case -22: {
                this.onSecondaryAction();
                return;
            }
        }
        switch (keyCode) {
            case 6: {
                // DOWN moves the content up by half a line (8 pixels at height 16); UP moves it
                // down. paint clamps the result on the next frame.
                if (this.canScroll && this.canScrollUp) {
                    this.scrollOffset -= this.fontHeight / 2;
                }
                return;
            }
            case 1: {
                if (this.canScroll && this.canScrollDown) {
                    this.scrollOffset += this.fontHeight / 2;
                }
                return;
            }
        }
        // Everything not handled above, digits included, is only printed.
        System.out.println(keyCode);
    }

    // 按键释放事件（空实现）
    @Override
    public final void keyReleased(int keyCode) {
    }

    // 鼠标/触摸拖动事件
    @Override
    public final void pointerDragged(int x, int y) {
        int delta;
        // The first drag event seeds both samples, giving delta 0. After that each delta is the
        // newest y minus the one before, for example y 100 then 104 gives 4.
        if (this.firstDrag) {
            this.lastPointerY = y;
            this.prevPointerY = y;
            this.firstDrag = false;
        } else if (this.dragToggle) {
            this.lastPointerY = y;
        } else {
            this.prevPointerY = y;
        }
        delta = this.dragToggle ?
                this.lastPointerY - this.prevPointerY
                : this.prevPointerY - this.lastPointerY;

        this.dragToggle = !this.dragToggle;
        // Jumps of more than 10 pixels downward become a 1-pixel step; upward jumps are not
        // limited.
        if (delta > 10) delta = 1;

        // 判断拖动方向
        if (delta > 0 && this.canScrollDown) {
            this.scrollOffset += delta;
        } else if (delta < 0 && this.canScrollUp) {
            this.scrollOffset += delta;
        }
    }

    // 鼠标/触摸按下事件
    @Override
    public final void pointerPressed(int x, int y) {
        // The hit areas are the two ends of the bottom strip, each three font heights wide. For
        // example, at height 16 on a 240x320 screen they are x 1 to 47 and 193 to 239, y 300 to
        // 319.
        if (x > 0 && x < this.fontHeight * 3
                && y < this.screenHeight
                && y > this.screenHeight - this.fontHeight / 5 * 7) {//下一步
            this.onPrimaryAction();
        } else if (x > this.screenWidth - 3 * this.fontHeight
                && x < this.screenWidth
                && y < this.screenHeight
                && y > this.screenHeight - this.fontHeight / 5 * 7) {
            this.onSecondaryAction();
        }
    }

    // 鼠标/触摸释放事件：下一次拖动重新取样
    @Override
    public final void pointerReleased(int x, int y) {
        this.firstDrag = true;
    }

    // 按键动作：主操作（下一步/确定）
    private void onPrimaryAction() {
        // First-step label with at least one charge: blanks both labels, records the SMS index for
        // the caption, turns on the animation and sets pending on the SmsSender. With blank
        // labels, neither action matches until the labels are set again.
        if ("\u4E0B\u4E00\u6B65".equals(this.leftButtonText) && this.order.chargeCount > 0) {//下一步
            this.setButtonLabels("", "");
            this.smsIndex = this.order.index;
            this.sending = true;
            this.overlay.pending = true;
        } else if ("\u786E\u5B9A".equals(this.leftButtonText)) {//确定
            this.setButtonLabels("\u4E0B\u4E00\u6B65", "\u8FD4\u56DE");
            this.showOrderInfo();
        }
    }

    // 按键动作：次操作（返回/退出）
    private void onSecondaryAction() {
        if ("\u8FD4\u56DE".equals(this.rightButtonText)) {//返回
            // No order could be made, so leaving reports an unpaid result.
            if (this.order == null) {
                this.notifyPayed(false);
                return;
            }
            if (this.order != null) {
                // Backing out before order.state reaches amount shows a confirm/exit prompt
                // instead of leaving; passing false hides the second panel.
                if (this.order.state < this.amount) {
                    this.setButtonLabels("\u786E\u5B9A", "\u9000\u51FA");
                    this.setBodyText("\u53D1\u9001\u72B6\u6001", "\u60A8\u8FD8\u672A\u5B8C\u6210\u4ED8\u8D39\uFF0C\u5EFA\u8BAE\u60A8\u7EE7\u7EED\u4ED8\u8D39\u3002", false);
                    return;
                }
                // This is reached only when state >= amount, so it reports true.
                this.notifyPayed(order.state >= this.amount);
            }
        } else if ("\u8FD4\u56DE\u6E38\u620F".equals(this.rightButtonText)) {
            if (this.order != null) {
                this.notifyPayed(order.state >= this.amount);
            }
        } else if ("\u9000\u51FA".equals(this.rightButtonText)) {// 退出按钮
            if (this.order != null) {
                this.notifyPayed(order.state >= this.amount);
            }
        }
    }

    public final void hideNotify() {
        this.repaintThread = null;
    }

    public final void showNotify() {
        if (this.repaintThread == null) {
            this.repaintThread = new Thread(this);
            this.repaintThread.start();
        }
    }

    // 文本自动换行
    private static Vector wrapText(String text, Font font, int maxWidth) {
        // Wraps greedily by pixel width: a line ends after character i when the running width plus
        // the next character's width reaches maxWidth. For example, with 10-pixel characters and
        // maxWidth 25, the check after two characters is 20 + 10 >= 25, so lines hold two
        // characters. Newlines get no special handling.
        Vector lines = new Vector();
        int charWidthSum = 0;
        int lineStart = 0;
        char[] charArray = text.toCharArray();

        for (int i = 0; i < charArray.length; ++i) {
            charWidthSum += font.charWidth(charArray[i]);
            // The last character never ends a line here; whatever is left is added after the loop.
            if (i >= charArray.length - 1 || charWidthSum + font.charWidth(charArray[i + 1]) < maxWidth) continue;
            lines.addElement(text.substring(lineStart, i + 1));
            lineStart = i + 1;
            charWidthSum = 0;
        }

        // Adds the remaining characters as the last line. An empty text yields no lines, and a
        // character wider than maxWidth still gets its own line.
        if (charWidthSum > 0) {
            lines.addElement(text.substring(lineStart));
        }
        return lines;
    }

    // 测量文本高度
    private static int measureTextHeight(Graphics graphics, String text, int maxWidth) {
        // The height is the wrapped line count times the font height; null or empty text measures
        // 0.
        int h = 0;
        if (text != null && text.length() > 0) {
            h = wrapText(text, graphics.getFont(), maxWidth).size() * graphics.getFont().getHeight();
        }
        return h;
    }

    // 加载订单信息
    private void loadOrder() {
        String json;
        int bracketIndex;
        // Reuses a stored order for this product and amount when one exists.
        this.order = GameProgress.load(this.productId, amount);
        // 检查缓存是否有效
        if(this.order != null && this.order.isSent){
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            Date d = c.getTime();
            long startTimestamp = d.getTime();
            if(startTimestamp > this.order.timestamp) {
                this.order = null; // 过期缓存，重新生成
            }
        }

        // 尝试获取新订单
        try {
            // A new order is created when none is left or the stored one has already reached
            // amount; a partly paid order is kept, so its index carries over.
            if(this.order == null || (this.order != null  && this.order.state>=this.amount) ) {
                this.order = SmsBilling.getBilling(this.productId, this.amount);
            }
        } catch (Exception e) {
            // ---------- 异常处理 ----------
            e.printStackTrace();
            // The second argument is the sentinel that setButtonLabels skips, so only the left
            // label is blanked. The exception text becomes the body, and the method returns before
            // the tip parsing that needs order.
            this.setButtonLabels("", "\u6587\u5b57\u4e0d\u53d8");
            this.setBodyText("\u53D1\u9001\u72B6\u6001", e.toString(), false);
            return;
        }
        json = this.order.chargeTip;
        // chargeTip is passed through TextUtil.replace with the {G} token and productName.
        json = TextUtil.replace(json, "{G}", this.productName);
        // 按 # 拆分业务信息与状态信息
        if (json != null && (bracketIndex = json.indexOf("#")) != -1) {
            this.infoText = json.substring(0, bracketIndex);
            this.statusText = json.substring(bracketIndex + 1);
        }else{
            this.infoText = json;
        }
        this.showOrderInfo();
    }

    // 显示订单基本信息
    private void showOrderInfo() {
        // When order.index is 0, the description and business info panels are shown; any other
        // index goes straight to the status page built by sendSms.
        if (this.order.index == 0) {
            if (this.order != null) {
                this.setPanels(
                        "\u9053\u5177\u8BF4\u660E",
                        this.productDesc,
                        "\u4E1A\u52A1\u4FE1\u606F",
                        this.infoText,
                        true);
            }
        } else {
            this.sendSms(false);
        }
    }

    // 显示短信发送状态
    private void sendSms(boolean withSleep) {
        // The first call after the order is marked sent shows statusText alone, optionally after a
        // 3-second sleep on the caller's thread. All later calls, and calls for unsent orders,
        // show the count of messages sent and left.
        if (this.order.isSent && !this.smsRequested) {
            this.smsRequested = true;
            if (withSleep) {
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            this.sending = false;
            this.setBodyText("\u53D1\u9001\u72B6\u6001", this.statusText, false);
        } else {
            this.sending = false;
            // A non-empty freeContent counts as one extra SMS. For example, chargeCount 2 with
            // freeContent and index 1 reports 1 sent and 2 still to send.
            int totalCharges = this.order.chargeCount;
            System.out.println("total:"+totalCharges);
            if (this.order.freeContent != null && this.order.freeContent.length() != 0) {
                ++totalCharges;
            }
            StringBuffer sb = new StringBuffer();
            sb.append("\u5C0A\u656C\u7684\u7528\u6237\uFF0C\u60A8\u5DF2\u7ECF\u53D1\u9001\u4E86"
                    + this.order.index
                    + "\u6761\u77ED\u4FE1\uFF0C\u8FD8\u9700\u53D1\u9001" + (totalCharges
                    - this.order.index)
                    + "\u6761\u77ED\u4FE1");
            if (this.order.freeContent != null && this.order.freeContent.length() != 0) {
                sb.append("\uFF0C\u7B2C\u4E00\u6761\u514D\u8D39\u77ED\u4FE1\u662F\u7528\u4E8E\u63A5\u6536\u514D\u8D39\u6E38\u620F\u4FE1\u606F\u7684");
            }
            this.setPanels("\u53D1\u9001\u72B6\u6001", sb.toString(),
                    "\u4e1a\u52a1\u4fe1\u606f",
                    this.infoText,
                    true);
        }
    }

    // 设置按键文本
    private void setButtonLabels(String bL, String bR) {
        // A label equal to the sentinel string is left as it was, so callers can change just one
        // side.
        if (!"\u6587\u5B57\u4E0D\u53D8".equals(bL)) {
            this.leftButtonText = bL;
        }
        if (!"\u6587\u5B57\u4E0D\u53D8".equals(bR)) {
            this.rightButtonText = bR;
        }
    }

    // 设置正文文本
    private void setBodyText(String title, String content, boolean secondary) {
        if (!"\u6587\u5B57\u4E0D\u53D8".equals(title)) {
            this.titleText = title;
        }
        if (!"\u6587\u5B57\u4E0D\u53D8".equals(content)) {
            this.bodyText = content;
            this.bodyLines = null;
        }
        // New text always scrolls back to the top; secondary controls whether the second panel and
        // its bar are drawn.
        this.scrollOffset = 0;
        this.hasSecondary = secondary;
    }

    // 设置面板文本
    private void setPanels(String t1, String c1, String t2, String c2, boolean secondary) {
        if (!"\u6587\u5B57\u4E0D\u53D8".equals(t1)) {
            this.titleText = t1;
        }
        if (!"\u6587\u5B57\u4E0D\u53D8".equals(c1)) {
            this.bodyText = c1;
            this.bodyLines = null;
        }
        if (!"\u6587\u5B57\u4E0D\u53D8".equals(t2)) {
            this.infoTitle = t2;
        }
        if (!"\u6587\u5B57\u4E0D\u53D8".equals(c2)) {
            this.secondaryText = c2;
            this.secondaryLines = null;
        }
        // Sets both panels and always turns the second one on.
        this.scrollOffset = 0;
        this.hasSecondary = true;
    }

    // 计算字符绘制坐标（用于波浪动画）
    private int[] computeCharYs(int baseY) {
        // Each character's baseline depends on its distance d from waveOffset: d % 4 of 0, 1, 2
        // and 3 gives +6, +3, 0 and +3. For example, with waveOffset 3, characters 0 to 4 get +3,
        // 0, +3, +6 and +3, so the low point travels as waveOffset advances.
        int[] ys = new int[this.progressText.length()];
        for (int index = 0; index < ys.length; ++index) {
            int offset = this.waveOffset - index;
            if (offset < 0) offset = -offset;
            switch (offset % 4) {
                case 0:
                    ys[index] = baseY + 6;
                    break;
                case 1:
                    ys[index] = baseY + 3;
                    break;
                case 2:
                    ys[index] = baseY;
                    break;
                case 3:
                    ys[index] = baseY + 3;
                    break;
                default:
                    break;
            }
        }
        return ys;
    }

    // 设置支付回调接口
    public final void setPaymentCallback(PaymentCallback callback) {
        // Without a callback, notifyPayed does nothing and the right-hand actions leave the screen
        // as it is.
        this.paymentCallback = callback;
    }

    // 通知支付结果回调
    private void notifyPayed(boolean result) {
        if (this.paymentCallback != null) {
            this.paymentCallback.PayedCallback(result);
        }
    }

    // 线程运行，动画与屏幕刷新
    @Override
    public final void run() {
        while (this.repaintThread == Thread.currentThread()) {
            // Reads the size every frame so layout follows screen changes; the animation advances
            // only while sending is true and an order exists.
            this.screenWidth = this.getWidth();
            this.screenHeight = this.getHeight();

            if (this.sending && this.order != null) {
                this.progressText = "\u6B63\u5728\u53D1\u9001\u7B2C" + (this.smsIndex + 1) + "\u6761\u77ED\u4FE1";
                this.waveOffset = this.waveOffset + 1;
                // Wraps the offset before computeCharYs so it stays inside the caption.
                this.waveOffset = this.waveOffset > this.progressText.length() - 1 ? 0 : this.waveOffset;
                // The base y is 20 pixels plus an eighth of the height above center; for example,
                // a height of 320 gives 160 - 20 - 40 = 100.
                this.charYs = this.computeCharYs(this.screenHeight / 2 - 20 - this.screenHeight / 8);
                // The bar moves 10 pixels per frame. Once it passes three quarters of the width,
                // it restarts one bar width left of the track; for example, at width 240 it
                // restarts at 30 after passing 180.
                this.barX += 10;
                if (this.barX > this.screenWidth / 4 * 3) {
                    this.barX = this.screenWidth / 4 - this.barWidth;
                }
            }

            this.repaint();
            try {
                Thread.sleep(150L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // 供发送线程访问界面状态的辅助方法
    public static SmsFeeInfo orderOf(SmsPaymentCanvas canvas) {
        return canvas.order;
    }

    public static String productIdOf(SmsPaymentCanvas canvas) {
        return canvas.productId;
    }

    public static int amountOf(SmsPaymentCanvas canvas) {
        return canvas.amount;
    }

    public static void showSendResult(SmsPaymentCanvas canvas, boolean withSleep) {
        // Runs sendSms on the caller's thread; with true, that thread sleeps 3 seconds on the
        // first call for a sent order.
        canvas.sendSms(withSleep);
    }

    public static void updateButtonLabels(SmsPaymentCanvas canvas, String bL, String bR) {
        // Passing the sentinel string for one side keeps that label.
        canvas.setButtonLabels(bL, bR);
    }

    public static void stopSending(SmsPaymentCanvas canvas, boolean value) {
        // Clears sending so the next frame draws the text page again.
        canvas.sending = false;
    }

    public static void updateBodyText(SmsPaymentCanvas canvas, String title, String content, boolean secondary) {
        canvas.setBodyText(title, content, secondary);
    }

    public static String productNameOf(SmsPaymentCanvas canvas) {
        return canvas.productName;
    }
}
