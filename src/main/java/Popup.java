/*
 * Builds, animates, takes input for and draws the game's pop-up panels: a selectable text list, a
 * grid of unit types checked against the player's gold, unit detail panels, a gold and portrait
 * panel, a terrain card, portrait dialogue boxes, titled message boxes and a minimap. The
 * constructor picks sizes from a type code, and the static factories then fill in text and
 * position. moveTo sets a target and calls activate, which adds the popup to the owner's popups
 * list, raises its counters and starts a slide or zoom in. Each frame tick reads keys, scrolls and
 * steps the animation state (0 in, 2 open, 1 out, 3 closed), and paint redraws only when dirty or
 * when the owner asks. dismiss lowers the counters again and either removes the popup at once or
 * starts the slide out.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Popup
{

	public LargePlayStage owner;
	
	/**
	 * Wrapped text rows; drawing starts at scrollTop and shows visibleLines rows.
	 */
	public String[] lines;
	/**
	 * Set by any change of content or animation; paint clears it and skips drawing while it stays
	 * false, unless owner.needsRedraw is set.
	 */
	public boolean dirty;
	public int lineHeight;
	public int visibleLines;
	public int height;
	public int posY;
	/**
	 * Row spacing for text popups; for type 2 it is the horizontal spacing between 24 px grid
	 * cells.
	 */
	public int gap;
	/**
	 * Width of the pointer image, reserved left of list text for the selection marker.
	 */
	public int padding;
	// 0 sliding in, 1 sliding out, 2 open, 3 closed
	public byte state;

	/**
	 * Sets shared defaults, then sizes the popup by type t, where flags are border bits (1 top, 2
	 * bottom, 4 left, 8 right suppressed). Each branch ends by marking the popup dirty. Type 9 and
	 * any unlisted type only get the defaults here; their size is set later by a factory or by
	 * layoutLines.
	 */
	public Popup(PlayStage o, byte t, int flags)
	{
		dirty = false;
		// Closed until moveTo or activate starts the opening animation.
		state = 3;
		blinkInterval = 150;
		columns = 1;
		direction = 8;
		active = true;
		showBackHint = false;
		animated = true;
		countsAsOpen = true;
		countsAsModal = true;
		font = MainCanvas.smallFont;
		// The stage is cast to LargePlayStage, so every popup needs an owner of that class.
		owner = (LargePlayStage)o;
		type = t;
		this.flags = flags;
		padding = o.pointerImage.width;
		if(t == 0)
		{
			showBackHint = true;
			closable = true;
			dirty = true;
			return;
		}
		if(t == 2)
		{
			showBackHint = true;
			closable = true;
			itemIds = Unit.identityBytes();
			lineCount = itemIds.length;
			width = 64;
			height = MainCanvas.screenHeightScaled - 40;
			// Cells are 24 px plus spacing, so about 26 px per cell. Example with width 64:
			// columns = 56/26 = 2, and gap = (64-6-48)/3 = 3.
			columns = (width - 6 - 2) / 26;
			rows = (height - 12 - 2) / 26;
			gap = (width - 6 - 24 * columns) / (columns + 1);
			// If the horizontal gap used vertically would overflow, the vertical gap is spread
			// from the free height instead. Example: height 140 gives rows = 126/26 = 4;
			// (4+3)*24+3 = 171 > 134, so gapY = (140-12-96)/5 = 6.
			if((rows + gap) * 24 + gap > height - 6)
				gapY = (height - 12 - 24 * rows) / (rows + 1);
			else
				gapY = gap;
			// Companion description panel with its left border suppressed; tick keeps its text in
			// step with the grid selection, and activate and dismiss open and close it with the
			// grid.
			subPopup = new Popup(o, (byte)1, 4);
			dirty = true;
			return;
		}
		if(t == 1 || t == 4)
		{
			height = MainCanvas.screenHeightScaled;
			if(t == 4)
			{
				closable = true;
				headerHeight = 65;
				// The unit under the map cursor supplies the stat table index (its unitType) and
				// the sprite owner used in paint.
				item = o.unitAt(o.cursorCol, o.cursorRow, (byte)0);
				selectedIndex = item.unitType;
				iconIndex = item.owner;
				width = MainCanvas.screenWidthScaled;
				height = MainCanvas.screenHeightScaled * 2 / 3;
			} else
			{
				headerHeight = 65;
				iconIndex = o.currentPlayer;
				width = MainCanvas.screenWidthScaled - 64;
				dividerY = height - headerHeight - 12 - 4 - o.arrowSprite.getHeight();
			}
			innerWidth = width - 16;
			dividerY = height - headerHeight - 12 - 4 - o.arrowSprite.getHeight();
			// Rows fit the description area at baseline + 2 px each, and the leftover is spread
			// evenly. Example: dividerY 100, baseline 12: visibleLines = 98/14 = 7, gap =
			// (100-84)/8 = 2.
			visibleLines = (dividerY - 2) / (font.getBaselinePosition() + 2);
			gap = (dividerY - visibleLines * font.getBaselinePosition()) / (visibleLines + 1);
			// Description text is string 75 plus the unit type index, wrapped to innerWidth.
			lines = MainCanvas.wrapText(MainCanvas.getString(75 + selectedIndex), innerWidth, font);
			dirty = true;
			return;
		}
		if(t == 3)
		{
			// Types 3 and 5 skip the blink and do not touch the owner's open or lock counters.
			animated = false;
			countsAsOpen = false;
			countsAsModal = false;
			width = 64;
			height = 40;
			dirty = true;
			return;
		}
		if(t == 5)
		{
			animated = false;
			countsAsOpen = false;
			countsAsModal = false;
			layoutCard();
			dirty = true;
			return;
		}
		if(t == 6)
		{
			// The dialogue box height follows the portrait sprite; the text area loses less when
			// the bottom border (flag 2) is suppressed.
			height = o.portraitSprite.getHeight() - 5;
			width = MainCanvas.screenWidthScaled;
			int h = height - 6;
			if(flags == 2)
				h -= 2;
			else
				h -= 6;
			setRowMetrics(this, font.getBaselinePosition(), h, 1);
			dirty = true;
			return;
		}
		if(t == 7)
		{
			blinkInterval = 400;
			closable = true;
			// The minimap is one minimap tile per map cell, plus 12 for the 6 px border on each
			// side.
			width = o.mapCols * o.minimapTiles[0].width + 12;
			height = o.mapRows * o.minimapTiles[0].height + 12;
			dirty = true;
			return;
		} else
		{
			dirty = true;
			return;
		}
	}

	/**
	 * Builds a centred type 9 message box sized to its text. A timeout of -1 disables the
	 * countdown in tick and lets the select keys close it. The box is started here only when modal
	 * is true; otherwise the caller must still call moveTo.
	 */
	public static final Popup createTitled(PlayStage o, String title, String text, int timeout, boolean modal)
	{
		Popup p = new Popup(o, (byte)9, 0);
		p.gap = 4;
		p.timeout = timeout;
		if(timeout == -1)
			p.closable = true;
		Font f = p.font;
		// The text width is the widest of text and title, limited to what fits on screen after
		// spacing and borders. Example: on a 176 px screen the limit is 176-16-12 = 148, so a 200
		// px line is wrapped at 148 and the box becomes 176 wide.
		int maxTextWidth = MainCanvas.screenWidthScaled - p.gap * 4 - 12;
		int textWidth = f.stringWidth(text);
		int titleWidth;
		if(title != null && (titleWidth = f.stringWidth(title)) > textWidth)
			textWidth = titleWidth;
		if(textWidth <= 0)
			textWidth = 0;
		if(textWidth > maxTextWidth)
			textWidth = maxTextWidth;
		if(title != null)
			p.titleLines = MainCanvas.wrapText(title, textWidth, p.font);
		p.lines = MainCanvas.wrapText(text, textWidth, p.font);
		p.visibleLines = p.lines.length;
		p.lineHeight = p.font.getBaselinePosition() + p.gap;
		int totalHeight = p.visibleLines * p.lineHeight + p.gap;
		if(title != null)
			totalHeight += p.titleLines.length * p.lineHeight + p.gap;
		p.width = textWidth + p.gap * 4 + 12;
		p.height = totalHeight + 12;
		// When too tall, the rows are refitted to the screen and the title rows are taken out of
		// the visible count, since they share the same height.
		if(p.height > MainCanvas.screenHeightScaled)
		{
			int h = MainCanvas.screenHeightScaled - 12;
			if(title != null)
				h -= p.gap;
			setRowMetrics(p, p.font.getBaselinePosition(), h, 4);
			p.height = 12 + p.lineHeight * p.visibleLines + p.gap;
			if(title != null)
			{
				p.height += p.gap;
				p.visibleLines -= p.titleLines.length;
			}
		}
		if(modal)
			p.moveTo((byte)0, 0, 0, null, 0);
		o.activePopup = p;
		return p;
	}

	/**
	 * Builds a type 6 dialogue box; flags is both the border mask and the slide direction, so the
	 * side with no border is the side it enters from.
	 */
	public static final Popup createIconed(PlayStage o, String text, byte iconId, byte flags)
	{
		Popup p = new Popup(o, (byte)6, flags);
		p.iconType = iconId;
		if(iconId == -1)
		{
			// Without a portrait (-1) the text runs across nearly the full width; textOffset also
			// places the page arrow in paint.
			p.textOffset = p.width - 24;
			p.lines = MainCanvas.wrapText(text, p.textOffset, p.font);
		} else
		{
			p.textOffset = p.width - o.portraitSprite.getWidth() - 6 - 12;
			p.lines = MainCanvas.wrapText(text, p.textOffset, p.font);
		}
		p.moveTo(flags, 0, 0, null, 0);
		return p;
	}

	/**
	 * Only type 5 does anything here: 40 px wide, or 68 px when a unit stands under the cursor,
	 * docked flush to the left edge for direction 4 and otherwise to the right edge.
	 */
	public final void layoutCard()
	{
		if(type != 5)
			return;
		width = 40;
		height = 52;
		item = owner.unitAt(owner.cursorCol, owner.cursorRow, (byte)0);
		if(item != null)
			width = 68;
		if(direction == 4)
		{
			offsetX = 0;
			posX = 0;
		} else
		{
			posX = MainCanvas.screenWidthScaled - width;
			offsetX = posX;
		}
	}

	public final void setLines(String l[])
	{
		layoutLines(l, MainCanvas.screenHeightScaled);
	}

	/**
	 * Sizes a list popup to its widest line and line count, limited to the screen width and to
	 * maxHeight.
	 */
	public final void layoutLines(String l[], int maxHeight)
	{
		lines = l;
		lineCount = l.length;
		visibleLines = lineCount;
		width = 0;
		height = 0;
		gap = 4;
		lineHeight = font.getBaselinePosition() + gap;
		int tw = 0;
		for(int i = 0; i < l.length; i++)
		{
			int w;
			if((w = font.stringWidth(l[i])) > tw)
				tw = w;
		}

		width = tw + gap * 5 + padding;
		if((flags & 8) == 0)
			width += 6 + padding;
		if((flags & 4) == 0)
			width += 6;
		if(width > MainCanvas.screenWidthScaled)
			width = MainCanvas.screenWidthScaled;
		height = lineHeight * l.length + gap + 12;
		// Overflow clamps the height and refits the rows to it, so visibleLines falls below
		// lineCount and the list scrolls.
		if(height > maxHeight)
		{
			height = maxHeight;
			setRowMetrics(this, font.getBaselinePosition(), height - 12, gap);
		}
	}

	/**
	 * Fits as many rows of height h into totalHeight as possible with gap at least g, then spreads
	 * the spare space evenly into the gaps. Example: h 12, total 110, g 4: lineHeight 16,
	 * visibleLines = 106/16 = 6, gap = (110-72)/7 = 5, lineHeight 17.
	 */
	public static final void setRowMetrics(Popup p, int h, int totalHeight, int g)
	{
		p.gap = g;
		p.lineHeight = h + g;
		p.visibleLines = (totalHeight - g) / p.lineHeight;
		p.gap = (totalHeight - p.visibleLines * h) / (p.visibleLines + 1);
		p.lineHeight = h + p.gap;
	}

	/**
	 * Starts the opening animation from the side given by direction; posX and posY must already
	 * hold the resting position.
	 */
	public final void activate()
	{
		// These counters are lowered again in dismiss, so every activate needs one matching
		// dismiss.
		if(countsAsOpen)
			owner.modalCount++;
		if(countsAsModal)
			owner.lockCount++;
		if(type == 2)
		{
			subPopup.moveTo((byte)4, 0, 0, null, 0);
			owner.endTurnButton.active = false;
			if(owner.endTurnButton.direction != 8)
				owner.endTurnButton.flipSide();
			owner.endTurnButton.moveTo((byte)8, 0, 0, null, 0);
		}
		if(type == 6 || type == 4 || type == 5)
			posY = MainCanvas.screenHeightScaled - height;
		// Side panels that would cover the cursor jump to the other edge before sliding in.
		if((type == 3 || type == 5 || type == 0) && active && nearsCursor())
			flipSide();
		if(type == 7 || type == 9)
		{
			posX = (MainCanvas.screenWidthScaled - width) / 2;
			posY = (MainCanvas.screenHeightScaled - height) / 2;
		}
		if(type == 9)
			owner.messagePopup = this;
		offsetY = posY;
		offsetX = posX;
		state = 0;
		// start position depends on the side the popup slides in from
		switch(direction)
		{
		case 4:
			offsetX = -width;
			posX = 0;
			break;

		case 8:
			posX = MainCanvas.screenWidthScaled - width;
			offsetX = MainCanvas.screenWidthScaled;
			break;

		case 2:
			offsetY = MainCanvas.screenHeightScaled;
			break;

		case 1:
			offsetY = -height;
			break;
		}
		// fixed point (10 bits) velocities that decelerate to zero at the target
		stepX = ((posX - offsetX) * 2 << 10) / 9;
		stepY = ((posY - offsetY) * 2 << 10) / 9;
		velocityX = stepX * 3;
		velocityY = stepY * 3;
		fixedX = offsetX << 10;
		fixedY = offsetY << 10;
		frames = 0;
		// Reactivating an open popup restarts its animation without adding a second list entry.
		if(!owner.popups.contains(this))
			owner.popups.addElement(this);
	}

	/**
	 * Align bit 0x10 centres on x and bit 0x20 centres on y. parent is reactivated when this popup
	 * is closed with the back key or its timeout runs out.
	 */
	public final void moveTo(byte dir, int x, int y, Popup parent, int align)
	{
		if((align & 0x10) != 0)
			posX = x - width / 2;
		else
			posX = x;
		if((align & 0x20) != 0)
			posY = y - height / 2;
		else
			posY = y;
		this.parent = parent;
		direction = dir;
		activate();
	}

	/**
	 * The active flag guards the counters. Types 7, 4 and 9, or force, close at once; the others
	 * slide out from their resting position.
	 */
	public final void dismiss(boolean force)
		throws Exception
	{
		if(!active)
			return;
		if(countsAsOpen)
		{
			owner.modalCount--;
			owner.openedCount--;
		}
		if(countsAsModal)
			owner.lockCount--;
		if(type == 9)
			owner.messagePopup = null;
		if(type == 2)
			subPopup.dismiss(false);
		if(type == 7 || type == 4 || type == 9 || force)
		{
			state = 3;
			owner.needsRedraw = true;
			owner.popups.removeElement(this);
			if(type == 2)
				owner.endTurnButton.active = true;
		} else
		{
			state = 1;
			offsetY = posY;
			offsetX = posX;
			velocityX = 0;
			velocityY = 0;
		}
	}

	public final boolean nearsCursor()
	{
		// This is true when the cursor position plus mapScrollX reaches 36 px past the screen centre
		// toward the popup's side. For a popup docked right (8) the cursor's right edge is tested;
		// for one docked left (4), its left edge. Any other direction always gives false.
		if(direction == 8 && owner.cursorSprite.posX + owner.cursorSprite.getWidth() + owner.mapScrollX >= MainCanvas.halfScreenWidth + 24 + 12 || direction == 4 && owner.cursorSprite.posX + owner.mapScrollX <= MainCanvas.halfScreenWidth - 24 - 12)
			return true;
		else
			return false;
	}

	/**
	 * Swaps the docking edge between right and left and moves the suppressed border flag with it;
	 * other directions are left unchanged.
	 */
	public final void flipSide()
	{
		if(direction == 8)
		{
			flags &= ~8;
			flags |= 4;
			direction = 4;
			return;
		}
		if(direction == 4)
		{
			flags &= ~4;
			flags |= 8;
			direction = 8;
		}
	}

	public final void tick()
		throws Exception
	{
		if(state == 3)
			return;
		boolean selectKey = false;
		// Either select key counts only for closable popups; both are released here so no other
		// handler sees the same press.
		if(closable && (PlayStage.canvas.wasPressed(1024) || PlayStage.canvas.wasPressed(16)))
		{
			selectKey = true;
			PlayStage.canvas.onKeyUp(1024);
			PlayStage.canvas.onKeyUp(16);
		}
		// List (type 0) and grid (type 2) navigation works only while open. Up and down move by
		// columns, which is 1 for a list.
		if(type == 2 || type == 0)
		{
			if(state == 2)
			{
				if(PlayStage.canvas.wasPressed(2) || PlayStage.canvas.isLongPress(2))
				{
					selectedIndex += columns;
					// Wraps past the end. Example: 2 columns and 10 items, index 9 moved down
					// becomes 11, then 1, and scrolling resets to the top.
					if(selectedIndex >= lineCount)
					{
						selectedIndex -= lineCount;
						scrollTop = 0;
					}
					if(selectedIndex - scrollTop >= visibleLines)
						scrollTop++;
					dirty = true;
				} else
				if(PlayStage.canvas.wasPressed(1) || PlayStage.canvas.isLongPress(1))
				{
					selectedIndex -= columns;
					if(selectedIndex < 0)
					{
						selectedIndex += lineCount;
						// Wrapping up from the first row shows the last full page.
						scrollTop = (short)(lineCount - visibleLines);
					}
					if(selectedIndex < scrollTop)
						scrollTop--;
					dirty = true;
				} else
				if(PlayStage.canvas.wasPressed(4) || PlayStage.canvas.isLongPress(4))
				{
					if(type == 2)
					{
						selectedIndex--;
						if(selectedIndex < 0)
							selectedIndex = lineCount - 1;
						dirty = true;
					}
				} else
				if((PlayStage.canvas.wasPressed(8) || PlayStage.canvas.isLongPress(8)) && type == 2)
				{
					selectedIndex++;
					if(selectedIndex >= lineCount)
						selectedIndex = 0;
					dirty = true;
				}
				if(selectKey)
				{
					selectKey = false;
					// A grid choice is taken only if the current player can pay the unit's cost;
					// list choices are always passed on.
					if(type != 2 || owner.gold[owner.currentPlayer] >= Unit.cost[itemIds[selectedIndex]])
					{
						if(type == 2)
						{
							owner.selectItem(itemIds[selectedIndex], "", this);
							return;
						}
						owner.selectItem(selectedIndex, lines[selectedIndex], this);
						return;
					}
				}
				// Any change of grid selection refreshes the description panel's text and scroll.
				if(type == 2 && dirty)
				{
					subPopup.dirty = true;
					subPopup.selectedIndex = selectedIndex;
					subPopup.lines = MainCanvas.wrapText(MainCanvas.getString(75 + itemIds[selectedIndex]), subPopup.innerWidth, font);
					subPopup.scrollTop = 0;
				}
			}
		} else
		if(type == 6)
		{
			// Each press shows the next page, and a press on the last page closes the box; keys
			// are cleared so the press is not reused.
			if(state == 2 && PlayStage.canvas.isHeld(-1))
			{
				if(scrollTop + visibleLines >= lines.length)
					dismiss(false);
				else
					scrollTop += visibleLines;
				PlayStage.canvas.clearKeys();
				dirty = true;
			}
		} else
		if(type == 9)
		{
			if(timeout != -1)
			{
				// The timeout drops by 50 each tick. Example: 2000 closes the box after 40 ticks
				// and then reopens the parent.
				if(timeout > 0)
					timeout -= 50;
				if(timeout <= 0)
				{
					dismiss(true);
					if(parent != null)
						parent.activate();
				}
			}
			// scrollVelocity is a pixel offset of the text that eases toward zero by 2 per tick.
			// Example: with lineHeight 16 a scroll glides over 8 ticks, and no new scroll starts
			// until it settles.
			if(scrollVelocity > 0)
			{
				scrollVelocity -= 2;
				if(scrollVelocity < 0)
					scrollVelocity = 0;
				dirty = true;
			} else
			if(scrollVelocity < 0)
			{
				scrollVelocity += 2;
				if(scrollVelocity > 0)
					scrollVelocity = 0;
				dirty = true;
			}
			if(scrollVelocity == 0)
			{
				if(PlayStage.canvas.wasPressed(1) && scrollTop > 0)
				{
					scrollVelocity = -lineHeight;
					scrollTop--;
					dirty = true;
				}
				if(PlayStage.canvas.wasPressed(2) && scrollTop + visibleLines < lines.length)
				{
					scrollVelocity = lineHeight;
					scrollTop++;
					dirty = true;
				}
			}
		} else
		if(type == 1 || type == 4)
		{
			// Detail panels scroll one row per press, and the key is released so it fires once.
			if(PlayStage.canvas.wasPressed(1))
			{
				if(scrollTop > 0)
				{
					scrollTop--;
					dirty = true;
				}
				PlayStage.canvas.onKeyUp(1);
			}
			if(PlayStage.canvas.wasPressed(2))
			{
				if(scrollTop + visibleLines < lines.length)
				{
					scrollTop++;
					dirty = true;
				}
				PlayStage.canvas.onKeyUp(2);
			}
		} else
		if(type == 3 || type == 5)
		{
			// Status panels slide away while the cursor comes near their side.
			if(state != 1 && nearsCursor())
				dismiss(false);
			dirty = true;
		} else
		if(type == 7)
		{
			// The minimap pans one pixel per press, only while it sticks out past the screen on
			// that side; posX and posY move with it so the target stays the same.
			if(PlayStage.canvas.wasPressed(1))
			{
				if(offsetY < 0)
				{
					offsetY++;
					posY++;
					dirty = true;
				}
			} else
			if(PlayStage.canvas.wasPressed(2) && offsetY + height > MainCanvas.screenHeightScaled)
			{
				offsetY--;
				posY--;
				dirty = true;
			}
			if(PlayStage.canvas.wasPressed(4))
			{
				if(offsetX < 0)
				{
					offsetX++;
					posX++;
					dirty = true;
				}
			} else
			if(PlayStage.canvas.wasPressed(8) && offsetX + width > MainCanvas.screenWidthScaled)
			{
				offsetX--;
				posX--;
				dirty = true;
			}
		}
		// Arrows and pointers bob by 2 px, toggled each blinkInterval of owner.frameTime (150 by
		// default, 400 for the minimap).
		if(animated && owner.frameTime - lastBlinkTime >= blinkInterval)
		{
			if(blinkOffset == 0)
				blinkOffset = 2;
			else
				blinkOffset = 0;
			lastBlinkTime = owner.frameTime;
			dirty = true;
		}
		// Select or back (2048) closes the popup at once. Only the back key reopens the parent,
		// since a selection was already passed to owner.selectItem.
		if(state == 2 && (selectKey || showBackHint && PlayStage.canvas.wasPressed(2048)))
		{
			PlayStage.canvas.onKeyUp(2048);
			dismiss(true);
			owner.refreshPopups();
			if(!selectKey && parent != null)
				parent.activate();
			return;
		}
		switch(state)
		{
		case 0:
			// A direction 0 popup opens as a zoom lasting three ticks.
			if(direction == 0)
			{
				frames++;
				if(frames >= 3)
				{
					state = 2;
					// Keys pressed during the opening are dropped so they do not act on the open
					// popup. openedCount rises here and falls in dismiss.
					if(countsAsOpen)
					{
						owner.openedCount++;
						PlayStage.canvas.clearKeys();
					}
				}
			} else
			{
				velocityX -= stepX;
				velocityY -= stepY;
				fixedX += velocityX;
				fixedY += velocityY;
				offsetX = fixedX >> 10;
				offsetY = fixedY >> 10;
				// Only the axis that moves is tested, since the other axis has zero step and
				// velocity all along.
				if(direction == 4 && velocityX == 0 || direction == 8 && velocityX == 0 || direction == 1 && velocityY == 0 || direction == 2 && velocityY == 0)
				{
					offsetX = posX;
					offsetY = posY;
					state = 2;
					if(countsAsOpen)
					{
						owner.openedCount++;
						PlayStage.canvas.clearKeys();
					}
				}
			}
			dirty = true;
			owner.needsRedraw = true;
			break;

		case 1:
			// Sliding out starts from rest, because dismiss clears the velocities. Each tick the
			// popup speeds up away from its target, the reverse of the slide-in, until it is fully
			// off screen. The velocities are fixed point, so only their whole pixels move it.
			velocityX -= stepX;
			velocityY -= stepY;
			offsetX += velocityX >> 10;
			offsetY += velocityY >> 10;
			// The popup is removed once it is wholly past any screen edge.
			if(offsetX <= -width || offsetX >= MainCanvas.screenWidthScaled || offsetY <= -height || offsetY >= MainCanvas.screenHeightScaled)
			{
				state = 3;
				owner.needsRedraw = true;
				owner.popups.removeElement(this);
				return;
			}
			dirty = true;
			break;
		}
	}

	public final void paint(Graphics g)
	{
		if(state == 3)
			return;
		if(owner.needsRedraw)
			dirty = true;
		if(!dirty)
			return;
		dirty = false;
		// The zoom rectangle grows by thirds around the centre of the target. Example: width 90 on
		// frame 1 draws a 30 px wide rectangle, offset 30 px from posX.
		if(direction == 0 && (state == 0 || state == 1))
		{
			g.setColor(0xffffff);
			int bandWidth = width * frames / 3;
			int bandHeight = height * frames / 3;
			g.drawRect(posX + (width - bandWidth) / 2, posY + (height - bandHeight) / 2, bandWidth, bandHeight);
			return;
		}
		paintFrame(g, offsetX, offsetY, width, height, flags);
		int w = width;
		int h = height;
		int y = offsetY;
		int x = offsetX;
		// The content area leaves out each 6 px border that is drawn; translate makes content
		// coordinates start at its top-left corner.
		if((flags & 1) == 0)
		{
			h -= 6;
			y += 6;
		}
		if((flags & 2) == 0)
			h -= 6;
		if((flags & 4) == 0)
		{
			x += 6;
			w -= 6;
		}
		if((flags & 8) == 0)
			w -= 6;
		g.setClip(0, 0, MainCanvas.screenWidthScaled, MainCanvas.screenHeightScaled);
		g.translate(x, y);
		g.setFont(font);
		// Most content is drawn only while open; the status panels (3 and 5) also draw while
		// sliding.
		if(state == 2 || type == 3 || type == 5)
			switch(type)
			{
			case 3:
			{
				owner.goldImage.draw(g, 2, 2);
				// When playerHuman is 0 for the current player, a button frame is drawn in place
				// of the gold amount.
				if(owner.playerHuman[owner.currentPlayer] == 0)
				{
					owner.buttonsSprite.setFrame(2);
					owner.buttonsSprite.draw(g, w - 2 - owner.buttonsSprite.getWidth(), 2);
				} else
				{
					MainCanvas.drawText(g, String.valueOf(owner.gold[owner.currentPlayer]), w - 2, 5, 0, Graphics.RIGHT);
				}
				int portraitY = 16;
				int portraitHeight = height - portraitY - 6;
				g.setClip(0, portraitY, w, portraitHeight);
				g.setColor(owner.teamColors[owner.currentPlayer]);
				g.fillRect(0, portraitY + 1, w, portraitHeight);
				int portraitX = 0;
				// Player 1's portrait is right-aligned in the panel.
				if(owner.currentPlayer == 1)
					portraitX = w - owner.portraitSprite.getWidth();
				owner.portraitSprite.setFrame(owner.currentPlayer);
				owner.portraitSprite.draw(g, portraitX, 6);
				break;
			}

			case 1:
			case 4:
			{
				int px = 2;
				int py = 2;
				owner.getUnitSprite(iconIndex, (byte)selectedIndex).draw(g, 2, 2);
				px += 26;
				g.setColor(0);
				// Type 4 shows the unit's own name when it has one, else the unit type name,
				// string 64 plus the type index.
				if(type == 4 && item.name != null)
					g.drawString(item.name, px, py, Graphics.TOP | Graphics.LEFT);
				else
					g.drawString(MainCanvas.getString(64 + selectedIndex), px, py, Graphics.TOP | Graphics.LEFT);
				g.setColor(0);
				StringBuffer buf = new StringBuffer();
				int textX = 0;
				if(type == 1)
				{
					py += font.getBaselinePosition() + 2;
					owner.goldImage.draw(g, px, py);
					px += owner.goldImage.width + 2;
					MainCanvas.drawTextLine(g, String.valueOf(Unit.cost[selectedIndex]), px, py + 3, 0);
				} else
				{
					g.setColor(0x9e8e75);
					g.drawLine(0, 28, w - 1, 28);
					textX = w / 2;
					g.drawLine(textX, 28, textX, headerHeight);
					g.setColor(0);
					textX += 3;
					g.setFont(MainCanvas.smallFont);
					g.drawString("\u72b6\u6001", textX + 46, 28, Graphics.TOP | Graphics.LEFT);
					py = 28 + 3 + (MainCanvas.fontHeight((byte)0) + 2);
					if((item.statusFlags & 1) != 0)
					{
						owner.statusSprite.setFrame(0);
						owner.statusSprite.draw(g, textX, py - 2);
						g.drawString(MainCanvas.getString(47), textX + owner.statusSprite.getWidth() + 2, py, Graphics.TOP | Graphics.LEFT);
						py += owner.statusSprite.getHeight() - 4;
					}
					if((item.statusFlags & 2) != 0)
					{
						owner.statusSprite.setFrame(1);
						owner.statusSprite.draw(g, textX, py);
						g.drawString(MainCanvas.getString(48), textX + owner.statusSprite.getWidth() + 2, py + 2, Graphics.TOP | Graphics.LEFT);
					}
					MainCanvas.drawText(g, String.valueOf(item.strength), w - 4, 6, 1, Graphics.RIGHT);
					g.setFont(font);
					owner.statusSprite.setFrame(2);
					for(int l = 0; l < item.level; l++)
					{
						owner.statusSprite.draw(g, px, font.getBaselinePosition() + 2);
						px += owner.statusSprite.getWidth();
					}

				}
				int valX = w - 2 - 2;
				g.setColor(0xff0000);
				owner.attackImage.draw(g, 9, 33);
				buf.append(Unit.attackPower[selectedIndex]);
				// Bonuses follow the base value. Example: attack 5 with bonus 2 shows "5+2", and
				// with bonus -1 shows "5-1" because a negative int carries its own sign.
				if(type == 4)
				{
					if(item.attackBonus > 0)
						buf.append("+");
					if(item.attackBonus != 0)
						buf.append(item.attackBonus);
					valX = w / 2 - 2;
				}
				MainCanvas.drawText(g, buf.toString(), valX, 33, 0, Graphics.RIGHT);
				owner.defenseImage.draw(g, 9, 43);
				buf = new StringBuffer().append(Unit.defensePower[selectedIndex]);
				if(type == 4)
				{
					if(item.defenseBonus > 0)
						buf.append("+");
					if(item.defenseBonus != 0)
						buf.append(item.defenseBonus);
				}
				MainCanvas.drawText(g, buf.toString(), valX, 43, 0, Graphics.RIGHT);
				owner.moveImage.draw(g, 9, 53);
				buf = new StringBuffer().append(Unit.moveRange[selectedIndex]);
				if(type == 4)
				{
					if(item.moveBonus > 0)
						buf.append("+");
					if(item.moveBonus != 0)
						buf.append(item.moveBonus);
				}
				MainCanvas.drawText(g, buf.toString(), valX, 53, 0, Graphics.RIGHT);
				int lineY = headerHeight;
				int centerX = w / 2;
				g.setColor(0xff9e8e75);
				g.drawLine(0, lineY, w - 1, lineY);
				// The description rows lie between headerHeight and headerHeight + dividerY, and
				// the arrows sit on those two lines.
				g.drawLine(0, lineY + dividerY, w - 1, lineY + dividerY);
				g.setColor(0);
				lineY += gap;
				for(int i = scrollTop; i < scrollTop + visibleLines && i < lines.length; i++)
				{
					g.drawString(lines[i], centerX, lineY, Graphics.TOP | Graphics.HCENTER);
					lineY += font.getBaselinePosition() + gap;
				}

				if(scrollTop != 0)
				{
					owner.arrowSprite.setFrame(0);
					int ax = (w - owner.arrowSprite.getWidth()) / 2;
					int ay = headerHeight - owner.arrowSprite.getHeight() / 2;
					owner.arrowSprite.draw(g, ax, ay - blinkOffset);
				}
				if(scrollTop + visibleLines < lines.length)
				{
					owner.arrowSprite.setFrame(1);
					int ax = (w - owner.arrowSprite.getWidth()) / 2;
					int ay = headerHeight + dividerY - owner.arrowSprite.getHeight() / 2;
					owner.arrowSprite.draw(g, ax, ay + blinkOffset);
				}
				break;
			}

			case 6:
			{
				g.setFont(font);
				int textX = 4;
				int textY = gap;
				// With flags 4 the portrait sits at the left, so the text starts right of it.
				if(flags == 4)
					textX += owner.portraitSprite.getWidth();
				else
					textX += 4;
				g.setColor(0);
				for(int i = scrollTop; i < scrollTop + visibleLines && i < lines.length; i++)
				{
					g.drawString(lines[i], textX, textY, Graphics.TOP | Graphics.LEFT);
					textY += lineHeight;
				}

				if(iconType != -1)
				{
					owner.portraitSprite.setFrame(iconType);
					// The portrait is drawn 11 px above the content area and overlaps the top
					// border.
					if(flags == 4)
						owner.portraitSprite.draw(g, 0, -11);
					else
					if(flags == 8)
						owner.portraitSprite.draw(g, width - 6 - owner.portraitSprite.getWidth(), -11);
				}
				owner.arrowSprite.setFrame(1);
				owner.arrowSprite.draw(g, textX + textOffset - owner.arrowSprite.getWidth(), height - 6 - owner.arrowSprite.getHeight() + blinkOffset);
				break;
			}

			case 2:
			{
				int i = 0;
				int cellX = gap;
				int cellY = gapY;
				// Cells are filled row by row, and both loops stop after the last item, so a short
				// final row is left partly empty.
				for(int row = 0; row < rows; row++)
				{
					for(int col = 0; col < columns; col++)
					{
						Sprite unit = owner.unitSprites[owner.currentPlayer][itemIds[i]];
						unit.draw(g, cellX, cellY);
						// shade units the player cannot afford
						if(owner.gold[owner.currentPlayer] < Unit.cost[itemIds[i]])
							PlayStage.canvas.drawSheet(g, cellX, cellY, unit.getWidth(), unit.getHeight(), -1328628059);
						if(i == selectedIndex)
							owner.pointerImage.draw(g, cellX - owner.pointerImage.width + blinkOffset, cellY);
						if(++i >= itemIds.length)
							break;
						cellX += gap + 24;
					}

					if(i >= itemIds.length)
						break;
					cellX = gap;
					cellY += gapY + 24;
				}

				break;
			}

			case 5:
			{
				int curTerrain = owner.terrainAt(owner.cursorCol, owner.cursorRow);
				int curOverlay = 0;
				// Tile indices at or above tileTypeCount are drawn as they are; lower ones go
				// through terrainCardTile for the card image.
				if(owner.tileMap[owner.cursorCol][owner.cursorRow] >= owner.tileTypeCount)
					curOverlay = owner.tileMap[owner.cursorCol][owner.cursorRow];
				else
					curOverlay = PlayStage.terrainCardTile[curTerrain];
				owner.tileSprites[curOverlay].draw(g, 6, 2);
				g.setColor(0);
				g.drawRect(6, 2, 23, 23);
				owner.defenseImage.draw(g, 14, 28);
				MainCanvas.drawTextLine(g, String.valueOf(PlayStage.terrainDefense[curTerrain]), 14, 37, 0);
				if(item != null)
				{
					owner.getUnitSprite(item.owner, item.unitType).draw(g, 35, 2);
					int py = 31;
					owner.statusSprite.setFrame(2);
					for(int j = 0; j < item.level; j++)
					{
						owner.statusSprite.draw(g, py, 22);
						// Level icons advance by half the icon width rounded up, so they overlap.
						// Example: width 7 advances 4 px.
						py += owner.statusSprite.getWidth() - (owner.statusSprite.getWidth() >> 1);
					}

					py = 22 + (owner.statusSprite.getHeight() - 5);
					int px = 31;
					if((item.statusFlags & 1) != 0)
					{
						owner.statusSprite.setFrame(0);
						owner.statusSprite.draw(g, 31, py);
						px += owner.statusSprite.getWidth();
					}
					if((item.statusFlags & 2) != 0)
					{
						owner.statusSprite.setFrame(1);
						owner.statusSprite.draw(g, px, py);
					}
				}
				break;
			}

			case 0:
			{
				if(state == 2)
				{
					int textX = padding + gap * 3;
					int textY = gap;
					g.setColor(0xff000000);
					// Rows are drawn from scrollTop for visibleLines rows, and the pointer is
					// placed on the selected row relative to scrollTop.
					for(int i = scrollTop; i < scrollTop + visibleLines; i++)
					{
						g.drawString(lines[i], textX, textY, Graphics.TOP | Graphics.LEFT);
						textY += lineHeight;
					}

					owner.pointerImage.draw(g, gap + blinkOffset, (selectedIndex - scrollTop) * lineHeight + gap);
				}
				break;
			}

			case 9:
			{
				g.setClip(0, 0, w, height - 12);
				int clipTop = 0;
				int textY = gap;
				if(titleLines != null)
				{
					g.setColor(0);
					for(int i = 0; i < titleLines.length; i++)
					{
						g.drawString(titleLines[i], w / 2, textY, Graphics.TOP | Graphics.HCENTER);
						textY += lineHeight;
					}

					g.setColor(0x9e8e75);
					g.drawLine(0, textY, w - 1, textY);
					clipTop = textY;
					textY += gap;
				}
				g.setColor(0);
				int startLine = scrollTop;
				int endLine = scrollTop + visibleLines;
				// while scrolling, one extra line is drawn at the edge being revealed
				if(scrollVelocity > 0)
				{
					startLine--;
					textY -= lineHeight;
				} else
				if(scrollVelocity < 0)
					endLine++;
				// Example: after a scroll down with lineHeight 16, scrollTop goes from 3 to 4 and
				// the velocity is 16. Row 3 is then drawn at textY - 16 + 16, where it stood
				// before, so the text does not jump and then glides up as the velocity decays.
				textY += scrollVelocity;
				g.setClip(0, clipTop, w, h - clipTop);
				for(int i = startLine; i < endLine; i++)
				{
					g.drawString(lines[i], w / 2, textY, Graphics.TOP | Graphics.HCENTER);
					textY += lineHeight;
				}

				// The clip is widened to cover the border area so the scroll arrows can overlap
				// the frame edges.
				g.setClip(-6, -6, width, height);
				if(scrollTop > 0)
				{
					owner.arrowSprite.setFrame(0);
					int ax = (w - owner.arrowSprite.getWidth()) / 2;
					owner.arrowSprite.draw(g, ax, clipTop + blinkOffset - owner.arrowSprite.getHeight());
				}
				if(scrollTop + visibleLines < lines.length)
				{
					owner.arrowSprite.setFrame(1);
					int ax = (w - owner.arrowSprite.getWidth()) / 2;
					int ay = height - 12;
					owner.arrowSprite.draw(g, ax, ay - blinkOffset);
				}
				break;
			}

			case 7:
			{
				int tw = owner.minimapTiles[0].width;
				int th = owner.minimapTiles[0].height;
				int y1 = 0;
				for(int r = 0; r < owner.mapRows; r++)
				{
					int x1 = 0;
					for(int c = 0; c < owner.mapCols; c++)
					{
						int st = owner.terrainAt(c, r);
						int buildingOwner;
						if((buildingOwner = owner.ownerAt(c, r)) >= 0)
							st = 2 * (buildingOwner + 1) + 7 + st - 7;
						owner.minimapTiles[st].draw(g, x1, y1);
						x1 += tw;
					}

					y1 += th;
				}

				// units blink on the minimap
				if(blinkOffset == 0)
				{
					int count = owner.units.size();
					for(int i1 = 0; i1 < count; i1++)
					{
						Unit u = (Unit)owner.units.elementAt(i1);
						owner.unitIcons[u.owner][u.unitType].draw(g, u.tileX * tw, u.tileY * th);
					}

				}
				break;
			}
			}
		// The translation and full-screen clip are undone before the hint buttons are drawn in
		// screen coordinates.
		g.translate(-x, -y);
		g.setClip(0, 0, MainCanvas.screenWidthScaled, MainCanvas.screenHeightScaled);
		// The close hint goes bottom-left and the back hint bottom-right, only while the popup is
		// open.
		if(state == 2)
		{
			if(closable)
			{
				owner.buttonsSprite.setFrame(0);
				owner.buttonsSprite.draw(g, 0, MainCanvas.screenHeightScaled - owner.buttonsSprite.getHeight());
			}
			if(showBackHint)
			{
				owner.buttonsSprite.setFrame(1);
				owner.buttonsSprite.draw(g, MainCanvas.screenWidthScaled - owner.buttonsSprite.getWidth(), MainCanvas.screenHeightScaled - owner.buttonsSprite.getHeight());
			}
		}
	}

	// flags bits 1, 2, 4, 8 suppress the top, bottom, left and right border
	public final void paintFrame(Graphics g, int x, int y, int w, int h, int flags)
	{
		// Fills the interior in 6 px from each drawn border, then tiles the edges with frames 4 to
		// 7 and draws corners with frames 0 to 3, with the corners placed as 24 px squares.
		Sprite borderSprite = owner.menuSprite;
		g.setClip(x, y, w, h);
		g.setColor(0xcebea5);
		int fillWidth = w;
		int fillHeight = h;
		int fillX = x;
		int fillY = y;
		int midWidth = w;
		if((flags & 4) == 0)
		{
			midWidth -= borderSprite.getWidth();
			fillWidth -= 6;
			fillX += 6;
		}
		if((flags & 8) == 0)
		{
			midWidth -= borderSprite.getWidth();
			fillWidth -= 6;
		}
		int midHeight = h;
		if((flags & 1) == 0)
		{
			midHeight -= borderSprite.getHeight();
			fillHeight -= 6;
			fillY += 6;
		}
		if((flags & 2) == 0)
		{
			midHeight -= borderSprite.getHeight();
			fillHeight -= 6;
		}
		g.fillRect(fillX, fillY, fillWidth, fillHeight);
		// Edge tiles are rounded up and the last one is cut off by the clip. Example: midWidth 50
		// with 24 px tiles gives 2 rem 2, so 3 tiles.
		int tileCols = midWidth / borderSprite.getWidth();
		int tileRows = midHeight / borderSprite.getHeight();
		if(midWidth % borderSprite.getWidth() > 0)
			tileCols++;
		if(midHeight % borderSprite.getHeight() > 0)
			tileRows++;
		int topMidX = x + borderSprite.getWidth();
		int bottomMidY = y + h - borderSprite.getHeight();
		for(int i = 0; i < tileCols; i++)
		{
			if((flags & 1) == 0)
			{
				borderSprite.setFrame(4);
				borderSprite.draw(g, topMidX, y);
			}
			if((flags & 2) == 0)
			{
				borderSprite.setFrame(5);
				borderSprite.draw(g, topMidX, bottomMidY);
			}
			topMidX += borderSprite.getWidth();
		}

		int rightX = x + w - borderSprite.getWidth();
		int sideY = y + borderSprite.getHeight();
		for(int i = 0; i < tileRows; i++)
		{
			if((flags & 4) == 0)
			{
				borderSprite.setFrame(6);
				borderSprite.draw(g, x, sideY);
			}
			if((flags & 8) == 0)
			{
				borderSprite.setFrame(7);
				borderSprite.draw(g, rightX, sideY);
			}
			sideY += borderSprite.getHeight();
		}

		// Where one edge of a corner is suppressed, the corner is drawn with the other edge's
		// straight tile, so the frame stays continuous up to the open side.
		if((flags & 1) == 0)
		{
			if((flags & 4) == 0)
			{
				borderSprite.setFrame(0);
				borderSprite.draw(g, x, y);
			} else
			{
				borderSprite.setFrame(4);
				borderSprite.draw(g, x, y);
			}
			if((flags & 8) == 0)
			{
				borderSprite.setFrame(1);
				borderSprite.draw(g, x + w - 24, y);
			} else
			{
				borderSprite.setFrame(4);
				borderSprite.draw(g, x + w - 24, y);
			}
		} else
		{
			if((flags & 4) == 0)
			{
				borderSprite.setFrame(6);
				borderSprite.draw(g, x, y);
			}
			if((flags & 8) == 0)
			{
				borderSprite.setFrame(7);
				borderSprite.draw(g, x + w - 24, y);
			}
		}
		int bottomY = y + h - 24;
		if((flags & 2) == 0)
		{
			if((flags & 4) == 0)
			{
				borderSprite.setFrame(2);
				borderSprite.draw(g, x, bottomY);
			} else
			{
				borderSprite.setFrame(5);
				borderSprite.draw(g, x, bottomY);
			}
			if((flags & 8) == 0)
			{
				borderSprite.setFrame(3);
				borderSprite.draw(g, x + w - 24, bottomY);
			} else
			{
				borderSprite.setFrame(5);
				borderSprite.draw(g, x + w - 24, bottomY);
			}
		} else
		{
			if((flags & 4) == 0)
			{
				borderSprite.setFrame(6);
				borderSprite.draw(g, x, bottomY);
			}
			if((flags & 8) == 0)
			{
				borderSprite.setFrame(7);
				borderSprite.draw(g, x + w - 24, bottomY);
			}
		}
	}

	/**
	 * Type code chosen at construction; it selects layout, input and drawing in every method.
	 */
	public byte type;
	public int flags;
	public byte itemIds[];
	public int columns;
	public int rows;
	public int gapY;
	public int innerWidth;
	/**
	 * Height of the description area below the header in types 1 and 4.
	 */
	public int dividerY;
	public int selectedIndex;
	public byte iconIndex;
	public byte direction;
	/**
	 * Index of the first visible row.
	 */
	public short scrollTop;
	public int lineCount;
	/**
	 * Per-tick velocity change in 10-bit fixed point, set in activate and reused by the slide out.
	 */
	public int stepX;
	public int stepY;
	public long lastBlinkTime;
	public Unit item;
	/**
	 * Popup reopened when this one is closed with the back key or by timeout.
	 */
	public Popup parent;
	public Popup subPopup;
	/**
	 * Countdown lowered by 50 per tick; -1 means no countdown.
	 */
	public int timeout;
	public String titleLines[];
	public short blinkInterval;
	public int frames;
	public int velocityX;
	public int velocityY;
	/**
	 * Position in 10-bit fixed point during the slide in; offsetX and offsetY are its whole
	 * pixels.
	 */
	public int fixedX;
	public int fixedY;
	public boolean active;
	public Font font;
	public boolean showBackHint;
	public boolean closable;
	public boolean animated;
	public boolean countsAsOpen;
	public boolean countsAsModal;
	public int width;
	public int posX;
	/**
	 * Current drawn position; posX and posY are the resting target.
	 */
	public int offsetX;
	public int offsetY;
	public int textOffset;
	public byte iconType;
	public int headerHeight;
	public int blinkOffset;
	public int scrollVelocity;
}
