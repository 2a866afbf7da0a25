/*
 * Drives one on-screen creature through a numbered state machine: it patrols a path and turns
 * around, chases a nearby player point, holds it, pulls it through physics impulses, and in state
 * 9 arcs onto a player's anchor and awards score. The owner calls setKind first to load the
 * sprite, then setHome, setPath and reset, then update every frame with per-player arrays,
 * followed by draw. update returns the index of the player grabbed that frame, or -1. Every state
 * change goes through setState, which clears arrived for all states except 0 and 8. A static
 * Vector gathers every sprite created so releaseAll can free them together.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Character {
  public int posX;
  public int posY;
  private int homeX;
  private int homeY;
  private int minX;
  private int minY;
  private int maxX;
  private int maxY;
  /**
   * Baseline Y for the state 9 arc; faceTarget sets it to the grab position and state 9 eases it
   * toward the player's anchorY.
   */
  private int targetY;
  /**
   * Either 1 or -1; picks the order of the patrol endpoints and which walking or turning animation
   * row is used.
   */
  private int direction;
  private int waitTime;
  public int state;
  /**
   * States in which a nearby player point can be picked up (0, 1 and 12); only consulted inside an
   * active state.
   */
  private static boolean[] collisionStates;

  /**
   * States that run the proximity check and are drawn; 7 and 11 are absent, so a creature in
   * either is neither drawn nor able to grab.
   */
  private static boolean[] activeStates;

  public int kind;
  /**
   * Index of the player being chased, held or pulled; state 0 sets it to -1 on every frame.
   */
  public int targetIndex;
  private int lastTarget;
  public int distance;
  public int zone;
  private int lane;
  /**
   * Hold limit for state 5, in the same units as delta; reset draws it around the per-kind base
   * value.
   */
  private int patience;
  private int holdTime;
  private int angleOffset;
  /**
   * True while the patrol interpolates between path endpoints; false while walking back home.
   */
  private boolean arrived;
  private int tick;
  /**
   * Time to cover the patrol path once, derived from its length in setPath; divides tick when
   * interpolating.
   */
  private int duration;
  private int animIndex;
  private int frameTime;
  /**
   * stepTimer accumulates delta in state 6 and is compared against the per-kind threshold in stats
   * column 19 + stepIndex.
   */
  private int stepTimer;
  private int stepIndex;
  /**
   * Pull values written as multiples of 65536, the same scale used for the physics impulses in
   * state 10.
   */
  public int pullX;
  public int pullY;
  /**
   * Offset from the player's anchor captured by faceTarget; state 9 shrinks it to zero over 800
   * units of elapsed.
   */
  private int relX;
  private int relY;
  /**
   * Angle on a 0-255 circle shifted left by 8 for AnimationPlayer.setGlobalRotation; 0 means draw
   * unrotated.
   */
  private int rotation;
  /**
   * Unshifted angle from the last faceTarget call; state 9 rotates from it toward 192.
   */
  private int baseAngle;
  private int elapsed;
  private AnimationPlayer sprite;
  /**
   * Holds the sprite of every setKind call so releaseAll can free them all at once.
   */
  private static Vector instances;
  private static Random random;

  static {
    // Both tables are indexed by state, so any state passed to setState must be below 13.
    collisionStates = new boolean[13];
    collisionStates[0] = true;
    collisionStates[1] = true;
    collisionStates[12] = true;
    activeStates = new boolean[13];
    activeStates[0] = true;
    activeStates[1] = true;
    activeStates[2] = true;
    activeStates[3] = true;
    activeStates[4] = true;
    activeStates[5] = true;
    activeStates[6] = true;
    activeStates[8] = true;
    activeStates[9] = true;
    activeStates[10] = true;
    activeStates[12] = true;
  }

  /**
   * Each construction replaces the shared static Random with a new time-seeded one, so all
   * instances draw from the most recent.
   */
  public Character() {
    random = new Random();
    random.setSeed(System.currentTimeMillis());
  }

  /**
   * Kind indexes both the sprite table below and LevelData.stats, so it must lie in 0..27; the new
   * player is also registered in instances.
   */
  public final void setKind(int kind) {
    this.kind = kind;
    int[][] animFrames = new int[][] {
        {65699, 65698, 65695, 65701, 65700, 65696, 65697,
            65702},
        {65716, 65707, 65710, 65714, 65704, 65706, 65711,
            65713},
        {65708, 65712, 65703, 65709, 65717, 65718, 65715,
            65705},
        {65725, 65720, 65719, 65726, 65723, 65722, 65721,
            65724},
        {65728, 65733, 65731, 65729, 65727, 65732, 65730,
            65734},
        {65741, 65746, 65743, 65744, 65748, 65747, 65745,
            65742},
        {65790, 65789, 65785, 65791, 65786, 65792, 65787,
            65788},
        {65781, 65782, 65778, 65777, 65783, 65779, 65780,
            65784},
        {65769, 65775, 65772, 65770, 65771, 65773, 65776,
            65774},
        {65798, 65794, 65796, 65793, 65800, 65797, 65795,
            65799},
        {65804, 65803, 65802, 65801, 65807, 65806, 65805,
            65808},
        {65906, 65867, 65878, 65863, 65897, 65872, 65907,
            65900},
        {65843, 65846, 65847, 65848, 65841, 65844, 65842,
            65845},
        {65864, 65894, 65873, 65879, 65905, 65890, 65895,
            65896},
        {65909, 65887, 65898, 65859, 65861, 65860, 65888,
            65901},
        {65880, 65881, 65899, 65866, 65903, 65883, 65869,
            65885},
        {65862, 65889, 65882, 65891, 65886, 65871, 65893,
            65974},
        {65856, 65902, 65865, 65874, 65868, 65858, 65884,
            65875},
        {65877, 65892, 65876, 65857, 65877, 65904, 65908,
            65870},
        {65821, 65822, 65813, 65818, 65815, 65811, 65817,
            65820},
        {65810, 65819, 65823, 65809, 65816, 65812, 65824,
            65814},
        {65839, 65834, 65840, 65836, 65838, 65837, 65835,
            65833},
        {65827, 65825, 65831, 65828, 65826, 65829, 65832,
            65830},
        {65935, 65942, 65941, 65939, 65936, 65937, 65940,
            65938},
        {65947, 65944, 65950, 65945, 65946, 65943, 65948,
            65949},
        {65953, 65958, 65954, 65952, 65965, 65960, 65957,
            65961},
        {65951, 65964, 65956, 65963, 65955, 65962, 65959,
            65966},
        {-1, -1, -1, -1, -1, -1, -1, -1}};
    int[] frameIds = animFrames[this.kind];
    FrameSet[] frames = ImageCache.loadAllFrames(frameIds);
    AnimationPlayer player = new AnimationPlayer(frames, true);
    if (instances == null) {
      instances = new Vector();
    }
    instances.addElement(player);
    this.sprite = player;
  }

  /**
   * Puts the creature back into patrol state 0 with a random facing and a random hold limit;
   * setKind must have run first because the sprite is used.
   */
  public final void reset(int lane, int zone, int distance) {
    this.lane = lane;
    this.zone = zone;
    this.distance = distance;
    int val = 0;
    this.waitTime = val;
    this.setState(val);
    this.lastTarget = 0;
    if (Math.abs(random.nextInt()) % 2 == 0) {
      this.direction = 1;
      // Animation row 1 goes with direction 1 and row 0 with direction -1, the same pairing used
      // by state 8 and restartPatrol.
      this.animIndex = 1;
    } else {
      this.direction = -1;
      this.animIndex = 0;
    }
    int base = LevelData.stats[this.kind][7];
    int range = LevelData.stats[this.kind][8];
    // The limit falls in [base - range/2, base + range/2); e.g. base 3000, range 1000 gives
    // 2500..3499. range must be positive since it is a modulus.
    this.patience = base - range / 2 + Math.abs(random.nextInt()) % range;
    val = 0;
    this.stepTimer = val;
    this.elapsed = val;
    this.stepIndex = val;
    this.rotation = val;
    this.holdTime = val;
    this.tick = val;
    this.sprite.setFrame(this.animIndex, 1, true);
    this.frameTime = 0;
    int totalFrames = this.sprite.getFrameCount();
    // Starting on a random frame keeps creatures of the same kind from animating in step.
    int randomFrame = Math.abs(random.nextInt()) % totalFrames;
    this.sprite.startAt(randomFrame);
  }

  /**
   * Runs one frame: caps per-player step sizes, advances the sprite, tests proximity, then
   * executes the current state. Every array is indexed by player and must hold at least
   * BattleScene.playerCount entries.
   */
  public final int update(int delta, int[] objX, int[] objY, boolean[] canGrab,
      boolean[] targetValid, boolean[] occupied, boolean[] canReach,
      int[] zoneX, int[] zoneY) {
    int hit = -1;
    int[] adjX = new int[BattleScene.playerCount];
    int[] adjY = new int[BattleScene.playerCount];
    int i;
    for (i = 0; i < BattleScene.playerCount; i++) {
      int dx = Math.abs(posX - objX[i]);
      // Step per axis is delta/5 but never more than the remaining gap, so the chase cannot
      // overshoot; e.g. delta 50 caps at 10, and a gap of 4 gives 4.
      adjX[i] = (delta / 5 < dx) ? delta / 5 : dx;
      int dy = Math.abs(posY - objY[i]);
      adjY[i] = (delta / 5 < dy) ? delta / 5 : dy;
    }
    sprite.advance(delta);
    // The first player that matches wins: setState(2) makes collisionStates false, so later
    // iterations skip the check.
    if (activeStates[this.state]) {
      for (i = 0; i < BattleScene.playerCount; i++) {
        if (collisionStates[this.state]) {
          int tx;
          int ty;
          int radius;
          boolean close;
          if (!BattleScene.players[i].paused) {
            tx = objX[i];
            ty = objY[i];
            radius = LevelData.stats[this.kind][9
                + BattleScene.players[i].arcStart];
            // The per-kind stat is scaled by 32/100; e.g. 50 gives radius 16, a 32 by 32 box
            // centred on the creature.
            radius = 32 * radius / 100;
            close = tx >= posX - radius && tx < posX + radius&&ty >= posY - radius &&ty < posY + radius;
            if (close && targetValid[i] && !occupied[i]) {
              targetIndex = i;
              this.lastTarget = this.targetIndex;
              this.setState(2);
            }
          }
        }
      }
    }
    switch (this.state) {
      case 0:
        this.targetIndex = -1;
        this.tick += delta;
        boolean flip = false;
        // Not yet on the path: walk home one pixel per axis each time tick passes 30, dropping 6
        // while above scrollY.
        if (!this.arrived) {
          if (this.sprite.isFinished()) {
            this.sprite.setFrame(this.animIndex, 1, true);
            this.frameTime = 0;
          }
          if (this.tick > 30) {
            this.tick = 0;
            if (this.posY < BattleScene.tileMap.scrollY) {
              this.posX++;
              this.posY += 6;
            } else {
              int dx = this.homeX - this.posX;
              int dy = this.homeY - this.posY;
              // Home lies opposite the facing, so the creature turns via state 8 instead of
              // stepping backwards.
              if (dx > 0 && this.direction == -1) {
                this.animIndex = 3;
                flip = true;
              } else {
                if (dx >= 0 || this.direction != 1) {
                  if (dx != 0) {
                    int inc = (dx > 0) ? 1 : -1;
                    this.posX += inc;
                  }
                  if (dy != 0) {
                    int inc = (dy > 0) ? 1 : -1;
                    this.posY += inc;
                  }
                  if (dx == 0 && dy == 0) {
                    this.arrived = true;
                    // Starting at half the duration places the interpolation at the path's
                    // midpoint, where home is expected to sit.
                    this.tick = this.duration / 2;
                  }
                  // Leaves the switch early, skipping the flip and animation checks below for this
                  // frame.
                  break;
                }
                this.animIndex = 2;
                flip = true;
              }
            }
          }
        } else {
          int startX;
          int startY;
          int endX;
          int endY;
          if (this.direction == -1) {
            startX = this.maxX;
            startY = this.maxY;
            endX = this.minX;
            endY = this.minY;
          } else {
            startX = this.minX;
            startY = this.minY;
            endX = this.maxX;
            endY = this.maxY;
          }
          // tick keeps growing past duration, so posX overshoots the end point and triggers the
          // turn; e.g. minX 100, maxX 200, duration 1000, tick 1100 gives posX 210.
          int interpX = (endX - startX) * this.tick / this.duration;
          this.posX = startX + interpX;
          int interpY = (endY - startY) * this.tick / this.duration;
          this.posY = startY + interpY;
          if (this.direction == -1) {
            if (this.posX < this.minX) {
              this.animIndex = 3;
              flip = true;
            }
          } else if (this.posX > this.maxX) {
            this.animIndex = 2;
            flip = true;
          }
        }
        if (flip) {
          this.tick = 0;
          this.sprite.setFrame(this.animIndex, 1, true);
          this.frameTime = 0;
          this.setState(8);
        } else if (this.sprite.isFinished()) {
          this.sprite.setFrame(this.animIndex, 1, true);
          this.frameTime = 0;
        }
        break;
      case 2:
        // Target lost: back off in state 3 instead of chasing.
        if (!targetValid[this.targetIndex] || !canReach[this.targetIndex]
            || occupied[this.targetIndex]) {
          this.setState(3);
          break;
        }
        // Strict bounds mean the creature must be within 1 pixel on each axis before it grabs.
        if (this.posX > objX[this.targetIndex] - 2
            && this.posX < objX[this.targetIndex] + 2
            && this.posY > objY[this.targetIndex] - 2
            && this.posY < objY[this.targetIndex] + 2) {
          this.holdTime = 0;
          if (!GameHud.leftVisible && this.targetIndex == 0) {
            GameHud.showLeft();
            GameHud.hideRight();
          }
          if (this.direction == -1) {
            this.animIndex = 4;
          } else {
            this.animIndex = 5;
          }
          this.sprite.setFrame(this.animIndex, -1, true);
          this.frameTime = 0;
          this.setState(5);
          break;
        }
        // The two X tests are exclusive; a target behind the facing starts a turn through state 8
        // rather than moving.
        if (objX[this.targetIndex] < this.posX) {
          if (this.direction == -1) {
            this.posX -= adjX[this.targetIndex];
          } else {
            this.tick = 0;
            this.animIndex = 2;
            this.sprite.setFrame(this.animIndex, 1, true);
            this.frameTime = 0;
            this.setState(8);
          }
        }
        if (objX[this.targetIndex] > this.posX) {
          if (this.direction == 1) {
            this.posX += adjX[this.targetIndex];
          } else {
            this.tick = 0;
            this.animIndex = 3;
            this.sprite.setFrame(this.animIndex, 1, true);
            this.frameTime = 0;
            this.setState(8);
          }
        }
        if (objY[this.targetIndex] < this.posY) {
          this.posY -= adjY[this.targetIndex];
        } else if (objY[this.targetIndex] > this.posY) {
          this.posY += adjY[this.targetIndex];
        }
        break;
      case 3:
        // Backs away along its facing until more than a quarter of the screen width from the
        // target, e.g. 60 pixels on a 240-wide screen, then patrols again.
        if (this.posX > objX[this.targetIndex] + (Display2.getScreenWidth() >> 2)
            || this.posX < objX[this.targetIndex]
                - (Display2.getScreenWidth() >> 2)) {
          this.setState(0);
          break;
        }
        if (this.direction == 1) {
          this.posX += delta / 5;
        } else {
          this.posX -= delta / 5;
        }
        break;
      case 4:
        this.pullX = -40 * 65536;
        this.posX = objX[this.targetIndex];
        this.posY = objY[this.targetIndex];
        int angle = 192;
        // faceTarget still runs on the frame that switches to state 6.
        if (this.posY >= BattleScene.minY) {
          this.setState(6);
        } else if (this.posY < BattleScene.tileMap.scrollY
            && this.posX - zoneX[this.targetIndex] < 32
            && this.posY > zoneY[this.targetIndex]) {
          angle = this.posX - zoneX[this.targetIndex];
        }
        if (this.kind == 27) {
          angle += 48;
        }
        this.faceTarget(angle, zoneX, zoneY);
        break;
      case 5:
        int giveUp = 0;
        // Gives up if the target becomes unusable, its lastIndex is set, or holdTime reaches
        // patience.
        if (!canReach[this.targetIndex] || occupied[this.targetIndex]
            || !targetValid[this.targetIndex]
            || BattleScene.players[this.targetIndex].lastIndex != -1) {
          giveUp = 1;
        } else if (this.holdTime < this.patience) {
          this.holdTime += delta;
          // While held the player is paused, which also stops the proximity check from choosing
          // it.
          BattleScene.players[this.targetIndex].paused = true;
          this.posX = objX[this.targetIndex];
          this.posY = objY[this.targetIndex];
          if (canGrab[this.targetIndex]) {
            int val = this.targetIndex;
            hit = val;
            // Marking the target invalid here keeps other creatures from grabbing it; the index is
            // returned to the caller as hit.
            targetValid[val] = false;
            this.animIndex = 6;
            this.sprite.setFrame(this.animIndex, -1, true);
            this.frameTime = 0;
            this.stepTimer = 0;
            this.stepIndex = 0;
            this.setState(6);
          } else {
            if (!GameHud.leftVisible && this.targetIndex == 0) {
              GameHud.showLeft();
              GameHud.hideRight();
            }
          }
        } else {
          giveUp = 1;
        }
        if (giveUp != 0) {
          if (this.targetIndex == 0) {
            GameHud.hideLeft();
          }
          this.tick = 0;
          if (this.direction == -1) {
            this.animIndex = 0;
          } else {
            this.animIndex = 1;
          }
          this.sprite.setFrame(this.animIndex, 1, true);
          this.frameTime = 0;
          this.setState(3);
        }
        break;
      case 6:
        // Crossing the threshold keeps the remainder in stepTimer and moves to the next of 10
        // columns (19..28), wrapping.
        if (this.stepTimer > LevelData.stats[this.kind][19 + this.stepIndex]) {
          this.stepTimer %= LevelData.stats[this.kind][19
              + this.stepIndex];
          this.stepIndex++;
          this.stepIndex %= 10;
          // Pull grows with distance; e.g. distance 900 gives (7+3)*5 = 50 and (4+2)*5 = 30.
          int pullStep = FixedPoint.fromInt((7 + this.distance / 300) * 5);
          int pullStepY = FixedPoint.fromInt((4 + this.distance / 400) * 5);
          this.pullX = -pullStep;
          this.pullY = -pullStepY;
          // Leaving the middle band, above one eighth or below six eighths of the minY..maxY span,
          // hands over to state 10.
          if (this.posY < BattleScene.minY + (BattleScene.maxY - BattleScene.minY) / 8
              || this.posY > BattleScene.minY + (BattleScene.maxY - BattleScene.minY) * 6
                  / 8) {
            this.setState(10);
          }
        }
        this.pullX -= 20 * 65536;
        this.posX = objX[this.targetIndex];
        this.posY = objY[this.targetIndex];
        this.angleOffset = 192;
        if (this.kind == 27) {
          this.angleOffset += 64;
        }
        this.faceTarget(this.angleOffset, zoneX, zoneY);
        this.stepTimer += delta;
        break;
      case 8:
        // Waits for the turn animation to finish, then reverses direction; setState(0) keeps
        // arrived, so an interrupted patrol resumes interpolating.
        if (this.sprite.isFinished() || 0 > this.sprite.getDuration()) {
          if (this.direction == -1) {
            this.direction = 1;
            this.animIndex = 1;
          } else {
            this.direction = -1;
            this.animIndex = 0;
          }
          this.sprite.setFrame(this.animIndex, 1, true);
          this.frameTime = 0;
          this.setState(0);
        }
        break;
      case 9:
        // Race mode 1 always targets player 0; mode 0 falls back to the last picked player if the
        // index is outside 0..1.
        if (RaceScreen.mode == 1 && this.targetIndex != 0) {
          this.targetIndex = 0;
        } else if (RaceScreen.mode == 0 && this.targetIndex != 0
            && this.targetIndex != 1) {
          this.targetIndex = this.lastTarget;
        }
        // elapsed can pass 800 by up to one delta, e.g. 790 + 30 = 820, which pushes the offset
        // just past zero and ends the arc.
        if (this.elapsed < 800) {
          this.elapsed += delta;
        }
        int angleTarget = 192;
        int angleDelta = angleTarget - this.baseAngle;
        this.rotation = this.baseAngle + angleDelta * this.elapsed / 800;
        this.rotation <<= 8;
        Rope pPlayer = BattleScene.players[this.targetIndex];
        int centerX = pPlayer.anchorX;
        int width = this.sprite.getWidth();
        int adjustedX = centerX - width / 2;
        if (this.kind == 27) {
          adjustedX = pPlayer.anchorX;
        } else if (this.kind == 8 || this.kind == 22) {
          adjustedX -= this.sprite.getWidth() / 2;
        }
        if (this.posX != adjustedX) {
          int offsetXTarget = this.relX;
          // Linear ease of the captured offset toward zero; e.g. relX 40 at elapsed 400 leaves 20.
          int offsetXCur = offsetXTarget - offsetXTarget * this.elapsed / 800;
          this.posX = adjustedX + offsetXCur;
        }
        if (this.targetY != pPlayer.anchorY) {
          int offsetYTarget = this.relY;
          int offsetYCur = offsetYTarget - offsetYTarget * this.elapsed / 800;
          this.targetY = pPlayer.anchorY + offsetYCur;
        }
        // relX divides below, so zero is replaced by 1.
        if (this.relX == 0) {
          this.relX = 1;
        }
        // height follows a sine arc while closing in on the player
        int relOffset = this.posX - adjustedX;
        // sinIndex runs from 0 while posX still carries the full relX offset to 128 when it
        // reaches adjustedX.
        int sinIndex = 128 - 128 * relOffset / this.relX;
        int heightFactor = (-80 * SinCosTable.sin(sinIndex)) >> 10;
        this.posY = this.targetY + heightFactor;
        // On arrival the score is awarded only while GameHud.remaining is positive, and the level
        // always ends for this creature.
        if (this.posX <= adjustedX) {
          if (GameHud.remaining > 0) {
            if (this.targetIndex == 0) {
              GridMenu.queueUnlock(this.kind);
            }
            GameHud.addScore(this.targetIndex, this.zone);
            BattleScene.players[this.targetIndex].tween.stop();
            BattleScene.players[this.targetIndex]
                .setDial(4);
            BattleScene.players[this.targetIndex].mode = 7;
            GameHud.advance = true;
            Rope pp = BattleScene.players[this.targetIndex];
            pp.scoreX = this.posX;
            pp.scoreY = this.posY;
            pp.scoreFish = this.lane;
            pp.scoreTween.start(Display2.getScreenHeight() / 8, 750, true,
                2);
            pp.flagF = true;
          }
          this.endLevel();
        }
        break;
      case 10:
        this.posX = objX[this.targetIndex];
        this.posY = objY[this.targetIndex];
        this.angleOffset = 192;
        if (this.kind == 27) {
          this.angleOffset += 64;
        }
        this.faceTarget(this.angleOffset, zoneX, zoneY);
        // Impulse each frame on the target's first physics point: steeper upward in the top
        // eighth, flatter otherwise; rising above scrollY moves to state 4.
        if (this.posY < BattleScene.minY + (BattleScene.maxY - BattleScene.minY) / 8) {
          BattleScene.physics.applyImpulse(BattleScene.players[this.targetIndex].pointIds[0],
              40 * 65536, -60 * 65536);
        } else {
          BattleScene.physics.applyImpulse(BattleScene.players[this.targetIndex].pointIds[0],
              60 * 65536, -20 * 65536);
        }
        if (this.posY < BattleScene.tileMap.scrollY) {
          this.setState(4);
        }
        break;
      case 11:
        this.waitTime += delta;
        // Waits until waitTime exceeds player 0's score, or immediately for kind 27, then
        // re-enters from the right of home.
        if (this.waitTime > GameHud.scores[0] || this.kind == 27) {
          int val = 0;
          this.stepTimer = val;
          this.elapsed = val;
          this.stepIndex = val;
          this.rotation = val;
          this.holdTime = val;
          this.tick = val;
          val = -1;
          this.direction = val;
          if (this.kind == 27) {
            this.posX = this.homeX + 182;
          } else {
            this.posX = this.homeX + 1092;
          }
          this.posY = this.homeY;
          this.animIndex = 0;
          this.sprite.setFrame(this.animIndex, -1, true);
          this.frameTime = 0;
          this.setState(12);
        }
        break;
      case 12:
        // Slides left at delta/16 until passing homeX; reset already sets state 0.
        this.posX -= delta / 16;
        if (this.homeX > this.posX) {
          this.waitTime = 0;
          this.posX = this.homeX;
          this.reset(this.lane, this.zone,
              this.distance);
          this.setState(0);
        }
        break;
      case 7:
      default:
        break;

    }
    return hit;
  }

  /**
   * Sets rotation from the direction between the creature and the target's zone point, then
   * captures the start offsets state 9 eases from.
   */
  private void faceTarget(int offset, int[] zoneX, int[] zoneY) {
    int dx = this.posX - zoneX[this.targetIndex];
    int dy = this.posY - zoneY[this.targetIndex];
    // Ratio is |dx|*1024/|dy|, or 99999 when dy is 0, matched against a 64-entry tangent table.
    int ratio = (dy != 0) ? ((dx << 10) / dy) : 99999;
    if (ratio < 0)
      ratio = -ratio;
    // binary search of the ratio in the angle table
    int low = 0;
    int high = 63;
    int idx = 32;
    // Bisection ends on an exact match or when low and high are adjacent; idx is their midpoint.
    while (low < high - 1) {
      if (ratio > SinCosTable.tanTable[idx]) {
        low = idx;
      } else if (ratio < SinCosTable.tanTable[idx]) {
        high = idx;
      } else {
        break;
      }
      idx = (low + high) >> 1;
    }
    int baseDeg;
    // Folds idx into the quadrant given by the signs of dx and dy; every branch is non-negative,
    // so adding offset and taking % 256 keeps 0..255.
    if (dx >= 0) {
      baseDeg = (dy >= 0) ? idx : 128 - idx;
    } else {
      baseDeg = (dy < 0) ? (128 + idx) : ((256 - idx) & 0xFF);
    }
    this.rotation = (baseDeg + offset) % 256;
    this.baseAngle = this.rotation;
    this.rotation <<= 8;
    if (this.kind == 27) {
      this.relX = this.posX - BattleScene.players[this.targetIndex].anchorX;
    } else {
      this.relX = this.posX - (BattleScene.players[this.targetIndex].anchorX - this.sprite.getWidth() / 2);
    }
    if (this.relX == 0) {
      this.relX = 1;
    }
    this.relY = this.posY - BattleScene.players[this.targetIndex].anchorY;
    // Restarting elapsed and targetY here makes the next state 9 begin from this position.
    this.elapsed = 0;
    this.targetY = this.posY;
  }

  /**
   * Mode 1 enters the respawn wait of state 11; otherwise state 7, which is neither updated nor
   * drawn.
   */
  public final void endLevel() {
    this.sprite.resetFrames();
    if (RaceScreen.mode == 1) {
      this.setState(11);
    } else {
      this.setState(7);
    }
  }

  /**
   * Clears rotation and sends the creature off in state 3 with its walking animation.
   */
  public final void restartPatrol() {
    this.sprite.resetFrames();
    this.tick = 0;
    if (this.direction == -1) {
      this.animIndex = 0;
    } else {
      this.animIndex = 1;
    }
    this.rotation = 0;
    this.sprite.setFrame(this.animIndex, 1, true);
    this.frameTime = 0;
    this.setState(3);
  }

  public final void draw(Graphics g, int camX, int camY, int screenW, int screenH) {
    if (activeStates[this.state]) {
      if (this.state == 9) {
        // State 9 clips drawing to above BattleScene.originY.
        g.setClip(0, 0, screenW, BattleScene.originY - camY);
      } else if (this.state == 6 ||
          this.state == 10) {
        // In states 6 and 10 the position is read back from the target's first physics point,
        // overwriting posX and posY.
        this.posX = FixedPoint.toInt(BattleScene.physics.pointX[BattleScene.players[this.targetIndex].pointIds[0]]);
        this.posY = FixedPoint.toInt(BattleScene.physics.pointY[BattleScene.players[this.targetIndex].pointIds[0]]);
      }
      int drawX = this.posX - camX;
      int drawY = this.posY - camY;
      int spriteW = this.sprite.getFrameWidth();
      int spriteH = this.sprite.getFrameHeight();
      if (this.rotation != 0) {
        // Rotation is global to AnimationPlayer, so it is set only around this sprite and reset to
        // 0 afterwards.
        AnimationPlayer.setGlobalRotation(this.rotation);
      }
      drawX = GameScreen.toScreen(drawX);
      drawY = GameScreen.toScreen(drawY);
      // Skips painting when more than one frame size off screen on either axis.
      if (drawX + spriteW >= 0 && drawX - spriteW < screenW && drawY + spriteH >= 0
          && drawY - spriteH < screenH) {
        this.sprite.paintAt(g, drawX, drawY);
      }
      if (this.state == 5) {
        GameHud.font.drawText(g, "!", GameScreen.toScreen(this.posX - camX),
            GameScreen.toScreen(this.posY - camY) - (screenH >> 5), Graphics.HCENTER | Graphics.BOTTOM);
      }
      if (this.rotation != 0) {
        AnimationPlayer.setGlobalRotation(0);
      }
      if (this.state == 9) {
        g.setClip(0, 0, screenW, screenH);
      }
    }
  }

  public final void setHome(int x, int y) {
    this.posX = x;
    this.posY = y;
    this.homeX = x;
    this.homeY = y;
  }

  /**
   * X endpoints are stored in order; Y values stay as given. tick gets a random phase and arrived
   * is set so patrol starts at once; e.g. (100,50)-(200,80) gives length 130.
   */
  public final void setPath(int minX, int minY, int maxX, int maxY) {
    if (minX < maxX) {
      this.minX = minX;
      this.maxX = maxX;
    } else {
      this.minX = maxX;
      this.maxX = minX;
    }
    this.minY = minY;
    this.maxY = maxY;
    int pathLen = Math.abs(this.maxX - this.minX) + Math.abs(this.minY - this.maxY);
    this.duration = BattleScene.toMillis(pathLen);
    this.tick = Math.abs(random.nextInt()) % this.duration;
    this.arrived = true;
  }

  public final void setState(int newState) {
    this.state = newState;
    // Leaving patrol clears arrived, so the next state 0 walks home before interpolating.
    if (newState != 0 && newState != 8) {
      this.arrived = false;
    }
  }

  /**
   * Frees the frames of every registered sprite and drops the Vector; the next setKind starts a
   * new one.
   */
  public static void releaseAll() {
    if (instances != null) {
      for (int i = 0; i < instances.size(); i++) {
        AnimationPlayer sp = (AnimationPlayer) instances.elementAt(i);
        sp.releaseFrames();
      }
      instances = null;
    }
  }
}
