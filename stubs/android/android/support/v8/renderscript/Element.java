// A small stand-in for android.support.v8.renderscript.Element (not the real library).
package android.support.v8.renderscript;

/** The kind of one cell of an allocation; the stand-in knows only U8_4, a 32-bit ARGB pixel. */
public class Element {
    private static final Element U8_4 = new Element();

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return U8_4;
    }
}
