// A small stand-in for android.support.v8.renderscript (the support RenderScript library, which no
// registry serves): not the real library. Scripts run in plain Java on the calling thread.
package android.support.v8.renderscript;

import android.content.Context;

/** The context allocations and scripts are made in. */
public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context ctx) {
        return new RenderScript();
    }

    /** Ends the context; its allocations and scripts live on the Java heap, so nothing else is freed. */
    public void destroy() {
    }
}
