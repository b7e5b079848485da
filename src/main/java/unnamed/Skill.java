/*
 * Holds one learned skill of a hero together with the shared skill tables read from /bin/sk.txt.
 * loadSkillTables fills parallel static arrays once, and every lookup goes through indexOfSkill,
 * which loads them on demand and maps a skill id to a row index. Instances copy per-skill data
 * from that row, and the static formula methods turn a row, a level and hero stats into effect,
 * cost, duration and passive values. describe builds a one-line summary and render draws the
 * detail panel, caching its wrapped text in static arrays that upgrade clears, while write, read
 * and reset manage the per-instance fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Skill {
	private short attackBase;
	byte cooldown;
	private short critBase;
	private short dodgeBase;
	private short wisdomBase;
	private short critBonus;
	private short attackBonus;
	private short bonusPoints;
	private short hpBase;
	private short experience;
	private short defenseBase;
	byte skillId;
	private short hpBonus;
	byte maxLevel;
	String skillName;
	byte cooldownLeft;
	byte level;
	private short agilityBonus;
	private short dodgeBonus;
	private short agilityBase;
	private short armorBonus;
	private short hitBase;
	private short hitBonus;
	private short wisdomBonus;
	private short defenseBonus;
	private short spellBase;
	private short armorBase;
	/**
	 * Copied from the table row in the constructor and saved, but schoolCostSpent and schoolOf
	 * look schools up in skillSchools rather than reading this field.
	 */
	private byte school;
	/**
	 * describe shows 1 as single-target and 2 as all-target; render treats any value other than 1
	 * as all-target.
	 */
	byte targetMode;
	private short spellBonus;
	private short moveBase;
	private short moveBonus;

	/**
	 * Parallel arrays: entry i of each describes the skill whose id is skillIds[i], appended in
	 * file order by loadSkillTables. Columns that a row may omit (description, effect id,
	 * cooldown) are appended only when present.
	 */
	static short[] skillIds;
	static String[] skillNames;
	static byte[][] skillIcons;
	static byte[] skillCategories;
	static byte[] skillRanges;
	static byte[] skillMaxLevels;
	private static byte[][] skillEffectTypes;
	private static byte[] skillSchools;
	static byte[] skillTargetModes;
	static byte[] skillFlags;
	private static short[][] skillFormulas;
	static short[][] skillFormulasB;
	static String[] skillDescriptions;
	/**
	 * Indexed by the same row number as skillIds and sized once to the row count; a row whose
	 * extra-effects column is "0" or absent stays null. primaryBonus and secondaryBonus read each
	 * inner entry as {tag, value}.
	 */
	private static short[][][] skillExtraEffects;
	static byte[] skillEffectIds;
	private static byte[] skillCooldowns;
	/**
	 * Parallel arrays for the special: section, found with indexOfSpecial; skillEffectIds holds
	 * the special id a skill row refers to, with 0 or less meaning none.
	 */
	private static short[] specialIds;
	private static String[] specialEffectNames;
	private static String[] specialDescriptions;
	static String[] specialLabels;
	static short[][] specialParamsA;
	static short[][] specialParamsB;
	/**
	 * Rows of {skill id, x, y}; positionOf returns the coordinates of the row whose first entry
	 * matches, shifted left by 15 and up by 20.
	 */
	static short[][] skillNodePositions = { { 1, 71, 31 }, { 2, 71, 81 }, { 3, 21, 121 }, { 4, 21, 171 },
			{ 5, 71, 131 }, { 6, 71, 181 }, { 7, 71, 231 }, { 8, 21, 261 }, { 9, 141, 31 }, { 10, 121, 111 },
			{ 11, 121, 171 }, { 12, 121, 231 }, { 13, 191, 261 }, { 14, 161, 91 }, { 15, 161, 151 },
			{ 16, 161, 211 }, { 17, 211, 31 }, { 18, 211, 81 }, { 19, 211, 131 }, { 20, 211, 181 },
			{ 21, 261, 211 }, { 22, 261, 261 }, { 23, 261, 111 }, { 24, 261, 161 } };

	static byte[][] skillNavigation = { { 1, 1, 8 }, { 2, 1, 1 }, { 3, 1, 2 }, { 4, 1, 3 }, { 5, 1, 2 },
			{ 6, 1, 5 }, { 7, 1, 6 }, { 8, 1, 7 }, { 9, 1, 13 }, { 10, 1, 9 }, { 11, 1, 10 }, { 12, 1, 11 },
			{ 13, 1, 16 }, { 14, 1, 9 }, { 15, 1, 14 }, { 16, 1, 15 }, { 17, 1, 22 }, { 18, 1, 17 }, { 19, 1, 18 },
			{ 20, 1, 19 }, { 21, 1, 20 }, { 22, 1, 21 }, { 23, 1, 18 }, { 24, 1, 23 }, { 1, 6, 2 }, { 2, 6, 3 },
			{ 3, 6, 4 }, { 4, 6, 8 }, { 5, 6, 6 }, { 6, 6, 7 }, { 7, 6, 8 }, { 8, 6, 1 }, { 9, 6, 10 },
			{ 10, 6, 11 }, { 11, 6, 12 }, { 12, 6, 13 }, { 13, 6, 9 }, { 14, 6, 15 }, { 15, 6, 16 },
			{ 16, 6, 13 }, { 17, 6, 18 }, { 18, 6, 19 }, { 19, 6, 20 }, { 20, 6, 21 }, { 21, 6, 22 },
			{ 22, 6, 17 }, { 23, 6, 24 }, { 24, 6, 21 }, { 1, 2, 17 }, { 2, 2, 17 }, { 3, 2, 17 }, { 4, 2, 17 },
			{ 5, 2, 3 }, { 6, 2, 4 }, { 7, 2, 8 }, { 8, 2, 17 }, { 9, 2, 1 }, { 10, 2, 1 }, { 11, 2, 1 },
			{ 12, 2, 1 }, { 13, 2, 12 }, { 14, 2, 10 }, { 15, 2, 11 }, { 16, 2, 12 }, { 17, 2, 9 }, { 18, 2, 9 },
			{ 19, 2, 9 }, { 20, 2, 9 }, { 21, 2, 20 }, { 22, 2, 9 }, { 23, 2, 18 }, { 24, 2, 19 }, { 1, 5, 9 },
			{ 2, 5, 9 }, { 3, 5, 5 }, { 4, 5, 6 }, { 5, 5, 9 }, { 6, 5, 9 }, { 7, 5, 9 }, { 8, 5, 7 },
			{ 9, 5, 17 }, { 10, 5, 14 }, { 11, 5, 15 }, { 12, 5, 16 }, { 13, 5, 17 }, { 14, 5, 17 }, { 15, 5, 17 },
			{ 16, 5, 17 }, { 17, 5, 1 }, { 18, 5, 23 }, { 19, 5, 24 }, { 20, 5, 21 }, { 21, 5, 1 }, { 22, 5, 1 },
			{ 23, 5, 1 }, { 24, 5, 1 } };

	static byte[][] skillLinks = { { 1, 2, 2, 1 }, { 2, 3, 3, 1 }, { 3, 4, 2, 1 }, { 2, 5, 2, 1 }, { 5, 6, 2, 1 },
			{ 6, 7, 2, 1 }, { 7, 8, 3, 1 }, { 9, 10, 2, 1 }, { 10, 11, 2, 1 }, { 11, 12, 2, 1 }, { 12, 13, 2, 3 },
			{ 9, 14, 2, 1 }, { 14, 15, 2, 1 }, { 15, 16, 2, 1 }, { 17, 18, 2, 1 }, { 18, 19, 2, 1 },
			{ 19, 20, 2, 1 }, { 20, 21, 2, 3 }, { 21, 22, 2, 1 }, { 18, 23, 4, 1 }, { 23, 24, 2, 1 } };

	/**
	 * Wrapped text lines that render caches between calls, each rebuilt only while null. upgrade
	 * nulls statusLines, upgradeRequirementLines and nextLevelLines, and render nulls
	 * learnRequirementLines and upgradeRequirementLines when they no longer apply; nothing here
	 * resets descriptionLines.
	 */
	static String[] descriptionLines;
	static String[] statusLines;

	static String[] learnRequirementLines;
	static String[] upgradeRequirementLines;
	static String[] nextLevelLines;

	/**
	 * Leaves skillId at 0, which indexOfSkill never matches, and sets maxLevel to 3; the other
	 * fields keep their defaults until read fills them.
	 */
	public Skill() {
		this.level = 0;
		this.maxLevel = 3;
		EquipData.init();
	}

	/**
	 * Copies name, level cap, school, target mode and cooldown from the skill's table row. For an
	 * unknown or non-positive id these keep their defaults, so maxLevel is 0 and isMaxed is
	 * already true at level 0.
	 */
	public Skill(final int skill) {
		this.skillId = (byte) skill;
		this.level = 0;
		EquipData.init();
		loadSkillTables();
		final short index;
		if ((index = indexOfSkill((short) this.skillId)) >= 0) {
			this.skillName = Skill.skillNames[index];
			this.maxLevel = Skill.skillMaxLevels[index];
			this.school = Skill.skillSchools[index];
			this.targetMode = Skill.skillTargetModes[index];
			this.cooldown = Skill.skillCooldowns[index];
		}
	}

	public final boolean isMaxed() {
		return level >= maxLevel;
	}

	/**
	 * For a hero in the party, raises the level by one and takes one point from hero.attrs[28]
	 * when it holds any; the level rises even when that count is already 0, and maxLevel is not
	 * checked here. Stats are then recalculated through GameData.recalcHeroes, and the cached
	 * render lines that mention the level or the point count are dropped so the next render
	 * rebuilds them.
	 */
	public final void upgrade(final Hero hero) {
		if (!hero.inParty) {
			return;
		}
		if (hero.attrs[28] > 0) {
			--hero.attrs[28];
		}
		++this.level;
		GameData.recalcHeroes(new Hero[] { hero });
		Skill.nextLevelLines = Skill.upgradeRequirementLines = null;
		Skill.statusLines = null;
	}

	/**
	 * Parses the skill: and special: sections into the static arrays, one tab-separated row per
	 * entry, and only on the first call. The guard tests skillNames alone, and append adds onto
	 * existing arrays, so a reload first needs every table nulled, as clearTables does.
	 */
	public static void loadSkillTables() {
		if (Skill.skillNames != null) {
			return;
		}
		final String data = DrawUtil.readText("/bin/sk.txt");
		final String[][] tables;
		// skillExtraEffects is written by row index instead of appended, so it is sized here
		// before the loop.
		if ((tables = DrawUtil.parseTable(data, "skill:", "end", null, "\t")) != null) {
			Skill.skillExtraEffects = new short[tables.length][][];
		}
		for (byte i = 0; tables != null && i < tables.length; ++i) {
			Skill.skillIds = DrawUtil.append(Skill.skillIds, DrawUtil.parseShort(tables[i][0]));
			Skill.skillNames = DrawUtil.append(Skill.skillNames, tables[i][1]);
			// Icons are parsed only when Config.difficulty is above 1; otherwise skillIcons stays
			// null and render draws no icon.
			if (Config.difficulty > 1) {
				Skill.skillIcons = DrawUtil.append(Skill.skillIcons, DrawUtil.parseByteArray(tables[i][2], ","));
			}
			Skill.skillCategories = DrawUtil.append(Skill.skillCategories, DrawUtil.parseByte(tables[i][3]));
			Skill.skillRanges = DrawUtil.append(Skill.skillRanges, DrawUtil.parseByte(tables[i][4]));
			Skill.skillMaxLevels = DrawUtil.append(Skill.skillMaxLevels, DrawUtil.parseByte(tables[i][5]));
			Skill.skillEffectTypes = DrawUtil.append(Skill.skillEffectTypes, DrawUtil.parseByteArray(tables[i][6], ","));
			Skill.skillSchools = DrawUtil.append(Skill.skillSchools, DrawUtil.parseByte(tables[i][7]));
			Skill.skillTargetModes = DrawUtil.append(Skill.skillTargetModes, DrawUtil.parseByte(tables[i][8]));
			Skill.skillFlags = DrawUtil.append(Skill.skillFlags, DrawUtil.parseByte(tables[i][9]));
			Skill.skillFormulas = DrawUtil.append(Skill.skillFormulas, DrawUtil.parseShorts(tables[i][10], ","));
			Skill.skillFormulasB = DrawUtil.append(Skill.skillFormulasB, DrawUtil.parseShorts(tables[i][11], ","));
			if (tables[i].length >= 13) {
				Skill.skillDescriptions = DrawUtil.append(Skill.skillDescriptions, tables[i][12]);
			}
			// A literal "0" in this column means no extra effects and leaves the slot null.
			if (tables[i].length >= 14 && !tables[i][13].equals("0")) {
				Skill.skillExtraEffects[i] = BorderDrawer.parseTable(tables[i][13], "|", ",");
			}
			if (tables[i].length >= 15) {
				Skill.skillEffectIds = DrawUtil.append(Skill.skillEffectIds, DrawUtil.parseByte(tables[i][14]));
			}
			if (tables[i].length >= 16) {
				Skill.skillCooldowns = DrawUtil.append(Skill.skillCooldowns, DrawUtil.parseByte(tables[i][15]));
			}
		}
		final String[][] specials = DrawUtil.parseTable(data, "special:", "end", null, "\t");
		for (byte j = 0; specials != null && j < specials.length; ++j) {
			Skill.specialIds = DrawUtil.append(Skill.specialIds, DrawUtil.parseShort(specials[j][0]));
			Skill.specialEffectNames = DrawUtil.append(Skill.specialEffectNames, specials[j][1]);
			Skill.specialDescriptions = DrawUtil.append(Skill.specialDescriptions, specials[j][2]);
			Skill.specialLabels = DrawUtil.append(Skill.specialLabels, specials[j][3]);
			Skill.specialParamsA = DrawUtil.append(Skill.specialParamsA, DrawUtil.parseShorts(specials[j][4], ","));
			Skill.specialParamsB = DrawUtil.append(Skill.specialParamsB, DrawUtil.parseShorts(specials[j][5], ","));
		}
	}

	/**
	 * Linear search returning the row of the first matching id, or -1 when the id is 0 or
	 * negative, the tables did not load, or no row matches. Loading happens here, so every static
	 * helper that calls it works before the tables were read explicitly.
	 */
	public static short indexOfSkill(final short skill) {
		loadSkillTables();
		short result = -1;
		for (byte i = 0; skill > 0 && Skill.skillIds != null && i < Skill.skillIds.length; ++i) {
			if (Skill.skillIds[i] == skill) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Same search over the special table; non-positive or unknown ids give -1.
	 */
	public static short indexOfSpecial(final int special) {
		loadSkillTables();
		short result = -1;
		for (byte i = 0; special > 0 && Skill.specialIds != null && i < Skill.specialIds.length; ++i) {
			if (Skill.specialIds[i] == special) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Builds a comma-separated summary: name with level, a maxed marker and the target mode, then,
	 * for a known skill, the value chosen by typeOf, the cooldown, the special effect name and,
	 * for types 1 and 2, the cost from effectValue. All values use the current level; an unknown
	 * id returns after the name part.
	 */
	public final String describe(final Hero hero, final boolean withStatus) {
		final StringBuffer buf = new StringBuffer();
		final short index = indexOfSkill((short) this.skillId);
		buf.append(String.valueOf(this.skillName) + this.level + "级");
		if (isMaxed()) {
			buf.append(",已达顶级");
		}
		if (this.targetMode == 1) {
			buf.append(",单体");
		} else if (this.targetMode == 2) {
			buf.append(",全体");
		}
		if (index < 0) {
			return buf.toString();
		}
		// Type 1 shows a spirit-scaled value, type 2 a wisdom-and-spirit value whose subtype picks
		// the stat label, and type 3 a passive bonus; type 2 subtypes 3 and 4 also show the
		// duration when continueTurns is positive.
		final byte type = typeOf((short) this.skillId)[0];
		for (int i = 0; i <= 0; ++i) {
			final byte showLevel = this.level;
			if (type == 1) {
				buf.append(", " + Hero.statNames[2] + secondaryEffectValue(hero, (short) this.skillId, showLevel, (byte) 1));
			} else if (type == 2) {
				final byte subtype;
				if ((subtype = typeOf((short) this.skillId)[1]) == 1) {
					buf.append(",加 " + Hero.statNames[0] + rangedValue(hero, (short) this.skillId, showLevel));
				} else if (subtype == 2) {
					buf.append(",加 " + Hero.statNames[1] + rangedValue(hero, (short) this.skillId, showLevel));
				} else if (subtype == 3) {
					buf.append(",加 " + Hero.statNames[2] + rangedValue(hero, (short) this.skillId, showLevel));
					final byte turns;
					if ((turns = continueTurns((short) this.skillId, showLevel)) > 0) {
						buf.append(",持续" + turns + "回合");
					}
				} else if (subtype == 4) {
					buf.append(",加 " + Hero.statNames[3] + rangedValue(hero, (short) this.skillId, showLevel));
					final byte turns;
					if ((turns = continueTurns((short) this.skillId, showLevel)) > 0) {
						buf.append(",持续" + turns + "回合");
					}
				}
			} else if (type == 3) {
				final byte subtype;
				if ((subtype = typeOf((short) this.skillId)[1]) == 1) {
					buf.append(",加 " + Hero.statNames[2] + passiveValue((short) this.skillId, showLevel));
				} else if (subtype == 2) {
					buf.append(",加 " + Hero.statNames[3] + passiveValue((short) this.skillId, showLevel));
				} else if (subtype == 3) {
					buf.append(",加" + Hero.statNames[0] + "上限 " + passiveValue((short) this.skillId, showLevel));
				} else if (subtype == 4) {
					buf.append(",加" + Hero.statNames[1] + "上限 " + passiveValue((short) this.skillId, showLevel));
				}
			}
			if (this.cooldown > 0) {
				buf.append(",冷却" + this.cooldown + "回合");
			}
			final byte effectId;
			// skillEffectIds is read by row index, while the special itself is found by id through
			// indexOfSpecial.
			if ((effectId = Skill.skillEffectIds[index]) > 0) {
				final short specialIndex;
				if ((specialIndex = indexOfSpecial(effectId)) >= 0) {
					buf.append(",特效： " + Skill.specialEffectNames[specialIndex]);
				}
			}
			if (type == 1 || type == 2) {
				buf.append(",消耗 " + Hero.statNames[1] + effectValue(hero, (short) this.skillId, showLevel, (byte) 1));
			}
		}
		return buf.toString();
	}

	/**
	 * Computes f0 + f1*level + (f2 + f3*level) * stat / 100 from the skill's skillFormulasB row,
	 * with stat hero.intellect() for mode 1, stats.values[3] for mode 2 and 0 otherwise. Mode 1
	 * then cuts the result by EquipLimit.reductionFor(heroClass) percent. Example: {10,5,20,2},
	 * level 3, intellect 50 gives 25 + 26*50/100 = 38; a 10 percent cut removes 38*10/100 = 3,
	 * leaving 35. Rows with fewer than four numbers give 0.
	 */
	public static int effectValue(final Hero hero, final short skill, final byte level, final byte mode) {
		final short index = indexOfSkill(skill);
		int result = 0;
		if (index >= 0 && Skill.skillFormulasB[index].length >= 4) {
			int stat = 0;
			if (mode == 1) {
				stat = hero.intellect();
			} else if (mode == 2) {
				stat = hero.stats.values[3];
			}
			result += Skill.skillFormulasB[index][0] + Skill.skillFormulasB[index][1] * level
					+ (Skill.skillFormulasB[index][2] + Skill.skillFormulasB[index][3] * level) * stat / 100;
			if (mode == 1) {
				result -= result * EquipLimit.reductionFor(hero.heroClass) / 100;
			}
		}
		return result;
	}

	/**
	 * Same shape as effectValue over skillFormulas, with hero.getSpirit() for mode 1 and
	 * stats.values[4] for mode 2, and no reduction step. Example: {8,4,10,0}, level 2, spirit 30
	 * gives 8 + 8 + 10*30/100 = 19.
	 */
	public static int secondaryEffectValue(final Hero hero, final short skill, final byte level, final byte mode) {
		final short index = indexOfSkill(skill);
		int result = 0;
		if (index >= 0 && Skill.skillFormulas[index].length >= 4) {
			int stat = 0;
			if (mode == 1) {
				stat = hero.getSpirit();
			} else if (mode == 2) {
				stat = hero.stats.values[4];
			}
			result += Skill.skillFormulas[index][0] + Skill.skillFormulas[index][1] * level
					+ (Skill.skillFormulas[index][2] + Skill.skillFormulas[index][3] * level) * stat / 100;
		}
		return result;
	}

	/**
	 * Needs at least five numbers: f0 + f1*level + (f2 + f3*level) * wisdom / 100 + spirit / f4,
	 * each division truncating. Example: {10,5,20,2,4}, level 2, wisdom 30, spirit 40 gives 10 +
	 * 10 + 24*30/100 (7) + 40/4 (10) = 37. Fewer numbers or an unknown skill give 0.
	 */
	public static int rangedValue(final Hero hero, final short skill, final byte level) {
		final short index;
		int result;
		if ((index = indexOfSkill(skill)) < 0) {
			result = 0;
		} else {
			result = 0;
			if (Skill.skillFormulas[index].length >= 5) {
				result += Skill.skillFormulas[index][0] + Skill.skillFormulas[index][1] * level
						+ (Skill.skillFormulas[index][2] + Skill.skillFormulas[index][3] * level) * hero.getWisdom() / 100
						+ hero.getSpirit() / Skill.skillFormulas[index][4];
			}
		}
		return result;
	}

	/**
	 * Duration in turns is f5 + level / f6, needing seven numbers; with f5 = 2 and f6 = 3, level 7
	 * lasts 2 + 2 = 4 turns. The sum is cast to byte.
	 */
	public static byte continueTurns(final short skill, final byte level) {
		final short index;
		byte result;
		if ((index = indexOfSkill(skill)) < 0) {
			result = 0;
		} else {
			result = 0;
			if (Skill.skillFormulas[index].length >= 7) {
				result += (byte) (Skill.skillFormulas[index][5] + level / Skill.skillFormulas[index][6]);
			}
		}
		return result;
	}

	/**
	 * Passive bonus f0 + f1*level + f2*level*level/10, with the product formed before dividing.
	 * Example: {5,3,4} at level 3 gives 5 + 9 + 36/10 = 17. Rows with fewer than three numbers
	 * give 0.
	 */
	private static int passiveValue(final short skill, final byte level) {
		final short index;
		int result;
		if ((index = indexOfSkill(skill)) < 0) {
			result = 0;
		} else {
			result = 0;
			if (Skill.skillFormulas[index].length >= 3) {
				result += Skill.skillFormulas[index][0] + Skill.skillFormulas[index][1] * level
						+ Skill.skillFormulas[index][2] * level * level / 10;
			}
		}
		return result;
	}

	/**
	 * Returns {kind, subtype}: {1, 0} for kind 1, the table row itself for kinds 2 and 3, and {0,
	 * 0} for other kinds or unknown skills. The row is returned without copying, so writing into
	 * the result changes skillEffectTypes.
	 */
	public static byte[] typeOf(final short skill) {
		byte[] result = { 0, 0 };
		final short index;
		if ((index = indexOfSkill(skill)) >= 0) {
			final byte kind;
			if ((kind = Skill.skillEffectTypes[index][0]) == 1) {
				result = new byte[] { kind, 0 };
			} else if (kind == 2 || kind == 3) {
				result = Skill.skillEffectTypes[index];
			}
		}
		return result;
	}

	/**
	 * Returns null when no row has that id; the first matching row wins.
	 */
	public static short[] positionOf(final int id) {
		short[] result = null;
		if (Skill.skillNodePositions != null) {
			for (byte i = 0; i < Skill.skillNodePositions.length; ++i) {
				if (Skill.skillNodePositions[i][0] == id) {
					return new short[] { (short) (Skill.skillNodePositions[i][1] - 15),
							(short) (Skill.skillNodePositions[i][2] - 20) };
				}
			}
		}
		return result;
	}

	/**
	 * Returns the value of the first extra-effect entry tagged 1, or 0 when there is none. render
	 * treats a positive result as an item id needed before learning the skill.
	 */
	public static short primaryBonus(final short skill) {
		short result = 0;
		loadSkillTables();
		final short index;
		if (Skill.skillExtraEffects != null && (index = indexOfSkill(skill)) >= 0 && Skill.skillExtraEffects[index] != null) {
			for (byte i = 0; i < Skill.skillExtraEffects[index].length; ++i) {
				if (Skill.skillExtraEffects[index][i] != null && Skill.skillExtraEffects[index][i].length >= 2
						&& Skill.skillExtraEffects[index][i][0] == 1) {
					result = Skill.skillExtraEffects[index][i][1];
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * Same scan for tag 2. render uses the result as the total level points the skill's school
	 * must reach before the full icon and the next-level line appear.
	 */
	public static short secondaryBonus(final short skill) {
		short result = 0;
		loadSkillTables();
		final short index;
		if (Skill.skillExtraEffects != null && (index = indexOfSkill(skill)) >= 0 && Skill.skillExtraEffects[index] != null) {
			for (byte i = 0; i < Skill.skillExtraEffects[index].length; ++i) {
				if (Skill.skillExtraEffects[index][i] != null && Skill.skillExtraEffects[index][i].length >= 2
						&& Skill.skillExtraEffects[index][i][0] == 2) {
					result = Skill.skillExtraEffects[index][i][1];
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * Sums the levels of the hero's skills whose table school equals this skill's, this skill
	 * included; unknown ids are skipped and a null skills array gives 0. Example: two skills of
	 * the same school at levels 3 and 1 give 4.
	 */
	public final short schoolCostSpent(final Hero hero) {
		short result = 0;
		final byte south = schoolOf((short) this.skillId);
		for (byte i = 0; hero.skills != null && i < hero.skills.length; ++i) {
			final short index;
			if ((index = indexOfSkill((short) hero.skills[i].skillId)) >= 0 && Skill.skillSchools[index] == south) {
				result += hero.skills[i].level;
			}
		}
		return result;
	}

	/**
	 * An unknown id also yields 0.
	 */
	public static byte schoolOf(final short skill) {
		final short index;
		if ((index = indexOfSkill(skill)) >= 0) {
			return Skill.skillSchools[index];
		}
		return 0;
	}

	/**
	 * Draws the detail panel for a skill at (x, y) and returns the height used. Rows sit at a
	 * running offset from y; Quest.inView decides whether a row at that offset is drawn, but the
	 * offset advances either way, so the returned height does not depend on scrolling. The panel
	 * shows title, description, divider, current and next-level value rows, duration, cooldown and
	 * special text, then the learning or upgrade requirement and the next-level cost. An unknown
	 * skill returns 0.
	 */
	public static short render(final Graphics g, final Hero hero, final short skill, final int x, final int y,
			final int width) {
		final short skillIndex;
		if ((skillIndex = indexOfSkill(skill)) < 0) {
			return 0;
		}
		// heroSlot is -1 when the hero has not learned the skill; level and school spending then
		// stay 0 and table data is shown in place of the hero's own copy.
		final short heroSlot = GameData.findSkill(hero.skills, skill);
		byte heroLevel = 0;
		if (heroSlot >= 0) {
			heroLevel = hero.skills[heroSlot].level;
		}
		short south = 0;
		if (heroSlot >= 0) {
			south = hero.skills[heroSlot].schoolCostSpent(hero);
		}
		final short requiredSpent = secondaryBonus(skill);
		byte skillSouth = 0;
		if (Skill.skillIcons != null) {
			skillSouth = Skill.skillIcons[skillIndex][0];
		}
		final byte iconHeight = EquipData.iconSize(skillSouth)[1];
		// The title row is as tall as the larger of the font and the icon.
		final byte southHeight = (byte) ((DrawUtil.fontHeight > iconHeight) ? DrawUtil.fontHeight : iconHeight);
		final short k = 0;
		if (Quest.inView(k, southHeight)) {
			byte iconWidth = 0;
			if (Skill.skillIcons != null) {
				final Image skillIcon;
				// The skill's own icon appears only for a learned skill whose school spending
				// meets secondaryBonus; otherwise the menu's shared icon is drawn instead.
				if (heroSlot >= 0 && (requiredSpent <= 0 || south >= requiredSpent)) {
					skillIcon = EquipData.iconImage(skillSouth);
				} else {
					skillIcon = AppHost.instance.gameScreen.menu.iconImage;
				}
				final byte[] size = EquipData.iconSize(skillSouth);
				iconWidth = size[0];
				// Column 1 of skillIcons is one-based, hence the -1 for the tile index; the icon
				// is centred vertically on the text line.
				DrawUtil.drawTile(g, skillIcon, iconWidth, iconHeight,
						(byte) (Skill.skillIcons[skillIndex][1] - 1),
						x, y + (DrawUtil.fontHeight - iconHeight) / 2, 20, 0);
			}
			StringBuffer titleBuf;
			(titleBuf = new StringBuffer()).append(Skill.skillNames[skillIndex]);
			if (heroSlot >= 0) {
				titleBuf.append(String.valueOf(heroLevel) + "级");
				if (typeOf(skill)[0] != 3) {
					titleBuf.append((hero.skills[heroSlot].targetMode == 1) ? "单体" : "全体");
				}
			} else if (typeOf(skill)[0] != 3) {
				titleBuf.append((Skill.skillTargetModes[skillIndex] == 1) ? "单体" : "全体");
			}
			DrawUtil.drawShadowText(g, titleBuf.toString(), x + iconWidth, y, 16769628, 15626775, 20);
		}
		short m = (short) (k + southHeight);
		if (Skill.descriptionLines == null) {
			// Wrapped once and reused while descriptionLines stays non-null, even when a different
			// skill is passed.
			Skill.descriptionLines = DrawUtil.wrapText(Skill.skillDescriptions[skillIndex], width);
		}
		if (Skill.descriptionLines != null) {
			g.setColor(3618615);
			for (byte i = 0; i < Skill.descriptionLines.length; ++i) {
				if (Quest.inView(m, DrawUtil.fontHeight)) {
					g.drawString(Skill.descriptionLines[i], x, y + m, 20);
				}
				m += DrawUtil.fontHeight;
			}
		}
		short dividerY;
		if (Quest.inView(dividerY = (short) (m + 3), 5)) {
			GameMenuScreen.drawDividerLines(g, x + 8, y + dividerY, width - 16);
		}
		short statBarY = (short) (dividerY + 8);
		// Loads the sprite sheet on first use; without it the row height falls back to the font
		// height and the value rows are not drawn.
		if (GameData.sprite == null) {
			GameData.sprite = ResourceCache.loadImage("/sys/wenzi16.png", 0);
		}
		BorderDrawer.loadDigitSet(2);
		byte rowHeight = (byte) DrawUtil.fontHeight;
		if (GameData.sprite != null) {
			rowHeight = (byte) (GameData.cellHeight + 2);
		}
		// Label, number and bar columns sit at fixed offsets of 83, 95 and 107 pixels from x.
		final byte effectType = typeOf(skill)[0];
		final int labelX = x + 48 + 35;
		final int numX = labelX + 12;
		final int barW = numX + 12;
		int v1 = 0;
		int v2 = 0;
		// v1 is the value at the hero's current level and v2 at the next one, so drawStatRow shows
		// both; the label set follows the same type and subtype mapping as describe.
		if (Quest.inView(statBarY, rowHeight)) {
			short[] statLabels = null;
			if (effectType == 1) {
				v1 = secondaryEffectValue(hero, skill, heroLevel, (byte) 1);
				v2 = secondaryEffectValue(hero, skill, (byte) (heroLevel + 1), (byte) 1);
				statLabels = Hero.icons[2];
			} else if (effectType == 2) {
				final byte subtype = typeOf(skill)[1];
				v1 = rangedValue(hero, skill, heroLevel);
				v2 = rangedValue(hero, skill, (byte) (heroLevel + 1));
				if (subtype == 1) {
					statLabels = Hero.icons[0];
				} else if (subtype == 2) {
					statLabels = Hero.icons[1];
				} else if (subtype == 3) {
					statLabels = Hero.icons[2];
				} else if (subtype == 4) {
					statLabels = Hero.icons[3];
				}
			} else if (effectType == 3) {
				final byte subtype = typeOf(skill)[1];
				v1 = passiveValue(skill, heroLevel);
				v2 = passiveValue(skill, (byte) (heroLevel + 1));
				if (subtype == 1) {
					statLabels = Hero.icons[2];
				} else if (subtype == 2) {
					statLabels = Hero.icons[3];
				} else if (subtype == 3) {
					statLabels = Hero.icons[0];
				} else if (subtype == 4) {
					statLabels = Hero.icons[1];
				}
			}
			if (GameData.sprite != null) {
				Quest.drawStatRow(g, GameData.sprite, GameData.cellWidth, GameData.cellHeight, statLabels,
						BorderDrawer.hpDigits, BorderDrawer.hpDigitWidth, BorderDrawer.hpDigitHeight, v1, v2, x, labelX, numX, barW, y + statBarY);
			}
		}
		short n = (short) (statBarY + rowHeight);
		// Types 1 and 2 get a second row with the effectValue cost at both levels.
		if (effectType == 1 || effectType == 2) {
			if (Quest.inView(n, rowHeight)) {
				final int v3 = effectValue(hero, skill, heroLevel, (byte) 1);
				final int v4 = effectValue(hero, skill, (byte) (heroLevel + 1), (byte) 1);
				if (GameData.sprite != null) {
					Quest.drawStatRow(g, GameData.sprite, GameData.cellWidth, GameData.cellHeight, new short[] { 17, 18, 14, 12 }, BorderDrawer.hpDigits, BorderDrawer.hpDigitWidth,
							BorderDrawer.hpDigitHeight, v3, v4, x, labelX, numX, barW, y + n);
				}
			}
			n += rowHeight;
		}
		final StringBuffer effectBuf = new StringBuffer();
		byte subtype;
		// Parts are joined with "|" so wrapText starts each on its own line; a learned skill shows
		// its own cooldown, an unlearned one the table value.
		if (effectType == 2 && ((subtype = typeOf(skill)[1]) == 3 || subtype == 4)) {
			final byte turns;
			if ((turns = continueTurns(skill, heroLevel)) > 0) {
				effectBuf.append("持续" + turns + "回合");
			}
		}
		if (heroSlot < 0) {
			if (Skill.skillCooldowns[skillIndex] > 0) {
				effectBuf.append("|冷却" + Skill.skillCooldowns[skillIndex] + "回合");
			}
		} else if (hero.skills[heroSlot].cooldown > 0) {
			effectBuf.append("|冷却" + hero.skills[heroSlot].cooldown + "回合");
		}
		final byte effectId;
		if ((effectId = Skill.skillEffectIds[skillIndex]) > 0) {
			final short specialIndex;
			if ((specialIndex = indexOfSpecial(effectId)) >= 0) {
				effectBuf.append("|特效：" + Skill.specialEffectNames[specialIndex]);
			}
		}
		if (effectBuf.length() > 0) {
			// Cached like the description, so the text built above is used only while the cache is
			// empty.
			if (Skill.statusLines == null) {
				Skill.statusLines = DrawUtil.wrapText(effectBuf.toString(), "|", width);
			}
			if (Skill.statusLines != null) {
				g.setColor(3618615);
				for (byte i = 0; i < Skill.statusLines.length; ++i) {
					if (Quest.inView(n, DrawUtil.fontHeight)) {
						g.drawString(Skill.statusLines[i], x, y + n, 20);
					}
					n += DrawUtil.fontHeight;
				}
			}
		}
		// Unlearned skills show the item primaryBonus requires and whether at least one is held;
		// learned skills drop that cache so it is rebuilt when an unlearned skill is shown again.
		if (heroSlot < 0) {
			final short prerequisiteSkill;
			if ((prerequisiteSkill = primaryBonus(skill)) > 0) {
				final short requiredLevel;
				if ((requiredLevel = GameData.itemIndex(prerequisiteSkill)) >= 0) {
					if (Skill.learnRequirementLines == null) {
						Skill.learnRequirementLines = DrawUtil
								.wrapText("学习需：" + GameData.itemNames[requiredLevel]
										+ ((GameData.countOf(prerequisiteSkill) <= 0) ? "（无）" : "（有）"), width);
					}
					if (Skill.learnRequirementLines != null) {
						g.setColor(3618615);
						for (byte i = 0; i < Skill.learnRequirementLines.length; ++i) {
							if (Quest.inView(n, DrawUtil.fontHeight)) {
								g.drawString(Skill.learnRequirementLines[i], x, y + n, 20);
							}
							n += DrawUtil.fontHeight;
						}
					}
				}
			}
		} else {
			Skill.learnRequirementLines = null;
		}
		if (heroSlot >= 0) {
			// When the school must reach a spending total, the text gives the target and the
			// current sum from schoolCostSpent.
			if (requiredSpent > 0) {
				if (Skill.upgradeRequirementLines == null) {
					Skill.upgradeRequirementLines = DrawUtil.wrapText(
							"升级，需此系所有技能消耗总点数达：" + requiredSpent + "点（此系当前消耗"
									+ hero.skills[heroSlot].schoolCostSpent(hero) + "点）",
							width);
				}
				if (Skill.upgradeRequirementLines != null) {
					g.setColor(3618615);
					for (byte i = 0; i < Skill.upgradeRequirementLines.length; ++i) {
						if (Quest.inView(n, DrawUtil.fontHeight)) {
							g.drawString(Skill.upgradeRequirementLines[i], x, y + n, 20);
						}
						n += DrawUtil.fontHeight;
					}
				}
			} else {
				Skill.upgradeRequirementLines = null;
			}
		}
		// Once the requirement is met, shows either the one-point cost of the next level with the
		// current count in hero.attrs[28], or the maximum-level notice.
		if (heroSlot >= 0 && (south >= requiredSpent || requiredSpent <= 0)) {
			if (Skill.nextLevelLines == null) {
				if (!hero.skills[heroSlot].isMaxed()) {
					Skill.nextLevelLines = DrawUtil.wrapText("升到" + (hero.skills[heroSlot].level + 1) + "级需1个" + Hero.statNames[12] + "（当前" + Hero.statNames[12] + hero.attrs[28] + "点）", width);
				} else {
					Skill.nextLevelLines = DrawUtil.wrapText("达到最高等级", width);
				}
			}
			if (Skill.nextLevelLines != null) {
				g.setColor(3618615);
				for (byte i = 0; i < Skill.nextLevelLines.length; ++i) {
					if (Quest.inView(n, DrawUtil.fontHeight)) {
						g.drawString(Skill.nextLevelLines[i], x, y + n, 20);
					}
					n += DrawUtil.fontHeight;
				}
			}
		}
		// n is measured from y, so it is the panel's height.
		return n;
	}

	/**
	 * Each stat getter adds its base and bonus; the += narrows to short, so totals above 32767
	 * wrap.
	 */
	public final short attack() {
		short result = 0;
		result += this.attackBase + this.attackBonus;
		return result;
	}

	public final short defense() {
		short result = 0;
		result += this.defenseBase + this.defenseBonus;
		return result;
	}

	public final short agility() {
		short result = 0;
		result += this.agilityBase + this.agilityBonus;
		return result;
	}

	public final short wisdom() {
		short result = 0;
		result += this.wisdomBase + this.wisdomBonus;
		return result;
	}

	/**
	 * Adds eight times agility, plus the passive bonus when this skill is type 3, subtype 3.
	 * Example: base 5, bonus 2, agility 4 gives 7 + 32 = 39 before any passive.
	 */
	public final short critical() {
		short result = 0;
		result += this.critBase + this.critBonus;
		result += agility() << 3;
		if (typeOf((short) this.skillId)[0] == 3 && typeOf((short) this.skillId)[1] == 3) {
			result += passiveValue((short) this.skillId, (byte) this.level);
		}
		return result;
	}

	/**
	 * Adds ten times wisdom, plus the passive bonus for type 3, subtype 4.
	 */
	public final short maxHp() {
		short result = 0;
		result += this.hpBase + this.hpBonus;
		result += wisdom() * 10;
		if (typeOf((short) this.skillId)[0] == 3 && typeOf((short) this.skillId)[1] == 4) {
			result += passiveValue((short) this.skillId, (byte) this.level);
		}
		return result;
	}

	/**
	 * Adds twice attack, plus the passive bonus for type 3, subtype 1.
	 */
	public final short spellPower() {
		short result = 0;
		result += this.spellBase + this.spellBonus;
		result += attack() << 1;
		if (typeOf((short) this.skillId)[0] == 3 && typeOf((short) this.skillId)[1] == 1) {
			result += passiveValue((short) this.skillId, (byte) this.level);
		}
		return result;
	}

	/**
	 * Adds four times defense, plus the passive bonus for type 3, subtype 2.
	 */
	public final short armor() {
		short result = 0;
		result += this.armorBase + this.armorBonus;
		result += defense() << 2;
		if (typeOf((short) this.skillId)[0] == 3 && typeOf((short) this.skillId)[1] == 2) {
			result += passiveValue((short) this.skillId, (byte) this.level);
		}
		return result;
	}

	/**
	 * Adds half of defense, truncated, so a defense of 7 adds 3.
	 */
	public final short hitRate() {
		short result = 0;
		result += this.hitBase + this.hitBonus;
		result += defense() / 2;
		return result;
	}

	/**
	 * Adds half of wisdom, truncated.
	 */
	public final short dodgeRate() {
		short result = 0;
		result += this.dodgeBase + this.dodgeBonus;
		result += wisdom() / 2;
		return result;
	}

	/**
	 * Adds defense in full.
	 */
	public final short moveSpeed() {
		short result = 0;
		result += this.moveBase + this.moveBonus;
		result += defense();
		return result;
	}

	/**
	 * Writes six bytes then twenty-four shorts, 54 bytes in all; read consumes the same order, so
	 * adding or moving a field means changing both. The name is not written and is restored from
	 * the table. Errors are printed and swallowed, which can leave a partial record.
	 */
	public final void write(final DataOutputStream dos) {
		try {
			dos.writeByte(this.skillId);
			dos.writeByte(this.level);
			dos.writeByte(this.maxLevel);
			dos.writeByte(this.school);
			dos.writeByte(this.targetMode);
			dos.writeByte(this.cooldown);
			dos.writeShort(this.experience);
			dos.writeShort(this.attackBase);
			dos.writeShort(this.defenseBase);
			dos.writeShort(this.agilityBase);
			dos.writeShort(this.wisdomBase);
			dos.writeShort(this.critBase);
			dos.writeShort(this.hpBase);
			dos.writeShort(this.spellBase);
			dos.writeShort(this.armorBase);
			dos.writeShort(this.hitBase);
			dos.writeShort(this.dodgeBase);
			dos.writeShort(this.moveBase);
			dos.writeShort(this.bonusPoints);
			dos.writeShort(this.attackBonus);
			dos.writeShort(this.defenseBonus);
			dos.writeShort(this.agilityBonus);
			dos.writeShort(this.wisdomBonus);
			dos.writeShort(this.critBonus);
			dos.writeShort(this.hpBonus);
			dos.writeShort(this.spellBonus);
			dos.writeShort(this.armorBonus);
			dos.writeShort(this.hitBonus);
			dos.writeShort(this.dodgeBonus);
			dos.writeShort(this.moveBonus);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the tables if needed and takes the name from the row of the id just read; an unknown
	 * id leaves skillName unchanged. The remaining fields follow write's order, and a failure
	 * midway keeps the fields already read and leaves the rest as before.
	 */
	public final void read(final DataInputStream dis) {
		try {
			this.skillId = dis.readByte();
			loadSkillTables();
			final short index;
			if ((index = indexOfSkill((short) this.skillId)) >= 0) {
				this.skillName = Skill.skillNames[index];
			}
			this.level = dis.readByte();
			this.maxLevel = dis.readByte();
			this.school = dis.readByte();
			this.targetMode = dis.readByte();
			this.cooldown = dis.readByte();
			this.experience = dis.readShort();
			this.attackBase = dis.readShort();
			this.defenseBase = dis.readShort();
			this.agilityBase = dis.readShort();
			this.wisdomBase = dis.readShort();
			this.critBase = dis.readShort();
			this.hpBase = dis.readShort();
			this.spellBase = dis.readShort();
			this.armorBase = dis.readShort();
			this.hitBase = dis.readShort();
			this.dodgeBase = dis.readShort();
			this.moveBase = dis.readShort();
			this.bonusPoints = dis.readShort();
			this.attackBonus = dis.readShort();
			this.defenseBonus = dis.readShort();
			this.agilityBonus = dis.readShort();
			this.wisdomBonus = dis.readShort();
			this.critBonus = dis.readShort();
			this.hpBonus = dis.readShort();
			this.spellBonus = dis.readShort();
			this.armorBonus = dis.readShort();
			this.hitBonus = dis.readShort();
			this.dodgeBonus = dis.readShort();
			this.moveBonus = dis.readShort();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the skill to level 0 with target mode and cooldown from its row and every bonus
	 * cleared, keeping base stats, experience, name and maxLevel. For an unknown id the table
	 * lookup throws first, and the catch leaves level at 0 with everything else unchanged.
	 */
	public final void reset() {
		try {
			this.level = 0;
			final short index = indexOfSkill((short) this.skillId);
			this.targetMode = Skill.skillTargetModes[index];
			this.cooldown = Skill.skillCooldowns[index];
			this.bonusPoints = 0;
			this.attackBonus = 0;
			this.defenseBonus = 0;
			this.agilityBonus = 0;
			this.wisdomBonus = 0;
			this.critBonus = 0;
			this.hpBonus = 0;
			this.spellBonus = 0;
			this.armorBonus = 0;
			this.hitBonus = 0;
			this.dodgeBonus = 0;
			this.moveBonus = 0;
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops every parsed table so the next lookup reloads /bin/sk.txt from scratch; the node
	 * position arrays and the cached render lines are left as they are.
	 */
	public static void clearTables() {
		Skill.specialIds = null;
		Skill.skillIds = null;
		Skill.specialLabels = null;
		Skill.specialDescriptions = null;
		Skill.specialEffectNames = null;
		Skill.skillDescriptions = null;
		Skill.skillNames = null;
		Skill.skillSchools = null;
		Skill.skillEffectIds = null;
		Skill.skillCooldowns = null;
		Skill.skillFlags = null;
		Skill.skillTargetModes = null;
		Skill.skillMaxLevels = null;
		Skill.skillRanges = null;
		Skill.skillCategories = null;
		Skill.skillIcons = null;
		Skill.skillEffectTypes = null;
		Skill.specialParamsB = null;
		Skill.specialParamsA = null;
		Skill.skillFormulasB = null;
		Skill.skillFormulas = null;
		Skill.skillExtraEffects = null;
	}
}
