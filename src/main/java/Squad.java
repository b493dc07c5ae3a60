/*
 * Animates and draws one side of a battle cutaway: a group of unit sprites standing on a
 * half-screen terrain field. The constructor fills the stage's shared sprite, tile and backdrop
 * caches when they are empty, builds a random tile map and places one sprite per displayed unit
 * from the unit's formation. update() runs once per frame and picks a timed state machine by
 * behaviour kind: updateShots for ranged attackers, updateSiege for wisps, or the inline melee
 * branch. Each attack path ends by calling opponent.retire(), which shakes the other squad and
 * drops its lost sprites, so opponent, survivorCount and reserveCount must be set before that
 * point. Timing comes from battle.frameTime, and effects are added to battle.activeSprites;
 * paintField, paintShadows and paintUnits draw the result.
 */
import javax.microedition.lcdui.Graphics;

public final class Squad {

  /**
   * Supplies the unit type, strength, owner, map tile, formation and status flags that configure
   * this squad.
   */
  public Unit info;

  public LargePlayStage battle;

  /**
   * The squad whose retire() this squad calls when its attack lands.
   */
  public Squad opponent;

  /**
   * finished is set once the attack or siege sequence ends; flashing drives the shake in update();
   * attacking pauses the wyvern bob.
   */
  public boolean finished = false,
                 flashing = false,
                 started = false,
                 attacking = false;

  // Counts.
  public byte initialCount, reserveCount, maxCount, survivorCount, liveCount,

          // 0 = left, 1 = right.
          side;

  // Animation ID.
  public byte kind;

  /**
   * Indexed by terrain code and used as sprite resource names, with "_bg" appended for backdrops;
   * codes 3 and 4, and codes 7 and 8, share a name.
   */
  public static final String terrainNames[] = {"road", "grass", "woods", "mountain",
                                               "mountain", "water", "bridge", "town",
                                               "town"},

                             unitNames[] = {"soldier", "archer", "lizard", "wizard",
                                            "wisp",    "spider", "golem",  "catapult",
                                            "wyvern",  "king",   "skeleton"};

  // Behaviour kind for each unit type.
  private static final byte roleTable[] = {2, 0, 2, 0, 6, 5, 3, 0, 1, 5, 4},

                    // Sprite frame orders, indexed by kind, side, then step.
                    frameTable[][][][] = {
                            // Archer, wizard, catapult.
                            {{{2}, {3}}, {{0}, {1}}},

                            // Wyvern.
                            {{{2, 3}, {2}}, {{0, 1}, {0}}},

                            // Soldier, lizard.
                            {{{2}, {3}, {2}}, {{0}, {1}, {0}}},

                            // Golem.
                            {{{2}, {1, 3, 5, 4}}, {{0}, {1, 3, 5, 4}}},

                            // Skeleton.
                            {
                                    {{4}, {3, 4}, {5}, {0, 1}},

                                    {{1}, {0, 1}, {2}, {3, 4}}},

                            // Spider, king.
                            {{{2}, {3}}, {{0}, {1}}},

                            // Wisp.
                            {{{0, 1, 2, 3}}, {{0, 1, 2, 3}}}};

  // Holds the frame order currently being used.
  public byte frames[][];

  /**
   * state picks the step of the active state machine; state 6 has no case in any switch, so a
   * squad there only animates in place. phase counts sub-steps or how many units have started
   * moving, and interval is the minimum time between frame advances.
   */
  public int state = 0, phase, delay, interval, animFrame, groundY, tileType,
      bobOffset, removedCount, displayCount, pressure, tileCols, tileRows;

  /**
   * Timestamps taken from battle.frameTime and compared against millisecond thresholds.
   */
  public long lastFxTime, stateTime, flashTime;

  /**
   * units holds the live sprites in formation order, and retire() trims it from the front; shots
   * holds one projectile per live unit during a ranged attack.
   */
  public Sprite[] units, shots;

  // Base sprite for the unit type.
  public Sprite sprite;

  // Projectile image.
  public Sprite missileSprite;

  // Melee attack image.
  public Sprite swingSprite;

  /**
   * Stays null when the backdrop failed to load; groundY then stays 0 and the tiles fill the whole
   * height.
   */
  public SpriteImage background;

  // Random tile variant for each cell of the field.
  public byte tileMap[][];

  // Holds sprite frame data for map tiles.
  public SpriteImage tileSprites[];

  /**
   * unitPositions keeps each formation slot's starting coordinates inside the half screen;
   * animStep is a per-unit counter whose meaning depends on the state machine; bounce is a
   * per-unit vertical draw offset.
   */
  public int terrain,
          unitPositions[][],
          animStep[], bounce[];

  /**
   * Time of each unit's last frame change, truncated to int.
   */
  public int[] lastFrameTime;

  // Direction of each wisp's bob.
  public boolean[] facingLeft;

