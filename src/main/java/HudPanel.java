/*
 * Loads and draws a scrolling parallax backdrop whose sprites and colours come from the
 * LevelData.TEAM_LOOKS row of GameScreen.selectedValue, plus a pool of up to 24 looping item
 * sprites. loadAssets must run before start or resetScroll, since those read strip heights. tick
 * then advances every sprite each frame, spawnItem activates pooled items, and paint is called
 * once per layer: 0 for the far backdrop, 1 for items and the near strips. The sprite arrays are
 * static and shared by all instances, while the item pool belongs to each instance. Every loaded
 * player is registered in allSprites so dispose can release it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class HudPanel {

    /**
     * Colour tables are indexed by a look value: sky and ground by entry 4 of the look row, lane
     * and accent colours by entry 3.
     */
    private static int[] skyColors = new int[]{0xA6ABCF, 0x65DAFF};
    private static int[] groundColors = new int[]{0xB6B9DE, 0x06AAFE};
    private static int[] laneColors = new int[]{0x089FFF, 0x089FFF};
    private static int[] laneAltColors = new int[]{0x156FBF, 0x0470A3};
    private static int[] accentColors = new int[]{0x234080, 0x4248};
    private static AnimationPlayer[] pieceSprites;
    private static AnimationPlayer[] stripSprites;
    public static int noIndex = -1;
    private static int[] delays = {5000, 8000, 11000};
    /**
     * Passed as the last argument of every gradient fill; resetScroll sets it back to 2.
     */
    private static int bandHeight = 2;
    private static int maxItems = 24;
    private static AnimationPlayer flagSprite;
    public int scrollY;
    private int activeCount;
    /**
     * Pool order of item indices: the first activeCount entries are live items and the rest are
     * free, with each index 0..23 appearing exactly once.
     */
    private int[] activeOrder;
    private int[][] itemPos; // x, y, and a slot reset to 0 on spawn
    /**
     * Top of the sky gradient drawn in paint; resetScroll derives it from strip 7's frame height.
     */
    private int baseY;
    /**
     * Ground line: sky fills go above it, and accent and lane fills go below it in paint.
     */
    private int targetY;
    private AnimationPlayer[] itemSprites;
    /**
     * Every player created by loadSpriteFrames, kept so dispose can release its frames.
     */
    private static Vector allSprites;

    public final void loadAssets() {
        // In mode 1 the team is picked at random, overwriting the shared selection before any look
        // entry is read.
        if (RaceScreen.mode == 1) {
            GameScreen.selectedValue = Math.abs(BattleScene.random.nextInt()) % GameScreen.teamNameIds.length;
        }
        int playerFrame = LevelData.TEAM_LOOKS[GameScreen.selectedValue][0];
        int[] pieceIds = new int[3]; // 3 MAX
        int[] stripIds = new int[8]; // TAMAÑO
        Display2.getText(GameScreen.teamNameIds[GameScreen.selectedValue]);
        pieceSprites = new AnimationPlayer[3];
        // Look entry 0 picks the set of three ground pieces, and entry 1 picks the first piece's
        // variant.
        switch (playerFrame) {
            case 0:
                if (LevelData.TEAM_LOOKS[GameScreen.selectedValue][1] == 0) {
                    pieceIds[0] = 65572;
                } else {
                    pieceIds[0] = 65762;
                }
                pieceIds[1] = 65573;
                pieceIds[2] = 65574;
                break;
            case 1:
                if (LevelData.TEAM_LOOKS[GameScreen.selectedValue][1] == 0) {
                    pieceIds[0] = 65758;
                } else {
                    pieceIds[0] = 65760;
                }

                pieceIds[1] = 65761;
                pieceIds[2] = 65759;
                break;
        }
        pieceSprites[0] = loadSprite(pieceIds[0], false);
        pieceSprites[1] = loadSprite(pieceIds[1], false);
        pieceSprites[2] = loadSprite(pieceIds[2], false);

        //Generar las TIRAS
        stripIds[0] = 65735;
        stripIds[1] = 65736;
        stripIds[2] = 65737;
        stripIds[3] = 65738;
        stripIds[4] = 65739;
        stripIds[5] = 65740;
        stripSprites = new AnimationPlayer[8]; // TAMAÑO
        stripSprites[0] = loadSprite(stripIds[0], false);
        stripSprites[1] = loadSprite(stripIds[1], false);
        stripSprites[2] = loadSprite(stripIds[2], false);
        stripSprites[3] = loadSprite(stripIds[3], false);
        stripSprites[4] = loadSprite(stripIds[4], false);
        stripSprites[5] = loadSprite(stripIds[5], false);

        // Strip 6 follows look entry 2 and strip 7 follows entry 4; entry 4 also decides in paint
        // whether the flag is drawn.
        switch (LevelData.TEAM_LOOKS[GameScreen.selectedValue][2]) {
            case 0:
                stripIds[6] = 65575;
                break;
            case 1:
                stripIds[6] = 65855;
                break;
        }
        stripSprites[6] = loadSprite(stripIds[6], false);

        if (LevelData.TEAM_LOOKS[GameScreen.selectedValue][4] == 1) {
            stripIds[7] = 65577;
        } else {
            stripIds[7] = 65854;
        }
        stripSprites[7] = loadSprite(stripIds[7], false);
        // Each strip is set to its first frame; a missing one only logs a message.
        for (int i = 0; i < stripSprites.length; ++i) {
            if (stripSprites[i] != null) {
                stripSprites[i].setFrame(0, -1, true);
            } else {
                System.out.println("vacio");
            }
        }

        //Generar la BANDERA
        flagSprite = loadSprite(65576, false);
        int[] frameIds;
        // Item sprites belong to the instance and are built only on the first call, each looping
        // over three frames with the same id.
        if (itemSprites == null) {
            itemSprites = new AnimationPlayer[maxItems];
            frameIds = new int[3];
            frameIds[0] = 65587;
            frameIds[1] = 65587;
            frameIds[2] = 65587;
            for (int i = 0; i < maxItems; ++i) {
                itemSprites[i] = loadSpriteFrames(frameIds, true);
            }
        }
    }

    public final void start(int x, int groundY) {
        // Calls resetScroll first, which needs the strips from loadAssets; then it empties the
        // pool and lays activeOrder out as 0..23 so every slot starts free.
        this.resetScroll(x, groundY);
        this.activeCount = 0;
        this.activeOrder = new int[maxItems];
        this.itemPos = new int[maxItems][];

        for (int i = 0; i < maxItems; ++i) {
            this.activeOrder[i] = i;
            this.itemPos[i] = new int[3];
        }
    }

    public final void resetScroll(int x, int groundY) {
        scrollY = groundY;
        baseY = groundY;
        targetY = groundY;
        // scrollY is lowered by strip 0's height, and baseY is raised by fromScreen of strip 7's
        // height minus 179, both converted from screen units.
        scrollY += GameScreen.fromScreen(stripSprites[0].getFrameHeight());
        baseY -= GameScreen.fromScreen(stripSprites[7].getFrameHeight() - 179);
        bandHeight = 2;
    }

    public final void tick(int dt) {
        int i;
        for (i = 0; i < 3; ++i) {
            pieceSprites[i].advance(dt);
        }

        for (i = 0; i < 8; ++i) {
            stripSprites[i].advance(dt);
        }

        for (i = 0; i < this.activeCount; ++i) {
            int item = this.activeOrder[i];
            this.itemSprites[item].advance(dt);
            // Example: order [4,7,2] with count 3, and item 7 finishes at i=1. The order becomes
            // [4,2,7] and count becomes 2, so index 7 is the next one spawnItem hands out.
            if (this.itemSprites[item].isFinished()) {
                // move the finished item behind the active ones
                for (int j = 0; j < this.activeCount; ++j) {
                    if (this.activeOrder[j] == item) {
                        this.activeOrder[j] = this.activeOrder[--this.activeCount];
                        this.activeOrder[this.activeCount] = item;
                    }
                }
                // the item moved into this place has not run this tick
                --i;
            }
        }

    }

    public final void paint(Graphics g, int x, int y, int cameraX, int cameraY, int layer) {
        int screenW = Display2.getScreenWidth();
        int screenH = Display2.getScreenHeight();
        // parallax offsets for each layer
        int offset3x = -cameraX * 3;
        // Shifts bind looser than unary minus and subtraction, so this is (-cameraX) * 2, and
        // depth below is (horizonY - cameraY) * 2.
        int offset2x = -cameraX << 1;
        int offset1x = -cameraX;
        int offsetHalf = -cameraX / 2;
        int offsetThird = -cameraX / 3;
        int offsetQuarter = -cameraX / 4;
        int offsetFifth = -cameraX / 5;
        int offsetTenth = -cameraX / 10;
        int offsetFifteenth = -cameraX / 15;
        int horizonY = y - 30;
        int depth = horizonY - cameraY << 1;
        // Layer 1 is the front pass: items are drawn first so the three fastest strips overdraw
        // them.
        if (layer == 1) {
            for (int i = 0; i < this.activeCount; ++i) {
                int item = this.activeOrder[i];
                int itemX = this.itemPos[item][0] - cameraX;
                int itemY = this.itemPos[item][1] - cameraY;
                this.itemSprites[item].paintAt(g, GameScreen.toScreen(itemX), GameScreen.toScreen(itemY));
            }

            // Strips 2, 1 and 0 scroll at 1, 2 and 3 times the camera speed, and the fastest is
            // drawn last, on top.
            drawTiled(g, stripSprites[2], offset1x, y - cameraY, 0);
            drawTiled(g, stripSprites[1], offset2x, y - cameraY, 0);
            drawTiled(g, stripSprites[0], offset3x, y - cameraY, 0);
        } else if (layer == 0) {
            // Layer 0 paints back to front: flat sky above targetY, the sky-to-ground gradient
            // from baseY, then the accent fill and two 150-unit lane gradients starting at targetY
            // + 5.
            if (cameraY < this.targetY) {
                g.setColor(skyColors[LevelData.TEAM_LOOKS[GameScreen.selectedValue][4]]);
                g.fillRect(0, 0, screenW, GameScreen.toScreen(this.targetY - cameraY));
            }

            if (cameraY < this.targetY) {
                ScrollMenu.fillGradientRect(g, 0, GameScreen.toScreen(this.baseY - cameraY), screenW, GameScreen.toScreen(179), skyColors[LevelData.TEAM_LOOKS[GameScreen.selectedValue][4]], groundColors[LevelData.TEAM_LOOKS[GameScreen.selectedValue][4]], GameScreen.toScreen(bandHeight));
            }

            if (cameraY + screenH > this.targetY) {
                g.setColor(accentColors[LevelData.TEAM_LOOKS[GameScreen.selectedValue][3]]);
                g.fillRect(0, GameScreen.toScreen(this.targetY - cameraY + 5), screenW, GameScreen.toScreen(screenH - (this.targetY - cameraY)));
            }

            if (GameScreen.toScreen(cameraY) + screenH > GameScreen.toScreen(this.targetY)) {
                ScrollMenu.fillGradientRect(g, 0, GameScreen.toScreen(this.targetY - cameraY + 5), screenW, GameScreen.toScreen(150), laneColors[LevelData.TEAM_LOOKS[GameScreen.selectedValue][3]], laneAltColors[LevelData.TEAM_LOOKS[GameScreen.selectedValue][3]], GameScreen.toScreen(bandHeight));
                ScrollMenu.fillGradientRect(g, 0, GameScreen.toScreen(this.targetY - cameraY + 5 + 150), screenW, GameScreen.toScreen(150), laneAltColors[LevelData.TEAM_LOOKS[GameScreen.selectedValue][3]], accentColors[LevelData.TEAM_LOOKS[GameScreen.selectedValue][3]], GameScreen.toScreen(bandHeight));
            }

            // Far strips 7 to 3 move at 1/15 up to 1/2 of the camera speed; the flag shares strip
            // 7's offset, but its x goes through GameScreen.toScreen while drawTiled uses x as
            // given.
            drawTiled(g, stripSprites[7], offsetFifteenth, y - cameraY, 0);
            if (LevelData.TEAM_LOOKS[GameScreen.selectedValue][4] == 1) {
                flagSprite.paintAt(g, GameScreen.toScreen(x + offsetFifteenth), GameScreen.toScreen(y - cameraY));
            }

            drawTiled(g, stripSprites[6], offsetTenth, y - cameraY, 0);
            drawTiled(g, stripSprites[5], offsetQuarter, y - cameraY, 0);
            drawTiled(g, stripSprites[4], offsetThird, y - cameraY, 0);
            drawTiled(g, stripSprites[3], offsetHalf, y - cameraY, 0);

            // Ground pieces also shift vertically with the camera by depth/16, depth/4 and
            // depth/2, so the nearest piece, which also scrolls at 3x, moves the most.
            drawTiled(g, pieceSprites[2], offsetFifth, 300 + 1 + (depth >> 4) + y - cameraY, 0);
            drawTiled(g, pieceSprites[1], offsetThird, 300 + 1 + (depth >> 2) + y - cameraY, 0);
            drawTiled(g, pieceSprites[0], offset3x, 300 + 1 + (depth >> 1) + y - cameraY, 0);
        }
    }

    public final int spawnItem(int index, int x, int y, int kind) {
        // A negative index takes the next free pooled item and returns -1 once all 24 are live. A
        // non-negative index is reset in place without touching activeCount, so it is only ticked
        // and drawn if it is already among the active entries.
        if (index < 0) {
            if (this.activeCount >= maxItems) {
                return -1;
            }
            index = this.activeOrder[this.activeCount++];
        }

        // Positions are in world units; paint subtracts the camera before converting with
        // GameScreen.toScreen.
        this.itemPos[index][0] = x;
        this.itemPos[index][1] = y;
        this.itemPos[index][2] = 0;
        this.itemSprites[index].setFrame(0, 1, true);
        return index;
    }

    private static void drawTiled(Graphics g, AnimationPlayer sprite, int x, int y, int mode) {
        Region layer;
        // Tile width is the width of the sprite's first layer when it has one, else the sprite
        // width; it must be positive or the loops below never end.
        int tileW = sprite.getWidth();

        if ((layer = sprite.getLayer(0)) != null) {
            tileW = layer.width;
        }

        // The two loops bring x into [screen width, screen width + tileW) while keeping its phase
        // modulo tileW, and tiles are then drawn leftward while x is above -tileW. Example: width
        // 240, tileW 100 and x -35 give x 265, with copies at 265, 165, 65 and -35.
        while (x > Display2.getScreenWidth()) {
            x -= tileW;
        }

        while (x < Display2.getScreenWidth()) {
            x += tileW;
        }

        while (x > -tileW) {
            // Only y is converted with GameScreen.toScreen.
            sprite.paintAt(g, x, GameScreen.toScreen(y));
            x -= tileW;
        }

    }

    private static AnimationPlayer loadSpriteFrames(int[] ids, boolean loop) {
        FrameSet[] frames = ImageCache.loadAllFrames(ids);
        AnimationPlayer player = new AnimationPlayer(frames, loop);
        if (allSprites == null) {
            allSprites = new Vector();
        }

        allSprites.addElement(player);
        return player;
    }

    private static AnimationPlayer loadSprite(int id, boolean flag) {
        // The flag argument is ignored and the player never loops.
        return loadSpriteFrames(new int[]{id}, false);
    }

    public static void dispose() {
        // Releases the frames of every registered player, item sprites included, and drops the
        // static references; loadAssets must run again before tick or paint.
        if (allSprites != null) {
            for (int i = 0; i < allSprites.size(); ++i) {
                AnimationPlayer player = (AnimationPlayer) allSprites.elementAt(i);
                player.releaseFrames();
            }

            allSprites = null;
        }
        pieceSprites = null;
        stripSprites = null;
        flagSprite = null;
    }
}
