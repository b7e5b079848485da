/*
 * Runs an equipment forging screen with one equipment row, three material rows and a forge button,
 * plus pop-up lists for choosing equipment or materials. load() refreshes game data and rebuilds
 * both lists. paint() draws the main view, the list for the active mode and a description in the
 * bottom bar. keyPressed() drives a three-state mode machine: 1 is the main view, 2 the equipment
 * list, 3 the material list. Chosen items leave the bag while held here and go back when replaced
 * or on exit, so materials, selectedEquip and the bag must change together; while a sub-screen is
 * active, drawing and keys go to it instead.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 装备锻造界面：选一件装备和若干锻造材料。
 */
public final class CraftScreen
{

    // 已选材料，编码为 id * 10 + 品质，0 表示空
    short[] materials = { 0, 0, 0 };
    /**
     * Index into GameData.materialPool choosing which material category is listed; values 0, 1 and
     * 2 select the ore, fur and gem messages in keyPressed.
     */
    byte materialKind;

    /**
     * Index into GameData.equipBag and EquipData.slotNames; it picks the equipment group that is
     * listed and the group a returned equipment goes back into.
     */
    byte equipSlot;

    /**
     * Equipment held on the forge; while set it is not in GameData.equipBag[equipSlot].
     */
    EquipData selectedEquip;

    /**
     * Row under the cursor: 0 is the equipment row, 1..materials.length are material rows and
     * rowCount - 1 is the forge button; with three materials, 4 is the button.
     */
    byte cursor;

    // 1：主画面，2：装备列表，3：材料列表
    private byte mode;

    /**
     * Size of one index-number cell, copied from BorderDrawer in load() and used to place material
     * icons and names after the number.
     */
    private byte indexWidth, indexHeight;

    private Image titleImage;
    private Image craftButtonImage;
    private Image indexImage;

    /**
     * One text line plus padding; paint() raises it to two lines on screens at least 320 pixels
     * tall.
     */
    private int bottomBarHeight = DrawUtil.fontHeight + 6;

    /**
     * Refreshes data before building lists, so the lists match the current bag; images are loaded
     * only on the first call and kept afterwards.
     */
    public final void load()
    {

        if (Config.debug)
            ResourceCache.clearAll();


        GameData.refreshBag();
        buildLists();

        if (titleImage == null)
            titleImage = ResourceCache.loadImage("/sys/wenzi07.png", 1);

        if (craftButtonImage == null)
            craftButtonImage = ResourceCache.loadImage("/sys/wenzi09.png", 1);

        // loadDigitSet(1) must come first so that the digit sheet and cell size read next belong to
        // that set.
        BorderDrawer.loadDigitSet(1);
        indexImage = BorderDrawer.numberDigits;
        indexWidth = BorderDrawer.numberDigitWidth;
        indexHeight = BorderDrawer.numberDigitHeight;
        // Every load returns to the main view, whatever list was open before.
        mode = 1;

        if (Config.debug)
            ResourceCache.clearAll();


    }

