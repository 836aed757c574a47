// Stand-in for the office engine, the native (Go, gomobile) library behind velmenex.Velmenex: a
// Robolectric shadow, named in robolectric.properties, that implements its natives. The office's
// private network is this machine's loopback: the front is reached at 127.0.0.1 on the port that
// the registration's "front" names, and the host it names is never called.
package velmenex;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Velmenex.class)
public class ShadowVelmenex {

    private static String puerto = "";
    private static String dispositivo = "";
    private static String desbloqueo = "";
    private static boolean enMarcha;
    private static final StringBuilder registro = new StringBuilder();

    private static void anotar(String linea) {
        registro.append(linea).append('\n');
    }

    @Implementation
    protected static void _init() {
        anotar("motor cargado");
    }

    /** With a clave it saves the node (equipo, front) in dirDoc; with none it starts the saved one. */
    @Implementation
    protected static String arrancar(String dirDoc, String equipo, String clave, String front)
            throws Exception {
        File nodo = new File(dirDoc, "nodo");
        if (!clave.isEmpty()) {
            nodo.getParentFile().mkdirs();
            Files.writeString(nodo.toPath(), equipo + "\n" + front);
        } else if (!nodo.exists()) {
            throw new Exception("No hay ningún nodo guardado en " + dirDoc);
        }
        String[] guardado = Files.readString(nodo.toPath()).split("\n");
        String host = guardado[1];
        puerto = host.contains(":") ? host.substring(host.lastIndexOf(':') + 1) : "80";
        enMarcha = true;
        anotar("nodo " + guardado[0] + " en marcha; front " + host + " por 127.0.0.1:" + puerto);
        return "http://127.0.0.1:" + puerto + "/";
    }

    @Implementation
    protected static void parar() {
        if (enMarcha) anotar("motor parado");
        enMarcha = false;
        desbloqueo = "";
    }

    @Implementation
    protected static void fijarDispositivo(String id, String semilla) {
        dispositivo = id;
    }

    @Implementation
    protected static void fijarDesbloqueo(String token) {
        desbloqueo = token;
    }

    /** A fresh random key, "semilla|publica": the public half is derived from the seed. */
    @Implementation
    protected static String nuevaClave() {
        byte[] b = new byte[32];
        new SecureRandom().nextBytes(b);
        try {
            byte[] publica = MessageDigest.getInstance("SHA-256").digest(b);
            return String.format("%064x|%064x", new BigInteger(1, b), new BigInteger(1, publica));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static String llamar(String metodo, String ruta, String cuerpo) {
        int estado = 0;
        String texto;
        try {
            if (!enMarcha) throw new Exception("el motor no está en marcha");
            HttpURLConnection con = (HttpURLConnection)
                    new URL("http://127.0.0.1:" + puerto + ruta).openConnection();
            con.setRequestMethod(metodo);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("X-Dispositivo", dispositivo);
            con.setRequestProperty("X-Desbloqueo", desbloqueo);
            if (!"GET".equals(metodo)) {
                con.setDoOutput(true);
                try (OutputStream out = con.getOutputStream()) {
                    out.write(cuerpo.getBytes(StandardCharsets.UTF_8));
                }
            }
            estado = con.getResponseCode();
            try (InputStream in = estado < 400 ? con.getInputStream() : con.getErrorStream()) {
                texto = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            estado = 0;
            texto = String.valueOf(e.getMessage());
        }
        anotar(metodo + " " + ruta + " → " + estado);
        return new JSONObject(Map.of("estado", estado, "cuerpo", texto)).toString();
    }

    @Implementation
    protected static String ipTailscale() {
        return enMarcha ? "127.0.0.1" : "";
    }

    @Implementation
    protected static String log() {
        return registro.toString();
    }
}
