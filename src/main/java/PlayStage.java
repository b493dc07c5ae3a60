import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game itself: its states (title, map, battle), the level and its units, the player's keys on
 * the map, the turns of both sides and the computer's play. LargePlayStage adds the title
 * sequence, the 24-pixel map drawing and the battle screen.
 */
public abstract class PlayStage {
    // Game states; nextState names the one the next tick runs.
    public static final byte STATE_TITLE = 0, STATE_MAP = 1, STATE_BATTLE = 2;
    // What the player is doing on the map.
    public static final byte MODE_FREE = 0, MODE_SELECTED = 1, MODE_WALKING = 2, MODE_ACTIONS = 3, MODE_TARGET = 4,
            MODE_ARRIVED = 5;
    // Menu actions; each is also the index of its menu line in lang.dat.
    public static final byte ACT_NEW = 0, ACT_CONTINUE = 1, ACT_EXIT = 2, ACT_ATTACK = 3, ACT_OCCUPY = 4,
            ACT_RAISE = 5, ACT_END = 6, ACT_END_TURN = 7, ACT_TITLE = 8;
    // Ability bits read here (units.txt); Unit tests the others.
    public static final short ABILITY_POISON = 8, ABILITY_RAISE = 16;
    public static final int TICK_MS = 65;
    public static final String SAVE_NAME = "progress";

    // =====================================================================
    // Static tables
    // =====================================================================
    public static MainCanvas canvas;
    // Per terrain 0..8 (road, grass, woods, hill, mountain, water, bridge, town, castle), from
    // terrain.bin: move cost, the defence shown, the tile shown on the card, gold per turn.
    public static byte[] terrainCost;
    public static byte[] terrainDefense;
    public static byte[] terrainCardTile;
    public static int[] income = new int[9];

    // =====================================================================
    // State, clocks and popups
    // =====================================================================
    public byte state;
    public int nextState;
    // elapsed runs every tick; frameTime, the animation clock, stands still while a wait asked
    // for by waitFor runs.
    public long elapsed;
    public long frameTime;
    public boolean cooldownActive;
    public long cooldownStart;
    public int cooldownDuration;

    public Vector popups = new Vector();
    public int modalCount;
    public int lockCount;
    public int openedCount;
    public boolean needsRedraw;
    public Popup endTurnButton;
    public Popup terrainCard;
    public Popup activePopup;
    public Popup messagePopup;
    // The action behind each line of the open menu.
    public byte[] menuActions = {ACT_NEW, ACT_CONTINUE, ACT_EXIT};

    public SpriteImage pointerImage;
    public SpriteImage goldImage;
    public SpriteImage attackImage;
    public SpriteImage defenseImage;
    public SpriteImage moveImage;
    public Sprite menuSprite;
    public Sprite arrowSprite;
    public Sprite buttonsSprite;
    public Sprite statusSprite;
    public Sprite portraitSprite;

    // Title
    public int phase;
    public int phaseTicks;
    public SpriteImage logo;
    public SpriteImage titleImage;
    public boolean ready;
    public boolean blinkOn;
    public String[] popupLines;

    // =====================================================================
    // Level
    // =====================================================================
    public int level;
    public int mapCols;
    public int mapRows;
    public byte[][] tileMap;
    // Tile id -> terrain. Tiles 3..18 are grass with its edges, 24 the castle's top.
    public byte[] tileKinds = {0, 5, 6, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 3, 4, 7, 8, 8};
    // Tiles from here on (the buildings) show themselves on the terrain card.
    public int tileTypeCount = 22;
    public SpriteImage[] tileSprites;
    public SpriteImage[] minimapTiles;
    public int[][] tilePositions;
    public byte[] buildingOwners;
    public Vector units = new Vector();
    public Sprite[][] unitSprites;
    public int maxUnitType;
    public Unit lastKilled;
    public Sprite markerSprite;
    public Sprite graveSprite;
    public Sprite cursorSprite;
    public byte[][] terrainMap;
    public byte[][] rangeMap;
    public boolean showRange;
    public int rangeColor = 0xF0F0F0;
    public boolean targeting;
    public byte[] briefPortraits;
    public short[] briefStrings;
    public int briefPage;
    // The side that has lost the level, or -1 while it goes on.
    public int loser = -1;

    // Cursor, camera and sides
    public int cursorCol;
    public int cursorRow;
    public int mapScrollX;
    public int mapScrollY;
    public byte currentPlayer;
    public byte[] playerHuman = {1, 0};
    public int[] gold = new int[2];
    public int[] teamColors = {0x3050C0, 0xC04030};
    // 0 while a side plays on the map; 1 in a battle, on the title, or once the level is decided.
    public int turnPhase;

