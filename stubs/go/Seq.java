// Stand-in for gomobile's runtime (go.Seq): the engine's natives come from the engine stand-in,
// velmenex.ShadowVelmenex, so there is no native library to load.
package go;

public abstract class Seq {

    private Seq() {}

    /** Loads the runtime before the bound classes use it: nothing to load here. */
    public static void touch() {}
}