  // Frame orders per side for fireballs.
  private static final byte projectileDirs[][] = {{2, 3}, {0, 1}},

                    // Frame orders per side for slashes and most projectiles.
                    slashDirs[][] = {{1}, {0}}, arrowDirs[][] = {{3, 4, 5, 4},
                                                                 {0, 1, 2, 1}};

  /**
   * Horizontal move per update, signed by side so the left squad moves right and the right squad
   * moves left.
   */
  public static final byte stepOffsets[] = {3, -3};

  public Squad(PlayStage stage, Unit unit, boolean left) throws Exception {

    // The stage must be a LargePlayStage, since the cast fails for any other subclass.
    this.battle = (LargePlayStage) stage;

    info = unit;

    // Determine behavior ID.
    kind = roleTable[unit.unitType];

    // Frames advance every 200 ms; golems (kind 3) get 0, so they advance on every update.
    interval = 200;

    if (kind == 3)
        interval = 0;

    initialCount = (byte) unit.strength;
    displayCount = initialCount;

    maxCount = (byte) unit.getDisplayCount();

    liveCount = maxCount;

    int xOffset = 0;

    // The left squad starts at once through begin(); the right one waits in state 6 until begin()
    // is called on it.
    if (left) {

      side = 0;

      animFrame = 0;
      begin();

    } else {

      xOffset = MainCanvas.halfScreenWidth;
      side = 1;

      state = 6;
    }

    // Picks the frame orders for this kind and side; frames[0] is the idle order.
    frames = frameTable[kind][side];

    terrain = stage.terrainAt(unit.tileX, unit.tileY);

    tileType = terrain;

    // Woods and mountain (codes 2 and 3) draw grass tiles, but keep their own backdrop and defense
    // value.
    if (terrain == 2 || terrain == 3)

      // Woods and mountain use the grass tiles.
      tileType = 1;

    // Load tile sprite frame sets.
    if (battle.fieldTiles[tileType] == null)

      battle.fieldTiles[tileType] =
              (new Sprite(terrainNames[tileType])).frames;

    // Tile frames are cached per tile type on the stage, so later squads on the same ground reuse
    // them.
    tileSprites = battle.fieldTiles[tileType];

    // A failed backdrop load is swallowed, leaving the cache entry null, so the next squad built
    // on that terrain tries again.
    if (battle.backdrops[terrain] == null) {

      try {

        // Code 3 loads "hill_bg"; every other code appends "_bg" to its terrain name.
        if (terrain == 3)

          battle.backdrops[terrain] = new SpriteImage("hill_bg");

        else
          battle.backdrops[terrain] =
                  new SpriteImage(terrainNames[terrain] + "_bg");

      } catch (Exception e) {
      }
    }

    background = battle.backdrops[terrain];

    if (background != null)
      groundY = background.height;

    // Tile map stuff.
    tileCols = MainCanvas.halfScreenWidth / tileSprites[0].width;

    // Rounds the column count up so a partial tile covers the right edge: with a half width of 120
    // and 25 px tiles, 4 columns become 5.
    if (MainCanvas.halfScreenWidth % tileSprites[0].width != 0)
      tileCols++;

    // Rows cover the area from the bottom of the backdrop to the bottom of the screen, also
    // rounded up.
    tileRows = (MainCanvas.screenHeightScaled - groundY) / tileSprites[0].height;

    if ((MainCanvas.screenHeightScaled - groundY) % tileSprites[0].height != 0)

      tileRows++;

    tileMap = new byte[tileCols][tileRows];

    // Random tile map filler.
    for (int col = 0; col < tileCols; col++) {
      for (int row = 0; row < tileRows; row++) {

        // abs(nextInt % 10) gives 0..9: 9 maps to variant 2, 8 to variant 1 and 0..7 to variant 0,
        // so about 80% of cells use the base tile.
        tileMap[col][row] = (byte) (Math.abs(MainCanvas.random.nextInt() % 10));

        if (tileMap[col][row] >= 9) {

          tileMap[col][row] = 2;

        } else if (tileMap[col][row] >= 8) {

          tileMap[col][row] = 1;

        } else {

          tileMap[col][row] = 0;
        }
      }
    }

    // Unit sprites are cached per owner and unit type, so squads of the same owner and type reuse
    // them.
    if (battle.squadSprites[unit.owner][unit.unitType] == null)

      battle.squadSprites[unit.owner][unit.unitType] =
              new Sprite(unitNames[unit.unitType], unit.owner);

    sprite = battle.squadSprites[unit.owner][unit.unitType];

    // Load auxiliary sprites.
    if (kind == 2 || kind == 4) {

      // Melee unit.
      if (stage.slash == null)
        stage.slash = new Sprite("slash");

      swingSprite = new Sprite(stage.slash);

      // Soldiers, lizards and skeletons get a swing effect whose frame order faces this squad's
      // side.
      swingSprite.setFrameOrder(slashDirs[side]);

    } else
      // Projectiles.
      if (unit.unitType == 9) {

      if (stage.kingSlash == null)

        stage.kingSlash = new Sprite("kingslash");

      // The king uses its cached slash as the missile and loads its own swing sprite for the melee
      // effect.
      missileSprite = stage.kingSlash;

      swingSprite = new Sprite("kingswing");

      swingSprite.setFrameOrder(slashDirs[side]);

    } else if (unit.unitType == 5) {

      if (stage.spiderSpit == null)

        stage.spiderSpit = new Sprite("spiderspit");

      missileSprite = stage.spiderSpit;

    } else if (unit.unitType == 7) {

      if (stage.stoneShot == null)
        stage.stoneShot = new Sprite("stone");

      missileSprite = stage.stoneShot;

    } else if (unit.unitType == 3) {

      // The wizard bolt is taken from the stage as it is, with no lazy load here.
      missileSprite = stage.wizardBolt;

    } else

      // Fireball.
      if (unit.unitType == 8) {

      if (stage.fireball == null)

        stage.fireball = new Sprite("fireball");

      missileSprite = stage.fireball;
    }

    // Determine screen positions.
    unitPositions = new int[unit.formation.length][2];

    for (int step = 0; step < unitPositions.length; step++) {

      // The right side is mirrored inside its half of the screen. With a half width of 120, a
      // pattern x of 10 and a sprite width of 20, the unit is placed at 90. formation needs at
      // least maxCount rows.
      if (side == 0)

        unitPositions[step][0] = MainCanvas.scaleX(unit.formation[step][0]);
      else

        unitPositions[step][0] =
                (short) (MainCanvas.halfScreenWidth -
                         MainCanvas.scaleX(unit.formation[step][0]) -
                         sprite.getWidth());

      // Only x is mirrored; y is scaled the same way for both sides.
      unitPositions[step][1] = MainCanvas.scaleY(unit.formation[step][1]);
    }

    // Per-unit arrays are sized to maxCount and indexed like the first maxCount formation rows.
    animStep = new int[maxCount];

    bounce = new int[maxCount];

    units = new Sprite[maxCount];

    lastFrameTime = new int[maxCount];

    // Only wisps get facingLeft; updateSiege, which runs only for wisps, reads it.
    if (unit.unitType == 4)

      facingLeft = new boolean[maxCount];

    for (int i = 0; i < maxCount; i++) {

      animStep[i] = 0;

      units[i] = new Sprite(sprite);

      // The right squad is shifted by half the screen width into the right half.
      units[i].setPosition(unitPositions[i][0] + xOffset,
                           unitPositions[i][1]);

      setFrame(i, frames[0]);

      // Wyvern.
      if (unit.unitType == 8) {
        // Each wyvern starts with a random bounce of -15..-8 so their bobs are out of step.
        bounce[i] = -8 - (Math.abs(MainCanvas.random.nextInt()) % 8);
      }

      // Wisp.
      if (unit.unitType == 4) {

        // nextInt % 5 lies in -4..4, so bounce starts at -12..-4 and animStep at -4..4; a negative
        // start sets the swing going toward -4 first.
        bounce[i] = MainCanvas.random.nextInt() % 5 - 8;

        animStep[i] = MainCanvas.random.nextInt() % 5;

        facingLeft[i] = animStep[i] < 0;
      }
    }
  }

