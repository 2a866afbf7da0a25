/**
 * Holds a 2D position whose y is clamped to the shared maxY limit.
 */
public final class Point {
    public int posX;
    public int posY;
    public static int maxY;

    public final void setPosition(int x, int y) {
        if (y > maxY) {
            y = maxY;
        }
        posX = x;
        posY = y;
    }

}
