/*
 * Runs an in-game shop screen. parseShopData turns a tagged text block into menu rows, notes, buy
 * counts and prices, and buildVisibleList with refreshMenu shows the rows of the current category
 * in a PagedList. onKeyPressed moves between categories and opens a description for a leaf row
 * through buildDescription. The purchase is then paid in gold or sent to an SMS payment canvas
 * through showPurchaseDialog, whose answer comes back through PayedCallback and onDialogResult.
 * completePurchase applies the bought effect to the static progress fields, which saveState and
 * loadState persist in one fixed field order, while resultCode selects what onKeyPressed and
 * paintScreen handle.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import com.jalsafen.PaymentCallback;
import com.jalsafen.SmsPaymentCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements PaymentCallback so that SmsPaymentCanvas can report the payment outcome through
 * PayedCallback.
 */
public final class ItemShop implements PaymentCallback {
   /**
    * When this is non-empty, buildDescription shows it in place of both the shop-data note and the
    * item, equipment or material description.
    */
   String overrideNote;
   /**
    * completePurchase adds this id to ownedItems, once only, when a kind 22 purchase completes.
    */
   static short itemCode;

   /**
    * Field initializers run before this body, so titleY is already 8 here. With fontHeight 12 that
    * gives topY = 8 + 12 + 8 = 28. On a 176-wide screen, listWidth = 176 - 20 = 156.
    */
   public ItemShop() {
      this.marginX = 10;
      // Narrow screens of 128 pixels or less use a 6-pixel side margin instead of 10.
      if (AppHost.instance.screenWidth <= 128) {
         this.marginX = 6;
      }

      this.topY = (short)(this.titleY + DrawUtil.fontHeight + this.titleY);
      this.listWidth = (short)(AppHost.instance.screenWidth - (this.marginX << 1));
      // Leaves one font line plus 4 pixels under the list for the price and gold marquee that
      // paintScreen draws.
      this.listHeight = (short)(AppHost.instance.screenHeight - this.topY - DrawUtil.fontHeight - 4);
   }

   /**
    * shopType must already be set, because buy prices are parsed only for the gold shop (type 2).
    * When Config.debug is set, the resource cache is cleared both before and after parsing.
    */
   public final void parseShopData(String text) {
      if (Config.debug) {
         ResourceCache.clearAll();
      }

      String cleaned = DrawUtil.cleanText(text);
      // From how the rows are read: column 0 is the row id, 1 the parent category id, 2 the label,
      // 3 the kind (a row index of ITEM_TABLE) and 4 the target item, equipment or material id.
      this.menuEntries = DrawUtil.parseTable(cleaned, "menu:", "end", "=");
      this.noteTexts = DrawUtil.parseList(cleaned, "note:", "end", "=");
      // buyCounts and buyPrices run parallel to menuEntries, not to visibleEntries. Callers
      // therefore index them with selectedIndex or with a position found in menuEntries.
      this.buyCounts = DrawUtil.parseShortList(cleaned, "buyCount:", "end", "=");
      if (this.shopType == 2) {
         this.buyPrices = DrawUtil.parseShortList(cleaned, "buyPrice:", "end", "=");
      }

      // The bag is refreshed before the menu is built, so that bag-dependent state is current when
      // the list is shown.
      GameData.refreshBag();
      // These three lists are the pools from which the kind 12 random box in completePurchase
      // draws silver amounts, item ids and equipment ids.
      this.moneyAmounts = DrawUtil.readShorts(cleaned, "ErnieMoneyList");
      this.itemIds = DrawUtil.readShorts(cleaned, "ErnieGetItemList");
      this.equipIds = DrawUtil.readShorts(cleaned, "ErnieGetEquipList");
      this.buildVisibleList();
      if (Config.debug) {
         ResourceCache.clearAll();
      }
   }

   /**
    * Selects the menu rows whose parent column matches categoryId, keeping their original order,
    * then rebuilds the on-screen list. If no row matches, visibleEntries is left as it was.
    */
   private void buildVisibleList() {
      // The Vector starts with capacity 1 and grows by 1 per added element.
      Vector entries = new Vector(1, 1);

      for (int i = 0; this.menuEntries != null && i < this.menuEntries.length; i++) {
         if (DrawUtil.parseShort(this.menuEntries[i][1]) == this.categoryId) {
            entries.addElement(this.menuEntries[i]);
         }
      }

      if (entries.size() > 0) {
         this.visibleEntries = new String[entries.size()][];
         entries.copyInto(this.visibleEntries);
      }

      this.refreshMenu();
   }

