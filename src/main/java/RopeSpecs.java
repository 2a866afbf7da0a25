public final class RopeSpecs {
    // per reel level: longest line (px), line colour
    public static final int[][] values = {
        {280, 0xE0E0E0},
        {315, 0xC8E8FF},
        {350, 0xA0FFA0},
        {390, 0xFFFF80},
        {430, 0xFFC060},
        {470, 0xFF8080},
    };
}
