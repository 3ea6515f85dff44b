// A small stand-in for android.support.v8.renderscript.Type (not the real library).
package android.support.v8.renderscript;

/** The shape of a 2D allocation of U8_4 cells. */
public class Type {
    private final int x;
    private final int y;

    Type(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
