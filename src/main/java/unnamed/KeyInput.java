/*
 * Routes each key press inside the in-game menu to the code for the screen being shown, picked
 * first by the static GameMenuScreen.screenState and then by GameMenuScreen.subState. handleKey
 * deals inline with the main list, the hero page, the talent and skill screens, equipment, quests
 * and the system menu. It hands the bag screen to handleItemKey and the artifact screen to
 * handleGemKey. Every handler works only by changing shared static state, such as states, cursors,
 * cached text lines and the lists on the menu object, and by opening dialogs or purchase prompts
 * through AppHost, so the next draw shows the result. A choice that needs the player's answer is
 * passed on as a dialog with an action id, and nothing here waits for that answer.
 */
package unnamed;

import java.util.Vector;

/**
 * Apart from skillCapItemId the class keeps no state of its own. Each call reads the screen state
 * fresh, so the same key can do different things depending on what the previous key left behind.
 */
public final class KeyInput {
    /**
     * Item id looked up through GameData.itemIndex and GameData.countOf when a learned skill sits
     * at its level cap; one of this item is what the cap-raise prompt asks for. The field is
     * static and not final, so any code can change which item is used.
     */
    static short skillCapItemId = 50;

    /**
     * 根据当前场景状态处理按键事件
     */
    public static void handleKey(int keyCode) {
        // Any exception thrown while a key is handled is caught at the end and only printed, so
        // that key is dropped. Fields already changed before the throw keep their new values.
        try {
            // With no menu object the game screen goes back to mode 0 and the key is used up. This
            // is also what the next key does after cancel on the main list has set menu to null.
            if (AppHost.instance.gameScreen.menu == null) {
                AppHost.instance.gameScreen.mode = 0;
                return;
            } else if (AppHost.instance.gameScreen.hasSubScreen) {
                if (AppHost.instance.gameScreen.subScreen != null) {
                    AppHost.instance.gameScreen.subScreen.handleKey(keyCode);
                }
                return;
            } else if (!AppHost.instance.gameScreen.menu.ready) {
                return;
            }

            // 按当前界面分派按键
            int key = keyCode;
            // State 1 is the main menu list. Cancel leaves the menu entirely, keys 2 and 5 step
            // the highlight back and forward, and select or key 8 opens the highlighted entry.
            if (GameMenuScreen.screenState == 1) {
                // Leaving clears every cursor and cached list in GameMenuScreen before the menu
                // object is dropped. Reopening therefore starts from hero 0, slot 0 and list row
                // 0, not from where the player left off.
                if (key == KeyCodes.CANCEL) {
                    GameMenuScreen.subState = 0;
                    GameMenuScreen.heroes = null;
                    GameMenuScreen.heroIndex = 0;
                    GameMenuScreen.slotIndex = 0;
                    GameMenuScreen.listIndex = 0;
                    GameMenuScreen.closePopup();
                    GameMenuScreen.popupList = null;
                    GameMenuScreen.artifactHero = 0;
                    AppHost.instance.gameScreen.menu = null;
                    AppHost.instance.gameScreen.refresh();
                    AppHost.instance.gameScreen.clearHeldKeys();

                    // BorderDrawer and ResourceCache are released on exit only when Config.debug
                    // is set.
                    if (Config.debug) {
                        BorderDrawer.release();
                        ResourceCache.clearAll();
                    }

                    // The session reset and panel mode 0 come last, after all the menu state has
                    // been cleared.
                    GameSession.reset();
                    AppHost.instance.gameScreen.panel.setMode(0);
                } else if (key == 2) {
                    AppHost.instance.gameScreen.menu.previousMenuItem();
                } else if (key == 5) {
                    AppHost.instance.gameScreen.menu.nextMenuItem();
                } else if (key == KeyCodes.SELECT || key == 8) {
                    AppHost.instance.gameScreen.menu.selectMenuItem();
                }
            } else if (GameMenuScreen.screenState == 2) {
                // Any key pressed while stat counting runs ends it at once by dropping all five
                // stat arrays. The key is then handled as usual below, so a single press both
                // stops the counting and acts.
                if (GameMenuScreen.statCountingMode) {
                    GameMenuScreen.statCountingMode = false;
                    GameMenuScreen.statCurrent = null;
                    GameMenuScreen.statMax = null;
                    GameMenuScreen.statBase = null;
                    GameMenuScreen.statDelta = null;
                    GameMenuScreen.statDone = null;
                }

                if (key == KeyCodes.SELECT || key == 8) {
                    // tooltipBox is cleared whenever the view or the cursor changes, so no tooltip
                    // for the old target stays behind. The same step recurs across this class.
                    GameMenuScreen.tooltipBox = null;
                    GameMenuScreen.screenState = 9;
                    AppHost.instance.gameScreen.menu.enterScreen();
                } else if (key == KeyCodes.CANCEL) {
                    GameMenuScreen.screenState = 1;
                    GameMenuScreen.heroIndex = 0;
                } else if (key == 42 || key == 35) {
                    // The raw key code is passed so switchHero can tell the two directions apart.
                    GameMenuScreen.switchHero(key);
                }
            } else if (GameMenuScreen.screenState == 9) {
                int dir = keyCode;
                // BorderDrawer.reset runs on every key in this state before the key is examined.
                // The skill, equipment, quest and bag screens do the same, but the system menu and
                // the artifact screen do not.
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
                        GameMenuScreen.tooltipBox = null;
                    } else if (dir == 1 || dir == 6 || dir == 2 || dir == 5) {
                        // 方向键在网格中移动光标
                        GameMenuScreen.tooltipBox = null;
                        // nextIndex looks up the move in talentNavigation, starting from the
                        // current selectedTab, and the result becomes the new selection.
                        AppHost.instance.gameScreen.menu.selectedTab = BorderDrawer.nextIndex(TalentNode.talentNavigation, AppHost.instance.gameScreen.menu.selectedTab, dir);
                    }
                } else if (GameMenuScreen.subState == 25) {
                    // 脉或穴位详情视图
                    if (dir == KeyCodes.SELECT || dir == 8) {
                        // 确认：尝试升级此脉或穴位
                        byte slotIndex = TalentNode.indexOf(GameMenuScreen.heroes[GameMenuScreen.heroIndex], AppHost.instance.gameScreen.menu.selectedTab);
                        if (slotIndex >= 0) {
                            int actionId = 0;
                            StringBuffer msg = new StringBuffer();
                            // Requirements are checked before cost, so an unmet requirement always
                            // leads to the offer of shop entry 25 rather than a cost message. The
                            // caches and tooltip are cleared and the method returns without a
                            // dialog.
                            if (!GameMenuScreen.heroes[GameMenuScreen.heroIndex].talents[slotIndex].meetsRequirements(GameMenuScreen.heroes[GameMenuScreen.heroIndex])) {
                                AppHost.instance.gameScreen.showPurchase(ItemShop.ITEM_TABLE[25][0],
                                        "该脉或穴位有打通条件，是否开通“取消所有脉或穴位的打通条件”的功能（只需开通一次）？",
                                        2, (byte) 1, (byte) 1);
                                TalentNode.childLines = null;
                                TalentNode.requirementLines = null;
                                TalentNode.descLines = null;
                                GameMenuScreen.tooltipBox = null;
                                return;
                            }
                            // A cost above zero means the node is levelled by spending the stat
                            // named statNames[11]. A cost of zero or less means the node levels
                            // itself, which only earns an information notice.
                            short upgradeCost = GameMenuScreen.heroes[GameMenuScreen.heroIndex].talents[slotIndex].cost;
                            int dialogType;
                            if (upgradeCost > 0) {
                                // Below its cap the node can be bought. Once isFull reports true,
                                // the branch below decides between a shop offer and a plain
                                // notice.
                                if (!GameMenuScreen.heroes[GameMenuScreen.heroIndex].talents[slotIndex].isFull()) {
                                    // attrs[27] is the balance checked against the cost. For
                                    // example, cost 3 with a balance of 5 gives a yes/no dialog
                                    // carrying action 13, while a balance of 2 gives a notice that
                                    // shows both numbers.
                                    int heroLevel = GameMenuScreen.heroes[GameMenuScreen.heroIndex].attrs[27];
                                    if (heroLevel >= upgradeCost) {
                                        msg.append(new StringBuffer()
                                                .append("升级该脉或穴位需").append(Hero.statNames[11]).append(upgradeCost).append("点，是否升级？").toString());
                                        dialogType = 1;
                                        actionId = 13;
                                    } else {
                                        msg.append(new StringBuffer()
                                                .append("抱歉，当前").append(Hero.statNames[11]).append("不够（当前").append(Hero.statNames[11]).append(heroLevel).append("点），需").append(upgradeCost).append("点").append(Hero.statNames[11]).append("才能升级（").append(Hero.statNames[11]).append("通过提高人物等级来获得）！").toString());
                                        dialogType = 0;
                                    }
                                } else {
                                    // At the cap, the offer to buy shop entry 26 appears only
                                    // while ItemShop.unlockedStageB is false. Once it is true, the
                                    // player only gets a notice quoting getMaxLevel.
                                    if (!ItemShop.unlockedStageB) {
                                        String str = new StringBuffer()
                                                .append("该脉或穴位达到它的等级上限")
                                                .append(GameMenuScreen.heroes[GameMenuScreen.heroIndex].talents[slotIndex].getMaxLevel())
                                                .append("级了，是否开通“脉或穴位等级上限翻倍”的功能（只需开通一次）？")
                                                .toString();
                                        AppHost.instance.gameScreen.showPurchase(ItemShop.ITEM_TABLE[26][0], str, 2, (byte) 1, (byte) 1);
                                        GameMenuScreen.tooltipBox = null;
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
                                        .append(Hero.statNames[11]).append("来升级！").toString());
                                dialogType = 0;
                            }
                            // One dialog call serves every branch that did not return early. Type
                            // 0 is a notice sent with action 0, and type 1 is a question carrying
                            // the action id chosen above.
                            AppHost.showDialog(msg.toString(), (byte) dialogType, actionId);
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
                        GameMenuScreen.scrollContent(dir);
                    }
                }
            } else if (GameMenuScreen.screenState == 3) {
                int dir = keyCode;
                BorderDrawer.reset();
                if (GameMenuScreen.subState == 1) {
                    // 技能网格
                    if (dir == KeyCodes.SELECT || dir == 8) {
                        // 确认：进入技能详情视图
                        AppHost.instance.gameScreen.menu.detailBox = null;
                        Skill.statusLines = null;
                        Skill.descriptionLines = null;
                        Skill.upgradeRequirementLines = null;
                        Skill.nextLevelLines = null;
                        Skill.learnRequirementLines = null;
                        GameMenuScreen.subState = 2;
                    } else if (dir == KeyCodes.CANCEL) {
                        // 返回：退出技能界面
                        GameMenuScreen.screenState = 1;
                        GameMenuScreen.heroIndex = 0;
                        AppHost.instance.gameScreen.menu.detailBox = null;
                        GameMenuScreen.tooltipBox = null;
                    } else if (dir == 1 || dir == 6 || dir == 2 || dir == 5) {
                        // 方向键在网格中移动光标
                        AppHost.instance.gameScreen.menu.selectedSkill = BorderDrawer.nextIndex(Skill.skillNavigation, AppHost.instance.gameScreen.menu.selectedSkill, dir);
                        short[] skillCell;
                        if ((skillCell = Skill.positionOf(AppHost.instance.gameScreen.menu.selectedSkill)) != null) {
                            AppHost.instance.gameScreen.menu.focusX = skillCell[0];
                            AppHost.instance.gameScreen.menu.focusY = skillCell[1];
                        }
                        GameMenuScreen.tooltipBox = null;
                    } else if (dir == 42 || dir == 35) {
                        // * / # 键切换英雄
                        GameMenuScreen.switchHero(dir);
                        // focusFirstSkill runs after the hero switch, so the grid focus is set
                        // again for the new hero.
                        AppHost.instance.gameScreen.menu.focusFirstSkill();
                    }
                } else if (GameMenuScreen.subState == 2) {
                    // 详情视图：显示技能描述和属性
                    if (dir == KeyCodes.SELECT || dir == 8) {
                        // 确认：升级或学习所选技能
                        int dialogType = 0;
                        int actionId = 0;
                        StringBuffer msg = new StringBuffer();
                        // findSkill gives the position of the selected skill among the hero's
                        // learned skills. A negative value means the skill is not learned yet and
                        // leads to the learning branch further down.
                        short skillIndex = GameData.findSkill(GameMenuScreen.heroes[GameMenuScreen.heroIndex].skills, AppHost.instance.gameScreen.menu.selectedSkill);
                        if (skillIndex >= 0) {
                            // secondaryBonus is the total the hero must already have spent in this
                            // skill's school, and zero means there is no such gate. For example, a
                            // requirement of 10 with 6 spent gives a notice showing both numbers;
                            // with 10 or more spent, the upgrade checks run.
                            short cost = Skill.secondaryBonus(AppHost.instance.gameScreen.menu.selectedSkill);
                            short talentLevel = GameMenuScreen.heroes[GameMenuScreen.heroIndex].skills[skillIndex].schoolCostSpent(GameMenuScreen.heroes[GameMenuScreen.heroIndex]);
                            if (cost > 0 && talentLevel < cost) {
                                msg.append(new StringBuffer()
                                        .append("升级此技能需此系所有技能消耗总点数达").append(cost).append("点（此系当前消耗").append(talentLevel).append("点），目前无法升级，请继续升级此系的其它技能！").toString());
                                dialogType = 0;
                            } else if (!GameMenuScreen.heroes[GameMenuScreen.heroIndex].skills[skillIndex].isMaxed()) {
                                msg.append(new StringBuffer().append("升级“").append(GameMenuScreen.heroes[GameMenuScreen.heroIndex].skills[skillIndex].skillName).append("”将消耗1个").append(Hero.statNames[12]).toString());
                                if (GameMenuScreen.heroes[GameMenuScreen.heroIndex].attrs[28] > 0) {
                                    msg.append("，是否升级？");
                                    dialogType = 1;
                                    actionId = 7;
                                } else {
                                    msg.append(new StringBuffer().append("，").append(Hero.statNames[12]).append("不够，无法升级！").toString());
                                    dialogType = 0;
                                }
                            } else {
                                short index;
                                // A skill id that is not found in the Skill tables ends the
                                // handler with no dialog at all.
                                if ((index = Skill.indexOfSkill((short) GameMenuScreen.heroes[GameMenuScreen.heroIndex].skills[skillIndex].skillId)) < 0) {
                                    return;
                                }
                                // A maxLevel above the table value in skillMaxLevels means the cap
                                // has already been raised once, so only the highest-level notice
                                // remains.
                                if (GameMenuScreen.heroes[GameMenuScreen.heroIndex].skills[skillIndex].maxLevel > Skill.skillMaxLevels[index]) {
                                    msg.append("已达最高等级！");
                                    dialogType = 0;
                                } else {
                                    msg.append("该技能已达等级上限，");
                                    short idx;
                                    // If skillCapItemId is not in the item tables, nothing more is
                                    // added to the message and the dialog stays a notice.
                                    if ((idx = GameData.itemIndex(skillCapItemId)) >= 0) {
                                        short count;
                                        // With at least one cap item in the bag, the prompt asks
                                        // to spend it (action 14). With none, it quotes the item's
                                        // price and either offers to buy one (action 15) when gold
                                        // covers the price, or offers to buy gold (action 2). The
                                        // current gold is appended in both of those cases.
                                        if ((count = GameData.countOf(skillCapItemId)) > 0) {
                                            msg.append("提升该技能上限到");
                                            // The new cap quoted depends on the skill's type: type
                                            // 3 skills are raised to 24, all other types to 6.
                                            if (Skill.typeOf(AppHost.instance.gameScreen.menu.selectedSkill)[0] != 3) {
                                                msg.append("6级");
                                            } else {
                                                msg.append("24级");
                                            }

                                            msg.append(new StringBuffer().append("需要消耗<1>").append(GameData.itemNames[idx]).append("</>1个（当前有").append(count).append("个），是否提升该技能等级上限？").toString());
                                            dialogType = 1;
                                            actionId = 14;
                                        } else {
                                            msg.append(new StringBuffer().append("需要消耗<1>").append(GameData.itemNames[idx]).append("</>1个（当前有").append(count).append("个，").append(GameData.itemNames[idx]).append(GameData.itemPrices[idx]).append("银两1个），").toString());
                                            if (GameData.gold >= GameData.itemPrices[idx]) {
                                                msg.append(new StringBuffer().append("是否购买1个<1>").append(GameData.itemNames[idx]).append("</>？").toString());
                                                dialogType = 1;
                                                actionId = 15;
                                            } else {
                                                msg.append("当前银两不够，是否便捷购买银两？");
                                                dialogType = 1;
                                                actionId = 2;
                                            }

                                            msg.append(new StringBuffer().append("（当前有银两").append(GameData.gold).append("）").toString());
                                        }
                                    }
                                }
                            }
                        } else {
                            // 该技能尚未学习 - 检查学习前提条件
                            if (!ItemShop.unlockedStageC) {
                                byte skillSchool = Skill.schoolOf(AppHost.instance.gameScreen.menu.selectedSkill);
                                if (skillSchool != GameMenuScreen.heroes[GameMenuScreen.heroIndex].id) {
                                    String str = new StringBuffer().append("该技能不是“").append(((Hero) GameMenuScreen.heroes[GameMenuScreen.heroIndex]).name).append("”所能学习的技能系，是否开通“学习其它技能系”的功能（只需开通一次）？").toString();
                                    AppHost.instance.gameScreen.showPurchase(ItemShop.ITEM_TABLE[16][0], str, 2, (byte) 1, (byte) 1);
                                    return;
                                }
                            }

                            short bookId;
                            // primaryBonus is the item id of the book the skill needs. The message
                            // states whether the bag holds that book, and the question carries
                            // action 12 only when at least one is held.
                            if ((bookId = Skill.primaryBonus(AppHost.instance.gameScreen.menu.selectedSkill)) > 0) {
                                short itemIndex;
                                if ((itemIndex = GameData.itemIndex(bookId)) >= 0) {
                                    msg.append("学习需：").append(GameData.itemNames[itemIndex]).append(GameData.countOf(bookId) > 0 ? "（有）" : "（无）");
                                    if (GameData.countOf(bookId) > 0) {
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
                        // Every path of the detail view that did not return reaches this call.
                        AppHost.showDialog(msg.toString(), (byte) dialogType, actionId);
                    } else if (dir == KeyCodes.CANCEL) {
                        // 返回：回到技能网格
                        GameMenuScreen.subState = 1;
                        GameMenuScreen.listMaxHeight = 0;
                        GameMenuScreen.listContentHeight = 0;
                        GameMenuScreen.listScrollY = 0;
                        Skill.statusLines = null;
                        Skill.descriptionLines = null;
                        Skill.upgradeRequirementLines = null;
                        Skill.nextLevelLines = null;
                        Skill.learnRequirementLines = null;
                    } else if ((dir == 1 || dir == 6)) {
                        // 上下键滚动详情
                        GameMenuScreen.scrollContent(dir);
                    }
                }
            } else {
                // The remaining states are 5 (bag, passed to handleItemKey), 4 (equipment), 7
                // (quests), 8 (system menu) and 6 (artifacts, passed to handleGemKey). Any other
                // value ignores the key.
                if (GameMenuScreen.screenState == 5) {
                    handleItemKey(keyCode);
                } else if (GameMenuScreen.screenState == 4) {
                    // 装备界面
                    int dir = keyCode;
                    BorderDrawer.reset();
                    if (GameMenuScreen.popupItems == null) {
                        if (GameMenuScreen.subState == 3) {
                            if (dir == KeyCodes.SELECT || dir == 8) {
                                // A filled slot, meaning typeId above 0, opens the info, take-off
                                // and discard popup with its first entry highlighted. An empty
                                // slot goes straight to the bag list if that list holds anything;
                                // otherwise a message naming the slot type is shown.
                                if (GameMenuScreen.heroes[GameMenuScreen.heroIndex].equipment[AppHost.instance.gameScreen.menu.selectedSlot] != null
                                        && GameMenuScreen.heroes[GameMenuScreen.heroIndex].equipment[AppHost.instance.gameScreen.menu.selectedSlot].typeId > 0) {
                                    GameMenuScreen.popupItems = new String[]{"信息", "脱下", "丢弃"};
                                    GameMenuScreen.popupSelection = 0;
                                    return;
                                }
                                // rebuildSlotList runs before the count is read, so the count
                                // reflects the current bag contents.
                                AppHost.instance.gameScreen.menu.rebuildSlotList();
                                if (AppHost.instance.gameScreen.menu.itemLists[AppHost.instance.gameScreen.menu.selectedSlot].getItemCount() > 0) {
                                    AppHost.instance.gameScreen.menu.detailBox = null;
                                    GameMenuScreen.subState = 5;
                                    AppHost.instance.gameScreen.menu.itemLists[AppHost.instance.gameScreen.menu.selectedSlot].highlightFocus = true;
                                    if (AppHost.instance.gameScreen.menu.leftList != null) {
                                        AppHost.instance.gameScreen.menu.leftList.highlightFocus = false;
                                    }
                                    GameMenuScreen.tooltipBox = null;
                                    return;
                                }
                                AppHost.instance.showMessage(new StringBuffer().append("包中无").append(EquipData.slotNames[AppHost.instance.gameScreen.menu.selectedSlot])
                                        .toString(), true);
                                return;
                            }
                            // Every key other than cancel is handled and returned from inside this
                            // block. Only cancel falls through to the exit code after it.
                            if (dir != KeyCodes.CANCEL) {
                                // Keys 1 and 6 move the slot cursor, copy its row into
                                // selectedSlot and rebuild the bag list for the new slot. With no
                                // leftList the bag list is still rebuilt, but for the unchanged
                                // slot.
                                if (dir == 1) {
                                    if (AppHost.instance.gameScreen.menu.leftList != null) {
                                        AppHost.instance.gameScreen.menu.leftList.moveUp(true);
                                        AppHost.instance.gameScreen.menu.selectedSlot = (byte) AppHost.instance.gameScreen.menu.leftList.selected;
                                    }
                                    AppHost.instance.gameScreen.menu.rebuildSlotList();
                                    return;
                                }
                                if (dir == 6) {
                                    if (AppHost.instance.gameScreen.menu.leftList != null) {
                                        AppHost.instance.gameScreen.menu.leftList.moveDown(true);
                                        AppHost.instance.gameScreen.menu.selectedSlot = (byte) AppHost.instance.gameScreen.menu.leftList.selected;
                                    }
                                    AppHost.instance.gameScreen.menu.rebuildSlotList();
                                    return;
                                }
                                // Keys 2 and 5 move focus to the bag list only when it is not
                                // empty. Keys 42 and 35 switch hero and rebuild the equipment
                                // list, and any other key is ignored.
                                if (dir != 2 && dir != 5) {
                                    if (dir != 42 && dir != 35) {
                                        return;
                                    }
                                    GameMenuScreen.switchHero(dir);
                                    AppHost.instance.gameScreen.menu.rebuildEquipList();
                                    return;
                                }
                                if (AppHost.instance.gameScreen.menu.itemLists[AppHost.instance.gameScreen.menu.selectedSlot].getItemCount() > 0) {
                                    GameMenuScreen.subState = 5;
                                    AppHost.instance.gameScreen.menu.itemLists[AppHost.instance.gameScreen.menu.selectedSlot].highlightFocus = true;
                                    if (AppHost.instance.gameScreen.menu.leftList != null) {
                                        AppHost.instance.gameScreen.menu.leftList.highlightFocus = false;
                                    }
                                    GameMenuScreen.tooltipBox = null;
                                    return;
                                }
                                return;
                            }
                            // Cancel in the slot list leaves to the main list, resetting the hero,
                            // the slot and the detail box and closing any popup.
                            GameMenuScreen.screenState = 1;
                            GameMenuScreen.heroIndex = 0;
                            AppHost.instance.gameScreen.menu.selectedSlot = 0;
                            AppHost.instance.gameScreen.menu.detailBox = null;
                            GameMenuScreen.closePopup();
                        } else {
                            // In the two info views, cancel returns to the list that opened them:
                            // 4 goes back to the slot list and 6 to the bag list. Other keys go to
                            // detailBox when it exists.
                            if (GameMenuScreen.subState == 4 || GameMenuScreen.subState == 6) {
                                if (dir == KeyCodes.CANCEL) {
                                    if (GameMenuScreen.subState == 4) {
                                        GameMenuScreen.subState = 3;
                                        return;
                                    }
                                    GameMenuScreen.subState = 5;
                                    return;
                                }
                                if (AppHost.instance.gameScreen.menu.detailBox != null) {
                                    AppHost.instance.gameScreen.menu.detailBox.handleKey(dir);
                                    return;
                                }
                                return;
                            }
                            if (GameMenuScreen.subState != 5) {
                                return;
                            }
                            // In the bag list, select opens the wear, info and discard popup only
                            // when the list has entries.
                            if (dir == KeyCodes.SELECT || dir == 8) {
                                if (AppHost.instance.gameScreen.menu.itemLists[AppHost.instance.gameScreen.menu.selectedSlot].getItemCount() > 0) {
                                    GameMenuScreen.popupItems = new String[]{"穿上", "信息", "丢弃"};
                                    return;
                                }
                                return;
                            }
                            // Cancel in the bag list also leaves the equipment screen entirely
                            // rather than returning to the slot list.
                            if (dir == KeyCodes.CANCEL) {
                                GameMenuScreen.screenState = 1;
                                GameMenuScreen.heroIndex = 0;
                                AppHost.instance.gameScreen.menu.selectedSlot = 0;
                                AppHost.instance.gameScreen.menu.detailBox = null;
                                GameMenuScreen.closePopup();
                                return;
                            }
                            // Keys 1 and 6 move within the bag list and clear detailBox for the
                            // new row.
                            if (dir == 1) {
                                AppHost.instance.gameScreen.menu.detailBox = null;
                                AppHost.instance.gameScreen.menu.itemLists[AppHost.instance.gameScreen.menu.selectedSlot].moveUp(true);
                                return;
                            }
                            if (dir == 6) {
                                AppHost.instance.gameScreen.menu.detailBox = null;
                                AppHost.instance.gameScreen.menu.itemLists[AppHost.instance.gameScreen.menu.selectedSlot].moveDown(true);
                                return;
                            }
                            if (dir != 2 && dir != 5) {
                                return;
                            }
                            // Keys 2 and 5 send focus back to the slot list by swapping the
                            // highlight flags of the two lists.
                            GameMenuScreen.subState = 3;
                            AppHost.instance.gameScreen.menu.itemLists[AppHost.instance.gameScreen.menu.selectedSlot].highlightFocus = false;
                            if (AppHost.instance.gameScreen.menu.leftList != null) {
                                AppHost.instance.gameScreen.menu.leftList.highlightFocus = true;
                            }
                        }
                        // Only two paths reach this point: cancel in the slot list, and focus
                        // returning from the bag list.
                        GameMenuScreen.tooltipBox = null;
                        return;
                    }
                    // From here on popupItems is set. Entries are told apart by their label text,
                    // so these strings must match the ones used when the popup was built.
                    if (dir == KeyCodes.SELECT || dir == 8) {
                        if (GameMenuScreen.subState == 3) {
                            // Info from the slot popup opens view 4, whose cancel returns to the
                            // slot list.
                            if (GameMenuScreen.popupItems[GameMenuScreen.popupSelection].equals("信息")) {
                                AppHost.instance.gameScreen.menu.detailBox = null;
                                GameMenuScreen.tooltipBox = null;
                                GameMenuScreen.subState = 4;
                            } else if (GameMenuScreen.popupItems[GameMenuScreen.popupSelection].equals("脱下")) {
                                GameMenuScreen menu = AppHost.instance.gameScreen.menu;
                                if (GameMenuScreen.heroes[GameMenuScreen.heroIndex].equipment[menu.selectedSlot] != null && GameMenuScreen.heroes[GameMenuScreen.heroIndex].equipment[menu.selectedSlot].typeId > 0) {
                                    // The item is appended to the bag for its slot before the slot
                                    // is cleared, so it is moved rather than lost. Only this
                                    // hero's stats are recalculated, by passing a one-element
                                    // array.
                                    GameData.equipBag[menu.selectedSlot] = GameData.append(GameData.equipBag[menu.selectedSlot], GameMenuScreen.heroes[GameMenuScreen.heroIndex].equipment[menu.selectedSlot]);
                                    GameMenuScreen.heroes[GameMenuScreen.heroIndex].equipment[menu.selectedSlot] = null;
                                    menu.rebuildEquipList();
                                    menu.rebuildSlotList();
                                    GameData.recalcHeroes(new Hero[]{GameMenuScreen.heroes[GameMenuScreen.heroIndex]});
                                }
                            } else if (GameMenuScreen.popupItems[GameMenuScreen.popupSelection].equals("换装")) {
                                AppHost.instance.gameScreen.menu.rebuildSlotList();
                                if (AppHost.instance.gameScreen.menu.itemLists[AppHost.instance.gameScreen.menu.selectedSlot].getItemCount() > 0) {
                                    AppHost.instance.gameScreen.menu.detailBox = null;
                                    GameMenuScreen.subState = 5;
                                    AppHost.instance.gameScreen.menu.itemLists[AppHost.instance.gameScreen.menu.selectedSlot].highlightFocus = true;
                                } else {
                                    AppHost.instance.showMessage(new StringBuffer().append("包中无")
                                            .append(EquipData.slotNames[AppHost.instance.gameScreen.menu.selectedSlot]).toString(), true);
                                }
                            } else if (GameMenuScreen.popupItems[GameMenuScreen.popupSelection].equals("丢弃")) {
                                // Discard only asks the question. The dialog carries action 6, and
                                // the equipment stays in place here.
                                AppHost.showDialog("是否丢弃该装备？", (byte) 1, 6);
                            }
                        } else if (GameMenuScreen.subState == 5) {
                            // Info from the bag popup opens view 6, whose cancel returns to the
                            // bag list.
                            if (GameMenuScreen.popupItems[GameMenuScreen.popupSelection].equals("信息")) {
                                AppHost.instance.gameScreen.menu.detailBox = null;
                                GameMenuScreen.tooltipBox = null;
                                GameMenuScreen.subState = 6;
                            } else if (GameMenuScreen.popupItems[GameMenuScreen.popupSelection].equals("穿上")) {
                                // canEquipSelected decides whether the item can be worn. If not, a
                                // stored force-equip chance (ItemShop.bonusPoints above 0) is
                                // offered through action 4; with no chances left, shop entry 21 is
                                // offered instead.
                                if (AppHost.instance.gameScreen.menu.canEquipSelected()) {
                                    AppHost.instance.gameScreen.menu.equipSelected();
                                    GameMenuScreen.subState = 3;
                                    AppHost.instance.gameScreen.menu.itemLists[AppHost.instance.gameScreen.menu.selectedSlot].highlightFocus = false;
                                    if (AppHost.instance.gameScreen.menu.leftList != null) {
                                        AppHost.instance.gameScreen.menu.leftList.highlightFocus = true;
                                    }
                                    GameMenuScreen.tooltipBox = null;
                                } else if (ItemShop.bonusPoints > 0) {
                                    String str = new StringBuffer()
                                            .append("能力不够，您目前有")
                                            .append(ItemShop.bonusPoints)
                                            .append("次强行装备的机会，是否使用1次机会穿上该装备？")
                                            .toString();
                                    AppHost.showDialog(str, (byte) 1, 4);
                                } else {
                                    AppHost.instance.gameScreen.showPurchase(ItemShop.ITEM_TABLE[21][0],
                                            "抱歉，能力不够，您目前没有强行装备的机会，本次购买您将获得3次强行装备的机会，是否购买？",
                                            2, (byte) 1, (byte) 1);
                                }
                            } else if (GameMenuScreen.popupItems[GameMenuScreen.popupSelection].equals("丢弃")) {
                                AppHost.showDialog("是否丢弃该装备？", (byte) 1, 6);
                            }
                        }
                        // Every select closes the popup, whichever entry was chosen and whatever
                        // state was set above.
                        GameMenuScreen.closePopup();
                        return;
                    }
                    if (dir == KeyCodes.CANCEL) {
                        GameMenuScreen.closePopup();
                        return;
                    }
                    // Keys 1 and 6 move the popup highlight with wrap-around. With three entries,
                    // key 1 from entry 0 goes to entry 2, and key 6 from entry 2 goes to entry 0.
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
                            // Without a tasks array select does nothing, so the detail view does
                            // not open with nothing to show.
                            if (AppHost.instance.gameScreen.menu.tasks == null) {
                                return;
                            }
                            InfoPanel.detailLines = null;
                            GameMenuScreen.subState = 15;
                        } else if (dir == KeyCodes.CANCEL) {
                            // Cancel drops the task array and resets the tab cursor, so the next
                            // visit starts on the first tab.
                            GameMenuScreen.screenState = 1;
                            AppHost.instance.gameScreen.menu.tasks = null;
                            GameMenuScreen.taskCursor = 0;
                        } else if (dir == 1) {
                            if (AppHost.instance.gameScreen.menu.taskList == null) {
                                return;
                            }
                            AppHost.instance.gameScreen.menu.taskList.moveUp(true);
                        } else if (dir == 6) {
                            if (AppHost.instance.gameScreen.menu.taskList == null) {
                                return;
                            }
                            AppHost.instance.gameScreen.menu.taskList.moveDown(true);
                        } else if (dir == 2) {
                            if (GameMenuScreen.taskCursor > 0) {
                                GameMenuScreen.taskCursor--;
                            } else {
                                GameMenuScreen.taskCursor = (byte) (InfoPanel.tabCount - 1);
                            }
                            AppHost.instance.gameScreen.menu.rebuildQuestList();
                        } else if (dir == 5) {
                            if (GameMenuScreen.taskCursor < InfoPanel.tabCount - 1) {
                                GameMenuScreen.taskCursor++;
                            } else {
                                GameMenuScreen.taskCursor = 0;
                            }
                            AppHost.instance.gameScreen.menu.rebuildQuestList();
                        }
                    } else if (GameMenuScreen.subState == 15) {
                        // Leaving the detail resets the same scroll values as the other detail
                        // views and drops the cached lines.
                        if (dir == KeyCodes.CANCEL) {
                            GameMenuScreen.subState = 14;
                            GameMenuScreen.listMaxHeight = 0;
                            GameMenuScreen.listContentHeight = 0;
                            GameMenuScreen.listScrollY = 0;
                            InfoPanel.detailLines = null;
                        } else if (dir == 1 || dir == 6) {
                            GameMenuScreen.scrollContent(dir);
                        }
                    }
                } else if (GameMenuScreen.screenState == 8) {
                    // 系统菜单：存档、读档、设置、帮助、返回标题
                    int dir = keyCode;
                    // Nothing in the system menu reacts unless popupList exists and has entries.
                    // The help list in subState 18 moves this same popupList, and cancel there
                    // refills it from menuItems.
                    if (GameMenuScreen.popupList != null && GameMenuScreen.popupList.getItemCount() > 0) {
                        // subState 16 is the top list. Its entries are matched by their text:
                        // save, load, settings, help and return to title.
                        if (GameMenuScreen.subState == 16) {
                            if (dir != KeyCodes.SELECT && dir != 8) {
                                if (dir == 1) {
                                    GameMenuScreen.popupList.moveUp(true);
                                } else if (dir == 6) {
                                    GameMenuScreen.popupList.moveDown(true);
                                } else {
                                    if (dir != KeyCodes.CANCEL) {
                                        return;
                                    }
                                    GameMenuScreen.screenState = 1;
                                    GameMenuScreen.subState = 0;
                                    GameMenuScreen.popupList = null;
                                }
                            } else if (GameMenuScreen.popupList.getSelectedText().equals("储存记录")) {
                                // Save slots are loaded the first time either save or load is
                                // opened, and both start with the cursor on slot 0.
                                if (GameData.saveSlots == null) {
                                    GameData.loadSaves();
                                }
                                AppHost.instance.gameScreen.menu.saveCursor = 0;
                                GameMenuScreen.subState = 19;
                            } else if (GameMenuScreen.popupList.getSelectedText().equals("读取记录")) {
                                if (GameData.saveSlots == null) {
                                    GameData.loadSaves();
                                }
                                AppHost.instance.gameScreen.menu.saveCursor = 0;
                                GameMenuScreen.subState = 20;
                            } else if (GameMenuScreen.popupList.getSelectedText().equals("游戏设置")) {
                                GameMenuScreen.subState = 17;
                            } else if (GameMenuScreen.popupList.getSelectedText().equals("游戏帮助")) {
                                AppHost.instance.gameScreen.menu.showHelpMenu();
                                GameMenuScreen.subState = 18;
                            } else {
                                if (!GameMenuScreen.popupList.getSelectedText().equals("返回标题")) {
                                    return;
                                }
                                // Returning to the title first cleans up game data. When
                                // Config.gcOnLoad is set, it also asks for garbage collection and
                                // pauses 200 ms, and an interrupt just ends that pause early.
                                GameData.cleanup();
                                if (Config.gcOnLoad) {
                                    try {
                                        System.gc();
                                        Thread.sleep(200L);
                                    } catch (InterruptedException e1) {}
                                }
                                Main.midlet.stopMusic();
                                Main.midlet.showMenu();
                            }
                        } else if (GameMenuScreen.subState != 19 && GameMenuScreen.subState != 20) {
                            // subState 18 is the help list. Select opens the help text (21), and
                            // cancel rebuilds the top list from menuItems before returning to 16.
                            if (GameMenuScreen.subState == 18) {
                                if (dir != 8 && dir != KeyCodes.SELECT) {
                                    if (dir == KeyCodes.CANCEL) {
                                        GameMenuScreen.showMenu(AppHost.instance.gameScreen.menu.menuItems, true, true);
                                        GameMenuScreen.subState = 16;
                                    } else if (dir == 1) {
                                        GameMenuScreen.popupList.moveUp(true);
                                    } else {
                                        if (dir != 6) {
                                            return;
                                        }
                                        GameMenuScreen.popupList.moveDown(true);
                                    }
                                } else {
                                    GameMenuScreen.subState = 21;
                                }
                            } else if (GameMenuScreen.subState == 21) {
                                // In the help text, cancel returns to the list and drops helpBox.
                                // Other keys go to helpBox while it exists.
                                if (dir == KeyCodes.CANCEL) {
                                    GameMenuScreen.subState = 18;
                                    AppHost.instance.gameScreen.menu.helpBox = null;
                                } else {
                                    if (AppHost.instance.gameScreen.menu.helpBox == null) {
                                        return;
                                    }
                                    AppHost.instance.gameScreen.menu.helpBox.handleKey(dir);
                                }
                            } else {
                                // subState 17 is the settings page. Every key except cancel is
                                // passed to GameMenu.adjustVolume, and cancel drops both bar
                                // arrays before returning to the top list.
                                if (GameMenuScreen.subState != 17) {
                                    return;
                                }
                                if (dir != KeyCodes.CANCEL) {
                                    GameMenu.adjustVolume(dir);
                                    return;
                                }
                                GameMenuScreen.subState = 16;
                                GameMenu.barHeights = null;
                                GameMenu.barTargets = null;
                            }
                        } else if (dir != KeyCodes.SELECT && dir != 8) {
                            if (dir == 1) {
                                if (AppHost.instance.gameScreen.menu.saveCursor > 0) {
                                    AppHost.instance.gameScreen.menu.saveCursor--;
                                } else {
                                    AppHost.instance.gameScreen.menu.saveCursor = (byte) (GameData.saveSlots.length - 1);
                                }
                            } else if (dir == 6) {
                                if (AppHost.instance.gameScreen.menu.saveCursor < GameData.saveSlots.length - 1) {
                                    AppHost.instance.gameScreen.menu.saveCursor++;
                                } else {
                                    AppHost.instance.gameScreen.menu.saveCursor = 0;
                                }
                            } else {
                                if (dir != KeyCodes.CANCEL) {
                                    return;
                                }
                                GameMenuScreen.subState = 16;
                            }
                        } else {
                            // Select acts on the slot under the cursor.
                            byte slot = AppHost.instance.gameScreen.menu.saveCursor;
                            if (GameMenuScreen.subState == 19) {
                                // 第一个存档位之外的存档需开通附加存档
                                if (ItemShop.unlockedFeatureE || slot <= 0) {
                                    GameData.saveRecord(slot);
                                    String str = new StringBuffer()
                                            .append("存储完成，已保存到第 ")
                                            .append(slot + 1)
                                            .append(" 个记录，谢谢支持！")
                                            .toString();
                                    AppHost.showDialog(str, (byte) 0, 0);
                                    return;
                                }
                                AppHost.instance.gameScreen.showPurchase(ItemShop.ITEM_TABLE[20][0],
                                        "该存档为附加存档，是否开通使用附加存档？",
                                        2, (byte) 1, (byte) 1);
                            } else {
                                // Loading needs saved data in that slot. Game data is cleaned up
                                // first, then the slot and the continue flag are handed to the
                                // midlet before continueGame is called.
                                if (GameData.saveSlotData != null && GameData.saveSlotData[slot] != null) {
                                    GameData.cleanup();
                                    Main.midlet.continueFlag = true;
                                    Main.midlet.saveSlot = slot;
                                    Main.midlet.continueGame();
                                    return;
                                }
                                AppHost.instance.showMessage("没有存档数据", true);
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
        // The artifact screen (state 6) ignores keys while GameData.artifacts is null. subState 22
        // is the artifact list (giftList), and 23 is choosing the hero who will carry the selected
        // artifact.
        if (GameData.artifacts != null) {
            if (GameMenuScreen.subState == 22) {
                int dir = keyCode;
                if (dir == KeyCodes.SELECT || dir == 8) {
                    // The entry under giftList must exist and have a source array; otherwise
                    // select does nothing.
                    if (GameData.artifacts[AppHost.instance.gameScreen.menu.giftList.selected] != null && GameData.artifacts[AppHost.instance.gameScreen.menu.giftList.selected].source != null) {
                        if (!GameData.artifacts[AppHost.instance.gameScreen.menu.giftList.selected].owned) {
                            short cond;
                            // For an artifact not yet owned, source[0] says how it is obtained. A
                            // value of 1 offers shop entry 10, 2 quotes a price taken from
                            // source[1], 3 gives a notice about a mystery chest, and 4 gives a
                            // notice about later story. Any other value shows nothing.
                            if ((cond = GameData.artifacts[AppHost.instance.gameScreen.menu.giftList.selected].source[0]) == 1) {
                                AppHost.instance.gameScreen.showPurchase(ItemShop.ITEM_TABLE[10][0], "该神器尚未获取，是否获取？", 2, (byte) 1, (byte) 1);
                                GameMenuScreen.tooltipBox = null;
                                return;
                            }

                            StringBuffer msg;
                            if (cond == 2) {
                                // For example, a price of 500 with 300 gold gives the offer to buy
                                // gold (action 2), while with 600 gold the question to obtain the
                                // artifact carries action 9.
                                short price = GameData.artifacts[AppHost.instance.gameScreen.menu.giftList.selected].source[1];
                                (msg = new StringBuffer()).append("获取此神器需要银两").append(price);
                                if (price > GameData.gold) {
                                    msg.append("，当前银两不够，是否便捷购买银两？（当前拥有银两").append(GameData.gold).append("）");
                                    AppHost.showDialog(msg.toString(), (byte) 1, 2);
                                } else {
                                    msg.append("，当前拥有银两").append(GameData.gold).append("，是否获取？");
                                    AppHost.showDialog(msg.toString(), (byte) 1, 9);
                                }

                                return;
                            }

                            if (cond == 3) {
                                AppHost.showDialog("此神器将在某神秘宝箱中获取", (byte) 0, 0);
                                return;
                            }

                            if (cond == 4) {
                                AppHost.showDialog("此神器将在后续剧情中获取", (byte) 0, 0);
                            }

                            return;
                        }

                        // For an owned artifact the popup is closed first. If the artifact is
                        // attached (ownerId above 0), select detaches it, drops giftBox and
                        // recalculates every hero in GameData.heroes.
                        GameMenuScreen.closePopup();
                        if (GameData.artifacts[AppHost.instance.gameScreen.menu.giftList.selected].ownerId > 0) {
                            GameData.artifacts[AppHost.instance.gameScreen.menu.giftList.selected].ownerId = 0;
                            AppHost.instance.gameScreen.menu.giftBox = null;
                            GameData.recalcHeroes(GameData.heroes);
                            return;
                        }

                        // An unattached artifact with a non-null name moves on to hero choice,
                        // starting from hero 0. One with a null name only gets a notice that it
                        // can be neither attached nor upgraded.
                        if (GameData.artifacts[AppHost.instance.gameScreen.menu.giftList.selected].name != null) {
                            GameMenuScreen.artifactHero = 0;
                            AppHost.instance.gameScreen.menu.loadArtifactImages();
                            GameMenuScreen.subState = 23;
                            GameMenuScreen.tooltipBox = null;
                            return;
                        }

                        AppHost.showDialog("此神器不能附体，也不能升级", (byte) 0, 0);
                        return;
                    }
                } else {
                    // Keys 1 and 6 move in the list, then reload the artifact picture and drop
                    // detailBox and giftBox so both describe the new row.
                    if (dir == 1 || dir == 6) {
                        AppHost.instance.gameScreen.menu.detailBox = null;
                        if (dir == 1) {
                            AppHost.instance.gameScreen.menu.giftList.moveUp(true);
                        } else {
                            AppHost.instance.gameScreen.menu.giftList.moveDown(true);
                        }

                        AppHost.instance.gameScreen.menu.loadGiftImage();
                        AppHost.instance.gameScreen.menu.giftBox = null;
                        return;
                    }

                    // Cancel first closes an open popup. A cancel with no popup leaves to the main
                    // list, stops all effects and, when Config.debug is set, also clears
                    // BorderDrawer.effects.
                    if (dir == KeyCodes.CANCEL) {
                        if (GameMenuScreen.popupItems != null) {
                            GameMenuScreen.closePopup();
                            return;
                        }

                        GameMenuScreen.screenState = 1;
                        GameMenuScreen.subState = 0;
                        AppHost.instance.gameScreen.menu.detailBox = null;
                        AppHost.instance.gameScreen.menu.giftBox = null;
                        EffectUtil.stopAll();
                        if (Config.debug) {
                            BorderDrawer.effects.clear();
                            return;
                        }
                    }
                }
            } else if (GameMenuScreen.subState == 23) {
                // In hero choice, cancel returns to the list and drops taskIcons and equipIds.
                // Keys 42 and 35 cycle artifactHero over GameMenuScreen.heroes with wrap-around
                // and reload the images; other keys are ignored.
                int dir = keyCode;
                if (dir != KeyCodes.SELECT && dir != 8) {
                    if (dir == KeyCodes.CANCEL) {
                        GameMenuScreen.subState = 22;
                        GameMenuScreen.artifactHero = 0;
                        AppHost.instance.gameScreen.menu.taskIcons = null;
                        AppHost.instance.gameScreen.menu.equipIds = null;
                        return;
                    }

                    if (dir == 42) {
                        if (GameMenuScreen.artifactHero > 0) {
                            GameMenuScreen.artifactHero--;
                        } else {
                            GameMenuScreen.artifactHero = (byte) (GameMenuScreen.heroes.length - 1);
                        }

                        AppHost.instance.gameScreen.menu.loadArtifactImages();
                        return;
                    }

                    if (dir == 35) {
                        if (GameMenuScreen.artifactHero < GameMenuScreen.heroes.length - 1) {
                            GameMenuScreen.artifactHero++;
                        } else {
                            GameMenuScreen.artifactHero = 0;
                        }

                        AppHost.instance.gameScreen.menu.loadArtifactImages();
                        return;
                    }
                } else {
                    String wearerName = "";
                    // An artifact already on someone is not moved. The wearer's name is found by
                    // matching ownerId against the ids in GameData.heroes and then shown; if no id
                    // matches, the name stays empty.
                    if (GameData.artifacts[AppHost.instance.gameScreen.menu.giftList.selected] != null && GameData.artifacts[AppHost.instance.gameScreen.menu.giftList.selected].owned && GameData.artifacts[AppHost.instance.gameScreen.menu.giftList.selected].ownerId > 0) {
                        for (byte i = 0; i < GameData.heroes.length; i++) {
                            if (GameData.heroes[i].id == GameData.artifacts[AppHost.instance.gameScreen.menu.giftList.selected].ownerId) {
                                wearerName = GameData.heroes[i].name;
                                break;
                            }
                        }

                        String msg = new StringBuffer().append("该神器已经附在").append(wearerName).append("身上了！").toString();
                        AppHost.showDialog(msg, (byte) 0, 0);
                        return;
                    }

                    // When equipIds holds at least EquipLimit.count entries, the attach is
                    // refused. For example, a limit of 1 with one entry offers shop entry 13 for
                    // one more slot, while a limit of 2 or more gets only a notice.
                    if (AppHost.instance.gameScreen.menu.equipIds != null && AppHost.instance.gameScreen.menu.equipIds.length >= EquipLimit.count) {
                        if (EquipLimit.count < 2) {
                            String prompt = new StringBuffer()
                                    .append("抱歉，当前每个人只能附")
                                    .append(EquipLimit.count)
                                    .append("件神器，是否开启附加1件神器？")
                                    .toString();
                            AppHost.instance.gameScreen.showPurchase(ItemShop.ITEM_TABLE[13][0], prompt, 2, (byte) 1, (byte) 1);
                            return;
                        }

                        String msg = new StringBuffer()
                                .append("抱歉，当前每个人只能附")
                                .append(EquipLimit.count)
                                .append("件神器")
                                .toString();
                        AppHost.showDialog(msg, (byte) 0, 0);
                        return;
                    }

                    // Attaching stores the id of the hero chosen by artifactHero, cast to byte, as
                    // ownerId. It then reloads the images, drops giftBox and recalculates all
                    // heroes.
                    if (GameData.artifacts[AppHost.instance.gameScreen.menu.giftList.selected] != null && GameData.artifacts[AppHost.instance.gameScreen.menu.giftList.selected].owned) {
                        GameData.artifacts[AppHost.instance.gameScreen.menu.giftList.selected].ownerId = (byte) GameMenuScreen.heroes[GameMenuScreen.artifactHero].id;
                        AppHost.instance.gameScreen.menu.loadArtifactImages();
                        AppHost.instance.gameScreen.menu.giftBox = null;
                        GameData.recalcHeroes(GameData.heroes);
                    }
                }
            }
        }
    }

    /**
     * 背包界面（道具、装备、材料）中的按键处理
     */
    private static void handleItemKey(int keyCode) {
        // In the bag screen (state 5), subState 7 picks a category tab, and 8, 9, 10 and 11 are
        // the lists listB, listC, listD and listE. States 12 and 13 choose the hero for equipping
        // and for using an item. An open popup takes keys before anything else.
        int dir = keyCode;
        BorderDrawer.reset();
        // Popup keys work as follows: cancel closes the popup, 1 and 6 move with wrap-around, and
        // select acts on the labelled entry for the current list and then closes.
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
                    // Equipping from the bag goes to hero choice (12) with a single target,
                    // lastTargetHero.
                    if (GameMenuScreen.popupItems[GameMenuScreen.popupSelection].equals("装备")) {
                        AppHost.instance.gameScreen.menu.pendingSlots = new byte[]{GameMenuScreen.lastTargetHero};
                        GameMenuScreen.slotIndex = 0;
                        GameMenuScreen.subState = 12;
                    } else if (GameMenuScreen.popupItems[GameMenuScreen.popupSelection].equals("丢弃")) {
                        // The three discard questions, for equipment, items and materials, all
                        // carry action 3.
                        AppHost.showDialog("是否丢弃该装备？", (byte) 1, 3);
                    }
                } else if (GameMenuScreen.subState == 9) {
                    // Using an item picks targets from its type. Type 1 with target kind 1, and
                    // type 2, get lastTargetHero alone. Type 1 with any other target kind gets
                    // every hero index, so with three heroes pendingSlots becomes {0,1,2}. Hero
                    // choice (13) follows in every case where the item was found.
                    if (GameMenuScreen.popupItems[GameMenuScreen.popupSelection].equals("使用")) {
                        short idx = GameData.itemIndex(AppHost.instance.gameScreen.menu.listC.getSelectedValue());
                        if (idx >= 0) {
                            byte ik;
                            if ((ik = GameData.itemTypes[idx]) == 1) {
                                if (GameData.itemTargets[idx] == 1) {
                                    AppHost.instance.gameScreen.menu.pendingSlots = new byte[]{GameMenuScreen.lastTargetHero};
                                } else {
                                    AppHost.instance.gameScreen.menu.pendingSlots = new byte[GameMenuScreen.heroes.length];

                                    for (int i = 0; i < AppHost.instance.gameScreen.menu.pendingSlots.length; i++) {
                                        AppHost.instance.gameScreen.menu.pendingSlots[i] = (byte) i;
                                    }
                                }
                            } else if (ik == 2) {
                                AppHost.instance.gameScreen.menu.pendingSlots = new byte[]{GameMenuScreen.lastTargetHero};
                            }

                            GameMenuScreen.slotIndex = 0;
                            GameMenuScreen.subState = 13;
                        }
                    } else if (GameMenuScreen.popupItems[GameMenuScreen.popupSelection].equals("丢弃")) {
                        AppHost.showDialog("是否丢弃该道具？", (byte) 1, 3);
                    }
                } else if (GameMenuScreen.subState == 10 && GameMenuScreen.popupItems[GameMenuScreen.popupSelection].equals("丢弃")) {
                    AppHost.showDialog("是否丢弃该材料？", (byte) 1, 3);
                }

                GameMenuScreen.closePopup();
            }
        } else {
            int sub;
            if (GameMenuScreen.subState == 7) {
                if (dir == KeyCodes.SELECT || dir == 8) {
                    // Select on a category opens its list only if the list is not empty,
                    // remembering the row in listIndex and highlighting the list; an empty list
                    // shows a message instead. Category 0 opens listC (9), 1 listB (8), 2 listD
                    // (10) and 3 listE (11).
                    if (AppHost.instance.gameScreen.menu.selectedCategory == 0) {
                        if (AppHost.instance.gameScreen.menu.listC.getItemCount() > 0) {
                            GameMenuScreen.listIndex = AppHost.instance.gameScreen.menu.listC.selected;
                            AppHost.instance.gameScreen.menu.listC.highlightFocus = true;
                            GameMenuScreen.subState = 9;
                            return;
                        }

                        AppHost.instance.showMessage("包中无道具", true);
                        return;
                    }

                    if (AppHost.instance.gameScreen.menu.selectedCategory == 1) {
                        if (AppHost.instance.gameScreen.menu.listB.getItemCount() > 0) {
                            GameMenuScreen.listIndex = AppHost.instance.gameScreen.menu.listB.selected;
                            AppHost.instance.gameScreen.menu.listB.highlightFocus = true;
                            GameMenuScreen.subState = 8;
                            return;
                        }

                        AppHost.instance.showMessage("包中无装备", true);
                        return;
                    }

                    if (AppHost.instance.gameScreen.menu.selectedCategory == 2) {
                        if (AppHost.instance.gameScreen.menu.listD.getItemCount() > 0) {
                            GameMenuScreen.listIndex = AppHost.instance.gameScreen.menu.listD.selected;
                            AppHost.instance.gameScreen.menu.listD.highlightFocus = true;
                            GameMenuScreen.subState = 10;
                            return;
                        }

                        AppHost.instance.showMessage("包中无材料", true);
                        return;
                    }

                    if (AppHost.instance.gameScreen.menu.selectedCategory == 3) {
                        if (AppHost.instance.gameScreen.menu.listE.getItemCount() > 0) {
                            GameMenuScreen.listIndex = AppHost.instance.gameScreen.menu.listE.selected;
                            AppHost.instance.gameScreen.menu.listE.highlightFocus = true;
                            GameMenuScreen.subState = 11;
                            return;
                        }

                        AppHost.instance.showMessage("包中无道具", true);
                        return;
                    }
                } else if (dir == KeyCodes.CANCEL) {
                    GameMenuScreen.screenState = 1;
                    AppHost.instance.gameScreen.menu.listC = null;
                    AppHost.instance.gameScreen.menu.listB = null;
                    GameMenuScreen.listIndex = 0;
                    AppHost.instance.gameScreen.menu.selectedCategory = 0;
                    GameMenuScreen.closePopup();
                } else if (dir == 2) {
                    sub = --AppHost.instance.gameScreen.menu.selectedCategory;
                    if (sub < 0) {
                        AppHost.instance.gameScreen.menu.selectedCategory = (byte) (AppHost.instance.gameScreen.menu.categoryNames.length - 1);
                    }
                } else if (dir == 5) {
                    sub = ++AppHost.instance.gameScreen.menu.selectedCategory;
                    if (sub > AppHost.instance.gameScreen.menu.categoryNames.length - 1) {
                        AppHost.instance.gameScreen.menu.selectedCategory = 0;
                    }
                }
            } else if (GameMenuScreen.subState == 8) {
                if (dir != KeyCodes.SELECT && dir != 8) {
                    if (dir == KeyCodes.CANCEL) {
                        GameMenuScreen.listIndex = 0;
                        GameMenuScreen.closePopup();
                        AppHost.instance.gameScreen.menu.listB.highlightFocus = false;
                        GameMenuScreen.subState = 7;
                        AppHost.instance.gameScreen.menu.detailBox = null;
                    } else if (dir == 2) {
                        AppHost.instance.gameScreen.menu.listB.moveUp(true);
                        GameMenuScreen.listIndex = AppHost.instance.gameScreen.menu.listB.selected;
                        AppHost.instance.gameScreen.menu.detailBox = null;
                    } else if (dir == 5) {
                        AppHost.instance.gameScreen.menu.listB.moveDown(true);
                        GameMenuScreen.listIndex = AppHost.instance.gameScreen.menu.listB.selected;
                        AppHost.instance.gameScreen.menu.detailBox = null;
                    } else if (dir == 1) {
                        AppHost.instance.gameScreen.menu.listB.pageUp(true);
                        GameMenuScreen.listIndex = AppHost.instance.gameScreen.menu.listB.selected;
                        AppHost.instance.gameScreen.menu.detailBox = null;
                    } else if (dir == 6) {
                        AppHost.instance.gameScreen.menu.listB.pageDown(true);
                        GameMenuScreen.listIndex = AppHost.instance.gameScreen.menu.listB.selected;
                        AppHost.instance.gameScreen.menu.detailBox = null;
                    }
                } else if (AppHost.instance.gameScreen.menu.listB != null && AppHost.instance.gameScreen.menu.listB.getItemCount() > 0 && AppHost.instance.gameScreen.menu.listB.getSelectedValue() > 0) {
                    GameMenuScreen.popupItems = new String[]{"装备", "丢弃"};
                    GameMenuScreen.popupSelection = 0;
                    return;
                }
            } else if (GameMenuScreen.subState == 9) {
                if (dir != KeyCodes.SELECT && dir != 8) {
                    if (dir == KeyCodes.CANCEL) {
                        GameMenuScreen.listIndex = 0;
                        GameMenuScreen.closePopup();
                        AppHost.instance.gameScreen.menu.listC.highlightFocus = false;
                        GameMenuScreen.subState = 7;
                    } else if (dir == 2) {
                        AppHost.instance.gameScreen.menu.listC.moveUp(true);
                        GameMenuScreen.listIndex = AppHost.instance.gameScreen.menu.listC.selected;
                    } else if (dir == 5) {
                        AppHost.instance.gameScreen.menu.listC.moveDown(true);
                        GameMenuScreen.listIndex = AppHost.instance.gameScreen.menu.listC.selected;
                    } else if (dir == 1) {
                        AppHost.instance.gameScreen.menu.listC.pageUp(true);
                        GameMenuScreen.listIndex = AppHost.instance.gameScreen.menu.listC.selected;
                    } else if (dir == 6) {
                        AppHost.instance.gameScreen.menu.listC.pageDown(true);
                        GameMenuScreen.listIndex = AppHost.instance.gameScreen.menu.listC.selected;
                    }
                } else {
                    short idx;
                    // For items, the popup depends on itemTypes. Types 1, 2 and 5 offer use and
                    // discard, type 3 offers discard only, and other types leave popupItems as it
                    // was.
                    if (AppHost.instance.gameScreen.menu.listC != null && AppHost.instance.gameScreen.menu.listC.getItemCount() > 0 && (idx = GameData.itemIndex(AppHost.instance.gameScreen.menu.listC.getSelectedValue())) >= 0) {
                        byte ik;
                        if ((ik = GameData.itemTypes[idx]) != 1 && ik != 2 && ik != 5) {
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
                        GameMenuScreen.listIndex = 0;
                        GameMenuScreen.closePopup();
                        AppHost.instance.gameScreen.menu.listE.highlightFocus = false;
                        GameMenuScreen.subState = 7;
                    } else if (dir == 2) {
                        AppHost.instance.gameScreen.menu.listE.moveUp(true);
                        GameMenuScreen.listIndex = AppHost.instance.gameScreen.menu.listE.selected;
                    } else if (dir == 5) {
                        AppHost.instance.gameScreen.menu.listE.moveDown(true);
                        GameMenuScreen.listIndex = AppHost.instance.gameScreen.menu.listE.selected;
                    } else if (dir == 1) {
                        AppHost.instance.gameScreen.menu.listE.pageUp(true);
                        GameMenuScreen.listIndex = AppHost.instance.gameScreen.menu.listE.selected;
                    } else if (dir == 6) {
                        AppHost.instance.gameScreen.menu.listE.pageDown(true);
                        GameMenuScreen.listIndex = AppHost.instance.gameScreen.menu.listE.selected;
                    }
                } else {
                    GameMenuScreen.popupSelection = 0;
                }
            } else if (GameMenuScreen.subState != 13 && GameMenuScreen.subState != 12) {
                if (GameMenuScreen.subState == 10) {
                    if (dir != KeyCodes.SELECT && dir != 8) {
                        if (dir == KeyCodes.CANCEL) {
                            GameMenuScreen.listIndex = 0;
                            GameMenuScreen.closePopup();
                            AppHost.instance.gameScreen.menu.listD.highlightFocus = false;
                            GameMenuScreen.subState = 7;
                        } else if (dir == 2) {
                            AppHost.instance.gameScreen.menu.listD.moveUp(true);
                            GameMenuScreen.listIndex = AppHost.instance.gameScreen.menu.listD.selected;
                        } else if (dir == 5) {
                            AppHost.instance.gameScreen.menu.listD.moveDown(true);
                            GameMenuScreen.listIndex = AppHost.instance.gameScreen.menu.listD.selected;
                        } else if (dir == 1) {
                            AppHost.instance.gameScreen.menu.listD.pageUp(true);
                            GameMenuScreen.listIndex = AppHost.instance.gameScreen.menu.listD.selected;
                        } else if (dir == 6) {
                            AppHost.instance.gameScreen.menu.listD.pageDown(true);
                            GameMenuScreen.listIndex = AppHost.instance.gameScreen.menu.listD.selected;
                        }
                    } else if (AppHost.instance.gameScreen.menu.listD != null && AppHost.instance.gameScreen.menu.listD.getItemCount() > 0) {
                        GameMenuScreen.popupItems = new String[]{"丢弃"};
                        GameMenuScreen.popupSelection = 0;
                        return;
                    }
                }
            } else if (dir != KeyCodes.SELECT && dir != 8) {
                if (dir == KeyCodes.CANCEL) {
                    AppHost.instance.gameScreen.menu.cancelTargetSelect();
                    return;
                }

                if (dir == 42) {
                    if (AppHost.instance.gameScreen.menu.pendingSlots != null && AppHost.instance.gameScreen.menu.pendingSlots.length == 1) {
                        if (AppHost.instance.gameScreen.menu.pendingSlots[0] > 0) {
                            AppHost.instance.gameScreen.menu.pendingSlots[0]--;
                        } else {
                            AppHost.instance.gameScreen.menu.pendingSlots[0] = (byte) (GameMenuScreen.heroes.length - 1);
                        }

                        return;
                    }

                    if (GameMenuScreen.slotIndex > 0) {
                        GameMenuScreen.slotIndex--;
                        return;
                    }
                } else if (dir == 35) {
                    if (AppHost.instance.gameScreen.menu.pendingSlots != null && AppHost.instance.gameScreen.menu.pendingSlots.length == 1) {
                        if (AppHost.instance.gameScreen.menu.pendingSlots[0] < GameMenuScreen.heroes.length - 1) {
                            AppHost.instance.gameScreen.menu.pendingSlots[0]++;
                        } else {
                            AppHost.instance.gameScreen.menu.pendingSlots[0] = 0;
                        }

                        return;
                    }

                    if (GameMenuScreen.slotIndex < AppHost.instance.gameScreen.menu.pendingSlots.length - 1) {
                        GameMenuScreen.slotIndex++;
                        return;
                    }
                }
            } else {
                if (GameMenuScreen.subState == 13) {
                    // Using an item needs loadedItemEffects. The pending hero indexes are gathered
                    // into a Hero array, so the item is applied to all pending heroes at once,
                    // whatever slotIndex points at.
                    if (GameData.loadedItemEffects != null) {
                        GameMenuScreen menu = AppHost.instance.gameScreen.menu;
                        Hero[] targetHeroes = null;
                        Vector heroList = new Vector();

                        for (sub = 0; menu.pendingSlots != null && sub < menu.pendingSlots.length; ++sub) {
                            heroList.addElement(GameMenuScreen.heroes[menu.pendingSlots[sub]]);
                        }

                        // A null or empty pendingSlots leaves the array null, and the key then
                        // does nothing.
                        if (heroList.size() > 0) {
                            targetHeroes = new Hero[heroList.size()];
                            heroList.copyInto(targetHeroes);
                        }

                        if (targetHeroes != null) {
                            short itemId = AppHost.instance.gameScreen.menu.listC.getSelectedValue();
                            // checkItemUse returns null to allow the use. An empty string refuses
                            // without a message, and any other string is shown as the reason.
                            String errorMsg = GameData.checkItemUse(targetHeroes, itemId);
                            if (errorMsg != null) {
                                if (!errorMsg.equals("")) {
                                    AppHost.showDialog(errorMsg, (byte) 0, 0);
                                }

                                return;
                            }

                            // After use, the bag list is rebuilt before target choice ends.
                            GameData.useItem(targetHeroes, itemId);
                            AppHost.instance.gameScreen.menu.rebuildBagList();
                            AppHost.instance.gameScreen.menu.cancelTargetSelect();
                            return;
                        }

                        return;
                    }
                } else if (GameMenuScreen.subState == 12) {
                    GameMenuScreen menu = AppHost.instance.gameScreen.menu;
                    EquipData equipData;
                    boolean canEquip = false;
                    // Equipping checks the listB entry against the hero at pendingSlots[0]. If the
                    // lookup fails, canEquip stays false and the same force-equip offers as on the
                    // equipment screen follow.
                    if (menu.listB != null && (equipData = GameData.findEquip(menu.listB.getSelectedValue())) != null) {
                        canEquip = equipData.canUse(GameMenuScreen.heroes[menu.pendingSlots[0]]);
                    }

                    if (canEquip) {
                        AppHost.instance.gameScreen.menu.equipFromBag();
                        AppHost.instance.gameScreen.menu.cancelTargetSelect();
                        return;
                    }

                    if (ItemShop.bonusPoints <= 0) {
                        AppHost.instance.gameScreen.showPurchase(ItemShop.ITEM_TABLE[21][0], "抱歉，能力不够，您目前没有强行装备的机会，本次购买您将获得3次强行装备的机会，是否购买？", 2, (byte) 1, (byte) 1);
                        return;
                    }

                    String str = new StringBuffer().append("能力不够，您目前有").append(ItemShop.bonusPoints).append("次强行装备的机会，是否使用1次机会穿上该装备？").toString();
                    AppHost.showDialog(str, (byte) 1, 4);
                    return;
                }
            }
        }
    }
}