  /**
   * Places an attachment relative to the squad sprite; for the right side the offset is measured
   * from the right edge. With a sprite 20 wide, an attachment 8 wide and an offset of 5, the
   * result is 20 - 5 - 8 = 7.
   */
  public final int mirrorX(Sprite attachment, int offset) {

    if (side == 1)

      return sprite.getWidth() - offset - attachment.getWidth();
    else

      return offset;
  }

  /**
   * Recording the time restarts the interval timer, so the new order shows its first frame for a
   * full interval.
   */
  public final void setFrame(int unit_num, byte frames[]) {
    units[unit_num].setFrameOrder(frames);
    lastFrameTime[unit_num] = (int) battle.frameTime;
  }

  /**
   * Starts the attack sequence from state 0 and sets the timer its first step waits on.
   */
  public final void begin() {

    started = true;
    state = 0;
    stateTime = battle.frameTime;
  }

  /**
   * A skeleton jumps back by this much before walking home, and the same amount is added back when
   * the walk ends.
   */
  public static final byte lungeOffsets[] = {18, -18};

  private static final int COL_SHADOW = 0x404040;

  /**
   * Ranged state machine: state 0 prepares, state 2 launches, state 5 waits for shots to cross the
   * middle, state 3 hits the opponent, and state 7 lingers before finished is set.
   */
  public final void updateShots() {

    switch (state) {

      case 0:

        // Ranged preparation animation.
        if (phase == 0 && battle.frameTime - stateTime >= 200) {

          // Shots launch 600 ms after preparation; spiders and the king (kind 5) set the delay to
          // 0.
          delay = 600;

          // Sized to the units still alive, so a squad that lost units fires fewer shots.
          shots = new Sprite[liveCount];

          for (int i = 0; i < liveCount; i++) {

            if (kind == 5) {

              delay = 0;
            } else if (info.unitType == 3) {

              // Wizard.
              setFrame(i, frames[1]);

              // Each wizard bolt appears centred above its caster and stays in place until state 2
              // sets its speed.
              shots[i] = Sprite.createSprite(missileSprite, 0, 0, -1, 0, (byte) 0);

              shots[i].setPosition(units[i].posX +
                                   (units[i].getWidth() - shots[i].getWidth()) / 2,
                                   units[i].posY - shots[i].getHeight());

              battle.activeSprites.addElement(shots[i]);

              shots[i].paused = true;
            }
          }

          phase = 1;

          stateTime = battle.frameTime;
        }

        // After the delay the machine moves on to launch.
        if (phase == 1 && battle.frameTime - stateTime >= delay) {

          state = 2;

          stateTime = battle.frameTime;
        }

        return;

      case 2:

        // The wizard bolts already exist, so launching only gives each one a horizontal speed
        // toward the enemy.
        if (info.unitType == 3) {

          // Wizard.
          for (int i = 0; i < liveCount; i++)

            shots[i].speedX = stepOffsets[side];

        } else {

          // A catapult shakes itself as it fires.
          if (info.unitType == 7)

            startFlash();

          shots = new Sprite[liveCount];

          // Create appropriate projectile type.
          for (int i = 0; i < liveCount; i++) {

            if (kind == 5) {

              setFrame(i, frames[1]);

              // King's melee attack effect.
              if (info.unitType == 9) {

                // The king's swipe is placed at the first unit, since the king branch always uses
                // units[0].
                Sprite swipeEffect =
                        Sprite.createSprite(swingSprite, 0, 0, 1, 200, (byte) 0);

                swipeEffect.setPosition(units[0].posX + mirrorX(swipeEffect, 5),
                                        units[0].posY + 2);

                battle.activeSprites.addElement(swipeEffect);
              }

            } else {

              setFrame(i, frames[1]);

              // Marks the squad as attacking, which stops the wyvern bob in update() until state 3
              // clears it.
              attacking = true;
            }

            if (info.unitType == 1) {

              // Archer.
              shots[i] = Sprite.createSprite(null,
                                             stepOffsets[side] * 3, -4,
                                             -1, 0,
                                             (byte) 3);

              shots[i].setPosition(units[i].posX + mirrorX(shots[i], units[i].getWidth()),
                                   units[i].posY);

            } else if (info.unitType == 7) {

              // Catapult.
              shots[i] = Sprite.createSprite(missileSprite, stepOffsets[side] * 10, -8, -1, 0, (byte) 0);

              shots[i].setPosition(units[i].posX +
                                   mirrorX(shots[i], 18),
                                   units[i].posY);

            } else if (info.unitType == 5) {

              // Spider.
              shots[i] = Sprite.createSprite(missileSprite, stepOffsets[side] * 2, 0, -1, 0, (byte) 0);

              shots[i].setPosition(units[i].posX + mirrorX(shots[i], units[i].getWidth() - 10),
                                   units[i].posY + units[i].getHeight() / 3);

            } else {

              // All other kinds of attacks.
              shots[i] = Sprite.createSprite(missileSprite, stepOffsets[side] * 2, 0, -1, 0, (byte) 0);

              shots[i].setPosition(units[i].posX +
                                   mirrorX(shots[i], units[i].getWidth()),
                                   units[i].posY);
            }

            // Catapult stones keep their default frame order; the king uses arrowDirs, wyverns
            // projectileDirs and the rest slashDirs, each for this side.
            if (info.unitType != 7) {

              if (info.unitType == 9)

                shots[i].setFrameOrder(arrowDirs[side]);

              else if (info.unitType == 8)

                shots[i].setFrameOrder(projectileDirs[side]);

              else

                shots[i].setFrameOrder(slashDirs[side]);
            }

            battle.activeSprites.addElement(shots[i]);

            shots[i].paused = true;
          }
        }

        state = 5;

        return;

      case 5:

        // Stays true only if every shot has crossed the middle of the screen.
        boolean done = true;

        for (int i = 0; i < shots.length; i++) {

          // Wyverns leave smoke behind each fireball on about half of the updates, whenever
          // nextInt is even.
          if (info.unitType == 8 && MainCanvas.random.nextInt() % 2 == 0) {

            Sprite smokeEffect =
                    Sprite.createSprite(battle.smokeSprite, 0, -1, 1, 200, (byte) 0);

            smokeEffect.setPosition(shots[i].posX +
                                    mirrorX(shots[i], 0),
                                    shots[i].posY + 4);

            battle.activeSprites.addElement(smokeEffect);

            smokeEffect.paused = true;
          }

          // A left shot counts as arrived once its x passes the half width, a right shot once its
          // right edge is left of it; arrived shots are taken off the active list.
          if (side == 0) {

            if (shots[i].posX <= MainCanvas.halfScreenWidth)

              done = false;
            else

              battle.activeSprites.removeElement(shots[i]);

          } else if (side == 1)

            if (shots[i].posX + shots[i].getWidth() <
                MainCanvas.halfScreenWidth)

              battle.activeSprites.removeElement(shots[i]);
            else
              done = false;
        }

        if (!done)

          // Projectile still moving.
          return;

        // Starts the 400 ms pause before the hit.
        state = 3;

        stateTime = battle.frameTime;

        return;

      case 3:

        if (battle.frameTime - stateTime >= 400) {

          if (info.unitType != 7 && info.unitType != 1) {

            // Stop attack animation if
            // this is not a catapult or an archer.
            for (int i = 0; i < liveCount; i++) {

              setFrame(i, frames[0]);

              attacking = false;

              // For wyverns this -2 is the bob speed the flight resumes with once attacking is
              // cleared.
              animStep[i] = -2;
            }
          }

          // Does this but might not retire any.
          opponent.retire();

          // Every type but the archer calls battle.waitFor(200) after the hit.
          if (info.unitType != 1)

            battle.waitFor(200);

          // State 7 lingers 500 ms and then sets finished.
          state = 7;

          stateTime = battle.frameTime;

          return;
        }

        return;

      case 7:

        if (battle.frameTime - stateTime >= 500)

          finished = true;

        return;
    }
  }