   /**
    * Scans for the first visible row whose kind is item (1), equipment (2) or material (15), and
    * uses that kind for every row. For those kinds the list switches to layoutMode 1, with icons
    * and buy counts. All other pages use layoutMode 0, a plain list.
    */
   private void refreshMenu() {
      byte kind = 0;
      if (this.visibleEntries != null) {
         for (int i = 0; i < this.visibleEntries.length; i++) {
            // Rows with fewer than four columns have no kind and are skipped, both in this scan
            // and in the sold-out check below.
            if (this.visibleEntries[i].length >= 4) {
               if (DrawUtil.parseByte(this.visibleEntries[i][3]) == ITEM_TABLE[1][0]) {
                  kind = ITEM_TABLE[1][0];
                  break;
               }

               if (DrawUtil.parseByte(this.visibleEntries[i][3]) == ITEM_TABLE[2][0]) {
                  kind = ITEM_TABLE[2][0];
                  break;
               }

               if (DrawUtil.parseByte(this.visibleEntries[i][3]) == ITEM_TABLE[15][0]) {
                  kind = ITEM_TABLE[15][0];
                  break;
               }
            }
         }
      }

      // The PagedList is created once and then cleared on each rebuild, so its position and
      // settings carry over between categories.
      if (this.itemMenu == null) {
         this.itemMenu = new PagedList();
      } else {
         this.itemMenu.clear();
      }

      if (kind == ITEM_TABLE[1][0] || kind == ITEM_TABLE[2][0] || kind == ITEM_TABLE[15][0]) {
         GameData.refreshBag();
         this.itemMenu.layoutMode = 1;
      } else {
         this.itemMenu.layoutMode = 0;
      }

      Image icon = null;
      byte iconWidth = 0;
      byte iconHeight = 0;
      short iconFrame = 0;
      if (this.visibleEntries != null) {
         for (short row = 0; row < this.visibleEntries.length; row++) {
            // Icons are looked up only when the list's spacing is above 1.
            if (this.itemMenu.spacing > 1) {
               short index;
               if (kind == ITEM_TABLE[1][0]) {
                  if ((index = GameData.itemIndex(DrawUtil.parseShort(this.visibleEntries[row][4]))) >= 0 && GameData.itemIconInfo != null) {
                     byte iconId;
                     icon = EquipData.iconImage(iconId = GameData.itemIconInfo[index][0]);
                     iconWidth = EquipData.iconSize(iconId)[0];
                     iconHeight = EquipData.iconSize(iconId)[1];
                     // Icon frames are stored 1-based in the tables and converted here to the
                     // 0-based frame the list expects.
                     iconFrame = (short)(GameData.itemIconInfo[index][1] - 1);
                  }
               } else if (kind == ITEM_TABLE[2][0]) {
                  if ((index = EquipData.indexOf(DrawUtil.parseShort(this.visibleEntries[row][4]))) >= 0 && EquipData.iconTable != null) {
                     byte iconId;
                     icon = EquipData.iconImage(iconId = EquipData.iconTable[index][0]);
                     iconWidth = EquipData.iconSize(iconId)[0];
                     iconHeight = EquipData.iconSize(iconId)[1];
                     iconFrame = (short)(EquipData.iconTable[index][1] - 1);
                  }
               } else if (kind == ITEM_TABLE[15][0]) {
                  // Material icons are grouped by tens of the target id. For example, id 153 reads
                  // row 15 of GameData.upgradeIcons.
                  index = DrawUtil.parseShort(this.visibleEntries[row][4]);
                  if (GameData.upgradeIcons != null) {
                     byte iconId;
                     icon = EquipData.iconImage(iconId = GameData.upgradeIcons[index / 10][0]);
                     iconWidth = EquipData.iconSize(iconId)[0];
                     iconHeight = EquipData.iconSize(iconId)[1];
                     iconFrame = (short)(GameData.upgradeIcons[index / 10][1] - 1);
                  }
               }
            }

            // Defaults to 1 for rows that are not item, equipment or material. For those kinds,
            // the row's position in the full menuEntries is found by id, because buyCounts is
            // parallel to menuEntries. If the id is not found, position 0 is used.
            short count = 1;
            if (kind == ITEM_TABLE[1][0] || kind == ITEM_TABLE[2][0] || kind == ITEM_TABLE[15][0]) {
               short menuIndex = 0;

               for (short j = 0; this.menuEntries != null && j < this.menuEntries.length; j++) {
                  if (DrawUtil.parseShort(this.menuEntries[j][0]) == DrawUtil.parseShort(this.visibleEntries[row][0])) {
                     menuIndex = j;
                     break;
                  }
               }

               // The bounds check keeps the count at 1 when the shop data has fewer buyCount
               // entries than menu rows.
               if (menuIndex < this.buyCounts.length) {
                  count = this.buyCounts[menuIndex];
               }
            }

            // Rows whose one-time or capped service is already used up get the alternate value:
            // attack or drop boost at multiplier 5, upgrades bought twice, talent bought three
            // times, the sword learned, or a feature flag already set.
            int color = 3618615;
            if (this.visibleEntries[row].length >= 4) {
               byte entryKind = DrawUtil.parseByte(this.visibleEntries[row][3]);
               int soldOut = 0;
               if (entryKind == ITEM_TABLE[3][0]) {
                  if (attackBoost[2] >= 5) {
                     soldOut = 1;
                  }
               } else if (entryKind == ITEM_TABLE[4][0]) {
                  if (dropBoost[2] >= 5) {
                     soldOut = 1;
                  }
               } else if (entryKind == ITEM_TABLE[5][0]) {
                  if (unlockedFeatureA) {
                     soldOut = 1;
                  }
               } else if (entryKind == ITEM_TABLE[6][0]) {
                  if (unlockedFeatureB) {
                     soldOut = 1;
                  }
               } else if (entryKind == ITEM_TABLE[7][0]) {
                  if (upgradeLevels[0] >= 2) {
                     soldOut = 1;
                  }
               } else if (entryKind == ITEM_TABLE[9][0]) {
                  if (talentCount >= 3) {
                     soldOut = 1;
                  }
               } else if (entryKind == ITEM_TABLE[14][0]) {
                  if (unlockedFeatureC) {
                     soldOut = 1;
                  }
               } else if (entryKind == ITEM_TABLE[17][0]) {
                  if (swordLevel > 0) {
                     soldOut = 1;
                  }
               } else if (entryKind == ITEM_TABLE[18][0]) {
                  if (unlockedFeatureD) {
                     soldOut = 1;
                  }
               } else if (entryKind == ITEM_TABLE[20][0] && unlockedFeatureE) {
                  soldOut = 1;
               }

               if (soldOut != 0) {
                  color = 16711935;
               }
            }

            this.itemMenu.addItem(this.visibleEntries[row][2], icon, iconWidth, iconHeight, iconFrame, row, count, color);
         }
      }

      // Restores the cursor and clamps it to the last row. For example, cursorIndex 7 with 5 rows
      // becomes 4. Either way, selected finishes equal to cursorIndex.
      if (this.itemMenu.getItemCount() > 0) {
         this.itemMenu.selected = 0;
         if (this.cursorIndex >= this.itemMenu.getItemCount()) {
            this.cursorIndex = (short)(this.itemMenu.getItemCount() - 1);
         } else {
            this.itemMenu.selected = this.cursorIndex;
         }

         this.itemMenu.selected = this.cursorIndex;
      }
   }

   /**
    * A row counts as a category, rather than a buyable leaf, when any menu row names its id as its
    * parent. onKeyPressed and paintScreen use this to choose between opening a submenu and buying.
    */
   private boolean hasCategory(int category) {
      for (short i = 0; this.menuEntries != null && i < this.menuEntries.length; i++) {
         if (DrawUtil.parseShort(this.menuEntries[i][1]) == category) {
            return true;
         }
      }

      return false;
   }

