/*
 * A grid of text items or icons drawn with the MIDP Graphics API and moved through with the
 * keypad. Both constructors size the grid through createList, but only the text constructor resets
 * the focus and calls setFocus, which stores the list in the static instance so that only one list
 * has focus at a time. draw paints `rows` rows starting at lineIndex, shifted up by the
 * scrollTimes pixel offset. keyPressed moves focusIndex and lineIndex and reports choices through
 * dispatchEvent to X.game.UIEvent. autoScroll advances the offset one step per call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class List{
	//选项的内容
	public String[] items;

	//选项的提示
	public String[] hits;

	//是否有图片
	public Image[] icons;
	//控件的位置
	public int x, y;
	//控件屏幕上的行列数
	public int rows, columns;
	//选项宽度
	public int itemWidth;
	//选项高度
	public int itemHeight;

	/**
	 * Index of the highlighted cell in row-major order (row * columns + column). It stays -1 until
	 * init runs, and the icon constructor never calls init, so no cell matches it.
	 */
	int focusIndex = -1;

	/**
	 * First grid row drawn; keyPressed and autoScroll move it to keep focus or scrolling in view.
	 */
	int lineIndex;

    //行列总数
    int totalLines;
	//控件是否有效
	public boolean enabled = true;
	//控件背景是否画边框
	public boolean isDrawBorder = true;

	//标题
	public String[] title = null;

	/**
	 * When set, draw clips to the inner frame and autoScroll is allowed to advance the view.
	 */
	public boolean isAutoScroll;

	/**
	 * Pixels subtracted from every cell's y in draw; autoScroll raises it by 2 and resets it to 0
	 * after a whole row.
	 */
	int scrollTimes;
	int scrollSleepTimes;

	public int count;

	/**
	 * Grows by 70 per draw and wraps past 10000; with isRectColor, its value mod 255 pulses the
	 * focus frame colour.
	 */
	int paintTime;

	/**
	 * The list holding focus; icon focus frames are drawn only when this equals the list being
	 * drawn.
	 */
	static List instance;

	/**
	 * LABEL_CENTER centres text across the full row width; any other value leaves it left-aligned.
	 */
	public byte labelStyle;

	public final static byte LABEL_CENTER = 1;
	public final static byte LABEL_NORMAL = 0;

	int fontColor = 0x727272;
	boolean isShow;
	/**
	 * When set, navigation stops at the grid edges instead of wrapping, and LEFT or RIGHT across a
	 * row edge dispatch events -1 or -2.
	 */
	boolean notAutoBack;
	/**
	 * Pixels taken off the cell size for the dark fill behind each grid icon.
	 */
	int border = 2;
	/**
	 * Optional rectangles from setRectPosition; when rx is non-null, icons are placed in them,
	 * indexed by row rather than by cell.
	 */
	int[] rx;
	int[] ry;
	int[] rw;
	int[] rh;

	boolean isRectColor;

	boolean isAutoCenter = true;

	/**
	 * Per-cell level given to getLevelColor to colour a 3x3 marker on each icon.
	 */
	public byte[] armLevel;
	public int messageOffX;
	/**
	 * Null Items gives count 0. createList resets itemWidth to 35, so ItemWidth is applied after
	 * it, and the title is wrapped to the width that results.
	 */
	public List(String Title, String[] Items, int X, int Y, int Rows, int Columns, int ItemWidth){
		items = Items;
		int i = 0;
		if(items == null)i = 0; else i = items.length;
		createList(i, X, Y, Rows, Columns);
		itemWidth = ItemWidth;
		if(Title != null)
		{
			title = Game.getStrings(Title, getWidth());
		}
		init();
		setFocus();
	}

	/**
	 * Icons must be non-null; the item width stays at the default 35, and the list neither resets
	 * its focus nor takes focus.
	 */
	public List(Image[] Icons, int X, int Y, int Rows, int Columns){
		icons = Icons;
		createList(icons.length, X, Y, Rows, Columns);
	}
	public void setVCenter()
	{
		// Centres along x, e.g. gameWidth 176 and width 148 give x = 14.
		x = (XCanvas.gameWidth - getWidth()) / 2;
	}

	public void setHCenter()
	{
		// Centres along y with the same formula, using getHeight.
		y = (XCanvas.gameHeight - getHeight()) / 2;
	}

	/**
	 * The arrays are stored as given and read by row index, so they need an entry for every row
	 * that draw visits.
	 */
	public void setRectPosition(int[] rX, int[] rY, int[] rW, int[] rH)
	{
		rx = rX;
		ry = rY;
		rw = rW;
		rh = rH;
	}
	public int getWidth()
	{
		// Grid width plus 8 pixels of frame, e.g. 4 columns of 35 give 148.
		return itemWidth * columns + 8;
	}

	public int getHeight()
	{
		// Title lines count 26 pixels in STATE_MAIN and 16 otherwise, e.g. 3 rows of 23 and a
		// 2-line title give 69 + 32 + 16 = 117.
		int topy = 0;
		if(title != null){
			if(Game.state == Game.STATE_MAIN){
				topy =  26 * title.length;
			}else{
				topy = 16 * title.length;
			}
		}
		return itemHeight * rows + topy + 16;
	}
	private void createList(int itemMax, int X, int Y, int Rows, int Columns){
		x = X;
		y = Y;
		rows = Rows;
		columns = Columns;
		itemWidth = 35;
		// Cell height depends on Game.state at construction time, not at draw time.
		if(Game.state == Game.STATE_MAIN){
			itemHeight = 30;
		}else{
			itemHeight = 23;
		}
		count = itemMax;
		// Row count rounded up: 7 items in 3 columns give 2, and 2 * 3 < 7 raises it to 3.
		totalLines  = itemMax / columns;
		if((totalLines * columns) < itemMax)totalLines++;
	}
	public void init(){
		lineIndex = 0;
		focusIndex = 0;
	}
	protected final void dispatchEvent(int EventId, int Value) {
		// Event 0 carries the chosen index on OK; -1 and -2 signal a left or right edge stop under
		// notAutoBack.
		X.game.UIEvent(this, EventId, Value);
	}
	public void setFocus()
	{
		instance = this;
		show(true);
	}

	public void show(boolean b)
	{
		if(isAutoCenter)setVCenter();
		isShow = b; 
	}
	public boolean isFocus(){
		return instance == this;
	}
	public int getLevelColor(int id){
		switch(id){
		case 1:
			return 0x347f22;
		case 2:
			return 0xff;
		case 3:
			return 0xffff00;
		case 4:
			return 0xbe0707;
		}
		return 0xffffff;
	}

	public void draw(Graphics g){
		if(!isShow)return;
		
		paintTime += 70;
		if(paintTime > 10000)
		{
			paintTime = 0;
		}
		int topy = 0;
		if(title == null)
			topy = 0;
		else
			topy = title.length * 16 + 2;
	// In menu and main states the menu background image is tiled four times, 30 pixels apart;
	// elsewhere a frame sized from the grid is drawn, 2 pixels shorter when there are no rows,
	// columns or items.
	if(isDrawBorder){
		int ii = 8;
		if(rows == 0 || columns == 0 || items == null)ii = 6;
		if((Game.state != Game.STATE_MENU && Game.state != Game.STATE_MAIN)){
			Game.drawImageRect(g, x - 1, y - 1, itemWidth * columns + 14, itemHeight * rows + ii + topy + 8,false);
		}else{
			for(int n = 0; n < 4; n++){
				g.drawImage(Game.MainMenubgImg, (XCanvas.gameWidth - 118) / 2, (XCanvas.gameHeight - 120) / 2 + n * 30 + 42 - XCanvas.mainMenuOffY + XCanvas.v300MainList_OffY , XCanvas.TOP_LEFT);
			}
		}
	}
		if(title != null){
			for(int i = 0; i < title.length; i++){
				g.setColor(0x000000);
				g.drawString(title[i], x + 8, y + i * 16 + 5, Graphics.TOP | Graphics.LEFT);
				g.setColor(fontColor);
				g.drawString(title[i], x + 8, y + i * 16 + 4, Graphics.TOP | Graphics.LEFT);
			}
		}
		if(isAutoScroll){
			g.setClip(x + 3, y + 3, getWidth() - 6, getHeight() - 6);
		}
		int arrowOffY = 0;
		int arrowOffX = 0;
		int arrowY = 0;
		int arrowX = 0;
		// Per-device nudges to the cell and text offsets; other devices keep zeros.
		switch(XCanvas.deviceID){
		case XCanvas.DEVICE_SEK700:
			arrowOffX = 3;
			arrowOffY = 2;
			messageOffX = -3;
			break;
		}
		// Walks only the visible rows; cells past the end of items or icons skip that part.
		for(int i = lineIndex; i < lineIndex + rows; i++)
		{
			for(int j = 0; j < columns; j++)
			{
				arrowX = x + itemWidth * j + arrowOffX;
				arrowY = y + itemHeight * (i - lineIndex) + arrowOffY;
				int cid = i * columns + j;
				// 0xffffffff is -1 as an int, so the lcolor > 0 test below skips the level marker
				// when armLevel is null.
				int lcolor = 0xffffffff;
				//画选项icon
				if(icons != null && cid < icons.length)
				{
					if(armLevel != null){
						lcolor = getLevelColor(armLevel[cid]);
					}
					// Without rectangles, icons sit centred in the grid cell over a dark fill.
					if(rx == null){
					g.setColor(0x350000);
					g.fillRect(arrowX + arrowOffX + 5 + 2, arrowY + topy - scrollTimes + 5 + 3 , itemWidth - border, itemHeight - border);

						if(icons[cid] != null)
						{
							Game.drawImage(
									g,
									icons[cid],
									arrowX + arrowOffX  + 5 + (itemWidth - icons[cid].getWidth() - 1) / 2 + 2,
									arrowY + topy - scrollTimes + 5 + (itemHeight - icons[cid].getHeight() - 1) / 2 + 3);
							g.setColor(lcolor);
							if(lcolor > 0 && lcolor != 0xffffff)
							{
								g.fillRect(
										arrowX + arrowOffX  + 5 + 3 + (itemWidth - icons[cid].getWidth() - 1) / 2,
										arrowY + topy - scrollTimes + 5 + 5 + (itemHeight - icons[cid].getHeight() - 1)/ 2,
										3,
										3);
							}
						}
						if(focusIndex == cid && instance == this)
						{
							if(isRectColor){
								g.setColor(paintTime % 255,paintTime % 255,0);
							}else{
								g.setColor(0xffff00);
							}
							g.drawRoundRect(arrowX + arrowOffX  + 4 + 2, arrowY + topy - scrollTimes + 4 + 3, itemWidth - 1,itemHeight - 1,3,3);
						}
					}else{
						if(icons[cid] != null)
						{
							// The rectangle is chosen by the absolute row i, so every column of a
							// row shares it.
							Game.drawImage(
									g,
									icons[cid],
									rx[i] + (rw[i] - icons[cid].getWidth() - 1) / 2 + 1,
									ry[i] + (rh[i] - icons[cid].getHeight())/2 + 1);
							
							g.setColor(lcolor);
							if(lcolor > 0 && lcolor != 0xffffff)
							{
								g.fillRect(
										rx[i] + (rw[i] - icons[cid].getWidth() - 1) / 2 + 1 + 3,
										ry[i] + (rh[i] - icons[cid].getHeight()) / 2 + 1 + 5 ,
										3,
										3);
							}
						}
						if(focusIndex == cid && instance == this)
						{
							if(isRectColor){
								g.setColor(paintTime % 255,paintTime % 255,0);
							// With isRectColor, a second, larger frame is drawn around the first
							// one.
							g.drawRoundRect(rx[i] - 1,  ry[i] ,rw[i] + 2,rh[i] + 2,3,3);
							}else{
								g.setColor(0xffff00);
							}
							g.drawRoundRect(rx[i],ry[i] + 1,rw[i],rh[i],3,3);
						}
					}
				}
				
				//画选项文字
				if(items != null)
				{
					int l_off = 0;
					g.setColor(0xffffff);
					if(labelStyle == LABEL_CENTER && cid < items.length){
						// Worked example: width 35 with 4 columns gives 140; text 60 wide gives
						// l_off = (140 - 60) / 2 - 5 = 35.
						l_off = (itemWidth * columns - Game.stringWidth(items[cid], XCanvas.smallFont)) / 2 - 5;
					}
					if(cid < items.length){
										if(Game.state == Game.STATE_MENU){
							Game.drawRimString(g,items[cid],arrowX + arrowOffX  + l_off + 3, arrowY + topy - scrollTimes - XCanvas.v300MainList_OffY - 9 + arrowOffY,0, 0xffffff);
										}else{
										// Text is black in these states and white in the others.
										if(Game.state == Game.STATE_GAMEINFOMENU || Game.state == Game.STATE_STARTGAME || Game.state == Game.STATE_GAMESETUPMENU || Game.state == Game.STATE_GAMESETUPMENU1 || Game.state == Game.STATE_SYSTEMMENU || Game.state == Game.STATE_MESSAGE){
											g.setColor(0x000000);
										}
										if(Game.state == Game.STATE_MESSAGE)
										{
											g.drawString(items[cid],arrowX + arrowOffX  + 9 + l_off + 1 - 2 + messageOffX, arrowY + topy - scrollTimes + 12 - XCanvas.ListOffY ,Graphics.LEFT| Graphics.TOP);
										}
										else
										{
											g.drawString(items[cid],arrowX + arrowOffX  + 9 + l_off + 1 - 2, arrowY + topy - scrollTimes + 12 - XCanvas.ListOffY ,Graphics.LEFT| Graphics.TOP);	
										}
										// In STATE_MESSAGE the top border tiles are drawn again after
										// each item, on top of the text.
										if(Game.state == Game.STATE_MESSAGE){
											g.setClip(x - 1 - 3, y - 1, itemWidth * columns + 14 - 4, itemHeight * rows + 8 + topy + 8);
											for(int m = 0; m < (itemWidth * columns + 14) / Game.rectImg[1].getWidth() + 1; m++){
												Game.drawImage(g, Game.rectImg[1],x - 1 + Game.rectImg[1].getWidth() * m  + 4, y - 1);
											}
											g.setClip(0, 0, XCanvas.gameWidth, XCanvas.gameHeight);
											Game.drawImage(g, Game.rectImg[0], x - 1, y - 1);
											Game.drawImage(g, Game.rectImg[2], x - 1 + itemWidth * columns + 14 - Game.rectImg[2].getWidth() , y - 1);
										}
										}
					}
					// The focused item is drawn again in yellow on top of its white text, except
					// in STATE_MESSAGE; unlike icons, this does not check for focus ownership.
					if(focusIndex == cid){
						if(labelStyle == LABEL_CENTER && cid < items.length){
							l_off = (itemWidth * columns - Game.stringWidth(items[cid], XCanvas.smallFont)) / 2 - 5;
						}
						if(cid < items.length){
							if(Game.state == Game.STATE_MENU)
							{
								Game.drawRimString(g,items[cid],arrowX + arrowOffX  + l_off + 3, arrowY + topy - scrollTimes - XCanvas.v300MainList_OffY - 9 + arrowOffY,0, 0xffff00);
							}else{
								if(Game.state != Game.STATE_MESSAGE)
								{
									Game.drawRimString(g,items[cid], arrowX + arrowOffX  + 9 + l_off + 1 - 2, arrowY + topy - scrollTimes + 11 - XCanvas.ListOffY ,0,0xffff00);
								}
							}
						}
					}
				}
				// A hint is drawn 16 pixels above the focused cell; hits needs an entry for that
				// cell.
				if(focusIndex == i * columns + j && hits != null){
					Game.drawRimString(g, hits[i * columns + j], arrowX,arrowY + topy - 16 - XCanvas.mainMenuOffY, 0, 0xffffff);
				}
			}
		}
		// Resets the clip so that later drawing on the same Graphics is not cut to the list.
		g.setClip(0, 0, XCanvas.gameWidth, XCanvas.gameHeight);
	}

	//得到光标
	public int getIndex()
	{
		// Returns -1 for an empty list or for a focus on the empty tail of the last row, e.g. 7
		// items in 3 columns: DOWN from 5 reaches 8.
		if(count > 0 && focusIndex < count) return focusIndex;
		return -1;
	}
	
	//按键
	public void keyPressed(int keyCode)
	{
		if(!enabled)return;
		// OK dispatches its event, then the key still falls through to the switch below.
		if(Game.isKeyOK(keyCode))
		{
			if(getIndex() >= 0 && getIndex() < count)
			dispatchEvent(0, getIndex());
		}
		switch(keyCode)
		{
			case XCanvas.KEY_DOWN:
			case '8':
				if(totalLines > 1)
				{
					// Scrolls one row when more rows lie below and the focus sits at or past the
					// middle of the view, e.g. rows 4 and focus on view row 2.
					if(totalLines - lineIndex > rows)
					{
						if(focusIndex / columns - lineIndex >= rows / 2)
						{
							lineIndex++;
						}
					}
					if(focusIndex < totalLines * columns - columns)
					{
						focusIndex += columns;
					}
					else
					{
						// Wraps from the last row to the top unless notAutoBack is set.
						if(!notAutoBack)
						{
						focusIndex = 0;
						lineIndex = 0;
						}
					}
				}
				break;
			case '2':
			case XCanvas.KEY_UP:
				if(totalLines > 1)
				{
					if(lineIndex > 0 && focusIndex / columns - lineIndex <= rows / 2)
					{
						lineIndex--;
					}
					if(focusIndex >= columns)
						focusIndex -= columns;
					else{
						if(!notAutoBack)
						{
						// Wraps to the first cell of the last row and shows the last page, or the
						// top if every row fits.
						focusIndex = (totalLines - 1) * columns;
						if(rows > totalLines)
						{
							lineIndex = 0;
						}else{
							lineIndex = totalLines - rows;
						}
						}
					}
				}
				break;
			case '4':
			case XCanvas.KEY_LEFT:
				if(columns > 1)
				{
					if(focusIndex == 0 && notAutoBack)
					{
						dispatchEvent(-1, 0);
					}
					if(focusIndex >= 1)
					{
						focusIndex--;
						// Moving left from the start of a row is undone, e.g. columns 3: 3 becomes
						// 2, 2 % 3 == 2, so focus returns to 3 and -1 is sent.
						if(notAutoBack && focusIndex % columns == columns - 1)
						{
							focusIndex++;
							dispatchEvent(-1, 0);
						}
					}
					else{
						if(!notAutoBack)
						{
						focusIndex = count - 1;
						// Wraps to the last item and scrolls so that the last page shows.
						lineIndex = Math.max(totalLines - rows, 0);
						}
					}
				}
				break;
			case '6':
			case XCanvas.KEY_RIGHT:
				if(columns > 1)
				{
					if(focusIndex < totalLines * columns - 1)
					{
						focusIndex++;
						// Moving right past the end of a row is undone, e.g. columns 3: 2 becomes
						// 3, 3 % 3 == 0, so focus returns to 2 and -2 is sent.
						if(notAutoBack && focusIndex % columns == 0)
						{
							focusIndex--;
							dispatchEvent(-2, 0);
						}
					}else{
						if(!notAutoBack)
						{
						focusIndex = 0;
						lineIndex = 0;
						}
					}
				}
				break;
		}
	}

	public void autoScroll()
	{
		// Stops once the last page is visible; with itemHeight 23 a row passes after 12 calls (24
		// >= 23).
		if(isAutoScroll && lineIndex < totalLines - rows){
			scrollTimes += 2;
			if(scrollTimes >= itemHeight)
			{
				scrollTimes = 0;
				lineIndex++;
				scrollSleepTimes = 0;
			}
		}
	}
	
}
