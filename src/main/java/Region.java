/**
 * Holds a rectangle given by its left, top, width and height, tagged with an integer id.
 */
public final class Region {
    int left;
    int top;
    int width;
    int height;
    int id;

    public Region(int x, int y, int width, int height, int id) {
        this.left = x;
        this.top = y;
        this.width = width;
        this.height = height;
        this.id = id;
    }
}