   /**
    * While a sub-screen such as the silver purchase panel is active, it receives every key.
    * Otherwise the key is handled by resultCode: 0 for the list, 1 for the description box, 2 for
    * the result box. Keys are ignored while waiting for payment (3).
    */
   protected final void onKeyPressed(int key) {
      if (AppHost.instance.gameScreen.hasSubScreen) {
         if (AppHost.instance.gameScreen.subScreen != null) {
            AppHost.instance.gameScreen.subScreen.handleKey(key);
         }
      } else {
         BorderDrawer.reset();
         if (this.resultCode == 0) {
            // On a leaf row, this records that the purchase started from the list (returnState 6)
            // and builds the description. On a category row, it enters that category at its first
            // row.
            if (key == 8 || key == KeyCodes.SELECT) {
               short entryId = DrawUtil.parseShort(this.visibleEntries[this.cursorIndex][0]);
               if (!this.hasCategory(entryId)) {
                  // returnState 6 keeps the shop open after the purchase: completePurchase shows
                  // purchaseBox, and onDialogResult returns to the list. Any other value closes
                  // the shop.
                  this.returnState = 6;
                  this.itemKind = DrawUtil.parseByte(this.visibleEntries[this.cursorIndex][3]);
                  this.buildDescription(this.itemKind);
               } else {
                  this.categoryId = entryId;
                  this.cursorIndex = 0;
                  this.buildVisibleList();
               }
               return;
            }

            if (key == KeyCodes.CANCEL) {
               short parentId;
               // A parent id of zero or less marks a top-level row. Cancelling there closes the
               // shop, drops any pending purchase and requests game state 5.
               if ((parentId = DrawUtil.parseShort(this.visibleEntries[this.cursorIndex][1])) <= 0) {
                  AppHost.instance.gameScreen.pendingPurchase = null;
                  AppHost.instance.gameScreen.shop = null;
                  AppHost.instance.gameScreen.nextState = 5;
                  if (Config.debug) {
                     ResourceCache.clearAll();
                  }

                  return;
               }

               // Going back finds the row whose id is the current row's parent and shows that
               // row's own siblings. The loop does not stop early, so each matching row triggers a
               // rebuild.
               for (int i = 0; this.menuEntries != null && i < this.menuEntries.length; i++) {
                  if (DrawUtil.parseShort(this.menuEntries[i][0]) == parentId) {
                     this.categoryId = DrawUtil.parseShort(this.menuEntries[i][1]);
                     this.buildVisibleList();
                  }
               }
            } else if (key == 1) {
               // Keys 1 and 6 move the selection up and down. cursorIndex is copied back because
               // paintScreen and buildDescription read it.
               this.itemMenu.pageUp(true);
               this.cursorIndex = this.itemMenu.selected;
            } else if (key == 6) {
               this.itemMenu.pageDown(true);
               this.cursorIndex = this.itemMenu.selected;
            }
         } else if (this.resultCode == 1) {
            if (key == KeyCodes.CANCEL) {
               // The label passed here is the one onDialogResult compares against, so cancelling
               // from the description produces no failure message.
               this.onDialogResult(1, "返回");
            } else if (key == KeyCodes.SELECT) {
               // The first presses of SELECT scroll the description. Once it is at its end, free
               // bag or equipment slots are checked before anything is charged.
               if (this.messageBox != null) {
                  if (!this.messageBox.isAtEnd()) {
                     this.messageBox.handleKey(6);
                     return;
                  }

                  if (this.itemKind == ITEM_TABLE[2][0]) {
                     if (GameData.countEquips() >= GameData.equipCap) {
                        AppHost.instance.showDialog("包裹中装备格子已满，无法购买，请及时清理", (byte)0, 0);
                        return;
                     }
                  } else if (this.itemKind == ITEM_TABLE[1][0] && GameData.bagCount() >= GameData.bagCapacity) {
                     AppHost.instance.showDialog("包裹中道具格子已满，无法购买，请及时清理", (byte)0, 0);
                     return;
                  }

                  // The gold shop charges directly. In shopType 1, buildDescription has already
                  // started payment for every kind except the flying sword (17), so only that kind
                  // reaches the payment request here.
                  if (this.shopType == 2) {
                     if (GameData.gold < this.price) {
                        AppHost.instance.showDialog("银两不够，是否便捷购买银两？", (byte)1, 2);
                        return;
                     }

                     this.completePurchase();
                  } else if (this.itemKind == ITEM_TABLE[17][0]) {
                     // Rebuilds the sword text with the bonus values in swordBonusMax, for display
                     // on the payment canvas.
                     String description = new StringBuffer()
                        .append("“御剑飞行”，驾驭飞剑自由翱翔（穿越碰撞，同时不遇敌），并附赠超值属性（")
                        .append(Hero.statNames[0])
                        .append("最大值+")
                        .append(swordBonusMax[0])
                        .append("，")
                        .append(Hero.statNames[1])
                        .append("最大值+")
                        .append(swordBonusMax[1])
                        .append("，")
                        .append(Hero.statNames[2])
                        .append("+")
                        .append(swordBonusMax[2])
                        .append("，")
                        .append(Hero.statNames[3])
                        .append("+")
                        .append(swordBonusMax[3])
                        .append("，")
                        .append(Hero.statNames[5])
                        .append("+")
                        .append(swordBonusMax[4])
                        .append("）")
                        .toString();
                     this.showPurchaseDialog(this.itemKind, description, 0, this, this.price);
                  }
               }
            } else if (this.messageBox != null) {
               this.messageBox.handleKey(key);
            }
         } else if (this.resultCode == 2) {
            if (key == KeyCodes.CANCEL) {
               // Leaving the result box rebuilds the list, so rows bought out in the meantime get
               // their sold-out value.
               this.refreshMenu();
               this.resultCode = 0;
               this.purchaseBox = null;
               return;
            }

            if (this.purchaseBox != null) {
               this.purchaseBox.handleKey(key);
            }
         }
      }
   }

