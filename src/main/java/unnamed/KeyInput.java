package unnamed;

import java.util.Vector;

public final class KeyInput {
    static short upgradeThreshold = 50;

    /**
     * 根据当前场景状态处理按键事件
     */
    public static void handleKey(int keyCode) {
        try {
            if (GameView.instance.scene.menu == null) {
                GameView.instance.scene.menuPhase = 0;
                return;
            } else if (GameView.instance.scene.overlayActive) {
                if (GameView.instance.scene.overlay != null) {
                    GameView.instance.scene.overlay.onKey(keyCode);
                }
                return;
            } else if (!GameView.instance.scene.menu.inputEnabled) {
                return;
            }

            // 按当前界面分派按键
            int key = keyCode;
            if (GameMenuScreen.screenState == 1) {
                if (key == KeyCodes.CANCEL) {
                    GameMenuScreen.subState = 0;
                    GameMenuScreen.heroes = null;
                    GameMenuScreen.heroIndex = 0;
                    GameMenuScreen.targetCursor = 0;
                    GameMenuScreen.itemCursor = 0;
                    GameMenuScreen.closePopup();
                    GameMenuScreen.systemMenu = null;
                    GameMenuScreen.targetHeroIndex = 0;
                    GameView.instance.scene.menu = null;
                    GameView.instance.scene.resumeScene();
                    GameView.instance.scene.resetKeys();

                    if (Config.performanceMode) {
                        BorderDrawer.release();
                        ResourceCache.clear();
                    }

                    GameSession.reset();
                    GameView.instance.scene.hud.setMode(0);
                } else if (key == 2) {
                    GameView.instance.scene.menu.previousEntry();
                } else if (key == 5) {
                    GameView.instance.scene.menu.nextEntry();
                } else if (key == KeyCodes.SELECT || key == 8) {
                    GameView.instance.scene.menu.openEntry();
                }
            } else if (GameMenuScreen.screenState == 2) {
                if (GameMenuScreen.cacheDirty) {
                    GameMenuScreen.cacheDirty = false;
                    GameMenuScreen.statusCache = null;
                    GameMenuScreen.attrCache = null;
                    GameMenuScreen.equipCache = null;
                    GameMenuScreen.skillCache = null;
                    GameMenuScreen.portraitCache = null;
                }

                if (key == KeyCodes.SELECT || key == 8) {
                    GameMenuScreen.selectionCache = null;
                    GameMenuScreen.screenState = 9;
                    GameView.instance.scene.menu.openTalents();
                } else if (key == KeyCodes.CANCEL) {
                    GameMenuScreen.screenState = 1;
                    GameMenuScreen.heroIndex = 0;
                } else if (key == 42 || key == 35) {
                    GameMenuScreen.onHeroSwitchKey(key);
                }
            } else if (GameMenuScreen.screenState == 9) {
                int dir = keyCode;
                BorderDrawer.reset();
                if (GameMenuScreen.subState == 24) {
                    // 脉与穴位网格
                    if (dir == KeyCodes.SELECT || dir == 8) {
                        // 确认：进入详情视图
                        TalentNode.childLines = null;
                        TalentNode.requirementLines = null;
                        TalentNode.descLines = null;
                        GameMenuScreen.subState = 25;
                    } else if (dir == KeyCodes.CANCEL) {
                        // 返回：退出脉与穴位界面
                        GameMenuScreen.screenState = 2;
                        GameMenuScreen.selectionCache = null;
                    } else if (dir == 1 || dir == 6 || dir == 2 || dir == 5) {
                        // 方向键在网格中移动光标
                        GameMenuScreen.selectionCache = null;
                        GameView.instance.scene.menu.talentCursor = BorderDrawer.nextIndex(TalentNode.groupTable, GameView.instance.scene.menu.talentCursor, dir);
                    }
                } else if (GameMenuScreen.subState == 25) {
                    // 脉或穴位详情视图
                    if (dir == KeyCodes.SELECT || dir == 8) {
                        // 确认：尝试升级此脉或穴位
                        byte slotIndex = TalentNode.indexOf(GameMenuScreen.heroes[GameMenuScreen.heroIndex], GameView.instance.scene.menu.talentCursor);
                        if (slotIndex >= 0) {
                            int actionId = 0;
                            StringBuffer msg = new StringBuffer();
                            if (!GameMenuScreen.heroes[GameMenuScreen.heroIndex].talents[slotIndex].meetsRequirements(GameMenuScreen.heroes[GameMenuScreen.heroIndex])) {
                                GameView.instance.scene.showPurchase(ItemShop.ITEM_TABLE[25][0],
                                        "该脉或穴位有打通条件，是否开通“取消所有脉或穴位的打通条件”的功能（只需开通一次）？",
                                        2, (byte) 1, (byte) 1);
                                TalentNode.childLines = null;
                                TalentNode.requirementLines = null;
                                TalentNode.descLines = null;
                                GameMenuScreen.selectionCache = null;
                                return;
                            }
                            short upgradeCost = GameMenuScreen.heroes[GameMenuScreen.heroIndex].talents[slotIndex].cost;
                            int dialogType;
                            if (upgradeCost > 0) {
                                if (!GameMenuScreen.heroes[GameMenuScreen.heroIndex].talents[slotIndex].isFull()) {
                                    int heroLevel = GameMenuScreen.heroes[GameMenuScreen.heroIndex].attrs[27];
                                    if (heroLevel >= upgradeCost) {
                                        msg.append(new StringBuffer()
                                                .append("升级该脉或穴位需").append(Hero.attrNames[11]).append(upgradeCost).append("点，是否升级？").toString());
                                        dialogType = 1;
                                        actionId = 13;
                                    } else {
                                        msg.append(new StringBuffer()
                                                .append("抱歉，当前").append(Hero.attrNames[11]).append("不够（当前").append(Hero.attrNames[11]).append(heroLevel).append("点），需").append(upgradeCost).append("点").append(Hero.attrNames[11]).append("才能升级（").append(Hero.attrNames[11]).append("通过提高人物等级来获得）！").toString());
                                        dialogType = 0;
                                    }
                                } else {
                                    if (!ItemShop.unlockedStageB) {
                                        String str = new StringBuffer()
                                                .append("该脉或穴位达到它的等级上限")
                                                .append(GameMenuScreen.heroes[GameMenuScreen.heroIndex].talents[slotIndex].getMaxLevel())
                                                .append("级了，是否开通“脉或穴位等级上限翻倍”的功能（只需开通一次）？")
                                                .toString();
                                        GameView.instance.scene.showPurchase(ItemShop.ITEM_TABLE[26][0], str, 2, (byte) 1, (byte) 1);
                                        GameMenuScreen.selectionCache = null;
                                        return;
                                    } else {
                                        msg.append(new StringBuffer()
                                                .append("抱歉，该脉或穴位达到它的等级上限")
                                                .append(GameMenuScreen.heroes[GameMenuScreen.heroIndex].talents[slotIndex].getMaxLevel())
                                                .append("级了，无法继续升级！").toString());
                                        dialogType = 0;
                                    }
                                }
                            } else {
                                msg.append(new StringBuffer()
                                        .append("提示：该脉是自动升级的（其等级为此脉所有穴位等级的和），无需消耗")
                                        .append(Hero.attrNames[11]).append("来升级！").toString());
                                dialogType = 0;
                            }
                            GameView.instance.showConfirm(msg.toString(), (byte) dialogType, actionId);
                        }
                    } else if (dir == KeyCodes.CANCEL) {
                        // 返回：回到网格视图
                        GameMenuScreen.subState = 24;
                        GameMenuScreen.listMaxHeight = 0;
                        GameMenuScreen.listContentHeight = 0;
                        GameMenuScreen.listScrollY = 0;
                        TalentNode.childLines = null;
                        TalentNode.requirementLines = null;
                        TalentNode.descLines = null;
                    } else if (dir == 1 || dir == 6) {
                        // 上下键滚动详情
                        GameMenuScreen.onScrollKey(dir);
                    }
                }
            } else if (GameMenuScreen.screenState == 3) {
                int dir = keyCode;
                BorderDrawer.reset();
                if (GameMenuScreen.subState == 1) {
                    // 技能网格
                    if (dir == KeyCodes.SELECT || dir == 8) {
                        // 确认：进入技能详情视图
                        GameView.instance.scene.menu.detailBox = null;
                        Skill.titleCache = null;
                        Skill.descCache = null;
                        Skill.levelCache = null;
                        Skill.nextLevelCache = null;
                        Skill.requirementCache = null;
                        GameMenuScreen.subState = 2;
                    } else if (dir == KeyCodes.CANCEL) {
                        // 返回：退出技能界面
                        GameMenuScreen.screenState = 1;
                        GameMenuScreen.heroIndex = 0;
                        GameView.instance.scene.menu.detailBox = null;
                        GameMenuScreen.selectionCache = null;
                    } else if (dir == 1 || dir == 6 || dir == 2 || dir == 5) {
                        // 方向键在网格中移动光标
                        GameView.instance.scene.menu.skillCursor = BorderDrawer.nextIndex(Skill.skillPrerequisites, GameView.instance.scene.menu.skillCursor, dir);
                        short[] skillCell;
                        if ((skillCell = Skill.positionOf(GameView.instance.scene.menu.skillCursor)) != null) {
                            GameView.instance.scene.menu.skillX = skillCell[0];
                            GameView.instance.scene.menu.skillY = skillCell[1];
                        }
                        GameMenuScreen.selectionCache = null;
                    } else if (dir == 42 || dir == 35) {
                        // * / # 键切换英雄
                        GameMenuScreen.onHeroSwitchKey(dir);
                        GameView.instance.scene.menu.refreshSkills();
                    }
                } else if (GameMenuScreen.subState == 2) {
                    // 详情视图：显示技能描述和属性
                    if (dir == KeyCodes.SELECT || dir == 8) {
                        // 确认：升级或学习所选技能
                        int dialogType = 0;
                        int actionId = 0;
                        StringBuffer msg = new StringBuffer();
                        short skillIndex = ItemData.findSkill(GameMenuScreen.heroes[GameMenuScreen.heroIndex].skills, GameView.instance.scene.menu.skillCursor);
                        if (skillIndex >= 0) {
                            short cost = Skill.secondaryBonus((short) GameView.instance.scene.menu.skillCursor);
                            short talentLevel = GameMenuScreen.heroes[GameMenuScreen.heroIndex].skills[skillIndex].schoolCostSpent(GameMenuScreen.heroes[GameMenuScreen.heroIndex]);
                            if (cost > 0 && talentLevel < cost) {
                                msg.append(new StringBuffer()
                                        .append("升级此技能需此系所有技能消耗总点数达").append(cost).append("点（此系当前消耗").append(talentLevel).append("点），目前无法升级，请继续升级此系的其它技能！").toString());
                                dialogType = 0;
                            } else if (!GameMenuScreen.heroes[GameMenuScreen.heroIndex].skills[skillIndex].isMaxed()) {
                                msg.append(new StringBuffer().append("升级“").append(GameMenuScreen.heroes[GameMenuScreen.heroIndex].skills[skillIndex].skillName).append("”将消耗1个").append(Hero.attrNames[12]).toString());
                                if (GameMenuScreen.heroes[GameMenuScreen.heroIndex].attrs[28] > 0) {
                                    msg.append("，是否升级？");
                                    dialogType = 1;
                                    actionId = 7;
                                } else {
                                    msg.append(new StringBuffer().append("，").append(Hero.attrNames[12]).append("不够，无法升级！").toString());
                                    dialogType = 0;
                                }
                            } else {
                                short index;
                                if ((index = Skill.indexOfSkill((short) GameMenuScreen.heroes[GameMenuScreen.heroIndex].skills[skillIndex].skillId)) < 0) {
                                    return;
                                }
                                if (GameMenuScreen.heroes[GameMenuScreen.heroIndex].skills[skillIndex].maxLevel > Skill.skillMaxLevels[index]) {
                                    msg.append("已达最高等级！");
                                    dialogType = 0;
                                } else {
                                    msg.append("该技能已达等级上限，");
                                    short idx;
                                    if ((idx = ItemData.indexOfItem(upgradeThreshold)) >= 0) {
                                        short count;
                                        if ((count = ItemData.countOf(upgradeThreshold)) > 0) {
                                            msg.append("提升该技能上限到");
                                            if (Skill.typeOf((short) GameView.instance.scene.menu.skillCursor)[0] != 3) {
                                                msg.append("6级");
                                            } else {
                                                msg.append("24级");
                                            }

                                            msg.append(new StringBuffer().append("需要消耗<1>").append(ItemData.itemNames[idx]).append("</>1个（当前有").append(count).append("个），是否提升该技能等级上限？").toString());
                                            dialogType = 1;
                                            actionId = 14;
                                        } else {
                                            msg.append(new StringBuffer().append("需要消耗<1>").append(ItemData.itemNames[idx]).append("</>1个（当前有").append(count).append("个，").append(ItemData.itemNames[idx]).append(ItemData.itemPrices[idx]).append("银两1个），").toString());
                                            if (ItemData.gold >= ItemData.itemPrices[idx]) {
                                                msg.append(new StringBuffer().append("是否购买1个<1>").append(ItemData.itemNames[idx]).append("</>？").toString());
                                                dialogType = 1;
                                                actionId = 15;
                                            } else {
                                                msg.append("当前银两不够，是否便捷购买银两？");
                                                dialogType = 1;
                                                actionId = 2;
                                            }

                                            msg.append(new StringBuffer().append("（当前有银两").append(ItemData.gold).append("）").toString());
                                        }
                                    }
                                }
                            }
                        } else {
                            // 该技能尚未学习 - 检查学习前提条件
                            if (!ItemShop.unlockedFeatureE) {
                                byte skillSchool = Skill.schoolOf((short) GameView.instance.scene.menu.skillCursor);
                                if (skillSchool != GameMenuScreen.heroes[GameMenuScreen.heroIndex].id) {
                                    String str = new StringBuffer().append("该技能不是“").append(((Hero) GameMenuScreen.heroes[GameMenuScreen.heroIndex]).name).append("”所能学习的技能系，是否开通“学习其它技能系”的功能（只需开通一次）？").toString();
                                    GameView.instance.scene.showPurchase(ItemShop.ITEM_TABLE[16][0], str, 2, (byte) 1, (byte) 1);
                                    return;
                                }
                            }

                            short learnCost;
                            if ((learnCost = Skill.primaryBonus((short) GameView.instance.scene.menu.skillCursor)) > 0) {
                                short itemIndex;
                                if ((itemIndex = ItemData.indexOfItem(learnCost)) >= 0) {
                                    msg.append("学习需：").append(ItemData.itemNames[itemIndex]).append(ItemData.countOf(learnCost) > 0 ? "（有）" : "（无）");
                                    if (ItemData.countOf(learnCost) > 0) {
                                        msg.append("，是否学习此技能？");
                                        dialogType = 1;
                                        actionId = 12;
                                    } else {
                                        msg.append("，无法学习此技能！");
                                        dialogType = 0;
                                    }
                                }
                            }
                        }
                        GameView.instance.showConfirm(msg.toString(), (byte) dialogType, actionId);
                    } else if (dir == KeyCodes.CANCEL) {
                        // 返回：回到技能网格
                        GameMenuScreen.subState = 1;
                        GameMenuScreen.listMaxHeight = 0;
                        GameMenuScreen.listContentHeight = 0;
                        GameMenuScreen.listScrollY = 0;
                        Skill.titleCache = null;
                        Skill.descCache = null;
                        Skill.levelCache = null;
                        Skill.nextLevelCache = null;
                        Skill.requirementCache = null;
                    } else if ((dir == 1 || dir == 6)) {
                        // 上下键滚动详情
                        GameMenuScreen.onScrollKey(dir);
                    }
                }
            } else {
                if (GameMenuScreen.screenState == 5) {
                    handleItemKey(keyCode);
                } else if (GameMenuScreen.screenState == 4) {
                    // 装备界面
                    int dir = keyCode;
                    BorderDrawer.reset();
                    if (GameMenuScreen.popupItems == null) {
                        if (GameMenuScreen.subState == 3) {
                            if (dir == KeyCodes.SELECT || dir == 8) {
                                if (GameMenuScreen.heroes[GameMenuScreen.heroIndex].equips[GameView.instance.scene.menu.equipSlot] != null
                                        && GameMenuScreen.heroes[GameMenuScreen.heroIndex].equips[GameView.instance.scene.menu.equipSlot].itemId > 0) {
                                    GameMenuScreen.popupItems = new String[]{"信息", "脱下", "丢弃"};
                                    GameMenuScreen.popupSelection = 0;
                                    return;
                                }
                                GameView.instance.scene.menu.loadSlotItems();
                                if (GameView.instance.scene.menu.slotLists[GameView.instance.scene.menu.equipSlot].count() > 0) {
                                    GameView.instance.scene.menu.detailBox = null;
                                    GameMenuScreen.subState = 5;
                                    GameView.instance.scene.menu.slotLists[GameView.instance.scene.menu.equipSlot].selected = true;
                                    if (GameView.instance.scene.menu.slotSelector != null) {
                                        GameView.instance.scene.menu.slotSelector.selected = false;
                                    }
                                    GameMenuScreen.selectionCache = null;
                                    return;
                                }
                                GameView.instance.showTip(new StringBuffer().append("包中无").append(EquipData.slotNames[GameView.instance.scene.menu.equipSlot])
                                        .toString(), true);
                                return;
                            }
                            if (dir != KeyCodes.CANCEL) {
                                if (dir == 1) {
                                    if (GameView.instance.scene.menu.slotSelector != null) {
                                        GameView.instance.scene.menu.slotSelector.moveUp(true);
                                        GameView.instance.scene.menu.equipSlot = (byte) GameView.instance.scene.menu.slotSelector.index;
                                    }
                                    GameView.instance.scene.menu.loadSlotItems();
                                    return;
                                }
                                if (dir == 6) {
                                    if (GameView.instance.scene.menu.slotSelector != null) {
                                        GameView.instance.scene.menu.slotSelector.moveDown(true);
                                        GameView.instance.scene.menu.equipSlot = (byte) GameView.instance.scene.menu.slotSelector.index;
                                    }
                                    GameView.instance.scene.menu.loadSlotItems();
                                    return;
                                }
                                if (dir != 2 && dir != 5) {
                                    if (dir != 42 && dir != 35) {
                                        return;
                                    }
                                    GameMenuScreen.onHeroSwitchKey(dir);
                                    GameView.instance.scene.menu.refreshEquipment();
                                    return;
                                }
                                if (GameView.instance.scene.menu.slotLists[GameView.instance.scene.menu.equipSlot].count() > 0) {
                                    GameMenuScreen.subState = 5;
                                    GameView.instance.scene.menu.slotLists[GameView.instance.scene.menu.equipSlot].selected = true;
                                    if (GameView.instance.scene.menu.slotSelector != null) {
                                        GameView.instance.scene.menu.slotSelector.selected = false;
                                    }
                                    GameMenuScreen.selectionCache = null;
                                    return;
                                }
                                return;
                            }
                            GameMenuScreen.screenState = 1;
                            GameMenuScreen.heroIndex = 0;
                            GameView.instance.scene.menu.equipSlot = 0;
                            GameView.instance.scene.menu.detailBox = null;
                            GameMenuScreen.closePopup();
                        } else {
                            if (GameMenuScreen.subState == 4 || GameMenuScreen.subState == 6) {
                                if (dir == KeyCodes.CANCEL) {
                                    if (GameMenuScreen.subState == 4) {
                                        GameMenuScreen.subState = 3;
                                        return;
                                    }
                                    GameMenuScreen.subState = 5;
                                    return;
                                }
                                if (GameView.instance.scene.menu.detailBox != null) {
                                    GameView.instance.scene.menu.detailBox.scroll(dir);
                                    return;
                                }
                                return;
                            }
                            if (GameMenuScreen.subState != 5) {
                                return;
                            }
                            if (dir == KeyCodes.SELECT || dir == 8) {
                                if (GameView.instance.scene.menu.slotLists[GameView.instance.scene.menu.equipSlot].count() > 0) {
                                    GameMenuScreen.popupItems = new String[]{"穿上", "信息", "丢弃"};
                                    return;
                                }
                                return;
                            }
                            if (dir == KeyCodes.CANCEL) {
                                GameMenuScreen.screenState = 1;
                                GameMenuScreen.heroIndex = 0;
                                GameView.instance.scene.menu.equipSlot = 0;
                                GameView.instance.scene.menu.detailBox = null;
                                GameMenuScreen.closePopup();
                                return;
                            }
                            if (dir == 1) {
                                GameView.instance.scene.menu.detailBox = null;
                                GameView.instance.scene.menu.slotLists[GameView.instance.scene.menu.equipSlot].moveUp(true);
                                return;
                            }
                            if (dir == 6) {
                                GameView.instance.scene.menu.detailBox = null;
                                GameView.instance.scene.menu.slotLists[GameView.instance.scene.menu.equipSlot].moveDown(true);
                                return;
                            }
                            if (dir != 2 && dir != 5) {
                                return;
                            }
                            GameMenuScreen.subState = 3;
                            GameView.instance.scene.menu.slotLists[GameView.instance.scene.menu.equipSlot].selected = false;
                            if (GameView.instance.scene.menu.slotSelector != null) {
                                GameView.instance.scene.menu.slotSelector.selected = true;
                            }
                        }
                        GameMenuScreen.selectionCache = null;
                        return;
                    }
                    if (dir == KeyCodes.SELECT || dir == 8) {
                        if (GameMenuScreen.subState == 3) {
                            if (GameMenuScreen.popupItems[GameMenuScreen.popupSelection].equals("信息")) {
                                GameView.instance.scene.menu.detailBox = null;
                                GameMenuScreen.selectionCache = null;
                                GameMenuScreen.subState = 4;
                            } else if (GameMenuScreen.popupItems[GameMenuScreen.popupSelection].equals("脱下")) {
                                GameMenuScreen menu = GameView.instance.scene.menu;
                                if (GameMenuScreen.heroes[GameMenuScreen.heroIndex].equips[menu.equipSlot] != null && GameMenuScreen.heroes[GameMenuScreen.heroIndex].equips[menu.equipSlot].itemId > 0) {
                                    ItemData.bagEquips[menu.equipSlot] = ItemData.appendItem(ItemData.bagEquips[menu.equipSlot], GameMenuScreen.heroes[GameMenuScreen.heroIndex].equips[menu.equipSlot]);
                                    GameMenuScreen.heroes[GameMenuScreen.heroIndex].equips[menu.equipSlot] = null;
                                    menu.refreshEquipment();
                                    menu.loadSlotItems();
                                    ItemData.unequipAll(new Hero[]{GameMenuScreen.heroes[GameMenuScreen.heroIndex]});
                                }
                            } else if (GameMenuScreen.popupItems[GameMenuScreen.popupSelection].equals("换装")) {
                                GameView.instance.scene.menu.loadSlotItems();
                                if (GameView.instance.scene.menu.slotLists[GameView.instance.scene.menu.equipSlot].count() > 0) {
                                    GameView.instance.scene.menu.detailBox = null;
                                    GameMenuScreen.subState = 5;
                                    GameView.instance.scene.menu.slotLists[GameView.instance.scene.menu.equipSlot].selected = true;
                                } else {
                                    GameView.instance.showTip(new StringBuffer().append("包中无")
                                            .append(EquipData.slotNames[GameView.instance.scene.menu.equipSlot]).toString(), true);
                                }
                            } else if (GameMenuScreen.popupItems[GameMenuScreen.popupSelection].equals("丢弃")) {
                                GameView.instance.showConfirm("是否丢弃该装备？", (byte) 1, 6);
                            }
                        } else if (GameMenuScreen.subState == 5) {
                            if (GameMenuScreen.popupItems[GameMenuScreen.popupSelection].equals("信息")) {
                                GameView.instance.scene.menu.detailBox = null;
                                GameMenuScreen.selectionCache = null;
                                GameMenuScreen.subState = 6;
                            } else if (GameMenuScreen.popupItems[GameMenuScreen.popupSelection].equals("穿上")) {
                                if (GameView.instance.scene.menu.canWearSelected()) {
                                    GameView.instance.scene.menu.equipSelected();
                                    GameMenuScreen.subState = 3;
                                    GameView.instance.scene.menu.slotLists[GameView.instance.scene.menu.equipSlot].selected = false;
                                    if (GameView.instance.scene.menu.slotSelector != null) {
                                        GameView.instance.scene.menu.slotSelector.selected = true;
                                    }
                                    GameMenuScreen.selectionCache = null;
                                } else if (ItemShop.bonusPoints > 0) {
                                    String str = new StringBuffer()
                                            .append("能力不够，您目前有")
                                            .append(ItemShop.bonusPoints)
                                            .append("次强行装备的机会，是否使用1次机会穿上该装备？")
                                            .toString();
                                    GameView.instance.showConfirm(str, (byte) 1, 4);
                                } else {
                                    GameView.instance.scene.showPurchase(ItemShop.ITEM_TABLE[21][0],
                                            "抱歉，能力不够，您目前没有强行装备的机会，本次购买您将获得3次强行装备的机会，是否购买？",
                                            2, (byte) 1, (byte) 1);
                                }
                            } else if (GameMenuScreen.popupItems[GameMenuScreen.popupSelection].equals("丢弃")) {
                                GameView.instance.showConfirm("是否丢弃该装备？", (byte) 1, 6);
                            }
                        }
                        GameMenuScreen.closePopup();
                        return;
                    }
                    if (dir == KeyCodes.CANCEL) {
                        GameMenuScreen.closePopup();
                        return;
                    }
                    if (dir == 1) {
                        if (--GameMenuScreen.popupSelection < 0) {
                            GameMenuScreen.popupSelection = (byte) (GameMenuScreen.popupItems.length - 1);
                            return;
                        }
                    } else if (dir == 6 && ++GameMenuScreen.popupSelection > GameMenuScreen.popupItems.length - 1) {
                        GameMenuScreen.popupSelection = 0;
                    }
                } else if (GameMenuScreen.screenState == 7) {
                    int dir = keyCode;
                    BorderDrawer.reset();
                    if (GameMenuScreen.subState == 14) {
                        if (dir == KeyCodes.SELECT || dir == 8) {
                            if (GameView.instance.scene.menu.infoEntry == null) {
                                return;
                            }
                            InfoPanel.detailLines = null;
                            GameMenuScreen.subState = 15;
                        } else if (dir == KeyCodes.CANCEL) {
                            GameMenuScreen.screenState = 1;
                            GameView.instance.scene.menu.infoEntry = null;
                            GameMenuScreen.tabIndex = 0;
                        } else if (dir == 1) {
                            if (GameView.instance.scene.menu.infoList == null) {
                                return;
                            }
                            GameView.instance.scene.menu.infoList.moveUp(true);
                        } else if (dir == 6) {
                            if (GameView.instance.scene.menu.infoList == null) {
                                return;
                            }
                            GameView.instance.scene.menu.infoList.moveDown(true);
                        } else if (dir == 2) {
                            if (GameMenuScreen.tabIndex > 0) {
                                GameMenuScreen.tabIndex--;
                            } else {
                                GameMenuScreen.tabIndex = (byte) (InfoPanel.tabCount - 1);
                            }
                            GameView.instance.scene.menu.refreshInfo();
                        } else if (dir == 5) {
                            if (GameMenuScreen.tabIndex < InfoPanel.tabCount - 1) {
                                GameMenuScreen.tabIndex++;
                            } else {
                                GameMenuScreen.tabIndex = 0;
                            }
                            GameView.instance.scene.menu.refreshInfo();
                        }
                    } else if (GameMenuScreen.subState == 15) {
                        if (dir == KeyCodes.CANCEL) {
                            GameMenuScreen.subState = 14;
                            GameMenuScreen.listMaxHeight = 0;
                            GameMenuScreen.listContentHeight = 0;
                            GameMenuScreen.listScrollY = 0;
                            InfoPanel.detailLines = null;
                        } else if (dir == 1 || dir == 6) {
                            GameMenuScreen.onScrollKey(dir);
                        }
                    }
                } else if (GameMenuScreen.screenState == 8) {
                    // 系统菜单：存档、读档、设置、帮助、返回标题
                    int dir = keyCode;
                    if (GameMenuScreen.systemMenu != null && GameMenuScreen.systemMenu.count() > 0) {
                        if (GameMenuScreen.subState == 16) {
                            if (dir != KeyCodes.SELECT && dir != 8) {
                                if (dir == 1) {
                                    GameMenuScreen.systemMenu.moveUp(true);
                                } else if (dir == 6) {
                                    GameMenuScreen.systemMenu.moveDown(true);
                                } else {
                                    if (dir != KeyCodes.CANCEL) {
                                        return;
                                    }
                                    GameMenuScreen.screenState = 1;
                                    GameMenuScreen.subState = 0;
                                    GameMenuScreen.systemMenu = null;
                                }
                            } else if (GameMenuScreen.systemMenu.selectedText().equals("储存记录")) {
                                if (ItemData.saveInfo == null) {
                                    ItemData.loadSaveInfo();
                                }
                                GameView.instance.scene.menu.saveCursor = 0;
                                GameMenuScreen.subState = 19;
                            } else if (GameMenuScreen.systemMenu.selectedText().equals("读取记录")) {
                                if (ItemData.saveInfo == null) {
                                    ItemData.loadSaveInfo();
                                }
                                GameView.instance.scene.menu.saveCursor = 0;
                                GameMenuScreen.subState = 20;
                            } else if (GameMenuScreen.systemMenu.selectedText().equals("游戏设置")) {
                                GameMenuScreen.subState = 17;
                            } else if (GameMenuScreen.systemMenu.selectedText().equals("游戏帮助")) {
                                GameView.instance.scene.menu.loadHelp();
                                GameMenuScreen.subState = 18;
                            } else {
                                if (!GameMenuScreen.systemMenu.selectedText().equals("返回标题")) {
                                    return;
                                }
                                ItemData.cleanup();
                                if (Config.forceGc) {
                                    try {
                                        System.gc();
                                        Thread.sleep(200L);
                                    } catch (InterruptedException e1) {}
                                }
                                Main.instance.stopMusic();
                                Main.instance.showMenu();
                            }
                        } else if (GameMenuScreen.subState != 19 && GameMenuScreen.subState != 20) {
                            if (GameMenuScreen.subState == 18) {
                                if (dir != 8 && dir != KeyCodes.SELECT) {
                                    if (dir == KeyCodes.CANCEL) {
                                        GameMenuScreen.buildSystemMenu(GameView.instance.scene.menu.systemMenuItems, true, true);
                                        GameMenuScreen.subState = 16;
                                    } else if (dir == 1) {
                                        GameMenuScreen.systemMenu.moveUp(true);
                                    } else {
                                        if (dir != 6) {
                                            return;
                                        }
                                        GameMenuScreen.systemMenu.moveDown(true);
                                    }
                                } else {
                                    GameMenuScreen.subState = 21;
                                }
                            } else if (GameMenuScreen.subState == 21) {
                                if (dir == KeyCodes.CANCEL) {
                                    GameMenuScreen.subState = 18;
                                    GameView.instance.scene.menu.helpView = null;
                                } else {
                                    if (GameView.instance.scene.menu.helpView == null) {
                                        return;
                                    }
                                    GameView.instance.scene.menu.helpView.scroll(dir);
                                }
                            } else {
                                if (GameMenuScreen.subState != 17) {
                                    return;
                                }
                                if (dir != KeyCodes.CANCEL) {
                                    SettingsScreen.onKey(dir);
                                    return;
                                }
                                GameMenuScreen.subState = 16;
                                SettingsScreen.optionLabels = null;
                                SettingsScreen.optionValues = null;
                            }
                        } else if (dir != KeyCodes.SELECT && dir != 8) {
                            if (dir == 1) {
                                if (GameView.instance.scene.menu.saveCursor > 0) {
                                    GameView.instance.scene.menu.saveCursor--;
                                } else {
                                    GameView.instance.scene.menu.saveCursor = (byte) (ItemData.saveSlots.length - 1);
                                }
                            } else if (dir == 6) {
                                if (GameView.instance.scene.menu.saveCursor < ItemData.saveSlots.length - 1) {
                                    GameView.instance.scene.menu.saveCursor++;
                                } else {
                                    GameView.instance.scene.menu.saveCursor = 0;
                                }
                            } else {
                                if (dir != KeyCodes.CANCEL) {
                                    return;
                                }
                                GameMenuScreen.subState = 16;
                            }
                        } else {
                            byte slot = GameView.instance.scene.menu.saveCursor;
                            if (GameMenuScreen.subState == 19) {
                                // 第一个存档位之外的存档需开通附加存档
                                if (ItemShop.extraSavesUnlocked || slot <= 0) {
                                    ItemData.save(slot);
                                    String str = new StringBuffer()
                                            .append("存储完成，已保存到第 ")
                                            .append(slot + 1)
                                            .append(" 个记录，谢谢支持！")
                                            .toString();
                                    GameView.instance.showConfirm(str, (byte) 0, 0);
                                    return;
                                }
                                GameView.instance.scene.showPurchase(ItemShop.ITEM_TABLE[20][0],
                                        "该存档为附加存档，是否开通使用附加存档？",
                                        2, (byte) 1, (byte) 1);
                            } else {
                                if (ItemData.saveData != null && ItemData.saveData[slot] != null) {
                                    ItemData.cleanup();
                                    Main.instance.loadRequested = true;
                                    Main.instance.saveSlot = slot;
                                    Main.instance.continueGame();
                                    return;
                                }
                                GameView.instance.showTip("没有存档数据", true);
                            }
                        }
                    }
                } else if (GameMenuScreen.screenState == 6) {
                    handleGemKey(keyCode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * 神器界面中的按键处理
     */
    private static void handleGemKey(int keyCode) {
        if (ItemData.amulets != null) {
            if (GameMenuScreen.subState == 22) {
                int dir = keyCode;
                if (dir == KeyCodes.SELECT || dir == 8) {
                    if (ItemData.amulets[GameView.instance.scene.menu.amuletList.index] != null && ItemData.amulets[GameView.instance.scene.menu.amuletList.index].bonus != null) {
                        if (!ItemData.amulets[GameView.instance.scene.menu.amuletList.index].attached) {
                            short cond;
                            if ((cond = ItemData.amulets[GameView.instance.scene.menu.amuletList.index].bonus[0]) == 1) {
                                GameView.instance.scene.showPurchase(ItemShop.ITEM_TABLE[10][0], "该神器尚未获取，是否获取？", 2, (byte) 1, (byte) 1);
                                GameMenuScreen.selectionCache = null;
                                return;
                            }

                            StringBuffer msg;
                            if (cond == 2) {
                                short price = ItemData.amulets[GameView.instance.scene.menu.amuletList.index].bonus[1];
                                (msg = new StringBuffer()).append("获取此神器需要银两").append(price);
                                if (price > ItemData.gold) {
                                    msg.append("，当前银两不够，是否便捷购买银两？（当前拥有银两").append(ItemData.gold).append("）");
                                    GameView.instance.showConfirm(msg.toString(), (byte) 1, 2);
                                } else {
                                    msg.append("，当前拥有银两").append(ItemData.gold).append("，是否获取？");
                                    GameView.instance.showConfirm(msg.toString(), (byte) 1, 9);
                                }

                                return;
                            }

                            if (cond == 3) {
                                GameView.instance.showConfirm("此神器将在某神秘宝箱中获取", (byte) 0, 0);
                                return;
                            }

                            if (cond == 4) {
                                GameView.instance.showConfirm("此神器将在后续剧情中获取", (byte) 0, 0);
                            }

                            return;
                        }

                        GameMenuScreen.closePopup();
                        if (ItemData.amulets[GameView.instance.scene.menu.amuletList.index].wearer > 0) {
                            ItemData.amulets[GameView.instance.scene.menu.amuletList.index].wearer = 0;
                            GameView.instance.scene.menu.amuletBox = null;
                            ItemData.unequipAll(ItemData.party);
                            return;
                        }

                        if (ItemData.amulets[GameView.instance.scene.menu.amuletList.index].name != null) {
                            GameMenuScreen.targetHeroIndex = 0;
                            GameView.instance.scene.menu.refreshAttachTargets();
                            GameMenuScreen.subState = 23;
                            GameMenuScreen.selectionCache = null;
                            return;
                        }

                        GameView.instance.showConfirm("此神器不能附体，也不能升级", (byte) 0, 0);
                        return;
                    }
                } else {
                    if (dir == 1 || dir == 6) {
                        GameView.instance.scene.menu.detailBox = null;
                        if (dir == 1) {
                            GameView.instance.scene.menu.amuletList.moveUp(true);
                        } else {
                            GameView.instance.scene.menu.amuletList.moveDown(true);
                        }

                        GameView.instance.scene.menu.refreshAmulet();
                        GameView.instance.scene.menu.amuletBox = null;
                        return;
                    }

                    if (dir == KeyCodes.CANCEL) {
                        if (GameMenuScreen.popupItems != null) {
                            GameMenuScreen.closePopup();
                            return;
                        }

                        GameMenuScreen.screenState = 1;
                        GameMenuScreen.subState = 0;
                        GameView.instance.scene.menu.detailBox = null;
                        GameView.instance.scene.menu.amuletBox = null;
                        EffectUtil.stopAll();
                        if (Config.performanceMode) {
                            BorderDrawer.effects.clear();
                            return;
                        }
                    }
                }
            } else if (GameMenuScreen.subState == 23) {
                int dir = keyCode;
                if (dir != KeyCodes.SELECT && dir != 8) {
                    if (dir == KeyCodes.CANCEL) {
                        GameMenuScreen.subState = 22;
                        GameMenuScreen.targetHeroIndex = 0;
                        GameView.instance.scene.menu.equipBox = null;
                        GameView.instance.scene.menu.heroAmulets = null;
                        return;
                    }

                    if (dir == 42) {
                        if (GameMenuScreen.targetHeroIndex > 0) {
                            GameMenuScreen.targetHeroIndex--;
                        } else {
                            GameMenuScreen.targetHeroIndex = (byte) (GameMenuScreen.heroes.length - 1);
                        }

                        GameView.instance.scene.menu.refreshAttachTargets();
                        return;
                    }

                    if (dir == 35) {
                        if (GameMenuScreen.targetHeroIndex < GameMenuScreen.heroes.length - 1) {
                            GameMenuScreen.targetHeroIndex++;
                        } else {
                            GameMenuScreen.targetHeroIndex = 0;
                        }

                        GameView.instance.scene.menu.refreshAttachTargets();
                        return;
                    }
                } else {
                    String wearerName = "";
                    if (ItemData.amulets[GameView.instance.scene.menu.amuletList.index] != null && ItemData.amulets[GameView.instance.scene.menu.amuletList.index].attached && ItemData.amulets[GameView.instance.scene.menu.amuletList.index].wearer > 0) {
                        for (byte i = 0; i < ItemData.party.length; i++) {
                            if (ItemData.party[i].id == ItemData.amulets[GameView.instance.scene.menu.amuletList.index].wearer) {
                                wearerName = ((Hero) ItemData.party[i]).name;
                                break;
                            }
                        }

                        String msg = new StringBuffer().append("该神器已经附在").append(wearerName).append("身上了！").toString();
                        GameView.instance.showConfirm(msg, (byte) 0, 0);
                        return;
                    }

                    if (GameView.instance.scene.menu.heroAmulets != null && GameView.instance.scene.menu.heroAmulets.length >= AmuletSettings.maxAmulets) {
                        if (AmuletSettings.maxAmulets < 2) {
                            String prompt = new StringBuffer()
                                    .append("抱歉，当前每个人只能附")
                                    .append(AmuletSettings.maxAmulets)
                                    .append("件神器，是否开启附加1件神器？")
                                    .toString();
                            GameView.instance.scene.showPurchase(ItemShop.ITEM_TABLE[13][0], prompt, 2, (byte) 1, (byte) 1);
                            return;
                        }

                        String msg = new StringBuffer()
                                .append("抱歉，当前每个人只能附")
                                .append(AmuletSettings.maxAmulets)
                                .append("件神器")
                                .toString();
                        GameView.instance.showConfirm(msg, (byte) 0, 0);
                        return;
                    }

                    if (ItemData.amulets[GameView.instance.scene.menu.amuletList.index] != null && ItemData.amulets[GameView.instance.scene.menu.amuletList.index].attached) {
                        ItemData.amulets[GameView.instance.scene.menu.amuletList.index].wearer = (byte) GameMenuScreen.heroes[GameMenuScreen.targetHeroIndex].id;
                        GameView.instance.scene.menu.refreshAttachTargets();
                        GameView.instance.scene.menu.amuletBox = null;
                    }
                }
            }
        }
    }

    /**
     * 背包界面（道具、装备、材料）中的按键处理
     */
    private static void handleItemKey(int keyCode) {
        int dir = keyCode;
        BorderDrawer.reset();
        if (GameMenuScreen.popupItems != null) {
            if (dir != KeyCodes.SELECT && dir != 8) {
                if (dir == KeyCodes.CANCEL) {
                    GameMenuScreen.closePopup();
                } else if (dir == 1) {
                    if (--GameMenuScreen.popupSelection < 0) {
                        GameMenuScreen.popupSelection = (byte) (GameMenuScreen.popupItems.length - 1);
                    }
                } else if (dir == 6) {
                    if (++GameMenuScreen.popupSelection > GameMenuScreen.popupItems.length - 1) {
                        GameMenuScreen.popupSelection = 0;
                    }
                }
            } else {
                if (GameMenuScreen.subState == 8) {
                    if (GameMenuScreen.popupItems[GameMenuScreen.popupSelection].equals("装备")) {
                        GameView.instance.scene.menu.heroPosts = new byte[]{GameMenuScreen.selectedHero};
                        GameMenuScreen.targetCursor = 0;
                        GameMenuScreen.subState = 12;
                    } else if (GameMenuScreen.popupItems[GameMenuScreen.popupSelection].equals("丢弃")) {
                        GameView.instance.showConfirm("是否丢弃该装备？", (byte) 1, 3);
                    }
                } else if (GameMenuScreen.subState == 9) {
                    if (GameMenuScreen.popupItems[GameMenuScreen.popupSelection].equals("使用")) {
                        short idx = ItemData.indexOfItem(GameView.instance.scene.menu.itemList.selectedId());
                        if (idx >= 0) {
                            byte ik;
                            if ((ik = ItemData.itemKinds[idx]) == 1) {
                                if (ItemData.itemStackable[idx] == 1) {
                                    GameView.instance.scene.menu.heroPosts = new byte[]{GameMenuScreen.selectedHero};
                                } else {
                                    GameView.instance.scene.menu.heroPosts = new byte[GameMenuScreen.heroes.length];

                                    for (int i = 0; i < GameView.instance.scene.menu.heroPosts.length; i++) {
                                        GameView.instance.scene.menu.heroPosts[i] = (byte) i;
                                    }
                                }
                            } else if (ik == 2) {
                                GameView.instance.scene.menu.heroPosts = new byte[]{GameMenuScreen.selectedHero};
                            }

                            GameMenuScreen.targetCursor = 0;
                            GameMenuScreen.subState = 13;
                        }
                    } else if (GameMenuScreen.popupItems[GameMenuScreen.popupSelection].equals("丢弃")) {
                        GameView.instance.showConfirm("是否丢弃该道具？", (byte) 1, 3);
                    }
                } else if (GameMenuScreen.subState == 10 && GameMenuScreen.popupItems[GameMenuScreen.popupSelection].equals("丢弃")) {
                    GameView.instance.showConfirm("是否丢弃该材料？", (byte) 1, 3);
                }

                GameMenuScreen.closePopup();
            }
        } else {
            int sub;
            if (GameMenuScreen.subState == 7) {
                if (dir == KeyCodes.SELECT || dir == 8) {
                    if (GameView.instance.scene.menu.categoryIndex == 0) {
                        if (GameView.instance.scene.menu.itemList.count() > 0) {
                            GameMenuScreen.itemCursor = GameView.instance.scene.menu.itemList.index;
                            GameView.instance.scene.menu.itemList.selected = true;
                            GameMenuScreen.subState = 9;
                            return;
                        }

                        GameView.instance.showTip("包中无道具", true);
                        return;
                    }

                    if (GameView.instance.scene.menu.categoryIndex == 1) {
                        if (GameView.instance.scene.menu.equipItem.count() > 0) {
                            GameMenuScreen.itemCursor = GameView.instance.scene.menu.equipItem.index;
                            GameView.instance.scene.menu.equipItem.selected = true;
                            GameMenuScreen.subState = 8;
                            return;
                        }

                        GameView.instance.showTip("包中无装备", true);
                        return;
                    }

                    if (GameView.instance.scene.menu.categoryIndex == 2) {
                        if (GameView.instance.scene.menu.materialList.count() > 0) {
                            GameMenuScreen.itemCursor = GameView.instance.scene.menu.materialList.index;
                            GameView.instance.scene.menu.materialList.selected = true;
                            GameMenuScreen.subState = 10;
                            return;
                        }

                        GameView.instance.showTip("包中无材料", true);
                        return;
                    }

                    if (GameView.instance.scene.menu.categoryIndex == 3) {
                        if (GameView.instance.scene.menu.trinketList.count() > 0) {
                            GameMenuScreen.itemCursor = GameView.instance.scene.menu.trinketList.index;
                            GameView.instance.scene.menu.trinketList.selected = true;
                            GameMenuScreen.subState = 11;
                            return;
                        }

                        GameView.instance.showTip("包中无道具", true);
                        return;
                    }
                } else if (dir == KeyCodes.CANCEL) {
                    GameMenuScreen.screenState = 1;
                    GameView.instance.scene.menu.itemList = null;
                    GameView.instance.scene.menu.equipItem = null;
                    GameMenuScreen.itemCursor = 0;
                    GameView.instance.scene.menu.categoryIndex = 0;
                    GameMenuScreen.closePopup();
                } else if (dir == 2) {
                    sub = --GameView.instance.scene.menu.categoryIndex;
                    if (sub < 0) {
                        GameView.instance.scene.menu.categoryIndex = (byte) (GameView.instance.scene.menu.categories.length - 1);
                    }
                } else if (dir == 5) {
                    sub = ++GameView.instance.scene.menu.categoryIndex;
                    if (sub > GameView.instance.scene.menu.categories.length - 1) {
                        GameView.instance.scene.menu.categoryIndex = 0;
                    }
                }
            } else if (GameMenuScreen.subState == 8) {
                if (dir != KeyCodes.SELECT && dir != 8) {
                    if (dir == KeyCodes.CANCEL) {
                        GameMenuScreen.itemCursor = 0;
                        GameMenuScreen.closePopup();
                        GameView.instance.scene.menu.equipItem.selected = false;
                        GameMenuScreen.subState = 7;
                        GameView.instance.scene.menu.detailBox = null;
                    } else if (dir == 2) {
                        GameView.instance.scene.menu.equipItem.moveLeft(true);
                        GameMenuScreen.itemCursor = GameView.instance.scene.menu.equipItem.index;
                        GameView.instance.scene.menu.detailBox = null;
                    } else if (dir == 5) {
                        GameView.instance.scene.menu.equipItem.moveRight(true);
                        GameMenuScreen.itemCursor = GameView.instance.scene.menu.equipItem.index;
                        GameView.instance.scene.menu.detailBox = null;
                    } else if (dir == 1) {
                        GameView.instance.scene.menu.equipItem.moveUp(true);
                        GameMenuScreen.itemCursor = GameView.instance.scene.menu.equipItem.index;
                        GameView.instance.scene.menu.detailBox = null;
                    } else if (dir == 6) {
                        GameView.instance.scene.menu.equipItem.moveDown(true);
                        GameMenuScreen.itemCursor = GameView.instance.scene.menu.equipItem.index;
                        GameView.instance.scene.menu.detailBox = null;
                    }
                } else if (GameView.instance.scene.menu.equipItem != null && GameView.instance.scene.menu.equipItem.count() > 0 && GameView.instance.scene.menu.equipItem.selectedId() > 0) {
                    GameMenuScreen.popupItems = new String[]{"装备", "丢弃"};
                    GameMenuScreen.popupSelection = 0;
                    return;
                }
            } else if (GameMenuScreen.subState == 9) {
                if (dir != KeyCodes.SELECT && dir != 8) {
                    if (dir == KeyCodes.CANCEL) {
                        GameMenuScreen.itemCursor = 0;
                        GameMenuScreen.closePopup();
                        GameView.instance.scene.menu.itemList.selected = false;
                        GameMenuScreen.subState = 7;
                    } else if (dir == 2) {
                        GameView.instance.scene.menu.itemList.moveLeft(true);
                        GameMenuScreen.itemCursor = GameView.instance.scene.menu.itemList.index;
                    } else if (dir == 5) {
                        GameView.instance.scene.menu.itemList.moveRight(true);
                        GameMenuScreen.itemCursor = GameView.instance.scene.menu.itemList.index;
                    } else if (dir == 1) {
                        GameView.instance.scene.menu.itemList.moveUp(true);
                        GameMenuScreen.itemCursor = GameView.instance.scene.menu.itemList.index;
                    } else if (dir == 6) {
                        GameView.instance.scene.menu.itemList.moveDown(true);
                        GameMenuScreen.itemCursor = GameView.instance.scene.menu.itemList.index;
                    }
                } else {
                    short idx;
                    if (GameView.instance.scene.menu.itemList != null && GameView.instance.scene.menu.itemList.count() > 0 && (idx = ItemData.indexOfItem(GameView.instance.scene.menu.itemList.selectedId())) >= 0) {
                        byte ik;
                        if ((ik = ItemData.itemKinds[idx]) != 1 && ik != 2 && ik != 5) {
                            if (ik == 3) {
                                GameMenuScreen.popupItems = new String[]{"丢弃"};
                            }
                        } else {
                            GameMenuScreen.popupItems = new String[]{"使用", "丢弃"};
                        }
                    }

                    GameMenuScreen.popupSelection = 0;
                    return;
                }
            } else if (GameMenuScreen.subState == 11) {
                if (dir != KeyCodes.SELECT && dir != 8) {
                    if (dir == KeyCodes.CANCEL) {
                        GameMenuScreen.itemCursor = 0;
                        GameMenuScreen.closePopup();
                        GameView.instance.scene.menu.trinketList.selected = false;
                        GameMenuScreen.subState = 7;
                    } else if (dir == 2) {
                        GameView.instance.scene.menu.trinketList.moveLeft(true);
                        GameMenuScreen.itemCursor = GameView.instance.scene.menu.trinketList.index;
                    } else if (dir == 5) {
                        GameView.instance.scene.menu.trinketList.moveRight(true);
                        GameMenuScreen.itemCursor = GameView.instance.scene.menu.trinketList.index;
                    } else if (dir == 1) {
                        GameView.instance.scene.menu.trinketList.moveUp(true);
                        GameMenuScreen.itemCursor = GameView.instance.scene.menu.trinketList.index;
                    } else if (dir == 6) {
                        GameView.instance.scene.menu.trinketList.moveDown(true);
                        GameMenuScreen.itemCursor = GameView.instance.scene.menu.trinketList.index;
                    }
                } else {
                    GameMenuScreen.popupSelection = 0;
                }
            } else if (GameMenuScreen.subState != 13 && GameMenuScreen.subState != 12) {
                if (GameMenuScreen.subState == 10) {
                    if (dir != KeyCodes.SELECT && dir != 8) {
                        if (dir == KeyCodes.CANCEL) {
                            GameMenuScreen.itemCursor = 0;
                            GameMenuScreen.closePopup();
                            GameView.instance.scene.menu.materialList.selected = false;
                            GameMenuScreen.subState = 7;
                        } else if (dir == 2) {
                            GameView.instance.scene.menu.materialList.moveLeft(true);
                            GameMenuScreen.itemCursor = GameView.instance.scene.menu.materialList.index;
                        } else if (dir == 5) {
                            GameView.instance.scene.menu.materialList.moveRight(true);
                            GameMenuScreen.itemCursor = GameView.instance.scene.menu.materialList.index;
                        } else if (dir == 1) {
                            GameView.instance.scene.menu.materialList.moveUp(true);
                            GameMenuScreen.itemCursor = GameView.instance.scene.menu.materialList.index;
                        } else if (dir == 6) {
                            GameView.instance.scene.menu.materialList.moveDown(true);
                            GameMenuScreen.itemCursor = GameView.instance.scene.menu.materialList.index;
                        }
                    } else if (GameView.instance.scene.menu.materialList != null && GameView.instance.scene.menu.materialList.count() > 0) {
                        GameMenuScreen.popupItems = new String[]{"丢弃"};
                        GameMenuScreen.popupSelection = 0;
                        return;
                    }
                }
            } else if (dir != KeyCodes.SELECT && dir != 8) {
                if (dir == KeyCodes.CANCEL) {
                    GameView.instance.scene.menu.closeTargetSelect();
                    return;
                }

                if (dir == 42) {
                    if (GameView.instance.scene.menu.heroPosts != null && GameView.instance.scene.menu.heroPosts.length == 1) {
                        if (GameView.instance.scene.menu.heroPosts[0] > 0) {
                            GameView.instance.scene.menu.heroPosts[0]--;
                        } else {
                            GameView.instance.scene.menu.heroPosts[0] = (byte) (GameMenuScreen.heroes.length - 1);
                        }

                        return;
                    }

                    if (GameMenuScreen.targetCursor > 0) {
                        GameMenuScreen.targetCursor--;
                        return;
                    }
                } else if (dir == 35) {
                    if (GameView.instance.scene.menu.heroPosts != null && GameView.instance.scene.menu.heroPosts.length == 1) {
                        if (GameView.instance.scene.menu.heroPosts[0] < GameMenuScreen.heroes.length - 1) {
                            GameView.instance.scene.menu.heroPosts[0]++;
                        } else {
                            GameView.instance.scene.menu.heroPosts[0] = 0;
                        }

                        return;
                    }

                    if (GameMenuScreen.targetCursor < GameView.instance.scene.menu.heroPosts.length - 1) {
                        GameMenuScreen.targetCursor++;
                        return;
                    }
                }
            } else {
                if (GameMenuScreen.subState == 13) {
                    if (ItemData.pendingEquip != null) {
                        GameMenuScreen s = GameView.instance.scene.menu;
                        Hero[] targetHeroes = null;
                        Vector heroList = new Vector();

                        for (sub = 0; s.heroPosts != null && sub < s.heroPosts.length; ++sub) {
                            heroList.addElement(GameMenuScreen.heroes[s.heroPosts[sub]]);
                        }

                        if (heroList.size() > 0) {
                            targetHeroes = new Hero[heroList.size()];
                            heroList.copyInto(targetHeroes);
                        }

                        if (targetHeroes != null) {
                            short itemId = GameView.instance.scene.menu.itemList.selectedId();
                            String errorMsg = ItemData.checkEquip(targetHeroes, itemId);
                            if (errorMsg != null) {
                                if (!errorMsg.equals("")) {
                                    GameView.instance.showConfirm(errorMsg, (byte) 0, 0);
                                }

                                return;
                            }

                            ItemData.applyEquip(targetHeroes, itemId);
                            GameView.instance.scene.menu.refreshItems();
                            GameView.instance.scene.menu.closeTargetSelect();
                            return;
                        }

                        return;
                    }
                } else if (GameMenuScreen.subState == 12) {
                    GameMenuScreen s = GameView.instance.scene.menu;
                    EquipData equipData;
                    boolean canEquip = false;
                    if (s.equipItem != null && (equipData = ItemData.equipDataOf(s.equipItem.selectedId())) != null) {
                        canEquip = equipData.fitsHero(GameMenuScreen.heroes[s.heroPosts[0]]);
                    }

                    if (canEquip) {
                        GameView.instance.scene.menu.equipToTarget();
                        GameView.instance.scene.menu.closeTargetSelect();
                        return;
                    }

                    if (ItemShop.bonusPoints <= 0) {
                        GameView.instance.scene.showPurchase(ItemShop.ITEM_TABLE[21][0], "抱歉，能力不够，您目前没有强行装备的机会，本次购买您将获得3次强行装备的机会，是否购买？", 2, (byte) 1, (byte) 1);
                        return;
                    }

                    String str = new StringBuffer().append("能力不够，您目前有").append(ItemShop.bonusPoints).append("次强行装备的机会，是否使用1次机会穿上该装备？").toString();
                    GameView.instance.showConfirm(str, (byte) 1, 4);
                    return;
                }
            }
        }
    }
}