  /**
   * update() shakes the squad for 300 ms from flashTime and then clears the flag.
   */
  public final void startFlash() {

    flashing = true;

    flashTime = battle.frameTime;
  }

  /**
   * Wisp state machine: state 0 builds up, state 5 holds the white flash for 500 ms and hits the
   * opponent, and state 3 ends the sequence. The bob and trail code after the switch runs on every
   * call.
   */
  public final void updateSiege() {

    switch (state) {

      case 0:

        if (phase == 0) {

          // interval also sets the frame rate in update(), so lowering it makes the wisps animate
          // faster as the attack builds.
          interval = 100;

          if (battle.frameTime - stateTime >= 200) {

            phase = 1;

            stateTime = battle.frameTime;
          }

        } else if (phase == 1) {

          if (battle.frameTime - stateTime >= 200) {

            // Starting from 100, interval drops to 80, 60, 40, 20 and 0, so the flash comes after
            // five 200 ms steps, about one second.
            interval -= 20;

            if (interval <= 0) {

              battle.whiteFlash = true;

              // whiteFlash makes paintUnits fill the screen white. State 5 keeps that
              // flash up for 500 ms before the opponent loses units.
              state = 5;
            }

            stateTime = battle.frameTime;
          }

        } else {

          // In any other phase, pressure rises by 40 per update and at 200 starts the same flash.
          if (pressure >= 200) {

            battle.whiteFlash = true;
            state = 5;

            break;
          }

          pressure += 40;
        }

        break;

      case 3:

        // Ends the sequence and parks the squad in state 6.
        finished = true;
        state = 6;
        break;

      case 5:

        // Waits 500 ms in the flash, then clears it and removes the opponent's losses.
        if (battle.frameTime - stateTime >= 500) {

          battle.whiteFlash = false;
          pressure = 0;
          opponent.retire();
          state = 3;
        }

        break;
    }

    boolean spawnContrail = false;

    // Trails are spawned at most once per 300 ms for all wisps together.
    if (battle.frameTime - lastFxTime >= 300) {

      spawnContrail = true;

      lastFxTime = battle.frameTime;
    }

    for (int i = 0; i < units.length; i++) {

      // Spawn a trail effect every 300 ms.
      if (spawnContrail) {

        Sprite whorl =
                Sprite.createSprite(null, 0, 0, 1, 500, (byte) 4);

        whorl.setPosition(units[i].posX + (units[i].getWidth() >> 1),
                          units[i].posY + (units[i].getHeight() >> 1) + bobOffset + bounce[i]);

        battle.activeSprites.addElement(whorl);
      }

      // animStep swings between -4 and 4 and reverses direction at either limit.
      if ((facingLeft[i] && animStep[i] <= -4) ||
          (!facingLeft[i] && animStep[i] >= 4))

        facingLeft[i] = !facingLeft[i];

      if (facingLeft[i])

        animStep[i]--;
      else

        animStep[i]++;

      // Integer division truncates toward zero, so at animStep 1 or -1 bounce does not move; at 4
      // it moves by 2.
      bounce[i] += animStep[i] / 2;
    }
  }

