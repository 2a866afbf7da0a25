public final class Region {
    int left;
    int top;
    int right;
    int bottom;
    int extra;

    public Region(int x, int y, int width, int height, int id) {
        this.left = x;
        this.top = y;
        this.right = width;
        this.bottom = height;
        this.extra = id;
    }
}
