/*
 * Lays out GameProgress entries as a grid inside a rectangle and draws a scrolling window of rows.
 * setItemSize must come before setBounds, which derives the column and row counts from the item
 * size and then stretches the item width and row gap to fill the space. The move and page methods
 * change only the selected index and wrap at the ends. paint then shifts firstRow so the selected
 * row is visible, draws the visible items, and adds a scroll bar when there are more rows than
 * fit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PagedList
{
	byte spacing = 3;

	/**
	 * Value 1 adds each entry's duration number to its label.
	 */
	byte layoutMode;

	private GameProgress[] items;

	private short left;

	private short top;

	private short width;

	private short height;

	/**
	 * -1 means nothing is selected; the selection getters then return null or 0.
	 */
	short selected = -1;

	private byte columns = 1;

	private byte rows = 1;

	static int borderColor = 0x360e0e;

	static int fillColor = 0xffeb6c;

	/**
	 * Index of the top visible row; only paint moves it.
	 */
	private short firstRow = 0;

	/** 选中是否高亮显示 */
	boolean highlightFocus = true;

	private short padX = 6;

	/**
	 * Picks drawItem's layout with the number right-aligned, which draws only for layout mode 1;
	 * the scroll bar in paint does not depend on this flag.
	 */
	boolean showScrollBar = false;

	private short itemHeight;

	private short rowGap = 6;

	private short itemWidth;

	private short colGap = 8;

	private short padLeft = 6;

	private short padTop = 6;

	boolean centerText;

	boolean centerList;

	public PagedList()
	{
	}

	/**
	 * Call this before setBounds, which overwrites the width.
	 */
	public final void setItemSize(final int itemWidth, final int itemHeight)
	{
		this.itemWidth = (short) itemWidth;
		this.itemHeight = (short) itemHeight;
	}

	public final void setBounds(final int left, final int top, final int width, final int height)
	{
		this.left = (short) left;
		this.top = (short) top;
		this.width = (short) width;
		this.height = (short) height;
		// Columns and rows are each at least 1. E.g. width 200, item 50x30 and height 150 give 3
		// columns (188/58), item width widened to 54 ((188-24)/3), 4 rows (144/36) and row gap 6
		// ((144-120)/4).
		final int cols = (this.width - this.padLeft - this.padX) / (this.itemWidth + this.colGap);
		if (cols > 0)
		{
			this.columns = (byte) cols;
		}
		else
		{
			this.columns = 1;
		}
		this.itemWidth = (short) ((this.width - this.padLeft - this.padX - this.columns * this.colGap) / this.columns);
		final int rowCount = (this.height - this.padTop) / (this.itemHeight + this.rowGap);
		if (rowCount > 0)
		{
			this.rows = (byte) rowCount;
		}
		else
		{
			this.rows = 1;
		}
		// The row gap absorbs the leftover height so the rows span the whole area.
		this.rowGap = (short) ((this.height - this.padTop - this.rows * this.itemHeight) / this.rows);
	}

	public final String getSelectedText()
	{
		// An unset or out-of-range selection returns null instead of indexing the array.
		if (selected < 0 || items == null || selected >= items.length)
		{
			return null;
		}
		else
		{
			return items[selected].text;
		}
	}

	public final short getSelectedValue()
	{
		if (selected < 0 || items == null || selected >= items.length)
		{
			return 0;
		}
		else
		{
			// Returns the entry's speed field.
			return items[selected].speed;
		}
	}

	public final int getItemCount()
	{
		return (items != null) ? items.length : 0;
	}

	/**
	 * Grows the array by one and copies it on each call; entries display in the order they were
	 * added.
	 */
	public final void addItem(final String text, final Image icon, final int iconStartX, final int iconStartY, final int iconStage, final int iconLimit, final int duration, final int color)
	{
		if (items == null)
		{
			items = new GameProgress[1];
		}
		else
		{
			final GameProgress[] newItems = new GameProgress[items.length + 1];
			System.arraycopy(items, 0, newItems, 0, items.length);
			items = newItems;
		}
		items[items.length - 1] = new GameProgress(text, icon, iconStartX, iconStartY, iconStage, iconLimit, duration, color);
	}

	/**
	 * Resets the counts to 1, so setBounds must be called again before the layout is valid;
	 * selected is left as it is.
	 */
	public final void clear()
	{
		this.items = null;
		this.columns = 1;
		this.rows = 1;
		this.firstRow = 0;
	}

	/**
	 * Steps back one item; from 0, or from -1 when nothing is selected, it wraps to the last item.
	 */
	public final void moveUp(final boolean loop)
	{
		if (this.items == null)
		{
			return;
		}
		if (this.selected > 0)
		{
			--this.selected;
		}
		else
		{
			this.selected = (short) (this.items.length - 1);
		}
	}

	/**
	 * Steps forward one item; the last item wraps to 0, and -1 becomes 0.
	 */
	public final void moveDown(final boolean loop)
	{
		if (this.items == null)
		{
			return;
		}
		if (this.selected < this.items.length - 1)
		{
			++this.selected;
		}
		else
		{
			this.selected = 0;
		}
	}

	/**
	 * Moves one row up in the same column. In the first row it steps one item left, and from 0 it
	 * wraps to the last item. E.g. with 3 columns, 4 goes to 1 and 2 goes to 1.
	 */
	public final void pageUp(final boolean loop)
	{
		if (this.items == null)
		{
			return;
		}
		if (this.selected >= this.columns)
		{
			this.selected -= this.columns;
		}
		else if (this.selected > 0)
		{
			--this.selected;
		}
		else
		{
			this.selected = (short) (this.items.length - 1);
		}
	}

	/**
	 * Moves one row down if that item exists, otherwise to the next item, and from the last item
	 * wraps to 0. E.g. 7 items in 3 columns: 3 goes to 6, 5 to 6, and 6 to 0.
	 */
	public final void pageDown(final boolean loop)
	{
		if (this.items == null)
		{
			return;
		}
		if (this.selected < this.items.length - this.columns)
		{
			this.selected += this.columns;
		}
		else if (this.selected + 1 <= this.items.length - 1)
		{
			++this.selected;
		}
		else
		{
			this.selected = 0;
		}
	}

	public final void paint(final Graphics g)
	{
		if (Config.debugMode)
		{
			g.setColor(0);
			g.drawRect(this.left, this.top, this.width, this.height);
		}
		// When centerList is set and there are fewer items than rows, the list moves down by half
		// the unused height. E.g. height 150 and 2 items of height 30 with gap 6 give (144-72)/2 =
		// 36.
		final short offsetY = (short) ((this.centerList && this.getItemCount() < this.rows) ? ((this.height - this.padTop - this.getItemCount() * (this.itemHeight + this.rowGap)) / 2) : 0);
		// Scrolls so the selected row is inside the window: up to it when it is above, or far
		// enough that it becomes the last visible row when it is below.
		if (this.selected >= 0 && this.selected / this.columns < this.firstRow)
		{
			this.firstRow = (short) (this.selected / this.columns);
		}
		if (this.selected / this.columns > this.firstRow + this.rows - 1)
		{
			this.firstRow = (short) (this.selected / this.columns - this.rows + 1);
		}
		// Visits only the items in the window, starting at firstRow*columns and covering at most
		// rows*columns entries.
		for (int i = this.firstRow * this.columns; this.items != null && i < this.items.length && i < this.firstRow * this.columns + this.rows * this.columns; ++i)
		{
			final int x = this.left + this.padLeft;
			final int y = this.top + this.padTop + offsetY;
			if (this.selected == i)
			{
				if (this.highlightFocus)
				{
					// The column is i modulo columns, and the row is counted from firstRow.
					this.drawItem(g, this.items[i], x + (this.itemWidth + this.colGap) * (i % this.columns), y + (i - this.firstRow * this.columns) / this.columns * (this.itemHeight + this.rowGap), true);
				}
				else
				{
					this.drawItem(g, this.items[i], x + (this.itemWidth + this.colGap) * (i % this.columns), y + (i - this.firstRow * this.columns) / this.columns * (this.itemHeight + this.rowGap), false);
				}
			}
			else if (this.selected != i)
			{
				this.drawItem(g, this.items[i], x + (this.itemWidth + this.colGap) * (i % this.columns), y + (i - this.firstRow * this.columns) / this.columns * (this.itemHeight + this.rowGap), false);
			}
		}
		if (this.items != null)
		{
			// pages counts total rows, rounded up. The bar gets rows*100/pages as thumb size and
			// firstRow*100/(pages-rows) as position, e.g. 10 items, 2 columns, 3 rows and firstRow
			// 2 give 60 and 100.
			int pages = this.items.length / this.columns;
			if (this.items.length % this.columns != 0)
			{
				++pages;
			}
			if (pages > this.rows)
			{
				BorderDrawer.drawScrollBar(g, this.left + this.width - this.padX, this.top, this.height, PagedList.borderColor, PagedList.fillColor, this.rows * 100 / pages, this.firstRow * 100 / (pages - this.rows), 3);
			}
		}

	}

	/**
	 * Draws one entry at x, y: an arrow frame when highlighted, then the icon and text clipped to
	 * the item. Entries with null or empty text show only the frame.
	 */
	private void drawItem(final Graphics g, final GameProgress item, int x, final int y, final boolean highlight)
	{
		if (highlight)
		{
			GameMenuScreen.drawArrowFrame(g, x, y, this.itemWidth, this.itemHeight);
		}
		if (Config.debugMode)
		{
			g.setColor(0xff0000);
			g.drawRect(x, y, this.itemWidth, this.itemHeight);
		}
		if (item.text == null || "".equals(item.text))
		{
			return;
		}
		// The clip is set only after the empty-text return and is restored to the full screen at
		// the end.
		g.setClip(x, y, this.itemWidth, this.itemHeight + 2);
		final int contentX = x + 2;
		// limit serves as the icon row height; ty centres that row vertically in the item.
		int ty = y + (this.itemHeight - item.limit) / 2;
		int itw = this.itemWidth - 4;
		if (this.showScrollBar)
		{
			if (this.layoutMode == 1)
			{
				if (item.image != null)
				{
					DrawUtil.drawTile(g, item.image, item.startX, item.startY, item.stage, contentX, ty + (item.limit - item.startY) / 2, 20, 0);
				}
				String s = item.text;
				int tw = itw - (item.startX + 2);
				int textWidth = 0;
				if (BorderDrawer.numberDigits != null)
				{
					// Space for the number is reserved on the right, using the digit images when
					// they are loaded and the font width otherwise, plus 4 pixels.
					textWidth = BorderDrawer.numberDigitWidth * DrawUtil.digitCount(item.duration) + 4;
				}
				else
				{
					textWidth = DrawUtil.font.stringWidth("" + item.duration) + 4;
				}
				tw -= textWidth;
				final int tx = contentX + item.startX + 2;
				final int ty2 = ty + (item.limit - DrawUtil.fontHeight) / 2;
				if (highlight)
				{
					// Only the highlighted entry scrolls overflowing text; other entries are drawn
					// as they are, under the clip.
					if (DrawUtil.font.stringWidth(s) > tw)
					{
						BorderDrawer.drawScrollingText(g, s, tx, ty2, tw, DrawUtil.fontHeight, 2, 1, 0xffe25c, 0xee7317);
					}
					else
					{
						DrawUtil.drawShadowText(g, s, tx, ty2, 0xffe25c, 0xee7317, 20);
					}
				}
				else
				{
					g.setColor(item.color);
					g.drawString(s, tx, ty2, 20);
				}
				if (BorderDrawer.numberDigits == null)
				{
					g.setColor(item.color);
					g.drawString("" + item.duration, x + this.itemWidth - 4, y, Graphics.RIGHT | Graphics.TOP);
				}
				else
				{
					DrawUtil.drawNumber(g, item.duration, x + this.itemWidth - 4, y + (this.itemHeight - BorderDrawer.numberDigitHeight) / 2, BorderDrawer.numberDigits, BorderDrawer.numberDigitWidth, BorderDrawer.numberDigitHeight, Graphics.RIGHT | Graphics.TOP);
				}
			}
		}
		else
		{
			// Layout mode 1 folds the number into the label, e.g. "Name x 3".
			String s = (this.layoutMode == 1) ? (item.text + " x " + item.duration) : item.text;
			if (this.centerText)
			{
				// Centres the icon width plus 2 plus the text width inside the item.
				x = x + (this.itemWidth - (item.startX + 2 + DrawUtil.font.stringWidth(s))) / 2;
				if (item.image != null)
				{
					DrawUtil.drawTile(g, item.image, item.startX, item.startY, item.stage, x, ty + (item.limit - item.startY) / 2, 20, 0);
				}
				x = x + item.startX + 2;
				if (highlight)
				{
					DrawUtil.drawShadowText(g, s, x, ty, 0xffe25c, 0xee7317, 20);
				}
				else
				{
					g.setColor(item.color);
					g.drawString(s, x, ty, 20);
				}
			}
			else
			{
				if (item.image != null)
				{
					DrawUtil.drawTile(g, item.image, item.startX, item.startY, item.stage, contentX, ty + (item.limit - item.startY) / 2, 20, 0);
				}
				itw -= item.startX + 2;
				x = contentX + item.startX + 2;
				ty = ty + (item.limit - DrawUtil.fontHeight) / 2;
				if (highlight)
				{
					if (DrawUtil.font.stringWidth(s) > itw)
					{
						BorderDrawer.drawScrollingText(g, s, x, ty, itw, DrawUtil.fontHeight, 2, 1, 0xffe25c, 0xee7317);
					}
					else
					{
						DrawUtil.drawShadowText(g, s, x, ty, 0xffe25c, 0xee7317, 20);
					}
				}
				else
				{
					g.setColor(item.color);
					g.drawString(s, x, ty, 20);
				}
			}
		}
		g.setClip(0, 0, AppHost.instance.screenWidth, AppHost.instance.screenHeight);

	}
}