    // The unit being moved, where it started, and what the computer means it to attack.
    public byte mode;
    public Unit selected;
    public int fromCol;
    public int fromRow;
    public byte targetAction;
    public Unit computerTarget;
    public long computerTime;

    // =====================================================================
    // Battle
    // =====================================================================
    public boolean introActive;
    public boolean battleOver;
    public boolean counterAttack;
    public boolean whiteFlash;
    public long battleEndTime;
    public Unit attacker;
    public Unit defender;
    public Squad attackerSquad;
    public Squad defenderSquad;
    // The effects that play: the map's (town smoke, auras) or, during a battle, its shots.
    public Vector activeSprites = new Vector();
    public Sprite sparkleSprite;
    public Sprite soulSprite;
    public Sprite redSparkSprite;
    public Sprite wizardBolt;
    public Sprite slash;
    public Sprite kingSlash;
    public Sprite spiderSpit;
    public Sprite stoneShot;
    public Sprite fireball;
    public SpriteImage defensePanel;

    public PlayStage(byte type) throws Exception {
        this.state = type;
        this.nextState = type;
        this.logo = new SpriteImage("logo");
        this.titleImage = new SpriteImage("title");
        this.pointerImage = new SpriteImage("pointer");
        this.goldImage = new SpriteImage("gold");
        this.attackImage = new SpriteImage("attack");
        this.defenseImage = new SpriteImage("defence");
        this.moveImage = new SpriteImage("move");
        this.menuSprite = new Sprite("menu");
        this.arrowSprite = new Sprite("arrow");
        this.buttonsSprite = new Sprite("buttons");
        this.statusSprite = new Sprite("status");
        this.portraitSprite = new Sprite("portrait");
        this.popupLines = new String[] {MainCanvas.getString(ACT_NEW), MainCanvas.getString(ACT_CONTINUE), MainCanvas.getString(ACT_EXIT)};
    }

    public static void init() throws Exception {
        DataInputStream in = new DataInputStream(MainCanvas.openResource("terrain.bin"));
        terrainCost = new byte[9];
        terrainDefense = new byte[9];
        terrainCardTile = new byte[9];
        in.readFully(terrainCost);
        in.readFully(terrainDefense);
        in.readFully(terrainCardTile);
        for (int i = 0; i < 9; ++i)
            income[i] = in.readUnsignedByte();
        in.close();
    }

    public abstract void update();

    public abstract void paintTitle(Graphics graphics);

    public abstract void drawMap(Graphics graphics);

    public abstract void startBattle(Unit attacker, Unit defender) throws Exception;

    public abstract void updateBattle() throws Exception;