  /**
   * Called once per frame. It runs the shake, then the state machine for this squad's behaviour
   * kind, then frame animation.
   */
  public final void update() {

    // Once 300 ms have passed, the shake ends and both offsets return to zero.
    if (flashing)

      if (battle.frameTime - flashTime >= 300) {

        flashing = false;

        animFrame = 0;
        bobOffset = 0;

      } else {

        // While flashing, animFrame alternates between +2 and -2 every update, and paintUnits
        // passes it as the x offset, so the squad shakes for 300 ms. bobOffset shakes it as far
        // up and down, by a random -2..2.
        if (animFrame > 0)

          animFrame = -2;
        else

          animFrame = 2;

        bobOffset = MainCanvas.random.nextInt() % 3;
      }

    // Roles 0, 1 and 5 (archer, wizard, catapult, wyvern, spider, king) fire; role 6 (wisp) uses
    // the siege; roles 2, 3 and 4 (soldier, lizard, golem, skeleton) charge below.
    if (roleTable[info.unitType] == 1 ||
        roleTable[info.unitType] == 5 ||
        roleTable[info.unitType] == 0)

      updateShots();

    else if (roleTable[info.unitType] == 6)

      updateSiege();

      // Melee units.
    else {

      switch (state) {

        // Pause before each unit's advance.
        case 0:

          // Waits 200 ms after begin() before charging.
          if (battle.frameTime - stateTime < 200)

            break;

          // Skeletons count up from 0 in steps of 3; the other melee kinds walk an arc with
          // animStep going from -6 to 7.
          if (kind == 4) {

            for (int i = 0; i < liveCount; i++) {

              setFrame(i, frames[1]);

              animStep[i] = 0;
            }

          } else

            for (int i = 0; i < animStep.length; i++)

              animStep[i] = -6;

          state = 2;

          break;

        case 2:

          // One more unit joins each update, so the charge starts with the units one update apart.
          if (phase < liveCount)

            phase++;

          boolean done = true;

          for (int i = 0; i < phase; i++) {

            if (kind == 4) {

              // -1 marks a skeleton that has already arrived and struck.
              if (animStep[i] == -1)

                continue;

              // Advance the skeleton.
              units[i].setPosition(units[i].posX + stepOffsets[side],
                                   units[i].posY);

              // A skeleton needs 8 updates to reach 24 and so moves 24 px before striking.
              animStep[i] += 3;

              if (animStep[i] >= 24) {

                setFrame(i, frames[2]);

                Sprite skull =
                        Sprite.createSprite(null, 0, 0, 1, 800, (byte) 2);

                skull.setPosition(units[i].posX +
                                  mirrorX(skull, sprite.getWidth()),
                                  units[i].posY + sprite.getHeight());

                battle.activeSprites.addElement(skull);

                Sprite slash = Sprite.createSprite(swingSprite,
                                                   0, 0,
                                                   1, 150,
                                                   (byte) 0);

                slash.setPosition(units[i].posX + mirrorX(slash, 24),
                                  units[i].posY + 3);

                battle.activeSprites.addElement(slash);

                animStep[i] = -1;

              } else

                done = false;

            } else

              // Ordinary melee.
              if (animStep[i] <= 6) {

              // The walking order is set only on the first step of the arc.
              if (animStep[i] == -6)
                setFrame(i, frames[1]);

              // The y step equals animStep, from -6 to 6, which adds up to 0, so the unit rises
              // and lands back on its row after 13 updates and 39 px.
              units[i].setPosition(
                      units[i].posX +
                      stepOffsets[side],
                      units[i].posY + animStep[i]);

              animStep[i]++;

              done = false;

            } else

              // Display slash.
              if (animStep[i] == 7) {

              // Moving to 8 makes the strike happen once; later updates skip this unit.
              animStep[i]++;

              // Only soldiers and lizards (kind 2) draw a slash; golems (kind 3) go back to idle
              // without one.
              if (kind == 2) {

                setFrame(i, frames[0]);

                Sprite movingSlash = Sprite.createSprite(swingSprite, 0, 0, 1, 150, (byte) 0);

                movingSlash.setPosition(units[i].posX + mirrorX(movingSlash, 14),
                                        units[i].posY + 4);

                battle.activeSprites.addElement(movingSlash);
              }
            }
          }

          // Stays in state 2 until every started unit has finished its charge.
          if (!done)

            break;

          // All units are done.
          for (int i = 0; i < animStep.length; i++) {

            // Reset for next phase.
            if (kind == 4) {

              animStep[i] = 0;

            } else

              animStep[i] = -6;
          }

          phase = 0;

          state = 5;

          // Losses are shown only once all units have struck; state 5 then waits before the walk
          // back.
          opponent.retire();

          battle.waitFor(200);

          stateTime = battle.frameTime;

          break;

        case 3:

          // phase was reset to 0, so the return is staggered the same way as the charge.
          if (phase < liveCount)

            phase++;

          done = true;

          for (int i = 0; i < phase; i++) {

            if (kind == 4) {

              // Return to starting coordinates.
              if (animStep[i] == -1)
                continue;

              units[i].setPosition(units[i].posX - stepOffsets[side],
                                   units[i].posY);

              animStep[i] += 3;

              if (animStep[i] >= 24) {

                // The skeleton walked 24 px forward, jumped 18 px back, walked 24 px back and now
                // jumps 18 px forward, ending on its starting x.
                units[i].setPosition(units[i].posX + lungeOffsets[side],
                                     units[i].posY);

                setFrame(i, frames[0]);

                animStep[i] = -1;

              } else

                done = false;

            } else

              // Walk back.
              if (animStep[i] <= 6) {

              // Golems are left out because their frame table has only two orders, so frames[2]
              // would be out of range.
              if (info.unitType != 6 &&
                  animStep[i] == -6)

                setFrame(i, frames[2]);

              units[i].setPosition(units[i].posX - stepOffsets[side],
                                   units[i].posY + animStep[i]);

              animStep[i]++;

              done = false;

            } else

              if (animStep[i] == 7) {

              animStep[i]++;

              setFrame(i, frames[0]);
            }
          }

          if (!done)

            break;

          // All units are back, so the sequence ends and the squad parks in state 6.
          finished = true;
          state = 6;

          stateTime = battle.frameTime;

          break;

        case 5:

          // Ordinary melee turns back after 50 ms; skeletons wait 400 ms and jump back first.
          if (kind != 4) {

            if (battle.frameTime -
                stateTime >= 50)

              state = 3;

            break;
          }

          if (battle.frameTime - stateTime < 400)

            break;

          for (int i = 0; i < liveCount; i++) {

            units[i].setPosition(units[i].posX -
                                 lungeOffsets[side],
                                 units[i].posY);

            setFrame(i, frames[3]);
          }

          // Back to starting position.
          state = 3;

          break;
      }
    }

    if (info.unitType == 8) {
      // Wyverns bob.
      for (int i = 0; i < units.length; i++) {

        if (attacking)

          continue;

        // When bounce reaches -8 or more, animStep is reset to -6 so bounce turns around, and the
        // wing frame is advanced.
        if (bounce[i] >= -8) {

          // Flap wings when the wyvern reaches the top.
          animStep[i] = -6;
          units[i].nextFrame();
          lastFxTime = battle.frameTime;

        } else if (units[i].frameIndex == 1)

          if (battle.frameTime - lastFxTime >= 200)

            units[i].nextFrame();

        animStep[i]++;
        // The shift floors, so -5 >> 2 is -2 and 3 >> 2 is 0; bounce keeps moving toward -8 until
        // the next reset.
        bounce[i] += animStep[i] >> 2;
      }
    } else {

      // All other kinds.
      for (int i = 0; i < units.length; i++) {

        // Advances each sprite whenever interval has passed since its last frame change.
        if (battle.frameTime -
            lastFrameTime[i] >= interval) {

          units[i].nextFrame();

          lastFrameTime[i] = (int) battle.frameTime;
        }
      }
    }
  }

