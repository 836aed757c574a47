/*
 * Declares the Java side of a gomobile binding whose other methods are all native. The static
 * block calls Seq.touch() and then _init() when the class is first used, so touch() has no body
 * and only triggers that setup.
 */
package velmenex;

import go.Seq;

// Velmenex expone el conector a Android a través del puente de gomobile (gobind).
public abstract class Velmenex {

    static {
        Seq.touch();
        _init();
    }

    private Velmenex() {
    }

    public static void touch() {
    }

    private static native void _init();

    public static native void fijarDesbloqueo(String token);

    public static native String arrancar(String dirDoc, String equipo, String clave, String front)
            throws Exception;

    public static native void parar();

    public static native String llamar(String metodo, String ruta, String cuerpo);

    public static native String log();

    public static native String ipTailscale();

    public static native String nuevaClave();

    public static native void fijarDispositivo(String id, String semilla) throws Exception;
}
