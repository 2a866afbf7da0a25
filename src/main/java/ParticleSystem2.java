/*
 * Keeps a pool of 256 particles in parallel static arrays indexed by slot; a slot is live while
 * its life is above zero. spawn claims the first free slot, update moves each live particle
 * according to its mode and counts its life down by dt, and render draws every live slot. The
 * expected order is spawn, then update and render each frame. Positions are stored with 10
 * fractional bits and shifted down to pixels for drawing, and clear frees every slot at once.
 */
import javax.microedition.lcdui.Graphics;

/**
 * ParticleSystem2
 * 一个固定槽位数（256）的粒子池，每个粒子有位置、目标/速度、生命周期
 * 和运动模式。有 AnimationPlayer 时用其渲染，否则画纯色方块；重力可按粒子独立缩放。
 */
public final class ParticleSystem2
{
    /**
     * Downward acceleration added to the default mode's velocity on each update, scaled per
     * particle by gravityScale.
     */
    private static int gravity = 5120;
    /**
     * life counts down from maxLife, and the interpolating modes use the ratio of the two as
     * progress.
     */
    private static int[] life = new int[256];    private static int[] maxLife = new int[256];    private static int[] gravityScale = new int[256];
    private static AnimationPlayer[] sprites = new AnimationPlayer[256];
    private static int[] startX = new int[256];    private static int[] startY = new int[256];
    private static int[] posX = new int[256];    private static int[] posY = new int[256];
    /**
     * Target point in pixels for modes 1 to 3; in the default mode, the velocity.
     */
    private static int[] targetX = new int[256];    private static int[] targetY = new int[256];
    private static int[] width = new int[256];    private static int[] height = new int[256];
    private static int[] mode = new int[256];
    private static int[] color = new int[256];

    /**
     * Spawn 在粒子池中寻找一个空闲槽位创建一个新的粒子，无空位时返回 -1。
     */
    public static int spawn(AnimationPlayer sprite, int x, int y, int tx, int ty, int unused1, int unused2, int gravityFactor, int unused3, int unused4)
    {
        // Linear scan for the first slot whose life has run out, that is, zero or below.
        int slot = 0;
        while(slot < 256 && life[slot] > 0)
        {
            ++slot;
        }
        if(slot == 256)
            return -1;
        // Each particle lives for 2000 units of dt. It starts in mode 0, which takes update's
        // default branch, drawn as a 5 by 5 block, and it keeps gravityFactor as its gravity
        // scale.
        life[slot] = 2000;
        maxLife[slot] = 2000;
        startX[slot] = x;
        startY[slot] = y;
        // Shifting by 10 stores the pixel position in fixed point.
        posX[slot] = x << 10;
        posY[slot] = y << 10;
        targetX[slot] = tx;
        targetY[slot] = ty;
        width[slot] = 5;
        height[slot] = 5;
        mode[slot] = 0;
        gravityScale[slot] = gravityFactor;
        color[slot] = 10526880;
        sprites[slot] = sprite;
        return slot;
    }

    /**
     * Update 推进所有活动粒子的插值、精灵帧与下落重力。
     * 内层 switch 对运动模式做分发，所有位置均为 1024 单位的定点数。
     */
    public static void update(int dt)
    {
        int idx = 0;
        while(idx < 256)
        {
            if(life[idx] > 0)
            {
                int fromX;                int fromY;
                // switch 按粒子的运动模式：向目标插值（mode 1/2/3）或纯重力下落（default）
                switch(mode[idx])
                {
                // Mode 1 recomputes the position from the start point on every tick. Example:
                // start 0, target 100 and life 1500 of 2000 give 0 + 100 * 500 / 2000 = 25 pixels.
                case 1:
                    fromX = startX[idx];
                    fromY = startY[idx];
                    posX[idx] = fromX + (targetX[idx] - fromX) * (maxLife[idx] - life[idx]) / maxLife[idx];
                    posY[idx] = fromY + (targetY[idx] - fromY) * (maxLife[idx] - life[idx]) / maxLife[idx];
                    posX[idx] = posX[idx] << 10;
                    posY[idx] = posY[idx] << 10;
                    life[idx] -= dt;
                    break;
                // Mode 2 moves from the current position by the same progress fraction, so each
                // step covers a share of the remaining distance, and that share grows as life runs
                // down.
                case 2:
                    fromX = posX[idx] >> 10;
                    fromY = posY[idx] >> 10;
                    posX[idx] = fromX + (targetX[idx] - fromX) * (maxLife[idx] - life[idx]) / maxLife[idx];
                    posY[idx] = fromY + (targetY[idx] - fromY) * (maxLife[idx] - life[idx]) / maxLife[idx];
                    posX[idx] = posX[idx] << 10;
                    posY[idx] = posY[idx] << 10;
                    life[idx] -= dt;
                    break;
                // Mode 3 scales the step by maxLife / (1 + life). At life 1999 that is 2000 /
                // 2000, which lands on the target, and the factor grows as life falls. Life is
                // above zero here, so the divisor is at least 2.
                case 3:
                    fromX = posX[idx] >> 10;
                    fromY = posY[idx] >> 10;
                    posX[idx] = fromX + (targetX[idx] - fromX) * maxLife[idx] / (1 + life[idx]);
                    posY[idx] = fromY + (targetY[idx] - fromY) * maxLife[idx] / (1 + life[idx]);
                    posX[idx] = posX[idx] << 10;
                    posY[idx] = posY[idx] << 10;
                    life[idx] -= dt;
                    break;
                default:
                    // The default mode treats targetX and targetY as velocity. Example:
                    // gravityScale 16 and dt 20 add (5120 * 16 >> 4) * 20 >> 10 = 100 to targetY
                    // per tick; gravityScale 0 gives no fall.
                    posX[idx] += targetX[idx] * dt >> 4;
                    posY[idx] += targetY[idx] * dt >> 4;
                    targetY[idx] += (gravity * gravityScale[idx] >> 4) * dt >> 10;
                    // Life may drop below zero, which frees the slot for spawn.
                    life[idx] -= dt;
                }
                // Sprite animation advances only while the particle is live.
                if(sprites[idx] != null)
                {
                    sprites[idx].advance(dt);
                }
            }
            ++idx;
        }
    }

    /**
     * Render 绘制所有活动粒子：有 sprite 则画精灵，否则画填充矩形。
     */
    public static void render(Graphics g, int unusedX, int unusedY)
    {
        int idx = 0;
        while(idx < 256)
        {
            if(life[idx] > 0)
            {
                // The colour is set even for sprites, but only the block branch uses it.
                g.setColor(color[idx]);
                int drawX = posX[idx] >> 10;
                int drawY = posY[idx] >> 10;
                draw:
                {
                    if(sprites[idx] != null)
                    {
                        sprites[idx].paintAt(g, drawX, drawY);
                        break draw;
                    }
                    // The block is centred on the position, so a width of 5 starts 2 pixels to its
                    // left.
                    g.fillRect(drawX - (width[idx] >> 1), drawY - (height[idx] >> 1), width[idx], height[idx]);
                }
            }
            ++idx;
        }
    }

    /**
     * Clear 把所有活动位清零，回收全部粒子。
     */
    public static void clear()
    {
        // Only life is reset; the other arrays keep their old values until spawn overwrites them.
        if(life != null)
        {
            for(int idx = 0; idx < 256; ++idx)
                life[idx] = 0;
        }
    }
}
