/**
 * Stores a spring mesh as parallel arrays of 100 slots. Points carry current and previous
 * positions, force, inverse mass and damping, and edges join two point indices with a rest length
 * and stiffness. addPoint and addEdge fill the next free slot in order and return its index as the
 * handle other code keeps. Used flags let callers switch slots off and on again without removing
 * them. The setters move or re-seed single points, and the static helpers estimate distances
 * without a square root.
 */
public final class Mesh {
    int pointCount = 0;
    boolean[] pointUsed = new boolean[100];
    public int[] pointX = new int[100];
    public int[] pointY = new int[100];
    int[] prevX = new int[100];
    int[] prevY = new int[100];
    int[] forceX = new int[100];
    int[] forceY = new int[100];
    int[] invMass = new int[100];
    int[] dampingX = new int[100];
    int[] dampingY = new int[100];
    int edgeCount = 0;
    boolean[] edgeUsed = new boolean[100];
    int[] edgeA = new int[100];
    int[] edgeB = new int[100];
    int[] edgeRest = new int[100];
    int[] edgeStiffness = new int[100];

    final int addPoint(int x, int y, int mass) {
        this.pointUsed[this.pointCount] = true;
        this.pointX[this.pointCount] = x;
        this.pointY[this.pointCount] = y;
        this.prevX[this.pointCount] = x;
        this.prevY[this.pointCount] = y;
        this.forceX[this.pointCount] = 0;
        this.forceY[this.pointCount] = 0;
        setDamping(this.pointCount, 0, 0);
        // A zero mass stores inverse mass 0 directly, so reciprocal is never called with zero.
        if (mass == 0) {
            this.invMass[this.pointCount] = 0;
        } else {
            this.invMass[this.pointCount] = FixedPoint.reciprocal(mass);
        }
        this.pointCount++;
        return this.pointCount - 1;
    }

    final void setDamping(int pointIdx, int dx, int dy) {
        this.dampingX[pointIdx] = dx;
        this.dampingY[pointIdx] = dy;
    }

    /**
     * Leaves the position alone and sets prev so that point minus prev equals (dx, dy).
     */
    final void setPrevFromDelta(int pointIdx, int dx, int dy) {
        this.prevX[pointIdx] = this.pointX[pointIdx] - dx;
        this.prevY[pointIdx] = this.pointY[pointIdx] - dy;
    }

    /** A change of velocity: the Verlet step reads velocity as point - prev, so prev moves back by the impulse. */
    final void applyImpulse(int pointIdx, int ix, int iy) {
        this.prevX[pointIdx] -= ix;
        this.prevY[pointIdx] -= iy;
    }

    final void setPosition(int pointIdx, int x, int y) {
        this.pointX[pointIdx] = x;
        this.pointY[pointIdx] = y;
    }

    /**
     * Writing prev as well makes point minus prev zero, so the point carries no earlier
     * displacement.
     */
    final void setPositionAndPrev(int pointIdx, int x, int y) {
        this.pointX[pointIdx] = x;
        this.pointY[pointIdx] = y;
        this.prevX[pointIdx] = x;
        this.prevY[pointIdx] = y;
    }

    final int addEdge(int a, int b, int len, int stiffness) {
        this.edgeUsed[this.edgeCount] = true;
        this.edgeA[this.edgeCount] = a;
        this.edgeB[this.edgeCount] = b;
        this.edgeRest[this.edgeCount] = len;
        this.edgeStiffness[this.edgeCount] = stiffness;
        this.edgeCount++;
        return this.edgeCount - 1;
    }

    // Approximates the length as the larger component plus 3/8 of the smaller one
    public static int estimateDistance(int dx, int dy) {
        int t = Math.abs(dx);
        int u = Math.abs(dy);
        // Worked example: dx=30 and dy=-16 give t=30, u=16 and temp=(16>>3)*3=6, so the result is
        // 36 against a true length of 34.
        if (t > u) {
            int temp = u >> 3;
            temp += temp + temp;
            return t + temp;
        }
        int temp = t >> 3;
        temp += temp + temp;
        return u + temp;
    }

    public static int distanceBetween(int x1, int y1, int x2, int y2) {
        return estimateDistance(x2 - x1, y2 - y1);
    }
}
