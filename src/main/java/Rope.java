/*
 * Drives a rod of four points in the shared BattleScene.physics mesh (base, joint, mid, tip) plus
 * a variable chain of extra line points, and draws it with sprites and lines. initSprites must run
 * before init, which adds the points and six edges and places them through setAnchor and setAngle.
 * setAngle clamps the angle to 182..220, repositions the joint (and in mode 1 the rest of the rod)
 * and picks the body sprite frame. setValue lengthens or shortens the chain one segment per call,
 * updateGuides clamps and damps chain points, and draw renders from mesh positions.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Rope {
    public int kind;
    public AnimationPlayer baseSprite;
    public AnimationPlayer shadowSprite;
    AnimationPlayer bodySprite;
    AnimationPlayer altBodySprite;
    public int dialValue;
    public int anchorX;
    public int anchorY;
    public int angle;
    public int basePoint;
    private int jointPoint;
    public int midPoint;
    public int tipPoint;
    public int screenX;
    public int screenY;
    public int lastIndex;
    public boolean active;
    /**
     * Only slots 0, 4 and 6 are filled, holding the three chain edges; the three brace edges are
     * not recorded.
     */
    private int[] edgeIndices = new int[7];
    public TweenAnimator tween = new TweenAnimator();
    public boolean paused;
    public int arcStart;
    public int arcSpan;
    public int colorIndex;
    AnimationPlayer markerSprite;
    AnimationPlayer tipSprite;
    AnimationPlayer rangeSprite;
    private AnimationPlayer overlaySprite;
    private int[] savedX;
    private int[] savedY;
    /**
     * Shared by every instance; setValue uses it as the full rest length of one line segment.
     */
    public static int edgeLength;
    public int pointCount;
    public int level;
    public int value;
    /**
     * pointIds holds the mesh point indices of the line chain and pointSlots the matching edge
     * indices, both indexed by level - 1 in setValue. Entries past the current level are switched
     * on as the chain grows, so they must already name mesh points and edges.
     */
    public int[] pointIds = new int[30];
    public int[] pointSlots = new int[30];
    public int mode;
    public boolean fireHeld;
    int progress;
    int frameCounter;
    int tension;
    public boolean flagA;
    public boolean flagB;
    public boolean flagC;
    public boolean wasInWater;
    public boolean hookInWater;
    static String label;
    static int labelX;
    static int labelY;
    static int labelStartY;
    static int labelEndY;
    int tick;
    int stepTime;
    int duration;
    int currentKind;
    int scoreX;
    int scoreY;
    int scoreFish;
    TweenAnimator scoreTween;
    public boolean flagF;
    /**
     * Static, so it collects the sprites of every Rope built through createSprite.
     */
    static Vector sprites = null;

    public Rope(int type) {
        this.kind = type;
    }

    /**
     * Only kind 0 creates the overlay and range sprites; for other kinds these stay null, and draw
     * and init check before using them.
     */
    public final void initSprites() {
        if (this.kind == 0) {
            this.baseSprite = createSpriteAt(65630, false);
            this.shadowSprite = createSpriteAt(65625, false);
            this.bodySprite = createSprite(new int[]{65627, 65627, 65629, 65680, 65626}, false);
            this.altBodySprite = createSprite(new int[]{65690, 65690, 65624, 65693, 65691}, false);
            this.overlaySprite = createSpriteAt(65976, false);
            this.rangeSprite = createSprite(new int[]{65749, 65750, 66005, 65751, 66006, 65752}, true);
            this.tipSprite = createSpriteAt(65971, false);
        } else {
            this.baseSprite = createSpriteAt(65685, false);
            this.shadowSprite = createSpriteAt(65686, false);
            this.bodySprite = createSprite(new int[]{65687, 65687, 65683, 65681, 65682}, false);
            this.altBodySprite = createSprite(new int[]{65689, 65689, 65688, 65692, 65694}, false);
            this.tipSprite = createSpriteAt(65975, false);
        }
        this.markerSprite = createSpriteAt(65753, true);
    }

    public final void init(int x, int y, int arcStart, int arcSpan, int colorIdx) {
        this.baseSprite.setFrame(0, -1, true);
        this.shadowSprite.setFrame(0, -1, true);
        this.arcStart = arcStart;
        if (this.kind == 0) {
            this.rangeSprite.setFrame(this.arcStart, -1, true);
        }
        this.arcSpan = arcSpan;
        this.colorIndex = colorIdx;
        this.tween.start(4, 500, true, 3);
        // Base and joint get mass 0 and so zero inverse mass. setAnchor then moves the base to (x,
        // y) and setAngle puts the joint 40 units from it, so these first positions are
        // overwritten.
        this.basePoint = BattleScene.physics.addPoint(FixedPoint.fromInt(x), FixedPoint.fromInt(y - 20), 0);
        this.jointPoint = BattleScene.physics.addPoint(FixedPoint.fromInt(x), FixedPoint.fromInt(y), 0);
        this.angle = 220;
        // This must run before mid and tip are placed, because their offsets start from the joint
        // position that setAngle sets. With mode 0, setAngle leaves mid and tip alone, which
        // matters because they are not added yet.
        setAnchor(x, y);
        // Mid sits (cos*50)/2 >> 10 from the joint along the angle, a reach of 25, and tip sits
        // (cos*50)/3 >> 10 beyond mid, a reach of 16.
        int midX = BattleScene.physics.pointX[this.jointPoint] + FixedPoint.fromInt((SinCosTable.cos(this.angle) * 50) / 2 >> 10);
        int midY = BattleScene.physics.pointY[this.jointPoint] + FixedPoint.fromInt((SinCosTable.sin(this.angle) * 50) / 2 >> 10);
        this.midPoint = BattleScene.physics.addPoint(midX, midY, 262144);
        int tipX = BattleScene.physics.pointX[this.midPoint] + FixedPoint.fromInt((SinCosTable.cos(this.angle) * 50) / 3 >> 10);
        int tipY = BattleScene.physics.pointY[this.midPoint] + FixedPoint.fromInt((SinCosTable.sin(this.angle) * 50) / 3 >> 10);
        this.tipPoint = BattleScene.physics.addPoint(tipX, tipY, 262144);

        // Rest lengths come from the same estimate applied to the placed points, so every edge
        // starts exactly at its rest length.
        int restBaseJ = Mesh.distanceBetween(BattleScene.physics.pointX[this.basePoint], BattleScene.physics.pointY[this.basePoint], BattleScene.physics.pointX[this.jointPoint], BattleScene.physics.pointY[this.jointPoint]);
        int restJM = Mesh.distanceBetween(BattleScene.physics.pointX[this.jointPoint], BattleScene.physics.pointY[this.jointPoint], BattleScene.physics.pointX[this.midPoint], BattleScene.physics.pointY[this.midPoint]);
        int restMT = Mesh.distanceBetween(BattleScene.physics.pointX[this.midPoint], BattleScene.physics.pointY[this.midPoint], BattleScene.physics.pointX[this.tipPoint], BattleScene.physics.pointY[this.tipPoint]);
        int restBaseM = Mesh.distanceBetween(BattleScene.physics.pointX[this.basePoint], BattleScene.physics.pointY[this.basePoint], BattleScene.physics.pointX[this.midPoint], BattleScene.physics.pointY[this.midPoint]);
        int restBaseT = Mesh.distanceBetween(BattleScene.physics.pointX[this.basePoint], BattleScene.physics.pointY[this.basePoint], BattleScene.physics.pointX[this.tipPoint], BattleScene.physics.pointY[this.tipPoint]);
        int restJT = Mesh.distanceBetween(BattleScene.physics.pointX[this.jointPoint], BattleScene.physics.pointY[this.jointPoint], BattleScene.physics.pointX[this.tipPoint], BattleScene.physics.pointY[this.tipPoint]);
        this.edgeIndices[0] = BattleScene.physics.addEdge(this.basePoint, this.jointPoint, restBaseJ, 262144);
        this.edgeIndices[4] = BattleScene.physics.addEdge(this.jointPoint, this.midPoint, restJM, 262144);
        this.edgeIndices[6] = BattleScene.physics.addEdge(this.midPoint, this.tipPoint, restMT, 262144);
        // With these three braces, every pair of the four rod points is joined by an edge.
        BattleScene.physics.addEdge(this.basePoint, this.midPoint, restBaseM, 262144);
        BattleScene.physics.addEdge(this.basePoint, this.tipPoint, restBaseT, 262144);
        BattleScene.physics.addEdge(this.jointPoint, this.tipPoint, restJT, 262144);

        int[] meshPoints = {this.basePoint, this.jointPoint, this.midPoint, this.tipPoint};
        // One saved slot per rod point, in the same base, joint, mid, tip order that saveEndpoints
        // and restoreEndpoints use.
        this.savedX = new int[meshPoints.length];
        this.savedY = new int[meshPoints.length];
    }

    /**
     * Moves the base with zero displacement, then reapplies the current angle so the joint, and in
     * mode 1 the rest of the rod, follow the new anchor.
     */
    public final void setAnchor(int x, int y) {
        this.anchorX = x;
        this.anchorY = y;
        BattleScene.physics.setPositionAndPrev(this.basePoint, FixedPoint.fromInt(this.anchorX), FixedPoint.fromInt(this.anchorY));
        setAngle(this.angle);
    }

    public final void draw(Graphics graphics, int xShift, int yShift, boolean disabled) {
        // screenX and screenY are updated before the showCars return, so they stay current even on
        // frames that draw nothing.
        this.screenX = this.anchorX - xShift;
        this.screenY = (this.anchorY + this.tween.getOffset()) - yShift;
        int sx = GameScreen.toScreen(this.anchorX - xShift);
        int sy = GameScreen.toScreen((this.anchorY + this.tween.getOffset()) - yShift);
        int[] drawPoints = {this.basePoint, this.jointPoint, this.midPoint, this.tipPoint};

        if (RaceScreen.showCars) {
            return;
        }
        // A disabled rope draws only the alternate body and the shadow, with no line or markers.
        if (disabled) {
            this.altBodySprite.paintAt(graphics, sx, sy);
            this.shadowSprite.paintAt(graphics, sx, sy);
            return;
        }
        this.baseSprite.paintAt(graphics, sx, sy);
        this.bodySprite.paintAt(graphics, sx, sy);
        if (this.mode == 1 && this.overlaySprite != null) {
            this.overlaySprite.paintAt(graphics, sx, sy);
        }

        // The line is drawn twice: a blended shade offset by one pixel, then the base colour
        int slotColor = RopeSpecs.values[this.colorIndex][1];
        // Each channel becomes (c*20 + k)/100, a fifth of the slot colour plus a floor of 179 for
        // red and green and 192 for blue. For example, a channel of 255 gives 230 and a red
        // channel of 0 gives 179. Blue divides inline and the others at packing, with the same
        // result.
        int dimR = (((slotColor >> 16) & 255) * 20) + 17920;
        int dimG = (((slotColor >> 8) & 255) * 20) + 17920;
        int dimB = (((slotColor & 255) * 20) + 19200) / 100;
        int dimColor = ((dimR / 100) << 16) + ((dimG / 100) << 8) + dimB;

        // Three segments join the four points. The shade is drawn one pixel to the right and the
        // base colour at the true x, because x1 - 1 cancels the +1.
        for (int i = 0; i < drawPoints.length - 1; i++) {
            graphics.setColor(dimColor);
            int x1 = GameScreen.toScreen(1 + (FixedPoint.toInt(BattleScene.physics.pointX[drawPoints[i]]) - xShift));
            int y1 = GameScreen.toScreen(FixedPoint.toInt(BattleScene.physics.pointY[drawPoints[i]]) - yShift);
            int x2 = GameScreen.toScreen(1 + (FixedPoint.toInt(BattleScene.physics.pointX[drawPoints[i + 1]]) - xShift));
            int y2 = GameScreen.toScreen(FixedPoint.toInt(BattleScene.physics.pointY[drawPoints[i + 1]]) - yShift);
            graphics.drawLine(x1, y1, x2, y2);
            graphics.setColor(slotColor);
            graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
        }
        graphics.setColor(1907265);
        // The first three points get 2x2 squares and the tip gets a single pixel.
        for (int i = 0; i < drawPoints.length - 1; i++) {
            graphics.fillRect(GameScreen.toScreen(FixedPoint.toInt(BattleScene.physics.pointX[drawPoints[i]]) - xShift), GameScreen.toScreen(FixedPoint.toInt(BattleScene.physics.pointY[drawPoints[i]]) - yShift), 2, 2);
        }
        graphics.fillRect(GameScreen.toScreen(FixedPoint.toInt(BattleScene.physics.pointX[drawPoints[drawPoints.length - 1]]) - xShift), GameScreen.toScreen(FixedPoint.toInt(BattleScene.physics.pointY[drawPoints[drawPoints.length - 1]]) - yShift), 1, 1);

        if (this.mode == 1) {
            // Thresholds are i*1000/4, giving 0, 250, 500 and 750. The marker goes on the highest
            // point whose threshold progress exceeds, so progress 600 picks mid. Progress up to
            // 250 leaves index 0 and draws no marker.
            int highestMarker = 0;
            for (int i = 0; i < drawPoints.length; i++) {
                if (this.progress > (i * 1000) / drawPoints.length) {
                    highestMarker = i;
                }
            }
            if (highestMarker > 0 && this.kind == 0) {
                this.markerSprite.paintAt(graphics, GameScreen.toScreen(FixedPoint.toInt(BattleScene.physics.pointX[drawPoints[highestMarker]]) - xShift), GameScreen.toScreen(FixedPoint.toInt(BattleScene.physics.pointY[drawPoints[highestMarker]]) - yShift));
            }
        }
    }

    /**
     * Copies all four points, then replaces the x of joint, mid and tip with fixed values while y
     * is left as is. restoreEndpoints writes back both coordinates, and neither method touches
     * prev. init must have run first, because it allocates the save arrays.
     */
    public final void saveEndpoints() {
        int[] meshPoints = {this.basePoint, this.jointPoint, this.midPoint, this.tipPoint};
        for (int i = 0; i < meshPoints.length; i++) {
            this.savedX[i] = BattleScene.physics.pointX[meshPoints[i]];
            this.savedY[i] = BattleScene.physics.pointY[meshPoints[i]];
        }
        BattleScene.physics.pointX[meshPoints[1]] = 9175040;
        BattleScene.physics.pointX[meshPoints[2]] = 3932160;
        BattleScene.physics.pointX[meshPoints[3]] = 0;
    }

    public final void restoreEndpoints() {
        int[] meshPoints = {this.basePoint, this.jointPoint, this.midPoint, this.tipPoint};
        for (int i = 0; i < meshPoints.length; i++) {
            BattleScene.physics.pointX[meshPoints[i]] = this.savedX[i];
            BattleScene.physics.pointY[meshPoints[i]] = this.savedY[i];
        }
    }

    /**
     * Keeps both body sprites on the same frame index.
     */
    public final void setDial(int dial) {
        this.dialValue = dial;
        this.bodySprite.setFrame(this.dialValue, 1, true);
        this.altBodySprite.setFrame(this.dialValue, 1, true);
    }

    public final void setAngle(int ang) {
        // The angle is clamped to 182..220 before use, so setAngle(250) stores 220.
        if (ang < 182) {
            this.angle = 182;
        } else if (ang > 220) {
            this.angle = 220;
        } else {
            this.angle = ang;
        }

        // The joint is placed 40 units from the base along the angle, with zero displacement.
        int jointX = BattleScene.physics.pointX[this.basePoint] + FixedPoint.fromInt((SinCosTable.cos(this.angle) * 40) >> 10);
        int jointY = BattleScene.physics.pointY[this.basePoint] + FixedPoint.fromInt((SinCosTable.sin(this.angle) * 40) >> 10);
        BattleScene.physics.setPositionAndPrev(this.jointPoint, jointX, jointY);

        // In mode 1 the rod bends further, with mid at angle+5 and tip at angle+10, and the first
        // line point is snapped onto the tip. pointIds[0] must therefore name a valid mesh point
        // by then.
        if (this.mode == 1) {
            int midX = BattleScene.physics.pointX[this.jointPoint] + FixedPoint.fromInt((SinCosTable.cos(this.angle + 5) * 50) / 2 >> 10);
            int midY = BattleScene.physics.pointY[this.jointPoint] + FixedPoint.fromInt((SinCosTable.sin(this.angle + 5) * 50) / 2 >> 10);
            BattleScene.physics.setPositionAndPrev(this.midPoint, midX, midY);
            int tipX = BattleScene.physics.pointX[this.midPoint] + FixedPoint.fromInt((SinCosTable.cos(this.angle + 10) * 50) / 3 >> 10);
            int tipY = BattleScene.physics.pointY[this.midPoint] + FixedPoint.fromInt((SinCosTable.sin(this.angle + 10) * 50) / 3 >> 10);
            BattleScene.physics.setPositionAndPrev(this.tipPoint, tipX, tipY);
            BattleScene.physics.setPositionAndPrev(this.pointIds[0], BattleScene.physics.pointX[this.tipPoint], BattleScene.physics.pointY[this.tipPoint]);
        }

        if (this.angle > 220) {
            this.angle = 220;
        } else if (this.angle < 182) {
            this.angle = 182;
        }

        // Maps the 38-step angle range onto frames in reverse. With 5 frames: angle 220 gives
        // (38*4)/38 = 4 and frame 0, angle 201 gives 2 and frame 2, and angle 182 gives frame 4.
        int frameIdx = ((this.angle - 182) * (this.bodySprite.getFrameCount() - 1)) / 38;
        int frameIdx2 = (this.bodySprite.getFrameCount() - 1) - frameIdx;
        this.bodySprite.startAt(frameIdx2);
        this.altBodySprite.startAt(frameIdx2);
    }

    public final void updateGuides(int depth) {
        // The allowance is 95% of 320 in landscape or 240 in portrait, that is 304 or 228 units
        // below BattleScene.originY + Point.maxY.
        int width = Display2.getScreenWidth() > Display2.getScreenHeight() ? 320 : 240;
        int allowance = (width * 95) / 100;
        for (int pass = 0; pass < 1; pass++) {
            int limitY = FixedPoint.fromInt(BattleScene.originY + Point.maxY + allowance);
            for (int i = 0; i < this.pointCount; i++) {
                // A point past the floor is pinned there, and its prev is set to its position on
                // both axes, zeroing its displacement.
                if (BattleScene.physics.pointY[this.pointIds[i]] > limitY) {
                    BattleScene.physics.pointY[this.pointIds[i]] = limitY;
                    BattleScene.physics.prevY[this.pointIds[i]] = BattleScene.physics.pointY[this.pointIds[i]];
                    BattleScene.physics.prevX[this.pointIds[i]] = BattleScene.physics.pointX[this.pointIds[i]];
                } else if (FixedPoint.toInt(BattleScene.physics.pointY[this.pointIds[i]]) > BattleScene.tileMap.scrollY) {
                    if (i == 0) {
                        BattleScene.physics.setDamping(this.pointIds[i], 157286, 157286);
                    } else {
                        BattleScene.physics.setDamping(this.pointIds[i], 157286, 262142);
                    }
                } else {
                    BattleScene.physics.setDamping(this.pointIds[i], 20971, 20971);
                }
            }
        }
    }

    /**
     * Grows or shrinks the line chain so its total rest length equals target, moving at most one
     * segment per call; level must be at least 1. Worked example with segment 100 and level 3
     * (lower 200, upper 300): target 250 sets the last edge to 50. Target 180 drops to level 2
     * with the previous edge at 80. Target 320 fills the last edge to 100 and opens level 4.
     */
    public final void setValue(int target) {
        // The target is capped at the colour's first RopeSpecs value converted with fromInt. A
        // negative target becomes 262, the same rest a new segment starts with.
        if (target > FixedPoint.fromInt(RopeSpecs.values[this.colorIndex][0])) {
            target = FixedPoint.fromInt(RopeSpecs.values[this.colorIndex][0]);
        }
        if (target < 0) {
            target = 262;
        }
        int segmentLength = edgeLength;
        // Kind 0 with flagB adds 15/10 of the segment length, so a segment of 100 becomes 250.
        if (this.kind == 0 && this.flagB) {
            segmentLength += (segmentLength * 15) / 10;
            this.value = Math.max(this.value, target);
        }
        this.value = target;
        int upper = segmentLength * this.level;
        int lower = upper - segmentLength;
        if (target < upper) {
            if (target <= lower && this.level > 1) {
                // Shrinking frees the last point and edge and reattaches the previous edge's A end
                // to the tip. That edge's rest becomes the remainder past lower plus a full
                // segment.
                BattleScene.physics.edgeUsed[this.pointSlots[this.level - 1]] = false;
                BattleScene.physics.pointUsed[this.pointIds[this.level - 1]] = false;
                BattleScene.physics.edgeA[this.pointSlots[this.level - 2]] = this.tipPoint;
                BattleScene.physics.edgeRest[this.pointSlots[this.level - 2]] = (target - lower) + segmentLength;
                this.level--;
                this.pointCount--;
                return;
            }
            BattleScene.physics.edgeRest[this.pointSlots[this.level - 1]] = target - lower;
        } else if (target > upper) {
            // Growing fills the current edge to a full segment and enables the next point at the
            // tip with zero displacement. It then links the tip to that point with an edge of rest
            // 262 and moves the previous edge's A end onto the new point, so the newest point sits
            // next to the tip.
            BattleScene.physics.edgeRest[this.pointSlots[this.level - 1]] = segmentLength;
            this.level++;
            this.pointCount++;
            BattleScene.physics.pointUsed[this.pointIds[this.level - 1]] = true;
            BattleScene.physics.edgeUsed[this.pointSlots[this.level - 1]] = true;
            BattleScene.physics.setPositionAndPrev(this.pointIds[this.level - 1], BattleScene.physics.pointX[this.tipPoint], BattleScene.physics.pointY[this.tipPoint]);
            BattleScene.physics.edgeA[this.pointSlots[this.level - 1]] = this.tipPoint;
            BattleScene.physics.edgeB[this.pointSlots[this.level - 1]] = this.pointIds[this.level - 1];
            BattleScene.physics.edgeA[this.pointSlots[this.level - 2]] = this.pointIds[this.level - 1];
            BattleScene.physics.edgeRest[this.pointSlots[this.level - 1]] = 262;
        } else {
            BattleScene.physics.edgeRest[this.pointSlots[this.level - 1]] = target - lower;
        }
    }

    /**
     * Kind 0 also hides both HUD sides.
     */
    public final void reset() {
        this.wasInWater = false;
        this.hookInWater = false;
        this.progress = 0;
        this.lastIndex = -1;
        this.flagA = false;
        this.tension = 0;
        if (this.kind == 0) {
            GameHud.hideLeft();
            GameHud.hideRight();
        }
    }

    /**
     * Resets stepTime and picks duration from currentKind and GameScreen.level; for example, type
     * 3 with fireHeld at level 1 gives 4000. Other types, or levels outside 0 to 2, keep the
     * previous duration. Type 0 durations shorten as level rises, while type 3 without fire
     * lengthens.
     */
    void setMode(int type) {
        this.stepTime = 0;
        this.currentKind = type;
        switch (this.currentKind) {
            case 0:
                switch (GameScreen.level) {
                    case 0:
                        this.duration = 2000;
                        return;
                    case 1:
                        this.duration = 1000;
                        return;
                    case 2:
                        this.duration = 500;
                        return;
                    default:
                        return;
                }
            case 1:
                switch (GameScreen.level) {
                    case 0:
                        this.duration = 600;
                        return;
                    case 1:
                        this.duration = 700;
                        return;
                    case 2:
                        this.duration = 900;
                        return;
                    default:
                        return;
                }
            case 3:
                if (this.fireHeld) {
                    switch (GameScreen.level) {
                        case 0:
                            this.duration = 6000;
                            return;
                        case 1:
                            this.duration = 4000;
                            return;
                        case 2:
                            this.duration = 2000;
                            return;
                        default:
                            return;
                    }
                }
                switch (GameScreen.level) {
                    case 0:
                        this.duration = 4500;
                        return;
                    case 1:
                        this.duration = 6500;
                        return;
                    case 2:
                        this.duration = 8500;
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    private static AnimationPlayer createSprite(int[] imageIds, boolean loop) {
        FrameSet[] frames = ImageCache.loadAllFrames(imageIds);
        AnimationPlayer sprite = new AnimationPlayer(frames, loop);
        // The shared list is created on the first sprite made by any instance.
        if (sprites == null) {
            sprites = new Vector();
        }
        sprites.addElement(sprite);
        return sprite;
    }

    private static AnimationPlayer createSpriteAt(int imageId, boolean loop) {
        return createSprite(new int[]{imageId}, loop);
    }
}
