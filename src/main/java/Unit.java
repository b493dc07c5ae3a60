/*
 * Represents one game unit as a sprite, backed by per-type tables that loadUnits fills from
 * units.bin for 11 types and indexed by unitType. loadUnits must run first, since it sets the
 * shared world that the constructor, combat and movement code all query. Movement works in steps:
 * computeMoveMap or markMovement fill a caller's grid, moveTo builds a waypoint Vector with
 * findPath, and update walks it a few pixels per call before calling world.unitArrived. Combat
 * runs through attack, which lowers the target's strength and adds experience for levelUp. die
 * then rebuilds status flag 2 on the dead unit's allies.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 单位类 - 代表游戏中的所有单位实例
 */
public final class Unit
    extends Sprite {

  /**
   * Set only by loadUnits; the constructor reads it for the sprite and registers the new unit in
   * world.units.
   */
  public static PlayStage world;                    // 游戏世界引用

  public String name;                               // 名称
  public short level;                               // 等级
  public short experience;                          // 经验值
  /**
   * Holds the same array as formations[unitType], not a copy; getDisplayCount reads its length.
   */
  public byte[][] formation;                        // 按类型加载的坐标对表
  public Vector path;                               // 移动路径
  /**
   * Index of the waypoint being walked toward; update advances it each time both pixel coordinates
   * land on a 24-pixel grid point.
   */
  public short pathIndex;                           // 路径当前位置索引
  public long lastUpdateTime;                       // 上次动画更新时间
  public byte unitType;                             // 单位类型
  public byte owner;                                // 所有者（player/enemy）
  /**
   * Tile coordinates; posX/posY hold pixels (tile times 24). During a walk these keep the start
   * tile until update finishes the path.
   */
  public short tileX, tileY;                        // 在网格中的坐标
  /**
   * create sets it to 10; attack scales outgoing damage by strength/10 and never takes a target
   * below 0.
   */
  public short strength;                            // 兵力（1-10）
  /**
   * 0 idle, 1 walking a path in update, 2 set by die; paintStatus draws nothing extra when it is
   * 3.
   */
  public byte state;                                // 当前动作状态
  /**
   * Change only through addStatus/removeStatus so that applyStatus rebuilds the bonus fields to
   * match.
   */
  public byte statusFlags;                          // 状态标志（位1、位2）
  public short moveBonus;                           // 移动力临时加成
  public short attackBonus;                         // 攻击力临时加成
  public short defenseBonus;                        // 防御力临时加成

  // 闪烁效果
  public boolean blinking;                          // 是否正在闪烁
  public boolean blinkVisible = true;                    // 闪烁时显示状态
  public int blinkDuration;                         // 闪烁持续时间
  public long blinkStart;                           // 闪烁开始时间
  public int extraCount;

  /**
   * Per-type tables, indexed by unitType 0..10 and filled by loadUnits.
   */
  public static byte[] moveRange = new byte[11];    // 移动范围
  public static byte[] attackPower = new byte[11];  // 攻击力
  public static byte[] defensePower = new byte[11]; // 防御力
  public static byte[] attackRange = new byte[11];  // 攻击范围
  public static byte[] minRange = new byte[11];     // 最小攻击范围
  public static byte[][][] formations = new byte[11][][]; // 每种类型的坐标对表
  public static short[] cost = new short[11];       // 部署费用
  /**
   * loadUnits ORs in one bit per listed index, so index 6 sets 64 and index 9 sets 512.
   */
  public static final short[] abilityMask = new short[11]; // 技能标志掩码

  /**
   * 构造函数 - 创建新的单位实例
   */
  private Unit(byte type, byte owner, int x, int y) {
    super(world.getUnitSprite(owner, type));
    this.state = 0;
    this.tileX = (short) x;
    this.tileY = (short) y;
    // 24 pixels per tile, so tile (3,2) starts at pixel (72,48).
    this.posX = (short) (x * 24);
    this.posY = (short) (y * 24);
    this.setPosition(x * 24, y * 24);
    world.units.addElement(this);
  }

  /**
   * Blinking is timed against world.frameTime; update toggles blinkVisible on each call until
   * duration has passed, and draw shakes the sprite meanwhile.
   */
  public final void blink(int duration) {
    this.blinking = true;
    this.blinkStart = world.frameTime;
    this.blinkDuration = duration;
  }

  /**
   * 创建单位实例
   */
  public static final Unit create(byte type, byte owner, int x, int y) {
    // The constructor registers the unit before type and owner are set, so they are only filled in
    // here afterwards.
    Unit unit = new Unit(type, owner, x, y);
    unit.unitType = type;
    unit.owner = owner;
    unit.strength = 10;
    unit.formation = formations[type];
    return unit;
  }

  /**
   * === 战斗系统 - 攻击计算 ===
   * 计算攻击伤害并返回造成的伤害值
   */
  public final int attack(Unit target) {
    // 1. 获取攻击力（基础值 + 状态加成）
    int attackValue = attackPower[unitType] + attackBonus;

    // 2. 攻击方有能力64且目标有能力1时+2
    if (hasAbility((short) 64) && target.hasAbility((short) 1)) {
      attackValue += 2;
    }

    // 3. 类型4攻击类型10时+3
    if (unitType == 4 && target.unitType == 10) {
      attackValue += 3;
    }

    // 4. 计算随机修正值
    int attackRoll = level + MainCanvas.randomInt() % 20;
    if (attackRoll >= 19) {
      attackValue += 2;  // 大成功
    } else if (attackRoll >= 17) {
      attackValue++;     // 成功
    } else if (attackRoll <= -19) {
      attackValue -= 2;  // 大失败
    } else if (attackRoll <= -17) {
      attackValue--;     // 失败
    }

    // 5. 计算防守方的防御力
    int defenseValue = defensePower[target.unitType] + target.defenseBonus;

    // 6. 目标的随机修正值
    int defenseRoll = target.level + MainCanvas.randomInt() % 20;
    if (defenseRoll >= 19) {
      defenseValue += 2;
    } else if (defenseRoll >= 17) {
      defenseValue++;
    } else if (defenseRoll <= -19) {
      defenseValue -= 2;
    } else if (defenseRoll <= -17) {
      defenseValue--;
    }

    // 7. 应用地形加成
    byte terrainType = world.terrainAt(target.tileX, target.tileY);
    // Integer division truncates. Example: attack 6, defense 4 and terrain bonus 2 give 6 - 6*2/3
    // = 2; at strength 5 this becomes 2*5/10 = 1.
    int finalDamage = attackValue - (defenseValue + world.terrainBonus(terrainType, target)) * 2 / 3;

    // 8. 根据攻击方兵数量修正伤害
    finalDamage = finalDamage * strength / 10;

    // 9. 减少防守方兵力
    if (finalDamage > target.strength) {
      finalDamage = target.strength;
    } else if (finalDamage < 0) {
      finalDamage = 0;
    }
    target.strength -= finalDamage;

    // 10. 获得经验值
    experience += (attackPower[target.unitType] + defensePower[target.unitType]) * finalDamage;

    return finalDamage;
  }

  /**
   * === 升级系统 ===
   * 根据获得的经验值升级
   */
  public final boolean levelUp() {
    // Thresholds are 75, 150 and 300 for levels 0, 1 and 2, and level stops at 3. Experience
    // resets to 0, so any surplus is lost.
    if (level < 3 && experience >= 75 << level) {
      experience = 0;
      level++;
      return true;
    }
    return false;
  }

  /**
   * 判断是否能与目标进行攻击（仅适用于近战）
   */
  public final boolean canAttackAt(Unit target, int x, int y) {
    if (strength <= 0) {
      return false;
    }
    // 计算曼哈顿距离 - 仅相邻格子可攻击
    if (Math.abs(this.tileX - x) + Math.abs(this.tileY - y) == 1) {
      if (minRange[unitType] == 1) {
        return true;
      }
    }
    return false;
  }

  /**
   * === 状态效果系统 ===
   * 添加状态标志
   */
  public final void addStatus(byte status) {
    statusFlags |= status;
    applyStatus();
  }

  /**
   * === 状态效果系统 ===
   * 移除状态标志
   */
  public final void removeStatus(byte status) {
    statusFlags &= ~status;
    applyStatus();
  }

  /**
   * 应用所有状态效果的数值修饰
   */
  public final void applyStatus() {
    // Bonuses are rebuilt from zero, so adding a flag that is already set changes nothing. Flags 1
    // and 2 together give move -1, attack 0 and defense -1.
    this.moveBonus = 0;
    this.attackBonus = 0;
    this.defenseBonus = 0;

    // 状态标志1：所有能力-1
    if ((statusFlags & 1) != 0) {
      this.moveBonus--;
      this.attackBonus--;
      this.defenseBonus--;
    }

    // 状态标志2：攻击+1
    if ((statusFlags & 2) != 0) {
      this.attackBonus++;
    }
  }

  /**
   * Sets the tile and pixel fields but does not call setPosition.
   */
  public final void setTile(int x, int y) {
    this.tileX = (short) x;
    this.tileY = (short) y;
    this.posX = (short) (x * 24);
    this.posY = (short) (y * 24);
  }

  /**
   * Example: 3 formation entries give 10/3 = 3 strength per figure, so strength 7 shows 7/3 = 2
   * plus one for the remainder, making 3. Strength 10 shows exactly 3 because it is excluded from
   * rounding up.
   */
  public final int getDisplayCount() {
    int units = 10 / formation.length;
    int displayCount = strength / units;
    if (strength != 10 && strength % units > 0) {
      ++displayCount;
    }
    return displayCount;
  }

  public final int getAttackScore(int x, int y) {
    // Sum of level, base attack, base defense and the terrain bonus at (x,y), multiplied by
    // current strength.
    return (level + attackPower[unitType] + defensePower[unitType] +
            world.terrainBonus(world.terrainAt(x, y), this)) * strength;
  }

  /**
   * 标记以指定格为中心、在最小与最大攻击距离之间的格子
   */
  public final void markTargets(byte[][] targets, int startX, int startY) {
    // Scans the map-clamped square around the start tile and sets 127 on tiles whose Manhattan
    // distance lies in [min,max]. Positive entries left by computeMoveMap are kept, so reachable
    // tiles keep their remaining-move values. Example: min 1, max 2 from (5,5) marks (5,7) but not
    // (5,5).
    int minDist = minRange[unitType];
    int maxDist = attackRange[unitType];
    int startPosX = startX - maxDist;
    if (startPosX < 0) {
      startPosX = 0;
    }

    int startPosY = startY - maxDist;
    if (startPosY < 0) {
      startPosY = 0;
    }

    int endPosX = startX + maxDist;
    if (endPosX >= world.mapCols) {
      endPosX = world.mapCols - 1;
    }

    int endPosY = startY + maxDist;
    if (endPosY >= world.mapRows) {
      endPosY = world.mapRows - 1;
    }

    for (int x = startPosX; x <= endPosX; x++) {
      for (int y = startPosY; y <= endPosY; y++) {
        int dist = Math.abs(x - startX) + Math.abs(y - startY);
        if (dist >= minDist && dist <= maxDist) {
          if (targets[x][y] <= 0) {
            targets[x][y] = 127;
          }
        }
      }
    }
  }

  public final void markMovement(byte[][] targets) {
    // 具有能力512的单位只从当前位置标记攻击范围
    if (hasAbility((short) 512)) {
      this.markTargets(targets, this.tileX, this.tileY);
      return;
    }

    // Marks attack range from every tile reachable on foot. A value of 127 means marked by
    // markTargets rather than reached, so those tiles are skipped while the loop adds more of
    // them.
    this.computeMoveMap(targets);
    for (int x = 0; x < world.mapCols; x++) {
      for (int y = 0; y < world.mapRows; y++) {
        if (targets[x][y] <= 0 || targets[x][y] == 127) {
          continue;
        }
        this.markTargets(targets, x, y);
      }
    }
  }

  public final Unit[] findTargets(int x, int y, byte type) {
    return findUnitsInRange(x, y, minRange[this.unitType], attackRange[this.unitType], type);
  }

  /**
   * Alliance 0 returns units on layer 0 with another owner, 1 returns whatever is on layer 1, 2
   * returns layer-0 units with this owner, and any other value returns an empty array. The box is
   * not clamped, so unitAt also receives coordinates outside the map.
   */
  public final Unit[] findUnitsInRange(int x, int y, int minDist, int maxDist, byte alliance) {
    Vector v = new Vector();
    int xMin = x - maxDist;
    int yMin = y - maxDist;
    int xMax = x + maxDist;
    int yMax = y + maxDist;
    for (int ix = xMin; ix <= xMax; ++ix) {
      for (int iy = yMin; iy <= yMax; ++iy) {
        int distance = Math.abs(ix - x) + Math.abs(iy - y);
        if (distance < minDist || distance > maxDist) {
          continue;
        }
        if (alliance == 0) {
          Unit unit = world.unitAt(ix, iy, (byte) 0);
          if (unit == null || unit.owner == this.owner) {
            continue;
          }
          v.addElement(unit);
        }
        else if (alliance == 1) {
          Unit unit = world.unitAt(ix, iy, (byte) 1);
          if (unit == null) {
            continue;
          }
          v.addElement(unit);
        }
        else {
          if (alliance != 2) {
            continue;
          }
          Unit unit = world.unitAt(ix, iy, (byte) 0);
          if (unit == null || unit.owner != this.owner) {
            continue;
          }
          v.addElement(unit);
        }
      }
    }
    Unit[] result = new Unit[v.size()];
    v.copyInto(result);
    return result;
  }

  /**
   * === 移动系统 - 寻路算法 ===
   * 移动到指定位置
   */
  public final void moveTo(int x, int y) {
    // Setting state 1 hands the path to update, which walks it and then resets state to 0.
    this.path = this.findPath(this.tileX, this.tileY, x, y);
    this.pathIndex = 0;
    this.state = 1;
  }

  /**
   * === 寻路算法 - 从起点到目标点找最短路径 ===
   * 使用简化的贪心算法找路径
   */
  public final Vector findPath(int startX, int startY, int destX, int destY) {
    // Works backwards from the destination: it steps to the neighbour with the largest terrainMap
    // value (ties go up, down, left, right; off-map counts as 0), recurses from there, then
    // appends the destination. The Vector therefore runs from the start tile to the destination.
    Vector v = null;
    short[] pos = new short[]{(short) destX, (short) destY};

    if (startX == destX && startY == destY) {
      Vector vector = new Vector();
      vector.addElement(pos);
      return vector;
    }

    byte cost1 = 0, cost2 = 0, cost3 = 0, cost4 = 0;
    if (destY > 0) {
      cost1 = world.terrainMap[destX][destY - 1];
    }
    if (destY < world.mapRows - 1) {
      cost2 = world.terrainMap[destX][destY + 1];
    }
    if (destX > 0) {
      cost3 = world.terrainMap[destX - 1][destY];
    }
    if (destX < world.mapCols - 1) {
      cost4 = world.terrainMap[destX + 1][destY];
    }

    int maxCost = Math.max(Math.max(cost1, cost2), Math.max(cost3, cost4));
    if (maxCost == cost1) {
      v = this.findPath(startX, startY, destX, destY - 1);
    }
    else if (maxCost == cost2) {
      v = this.findPath(startX, startY, destX, destY + 1);
    }
    else if (maxCost == cost3) {
      v = this.findPath(startX, startY, destX - 1, destY);
    }
    else if (maxCost == cost4) {
      v = this.findPath(startX, startY, destX + 1, destY);
    }
    v.addElement(pos);

    return v;
  }

  public final void computeMoveMap(byte[][] map) {
    // Passing -1 skips no direction, and false means the whole reachable area is filled. The map
    // should start at 0 or below, because a tile is only written when the new remainder beats its
    // stored value.
    floodMove(map, this.tileX, this.tileY, moveRange[this.unitType] + this.moveBonus, -1, this.unitType, this.owner, false);
  }

  /**
   * === 移动系统 - 洪水填充算法计算可达范围 ===
   * 递归计算从起点可达的所有位置
   */
  public static final boolean floodMove(byte[][] moveMap, int startX, int startY, int remainMove, int cameFrom, byte unitType, byte owner, boolean noMenCheck) {
    // Each tile keeps the best remaining move found so far, and a visit with no more remaining
    // stops. This keeps the largest remainder per tile and ends the recursion.
    if (remainMove <= moveMap[startX][startY]) {
      return false;
    }

    moveMap[startX][startY] = (byte) remainMove;

    // With noMenCheck true, the search stops with true at the first tile, trying up, down, left,
    // right, that has no layer-0 unit, possibly the start itself; each caller then passes that
    // true back up.
    if (noMenCheck && world.unitAt(startX, startY, (byte) 0) == null) {
      return true;
    }

    // cameFrom is the step back to the previous tile (1 up, 2 down, 4 left, 8 right), which is
    // skipped; -1 skips none.
    if (cameFrom != 1) {
      // Off-map costs 10000 and a tile with another owner's unit costs 1000, so these come out
      // negative and are not entered. Example: 3 left with cost 1 recurses with 2.
      int up = remainMove - getMoveCost(startX, startY - 1, unitType, owner);
      if (up >= 0 && floodMove(moveMap, startX, startY - 1, up, 2, unitType, owner, noMenCheck) && noMenCheck) {
        return true;
      }
    }

    if (cameFrom != 2) {
      int down = remainMove - getMoveCost(startX, startY + 1, unitType, owner);
      if (down >= 0 && floodMove(moveMap, startX, startY + 1, down, 1, unitType, owner, noMenCheck) && noMenCheck) {
        return true;
      }
    }

    if (cameFrom != 4) {
      int left = remainMove - getMoveCost(startX - 1, startY, unitType, owner);
      if (left >= 0 && floodMove(moveMap, startX - 1, startY, left, 8, unitType, owner, noMenCheck) && noMenCheck) {
        return true;
      }
    }

    if (cameFrom != 8) {
      int right = remainMove - getMoveCost(startX + 1, startY, unitType, owner);
      if (right >= 0 && floodMove(moveMap, startX + 1, startY, right, 4, unitType, owner, noMenCheck) && noMenCheck) {
        return true;
      }
    }

    return false;
  }

  public static final int getMoveCost(int x, int y, byte unitType, byte owner) {
    if (x < 0 || y < 0 || x >= world.mapCols || y >= world.mapRows) {
      return 10000;
    }

    Unit unit = world.unitAt(x, y, (byte) 0);
    if (unit != null && unit.owner != owner) {
      return 1000;
    }

    byte terrain = world.terrainAt(x, y);

    // Ability 1 is checked first and makes every open tile cost 1. Ability 2 costs 1 on terrain 5
    // and double elsewhere, so a terrainCost of 2 becomes 4. A unit with this owner does not
    // block.
    if (hasAbilityBit(unitType, (short) 1)) {
      return 1;
    }
    if (hasAbilityBit(unitType, (short) 2)) {
      if (terrain == 5) {
        return 1;
      }
      return PlayStage.terrainCost[terrain] * 2;
    }
    return PlayStage.terrainCost[terrain];
  }

  public final void update() {
    if (this.blinking) {
      if (world.frameTime - this.blinkStart >= this.blinkDuration) {
        this.blinking = false;
      }
      else {
        this.blinkVisible = !this.blinkVisible;
      }
    }

    // The first waypoint is the start tile, so the first call moves nothing and only advances the
    // index. Each later call moves 6 pixels along x before y, which is four calls per tile.
    if (this.state == 1) {
      if (this.pathIndex >= this.path.size()) {
        this.state = 0;
        // The tile is derived from pixels only after the last waypoint is reached;
        // world.unitArrived is called after state and path are cleared.
        this.tileX = (short) (this.posX / 24);
        this.tileY = (short) (this.posY / 24);
        this.path = null;
        this.pathIndex = 0;
        world.unitArrived(this);
      }
      else {
        short[] pos = (short[]) this.path.elementAt(this.pathIndex);
        int dx = pos[0] * 24;
        int dy = pos[1] * 24;
        if (dx < this.posX) {
          this.posX -= 6;
        }
        else if (dx > this.posX) {
          this.posX += 6;
        }
        else if (dy < this.posY) {
          this.posY -= 6;
        }
        else if (dy > this.posY) {
          this.posY += 6;
        }
        if (this.posX % 24 == 0 && this.posY % 24 == 0) {
          ++this.pathIndex;
        }
      }
      super.setPosition(this.posX, this.posY);
    }
    else {
      // When idle, the animation advances at most once per 200 frameTime units.
      if (world.frameTime - this.lastUpdateTime >= 200L) {
        this.nextFrame();
        this.lastUpdateTime = world.frameTime;
      }
    }
  }

  public static final boolean hasAbilityBit(byte type, short flag) {
    return (abilityMask[type] & flag) != 0;
  }

  public final boolean hasAbility(short flag) {
    return hasAbilityBit(this.unitType, flag);
  }

  public final void die() {
    this.state = 2;
    // Removes whatever unitAt finds on layer 1 at this tile from world.units.
    Unit grave = world.unitAt(this.tileX, this.tileY, (byte) 1);
    if (grave != null) {
      world.units.removeElement(grave);
    }
    // Flag 2 is cleared from every ally first. Then it is granted again only to allies within 1 to
    // 2 tiles of another ally with ability 256, so bonuses that depended on this unit are dropped.
    for (int i = 0, size = world.units.size(); i < size; i++) {
      Unit u = (Unit) world.units.elementAt(i);
      if (u.owner == this.owner) {
        u.removeStatus((byte) 2);
      }
    }
    for (int i = 0, size = world.units.size(); i < size; i++) {
      Unit u = (Unit) world.units.elementAt(i);
      if (u == this || u.owner != this.owner || !u.hasAbility((short) 256)) {
        continue;
      }
      Unit[] units = u.findUnitsInRange(u.tileX, u.tileY, 1, 2, (byte) 2);
      for (int j = 0; j < units.length; j++) {
        units[j].addStatus((byte) 2);
        world.spawnEffect(world.sparkleSprite, units[j].posX, units[j].posY, 0, 0, 1, 50);
      }
    }
    world.lastKilled = this;
  }

  public static final byte[] identityBytes() {
    // Index i holds i, so a maxUnitType of 3 gives {0,1,2,3}.
    byte[] identity = new byte[world.maxUnitType + 1];
    for (byte i = 0; i <= world.maxUnitType; ++i) {
      identity[i] = i;
    }
    return identity;
  }

  public final void draw(Graphics g, int drawX, int drawY) {
    if (this.blinking) {
      // Alternating blinkVisible shifts the sprite 2 pixels left, then right, making it shake.
      int offsetX = this.blinkVisible ? -2 : 2;
      int offsetY = MainCanvas.randomInt() % 1;
      super.draw(g, drawX + offsetX, drawY + offsetY);
    }
    else {
      super.draw(g, drawX, drawY);
    }
  }

  public final void paintStatus(Graphics g, int drawX, int drawY) {
    drawX += this.posX;
    drawY += this.posY;
    // Offsets are added to the pixel position. State 2 draws the marker near the bottom-right
    // corner, and strength below 10 is printed at the bottom-left.
    if (this.state != 3) {
      if (this.state == 2) {
        world.markerSprite.draw(g,
                                drawX + this.getWidth() - 7,
                                drawY + this.getHeight() - 5);
      }
      if (this.strength < 10) {
        MainCanvas.drawTextLine(g,
                                "" + this.strength, drawX,
                                drawY + this.getHeight() - 5, 0);
      }
    }
  }

  public static final void loadUnits(PlayStage world) throws Exception {
    Unit.world = world;
    // Each of the 11 records holds five stat bytes, a big-endian short cost, a count followed by
    // that many byte pairs, and an ability count followed by that many bit indices.
    DataInputStream dataInputStream = new DataInputStream(MainCanvas.openResource("units.bin"));
    for (int i = 0; i < 11; ++i) {
      Unit.moveRange[i] = dataInputStream.readByte();
      Unit.attackPower[i] = dataInputStream.readByte();
      Unit.defensePower[i] = dataInputStream.readByte();
      Unit.attackRange[i] = dataInputStream.readByte();
      Unit.minRange[i] = dataInputStream.readByte();
      Unit.cost[i] = dataInputStream.readShort();
      byte patternCount = dataInputStream.readByte();
      Unit.formations[i] = new byte[patternCount][2];
      for (int j = 0; j < patternCount; ++j) {
        Unit.formations[i][j][0] = dataInputStream.readByte();
        Unit.formations[i][j][1] = dataInputStream.readByte();
      }
      byte abilityCount = dataInputStream.readByte();
      for (byte k = 0; k < abilityCount; ++k) {
        // Bits are ORed in without clearing, so a second load keeps the earlier bits; index 8
        // gives 256.
        Unit.abilityMask[i] |= 1 << dataInputStream.readByte();
      }
    }
    dataInputStream.close();
  }
}
