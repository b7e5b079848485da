/*
 * Runs a shop screen in four modes: mode 1 buys items and mode 3 buys equipment from a stock list
 * keyed by itemId in /bin/shop.txt, mode 2 sells carried items and upgrade entries, and mode 4
 * sells individual equipment pieces. Callers set mode and itemId, then call loadResources, which
 * fills entries through rebuildEntries and turns them into PagedList rows through buildList. paint
 * and handleKey then read the entries row at selectedIndex, with state 0 for browsing the list and
 * state 1 for choosing a quantity. buy and sell apply the chosen row to GameData gold and stock,
 * and sell rebuilds the list afterwards.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shop / inventory panel (buy, sell, view item descriptions). Handles item and equipment purchase lists.
 */
public final class ShopPanel {
    /**
     * Static parse of the "item:" section of /bin/shop.txt, shared by all panels. Row i is [0] the
     * key shorts, where [0][0] is matched against itemId, and [1] the item ids that shop sells. It
     * stays null until loadTables runs and is nulled again on cancel so that the next visit
     * re-reads it.
     */
    private static short[][][] shopItems;
    /**
     * Static parse of the "equip:" section, with the same layout as shopItems. It is used by mode
     * 3.
     */
    private static short[][][] equipItems;
    /**
     * Units chosen in state 1, which multiplies the price in paint, handleKey, buy and sell. It is
     * kept at 1 or above and reset to 1 after every transaction or cancel.
     */
    short quantity = 1;
    /**
     * Shop mode chosen by the caller: 1 buys items, 2 sells items and upgrades, 3 buys equipment
     * and 4 sells equipment. Other values produce no entries.
     */
    byte mode;
    /**
     * Input state: 0 moves through the list, and 1 adjusts quantity and confirms. paint shows the
     * quantity arrows only in state 1.
     */
    byte state;
    /**
     * Key looked up in the first column of the shop tables to pick which stock list modes 1 and 3
     * offer. A value of 0 or less matches nothing, so no entries are built.
     */
    byte itemId;
    /**
     * Row of entries shown in the detail line and used by buy and sell. handleKey copies it from
     * itemList.selected after every move.
     */
    private short selectedIndex = 0;
    /**
     * One row per offer, laid out as [id, unit price, count, kind]. For modes 1 and 3 the count is
     * 1 and the kind is unset. For mode 2 the count is the quantity carried and the kind is 1 for
     * an item or 2 for an upgrade. For mode 4 the count is 1 and the kind slot holds the equipment
     * instanceId.
     */
    private int[][] entries;
    private PagedList itemList;
    private Image headerImage;
    private Image goldIcon;
    private Image digitImage;
    private byte cellWidth;
    private byte cellHeight;

    /**
     * Prepares the panel for its current mode and itemId, and must run before paint or handleKey.
     * Entries are rebuilt first because buildList reads them. The selection is reset so that it
     * starts on the first row.
     */
    public final void loadResources() {
        if (Config.debug) {
            ResourceCache.clearAll();
        }
        // Runs before buildList, which builds its rows from the entries made here.
        rebuildEntries();
        if (Quest.arrowImage == null) {
            Quest.arrowImage = ResourceCache.loadImage("/sys/arrow05.png", 0);
        }
        if (this.headerImage == null) {
            // Equipment modes 3 and 4 load header image 13, and item modes 1 and 2 load image 14.
            // The header is loaded only once per panel, so changing mode later keeps the old
            // header.
            int fontIndex = this.mode > 2 ? 13 : 14;
            this.headerImage = ResourceCache.loadImage(new StringBuffer().append("/sys/wenzi").append((byte) fontIndex).append(".png").toString(), 0);
        }
        if (this.goldIcon == null) {
            this.goldIcon = ResourceCache.loadImage("/sys/wenzi12.png", 0);
        }
        // loadDigitSet(1) must run first, because the digit sheet and cell size copied below are read
        // from BorderDrawer after it.
        BorderDrawer.loadDigitSet(1);
        this.digitImage = BorderDrawer.numberDigits;
        this.cellWidth = BorderDrawer.numberDigitWidth;
        this.cellHeight = BorderDrawer.numberDigitHeight;
        this.selectedIndex = 0;
        buildList();
        if (Config.debug) {
            ResourceCache.clearAll();
        }
    }