    /**
     * Covers an area step by step, a row in every steps at each step: with an image, its rows
     * appear (a fade in over the background); without one, w x h is filled with colour.
     */
    public static void drawFade(Graphics g, int colour, int step, int steps, int unused, SpriteImage image, int x, int y, int w, int h) {
        if (image != null) {
            w = image.width;
            h = image.height;
        }
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.setColor(colour);
        for (int row = 0; row < h; ++row) {
            if (row % steps >= step)
                continue;
            if (image == null) {
                g.fillRect(x, y + row, w, 1);
            } else {
                g.setClip(clipX, clipY, clipW, clipH);
                g.clipRect(x, y + row, w, 1);
                image.draw(g, x, y);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // =====================================================================
    // Loading
    // =====================================================================
    public void loadAssets() throws Exception {
        if (this.tileSprites != null)
            return;
        Unit.loadUnits(this);
        this.tileSprites = new Sprite("tiles").frames;
        this.minimapTiles = new Sprite("stiles").frames;
        this.unitSprites = new Sprite[2][11];
        byte[] data = MainCanvas.getResource("units.png");
        for (int side = 0; side < 2; ++side) {
            SpriteImage sheet = SpriteImage.loadVariant(data, side);
            // Each type has two 24-pixel idle frames side by side.
            for (int type = 0; type < 11; ++type)
                this.unitSprites[side][type] = new Sprite(new SpriteImage(sheet, type, 0, 48, 24), 24, 24);
        }
        this.cursorSprite = new Sprite("cursor");
        this.markerSprite = new Sprite("marker");
        this.graveSprite = new Sprite("grave");
        this.sparkleSprite = new Sprite("sparkle");
        this.redSparkSprite = new Sprite("redspark");
        this.wizardBolt = new Sprite("bolt");
    }

    /**
     * levelN.bin (see src/main/data/level1.txt): size, tiles by column, gold, who plays each side,
     * the highest type to buy, buildings, units, briefing pages.
     */
    public void loadLevel(int level) throws Exception {
        DataInputStream in = new DataInputStream(MainCanvas.openResource("level" + level + ".bin"));
        this.level = level;
        this.mapCols = in.readByte();
        this.mapRows = in.readByte();
        this.tileMap = new byte[this.mapCols][this.mapRows];
        for (int col = 0; col < this.mapCols; ++col)
            in.readFully(this.tileMap[col]);
        this.gold[0] = in.readShort();
        this.gold[1] = in.readShort();
        this.playerHuman[0] = in.readByte();
        this.playerHuman[1] = in.readByte();
        this.maxUnitType = in.readByte();
        int count = in.readByte();
        this.tilePositions = new int[count][2];
        this.buildingOwners = new byte[count];
        for (int i = 0; i < count; ++i) {
            this.tilePositions[i][0] = in.readByte();
            this.tilePositions[i][1] = in.readByte();
            this.buildingOwners[i] = in.readByte();
        }
        this.units.removeAllElements();
        count = in.readByte();
        for (int i = 0; i < count; ++i) {
            byte type = in.readByte();
            byte owner = in.readByte();
            byte col = in.readByte();
            Unit.create(type, owner, col, in.readByte());
        }
        count = in.readByte();
        this.briefPortraits = new byte[count];
        this.briefStrings = new short[count];
        for (int i = 0; i < count; ++i) {
            this.briefPortraits[i] = in.readByte();
            this.briefStrings[i] = in.readShort();
        }
        in.close();
        this.briefPage = 0;
        this.terrainMap = new byte[this.mapCols][this.mapRows];
        this.rangeMap = new byte[this.mapCols][this.mapRows];
        this.popups.removeAllElements();
        this.activeSprites.removeAllElements();
        this.modalCount = this.lockCount = this.openedCount = 0;
        this.currentPlayer = 0;
        this.loser = -1;
        this.lastKilled = null;
        this.deselect();
        Unit first = (Unit) this.units.elementAt(0);
        this.mapScrollX = this.mapScrollY = 0;
        this.moveCursor(first.tileX - this.cursorCol, first.tileY - this.cursorRow);
        this.endTurnButton = new Popup(this, (byte) 3, 8);
        this.terrainCard = new Popup(this, (byte) 5, 8);
        this.refreshAuras();
    }

    /** Starts a level on the map, with its briefing, and keeps it as the saved progress. */
    public void startLevel(int level) throws Exception {
        this.loadAssets();
        this.loadLevel(level);
        MainCanvas.saveRecord(SAVE_NAME, new byte[] {(byte) level});
        this.state = STATE_MAP;
        this.nextState = STATE_MAP;
        canvas.clearKeys();
        this.refreshPopups();
    }

    /** A new stage opens on the title, its logos already shown. */
    public void returnToTitle() throws Exception {
        LargePlayStage title = new LargePlayStage(STATE_TITLE);
        title.phase = 2;
        title.ready = true;
        canvas.clearKeys();
        canvas.screen = title;
    }

    // =====================================================================
    // The tick
    // =====================================================================
    /** One tick of the game (MainCanvas.run calls it about every 65 ms). */
    public void tick() throws Exception {
        this.elapsed += TICK_MS;
        if (!this.cooldownActive)
            this.frameTime += TICK_MS;
        this.state = (byte) this.nextState;
        // The popup added last is on top and reads the keys first.
        Popup[] open = new Popup[this.popups.size()];
        this.popups.copyInto(open);
        for (int i = open.length - 1; i >= 0; --i)
            open[i].tick();
        if (this.state == STATE_TITLE) {
            this.update();
        } else if (this.state == STATE_MAP) {
            this.updateMap();
        } else {
            this.updateBattle();
        }
        this.turnPhase = this.nextState == STATE_MAP && this.loser == -1 ? 0 : 1;
        // updateBattle asks for its own repaints
        if (this.state != STATE_BATTLE)
            canvas.requestRepaint();
    }

    public void waitFor(int ms) {
        this.cooldownActive = true;
        this.cooldownStart = this.elapsed;
        this.cooldownDuration = ms;
    }

    public void onShow() {
        this.needsRedraw = true;
    }

    public void onKey(int action) {
        // Keys are latched by MainCanvas and read in the tick, by the open popup or the map.
    }

    /** Draws the current state, then the popups over it. */
    public void paintScreen(Graphics graphics) {
        if (this.state == STATE_TITLE) {
            this.paintTitle(graphics);
        } else if (this.state == STATE_MAP) {
            this.paintMap(graphics);
        } else {
            this.paintBattle(graphics);
        }
        // The battle screen hides the map's popups.
        if (this.state == STATE_BATTLE)
            return;
        // The state below was drawn again, so every popup draws again over it.
        this.needsRedraw = true;
        for (int i = 0; i < this.popups.size(); ++i)
            ((Popup) this.popups.elementAt(i)).paint(graphics);
        this.needsRedraw = false;
    }

    public void paintMap(Graphics g) {
        this.drawMap(g);
        for (int i = 0; i < this.units.size(); ++i) {
            Unit unit = (Unit) this.units.elementAt(i);
            if (unit.state == 3) {
                this.graveSprite.draw(g, unit.posX + this.mapScrollX, unit.posY + this.mapScrollY);
            } else {
                unit.draw(g, this.mapScrollX, this.mapScrollY);
                unit.paintStatus(g, this.mapScrollX, this.mapScrollY);
            }
        }
        for (int i = 0; i < this.activeSprites.size(); ++i)
            ((Sprite) this.activeSprites.elementAt(i)).draw(g, this.mapScrollX, this.mapScrollY);
        if (this.playerHuman[this.currentPlayer] != 0)
            this.cursorSprite.draw(g, this.mapScrollX, this.mapScrollY);
    }

    public void paintBattle(Graphics g) {
        if (this.introActive) {
            drawFade(g, 0, this.phaseTicks, 15, 0, null, 0, 0, MainCanvas.screenWidthScaled, MainCanvas.screenHeightScaled);
            return;
        }
        this.attackerSquad.paintField(g, 0, 0);
        this.defenderSquad.paintField(g, MainCanvas.halfScreenWidth, 0);
        this.attackerSquad.paintShadows(g);
        this.defenderSquad.paintShadows(g);
        this.attackerSquad.paintUnits(g);
        this.defenderSquad.paintUnits(g);
        for (int i = 0; i < this.activeSprites.size(); ++i)
            ((Sprite) this.activeSprites.elementAt(i)).draw(g, 0, 0);
    }

    public void updateMap() throws Exception {
        for (int i = 0; i < this.units.size(); ++i)
            ((Unit) this.units.elementAt(i)).update();
        if (this.mode == MODE_ARRIVED)
            this.arrive(this.selected);
        for (int i = this.activeSprites.size() - 1; i >= 0; --i) {
            Sprite sprite = (Sprite) this.activeSprites.elementAt(i);
            sprite.update();
            if (!sprite.active)
                this.activeSprites.removeElement(sprite);
        }
        if (this.frameTime % 390 < TICK_MS)
            this.cursorSprite.nextFrame();
        this.refreshPopups();
        if (this.lockCount > 0 || this.mode == MODE_WALKING || this.state != STATE_MAP)
            return;
        if (this.loser != -1) {
            this.finishLevel();
        } else if (this.briefPage < this.briefStrings.length) {
            // flags 4 puts the portrait left and slides the page in from there, 8 the other side.
            Popup.createIconed(this, MainCanvas.getString(this.briefStrings[this.briefPage]), this.briefPortraits[this.briefPage], (byte) (this.briefPage % 2 == 0 ? 4 : 8));
            ++this.briefPage;
        } else if (this.playerHuman[this.currentPlayer] == 0) {
            this.playComputer();
        } else {
            this.readMapKeys();
        }
    }

    public void readMapKeys() throws Exception {
        MainCanvas c = canvas;
        if (c.wasPressed(1) || c.isLongPress(1))
            this.moveCursor(0, -1);
        else if (c.wasPressed(2) || c.isLongPress(2))
            this.moveCursor(0, 1);
        else if (c.wasPressed(4) || c.isLongPress(4))
            this.moveCursor(-1, 0);
        else if (c.wasPressed(8) || c.isLongPress(8))
            this.moveCursor(1, 0);
        if (c.wasPressed(16 | 1024)) {
            this.selectCell();
        } else if (c.wasPressed(2048)) {
            if (this.mode == MODE_TARGET)
                this.openActions();
            else
                this.deselect();
        } else if (c.wasPressed(64) && this.mode == MODE_FREE) {
            // key 1: the unit under the cursor
            if (this.unitAt(this.cursorCol, this.cursorRow, (byte) 0) != null)
                this.openPopup(new Popup(this, (byte) 4, 0), (byte) 2);
        } else if (c.wasPressed(128) && this.mode == MODE_FREE) {
            // key 3: the minimap
            this.openPopup(new Popup(this, (byte) 7, 0), (byte) 0);
        } else if (c.wasPressed(32) && this.mode == MODE_FREE) {
            // key 0: the game menu
            this.openMenu(new byte[] {ACT_END_TURN, ACT_TITLE});
        }
    }

    public void openPopup(Popup popup, byte direction) {
        popup.showBackHint = true;
        popup.moveTo(direction, 0, 0, null, 0);
    }

    public void openMenu(byte[] actions) {
        String[] lines = new String[actions.length];
        for (int i = 0; i < actions.length; ++i)
            lines[i] = MainCanvas.getString(actions[i]);
        this.menuActions = actions;
        Popup menu = new Popup(this, (byte) 0, 8);
        menu.setLines(lines);
        menu.moveTo((byte) 8, 0, (MainCanvas.screenHeightScaled - menu.height) / 2, null, 0);
    }

    /** Moves the cursor by a step, within the map, and scrolls to keep a cell around it in view. */
    public void moveCursor(int dx, int dy) {
        this.cursorCol = Math.max(0, Math.min(this.mapCols - 1, this.cursorCol + dx));
        this.cursorRow = Math.max(0, Math.min(this.mapRows - 1, this.cursorRow + dy));
        this.cursorSprite.setPosition(this.cursorCol * 24, this.cursorRow * 24);
        this.mapScrollX = follow(this.mapScrollX, this.cursorCol * 24, MainCanvas.screenWidthScaled, this.mapCols * 24);
        this.mapScrollY = follow(this.mapScrollY, this.cursorRow * 24, MainCanvas.screenHeightScaled, this.mapRows * 24);
        if (this.terrainCard != null && this.terrainCard.state == 2)
            this.terrainCard.layoutCard();
    }

    public static int follow(int scroll, int pos, int screen, int size) {
        if (pos + scroll < 24)
            scroll = 24 - pos;
        if (pos + scroll > screen - 48)
            scroll = screen - 48 - pos;
        return Math.min(0, Math.max(scroll, Math.min(0, screen - size)));
    }

    /** Brings back the map's panels that slid away, on the side away from the cursor. */
    public void refreshPopups() {
        if (this.state != STATE_MAP || this.loser != -1)
            return;
        if (this.endTurnButton.state == 3)
            this.endTurnButton.moveTo(this.endTurnButton.direction, 0, 0, null, 0);
        if (this.terrainCard.state == 3) {
            this.terrainCard.layoutCard();
            this.terrainCard.moveTo(this.terrainCard.direction, 0, 0, null, 0);
        }
        // The action list closed by the back key: the unit goes back to where it started.
        if (this.mode == MODE_ACTIONS && this.lockCount == 0) {
            this.selected.setTile(this.fromCol, this.fromRow);
            this.deselect();
            this.refreshAuras();
        }
    }

    // =====================================================================
    // The player's moves
    // =====================================================================
    public void selectCell() throws Exception {
        int col = this.cursorCol, row = this.cursorRow;
        Unit unit = this.unitAt(col, row, (byte) 0);
        if (this.mode == MODE_FREE) {
            if (unit != null && unit.owner == this.currentPlayer && unit.state == 0) {
                this.selected = unit;
                this.fromCol = col;
                this.fromRow = row;
                fill(this.terrainMap, -1);
                unit.computeMoveMap(this.terrainMap);
                fill(this.rangeMap, -1);
                unit.markMovement(this.rangeMap);
                this.showRange = true;
                this.targeting = false;
                this.mode = MODE_SELECTED;
            } else if (unit == null && this.terrainAt(col, row) == 8 && this.ownerAt(col, row) == this.currentPlayer) {
                Popup grid = new Popup(this, (byte) 2, 8);
                grid.moveTo((byte) 8, 0, 40, null, 0);
            }
        } else if (this.mode == MODE_SELECTED) {
            // Only a reachable cell that no other unit holds; anything else leaves the selection.
            if (this.terrainMap[col][row] >= 0 && (unit == null || unit == this.selected)) {
                this.showRange = false;
                this.mode = MODE_WALKING;
                this.selected.moveTo(col, row);
            }
        } else if (this.mode == MODE_TARGET && this.rangeMap[col][row] > 0) {
            this.showRange = false;
            if (this.targetAction == ACT_ATTACK) {
                this.startBattle(this.selected, unit);
            } else {
                this.raise(this.selected, this.unitAt(col, row, (byte) 1));
            }
        }
    }

    public static void fill(byte[][] map, int value) {
        for (int i = 0; i < map.length; ++i)
            for (int j = 0; j < map[i].length; ++j)
                map[i][j] = (byte) value;
    }

    public void deselect() {
        this.selected = null;
        this.computerTarget = null;
        this.showRange = false;
        this.mode = MODE_FREE;
    }

    /** Called by Unit.update when a walking unit has reached the end of its path. */
    public void unitArrived(Unit unit) {
        if (unit == this.selected && this.mode == MODE_WALKING)
            this.mode = MODE_ARRIVED;
    }

    /** The moved unit's turn goes on: the player's list of actions, or the computer's plan. */
    public void arrive(Unit unit) throws Exception {
        this.refreshAuras();
        if (this.playerHuman[unit.owner] != 0) {
            this.openActions();
        } else if (this.computerTarget != null) {
            this.startBattle(unit, this.computerTarget);
        } else {
            if (this.canOccupy(unit))
                this.occupy(unit);
            this.finishUnit(unit);
        }
    }

    /** The list of what the moved unit can do where it stands. */
    public void openActions() {
        Unit unit = this.selected;
        byte[] actions = new byte[4];
        int count = 0;
        if (this.findTargets(unit, unit.tileX, unit.tileY).length > 0)
            actions[count++] = ACT_ATTACK;
        if (this.canOccupy(unit))
            actions[count++] = ACT_OCCUPY;
        if (this.findGraves(unit).length > 0)
            actions[count++] = ACT_RAISE;
        actions[count++] = ACT_END;
        byte[] shown = new byte[count];
        System.arraycopy(actions, 0, shown, 0, count);
        this.mode = MODE_ACTIONS;
        this.showRange = false;
        this.openMenu(shown);
    }

    /** Enemies in range of a cell; a siege unit has none away from where it stood this turn. */
    public Unit[] findTargets(Unit unit, int col, int row) {
        if (unit.hasAbility((short) 512) && (col != this.fromCol || row != this.fromRow))
            return new Unit[0];
        return unit.findTargets(col, row, (byte) 0);
    }

    /** Graves within a raiser's range on which no living unit stands. */
    public Unit[] findGraves(Unit unit) {
        if (!unit.hasAbility(ABILITY_RAISE))
            return new Unit[0];
        Unit[] graves = unit.findUnitsInRange(unit.tileX, unit.tileY, 1, Unit.attackRange[unit.unitType], (byte) 1);
        Vector free = new Vector();
        for (int i = 0; i < graves.length; ++i)
            if (this.unitAt(graves[i].tileX, graves[i].tileY, (byte) 0) == null)
                free.addElement(graves[i]);
        Unit[] result = new Unit[free.size()];
        free.copyInto(result);
        return result;
    }

    public boolean canOccupy(Unit unit) {
        int building = this.buildingAt(unit.tileX, unit.tileY);
        return building >= 0 && this.buildingOwners[building] != unit.owner;
    }

    public void occupy(Unit unit) {
        this.buildingOwners[this.buildingAt(unit.tileX, unit.tileY)] = unit.owner;
    }

    public void raise(Unit raiser, Unit grave) {
        this.units.removeElement(grave);
        Unit.create((byte) 10, raiser.owner, grave.tileX, grave.tileY).state = 2;
        this.finishUnit(raiser);
    }

    public void finishUnit(Unit unit) {
        unit.state = 2;
        this.deselect();
        this.refreshAuras();
    }

    /** Marks the cells of the given units as the ones to choose from with the cursor. */
    public void chooseTarget(byte action, Unit[] targets) {
        fill(this.rangeMap, -1);
        for (int i = 0; i < targets.length; ++i)
            this.rangeMap[targets[i].tileX][targets[i].tileY] = 1;
        this.targetAction = action;
        this.mode = MODE_TARGET;
        this.showRange = true;
        this.targeting = true;
        this.moveCursor(targets[0].tileX - this.cursorCol, targets[0].tileY - this.cursorRow);
    }

    public void selectItem(int index, String line, Popup from) throws Exception {
        if (from.type == 2) {
            // A unit bought at the castle under the cursor; it acts from the next turn.
            from.dismiss(true);
            this.gold[this.currentPlayer] -= Unit.cost[index];
            Unit.create((byte) index, this.currentPlayer, this.cursorCol, this.cursorRow).state = 2;
            this.refreshAuras();
            return;
        }
        byte[] saved = null;
        if (this.menuActions[index] == ACT_CONTINUE) {
            try {
                saved = canvas.loadRecord(SAVE_NAME);
            } catch (Exception e) {
                // The title menu stays open under the message.
                Popup.createTitled(this, null, MainCanvas.getString(9), 1500, true);
                return;
            }
        }
        from.dismiss(true);
        switch (this.menuActions[index]) {
            case ACT_NEW -> this.startLevel(1);
            case ACT_CONTINUE -> this.startLevel(saved[0]);
            case ACT_EXIT -> canvas.stop();
            case ACT_ATTACK -> this.chooseTarget(ACT_ATTACK, this.findTargets(this.selected, this.selected.tileX, this.selected.tileY));
            case ACT_RAISE -> this.chooseTarget(ACT_RAISE, this.findGraves(this.selected));
            case ACT_OCCUPY -> {
                this.occupy(this.selected);
                this.finishUnit(this.selected);
            }
            case ACT_END -> this.finishUnit(this.selected);
            case ACT_END_TURN -> this.endTurn();
            case ACT_TITLE -> this.returnToTitle();
        }
    }

    /** After a battle: deaths, poison, level-ups, auras, and whether a side has lost. */
    public void endBattle() throws Exception {
        Unit[] fought = {this.attacker, this.defender};
        if (this.attacker.hasAbility(ABILITY_POISON) && this.defender.strength > 0)
            this.defender.addStatus((byte) 1);
        for (int i = 0; i < 2; ++i) {
            Unit unit = fought[i];
            if (unit.strength <= 0) {
                unit.die();
                // The dead unit stays as a grave (state 3).
                unit.state = 3;
                if (unit.unitType == 9)
                    this.loser = unit.owner;
            } else if (unit.levelUp()) {
                Popup.createTitled(this, MainCanvas.getString(11), MainCanvas.getString(64 + unit.unitType), 1500, true);
            }
        }
        if (this.attacker.strength > 0)
            this.finishUnit(this.attacker);
        else
            this.deselect();
        // A side has lost when its king has fallen or it has no living unit left.
        for (byte side = 0; side < 2 && this.loser == -1; ++side)
            if (this.countUnits(side) == 0)
                this.loser = side;
        if (this.loser != -1) {
            boolean won = this.playerHuman[1 - this.loser] != 0;
            Popup.createTitled(this, MainCanvas.getString(won ? 12 : 13), MainCanvas.getString(won ? 14 : 16), -1, true);
        }
    }

    /** After the victory or defeat message: the next level on a win, if there is one, else the title. */
    public void finishLevel() throws Exception {
        if (this.playerHuman[1 - this.loser] != 0 && MainCanvas.getResource("level" + (this.level + 1) + ".bin") != null)
            this.startLevel(this.level + 1);
        else
            this.returnToTitle();
    }

    public int countUnits(byte side) {
        int count = 0;
        for (int i = 0; i < this.units.size(); ++i) {
            Unit unit = (Unit) this.units.elementAt(i);
            if (unit.owner == side && unit.strength > 0 && unit.state != 3)
                ++count;
        }
        return count;
    }

    /**
     * The poison of the side that played ends; the other side's units are ready again, it earns
     * its buildings' gold and plays.
     */
    public void endTurn() {
        this.deselect();
        this.currentPlayer = (byte) (1 - this.currentPlayer);
        for (int i = 0; i < this.units.size(); ++i) {
            Unit unit = (Unit) this.units.elementAt(i);
            if (unit.owner != this.currentPlayer)
                unit.removeStatus((byte) 1);
            else if (unit.state != 3)
                unit.state = 0;
        }
        for (int i = 0; i < this.tilePositions.length; ++i)
            if (this.buildingOwners[i] == this.currentPlayer)
                this.gold[this.currentPlayer] += income[this.terrainAt(this.tilePositions[i][0], this.tilePositions[i][1])];
        this.refreshAuras();
        Popup.createTitled(this, MainCanvas.titles[this.currentPlayer], MainCanvas.getString(10), 1000, true);
    }

    /** Allies within 1 to 2 cells of a living unit with ability 256 have status 2; no other has. */
    public void refreshAuras() {
        for (int i = 0; i < this.units.size(); ++i)
            ((Unit) this.units.elementAt(i)).removeStatus((byte) 2);
        for (int i = 0; i < this.units.size(); ++i) {
            Unit unit = (Unit) this.units.elementAt(i);
            if (unit.strength <= 0 || unit.state == 3 || !unit.hasAbility((short) 256))
                continue;
            Unit[] allies = unit.findUnitsInRange(unit.tileX, unit.tileY, 1, 2, (byte) 2);
            for (int j = 0; j < allies.length; ++j)
                allies[j].addStatus((byte) 2);
        }
    }

    // =====================================================================
    // The computer's side
    // =====================================================================
    /**
     * One step of the computer's turn: the next of its units that can act moves and fights, then
     * it buys at its free castles while its gold allows, then the turn passes.
     */
    public void playComputer() throws Exception {
        if (this.elapsed < this.computerTime)
            return;
        this.computerTime = this.elapsed + 400;
        for (int i = 0; i < this.units.size(); ++i) {
            Unit unit = (Unit) this.units.elementAt(i);
            if (unit.owner == this.currentPlayer && unit.state == 0 && unit.strength > 0) {
                this.planMove(unit);
                return;
            }
        }
        for (int i = 0; i < this.tilePositions.length; ++i) {
            int col = this.tilePositions[i][0], row = this.tilePositions[i][1];
            if (this.buildingOwners[i] != this.currentPlayer || this.terrainAt(col, row) != 8 || this.unitAt(col, row, (byte) 0) != null)
                continue;
            // The dearest type the gold pays for.
            for (int type = this.maxUnitType; type >= 0; --type) {
                if (Unit.cost[type] <= this.gold[this.currentPlayer]) {
                    this.gold[this.currentPlayer] -= Unit.cost[type];
                    Unit.create((byte) type, this.currentPlayer, col, row).state = 2;
                    break;
                }
            }
        }
        this.endTurn();
    }

    /**
     * Scores each cell the unit can reach: an attack from there scores most, by the two units'
     * getAttackScore; else a building to take; else nearness to the enemy.
     */
    public void planMove(Unit unit) {
        this.selected = unit;
        this.fromCol = unit.tileX;
        this.fromRow = unit.tileY;
        fill(this.terrainMap, -1);
        unit.computeMoveMap(this.terrainMap);
        int best = Integer.MIN_VALUE, bestCol = unit.tileX, bestRow = unit.tileY;
        Unit bestTarget = null;
        for (int col = 0; col < this.mapCols; ++col) {
            for (int row = 0; row < this.mapRows; ++row) {
                Unit there = this.unitAt(col, row, (byte) 0);
                if (this.terrainMap[col][row] < 0 || (there != null && there != unit))
                    continue;
                int place = unit.getAttackScore(col, row);
                Unit[] targets = this.findTargets(unit, col, row);
                for (int i = 0; i < targets.length; ++i) {
                    int score = 100000 + place - targets[i].getAttackScore(targets[i].tileX, targets[i].tileY);
                    if (score > best) {
                        best = score;
                        bestCol = col;
                        bestRow = row;
                        bestTarget = targets[i];
                    }
                }
                int building = this.buildingAt(col, row);
                int score = place - 100 * this.enemyDistance(unit, col, row);
                if (building >= 0 && this.buildingOwners[building] != unit.owner)
                    score += 50000;
                if (score > best) {
                    best = score;
                    bestCol = col;
                    bestRow = row;
                    bestTarget = null;
                }
            }
        }
        this.computerTarget = bestTarget;
        this.moveCursor(bestCol - this.cursorCol, bestRow - this.cursorRow);
        this.mode = MODE_WALKING;
        unit.moveTo(bestCol, bestRow);
    }

    public int enemyDistance(Unit unit, int col, int row) {
        int nearest = 1000;
        for (int i = 0; i < this.units.size(); ++i) {
            Unit other = (Unit) this.units.elementAt(i);
            if (other.owner != unit.owner && other.strength > 0 && other.state != 3)
                nearest = Math.min(nearest, Math.abs(other.tileX - col) + Math.abs(other.tileY - row));
        }
        return nearest;
    }

    // =====================================================================
    // What units and popups ask of the map
    // =====================================================================
    public byte terrainAt(int col, int row) {
        return this.tileKinds[this.tileMap[col][row]];
    }

    public int buildingAt(int col, int row) {
        for (int i = 0; i < this.tilePositions.length; ++i)
            if (this.tilePositions[i][0] == col && this.tilePositions[i][1] == row)
                return i;
        return -1;
    }

    /** The owner of the building on a cell; -1 for none, or a neutral one. */
    public int ownerAt(int col, int row) {
        int building = this.buildingAt(col, row);
        return building < 0 ? -1 : this.buildingOwners[building];
    }

    /** The defence a terrain gives a unit: swimmers are at home in the water. */
    public int terrainBonus(byte terrain, Unit unit) {
        if (terrain == 5 && unit.hasAbility((short) 2))
            return terrainDefense[terrain] + 2;
        return terrainDefense[terrain];
    }

    /** Kind 0: the living unit on a cell; kind 1: the grave there. */
    public Unit unitAt(int col, int row, byte kind) {
        for (int i = 0; i < this.units.size(); ++i) {
            Unit unit = (Unit) this.units.elementAt(i);
            if (unit.tileX == col && unit.tileY == row && (unit.state == 3) == (kind == 1) && (kind == 1 || unit.strength > 0))
                return unit;
        }
        return null;
    }

    public Sprite getUnitSprite(byte owner, byte type) {
        return this.unitSprites[owner][type];
    }

    public void spawnEffect(Sprite sheet, int x, int y, int speedX, int speedY, int repeat, int delay) {
        Sprite effect = Sprite.createSprite(sheet, speedX, speedY, repeat, delay, (byte) 0);
        effect.setPosition(x, y);
        this.activeSprites.addElement(effect);
    }
}
