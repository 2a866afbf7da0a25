public final class Region {
    int left;
    int top;
    int right;
    int bottom;
    int extra;

    public Region(int l, int t, int r, int b, int e) {
        this.left = l;
        this.top = t;
        this.right = r;
        this.bottom = b;
        this.extra = e;
    }
}
