/*
 * Shows a scrolling panel that offers in-game currency for purchase and lets the player cycle
 * through reward tiers that depend on how many purchases have been made in total. init reads the
 * tier reward tables and fills the panel through buildPanel. paint draws the panel, and handleKey
 * switches tiers or opens the purchase dialog. The payment result comes back through PayedCallback
 * or onPayResult, which run completePurchase on success and then clear the game screen's pending
 * purchase. paint and handleKey act only while state is 1, and tierIndex indexes tiers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.jalsafen.PaymentCallback;

public class BuyMoneyPanel implements PaymentCallback {

   /**
    * paint and handleKey do nothing unless this is 1. init, completePurchase and a failed payment
    * all set it to 1.
    */
   byte state;
   /**
    * Holds one int table per tier, parsed from the "buymoney:" section of the gift file. It is
    * null when that section yields no rows.
    */
   private int[][][] tiers;
   /**
    * The constructor sets 10, but init replaces it with the parsed section count. This value
    * bounds the wrapping of tierIndex and the clamping of the tier chosen after a purchase.
    */
   private byte tierCount;
   private byte tierIndex;
   private String summaryText;
   /**
    * The scrolling text area. buildPanel(true) and completePurchase both replace it with a new
    * box.
    */
   private MessageBox panel;
   private short panelX;
   private short panelY;
   private short panelWidth;
   private short panelHeight;
   private byte margin;
   private int rewardCoins;
   /**
    * The extra per-purchase line is shown only when this is above zero.
    */
   private int bonusCoins;
   /**
    * The item id passed to the purchase dialog, taken from row 8 of the shop item table.
    */
   private byte menuId;

   public BuyMoneyPanel() {
   }

   public static void log(String message) {
      System.out.println(message);
   }

   /**
    * Computes the panel geometry. There is a title row of one font height between two margins, and
    * the panel is inset by panelX on both sides. For example, a 176-wide screen gives width 176 -
    * 20 = 156, and a 128-wide screen uses panelX 6 to give width 116.
    */
   public BuyMoneyPanel(int x, int y) {
      this.tierCount = 10;
      this.margin = 8;
      this.rewardCoins = 8000;
      this.bonusCoins = 0;
      this.panelX = 10;
      if(AppHost.instance.screenWidth <= 128) {
         this.panelX = 6;
      }

      this.panelY = (short)(this.margin + DrawUtil.fontHeight + this.margin);
      this.panelWidth = (short)(AppHost.instance.screenWidth - (this.panelX << 1));
      // Leaves room for the bottom marquee line. For example, with a 208-high screen and a font
      // height of 16, panelY is 8 + 16 + 8 = 32 and the height is 208 - 32 - 16 - 4 = 156.
      this.panelHeight = (short)(AppHost.instance.screenHeight - this.panelY - DrawUtil.fontHeight - 4);
      this.menuId = ItemShop.ITEM_TABLE[8][0];
   }

   /**
    * Must run before paint, because paint reads summaryText and panel, and buildPanel sets both.
    */
   public void init() {
      if(Config.debug) {
         ResourceCache.clearAll();
      }

      String giftFile = DrawUtil.readText("/bin/gift.txt");
      String[][] sections = DrawUtil.parseTable(giftFile, "buymoney:", "end", null, "\t");
      this.tierCount = (byte)(sections == null ? 0 : sections.length);
      this.tiers = this.tierCount > 0 ? new int[this.tierCount][][] : null;

      for(int i = 0; sections != null && i < sections.length; ++i) {
         // Column 1 of each section row holds that tier's reward table, parsed with "|" and "," as
         // separators.
         this.tiers[i] = BorderDrawer.parseIntTable(sections[i][1], "|", ",");
      }

      // Builds a new panel for the current tierIndex, which is 0 on a new instance.
      this.buildPanel(true);
      this.state = 1;
      if(Config.debug) {
         ResourceCache.clearAll();
      }

   }

   public void paint(Graphics g) {
      GameMenuScreen.drawPanelBackground1(g, 0, 0, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
      GameMenuScreen.drawPanelFrame(g, 0, 0, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
      if(this.state == 1) {
         if(!AppHost.instance.softKeysHidden) {
            // Soft-key style 2 is shown while there is more text to scroll. Style 3 is shown at
            // the end, which is where SELECT starts a purchase.
            if(this.panel != null && !this.panel.isAtEnd()) {
               BorderDrawer.drawSoftKeys(g, (byte)2, 3, AppHost.instance.screenHeight - 3, AppHost.instance.screenWidth - 3, AppHost.instance.screenHeight - 3);
            } else {
               BorderDrawer.drawSoftKeys(g, (byte)3, 3, AppHost.instance.screenHeight - 3, AppHost.instance.screenWidth - 3, AppHost.instance.screenHeight - 3);
            }
         }

         if(GameMenu.arrowImage != null) {
            // The left and right arrows sit 10 pixels outside the centred summary text and are
            // pushed further out by arrowOffset.
            DrawUtil.drawTile(g, GameMenu.arrowImage, GameMenu.arrowImage.getWidth() / 2, GameMenu.arrowImage.getHeight(), 0, AppHost.instance.screenWidth / 2 - DrawUtil.font.stringWidth(this.summaryText) / 2 - 10 - AppHost.instance.arrowOffset, this.margin, 24, 0);
            int rightX = AppHost.instance.screenWidth / 2 + DrawUtil.font.stringWidth(this.summaryText) / 2 + 10;
            DrawUtil.drawTile(g, GameMenu.arrowImage, GameMenu.arrowImage.getWidth() / 2, GameMenu.arrowImage.getHeight(), 1, rightX + AppHost.instance.arrowOffset, this.margin, 20, 0);
         } else {
            // If the arrow image is not loaded yet, it is loaded on this frame and the arrows
            // appear from the next paint.
            GameMenu.arrowImage = ResourceCache.loadImage("/sys/arrow01.png", 1);
         }

         g.setColor(255);
         g.drawString(this.summaryText, AppHost.instance.screenWidth / 2, this.margin, 17);
         this.panel.paint(g, 0);
         // The bottom marquee shows the total purchase count and the current gold.
         BorderDrawer.drawMarqueeText(g, "\u5df2\u8d2d\u4e70\u94f6\u4e24 " + ItemShop.gold2Total + " \u6b21\uff0c\u62e5\u6709\u94f6\u4e24\uff1a" + GameData.gold, 23, AppHost.instance.screenHeight - DrawUtil.fontHeight - 1, AppHost.instance.screenWidth - 46, DrawUtil.fontHeight, 8, 1, 16711680);
      }

   }

   protected void handleKey(int key) {
      if(this.state == 1) {
         if (key == KeyCodes.CANCEL) {
            // CANCEL closes the sub-screen only when the game screen mode is 1, 2, 3, 4 or 6.
            if (AppHost.instance.gameScreen.mode == 6 || AppHost.instance.gameScreen.mode == 3 || AppHost.instance.gameScreen.mode == 2 || AppHost.instance.gameScreen.mode == 1 || AppHost.instance.gameScreen.mode == 4) {
               AppHost.instance.gameScreen.subScreen = null;
               AppHost.instance.gameScreen.hasSubScreen = false;
            }

            if (Config.debug) {
               ResourceCache.clearAll();
            }
            return;
         }
         if (key == KeyCodes.SELECT) {
            // SELECT opens the purchase dialog only after the panel has scrolled to its end.
            // Otherwise it has no effect.
            if (this.panel != null && this.panel.isAtEnd()) {
               // Passes this panel as the callback argument, so the payment result returns to
               // onPayResult or PayedCallback.
               ItemShop.showPurchaseDialog(this.menuId, "\u8d2d\u4e70\u94f6\u4e24 " + this.rewardCoins + "\uff0c\u5e76\u83b7\u5f97\u4e30\u5bcc\u5956\u52b1", 1, this, 2);
               return;
            }
         } else {
            // previous tier
            if (key == 2) {
               if (this.tierIndex > 0) {
                  --this.tierIndex;
               } else {
                  this.tierIndex = (byte)(this.tierCount - 1);
               }

               this.buildPanel(true);
               return;
            }
            // next tier
            if (key == 5) {
               if (this.tierIndex < this.tierCount - 1) {
                  ++this.tierIndex;
               } else {
                  this.tierIndex = 0;
               }

               this.buildPanel(true);
               return;
            }
            if (this.panel != null) {
               // Any other key goes to the panel, for example to scroll it.
               this.panel.handleKey(key);
            }
         }
      }

   }

   /**
    * Credits reward plus bonus coins, raises the purchase count, and grants the rewards of the
    * tier matching the new count. It then saves and appends the current tier's text to the same
    * panel. buildPanel(false) adds to the panel instead of replacing it, so the result lines stay
    * visible above the tier text.
    */
   public void completePurchase() {
      int total = this.rewardCoins + this.bonusCoins;
      GameData.gold += total;
      this.panel = new MessageBox();
      this.panel.setPosition(this.panelX, this.panelY);
      this.panel.setSize(this.panelWidth, this.panelHeight);
      ++ItemShop.gold2Total;
      this.panel.addLine("\u5df2\u83b7\u5f97\u94f6\u4e24 " + total, null, 255);
      // The tier index is the new count minus one, clamped to the last tier. For example, with 10
      // tiers the 1st purchase uses tier 0 and the 12th uses tier 9.
      byte buyTimes = (byte)(ItemShop.gold2Total - 1);
      if(ItemShop.gold2Total > this.tierCount) {
         buyTimes = (byte)(this.tierCount - 1);
      }

      String[] rewardSummary;
      // Rewards are granted only when describe returns text for that tier. With no tiers loaded,
      // only the coins are given.
      if(this.tiers != null && (rewardSummary = Rewards.describe(this.tiers[buyTimes])) != null) {
         Rewards.grant(this.tiers[buyTimes]);
         this.panel.addLine("\u53e6\u5916\u5df2\u83b7\u5f97\u201c\u7d2f\u8ba1\u8d2d\u4e70 " + ItemShop.gold2Total + " \u6b21\u201d\u7684\u5956\u52b1\u5982\u4e0b\uff1a", null, 16711680);
         this.panel.addLines(rewardSummary, null, 16711680);
      }

      ItemShop.saveState();
      // Saves the shop state, then record slot 0, before the success dialog is shown.
      GameData.saveRecord(0);
      AppHost.showDialog("\u8d2d\u4e70\u6210\u529f\uff0c\u5df2\u4fdd\u5b58\u5230\u7b2c1\u4e2a\u8bb0\u5f55\uff0c\u8c22\u8c22\u652f\u6301\uff01", (byte)0, 0);
      this.panel.addLine("\u662f\u5426\u7ee7\u7eed\u8d2d\u4e70\uff1f", null, 0);
      this.buildPanel(false);
      this.state = 1;
   }

   /**
    * If rebuild is true, starts a new panel. If it is false, appends to the existing one, which
    * must already exist. summaryText shows the 1-based tier number.
    */
   private void buildPanel(boolean rebuild) {
      if(rebuild) {
         this.panel = new MessageBox();
         this.panel.setPosition(this.panelX, this.panelY);
         this.panel.setSize(this.panelWidth, this.panelHeight);
      }

      this.summaryText = "\u7d2f\u8ba1\u8d2d\u4e70 " + (this.tierIndex + 1) + " \u6b21";
      this.panel.addLine("\u6bcf\u6b21\u53ef\u83b7\u5f97\u94f6\u4e24 " + this.rewardCoins, null, 255);
      if(this.bonusCoins > 0) {
         this.panel.addLine("\u53e6\u5916\u6bcf\u6b21\u989d\u5916\u5956\u52b1\u94f6\u4e24" + this.bonusCoins, null, 16711680);
      }

      String[] rewardSummary;
      if(this.tiers != null && (rewardSummary = Rewards.describe(this.tiers[this.tierIndex])) != null) {
         // The last tier uses "this many or more" wording, because completePurchase clamps every
         // later purchase count to the last tier.
         if(this.tierIndex + 1 >= this.tierCount) {
            this.panel.addLine("\u7d2f\u8ba1\u8d2d\u4e70 " + this.tierCount + " \u6b21\u4ee5\u4e0a\uff08\u5305\u62ec" + this.tierCount + "\u6b21\uff09\u5c06\u83b7\u5f97\u4ee5\u4e0b\u5956\u52b1\uff1a", null, 16711680);
         } else {
            this.panel.addLine("\u7d2f\u8ba1\u8d2d\u4e70 " + (this.tierIndex + 1) + " \u6b21\u5c06\u83b7\u5f97\u4ee5\u4e0b\u5956\u52b1\uff1a", null, 16711680);
         }

         this.panel.addLines(rewardSummary, null, 16711680);
      }

      // layout runs after all lines are added.
      this.panel.layout();
   }

   /**
    * A result of 0 means success: it adds 2 to battleCount and completes the purchase. Any other
    * result shows a failure message. Both paths clear the pending purchase.
    */
   public void onPayResult(int result, String message) {
      if(result == 0) {
         ItemShop.battleCount += 2;
         this.completePurchase();
      } else {
         this.state = 1;
         AppHost.instance.showMessage("\u8d2d\u4e70\u5931\u8d25", true);
      }

      AppHost.instance.gameScreen.pendingPurchase = null;
   }

   /**
    * Maps success to result 0 and failure to result 1, then gives the display back to the app
    * host.
    */
   public void PayedCallback(boolean success) {
      if (success) {
         onPayResult(0, "");
      } else {
         onPayResult(1, "");
      }
      Main.display.setCurrent(AppHost.instance);
   }
}