   /**
    * Draws the active sub-screen, or else the panel with the part for the current resultCode. List
    * size and position are reapplied on every frame.
    */
   public final void paintScreen(Graphics g) {
      if (AppHost.instance.gameScreen.hasSubScreen) {
         if (AppHost.instance.gameScreen.subScreen != null) {
            AppHost.instance.gameScreen.subScreen.paint(g);
         }
      } else {
         GameMenuScreen.drawPanelBackground1(g, 0, 0, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
         GameMenuScreen.drawPanelFrame(g, 0, 0, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
         if (this.resultCode == 0) {
            if (!AppHost.instance.softKeysHidden) {
               BorderDrawer.drawSoftKeys(g, (byte)3, 3, AppHost.instance.screenHeight - 3, AppHost.instance.screenWidth - 3, AppHost.instance.screenHeight - 3);
            }

            if (this.shopType == 2) {
               DrawUtil.drawShadowText(g, "随身商店", AppHost.instance.screenWidth >> 1, this.titleY, 11867911, 16776944, 17);
            } else {
               DrawUtil.drawShadowText(g, "超值服务", AppHost.instance.screenWidth >> 1, this.titleY, 11867911, 16776944, 17);
            }

            if (this.itemMenu != null) {
               this.itemMenu.setItemSize(this.listWidth, DrawUtil.fontHeight + 2);
               this.itemMenu.setBounds(this.marginX, this.topY, this.listWidth, this.listHeight);
               this.itemMenu.paint(g);
            }

            // selectedIndex is recomputed here from the cursor row's id. buildDescription and
            // completePurchase read it, so they depend on a paint having run after the cursor last
            // moved.
            for (short i = 0; this.menuEntries != null && i < this.menuEntries.length; i++) {
               if (DrawUtil.parseShort(this.menuEntries[i][0]) == DrawUtil.parseShort(this.visibleEntries[this.cursorIndex][0])) {
                  this.selectedIndex = i;
                  break;
               }
            }

            String priceText = "";
            // A price is shown only in the gold shop, only when a price exists for the row, and
            // only for leaf rows, not for categories.
            if (this.shopType == 2
               && this.buyPrices != null
               && this.selectedIndex < this.buyPrices.length
               && !this.hasCategory(DrawUtil.parseShort(this.visibleEntries[this.cursorIndex][0]))) {
               priceText = new StringBuffer().append("价格").append(this.buyPrices[this.selectedIndex]).append(",").toString();
            }

            BorderDrawer.drawMarqueeText(
               g,
               new StringBuffer().append(priceText).append("拥有银两：").append(GameData.gold).toString(),
               23,
               AppHost.instance.screenHeight - DrawUtil.fontHeight - 4,
               AppHost.instance.screenWidth - 46,
               DrawUtil.fontHeight,
               8,
               3,
               16711680
            );
         } else {
            // In the description state, the flying-sword preview animation is drawn above the
            // text, and the text is pushed down by previewRowHeight.
            if (this.resultCode == 1) {
               if (!AppHost.instance.softKeysHidden) {
                  BorderDrawer.drawSoftKeys(g, (byte)3, 3, AppHost.instance.screenHeight - 3, AppHost.instance.screenWidth - 3, AppHost.instance.screenHeight - 3);
               }

               g.setColor(255);
               g.drawString("说明提示", AppHost.instance.screenWidth / 2, this.titleY, 17);
               int textY = this.topY;
               if (this.itemKind == ITEM_TABLE[17][0] && this.previewAnim != null) {
                  this.previewAnim.paint(g);
                  // The animation advances every third tick. At the end of an action, frameCounter
                  // counts down from 3 while the action replays. Each action therefore plays three
                  // times before the next one starts. Actions cycle 8 to 11 when the file has more
                  // than four actions, and 0 to 3 otherwise.
                  if (AppHost.instance.tick % 3 == 0) {
                     if (this.previewAnim.currentFrame() < this.previewAnim.frameCount() - 1) {
                        this.previewAnim.advance(false);
                     } else if (this.frameCounter <= 1) {
                        if (this.previewAnim.animCount() > 4) {
                           if (this.previewAnim.getPose() < 11) {
                              this.previewAnim.setAction(this.previewAnim.getPose() + 1);
                           } else {
                              this.previewAnim.setAction(8);
                           }
                        } else {
                           if (this.previewAnim.getPose() < 3) {
                              this.previewAnim.setAction(this.previewAnim.getPose() + 1);
                           } else {
                              this.previewAnim.setAction(0);
                           }

                           if (this.previewAnim.getPose() == 0) {
                              this.previewY = (short)(this.topY + 80);
                           } else if (this.previewAnim.getPose() == 1) {
                              this.previewY = (short)(this.topY + 80);
                           } else if (this.previewAnim.getPose() == 2) {
                              this.previewY = (short)(this.topY + 80);
                           } else if (this.previewAnim.getPose() == 3) {
                              this.previewY = (short)(this.topY + 80);
                           }

                           this.previewAnim.setPosition(AppHost.instance.screenWidth / 2, this.previewY);
                        }

                        // Resetting to 3 starts the three-play count over for the action just
                        // chosen.
                        this.frameCounter = 3;
                     } else {
                        this.frameCounter--;
                        this.previewAnim.setFrame(0);
                     }
                  }

                  textY += this.previewRowHeight;
                  if (Config.showAnim) {
                     this.previewAnim.drawDebug(g);
                  }
               }

               // The box is repositioned on every frame because textY depends on whether the
               // preview is shown.
               this.messageBox.setPosition(this.marginX, textY);
               this.messageBox.paint(g, 0);
               if (this.shopType == 2) {
                  BorderDrawer.drawMarqueeText(
                     g,
                     new StringBuffer().append("拥有银两：").append(GameData.gold).toString(),
                     23,
                     AppHost.instance.screenHeight - DrawUtil.fontHeight - 4,
                     AppHost.instance.screenWidth - 46,
                     DrawUtil.fontHeight,
                     8,
                     3,
                     16711680
                  );
               }
               return;
            }

            // The result box uses soft-key style 2, against style 3 for the list and the
            // description.
            if (this.resultCode == 2) {
               BorderDrawer.drawSoftKeys(g, (byte)2, 3, AppHost.instance.screenHeight - 3, AppHost.instance.screenWidth - 3, AppHost.instance.screenHeight - 3);
               g.setColor(255);
               g.drawString("购买成功", AppHost.instance.screenWidth / 2, this.titleY, 17);
               this.purchaseBox.paint(g, 0);
            }
         }
      }
   }

   /**
    * Shows a plain informational dialog, with type 0 and option 0.
    */
   private static void showMessage(String text) {
      AppHost.instance.showDialog(text, (byte)0, 0);
   }

   /**
    * Applies the effect of itemKind. When returnState is 6 it fills purchaseBox and switches to
    * resultCode 2; otherwise it closes the shop. It expects selectedIndex and cursorIndex to still
    * point at the bought row, and it requests returnState as the next game state.
    */
   private void completePurchase() {
      if (this.shopType == 2) {
         // Gold is deducted only in the gold shop. The SMS path counts the price in battleCount
         // instead, in onDialogResult.
         GameData.gold -= this.price;
      }

      StringBuffer message;
      (message = new StringBuffer()).append("购买成功！");
      if (this.itemKind == ITEM_TABLE[22][0]) {
         if (!DrawUtil.contains(ownedItems, itemCode)) {
            ownedItems = DrawUtil.append(ownedItems, itemCode);
         }

         // Kind 22 also grants 2000 silver and resets the game panel's mode. It shows no dialog at
         // the end.
         GameData.gold += 2000;
         AppHost.instance.gameScreen.panel.setMode(0);
      } else if (this.itemKind == ITEM_TABLE[24][0]) {
         ownedBadge = true;
      } else if (this.itemKind == ITEM_TABLE[21][0]) {
         bonusPoints += 3;
      } else if (this.itemKind == ITEM_TABLE[20][0]) {
         unlockedFeatureE = true;
      } else if (this.itemKind == ITEM_TABLE[10][0]) {
         // Marks the artifact currently selected in the gift list as owned and reloads its image.
         // This depends on that menu's selection still being the one the player chose.
         if (GameData.artifacts != null && GameData.artifacts[AppHost.instance.gameScreen.menu.giftList.selected] != null) {
            GameData.artifacts[AppHost.instance.gameScreen.menu.giftList.selected].owned = true;
            AppHost.instance.gameScreen.menu.loadGiftImage();
            AppHost.instance.gameScreen.menu.giftBox = null;
         }
      } else if (this.itemKind == ITEM_TABLE[13][0]) {
         EquipLimit.count++;
      } else if (this.itemKind == ITEM_TABLE[0][0]) {
         // Kind 0 restores the attributes at index 3 and 5 of every in-party hero to maxHp and
         // maxSp, grants 1000 silver and resumes the battle with its next round. Nothing happens
         // outside a battle.
         if (AppHost.instance.gameScreen.battle != null) {
            for (byte i = 0; i < AppHost.instance.gameScreen.battle.party.length; i++) {
               if (GameData.heroes[i].inParty) {
                  AppHost.instance.gameScreen.battle.party[i].attrs[3] = AppHost.instance.gameScreen.battle.party[i].maxHp();
                  AppHost.instance.gameScreen.battle.party[i].attrs[5] = AppHost.instance.gameScreen.battle.party[i].maxSp();
               }
            }

            GameData.gold += 1000;
            AppHost.instance.gameScreen.battle.nextRound();
         }
      } else if (this.itemKind == ITEM_TABLE[18][0]) {
         unlockedFeatureD = true;
         AppHost.instance.gameScreen.battle.finishVictory();
      } else if (this.itemKind == ITEM_TABLE[25][0]) {
         unlockedStageA = true;
      } else if (this.itemKind == ITEM_TABLE[26][0]) {
         unlockedStageB = true;
      } else if (this.itemKind == ITEM_TABLE[16][0]) {
         // Kind 16 teaches every party member each skill whose primary bonus is 0 and whose school
         // is not 0, then recalculates the heroes.
         unlockedStageC = true;
         Skill.loadSkillTables();

         for (byte i = 0; Skill.skillNames != null && i < Skill.skillNames.length; i++) {
            short skillId;
            short bonus = Skill.primaryBonus(skillId = Skill.skillIds[i]);
            byte school = Skill.schoolOf(skillId);
            if (bonus == 0 && school != 0) {
               for (byte j = 0; GameData.heroes != null && j < GameData.heroes.length; j++) {
                  if (GameData.heroes[j].inParty) {
                     GameData.learnSkill(GameData.heroes[j], skillId);
                  }
               }
            }
         }

         GameData.recalcHeroes(GameData.heroes);
      } else if (this.itemKind == ITEM_TABLE[3][0]) {
         // Index 1 counts purchases. Index 2 is the multiplier, which starts at 1 and stops at 5,
         // so four purchases reach the cap.
         attackBoost[1]++;
         if (attackBoost[2] < 5) {
            attackBoost[2] = (short)(attackBoost[2] + 1);
         }

         message.append(new StringBuffer().append("恭喜！您获得").append(attackBoost[2]).append("倍战斗经验").toString());
      } else if (this.itemKind == ITEM_TABLE[4][0]) {
         dropBoost[1]++;
         if (dropBoost[2] < 5) {
            dropBoost[2] = (short)(dropBoost[2] + 1);
         }

         message.append(new StringBuffer().append("恭喜！您获得").append(dropBoost[2]).append("倍战斗掉率").toString());
      } else if (this.itemKind == ITEM_TABLE[5][0]) {
         unlockedFeatureA = true;
         message.append("（现已开通此功能）");
      } else if (this.itemKind == ITEM_TABLE[6][0]) {
         unlockedFeatureB = true;
         message.append("（现已开通此功能）");
      } else if (this.itemKind == ITEM_TABLE[7][0]) {
         // Each purchase adds 50 to the stored bonus. Each in-party hero also gains attrs[0] times
         // 50 in attrs[27]; for example, attrs[0] = 20 adds 1000.
         upgradeLevels[0]++;
         upgradeLevels[1] += 50;

         for (byte i = 0; GameData.heroes != null && i < GameData.heroes.length; i++) {
            if (GameData.heroes[i].inParty) {
               GameData.heroes[i].attrs[27] += GameData.heroes[i].attrs[0] * 50;
            }
         }

         message.append(new StringBuffer().append("（当前升级可获得").append(upgradeLevels[1]).append("点额外").append(Hero.statNames[11]).append("点）").toString());
      } else if (this.itemKind == ITEM_TABLE[9][0]) {
         talentCount++;
         // Each talent purchase adds 20 percent to the shown chance, so the cap of 3 in
         // buildDescription gives 60 percent.
         message.append(new StringBuffer().append("（已将出现“天赐”装备概率提升到").append(talentCount * 20).append("%）").toString());
      } else if (this.itemKind == ITEM_TABLE[12][0]) {
         StringBuffer rewards = new StringBuffer("");
         // The number of draws is this row's buy count. Each draw takes 0 to 99: below 70 gives an
         // item, below 93 gives silver, and below 100 gives equipment. Because 70 + 23 + 7 = 100,
         // every draw falls into one of the three.
         byte rolls = (byte)this.buyCounts[this.selectedIndex];
         this.rollResults = new byte[rolls];
         this.rollIndexes = new byte[rolls];
         rewards.append("恭喜您获得");

         for (short i = 0; i < rolls; i++) {
            int roll;
            if ((roll = Math.abs(AppHost.random.nextInt() % 100)) < this.itemChanceLimit) {
               this.rollResults[i] = this.resultItem;
               // The pick is the pool length minus a remainder in 0 to length-1, so it lies in 1
               // to length and is used as pick - 1. With 4 ids the pick is 4, 3, 2 or 1.
               byte pick = (byte)(this.itemIds.length - Math.abs(AppHost.random.nextInt() % this.itemIds.length));
               this.rollIndexes[i] = pick;
               short itemIndex;
               if ((itemIndex = GameData.itemIndex(this.itemIds[this.rollIndexes[i] - 1])) >= 0) {
                  rewards.append(new StringBuffer().append("道具：").append(GameData.itemNames[itemIndex]).append("1个,").toString());
                  GameData.grantItem(this.itemIds[this.rollIndexes[i] - 1], 1);
               }
            } else if (roll < this.itemChanceLimit + this.moneyChanceRange) {
               this.rollResults[i] = 0;
               byte pick = (byte)(this.moneyAmounts.length - Math.abs(AppHost.random.nextInt() % this.moneyAmounts.length));
               this.rollIndexes[i] = pick;
               rewards.append(new StringBuffer().append("银两：").append(this.moneyAmounts[this.rollIndexes[i] - 1]).append(",").toString());
               GameData.gold += this.moneyAmounts[this.rollIndexes[i] - 1];
            } else if (roll < this.itemChanceLimit + this.moneyChanceRange + this.equipChanceRange) {
               this.rollResults[i] = this.resultEquip;
               byte pick = (byte)(this.equipIds.length - Math.abs(AppHost.random.nextInt() % this.equipIds.length));
               this.rollIndexes[i] = pick;
               short equipIndex;
               if ((equipIndex = EquipData.indexOf(this.equipIds[this.rollIndexes[i] - 1])) >= 0) {
                  rewards.append(new StringBuffer().append("装备：").append(EquipData.names[equipIndex]).append("1件,").toString());
                  // Equipment won in shopType 1 is granted at quality 3. Otherwise -1 is passed,
                  // and GameData.grantEquip picks the quality.
                  int quality = -1;
                  if (this.shopType == 1) {
                     quality = 3;
                  }

                  GameData.grantEquip(this.equipIds[this.rollIndexes[i] - 1], quality);
               }
            }
         }

         message.append(rewards.toString());
      } else if (this.itemKind == ITEM_TABLE[14][0]) {
         unlockedFeatureC = true;
         message.append(unlockedFeatureC ? "（现已开通此功能）" : "");
      } else if (this.itemKind == ITEM_TABLE[1][0]) {
         message.append(
            new StringBuffer().append("已获得道具“").append(this.menuEntries[this.selectedIndex][2]).append("”").append(this.buyCounts[this.selectedIndex]).append("个，请及时保存").toString()
         );
         short itemId = DrawUtil.parseShort(this.visibleEntries[this.cursorIndex][4]);
         GameData.grantItem(itemId, this.buyCounts[this.selectedIndex]);
      } else if (this.itemKind == ITEM_TABLE[2][0]) {
         message.append(
            new StringBuffer().append("已获得装备“").append(this.menuEntries[this.selectedIndex][2]).append("”").append(this.buyCounts[this.selectedIndex]).append("个，请及时保存").toString()
         );
         short equipId = DrawUtil.parseShort(this.visibleEntries[this.cursorIndex][4]);
         // Bought equipment comes at quality 2 with 70 percent chance and quality 3 otherwise. It
         // is always quality 3 when the third entry of EquipData.qualityWeights is 100 or more.
         if (EquipData.qualityWeights[2] < 100) {
            int roll;
            if ((roll = Math.abs(AppHost.random.nextInt() % 100)) < 70) {
               GameData.grantEquip(equipId, 2);
            } else if (roll < 100) {
               GameData.grantEquip(equipId, 3);
            }
         } else {
            GameData.grantEquip(equipId, 3);
         }
      } else if (this.itemKind == ITEM_TABLE[15][0]) {
         message.append(
            new StringBuffer().append("已获得材料“").append(this.menuEntries[this.selectedIndex][2]).append("”").append(this.buyCounts[this.selectedIndex]).append("个，请及时保存").toString()
         );
         short materialId = DrawUtil.parseShort(this.visibleEntries[this.cursorIndex][4]);
         // Materials go straight to the pack through giveToPack, not through grantItem.
         GameData.giveToPack(materialId, this.buyCounts[this.selectedIndex]);
      } else if (this.itemKind == ITEM_TABLE[17][0]) {
         swordLevel++;
         message.append("已经学会“御剑飞行”，按9键开启/关闭");
      } else if (this.itemKind == ITEM_TABLE[18][0]) {
         unlockedFeatureD = true;
      } else if (this.itemKind == ITEM_TABLE[19][0]) {
         // Kind 19 raises each party member's attrs[0] by the buy count and sets attrs[2] from
         // BattleScene.expForLevel. The per-hero gains are listed in purchaseBox, which is created
         // here if needed so that the final message is appended to the same box.
         if (this.purchaseBox == null) {
            this.purchaseBox = new MessageBox();
            this.purchaseBox.setPosition(this.marginX, this.topY);
            this.purchaseBox.setSize(this.listWidth, this.listHeight);
         }

         for (byte i = 0; GameData.heroes != null && i < GameData.heroes.length; i++) {
            if (GameData.heroes[i].inParty) {
               GameData.heroes[i].attrs[0] += this.buyCounts[this.selectedIndex];
               GameData.heroes[i].attrs[2] = BattleScene.expForLevel(GameData.heroes[i].attrs[0]);
               this.purchaseBox.addLine(GameData.heroes[i].name, null, 255);
               Quest.showHeroGain(GameData.heroes[i], (byte)this.buyCounts[this.selectedIndex], this.purchaseBox, 0);
            }
         }

         GameData.recalcHeroes(GameData.heroes);
      } else if (this.itemKind == ITEM_TABLE[20][0]) {
         unlockedFeatureE = true;
      } else if (this.itemKind == ITEM_TABLE[8][0]) {
         GameData.gold += this.buyCounts[this.selectedIndex];
         message.append("已获得银两 ").append(this.buyCounts[this.selectedIndex]);
      }

      // Every purchase except kind 0 also writes the first save record.
      if (this.itemKind != ITEM_TABLE[0][0]) {
         message.append("|已保存到第1个记录，谢谢支持！");
         GameData.saveRecord(0);
      }

      saveState();
      // A purchase not opened from the list closes the shop and shows a dialog, except kind 22.
      // One opened from the list shows the message in purchaseBox, with "|" as its line separator.
      if (this.returnState != 6) {
         AppHost.instance.gameScreen.shop = null;
         if (this.itemKind != ITEM_TABLE[22][0]) {
            AppHost.instance.showDialog(message.toString(), (byte)0, 0);
         }
      } else {
         if (this.purchaseBox == null) {
            this.purchaseBox = new MessageBox();
            this.purchaseBox.setPosition(this.marginX, this.topY);
            this.purchaseBox.setSize(this.listWidth, this.listHeight);
         }

         this.purchaseBox.addLine(message.toString(), "|", 255);
         this.purchaseBox.layout();
         this.resultCode = 2;
      }

      AppHost.instance.gameScreen.nextState = this.returnState;
   }

   /**
    * Serializes the static shop and progress fields into one byte array and stores it in slot
    * GameData.slotId. loadState reads them in exactly this order and with the same widths, so a
    * field has to be added or moved in both methods. On an exception the trace is printed and
    * nothing is written.
    */
   public static void saveState() {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);

      try {
         out.writeInt(battleCount);

         for (byte i = 0; i < attackBoost.length; i++) {
            out.writeShort(attackBoost[i]);
         }

         for (byte i = 0; i < dropBoost.length; i++) {
            out.writeShort(dropBoost[i]);
         }

         out.writeBoolean(unlockedFeatureA);
         out.writeBoolean(unlockedFeatureB);
         // Writes upgradeLevels as its raw bytes, with no length prefix, which is two bytes for
         // the initial array.
         out.write(upgradeLevels);
         out.writeShort(gold2Total);
         out.writeShort(talentCount);
         out.writeBoolean(unlockedFeatureC);
         // Variable-length arrays are written as a short count followed by their elements. A null
         // array is written as count 0.
         int ownedCount = ownedItems != null ? ownedItems.length : 0;
         out.writeShort(ownedCount);
         if (ownedCount > 0) {
            for (byte i = 0; i < ownedCount; i++) {
               out.writeShort(ownedItems[i]);
            }
         }

         out.writeByte(swordLevel);
         out.writeBoolean(unlockedFeatureD);
         out.writeByte(saveVersion);
         int rewardCount = Rewards.rewardIds != null ? Rewards.rewardIds.length : 0;
         out.writeShort(rewardCount);
         if (rewardCount > 0) {
            for (byte i = 0; i < rewardCount; i++) {
               out.writeShort(Rewards.rewardIds[i]);
            }
         }

         out.writeShort(bonusPoints);
         out.writeBoolean(unlockedFeatureE);
         out.writeBoolean(ownedBadge);
         out.writeByte(EquipLimit.count);
         out.writeBoolean(unlockedStageA);
         out.writeBoolean(unlockedStageB);
         out.writeBoolean(unlockedStageC);
         byte[] data = buffer.toByteArray();
         GameData.writeSlot(GameData.slotId, data);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads the slot written by saveState in the same field order. If the slot is missing, every
    * field keeps its current value. If reading fails partway, the fields read so far keep their
    * new values and the trace is printed.
    */
   public static void loadState() {
      byte[] data;
      if ((data = GameData.readSlot(GameData.slotId)) != null) {
         ByteArrayInputStream buffer = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(buffer);

         try {
            battleCount = in.readInt();

            for (byte i = 0; i < attackBoost.length; i++) {
               attackBoost[i] = in.readShort();
            }

            for (byte i = 0; i < dropBoost.length; i++) {
               dropBoost[i] = in.readShort();
            }

            unlockedFeatureA = in.readBoolean();
            unlockedFeatureB = in.readBoolean();
            // Fills upgradeLevels with as many bytes as it holds, matching the raw write in
            // saveState.
            in.read(upgradeLevels);
            gold2Total = in.readShort();
            talentCount = in.readShort();
            unlockedFeatureC = in.readBoolean();
            short ownedCount;
            // When the count is 0, ownedItems keeps whatever it held before the load. The reward
            // id list behaves the same way below.
            if ((ownedCount = in.readShort()) > 0) {
               ownedItems = new short[ownedCount];

               for (byte i = 0; i < ownedCount; i++) {
                  ownedItems[i] = in.readShort();
               }
            }

            swordLevel = in.readByte();
            unlockedFeatureD = in.readBoolean();
            saveVersion = in.readByte();
            short rewardCount;
            if ((rewardCount = in.readShort()) > 0) {
               Rewards.rewardIds = new short[rewardCount];

               for (byte i = 0; i < rewardCount; i++) {
                  Rewards.rewardIds[i] = in.readShort();
               }
            }

            bonusPoints = in.readShort();
            unlockedFeatureE = in.readBoolean();
            ownedBadge = in.readBoolean();
            EquipLimit.count = in.readByte();
            unlockedStageA = in.readBoolean();
            unlockedStageB = in.readBoolean();
            unlockedStageC = in.readBoolean();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Asks for payment of a shop kind. callback is cast to ItemShop when mode is 0 and to
    * BuyMoneyPanel otherwise. The kind value indexes ITEM_TABLE directly, which works because the
    * first column equals the row index for all 29 rows.
    */
   public static void showPurchaseDialog(byte kind, String description, int mode, PaymentCallback callback, int amount) {
      if (callback == null) {
         return;
      }

      // Once battleCount, the running paid total, has reached a positive GameConfig.maxPayTotal,
      // the purchase completes without asking for payment.
      if (GameConfig.maxPayTotal > 0 && (battleCount >= GameConfig.maxPayTotal || GameConfig.maxPayTotal <= 0)) {
         if (mode == 0) {
            ((ItemShop)callback).completePurchase();
         } else {
            ((BuyMoneyPanel)callback).completePurchase();
         }
      } else {
         String code;
         // The second ITEM_TABLE column is padded to two digits and then prefixed with "0". For
         // example, 3 becomes "03" and then "003", and 26 becomes "026".
         if (ITEM_TABLE[kind][1] < 10) {
            code = new StringBuffer().append("0").append(ITEM_TABLE[kind][1]).toString();
         } else {
            code = new StringBuffer().append("").append(ITEM_TABLE[kind][1]).toString();
         }

         dialog = new SmsPaymentCanvas(Main.display, new StringBuffer().append("0").append(code).toString(), amount, "该道具或服务", description);
         dialog.setPaymentCallback(callback);
         // Setting the state to 3 makes the caller ignore keys until the canvas answers through
         // PayedCallback.
         if (mode != 0) {
            ((BuyMoneyPanel)callback).state = 3;
         } else {
            ((ItemShop)callback).resultCode = 3;
         }
      }
   }

   /**
    * A result of 0 means paid: the price is added to the running total in battleCount and the
    * purchase completes. Any other result unwinds: the sword preview is dropped, the shop closes
    * or returns to the list according to returnState, and kinds 22, 0 and 18 get their fallback
    * outcome.
    */
   public final void onDialogResult(int result, String label) {
      if (result == 0) {
         battleCount = battleCount + this.price;
         this.completePurchase();
      } else {
         if (this.returnState != 6) {
            if (AppHost.instance.gameScreen.shop.previewAnim != null) {
               AppHost.instance.gameScreen.shop.previewAnim = null;
               if (Config.debug) {
                  ResourceCache.evictUnused(0);
               }
            }

            AppHost.instance.gameScreen.shop = null;
         } else {
            this.resultCode = 0;
         }

         AppHost.instance.gameScreen.nextState = this.returnState;
         // Without payment, kind 22 still resets the panel, kind 0 ends the battle as a defeat and
         // kind 18 ends it as a victory.
         if (this.itemKind == ITEM_TABLE[22][0]) {
            AppHost.instance.gameScreen.panel.setMode(0);
         } else if (this.itemKind == ITEM_TABLE[0][0]) {
            AppHost.instance.gameScreen.battle.finishDefeat();
         } else if (this.itemKind == ITEM_TABLE[18][0]) {
            AppHost.instance.gameScreen.battle.finishVictory();
         }

         // The failure message appears unless the label is the cancel label sent from the
         // description box. PayedCallback passes an empty label, so an unpaid SMS always shows it.
         if (!label.equals("返回")) {
            AppHost.instance.showMessage("购买失败", true);
         }
      }

      AppHost.instance.gameScreen.pendingPurchase = null;
   }

   /**
    * Builds the description text for the selected row and applies per-kind purchase limits. A
    * capped kind shows a message and returns with resultCode unchanged. Otherwise it either starts
    * payment at once (shopType 1, except the sword) or opens the description box at resultCode 1.
    */
   public final void buildDescription(byte kind) {
      StringBuffer text = new StringBuffer();
      if (this.overrideNote != null && !this.overrideNote.equals("")) {
         text.append(this.overrideNote);
      } else if (this.noteTexts != null && this.selectedIndex < this.noteTexts.length && !"".equals(this.noteTexts[this.selectedIndex])) {
         if (kind != ITEM_TABLE[17][0]) {
            text.append(this.noteTexts[this.selectedIndex]);
         }
      } else {
         short targetId = DrawUtil.parseShort(this.visibleEntries[this.cursorIndex][4]);
         short index;
         if (kind == ITEM_TABLE[1][0]) {
            if ((index = GameData.itemIndex(targetId)) >= 0) {
               text.append(GameData.itemLabels[index]);
            }
         } else if (kind == ITEM_TABLE[2][0]) {
            if ((index = EquipData.indexOf(targetId)) >= 0) {
               text.append(EquipData.equipDescs[index]);
            }
         } else if (kind == ITEM_TABLE[15][0]) {
            // Material descriptions are grouped by tens of the target id, as with the material
            // icons in refreshMenu.
            text.append(GameData.materialNames[targetId / 10]);
         }
      }

      if (kind == ITEM_TABLE[3][0]) {
         if (attackBoost[2] > 1) {
            text.append(new StringBuffer().append("当前拥有").append(attackBoost[2]).append("倍战斗经验").toString());
         }

         if (attackBoost[2] >= 5) {
            showMessage(new StringBuffer().append("您当前有最高的").append(attackBoost[2]).append("倍战斗经验，不用再买了！").toString());
            return;
         }

         // Previews the next multiplier. For example, at multiplier 3 the text offers 4.
         text.append(new StringBuffer().append("#本次购买将获得").append(attackBoost[2] + 1).append("倍战斗经验").toString());
      } else if (kind == ITEM_TABLE[4][0]) {
         if (dropBoost[2] > 1) {
            text.append(new StringBuffer().append("当前拥有").append(dropBoost[2]).append("倍战斗掉率").toString());
         }

         if (dropBoost[2] >= 5) {
            showMessage(new StringBuffer().append("您当前有最高的").append(dropBoost[2]).append("倍战斗掉率，不用再买了！").toString());
            return;
         }

         text.append(new StringBuffer().append("#本次购买将获得").append(dropBoost[2] + 1).append("倍战斗掉率").toString());
      } else if (kind == ITEM_TABLE[5][0]) {
         if (unlockedFeatureA) {
            showMessage("您已开通此功能。");
            return;
         }
      } else if (kind == ITEM_TABLE[6][0]) {
         if (unlockedFeatureB) {
            showMessage("您已开通此功能。");
            return;
         }
      } else if (kind == ITEM_TABLE[7][0]) {
         if (upgradeLevels[0] >= 2) {
            showMessage("抱歉，此功能最多购买2次");
            return;
         }

         text.append(
            upgradeLevels[0] > 0
               ? new StringBuffer().append("（当前升级可获得").append(upgradeLevels[1]).append("点额外").append(Hero.statNames[11]).append("点）").toString()
               : ""
         );
      } else {
         if (kind == ITEM_TABLE[8][0]) {
            // The silver purchase kind opens a BuyMoneyPanel sub-screen instead of the
            // description. That panel is created once and then re-initialised each time.
            if (AppHost.instance.gameScreen.subScreen == null) {
               AppHost.instance.gameScreen.subScreen = new BuyMoneyPanel(8000, 0);
            }

            AppHost.instance.gameScreen.subScreen.init();
            AppHost.instance.gameScreen.hasSubScreen = true;
            return;
         }

         if (kind == ITEM_TABLE[9][0]) {
            if (talentCount >= 3) {
               showMessage(new StringBuffer().append("您当前出现“天赐”装备概率已到").append(talentCount * 20).append("%，不能再买了！").toString());
               return;
            }

            text.append(new StringBuffer().append("（本次购买可将出现“天赐”装备概率增加到").append(talentCount * 20 + 20).append("%）").toString());
         } else if (kind == ITEM_TABLE[14][0]) {
            if (unlockedFeatureC) {
               showMessage("您已开通此功能。");
               return;
            }
         } else if (kind == ITEM_TABLE[17][0]) {
            if (swordLevel > 0) {
               showMessage("您已有神功“御剑飞行”，不用再买了！");
               return;
            }

            // Loads the flying-sword preview and reserves 95 pixels for it. paintScreen animates
            // it, and the description box below shrinks by the same height.
            this.previewAnim = new AnimPlayer();
            this.previewAnim.load("/av/yujian03.av", "/av/pics", 0);
            this.previewRowHeight = 95;
            this.previewAnim.setAction(0);
            this.previewY = (short)(this.topY + 80);
            this.previewAnim.setPosition(AppHost.instance.screenWidth >> 1, this.previewY);
            if (this.returnState == 6) {
               text.append(
                  new StringBuffer()
                     .append("“御剑飞行”，驾驭飞剑自由翱翔（穿越碰撞，同时不遇敌），并增加全队人员（包括后面加入队伍的人）")
                     .append(Hero.statNames[0])
                     .append("最大值")
                     .append(swordBonusMax[0])
                     .append("，")
                     .append(Hero.statNames[1])
                     .append("最大值")
                     .append(swordBonusMax[1])
                     .append("，")
                     .append(Hero.statNames[2])
                     .append(swordBonusMax[2])
                     .append("，")
                     .append(Hero.statNames[3])
                     .append(swordBonusMax[3])
                     .append("，")
                     .append(Hero.statNames[5])
                     .append(swordBonusMax[4])
                     .toString()
               );
            }
         } else if (kind == ITEM_TABLE[18][0]) {
            if (unlockedFeatureD) {
               showMessage("您已开通此功能。");
               return;
            }
         } else if (kind == ITEM_TABLE[20][0]) {
            if (unlockedFeatureE) {
               showMessage("您已开通此功能。");
               return;
            }
         } else if (kind == ITEM_TABLE[12][0] && GameData.countEquips() + this.buyCounts[this.selectedIndex] > GameData.equipCap) {
            StringBuffer notice;
            (notice = new StringBuffer()).append("包裹中装备格子");
            if (GameData.equipCap - GameData.countEquips() > 0) {
               notice.append("剩").append(GameData.equipCap - GameData.countEquips()).append("格");
            } else {
               notice.append("已满");
            }

            notice.append("，请清理出").append(this.buyCounts[this.selectedIndex]).append("格子再来吧");
            showMessage(notice.toString());
            return;
         }
      }

      // Prices come from shop data only for purchases opened from the list. The index is
      // selectedIndex, which paintScreen keeps in sync with the cursor.
      if (this.returnState == 6 && this.buyPrices != null) {
         this.price = this.buyPrices[this.selectedIndex];
      }

      int boxHeight = this.listHeight;
      // shopType 1 always charges 2 and goes straight to payment. The sword instead shows its
      // preview and description first, and onKeyPressed starts the payment.
      if (this.shopType == 1) {
         this.price = 2;
         if (kind != ITEM_TABLE[17][0]) {
            this.showPurchaseDialog(kind, text.toString(), 0, this, this.price);
            return;
         }
      }
         if (kind == ITEM_TABLE[17][0] && this.previewAnim != null) {
            boxHeight -= this.previewRowHeight;
         }

      this.messageBox = new MessageBox();
      this.messageBox.setPosition(this.marginX, this.topY);
      this.messageBox.setSize(this.listWidth, boxHeight);
      this.messageBox.addLine(text.toString(), "\n", 255);
      // Only the gold shop adds a cost line under the description.
      if (this.shopType == 2) {
         this.messageBox.addLine(new StringBuffer().append("需花费银两：").append(this.price).toString(), null, 0);
      }

      this.messageBox.layout();
      this.resultCode = 1;
   }

   /**
    * Called by SmsPaymentCanvas with the payment outcome. It maps the outcome to result 0 or 1 for
    * onDialogResult, then makes AppHost.instance the current display again.
    */
   @Override
   public final void PayedCallback(boolean payed) {
      if (payed) {
         this.onDialogResult(0, "");
      } else {
         this.onDialogResult(1, "");
      }
      Main.display.setCurrent(AppHost.instance);
   }

   /**
    * 0 shows the list, 1 the description box, 2 the purchase result box, and 3 means waiting for
    * SMS payment.
    */
   private byte resultCode;
   byte returnState;
   byte itemKind;
   /**
    * The full parsed menu. Category navigation, buy counts and prices all refer to positions in
    * this array.
    */
   private String[][] menuEntries;
   private String[] noteTexts;
   private short[] buyCounts;
   private short[] buyPrices;
   /**
    * The rows of the current category, indexed by cursorIndex and by the row numbers passed to the
    * PagedList.
    */
   private String[][] visibleEntries;
   private short cursorIndex;
   private short categoryId;
   /**
    * Position of the cursor row within menuEntries. It is recomputed in paintScreen and used for
    * buyCounts, buyPrices, noteTexts and labels.
    */
   private short selectedIndex;
   private short marginX;
   private short topY;
   private short listWidth;
   private short listHeight;
   private MessageBox messageBox;
   private MessageBox purchaseBox;
   /**
    * Running total of prices paid through SMS, compared with GameConfig.maxPayTotal, and persisted
    * by saveState.
    */
   static int battleCount;
   /**
    * Index 1 counts purchases and index 2 is the multiplier, from 1 up to 5. dropBoost uses the
    * same layout.
    */
   static short[] attackBoost = new short[]{0, 0, 1};
   static short[] dropBoost = new short[]{0, 0, 1};
   static boolean unlockedFeatureA;
   static byte plainStyle = 25;
   static int damageScale = 1;
   static boolean unlockedFeatureB;
   /**
    * Index 0 counts upgrade purchases, capped at 2. Index 1 holds the accumulated bonus, 50 per
    * purchase.
    */
   static byte[] upgradeLevels = new byte[]{0, 0};
   static short gold2Total;
   static short talentCount;
   static boolean unlockedFeatureC;
   static short[] ownedItems;
   static boolean unlockedFeatureD;
   static byte saveVersion = 1;
   static short bonusPoints;
   static boolean unlockedFeatureE;
   static boolean ownedBadge;
   static byte swordLevel;
   /**
    * Bonuses shown in the flying-sword descriptions, one for each of the statNames entries 0, 1,
    * 2, 3 and 5.
    */
   static final short[] swordBonusMax = new short[]{200, 200, 100, 100, 20};
   static boolean unlockedStageA;
   static boolean unlockedStageB;
   static boolean unlockedStageC;
   /**
    * Each row's first column equals its row index, so both ITEM_TABLE[k][0] and ITEM_TABLE[kind]
    * work as lookups. The second column is the number turned into the payment code in
    * showPurchaseDialog.
    */
   static final byte[][] ITEM_TABLE = new byte[][]{
      {0, (byte)2, (byte)2, (byte)1},
      {1, (byte)3, (byte)3, (byte)0},
      {2, (byte)4, (byte)4, (byte)0},
      {3, (byte)13, (byte)13, (byte)2},
      {4, (byte)14, (byte)10, (byte)5},
      {5, (byte)21, (byte)17, (byte)0},
      {6, (byte)22, (byte)17, (byte)2},
      {7, (byte)23, (byte)17, (byte)5},
      {8, (byte)6, (byte)6, (byte)4},
      {9, (byte)24, (byte)17, (byte)5},
      {10, (byte)38, (byte)3, (byte)0},
      {11, (byte)25, (byte)17, (byte)0},
      {12, (byte)26, (byte)17, (byte)1},
      {13, (byte)39, (byte)17, (byte)0},
      {14, (byte)27, (byte)17, (byte)0},
      {15, (byte)3, (byte)3, (byte)0},
      {16, (byte)25, (byte)17, (byte)5},
      {17, (byte)36, (byte)17, (byte)5},
      {18, (byte)11, (byte)11, (byte)5},
      {19, (byte)15, (byte)15, (byte)2},
      {20, (byte)9, (byte)9, (byte)0},
      {21, (byte)28, (byte)17, (byte)0},
      {22, (byte)1, (byte)1, (byte)3},
      {23, (byte)1, (byte)1, (byte)0},
      {24, (byte)17, (byte)17, (byte)0},
      {25, (byte)10, (byte)17, (byte)5},
      {26, (byte)18, (byte)17, (byte)5},
      {27, (byte)16, (byte)17, (byte)5},
      {28, (byte)17, (byte)17, (byte)5}
   };
   private byte resultNone = 0;
   private byte resultItem = 1;
   private byte resultEquip = 2;
   /**
    * With itemChanceLimit 70 and moneyChanceRange 23, these three ranges cover all 100 roll values
    * of the random box.
    */
   private byte equipChanceRange = 7;
   private byte itemChanceLimit = 70;
   private byte moneyChanceRange = 23;
   private byte[] rollResults;
   private byte[] rollIndexes;
   private short[] moneyAmounts;
   private short[] itemIds;
   private short[] equipIds;
   byte shopType;
   int price;
   private AnimPlayer previewAnim;
   /**
    * Counts how many more times the preview replays the current action before paintScreen moves to
    * the next one.
    */
   private byte frameCounter = 3;
   /**
    * This initializer runs before the constructor sets topY, so it starts at 42. buildDescription
    * later sets it to topY + 80.
    */
   private short previewY = (short)(this.topY + 42);
   /**
    * Height reserved above the description for the sword preview. buildDescription raises it to
    * 95.
    */
   private short previewRowHeight = 56;
   /**
    * Baseline y for titles. The constructor also uses it as top and bottom padding when computing
    * topY.
    */
   private byte titleY = 8;
   private PagedList itemMenu;
   private static SmsPaymentCanvas dialog;
}