  /**
   * Applies losses set from outside: survivorCount must lie between 0 and maxCount. The lost
   * sprites are taken from the front of units.
   */
  public final void retire() {

    startFlash();

    // With maxCount 5 and survivorCount 3, removedCount is 2; units[0] and units[1] get death
    // effects and units[2..4] are kept.
    removedCount = maxCount - survivorCount;
    liveCount = survivorCount;
    displayCount = reserveCount;

    // Effects for each lost unit.
    for (int i = 0; i < removedCount; i++) {

      Sprite soul =

              Sprite.createSprite(battle.soulSprite,
                                  0, -2,
                                  1, 150,
                                  (byte) 0);

      Sprite spark =

              Sprite.createSprite(battle.redSparkSprite,
                                  0, 0,
                                  1, 100,
                                  (byte) 0);

      // The soul and spark are centred on the lost unit, 3 px below its feet.
      soul.setPosition(units[i].posX + (units[i].getWidth() - soul.getWidth()) / 2, units[i].posY + units[i].getHeight() - soul.getHeight() + 3);

      spark.setPosition(units[i].posX + (units[i].getWidth() - spark.getWidth()) / 2, units[i].posY + units[i].getHeight() - spark.getHeight() + 3);

      battle.activeSprites.addElement(soul);

      battle.activeSprites.addElement(spark);

      Sprite ghost =

              Sprite.createSprite(null, 0, 0, 1, 800, (byte) 2);

      ghost.setPosition(units[i].posX + (units[i].getWidth() >> 1), units[i].posY + (units[i].getHeight() >> 1));

      battle.activeSprites.addElement(ghost);
    }

    // Keep only the survivors.
    Sprite[] survivors = new Sprite[liveCount];

    System.arraycopy(units, removedCount,
                     survivors, 0,
                     liveCount);

    units = survivors;
  }