    /**
     * Finds the row of shopItems (mode 1) or equipItems (mode 3) whose first key equals id. It
     * returns -1 when id is 0 or less, when the table is not loaded, when nothing matches, or when
     * the mode is neither 1 nor 3.
     */
    private short indexOfItem(int id) {
        short result = -1;
        if (this.mode == 1) {
            for (int i = 0; id > 0 && shopItems != null && i < shopItems.length; i++) {
                if (shopItems[i][0][0] == id) {
                    return (short) i;
                }
            }
            return result;
        } else if (this.mode == 3) {
            for (int i = 0; id > 0 && equipItems != null && i < equipItems.length; i++) {
                if (equipItems[i][0][0] == id) {
                    return (short) i;
                }
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * Fills entries for the current mode from the shop tables or the player's stock, and works out
     * each unit price. Modes 2 and 4 first reset entries to null, so an empty stock leaves entries
     * null rather than empty. Modes 1 and 3 return early with the old entries untouched when
     * itemId matches no shop row.
     */
    private void rebuildEntries() {
        if (this.mode == 1) {
            GameData.refreshBag();
            loadTables();
            short index = indexOfItem(this.itemId);
            if (index < 0) {
                return;
            }
            short[] ids = shopItems[index][1];
            if (ids != null) {
                // The array is sized to every listed id. An id that GameData.findItem cannot
                // resolve keeps an all-zero row.
                this.entries = new int[ids.length][4];
                for (short j = 0; j < ids.length; j++) {
                    short itemIndex;
                    if ((itemIndex = GameData.itemIndex(ids[j])) >= 0) {
                        this.entries[j][0] = ids[j];
                        this.entries[j][1] = GameData.itemPrices[itemIndex];
                        if (AppHost.instance.gameScreen.dialog != null) {
                            // While a screen dialog is open, buying prices rise by 20% with
                            // integer math. For example, 50 becomes 50 + 1000/100 = 60, and 7
                            // becomes 7 + 140/100 = 8.
                            this.entries[j][1] += this.entries[j][1] * 20 / 100;
                        }
                        this.entries[j][2] = 1;
                    }
                }
            }
            return;
        } else if (this.mode == 3) {
            EquipData.init();
            loadTables();
            short index = indexOfItem(this.itemId);
            if (index < 0) {
                return;
            }
            short[] ids = equipItems[index][1];
            if (ids != null) {
                this.entries = new int[ids.length][4];
                for (short j = 0; j < ids.length; j++) {
                    short equipIndex;
                    if ((equipIndex = EquipData.indexOf(ids[j])) >= 0) {
                        this.entries[j][0] = ids[j];
                        this.entries[j][1] = EquipData.equipPrices[equipIndex];
                        this.entries[j][2] = 1;
                    }
                }
            }
            return;
        } else if (this.mode == 2) {
            GameData.refreshBag();
            this.entries = null;
            Vector vector = new Vector();
            if (GameData.bagItems != null) {
                for (short j = 0; j < GameData.bagItems.length; j++) {
                    short id;
                    short itemIndex;
                    short price;
                    if ((itemIndex = GameData.itemIndex(id = GameData.bagItems[j][0])) >= 0 && (price = GameData.sellPrices[itemIndex]) > 0) {
                        if (ItemShop.unlockedFeatureC) {
                            // With ItemShop.unlockedFeatureC set, sell prices gain half, so 30
                            // becomes 45 and an odd 7 becomes 7 + 3 = 10.
                            price += price / 2;
                        }
                        short qty = GameData.bagItems[j][1];
                        vector.addElement(new int[]{id, price, qty, 1});
                    }
                }
            }
            for (int i = 0; GameData.materials != null && i < GameData.materials.length; i++) {
                for (int j = 0; GameData.materials[i] != null && j < GameData.materials[i].length; j++) {
                    short id = GameData.materials[i][j][0];
                    // An upgrade id encodes its type as id / 10, which indexes upgradeBase,
                    // upgradeIcons, upgradeNames and upgradeDescriptions, and its rank as id % 10.
                    // For example, id 42 uses type 4 at rank 2.
                    short price = GameData.upgradeBase[GameData.materials[i][j][0] / 10];
                    if (ItemShop.unlockedFeatureC) {
                        price += price / 2;
                    }
                    byte rank;
                    // Rank adjusts the price after the feature bonus. Rank 1 halves it, rank 3
                    // adds half, and rank 2 leaves it unchanged. For example, a base of 40 at rank
                    // 3 gives 60, or 90 with the bonus first.
                    if ((rank = (byte) (GameData.materials[i][j][0] % 10)) == 1) {
                        price /= 2;
                    } else if (rank == 3) {
                        price += price / 2;
                    }
                    short qty = GameData.materials[i][j][1];
                    vector.addElement(new int[]{id, price, qty, 2});
                }
            }
            if (vector.size() > 0) {
                this.entries = new int[vector.size()][4];
                vector.copyInto(this.entries);
            }
            return;
        } else if (this.mode == 4) {
            EquipData.init();
            this.entries = null;
            Vector vector = new Vector();
            for (int i = 0; GameData.equipBag != null && i < GameData.equipBag.length; i++) {
                for (int j = 0; GameData.equipBag[i] != null && j < GameData.equipBag[i].length; j++) {
                    short idx;
                    if ((idx = EquipData.indexOf(GameData.equipBag[i][j].typeId)) >= 0) {
                        short price = EquipData.equipValues[idx];
                        byte rarity;
                        // Rarity is applied before the feature bonus. For example, a value of 100
                        // at rarity 3 gives 150, and then 225 with the bonus. At rarity 1 it gives
                        // 50, and then 75.
                        if ((rarity = GameData.equipBag[i][j].quality) == 1) {
                            price /= 2;
                        } else if (rarity == 3) {
                            price += price / 2;
                        }
                        if (ItemShop.unlockedFeatureC) {
                            price += price / 2;
                        }
                        // Count is fixed at 1, so in handleKey the quantity can never rise above 1
                        // for a single piece.
                        vector.addElement(new int[]{GameData.equipBag[i][j].typeId, price, 1, GameData.equipBag[i][j].uid});
                    }
                }
            }
            if (vector.size() > 0) {
                this.entries = new int[vector.size()][4];
                vector.copyInto(this.entries);
            }
        }
    }

    /**
     * Parses /bin/shop.txt only when either table is missing, and reads the text once for both
     * sections. Every row is split into two comma-separated short lists, from tab-separated
     * columns 0 and 1. A section that fails to parse leaves its table null.
     */
    private static void loadTables() {
        if (shopItems == null || equipItems == null) {
            String text;
            String[][] rows;
            // The same text is parsed again below for the "equip:" section, so it has to stay in
            // scope.
            if ((rows = DrawUtil.parseTable(text = DrawUtil.readText("/bin/shop.txt"), "item:", "end", null, "\t")) != null) {
                shopItems = new short[rows.length][2][];
                for (int i = 0; i < rows.length; i++) {
                    shopItems[i] = new short[2][];
                    shopItems[i][0] = DrawUtil.parseShorts(rows[i][0], ",");
                    shopItems[i][1] = DrawUtil.parseShorts(rows[i][1], ",");
                }
            }
            String[][] equipRows;
            if ((equipRows = DrawUtil.parseTable(text, "equip:", "end", null, "\t")) != null) {
                equipItems = new short[equipRows.length][2][];
                for (int i = 0; i < equipRows.length; i++) {
                    equipItems[i] = new short[2][];
                    equipItems[i][0] = DrawUtil.parseShorts(equipRows[i][0], ",");
                    equipItems[i][1] = DrawUtil.parseShorts(equipRows[i][1], ",");
                }
            }
        }
    }

    /**
     * Turns entries into PagedList rows with a name, an icon sprite frame, an id, a count and a
     * text color, reusing the list object when it already exists. Any exception is printed and
     * swallowed, so a failure leaves a partial list.
     */
    private void buildList() {
        try {
            if (this.itemList == null) {
                this.itemList = new PagedList();
                this.itemList.spacing = Config.listSpacing;
            } else {
                this.itemList.clear();
            }
            // Item selling uses layout 1 and every other mode uses layout 0.
            if (this.mode == 1 || this.mode == 3 || this.mode == 4) {
                this.itemList.layoutMode = 0;
            } else if (this.mode == 2) {
                this.itemList.layoutMode = 1;
            }
            // These are declared outside the loop, so when an icon table is missing a row reuses
            // the previous row's icon, or none on the first row.
            Image icon = null;
            byte dimW = 0;
            byte dimH = 0;
            byte frame = 0;
            for (short j = 0; this.entries != null && j < this.entries.length; j++) {
                if (this.mode == 1) {
                    short itemIndex;
                    if ((itemIndex = GameData.itemIndex(this.entries[j][0])) >= 0) {
                        if (GameData.itemIconInfo != null) {
                            byte iconType;
                            icon = EquipData.iconImage(iconType = GameData.itemIconInfo[itemIndex][0]);
                            dimW = EquipData.iconSize(iconType)[0];
                            dimH = EquipData.iconSize(iconType)[1];
                            frame = (byte) (GameData.itemIconInfo[itemIndex][1] - 1);
                        }
                        this.itemList.addItem(GameData.itemNames[itemIndex], icon, dimW, dimH, frame, this.entries[j][0], this.entries[j][2], 3618615);
                    }
                } else if (this.mode == 2) {
                    short itemIdx = -1;
                    // Only kind-1 rows are resolved through GameData.findItem. Upgrade rows keep
                    // itemIdx at -1 and are drawn from the upgrade tables.
                    if (this.entries[j][3] == 1) {
                        itemIdx = GameData.itemIndex(this.entries[j][0]);
                    }
                    if (this.entries[j][3] == 1) {
                        if (itemIdx >= 0 && GameData.itemIconInfo != null) {
                            byte iconType;
                            icon = EquipData.iconImage(iconType = GameData.itemIconInfo[itemIdx][0]);
                            dimW = EquipData.iconSize(iconType)[0];
                            dimH = EquipData.iconSize(iconType)[1];
                            frame = (byte) (GameData.itemIconInfo[itemIdx][1] - 1);
                        }
                    } else if (this.entries[j][3] == 2 && GameData.upgradeIcons != null) {
                        byte iconType;
                        icon = EquipData.iconImage(iconType = GameData.upgradeIcons[this.entries[j][0] / 10][0]);
                        dimW = EquipData.iconSize(iconType)[0];
                        dimH = EquipData.iconSize(iconType)[1];
                        frame = (byte) (GameData.upgradeIcons[this.entries[j][0] / 10][1] - 1);
                    }
                    // The default suffix is only used in this method when a kind-2 row is built.
                    // For kind 2, rank 1 keeps it, rank 2 picks one suffix and rank 3 the other.
                    String suffix = "(劣质)";
                    byte rank = 0;
                    if (this.entries[j][3] == 2) {
                        rank = (byte) (this.entries[j][0] % 10);
                        if (rank > 1) suffix = rank == 2 ? "(普通)" : "(优质)";
                    }
                    if (this.entries[j][3] == 1) {
                        if (itemIdx >= 0) {
                            this.itemList.addItem(GameData.itemNames[itemIdx], icon, dimW, dimH, frame, this.entries[j][0], this.entries[j][2], 3618615);
                        }
                    } else if (this.entries[j][3] == 2) {
                        // The upgrade text color comes from rarityColors at rank - 1, so rank 1
                        // uses index 0.
                        this.itemList.addItem(new StringBuffer().append(GameData.materialNames[this.entries[j][0] / 10]).append(suffix).toString(), icon, dimW, dimH, frame, this.entries[j][0], this.entries[j][2], EquipData.qualityColors[rank - 1]);
                    }
                } else {
                    short idx;
                    if ((this.mode == 3 || this.mode == 4) && (idx = EquipData.indexOf(this.entries[j][0])) >= 0) {
                        if (EquipData.iconTable != null) {
                            byte iconType;
                            icon = EquipData.iconImage(iconType = EquipData.iconTable[idx][0]);
                            dimW = EquipData.iconSize(iconType)[0];
                            dimH = EquipData.iconSize(iconType)[1];
                            frame = (byte) (EquipData.iconTable[idx][1] - 1);
                        }
                        int color = 3618615;
                        if (this.mode == 4) {
                            // Sold equipment is colored by the rarity of the exact piece, found by
                            // the instanceId stored in column 3.
                            EquipData equip = GameData.findEquip(this.entries[j][3]);
                            color = EquipData.qualityColors[equip.quality - 1];
                        }
                        this.itemList.addItem(EquipData.names[idx], icon, dimW, dimH, frame, this.entries[j][0], this.entries[j][2], color);
                    }
                }
            }
            // The list highlight is reset to the first row on every rebuild. sell restores the
            // earlier position afterwards.
            if (this.itemList.getItemCount() > 0) {
                this.itemList.selected = 0;
            }
        } catch (Exception e) {
            Exception err = e;
            e.printStackTrace();
        }
    }

    /**
     * Draws the whole shop screen while no sub-screen is active, and otherwise hands painting to
     * the sub-screen. From top to bottom it draws the header, the item list, a detail line with
     * the icon, name and total price of the selection, the quantity picker and gold, and the
     * description text. The anchor values are MIDP Graphics flags: 17 is HCENTER|TOP, 20 is
     * LEFT|TOP, 24 is RIGHT|TOP, 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM.
     */
    public final void paint(Graphics graphics) {
        if (!AppHost.instance.gameScreen.hasSubScreen) {
            Graphics gfx = graphics;
            ShopPanel panel = this;
            try {
                // Header height is an 8 px top margin, plus the header image height or one text
                // line, plus 4 px. For example, a 20 px image gives 32.
                int headerH = 8 + DrawUtil.fontHeight + 4;
                if (panel.headerImage != null) {
                    headerH = 8 + panel.headerImage.getHeight() + 4;
                }
                // The bottom area holds two text lines and 10 px of padding. With a 320 px screen,
                // a 16 px line and a 32 px header, bottomH is 42 and listH is 246.
                byte bottomH = (byte) ((DrawUtil.fontHeight << 1) + 10);
                short listH = (short) (AppHost.screenHeight - bottomH - headerH);
                GameMenuScreen.drawPanelBackground1(gfx, 0, 0, AppHost.screenWidth, headerH);
                GameMenuScreen.drawPanelBackground2(gfx, 0, headerH, AppHost.screenWidth, listH);
                GameMenuScreen.drawPanelBackground3(gfx, 0, headerH + listH, AppHost.screenWidth, bottomH);
                GameMenuScreen.drawCardBackground(gfx, 0, headerH, AppHost.screenWidth);
                GameMenuScreen.drawCardBackgroundWide(gfx, 0, headerH + listH - 16, AppHost.screenWidth);
                GameMenuScreen.drawPanelFrame(gfx, 0, 0, AppHost.screenWidth, AppHost.screenHeight);
                if (panel.headerImage != null) {
                    gfx.drawImage(panel.headerImage, AppHost.screenWidth >> 1, 8, 17);
                }
                int listTop = headerH + 4;
                short listW = (short) (AppHost.screenWidth - 20);
                // The list leaves two lines plus 10 px of its area free for the detail line. With
                // listH at 246 and a 16 px line, that gives 204 px of rows.
                short listHeight = (short) (listH - 2 * DrawUtil.fontHeight - 10);
                if (panel.itemList != null) {
                    panel.itemList.setItemSize(6 * BorderDrawer.glyphWidth, DrawUtil.fontHeight + 2);
                    panel.itemList.setBounds(10, listTop, listW, listHeight);
                    panel.itemList.paint(gfx);
                }
                int dividerY = listTop + listHeight;
                GameMenuScreen.drawDividerLines(gfx, 10, dividerY, AppHost.screenWidth - 20);
                int textY = dividerY + 3;
                // This guard, repeated below, keeps an empty or shrunken entries array from being
                // indexed out of range.
                if (panel.entries != null && panel.selectedIndex < panel.entries.length) {
                    Image icon = null;
                    byte iconW = 0;
                    byte iconH = 0;
                    short frame = 0;
                    String label = "";
                    if (panel.mode == 1 || panel.mode == 2) {
                        if (panel.entries[panel.selectedIndex][3] != 2) {
                            short itemIndex;
                            if ((itemIndex = GameData.itemIndex(panel.entries[panel.selectedIndex][0])) >= 0) {
                                byte iconType;
                                icon = EquipData.iconImage(iconType = GameData.itemIconInfo[itemIndex][0]);
                                iconW = EquipData.iconSize(iconType)[0];
                                iconH = EquipData.iconSize(iconType)[1];
                                frame = (short) (GameData.itemIconInfo[itemIndex][1] - 1);
                                label = GameData.itemNames[itemIndex];
                            }
                        } else if (panel.mode == 2 && panel.entries[panel.selectedIndex][3] == 2) {
                            byte iconType;
                            icon = EquipData.iconImage(iconType = GameData.upgradeIcons[panel.entries[panel.selectedIndex][0] / 10][0]);
                            iconW = EquipData.iconSize(iconType)[0];
                            iconH = EquipData.iconSize(iconType)[1];
                            frame = (short) (GameData.upgradeIcons[panel.entries[panel.selectedIndex][0] / 10][1] - 1);
                            byte quality;
                            String suffix = (quality = (byte) (panel.entries[panel.selectedIndex][0] % 10)) == 2 ? "(普通)" : quality == 1 ? "(劣质)" : "(优质)";
                            label = new StringBuffer().append(GameData.materialNames[panel.entries[panel.selectedIndex][0] / 10]).append(suffix).toString();
                        }
                    } else if (panel.mode == 3 || panel.mode == 4) {
                        short idx;
                        if ((idx = EquipData.indexOf(panel.entries[panel.selectedIndex][0])) >= 0) {
                            byte iconType;
                            icon = EquipData.iconImage(iconType = EquipData.iconTable[idx][0]);
                            iconW = EquipData.iconSize(iconType)[0];
                            iconH = EquipData.iconSize(iconType)[1];
                            frame = (short) (EquipData.iconTable[idx][1] - 1);
                            label = EquipData.names[idx];
                        }
                    }
                    if (icon != null) {
                        DrawUtil.drawTile(gfx, icon, iconW, iconH, frame, 10, textY + (DrawUtil.fontHeight - iconH) / 2, 20, 0);
                        gfx.setColor(0);
                        gfx.drawString(label, iconW + 10 + 3, textY, 20);
                    }
                }
                if (panel.entries != null && panel.selectedIndex < panel.entries.length && panel.digitImage != null) {
                    // Outside the quantity state the shown total is the unit price. In state 1 it
                    // is price × quantity, so 60 × 3 shows 180.
                    short qty = panel.state == 1 ? panel.quantity : (short) 1;
                    DrawUtil.drawNumber(gfx, panel.entries[panel.selectedIndex][1] * qty, AppHost.screenWidth - 10, textY + (DrawUtil.fontHeight - panel.cellHeight) / 2, panel.digitImage, panel.cellWidth, panel.cellHeight, 24);
                }
                int bottomY = AppHost.screenHeight - bottomH - 4;
                if (panel.digitImage != null) {
                    short numWidth = (short) (BorderDrawer.digitCount(panel.quantity) * panel.cellWidth);
                    byte arrowHalfW = (byte) (Quest.arrowImage.getWidth() >> 1);
                    byte arrowH = (byte) Quest.arrowImage.getHeight();
                    // The arrows and quantity are only drawn while a quantity is being chosen. The
                    // right arrow is placed after the measured width of the number.
                    if (panel.state == 1) {
                        DrawUtil.drawTile(gfx, Quest.arrowImage, arrowHalfW, arrowH, 0, 10 - AppHost.instance.arrowOffset, bottomY, 36, 0);
                        DrawUtil.drawNumber(gfx, panel.quantity, arrowHalfW + 10 + 2, bottomY - (Quest.arrowImage.getHeight() - panel.cellHeight) / 2, panel.digitImage, panel.cellWidth, panel.cellHeight, 36);
                        DrawUtil.drawTile(gfx, Quest.arrowImage, arrowHalfW, arrowH, 1, arrowHalfW + 10 + 2 + numWidth + 2 + AppHost.instance.arrowOffset, bottomY, 36, 0);
                    }
                }
                // Gold is right-aligned, with its icon placed just left of the digits using the
                // digit count × cellWidth. The icon is drawn from the lower half of its image as
                // frame 1.
                short goldWidth = (short) (BorderDrawer.digitCount(GameData.gold) * panel.cellWidth);
                if (panel.goldIcon != null) {
                    DrawUtil.drawTile(gfx, panel.goldIcon, panel.goldIcon.getWidth(), panel.goldIcon.getHeight() >> 1, 1, AppHost.screenWidth - 10 - goldWidth, bottomY, 40, 0);
                    DrawUtil.drawNumber(gfx, GameData.gold, AppHost.screenWidth - 10, bottomY - (panel.goldIcon.getHeight() / 2 - panel.cellHeight) / 2, panel.digitImage, panel.cellWidth, panel.cellHeight, 40);
                }
                StringBuffer buffer = new StringBuffer();
                // Description text appears in both input states. Mode 1 and mode 3 also append how
                // many of that id the player already holds. Mode 4 asks the exact piece to
                // describe itself.
                if (panel.entries != null && panel.selectedIndex < panel.entries.length && (panel.state == 0 || panel.state == 1)) {
                    if (panel.mode == 1) {
                        short itemIndex;
                        if ((itemIndex = GameData.itemIndex(panel.entries[panel.selectedIndex][0])) >= 0) {
                            if (panel.entries[panel.selectedIndex][1] > 0) {
                                buffer.append(GameData.itemLabels[itemIndex]);
                            } else {
                                buffer.append(new StringBuffer().append(GameData.itemLabels[itemIndex]).append("(非卖品)").toString());
                            }
                            short count = GameData.countOf(panel.entries[panel.selectedIndex][0]);
                            buffer.append(new StringBuffer().append("（当前包裹中有 ").append(count).append(" 个）").toString());
                        }
                    } else if (panel.mode == 2) {
                        if (panel.entries[panel.selectedIndex][3] == 1) {
                            short itemIndex;
                            if ((itemIndex = GameData.itemIndex(panel.entries[panel.selectedIndex][0])) >= 0) {
                                if (panel.entries[panel.selectedIndex][1] > 0) {
                                    buffer.append(GameData.itemLabels[itemIndex]);
                                } else {
                                    buffer.append(new StringBuffer().append(GameData.itemLabels[itemIndex]).append("(非卖品)").toString());
                                }
                            }
                        } else if (panel.entries[panel.selectedIndex][3] == 2) {
                            buffer.append(GameData.materialDescriptions[panel.entries[panel.selectedIndex][0] / 10]);
                        }
                    } else if (panel.mode == 3) {
                        short idx;
                        if ((idx = EquipData.indexOf(panel.entries[panel.selectedIndex][0])) >= 0) {
                            buffer.append(EquipData.equipDescs[idx]);
                            short count = (short) GameData.countEquip(panel.entries[panel.selectedIndex][0]);
                            buffer.append(new StringBuffer().append("（当前包裹中有 ").append(count).append(" 个）").toString());
                        }
                    } else if (panel.mode == 4) {
                        buffer.append(GameData.findEquip(panel.entries[panel.selectedIndex][3]).describe(null, 1));
                    }
                }
                GameMenuScreen.drawBottomText(gfx, buffer.toString(), AppHost.screenHeight - bottomH);
                if (!AppHost.instance.softKeysHidden) {
                    BorderDrawer.drawSoftKeys(gfx, (byte) 3, 3, AppHost.screenHeight - 3, AppHost.screenWidth - 3, AppHost.screenHeight - 3);
                }
            } catch (Exception e) {
                Exception err = e;
                e.printStackTrace();
            }
        } else if (AppHost.instance.gameScreen.subScreen != null) {
            AppHost.instance.gameScreen.subScreen.paint(graphics);
        }
    }

    /**
     * Routes a key either to the active sub-screen or to this panel's state machine. State 0 moves
     * the selection, enters quantity mode, or leaves the shop. State 1 changes quantity or shows
     * the confirmation dialog. This method never changes gold or stock, which only buy and sell
     * change. Exceptions are printed and swallowed.
     */
    public final void handleKey(int key) {
        try {
            // While a sub-screen is open it takes every key, and the panel's state is left alone.
            if (AppHost.instance.gameScreen.hasSubScreen) {
                if (AppHost.instance.gameScreen.subScreen == null) {
                    return;
                }
                AppHost.instance.gameScreen.subScreen.handleKey(key);
                return;
            }
            int code = key;
            ShopPanel panel = this;
            // The border animation advances once for every key the panel itself handles.
            BorderDrawer.reset();
            if (panel.state == 0) {
                // Confirm enters quantity mode only when there is something to pick, so state 1
                // can always index entries.
                if (code == KeyCodes.SELECT || code == 8) {
                    if (panel.entries == null) {
                        return;
                    }
                    panel.state = 1;
                } else if (code == KeyCodes.CANCEL) {
                    // Clearing both static tables forces loadTables to re-read /bin/shop.txt the
                    // next time the shop opens.
                    shopItems = null;
                    equipItems = null;
                    if (AppHost.instance.gameScreen.screenType == 2) {
                        if (AppHost.instance.gameScreen.dialog == null) {
                            return;
                        }
                        AppHost.instance.gameScreen.dialog.confirm();
                        AppHost.instance.gameScreen.dialog.state = 0;
                    } else {
                        AppHost.instance.gameScreen.npcShop = null;
                        AppHost.instance.gameScreen.refresh();
                        AppHost.instance.gameScreen.clearHeldKeys();
                        if (Config.debug) {
                            ResourceCache.clearAll();
                        }
                        AppHost.instance.gameScreen.panel.setMode(0);
                    }
                } else if (code == 1) {
                    panel.itemList.pageUp(true);
                    panel.selectedIndex = (short) panel.itemList.selected;
                } else if (code == 6) {
                    panel.itemList.pageDown(true);
                    panel.selectedIndex = (short) panel.itemList.selected;
                } else if (code == 2) {
                    panel.itemList.moveUp(true);
                    panel.selectedIndex = (short) panel.itemList.selected;
                } else if (code == 5) {
                    panel.itemList.moveDown(true);
                    panel.selectedIndex = (short) panel.itemList.selected;
                } else {
                    return;
                }
            } else if (panel.state == 1) {
                // In buying modes the total is checked against gold before anything else. If the
                // player cannot afford it, a message is shown instead of the purchase
                // confirmation.
                if (code == KeyCodes.SELECT || code == 8) {
                    if (panel.mode == 1 || panel.mode == 3) {
                        // The message is longer and uses flag 1 with two buttons only when no
                        // screen dialog is open. Otherwise it is a plain notice.
                        if (panel.quantity * panel.entries[panel.selectedIndex][1] > GameData.gold) {
                            String msg = "银两不够";
                            int flag = 0;
                            int buttons = 0;
                            if (AppHost.instance.gameScreen.dialog == null) {
                                msg = new StringBuffer().append(msg).append("，是否便捷购买银两？").toString();
                                flag = 1;
                                buttons = 2;
                            }
                            AppHost.showDialog(msg, (byte) flag, buttons);
                            return;
                        }
                    }
                    // The confirmation shows the total as unit price × quantity, so 60 × 3 shows
                    // 180. The verb depends on whether the mode buys or sells.
                    StringBuffer buffer;
                    (buffer = new StringBuffer()).append("一共").append(panel.entries[panel.selectedIndex][1] * panel.quantity).append("银两");
                    if (panel.mode == 1 || panel.mode == 3) {
                        buffer.append("，是否购买？");
                    } else if (panel.mode == 2 || panel.mode == 4) {
                        buffer.append("，是否卖出？");
                    }
                    AppHost.showDialog(buffer.toString(), (byte) 1, 8);
                } else if (code == KeyCodes.CANCEL) {
                    panel.state = 0;
                    panel.quantity = 1;
                } else if (code == 2) {
                    if (panel.quantity <= 1) {
                        return;
                    }
                    --panel.quantity;
                } else if (code == 5) {
                    if (panel.mode == 1 || panel.mode == 3) {
                        if ((panel.quantity + 1) * panel.entries[panel.selectedIndex][1] > GameData.gold) {
                            String msg = "银两不够";
                            int flag = 0;
                            int buttons = 0;
                            if (AppHost.instance.gameScreen.dialog == null) {
                                msg = new StringBuffer().append(msg).append("，是否便捷购买银两？").toString();
                                flag = 1;
                                buttons = 2;
                            }
                            AppHost.showDialog(msg, (byte) flag, buttons);
                            return;
                        }
                        ++panel.quantity;
                    } else if (panel.mode == 2 || panel.mode == 4) {
                        // Selling caps quantity at the count stored in the entry, which is always
                        // 1 in mode 4.
                        if (panel.quantity >= panel.entries[panel.selectedIndex][2]) {
                            return;
                        }
                        ++panel.quantity;
                    }
                } else {
                    return;
                }
            }
        } catch (Exception e) {
            Exception err = e;
            e.printStackTrace();
        }
    }

    /**
     * Applies a purchase for the selected entry when gold covers price × quantity, then resets
     * quantity to 1. It does nothing in sell modes or when entries is null. Unlike sell, it does
     * not rebuild the list.
     */
    public final void buy() {
        if (this.entries != null) {
            int qty;
            if (this.mode == 1) {
                qty = this.entries[this.selectedIndex][1] * this.quantity;
                if (GameData.gold >= qty) {
                    int id;
                    GameData.grantItem(id = this.entries[this.selectedIndex][0], this.quantity);
                    GameData.gold -= qty;
                    this.quantity = 1;
                    AppHost.instance.showMessage("购买成功", true);
                }
                return;
            } else if (this.mode == 3) {
                qty = this.entries[this.selectedIndex][1] * this.quantity;
                if (GameData.gold >= qty) {
                    int id = this.entries[this.selectedIndex][0];
                    // Equipment is added one piece per unit and has the scene's shopEquipQuality,
                    // whereas items are added in a single call with the full quantity.
                    for (int n = 0; n < this.quantity; n++) {
                        GameData.grantEquip(id, AppHost.instance.gameScreen.shopEquipQuality);
                    }
                    GameData.gold -= qty;
                    this.quantity = 1;
                    AppHost.instance.showMessage("购买成功", true);
                }
            }
        }
    }

    /**
     * Applies a sale for the selected entry, then rebuilds entries and the list. Mode 2 sells by
     * kind and mode 4 sells one exact piece by instanceId. The gold paid is unit price × quantity.
     * Afterwards the selection is kept where it was, or moved to the last row if the list got
     * shorter.
     */
    public final void sell() {
        if (this.entries != null) {
            int qty;
            if (this.mode == 2) {
                qty = this.entries[this.selectedIndex][1] * this.quantity;
                // Column 3 decides whether the sale removes carried items (kind 1) or upgrade
                // entries (kind 2). Gold is added in both cases.
                if (this.entries[this.selectedIndex][3] == 1) {
                    int id;
                    GameData.removeItem(id = this.entries[this.selectedIndex][0], this.quantity);
                } else if (this.entries[this.selectedIndex][3] == 2) {
                    int id;
                    GameData.removeFromPack(id = this.entries[this.selectedIndex][0], this.quantity);
                }
                GameData.gold += qty;
                this.quantity = 1;
                // Entries are rebuilt because counts have changed. A stack sold out entirely drops
                // from the list.
                rebuildEntries();
                AppHost.instance.showMessage("物品已卖出", true);
            } else if (this.mode == 4) {
                qty = this.entries[this.selectedIndex][1] * this.quantity;
                int id = this.entries[this.selectedIndex][0];
                int slot = -1;
                short idx;
                if ((idx = EquipData.indexOf(id)) >= 0) {
                    // equipCategory is 1-based and equipStock is 0-based, so category 1 maps to
                    // row 0. Gold is only paid when the equipment id resolves.
                    int category = EquipData.equipCategory[idx] - 1;
                    for (int j = 0; GameData.equipBag != null && GameData.equipBag[category] != null && j < GameData.equipBag[category].length; j++) {
                        if (GameData.equipBag[category][j].uid == this.entries[this.selectedIndex][3]) {
                            slot = j;
                            break;
                        }
                    }
                    // The piece is removed from its category, and slot stays -1 when no instanceId
                    // matched.
                    GameData.equipBag[category] = GameData.removeAt(GameData.equipBag[category], slot);
                    GameData.gold += qty;
                    AppHost.instance.showMessage("装备已卖出", true);
                }
                this.quantity = 1;
                rebuildEntries();
            }
        }
        // Runs even when entries is null. The highlight is then clamped. For example, with five
        // rows and selectedIndex 4, selling the last row leaves four rows, so selectedIndex
        // becomes 3.
        buildList();
        if (this.itemList.getItemCount() > 0) {
            this.itemList.selected = 0;
            if (this.selectedIndex >= this.itemList.getItemCount()) {
                this.selectedIndex = (short) (this.itemList.getItemCount() - 1);
            } else {
                this.itemList.selected = this.selectedIndex;
            }
            this.itemList.selected = this.selectedIndex;
        }
    }
}