    public final void paint(Graphics g)
    {

        // A sub-screen replaces this screen entirely; nothing of the forge view is drawn under it.
        if (AppHost.instance.gameScreen.hasSubScreen)
        {
            if (AppHost.instance.gameScreen.subScreen != null)
                AppHost.instance.gameScreen.subScreen.paint(g);
            return;
        }

        byte gap = 4;
        // On tall screens the bar fits two lines, e.g. fontHeight 16 gives (16 + 2) * 2 + 6 = 42
        // instead of 22, and the gap doubles to 8.
        if (AppHost.instance.screenHeight >= 320)
        {
            bottomBarHeight = (DrawUtil.fontHeight + 2) * 2 + 6;
            gap = 8;

        }
        // 背景画面
        GameMenuScreen.drawPanelBackground2(g, 0, 0, AppHost.instance.screenWidth,
            AppHost.instance.screenHeight - bottomBarHeight);
        GameMenuScreen.drawPanelBackground3(g, 0, AppHost.instance.screenHeight - bottomBarHeight,
            AppHost.instance.screenWidth, bottomBarHeight);
        GameMenuScreen.drawCardBackgroundWide(g, 0, AppHost.instance.screenHeight - bottomBarHeight - 16,
            AppHost.instance.screenWidth);

        // 枠線表示
        GameMenuScreen.drawPanelFrame(g, 0, 0, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
        if (!AppHost.instance.softKeysHidden)
            BorderDrawer.drawSoftKeys(g, (byte) 3, 3, AppHost.instance.screenHeight - 3,
                AppHost.instance.screenWidth - 3, AppHost.instance.screenHeight - 3);

        // Right edge for divider lines and cursor frames, 16 pixels in from the screen width.
        int z = AppHost.instance.screenWidth - 16;

        // タイトルパターン表示

        int titleY = 5;
        // Without a title image the heading starts at y 5 with no extra gap.
        if (titleImage != null)
        {

            g.drawImage(titleImage, AppHost.instance.screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);
            titleY += titleImage.getHeight() + gap;
        }

        int x = AppHost.instance.screenWidth >> 1;
        int y = titleY;
        int rowHeight = DrawUtil.fontHeight + gap;

        DrawUtil.drawOutlinedString(g, "选择装备",
            x, y, 0xffe25c, 0xee7217, Graphics.TOP | Graphics.HCENTER);

        x = 8 + gap;
        // 字体高度 + 间距
        y += DrawUtil.fontHeight + gap;

        // 装备选择栏

        if (selectedEquip != null)
        {

            // A negative index means the equipment id is unknown; the row then shows only its
            // divider and cursor.
            short equipIndex = EquipData.indexOf(selectedEquip.typeId);

            // パターン表示

            if (equipIndex >= 0)
            {

                Image icon = null;
                byte icontype;
                byte iconWidth = 0, iconHeight = 0;
                short frame = 0;
                // iconTable rows hold the icon type in [0] and a 1-based frame number in [1],
                // hence the - 1 below.
                icontype = EquipData.iconTable[equipIndex][0];
                icon = EquipData.iconImage(icontype);
                if (icon != null)
                {
                    iconWidth = EquipData.iconSize(icontype)[0];
                    iconHeight = EquipData.iconSize(icontype)[1];
                    frame = (short)(EquipData.iconTable[equipIndex][1] - 1);

                    // Centres the icon in the row, e.g. rowHeight 20 and iconHeight 16 place it 2
                    // pixels below y.
                    DrawUtil.drawTile(g, icon, iconWidth, iconHeight, frame,
                        x, y + (rowHeight - iconHeight) / 2, Graphics.LEFT | Graphics.TOP, 0);

                }

                // 名称：装备+等级
                g.setColor(EquipData.qualityColors[selectedEquip.quality - 1]);
                // The name starts after the icon; iconWidth stays 0 when no icon loads, so the
                // text then starts at x + 2.
                g.drawString(EquipData.names[equipIndex] + "+" + selectedEquip.enhanceLevel,
                    x + 2 + iconWidth, y + (rowHeight - DrawUtil.fontHeight) / 2, Graphics.LEFT | Graphics.TOP);

            }

        }

        // 区切り線
        GameMenuScreen.drawDividerLines(g, 8, y + rowHeight, z);

        if (cursor == 0)
            // カーソル表示
            GameMenuScreen.drawArrowFrame(g, 8, y, z, rowHeight);

        //下一个
        y += rowHeight + gap;
        //提示选择材料
        DrawUtil.drawShadowText(g, "选择材料",
            AppHost.instance.screenWidth >> 1, y, 0xffe25c, 0xee7217, Graphics.TOP | Graphics.HCENTER);
        y += DrawUtil.fontHeight + gap;


        // 素材
        for (byte row = 1; materials != null && row <= materials.length; row++)
        {

            byte slot = (byte)(row - 1);
            // Each material row sits rowHeight + gap below the previous one, the same step used
            // after the loop to place the button.
            int rowY = y + slot * (rowHeight + gap);

            // 番号

            DrawUtil.drawNumber(g, row, x, rowY + (rowHeight - indexHeight) / 2, indexImage, indexWidth, indexHeight, Graphics.LEFT | Graphics.TOP);

            // 区切り線
            GameMenuScreen.drawDividerLines(g, 8, rowY + rowHeight, z);

            // A slot value of 0 is empty; filled slots hold id * 10 + quality, e.g. 253 is
            // material 25 at quality 3.
            if (materials[slot] > 0)
            {

                // 素材アイコン

                Image materialIcon = null;
                byte materialIconWidth, materialIconHeight;
                short materialFrame;
                byte icontype;
                byte x2 = 0;
                // Dividing by 10 drops the quality digit, giving the row index into
                // GameData.iconInfo and GameData.names.
                icontype = GameData.upgradeIcons[materials[slot] / 10][0];
                materialIcon = EquipData.iconImage(icontype);
                if (materialIcon != null)
                {

                    materialIconWidth = EquipData.iconSize(icontype)[0];
                    materialIconHeight = EquipData.iconSize(icontype)[1];
                    x2 = materialIconWidth;
                    materialFrame = (short)(GameData.upgradeIcons[materials[slot] / 10][1] - 1);
                    DrawUtil.drawTile(g, materialIcon, materialIconWidth, materialIconHeight, materialFrame,
                        x + indexWidth + 2, rowY + (rowHeight - materialIconHeight) / 2,
                        Graphics.LEFT | Graphics.TOP, 0);

                }

                // 素材名表示
                byte quality = (byte)(materials[slot] % 10);
                String str = "(劣质)";
                if (quality == 2)
                    str = "(普通)";
                else if (quality == 3)
                    str = "(优质)";

                // Quality digits 1..3 index qualityColors through quality - 1.
                g.setColor(EquipData.qualityColors[quality - 1]);
                g.drawString(GameData.materialNames[materials[slot] / 10] + str,
                    x + indexWidth + 2 + x2 + 2,
                    rowY + (rowHeight - DrawUtil.fontHeight) / 2, Graphics.LEFT | Graphics.TOP);
            }

            // カーソル表示
            if (cursor == row)
                GameMenuScreen.drawArrowFrame(g, 8, rowY, z, rowHeight);

        }
        //在材料下面加上“开始锻造”的按钮
        y += materials.length * (rowHeight + gap);

        if (craftButtonImage != null)
        {
            // The button image holds two frames stacked vertically, each half the image height;
            // frame 0 is drawn while the cursor is on the button, frame 1 otherwise.
            int k = cursor == rowCount - 1 ? 0 : 1;
            DrawUtil.drawTile(g, craftButtonImage, craftButtonImage.getWidth(), craftButtonImage.getHeight() >> 1,
                (byte) k, AppHost.instance.screenWidth >> 1, y,
                Graphics.HCENTER | Graphics.TOP, 0);
        }
        //画装备/材料选择列表
        PagedList list = null;
        // The list covers two thirds of the screen each way, centred; on 240x320 that is 160x212
        // at (40, 54).
        short x1 = (short)((AppHost.instance.screenWidth / 3) << 1);
        short listHeight = (short)((AppHost.instance.screenHeight / 3) << 1);
        short listX = (short)((AppHost.instance.screenWidth - x1) / 2);
        short listY = (short)((AppHost.instance.screenHeight - listHeight) / 2);
        if (mode == 2)
        {
            //主要装备
            list = equipList;
        }
        else if (mode == 3)
        {
            //锻造材料
            list = materialList;
        }


        // リスト選択時
        if (list != null)
        {

            //背景图
            GameMenuScreen.drawPanelBackground1(g, listX, listY, x1, listHeight);
            // 枠線
            GameMenuScreen.drawPanelFrame(g, listX, listY, x1, listHeight);

            // Size and bounds are set on every paint, so the list follows the current screen size.
            list.setItemSize(x1, DrawUtil.fontHeight + 2);
            list.setBounds(listX, listY, x1, listHeight);
            list.paint(g);

        }
        //画说明信息及其颜色
        StringBuffer text = new StringBuffer();
        int color = 0x373737;

        if (mode == 1)
        {

            if (cursor == 0)
            {

                if (selectedEquip != null)
                {

                    text.append(selectedEquip.describe(null, 1));

                    color = EquipData.qualityColors[selectedEquip.quality - 1];

                }
                else
                    text.append("请按中间键选一件锻造的装备");

            }
            else if (cursor > 0 && cursor <= rowCount - 2)
            {

                if (materials != null && materials[cursor - 1] > 0)
                {

                    byte q = (byte)(materials[cursor - 1] % 10);
                    color = EquipData.qualityColors[q - 1];

                    String zhiliang = "";
                    if (q == 1)
                        zhiliang = "(劣质)";
                    else if (q == 2)
                        zhiliang = "(普通)";
                    else if (q == 3)
                        zhiliang = "(优质)";

                    text.append(zhiliang + "，" + GameData.materialDescriptions[materials[cursor - 1] / 10]);


                }
                else
                {

                    text.append("请按中间键选一个锻造的材料");

                }

            }
            else if (cursor == rowCount - 1)
            {

                text.append("请按中间键锻造装备");

            }

        }
        else if (mode == 2)
        {

            // The equipment list stores each item's uid as its value, so the highlighted entry is
            // looked up by uid.
            if (GameData.equipBag != null)
            {

                short selectedValue = equipList.getSelectedValue();
                EquipData equip = GameData.findEquip(selectedValue);

                if (equip != null)
                {
                    text.append(equip.describe(null, 1));
                    color = EquipData.qualityColors[equip.quality - 1];
                }
            }

        }
        else if (mode == 3)
        {

            // The material list stores encoded values, so the highlighted entry is found by
            // matching column 0 of the pool rows.
            if (GameData.materials != null && GameData.materials[materialKind] != null &&
                GameData.materials[materialKind].length > 0)
            {

                short selectedValue = materialList.getSelectedValue();
                int found = -1;

                for (int j = 0; j < GameData.materials[materialKind].length; j++)
                {
                    if (GameData.materials[materialKind][j][0] == selectedValue)
                    {
                        found = j;
                        break;
                    }
                }

                byte q = (byte)(GameData.materials[materialKind][found][0] % 10);
                color = EquipData.qualityColors[q - 1];
                String zhiliang = "";
                if (q == 1)
                    zhiliang = "(劣质)";
                else if (q == 2)
                    zhiliang = "(普通)";
                else if (q == 3)
                    zhiliang = "(优质)";

                text.append(zhiliang + "，");
                text.append(GameData.materialDescriptions[GameData.materials[materialKind][found][0] / 10]);

            }

        }

        // The colour set here applies to the bottom text, which sits just above the bottom bar.
        g.setColor(color);
        GameMenuScreen.drawBottomText(g, text.toString(), AppHost.instance.screenHeight - bottomBarHeight);

    }

    /**
     * Confirm is SOFT_LEFT or 8, back is SOFT_RIGHT, 1 moves up and 6 moves down; any exception is
     * printed and swallowed, so a failing key press leaves the screen running.
     */
    public final void keyPressed(int k)
    {

        try
        {
            //有子页面
            if (AppHost.instance.gameScreen.hasSubScreen)
            {
                if (AppHost.instance.gameScreen.subScreen != null)
                    AppHost.instance.gameScreen.subScreen.handleKey(k);
            }
            else
            {

                // BorderDrawer is reset on every key handled by this screen, before the mode logic
                // runs.
                BorderDrawer.reset();
                // 装备选择画面
                if (mode == 1)
                {
                    //确定键
                    if (k == KeyCodes.SELECT || k == 8)
                    {

                        if (cursor == 0)
                        {

                            // 打开装备列表，包内没有装备时提示

                            if (selectedEquip != null || (GameData.equipBag != null &&
                                GameData.equipBag[equipSlot] != null))
                            {

                                // Rebuilt before switching so entries removed or returned since
                                // the last build are shown correctly.
                                buildLists();
                                mode = 2;

                            }
                            else
                                AppHost.instance.showMessage("包中无" +
                                    EquipData.slotNames[equipSlot], true);

                        }
                        else if (cursor > 0 && cursor <= rowCount - 2)
                        {

                            //已有材料?
                            if (materials[cursor - 1] > 0 ||
                                (GameData.materials[materialKind] != null &&
                                 GameData.materials[materialKind].length > 0))
                            {

                                buildLists();

                                mode = 3;

                            }
                            else if (materialKind == 0)
                            {

                                AppHost.instance.showMessage("包中无矿石", true);

                            }
                            else if (materialKind == 1)
                            {

                                AppHost.instance.showMessage("包中无毛皮", true);

                            }
                            else if (materialKind == 2)
                            {

                                AppHost.instance.showMessage("包中无宝石", true);

                            }

                        }
                        else if (cursor == rowCount - 1)
                        {

                            if (selectedEquip == null)
                            {
                                AppHost.instance.showMessage( "请选一件装备", true);
                            }
                            else
                            {
                                // 0 is the empty-slot code; when isIdenticalMaterials returns true
                                // for the slots and this value, the player gets 材料不足.
                                byte emptyValue = 0;
                                if (DrawUtil.isIdenticalMaterials(materials, emptyValue))
                                {

                                    //材料不足时
                                    AppHost.instance.showMessage( "材料不足", true);

                                }
                                else
                                {

                                    //已锻造到上限
                                    if (selectedEquip.enhanceLevel >= EquipData.maxEnhance)
                                    {
                                        AppHost.instance.showDialog("抱歉，每件装备只能锻造到+10", (byte) 0, 0);
                                    }
                                    else
                                    {
                                        // The cost comes from the equipment and the chosen
                                        // materials; this screen only shows the dialog and does
                                        // not forge.
                                        short cost = selectedEquip.craftCost(materials);
                                        AppHost.instance.showDialog(
                                            "锻造该装备需花费银两" + cost + "，是否锻造？" ,
                                            (byte) 1, 10);

                                    }
                                }

                            }

                        }

                    }
                    else if (k == KeyCodes.CANCEL)
                    {

                        //退还材料和装备
                        for (byte i = 0; i < materials.length; i++)
                        {

                            if (materials[i] > 0)
                            {

                                GameData.giveToPack(materials[i], 1);
                                materials[i] = 0;

                            }

                        }

                        if (selectedEquip != null)
                        {

                            GameData.equipBag[equipSlot] = GameData.append(
                                GameData.equipBag[equipSlot], selectedEquip);
                            selectedEquip = null;

                        }

                        // The game screen drops its reference to this screen, refreshes and
                        // finishes before the panel selection is reset.
                        AppHost.instance.gameScreen.craftScreen = null;
                        AppHost.instance.gameScreen.refresh();
                        AppHost.instance.gameScreen.clearHeldKeys();
                        if (Config.debug)
                            ResourceCache.clearAll();
                        AppHost.instance.gameScreen.panel.setMode(0);

                    }
                    else if (k == 1)
                    {

                        // Up wraps from row 0 to the button row; down wraps from the button back
                        // to 0.
                        cursor--;

                        if (cursor < 0)
                            cursor = (byte)(rowCount - 1);

                    }
                    else if (k == 6)
                    {

                        cursor++;

                        if (cursor > rowCount - 1)
                            cursor = 0;

                    }

                }
                else if (mode == 2)
                {

                    // Confirm swaps in the highlighted equipment and returns to the main view;
                    // SOFT_RIGHT returns without changes.
                    if (k == KeyCodes.SELECT || k == 8)
                    {

                        selectEquip();
                        mode = 1;

                    }
                    else if (k == KeyCodes.CANCEL)
                        mode = 1;
                    else if (k == 1)
                    {

                        equipList.pageUp(true);

                    }
                    else if (k == 6)
                    {

                        equipList.pageDown(true);

                    }

                }
                else if (mode == 3)
                {

                    if (k == KeyCodes.SELECT || k == 8)
                    {

                        // An empty slot takes the pool entry at the list's selected index, and one
                        // unit is removed from the pack.
                        if (materials[cursor - 1] <= 0)
                        {

                            materials[cursor - 1] = GameData.materials[materialKind][materialList.selected][0];
                            GameData.removeFromPack(materials[cursor - 1], 1);

                        }
                        else
                        {

                            //库存在时
                            if (GameData.materials != null && GameData.materials[materialKind] != null)
                            {

                                // A filled slot takes the new material first and then returns the
                                // previous one; picking the same material removes one unit and
                                // gives one back.
                                short previous = materials[cursor - 1];
                                materials[cursor - 1] = GameData.materials[materialKind][materialList.selected][0];
                                GameData.removeFromPack(materials[cursor - 1], 1);

                                // 既に選択されていたものは即戻
                                GameData.giveToPack(previous, 1);

                            }

                        }

                        mode = 1;

                    }
                    else if (k == KeyCodes.CANCEL)
                        mode = 1;
                    else if (k == 1)
                    {

                        materialList.pageUp(true);

                    }
                    else if (k == 6)
                    {

                        materialList.pageDown(true);

                    }

                }

            }

        }
        catch (Exception e)
        {

            e.printStackTrace();

        }

    }

    /**
     * Reuses both PagedList objects, clearing them, and refills them from the bag and the material
     * pool. Equipment items carry the uid as value, count 1 and a quality colour; material items
     * carry the encoded value and the pool row's second column. When a list has items its
     * selection resets to the first one.
     */
    private void buildLists()
    {

        // リスト作
        if (equipList == null)
        {

            equipList = new PagedList();
            equipList.spacing = Config.listSpacing;
            equipList.layoutMode = 0;

        }
        else
        {
            equipList.clear();
        }

        // List做成
        Image icon = null;
        byte iconWidth = 0, iconHeight = 0;
        short frame = 0;
        byte icontype;
        // The conditions are checked on every pass, so a missing bag or slot group leaves the list
        // empty.
        for (short i = 0; GameData.equipBag != null && GameData.equipBag[equipSlot] != null &&
            i < GameData.equipBag[equipSlot].length; i++)
        {

            // Bag items whose equipment id is unknown are left out of the list.
            short equipIndex = EquipData.indexOf(GameData.equipBag[equipSlot][i].typeId);

            if (equipIndex >= 0)
            {
                if (EquipData.iconTable != null)
                {
                    icontype = EquipData.iconTable[equipIndex][0];
                    icon = EquipData.iconImage(icontype);
                    iconWidth = EquipData.iconSize(icontype)[0];
                    iconHeight = EquipData.iconSize(icontype)[1];
                    frame = (short)(EquipData.iconTable[equipIndex][1] - 1);
                }

                equipList.addItem(
                    EquipData.names[equipIndex] + "+" + GameData.equipBag[equipSlot][i].enhanceLevel,
                    icon,
                    iconWidth, iconHeight, frame,
                    GameData.equipBag[equipSlot][i].uid, 1,
                    EquipData.qualityColors[GameData.equipBag[equipSlot][i].quality - 1]);

            }

        }

        if (equipList.getItemCount() > 0)
            equipList.selected = 0;

        if (materialList == null)
        {

            materialList = new PagedList();
            materialList.spacing = Config.listSpacing;
            materialList.layoutMode = 1;

        }
        else
        {
            materialList.clear();
        }

        for (byte i = 0; GameData.materials != null && GameData.materials[materialKind] != null &&
            i < GameData.materials[materialKind].length; i++)
        {

            if (GameData.upgradeIcons != null)
            {
                // Material icons use the same iconInfo layout as the main view: type in [0],
                // 1-based frame in [1].
                icontype = GameData.upgradeIcons[GameData.materials[materialKind][i][0] / 10][0];
                icon = EquipData.iconImage(icontype);
                iconWidth = EquipData.iconSize(icontype)[0];
                iconHeight = EquipData.iconSize(icontype)[1];
                frame = (short)(GameData.upgradeIcons[GameData.materials[materialKind][i][0] / 10][1] - 1);
            }

            // 素材名表示
            byte quality = (byte)(GameData.materials[materialKind][i][0] % 10);
            String zhiliang = "";
            if (quality == 1)
                zhiliang = "(劣质)";
            else if (quality == 2)
                zhiliang = "(普通)";
            else if (quality == 3)
                zhiliang = "(优质)";


            // Column 0 of a pool row is the encoded material value, which keyPressed later copies
            // into a slot.
            materialList.addItem(GameData.materialNames[GameData.materials[materialKind][i][0] / 10] + zhiliang,
                icon, iconWidth, iconHeight, frame, GameData.materials[materialKind][i][0],
                GameData.materials[materialKind][i][1],
                EquipData.qualityColors[quality - 1]);

        }

        if (materialList.getItemCount() > 0)
            materialList.selected = 0;


    }

    /**
     * Finds the bag item whose uid equals the list's selected value, removes it from the bag and
     * holds it on the forge. The previous holding goes back to the bag only after the removal, so
     * it cannot be matched by the search, and only when its equipId is positive.
     */
    private void selectEquip()
    {

        short selectedValue = equipList.getSelectedValue();

        if (GameData.equipBag != null && GameData.equipBag[equipSlot] != null)
        {

            int found = -1;

            for (int i = 0; i < GameData.equipBag[equipSlot].length; i++)
            {
                if (GameData.equipBag[equipSlot][i].uid == selectedValue)
                {
                    found = i;
                    break;
                }
            }

            // No bag entry holds the selected uid: the forge keeps what it holds.
            if (found < 0)
                return;

            // 保存原来的装备
            short previousId = 0;
            EquipData previous = null;
            if (selectedEquip != null)
            {

                previousId = selectedEquip.typeId;
                previous = selectedEquip;

            }

            // 選択されたものに交換
            selectedEquip = new EquipData();
            selectedEquip = GameData.equipBag[equipSlot][found];
            GameData.equipBag[equipSlot] = GameData.removeAt(GameData.equipBag[equipSlot], found);

            if (previousId > 0)
                GameData.equipBag[equipSlot] = GameData.append(
                    GameData.equipBag[equipSlot], previous);


        }

    }



    private PagedList equipList;

    private PagedList materialList;


    /**
     * Equipment row plus one row per material plus the forge button, 5 with three slots; it is set
     * once when the object is created.
     */
    private byte rowCount = (byte)(materials.length + 2);

}