  /**
   * Draws this squad's half of the screen at (x, y): tiles, backdrop, unit count, status icons and
   * the terrain defense panel.
   */
  public final void paintField(Graphics g, int x, int y) {

    g.translate(x, y);

    // Paint tiles.
    int drawX = 0;

    for (int col = 0, length = tileCols; col < length; col++) {

      int colY = groundY;

      for (int row = 0, width = tileRows; row < width; row++) {

        tileSprites[tileMap[col][row]].draw(g, drawX, colY);

        // Tiles are spaced a fixed 24 px in both directions.
        colY += 24;
      }

      // Tile width.
      drawX += 24;
    }

    // Cover the gap from groundY to 0 with the sky/ceiling image.
    if (background != null) {

      // The backdrop is repeated along the top, from 0 to groundY.
      short bgWidth = background.width;
      // A last, partial copy fills the rest of the half, as the tiles do. With a half width of
      // 120 and a 50 px image, three copies cover 0..150.
      int bgX = 0, bgLen = MainCanvas.halfScreenWidth / bgWidth;

      if (MainCanvas.halfScreenWidth % bgWidth != 0)
        bgLen++;

      for (int i = 0; i < bgLen; i++) {

        background.draw(g, bgX, 0);

        bgX += bgWidth;
      }
    }

    // Paint the unit count.
    String fraction = displayCount + "";

    // The count is centred across the half width near the top.
    MainCanvas.drawTextLine(g, fraction,

                            (MainCanvas.halfScreenWidth -
                             MainCanvas.textWidth((byte) 1, fraction)) / 2,

                            2, 1);

    // Status icons are right-aligned 4 px from the edge; when both flags are set, the second icon
    // is drawn to the left of the first.
    int drawX4 =

            MainCanvas.halfScreenWidth - battle.statusSprite.getWidth() -

            4;

    if ((info.statusFlags & 1) != 0) {

      battle.statusSprite.setFrame(0);

      battle.statusSprite.draw(g, drawX4, 2);

      drawX4 -= battle.statusSprite.getWidth();
    }

    if ((info.statusFlags & 2) != 0) {

      battle.statusSprite.setFrame(1);

      battle.statusSprite.draw(g, drawX4, 2);
    }

    // Draw terrain data panel.
    int panelX = (MainCanvas.halfScreenWidth -
                  battle.defensePanel.width) /
                 2;

    // The panel sits just below the count line.
    int panelY = MainCanvas.fontHeight((byte) 1) + 4;

    battle.defensePanel.draw(g, panelX, panelY);

    byte defense = PlayStage.terrainDefense[terrain];

    // The panel shows the terrain's defense, followed by "+bonus" only when the unit gets more from
    // it.
    int bonus =

            battle.terrainBonus((byte) terrain,

                                  info) -

            defense;

    // Display panel bonuses.
    StringBuffer values = new StringBuffer().append(defense);

    // With a terrain defense of 2 and terrainBonus returning 3, the panel reads "2+1".
    if (bonus > 0)

      values.append("+" + bonus);

    MainCanvas.drawTextLine(g, values.toString(),

                            panelX + 28,

                            panelY + 5, 0);

    // Undoes the translation so later drawing uses screen coordinates again.
    g.translate(-x, -y);
  }

