/*
 * Models one node of a hero's talent tree. Static tables are parsed once from a tab-separated text
 * resource, and loadData looks them up by node id to copy name, parent, level cap, description,
 * cost, effect rows and requirement rows into the instance. The bonus getters turn the current
 * level and effect rows into stat totals. meetsRequirements and levelUp check and advance a node
 * against the hero's own talents array, and draw lays out the node's info panel row by row,
 * returning the next free y offset. loadTables must have run, directly or through loadData, before
 * instance data is filled.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TalentNode {
	short nodeId;
	String label;
	short level;
	short cost;
	/**
	 * Node ids parsed from the table; a non-null value also marks that loadTables has already run.
	 * Index n here lines up with index n in every other parsed static array.
	 */
	static short[] ids;
	/**
	 * Second value of the parsed parent list, or 0 when that list has fewer than two values;
	 * levelUp advances the node with this id alongside this one when it is above 0.
	 */
	private byte parentId;
	private short maxLevel;
	private String detail;
	/**
	 * Rows of {type, per-level amount} with types 1 to 11 read by the bonus getters; null when the
	 * table column was -1 or 0.
	 */
	private short[][] effects;
	/**
	 * A row whose first value is 1 holds {1, node id, minimum level}; meetsRequirements and draw
	 * skip rows of any other kind.
	 */
	private short[][] requirements;
	private static String[] names;
	private static byte[][] parentIds;
	private static byte[] maxLevels;
	private static String[] descriptions;
	private static short[][][] effectTable;
	private static short[] costs;
	private static short[][][] requirementTable;
	/**
	 * Each row is {id, startX, startY, endX, endY}; for id 5 getPosStart gives {26, 12} and
	 * getPosEnd gives {55, 17}.
	 */
	private static short[][] positions = new short[][]{{5, 26, 12, 55, 17}, {1, 35, 39, 44, 44}, {7, 81, 34, 91, 39}, {6, 63, 69, 92, 74}, {8, 6, 85, 34, 90}, {12, 30, 109, 40, 114}, {4, 44, 132, 54, 137}, {13, 14, 150, 24, 155}, {14, 63, 153, 94, 158}, {9, 110, 20, 139, 25}, {2, 115, 51, 124, 56}, {10, 98, 90, 128, 95}, {3, 98, 118, 129, 123}, {11, 115, 151, 126, 156}};
	/**
	 * Each row is {id, frame...}: the values after the id are sprite-cell indices drawn by
	 * drawLinkRow, so id 5 yields {31, 26}.
	 */
	private static short[][] links = new short[][]{{1, 26, 27}, {2, 28, 27}, {3, 29, 27}, {4, 30, 27}, {5, 31, 26}, {6, 35, 36}, {7, 33, 34}, {8, 31, 32}, {9, 37, 38}, {10, 39, 40}, {11, 31, 41}, {12, 42, 43}, {13, 44, 45}, {14, 46, 47}};
	static byte[][] talentNavigation = new byte[][]{{1, 1, 5}, {2, 1, 9}, {3, 1, 10}, {4, 1, 12}, {5, 1, 13}, {6, 1, 7}, {7, 1, 14}, {8, 1, 1}, {9, 1, 11}, {10, 1, 2}, {11, 1, 3}, {12, 1, 8}, {13, 1, 4}, {14, 1, 6}, {1, 6, 8}, {2, 6, 10}, {3, 6, 11}, {4, 6, 13}, {5, 6, 1}, {6, 6, 14}, {7, 6, 6}, {8, 6, 12}, {9, 6, 2}, {10, 6, 3}, {11, 6, 9}, {12, 6, 4}, {13, 6, 5}, {14, 6, 7}, {1, 2, 2}, {2, 2, 6}, {3, 2, 4}, {4, 2, 3}, {5, 2, 9}, {6, 2, 1}, {7, 2, 5}, {8, 2, 10}, {9, 2, 7}, {10, 2, 8}, {11, 2, 14}, {12, 2, 3}, {13, 2, 11}, {14, 2, 13}, {1, 5, 6}, {2, 5, 1}, {3, 5, 4}, {4, 5, 3}, {5, 5, 7}, {6, 5, 2}, {7, 5, 9}, {8, 5, 10}, {9, 5, 5}, {10, 5, 8}, {11, 5, 13}, {12, 5, 3}, {13, 5, 14}, {14, 5, 11}};
	/**
	 * Wrapped-text caches filled on first draw and held statically, so every node drawn afterwards
	 * reuses them; clearCache leaves them as they are.
	 */
	static String[] descLines;
	static String[] requirementLines;
	static String[] childLines;

	/**
	 * Tables are not loaded here, so loadData must be called before the node has a label, cost or
	 * effects.
	 */
	public TalentNode(int id) {
		EquipData.init();
		this.nodeId = (short) id;
	}

	public final void loadData() {
		loadTables();
		short nodeId = this.nodeId;
		short index = -1;
		byte n;
		if (ids == null) {
			loadTables();
		}
		// Linear search for the table row; a non-positive id or an absent table leaves index at -1
		// and every copied field at its default.
		for (n = 0; nodeId > 0 && ids != null && n < ids.length; ++n) {
			if (ids[n] == nodeId) {
				index = (short) n;
				break;
			}
		}
		if (index >= 0) {
			label = names[index];
			// Only the second value of the parent list is kept; a one-value list leaves parentId
			// at 0, meaning no parent.
			if (parentIds[index].length >= 2) {
				parentId = parentIds[index][1];
			}
			maxLevel = (short) maxLevels[index];
			detail = descriptions[index];
			cost = costs[index];
			effects = effectTable[index];
			requirements = requirementTable[index];
		}
	}

	public static void loadTables() {
		// Runs once: later calls return at once until clearCache sets ids back to null.
		if (ids == null) {
			String text;
			String[][] records;
			// Records are the tab-separated lines between the start and end markers; a null result
			// skips both the allocation and the loop, leaving ids null.
			if ((records = DrawUtil.parseTable(text = DrawUtil
					.readText("/bin/nadis.txt"), "nadis:", "end",
					null, "\t")) != null) {
				effectTable = new short[records.length][][];
				requirementTable = new short[records.length][][];
			}
			// Columns are 0 id, 1 name, 2 comma-separated parent list, 3 level cap, 4 description,
			// 5 effects, 6 cost and 7 optional requirements. Each append grows its array by one,
			// keeping all the arrays index-aligned.
			for (byte n = 0; records != null && n < records.length; ++n) {
				ids = DrawUtil.append(ids, DrawUtil.parseShort(records[n][0]));
				names = DrawUtil.append(names, records[n][1]);
				parentIds = DrawUtil.append(parentIds, DrawUtil
						.parseByteArray(records[n][2], ","));
				maxLevels = DrawUtil.append(maxLevels, DrawUtil
						.parseByte(records[n][3]));
				descriptions = DrawUtil.append(descriptions, records[n][4]);
				// Effects and requirements go to BorderDrawer.parseTable with '|' as the row
				// separator and ',' as the field separator; a value of -1 or 0 leaves the slot
				// null.
				if (!records[n][5].equals("-1") && !records[n][5].equals("0")) {
					effectTable[n] = BorderDrawer.parseTable(records[n][5], "|",
							",");
				}
				costs = DrawUtil.append(costs, DrawUtil.parseShort(records[n][6]));
				// Column 7 may be absent on short rows, and the length check keeps those rows from
				// indexing past the end.
				if (records[n].length >= 8 && !records[n][7].equals("0")) {
					requirementTable[n] = BorderDrawer.parseTable(records[n][7], "|",
							",");
				}
			}
		}
	}

	/**
	 * Returns a new {endX, endY} from positions, or null for an unknown id.
	 */
	public static short[] getPosEnd(int id) {
		short[] result = null;
		if (positions != null) {
			for (byte n = 0; n < positions.length; ++n) {
				if (positions[n][0] == id) {
					return new short[]{positions[n][3], positions[n][4]};
				}
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Returns a new {startX, startY} from positions, or null for an unknown id.
	 */
	public static short[] getPosStart(int id) {
		short[] result = null;
		if (positions != null) {
			for (byte n = 0; n < positions.length; ++n) {
				if (positions[n][0] == id) {
					return new short[]{positions[n][1], positions[n][2]};
				}
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Copies everything after the id in the matching links row; an unknown id gives null, which
	 * drawLinkRow treats as nothing to draw.
	 */
	private static short[] getChildIds(int id) {
		short[] result = null;
		if (links != null) {
			for (byte n = 0; n < links.length; ++n) {
				if (links[n][0] == id) {
					result = new short[links[n].length - 1];
					System.arraycopy(links[n], 1, result, 0, result.length);
					return result;
				}
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Sums level times amount over every type-1 effect row, so level 3 with a row {1, 4} gives 12.
	 * The short total wraps on overflow because += narrows silently.
	 */
	public final short getBonusType1() {
		short total = 0;
		for (byte n = 0; effects != null && n < effects.length; ++n) {
			byte type;
			if ((type = (byte) effects[n][0]) == 1) {
				total += level * effects[n][1];
			}
		}
		return total;
	}

	public final short getBonusType2() {
		short total = 0;
		for (byte n = 0; effects != null && n < effects.length; ++n) {
			byte type;
			if ((type = (byte) effects[n][0]) == 2) {
				total += level * effects[n][1];
			}
		}
		return total;
	}

	public final short getBonusType3() {
		short total = 0;
		for (byte n = 0; effects != null && n < effects.length; ++n) {
			byte type;
			if ((type = (byte) effects[n][0]) == 3) {
				total += level * effects[n][1];
			}
		}
		return total;
	}

	public final short getBonusType4() {
		short total = 0;
		for (byte n = 0; effects != null && n < effects.length; ++n) {
			byte type;
			if ((type = (byte) effects[n][0]) == 4) {
				total += level * effects[n][1];
			}
		}
		return total;
	}

	/**
	 * Types 5 to 11 also fold in a base type. Here it is eight times the type-3 total (shift by
	 * 3), so level 2 with {3, 5} adds 80 before any type-5 rows.
	 */
	public final short getBonusType5() {
		short total = 0;
		total += ((short) (getBonusType3() << 3));
		for (byte n = 0; effects != null && n < effects.length; ++n) {
			byte type;
			if ((type = (byte) effects[n][0]) == 5) {
				total += level * effects[n][1];
			}
		}
		return total;
	}

	/**
	 * Adds ten times the type-4 total before the type-6 rows.
	 */
	public final short getBonusType6() {
		short total = 0;
		total += ((short) (getBonusType4() * 10));
		for (byte n = 0; effects != null && n < effects.length; ++n) {
			byte type;
			if ((type = (byte) effects[n][0]) == 6) {
				total += level * effects[n][1];
			}
		}
		return total;
	}

	/**
	 * Adds twice the type-1 total, so level 3 with {1, 4} gives 24 plus any type-7 rows.
	 */
	public final short getBonusType7() {
		short total = 0;
		total += ((short) (getBonusType1() << 1));
		for (byte n = 0; effects != null && n < effects.length; ++n) {
			byte type;
			if ((type = (byte) effects[n][0]) == 7) {
				total += level * effects[n][1];
			}
		}
		return total;
	}

	/**
	 * Adds four times the type-2 total (shift by 2) before the type-8 rows.
	 */
	public final short getBonusType8() {
		short total = 0;
		total += ((short) (getBonusType2() << 2));
		for (byte n = 0; effects != null && n < effects.length; ++n) {
			byte type;
			if ((type = (byte) effects[n][0]) == 8) {
				total += level * effects[n][1];
			}
		}
		return total;
	}

	/**
	 * Adds half the type-2 total, truncated by integer division, so a total of 7 contributes 3.
	 */
	public final short getBonusType9() {
		short total = 0;
		total += ((short) (getBonusType2() / 2));
		for (byte n = 0; effects != null && n < effects.length; ++n) {
			byte type;
			if ((type = (byte) effects[n][0]) == 9) {
				total += level * effects[n][1];
			}
		}
		return total;
	}

	/**
	 * Adds half the type-4 total, truncated the same way.
	 */
	public final short getBonusType10() {
		short total = 0;
		total += ((short) (getBonusType4() / 2));
		for (byte n = 0; effects != null && n < effects.length; ++n) {
			byte type;
			if ((type = (byte) effects[n][0]) == 10) {
				total += level * effects[n][1];
			}
		}
		return total;
	}

	/**
	 * Adds the type-2 total unchanged before the type-11 rows.
	 */
	public final short getBonusType11() {
		short total = 0;
		total += getBonusType2();
		for (byte n = 0; effects != null && n < effects.length; ++n) {
			byte type;
			if ((type = (byte) effects[n][0]) == 11) {
				total += level * effects[n][1];
			}
		}
		return total;
	}

	/**
	 * The ItemShop.unlockedStageA flag bypasses every requirement. Otherwise each kind-1 row needs
	 * the named node in hero.talents at or above the given level. A node the hero lacks does not
	 * block.
	 */
	public final boolean meetsRequirements(Hero hero) {
		TalentNode node;
		if (ItemShop.unlockedStageA) {
			return true;
		}
		if (requirements != null) {
			for (byte n = 0; n < requirements.length; ++n) {
				if (requirements[n][0] == 1 && requirements[n].length >= 3) {
					if ((node = findNode(hero, requirements[n][1])) == null) {
						continue;
					}
					if (node.level < requirements[n][2]) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * First talent with a matching id, or null when there is none or the talents array is null.
	 */
	private static TalentNode findNode(Hero hero, int id) {
		for (byte n = 0; hero.talents != null && n < hero.talents.length; ++n) {
			if (hero.talents[n].nodeId == id) {
				return hero.talents[n];
			}
		}
		return null;
	}

	/**
	 * A cap of 0 or below means the node never counts as full; otherwise it is full once level
	 * reaches the possibly doubled cap.
	 */
	public final boolean isFull() {
		if (maxLevel > 0) {
			if (level < getMaxLevel()) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * ItemShop.unlockedStageB doubles the cap, so a base cap of 5 becomes 10.
	 */
	public final short getMaxLevel() {
		if (ItemShop.unlockedStageB) {
			return (short) (maxLevel * 2);
		}
		return maxLevel;
	}

	/**
	 * Does nothing for heroes not in the party. The level rises first, and attribute 27 is reduced
	 * by cost only when it holds at least that much. The parent node, found by id in the hero's
	 * talents, also gains a level, and the hero is then recalculated so the new bonuses apply.
	 */
	public final void levelUp(Hero hero) {
		byte index;
		if (!hero.inParty) {
			return;
		}
		++level;
		if (hero.attrs[27] >= cost) {
			hero.attrs[27] -= cost;
		}
		if (parentId > 0 && (index = indexOf(hero, parentId)) >= 0) {
			++hero.talents[index].level;
		}
		GameData.recalcHeroes(new Hero[]{hero});
	}

	/**
	 * Position of the talent with this id in hero.talents, or -1; the byte result limits usable
	 * positions to 127.
	 */
	public static byte indexOf(Hero hero, byte id) {
		byte result = -1;
		for (byte n = 0; hero.talents != null && n < hero.talents.length; ++n) {
			if (hero.talents[n].nodeId == id) {
				result = n;
				break;
			}
		}
		return result;
	}

	/**
	 * Collects the talents whose parentId equals this node's id, in array order, copying into an
	 * array one longer per match; null when there are none.
	 */
	private TalentNode[] findChildren(Hero hero) {
		TalentNode[] children = null;
		for (byte n = 0; hero.talents != null && n < hero.talents.length; ++n) {
			if (hero.talents[n].parentId == nodeId) {
				TalentNode child = hero.talents[n];
				TalentNode[] prev = children;
				TalentNode[] next;
				if (children == null) {
					TalentNode[] arr;
					(arr = new TalentNode[1])[0] = child;
					next = arr;
				} else {
					TalentNode[] arr = new TalentNode[prev.length + 1];
					System.arraycopy(prev, 0, arr, 0, prev.length);
					arr[arr.length - 1] = child;
					next = arr;
				}
				children = next;
			}
		}
		return children;
	}

	/**
	 * Y values are offsets from the panel top. Each row is drawn at offset plus 43 only when
	 * Quest.inView accepts its range, but the offset advances either way. Sections run in order:
	 * frame row, description, header sprites, one row per effect, then a cost prompt or
	 * requirement list, then children when cost is 0 or less.
	 */
	public final short draw(Graphics graphics, Hero hero, int x, int y, int width) {
		short sy;
		int step;
		if (GameData.sprite == null) {
			GameData.sprite = ResourceCache.loadImage("/sys/wenzi16.png", 0);
		}
		BorderDrawer.loadDigitSet(1);
		BorderDrawer.loadDigitSet(2);
		short rowY = 0;
		// An unlocked node shows its frame row with its level number; a locked one shows the row
		// without digits and a fixed locked-notice line under it.
		if (meetsRequirements(hero)) {
			if (GameData.sprite != null) {
				step = GameData.cellHeight + 2;
				if (Quest.inView((short) 0, step)) {
					drawLinkRow(graphics, GameData.sprite, GameData.cellWidth, GameData.cellHeight, getChildIds(nodeId), BorderDrawer.numberDigits, BorderDrawer.numberDigitWidth, BorderDrawer.numberDigitHeight, level, 58, 43, width, true);
				}
				// Sprite rows are the cell height plus 2 pixels of spacing.
				rowY = (short) (rowY + (short) step);
			}
		} else {
			if (GameData.sprite != null) {
				step = GameData.cellHeight + 2;
				if (Quest.inView((short) 0, step)) {
					drawLinkRow(graphics, GameData.sprite, GameData.cellWidth, GameData.cellHeight, getChildIds(nodeId), null, 0, 0, 0, 58, 43, width, false);
				}
				rowY = (short) (rowY + (short) step);
			}
			if (Quest.inView(rowY, step = DrawUtil.fontHeight)) {
				graphics.setColor(3618615);
				graphics.drawString("尚未打通", 58, rowY + 43, 20);
			}
			rowY = (short) (rowY + (short) step);
		}
		// Wrapped only while descLines is null, so the first description wrapped is drawn for
		// every node until that field is set back to null.
		if (descLines == null) {
			descLines = DrawUtil.wrapText(detail, width);
		}
		if (descLines != null) {
			graphics.setColor(3618615);
			for (byte n = 0; n < descLines.length; ++n) {
				if (Quest.inView(rowY, step = DrawUtil.fontHeight)) {
					graphics.drawString(descLines[n], 58, rowY + 43, 20);
				}
				rowY = (short) (rowY + (short) step);
			}
		}
		// Horizontal midpoint of a panel starting at x = 58; the header, stat rows and prompts are
		// aligned on it.
		int centerX = 58 + width / 2;
		if (Quest.arrowImage == null) {
			Quest.arrowImage = ResourceCache.loadImage("/sys/arrow05.png", 0);
		}
		// The right-hand column starts half the arrow width plus 6 pixels past the midpoint, so a
		// midpoint of 108 with a 10-pixel arrow gives 119.
		int costX = centerX + Quest.arrowImage.getWidth() / 2 + 6;
		step = GameData.cellHeight + 2;
		if (Quest.inView(rowY, step)) {
			// Anchor 24 (top-right) ends frames 21 and 22 at centerX, and anchor 20 (top-left)
			// starts frames 23 to 25 at costX.
			DrawUtil.drawSprites(graphics, GameData.sprite, GameData.cellWidth, GameData.cellHeight, new short[]{21, 22}, centerX, rowY + 43, 0, 24);
			DrawUtil.drawSprites(graphics, GameData.sprite, GameData.cellWidth, GameData.cellHeight, new short[]{23, 24, 25}, costX, rowY + 43, 0, 20);
		}
		sy = (short) (rowY + (short) step);
		// Each effect row shows the current bonus and its value one level higher, because end adds
		// one level's amount: level 2 with {1, 4} shows 8 and 12.
		if (effects != null) {
			for (byte n = 0; n < effects.length; ++n) {
				int hasRow = 0;
				short cur = 0;
				short end = 0;
				short[] frames = null;
				byte type;
				// Types 1 to 11 use Hero.icons rows 7, 8, 9, 10, 0, 1, 2, 3, 5, 6 and 4; any other
				// type draws nothing and takes no space.
				if ((type = (byte) effects[n][0]) == 1) {
					hasRow = 1;
					end = (short) ((cur = getBonusType1()) + effects[n][1]);
					frames = Hero.icons[7];
				} else if (type == 2) {
					hasRow = 1;
					end = (short) ((cur = getBonusType2()) + effects[n][1]);
					frames = Hero.icons[8];
				} else if (type == 3) {
					hasRow = 1;
					end = (short) ((cur = getBonusType3()) + effects[n][1]);
					frames = Hero.icons[9];
				} else if (type == 4) {
					hasRow = 1;
					end = (short) ((cur = getBonusType4()) + effects[n][1]);
					frames = Hero.icons[10];
				} else if (type == 5) {
					hasRow = 1;
					end = (short) ((cur = getBonusType5()) + effects[n][1]);
					frames = Hero.icons[0];
				} else if (type == 6) {
					hasRow = 1;
					end = (short) ((cur = getBonusType6()) + effects[n][1]);
					frames = Hero.icons[1];
				} else if (type == 7) {
					hasRow = 1;
					end = (short) ((cur = getBonusType7()) + effects[n][1]);
					frames = Hero.icons[2];
				} else if (type == 8) {
					hasRow = 1;
					end = (short) ((cur = getBonusType8()) + effects[n][1]);
					frames = Hero.icons[3];
				} else if (type == 9) {
					hasRow = 1;
					end = (short) ((cur = getBonusType9()) + effects[n][1]);
					frames = Hero.icons[5];
				} else if (type == 10) {
					hasRow = 1;
					end = (short) ((cur = getBonusType10()) + effects[n][1]);
					frames = Hero.icons[6];
				} else if (type == 11) {
					hasRow = 1;
					end = (short) ((cur = getBonusType11()) + effects[n][1]);
					frames = Hero.icons[4];
				}
				if (hasRow != 0) {
					int h = GameData.cellHeight + 2;
					if (Quest.inView(sy, h)) {
						Quest.drawStatRow(graphics, GameData.sprite, GameData.cellWidth, GameData.cellHeight, frames, BorderDrawer.hpDigits, BorderDrawer.hpDigitWidth, BorderDrawer.hpDigitHeight, cur, end, 58, centerX, centerX + 3, costX, sy + 43);
					}
					sy = (short) (sy + (short) (GameData.cellHeight + 2));
				}
			}
		}
		if (meetsRequirements(hero)) {
			int stepLine = DrawUtil.fontHeight;
			// The condition reduces to a cost above 0 and either not yet full or stage B still
			// locked; the prompt then takes two font-height lines.
			if (cost > 0 && (!isFull() || (!ItemShop.unlockedStageB && isFull()))) {
				graphics.setColor(3618615);
				if (Quest.inView(sy, stepLine)) {
					// Anchor 17 is top plus horizontal centre, so both prompt lines centre on
					// centerX.
					graphics.drawString(new StringBuffer().append("需").append(Hero.statNames[11]).append("：").append(cost).toString(), centerX, sy + 43, 17);
				}
				if (Quest.inView((short) (sy + (short) stepLine), stepLine)) {
					graphics.drawString("升级吗？", centerX, (short) (sy + (short) stepLine) + 43, 17);
				}
				sy = (short) (sy + (short) stepLine);
				sy = (short) (sy + (short) stepLine);
			}
		} else if (requirements != null) {
			// Every kind-1 row whose node the hero has, met or not, adds a '|'-led segment with
			// the node's label, required level and current level.
			StringBuffer buffer = new StringBuffer().append("打通此脉或穴位需：");
			TalentNode node;
			for (byte n = 0; n < requirements.length; ++n) {
				if (requirements[n][0] == 1 && requirements[n].length >= 3) {
					if ((node = findNode(hero, requirements[n][1])) != null) {
						buffer.append(new StringBuffer().append("|").append(node.label).append("达到").append(requirements[n][2]).append("级（当前").append(node.level).append("级）").toString());
					}
				}
			}
			// The buffer is wrapped only while requirementLines is null; once set, the cached
			// lines are drawn instead of the buffer just built.
			if (requirementLines == null) {
				requirementLines = DrawUtil.wrapText(buffer.toString(), "|", width);
			}
			if (requirementLines != null) {
				graphics.setColor(3618615);
				for (byte n = 0; n < requirementLines.length; ++n) {
					if (Quest.inView(sy, DrawUtil.fontHeight)) {
						graphics.drawString(requirementLines[n], 58, sy + 43, 20);
					}
					sy = (short) (sy + (short) DrawUtil.fontHeight);
				}
			}
		}
		TalentNode[] children;
		// Children are listed only for nodes without a cost of their own. Unlocked children get
		// their frame row and level, and locked ones get their label with a locked suffix in
		// centred shadow text.
		if (cost <= 0 && (children = findChildren(hero)) != null) {
			if (childLines == null) {
				childLines = DrawUtil.wrapText("此脉包括以下穴位：", "|", width);
			}
			if (childLines != null) {
				graphics.setColor(3618615);
				for (byte n = 0; n < childLines.length; ++n) {
					if (Quest.inView(sy, DrawUtil.fontHeight)) {
						graphics.drawString(childLines[n], 58, sy + 43, 20);
					}
					sy = (short) (sy + (short) DrawUtil.fontHeight);
				}
			}
			for (byte n = 0; n < children.length; ++n) {
				if (children[n].meetsRequirements(hero)) {
					if (GameData.sprite != null) {
						step = GameData.cellHeight + 2;
						if (Quest.inView(sy, step)) {
							drawLinkRow(graphics, GameData.sprite, GameData.cellWidth, GameData.cellHeight, getChildIds(children[n].nodeId), BorderDrawer.numberDigits, BorderDrawer.numberDigitWidth, BorderDrawer.numberDigitHeight, children[n].level, 58, sy + 43, width, true);
						}
						sy = (short) (sy + (short) (GameData.cellHeight + 2));
					}
				} else {
					step = DrawUtil.fontHeight;
					if (Quest.inView(sy, step)) {
						String s = new StringBuffer().append(children[n].label).append("(未打通)").toString();
						DrawUtil.drawShadowText(graphics, s, centerX, sy + 43, 16769628, 15626775, 17);
					}
					sy = (short) (sy + (short) step);
				}
			}
		}
		// Offset just past the last row, counted whether or not the rows were visible.
		return sy;
	}

	/**
	 * Centres a row of sprite cells within width from x; with showCost and a digit image it also
	 * appends the value and frame 25. With 2 frames of 16 pixels, width 100 and value 12 in
	 * 6-pixel digits (if digitCount gives 2), the row is 32 + 5 + 12 + 5 + 16 = 70 wide and starts
	 * at x + 15.
	 */
	private static void drawLinkRow(Graphics graphics, Image sprite, int cellWidth, int cellHeight, short[] frames, Image icon, int iconWidth, int iconHeight, int value, int x, int y, int width, boolean showCost) {
		if (sprite != null && frames != null) {
			int rowWidth = frames.length * cellWidth;
			if (showCost && sprite != null && icon != null) {
				rowWidth += 5 + BorderDrawer.digitCount(value) * iconWidth + 5 + cellWidth * 1;
			}
			int startX = x + (width - rowWidth) / 2;
			DrawUtil.drawSprites(graphics, sprite, cellWidth, cellHeight, frames, startX, y, 0, 20);
			startX += frames.length * cellWidth;
			if (showCost && sprite != null && icon != null) {
				int iconX = startX + 5;
				// Digits sit vertically centred in the cell by half the height difference.
				DrawUtil.drawNumber(graphics, value, iconX, y + (cellHeight - iconHeight) / 2, icon, iconWidth, iconHeight, 20);
				iconX += BorderDrawer.digitCount(value) * iconWidth + 5;
				DrawUtil.drawSprites(graphics, sprite, cellWidth, cellHeight, new short[]{25}, iconX, y, 0, 20);
			}
		}
	}

	/**
	 * Sets the parsed tables to null so the next loadTables call re-reads the text resource;
	 * positions, links, talentNavigation and the wrapped-line caches keep their values.
	 */
	public static void clearCache() {
		costs = null;
		ids = null;
		names = null;
		parentIds = null;
		maxLevels = null;
		descriptions = null;
		effectTable = null;
		requirementTable = null;
	}
}
