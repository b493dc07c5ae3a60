/*
 * Runs the title sequence, the tiled map view and the battle scenes of a play stage on top of
 * PlayStage. update advances a phase counter and paintTitle draws from the same phase and
 * phaseTicks. A logo fades in and out, and is shown again with a second image while
 * MainCanvas.running is set. Then the splash layers scroll, the title fades in, and a key press
 * opens a popup. loadLevel builds the grass edge mask and the smoke effects that drawMap and tick
 * use, and it needs smokeSprite from loadAssets first. startBattle parks the map's sprite list in
 * mapSprites, and updateBattle puts it back when the fight ends.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LargePlayStage extends PlayStage {
    // =====================================================================
    // Constants
    // =====================================================================
    // Per tile type: whether the tile gets an edge-mask entry in loadLevel
    public static final boolean[] grassGround = {false, true, true, true, true, false, false, true, true};

    // =====================================================================
    // Instance fields
    // =====================================================================
    public SpriteImage splashBg;
    /**
     * Scroll offsets of the two splash layers. bgScroll rises from -15 to 0 in phase 2, which
     * takes 15 steps. fgScroll drops by 2 per step, 30 pixels in all, so the foreground ends with
     * its bottom edge on the scaled screen bottom.
     */
    public SpriteImage splashFg;
    public int bgScroll = -15;
    public int fgScroll;
    public int scrollSteps = 0;
    /**
     * Holds the map's activeSprites list while a battle owns activeSprites; it is null outside
     * battles.
     */
    public Vector mapSprites;
    /**
     * Indexed [team][icon]; each entry is a 10x10 frame cut from row 0 of that team's copy of the
     * icon sheet.
     */
    public Sprite[][] unitIcons;
    public Sprite[][] squadSprites;
    public SpriteImage[] backdrops;
    public SpriteImage[][] fieldTiles;
    /**
     * Parallel to tilePositions after loadLevel. Only cells of terrain 7 get a smoke sprite. The
     * empty initial array lets tick's loop run safely before any level is loaded.
     */
    public Sprite[] tileEffects = new Sprite[0];
    public Sprite smokeSprite;
    /**
     * Indexed [col][row]: either -1, or a tileSprites index from 3 to 18 picking the grass edge
     * drawn under a tile.
     */
    public byte[][] edgeMask;

    public LargePlayStage(byte type) throws Exception {
        super(type);

        try {
            this.splashBg = new SpriteImage("splashbg");
            this.splashFg = new SpriteImage("splashfg");
            // Starts the foreground 30 pixels low, which phase 2 takes back.
            this.fgScroll = MainCanvas.screenHeightScaled - this.splashFg.height + 30;
        } catch (Exception ex) {
            System.out.println("LargePlayStage::" + ex.toString());
        }
    }

    public final void loadAssets() throws Exception {
        // The splash images are only needed for the title, so they are released before the game
        // assets load.
        this.splashBg = null;
        this.splashFg = null;
        // Call parent's loadAssets
        super.loadAssets();
        // A non-null smokeSprite means this stage's own assets were loaded earlier, so a second
        // call only reruns the parent's loading.
        if (this.smokeSprite != null) {
            return;
        }
        // Load unit icons for LargePlayStage (10px icons)
        this.squadSprites = new Sprite[2][11];
        this.backdrops = new SpriteImage[Squad.terrainNames.length];
        this.fieldTiles = new SpriteImage[Squad.terrainNames.length][];
        this.unitIcons = new Sprite[2][11];
        byte[] iconData = MainCanvas.getResource("unit_icons_s.png");

        for (int team = 0; team < 2; ++team) {
            // Each team decodes its own copy of the sheet. Team 0 keeps the palette, and team 1
            // gets loadVariant mode 1 (red and blue swapped). The sheet must be at least 110
            // pixels wide for the 11 frames.
            byte[] copy = new byte[iconData.length];
            System.arraycopy(iconData, 0, copy, 0, iconData.length);
            SpriteImage sheet = SpriteImage.loadVariant(copy, team);

            for (int index = 0; index < 11; ++index) {
                this.unitIcons[team][index] = new Sprite(new SpriteImage(sheet, index, 0, 10, 10), 10, 10);
            }
        }

        this.smokeSprite = new Sprite("b_smoke");
        this.defensePanel = new SpriteImage("defencepanel");
        this.soulSprite = new Sprite("soul");
    }

    public final void update() {
        switch (this.phase) {
            // The logo fades in over 15 ticks, then stays until elapsed reaches 1500.
            case 0 -> {
                if (this.phaseTicks < 15) {
                    ++this.phaseTicks;
                }

                if (this.elapsed >= 1500L) {
                    this.phase = 1;
                    this.phaseTicks = 0;
                }
            }
            case 1 -> {
                // After the 15-tick fade-out, the first pass clears MainCanvas.running and
                // restarts phase 0 with ms_logo, so the next fade-out moves on to phase 2 and
                // marks the stage ready.
                if (this.phaseTicks >= 15) {
                    this.logo = null;
                    System.gc();
                    this.phaseTicks = 0;
                    if (MainCanvas.running) {
                        MainCanvas.running = false;
                        this.phase = 0;
                        this.elapsed = 0L;

                        try {
                            this.logo = new SpriteImage("ms_logo");
                        } catch (Exception ignored) {}

                        return;
                    }

                    ++this.phase;
                    this.ready = true;
                    return;
                }

                ++this.phaseTicks;
            }
            case 2 -> {
                // Each tick moves the background down 1 and the foreground up 2 until bgScroll
                // reaches 0.
                if (this.bgScroll < 0) {
                    ++this.bgScroll;
                    this.fgScroll -= 2;
                    ++this.scrollSteps;
                } else {
                    this.phaseTicks = 0;
                    ++this.phase;
                }
            }
            case 3 -> {
                // The title fades in over 15 ticks. After that blinkOn flips every tick and drives
                // the prompt blink.
                if (this.phaseTicks < 15) {
                    ++this.phaseTicks;
                    return;
                }

                this.blinkOn = !this.blinkOn;
                // Clearing keysDown keeps the same press from opening a second popup on the next
                // tick. No popup opens while modalCount is non-zero.
                if (canvas.keysDown != 0 && this.ready && this.modalCount == 0) {
                    Popup popup;
                    (popup = new Popup(this, (byte) 0, 0)).setLines(this.popupLines);
                    popup.moveTo((byte) 1, MainCanvas.halfScreenWidth, 67, null, 16);
                    canvas.keysDown = 0;
                }
            }
        }
    }

    public final void paintTitle(Graphics graphics) {
        if (this.phase == 0) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
            // Draws the logo centred, faded by phaseTicks out of 15, over a white screen.
            PlayStage.drawFade(graphics, 0, this.phaseTicks, 15, 0, this.logo, (canvas.screenWidth - this.logo.width) / 2, (canvas.screenHeight - this.logo.height) / 2, 0, 0);
        } else if (this.phase == 1) {
            // Fades the logo's centred rectangle toward white as phaseTicks counts to 15.
            PlayStage.drawFade(graphics, 0xFFFFFF, this.phaseTicks, 15, 0, null, (canvas.screenWidth - this.logo.width) / 2, (canvas.screenHeight - this.logo.height) / 2, this.logo.width, this.logo.height);
        } else {
            graphics.setColor(0xDEDEDE);
            graphics.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
            // The background is drawn first so the foreground layer covers it.
            this.splashBg.draw(graphics, 0, this.bgScroll);
            this.splashFg.draw(graphics, 0, this.fgScroll);
            if (this.phase == 3) {
                if (this.phaseTicks >= 15) {
                    this.titleImage.draw(graphics, (canvas.screenWidth - this.titleImage.width) / 2, 8);
                    graphics.setColor(0xFFFFFF);
                    if (this.blinkOn && this.modalCount == 0) {
                        graphics.setFont(MainCanvas.smallFont);
                        // The prompt is centred and sits one font height plus 10 pixels above the
                        // bottom.
                        graphics.drawString(MainCanvas.getString(26), MainCanvas.halfScreenWidth, MainCanvas.screenHeightScaled - MainCanvas.smallFont.getHeight() - 10, Graphics.TOP | Graphics.HCENTER);
                    }
                } else {
                    PlayStage.drawFade(graphics, 0xFFFFFF, this.phaseTicks, 15, 0, this.titleImage, (canvas.screenWidth - this.titleImage.width) / 2, 8, 0, 0);
                    // Puts the clip back to the whole scaled screen after drawFade.
                    graphics.setClip(0, 0, MainCanvas.screenWidthScaled, MainCanvas.screenHeightScaled);
                }
            }

        }
    }

    /**
     * Builds edgeMask, indexed [col][row]: a cell on grass holds 3 plus 1, 2, 4 or 8 for a
     * neighbour not on grass to the left, right, below (row + 1) or above (row - 1). Neighbours
     * beyond the map border add nothing.
     */
    public final void loadLevel(int level) throws Exception {
        super.loadLevel(level);
        this.edgeMask = new byte[super.mapCols][super.mapRows];

        int i;
        int j;
        for (i = 0; i < super.mapCols; ++i) {
            for (j = 0; j < super.mapRows; ++j) {
                if (this.isGrassGround(i, j)) {
                    // Example: a grass cell with non-grass cells to its left and above gets 3 + 1
                    // + 8 = 12, and drawMap draws tileSprites[12] under it.
                    this.edgeMask[i][j] = 3;
                    if (i > 0 && !this.isGrassGround(i - 1, j)) {
                        ++this.edgeMask[i][j];
                    }

                    if (i < super.mapCols - 1 && !this.isGrassGround(i + 1, j)) {
                        this.edgeMask[i][j] += 2;
                    }

                    if (j < super.mapRows - 1 && !this.isGrassGround(i, j + 1)) {
                        this.edgeMask[i][j] += 4;
                    }

                    if (j > 0 && !this.isGrassGround(i, j - 1)) {
                        this.edgeMask[i][j] += 8;
                    }
                } else {
                    // -1 marks a cell not on grass, so drawMap's "> 0" test draws no edge sprite.
                    this.edgeMask[i][j] = -1;
                }
            }
        }

        this.tileEffects = new Sprite[super.tilePositions.length];

        for (i = 0; i < super.tilePositions.length; ++i) {
            // Only terrain 7 cells get smoke. It starts inactive, and tick switches it on.
            if (this.terrainAt(super.tilePositions[i][0], super.tilePositions[i][1]) == 7) {
                this.tileEffects[i] = Sprite.createSprite(this.smokeSprite, 0, -1, 1, 250, (byte) 0);
                this.tileEffects[i].active = false;
            }
        }
    }

    /**
     * The result is false for tile types 0, 5 and 6.
     */
    public final boolean isGrassGround(int x, int y) {
        // terrainAt must return 0 to 8 to index the grassGround table.
        return LargePlayStage.grassGround[this.terrainAt(x, y)];
    }

    public final void tick() throws Exception {
        // Smoke only starts during turn phase 0, before the parent's tick runs.
        if (super.turnPhase == 0) {
            for (int i = 0; i < this.tileEffects.length; ++i) {
                // Only cells with an owner (ownerAt other than -1) smoke.
                if (this.tileEffects[i] != null && this.ownerAt(super.tilePositions[i][0], super.tilePositions[i][1]) != -1) {
                    // nextInt may be negative, but % 8 is zero for about one value in eight either
                    // way, so an idle smoke starts with roughly one chance in eight per tick.
                    if (!this.tileEffects[i].active && MainCanvas.random.nextInt() % 8 == 0) {
                        this.tileEffects[i].active = true;
                        this.tileEffects[i].repeatCount = 1;
                        // Puts the smoke flush with the right edge of the 24-pixel cell, 2 pixels
                        // above its top. For example, cell (3, 5) with a 10-pixel sprite gives
                        // (86, 118).
                        this.tileEffects[i].setPosition((super.tilePositions[i][0] + 1) * 24 - this.smokeSprite.getWidth(), super.tilePositions[i][1] * 24 - 2);
                        super.activeSprites.addElement(this.tileEffects[i]);
                    }
                }
            }
        }

        super.tick();
    }

    public final void drawMap(Graphics graphics) {
        short firstCol;
        // mapScrollX is negative when the map is scrolled left. For example, -50 gives first
        // column 2. With a 176-pixel screen the last column is 2 + 7 + 1 = 10 before it is clamped
        // to the map.
        if ((firstCol = (short) (-super.mapScrollX / 24)) < 0) {
            firstCol = 0;
        }

        short firstRow;
        if ((firstRow = (short) (-super.mapScrollY / 24)) < 0) {
            firstRow = 0;
        }

        short lastCol = (short) (firstCol + MainCanvas.screenWidthScaled / 24);
        short lastRow = (short) (firstRow + MainCanvas.screenHeightScaled / 24);
        if (MainCanvas.screenWidthScaled % 24 != 0) {
            ++lastCol;
        }

        if (MainCanvas.screenHeightScaled % 24 != 0) {
            ++lastRow;
        }

        if (lastCol >= super.mapCols) {
            lastCol = (short) (super.mapCols - 1);
        }

        if (lastRow >= super.mapRows) {
            lastRow = (short) (super.mapRows - 1);
        }

        int startX;
        if (super.mapScrollX < 0) {
            // The remainder keeps the first column's partial offset. -50 % 24 is -2, which matches
            // 2 * 24 - 50, so column 2 starts 2 pixels off screen.
            startX = super.mapScrollX % 24;
        } else {
            startX = super.mapScrollX;
        }

        int y;
        if (super.mapScrollY < 0) {
            y = super.mapScrollY % 24;
        } else {
            y = super.mapScrollY;
        }

        if (super.targeting) {
            // While targeting, only the red byte of the range colour is kept.
            graphics.setColor(super.rangeColor & 0xFF0000);
        } else {
            graphics.setColor(super.rangeColor);
        }

        for (short row = firstRow; row <= lastRow; ++row) {
            int x = startX;

            for (short col = firstCol; col <= lastCol; ++col) {
                byte edge;
                // The edge sprite goes down before the tile so the tile covers it. Cells marked -1
                // are skipped.
                if ((edge = this.edgeMask[col][row]) > 0) {
                    super.tileSprites[edge].draw(graphics, x, y);
                }

                byte tile = super.tileMap[col][row];
                // Kind 1 tiles draw nothing of their own. Kind 8 tiles also draw the next sprite
                // one cell higher, for tall tiles.
                if (super.tileKinds[tile] != 1) {
                    super.tileSprites[tile].draw(graphics, x, y);
                    if (super.tileKinds[tile] == 8) {
                        super.tileSprites[tile + 1].draw(graphics, x, y - 24);
                    }
                }

                // Marked cells get 4-pixel bars on each side that faces an unmarked cell, which
                // outlines the marked range. The map border gets no bar.
                if (super.showRange && super.rangeMap[col][row] > 0) {
                    if (col > 0 && super.rangeMap[col - 1][row] <= 0) {
                        graphics.fillRect(x, y, 4, 24);
                    }

                    if (col < super.mapCols - 1 && super.rangeMap[col + 1][row] <= 0) {
                        graphics.fillRect(x + 24 - 4, y, 4, 24);
                    }

                    if (row > 0 && super.rangeMap[col][row - 1] <= 0) {
                        graphics.fillRect(x, y, 24, 4);
                    }

                    if (row < super.mapRows - 1 && super.rangeMap[col][row + 1] <= 0) {
                        graphics.fillRect(x, y + 24 - 4, 24, 4);
                    }
                }

                x += 24;
            }

            y += 24;
        }

    }

    public final void startBattle(Unit attacker, Unit defender) throws Exception {
        // The battle gets an empty sprite list; updateBattle restores the map list from
        // mapSprites.
        this.mapSprites = super.activeSprites;
        super.activeSprites = new Vector<>();
        super.introActive = true;
        super.phaseTicks = 0;
        super.battleOver = false;
        super.attacker = attacker;
        super.defender = defender;
        super.attackerSquad = new Squad(this, attacker, true);
        super.defenderSquad = new Squad(this, defender, false);
        super.attackerSquad.opponent = super.defenderSquad;
        super.defenderSquad.opponent = super.attackerSquad;
        // Both strikes happen here, before any animation, so the squads only play out results that
        // are already decided.
        attacker.attack(defender);
        // The defender strikes back only if it can reach the attacker's tile; counterAttack records
        // whether its squad gets a turn.
        if (defender.canAttackAt(attacker, attacker.tileX, attacker.tileY)) {
            defender.attack(attacker);
            super.counterAttack = true;
        } else {
            super.counterAttack = false;
        }

        // Squad counts are set after the attacks, from the units' values as they stand then.
        super.attackerSquad.reserveCount = (byte) attacker.strength;
        super.attackerSquad.survivorCount = (byte) attacker.getDisplayCount();
        super.defenderSquad.reserveCount = (byte) defender.strength;
        super.defenderSquad.survivorCount = (byte) defender.getDisplayCount();
        // nextState 2 hands control to the battle screen; updateBattle sets it back to 1.
        super.nextState = 2;
    }

    public final void updateBattle() throws Exception {
        if (super.introActive) {
            // The intro runs for 15 ticks with a repaint on each one.
            ++super.phaseTicks;
            canvas.requestRepaint();
            if (super.phaseTicks >= 15) {
                super.introActive = false;
            }

        } else {
            if (super.cooldownActive && super.elapsed - super.cooldownStart >= super.cooldownDuration) {
                super.cooldownActive = false;
            }

            Sprite sprite;
            // Walks backwards so removing a finished sprite does not skip the next one.
            for (int i = super.activeSprites.size() - 1; i >= 0; --i) {
                (sprite = (Sprite) super.activeSprites.elementAt(i)).update();
                if (!sprite.active) {
                    super.activeSprites.removeElement(sprite);
                }
            }

            super.attackerSquad.update();
            super.defenderSquad.update();
            if (super.battleOver) {
                // The end of the fight is held for 500 before the map sprites come back and
                // endBattle runs. clearKeys drops any key pressed during the fight.
                if (super.elapsed - super.battleEndTime >= 500L) {
                    super.defenderSquad = null;
                    super.attackerSquad = null;
                    super.activeSprites = this.mapSprites;
                    this.mapSprites = null;
                    this.endBattle();
                    super.nextState = 1;
                    canvas.clearKeys();
                    return;
                }
            } else if (super.attackerSquad.finished) {
                // The defender's squad plays only if it may counter-attack and has reserves left.
                // begin is called once, guarded by started.
                if (super.counterAttack && super.defenderSquad.reserveCount > 0) {
                    if (!super.defenderSquad.started) {
                        super.defenderSquad.begin();
                    }

                    if (super.defenderSquad.finished) {
                        super.battleOver = true;
                        super.battleEndTime = super.elapsed;
                    }
                } else {
                    super.battleOver = true;
                    super.battleEndTime = super.elapsed;
                }
            }

            canvas.requestRepaint();
        }
    }
}