  public final void paintUnits(Graphics graphics) {

    // The white fill is drawn before the units, so they stay visible during the wisp flash.
    if (battle.whiteFlash) {

      graphics.setColor(0xFFFFFF);

      graphics.fillRect(0, 0,

                        MainCanvas.screenWidthScaled,

                        MainCanvas.screenHeightScaled);
    }

    // Draw the units.
    for (int i = 0; i < liveCount; i++) {

      Sprite unit = units[i];

      if (info.unitType == 4)
        unit.draw(graphics, animFrame, bobOffset + bounce[i]);
      else
        unit.draw(graphics, animFrame, bobOffset + bounce[i]);
    }
  }

  /**
   * Shadow y comes from the unit's original formation row rather than its current position, so
   * shadows stay on the ground while units hop. Adding removedCount maps a trimmed units index
   * back to its formation slot.
   */
  public final void paintShadows(Graphics g) {

    g.setColor(COL_SHADOW);

    for (int i = 0; i < liveCount; i++) {

      Sprite unit = units[i];

      // Only kinds 1, 2, 3 and 6 (wyvern, soldier, lizard, golem, wisp) get an ellipse a quarter
      // of the sprite's height, placed at four fifths of its height.
      if (kind == 1 || kind == 2 || kind == 3)

        g.fillArc(unit.posX, unitPositions[i + removedCount][1] +
                             ((unit.getHeight() * 4) / 5),
                  unit.getWidth(), unit.getHeight() / 4, 0, 360);

      else if (kind == 6)

        g.fillArc(unit.posX,
                  unitPositions[i + removedCount][1] +
                  ((unit.getHeight() * 4) / 5),

                  unit.getWidth(), unit.getHeight() / 4, 0, 360);
    }
  }
}
