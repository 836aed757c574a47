// Stand-in for the office's server: an HTTP server on 127.0.0.1 with the /azapp/* calls the app
// makes, and the front's documents. `Oficina [PORT [FOLDER]]` (8080 and the current folder when not
// given) prints a registration code, the QR's text, at start and for each name typed on its
// standard input; `baja ID` revokes a phone.
package oficina;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class Oficina {

    /** Wrong PINs in a row that block a phone. */
    private static final int INTENTOS = 5;

    private static final class Movil {
        final String pin;
        int fallos;
        boolean revocado;
        String token;

        Movil(String pin) {
            this.pin = pin;
        }
    }

    private final HttpServer servidor;
    private final Path documentos;
    private final Set<String> pendientes = new HashSet<>();
    private final Map<String, Movil> moviles = new HashMap<>();
    private final SecureRandom azar = new SecureRandom();

    public Oficina(int puerto, Path documentos) throws IOException {
        this.documentos = documentos.toAbsolutePath().normalize();
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        servidor.createContext("/", this::atender);
        servidor.start();
    }

    public int puerto() {
        return servidor.getAddress().getPort();
    }

    public void parar() {
        servidor.stop(0);
    }

    private String aleatorio() {
        return new BigInteger(96, azar).toString(36);
    }

    /** A new registration code: the text of the QR that «Nuevo móvil» shows. */
    public synchronized String nuevoCodigo(String nombre) {
        String codigo = aleatorio();
        pendientes.add(codigo);
        return new JSONObject(Map.of("v", 1, "n", nombre, "c", codigo, "k", aleatorio(),
                "s", "127.0.0.1:" + puerto())).toString();
    }

    public synchronized boolean baja(String id) {
        Movil m = moviles.get(id);
        if (m != null) m.revocado = true;
        return m != null;
    }

    private synchronized void atender(HttpExchange ex) throws IOException {
        String ruta = ex.getRequestURI().getPath();
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                Path f = documentos.resolve(ruta.substring(1)).normalize();
                if (!f.startsWith(documentos) || !Files.isRegularFile(f)) {
                    responder(ex, 404, "No existe " + ruta, "text/plain");
                } else {
                    String tipo = URLConnection.guessContentTypeFromName(f.toString());
                    responder(ex, 200, Files.readAllBytes(f),
                            tipo == null ? "application/octet-stream" : tipo);
                }
                return;
            }
            JSONObject cuerpo = new JSONObject(
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String id = ex.getRequestHeaders().getFirst("X-Dispositivo");
            Movil m = moviles.get(id);
            switch (ruta) {
                case "/azapp/alta":
                    if (!pendientes.remove(cuerpo.optString("codigo"))) {
                        json(ex, 403, fallo("Ese código de alta no vale: genera otro con «Nuevo móvil»."));
                        return;
                    }
                    id = aleatorio();
                    moviles.put(id, new Movil(cuerpo.optString("pin")));
                    System.out.println("Alta del móvil " + id);
                    json(ex, 200, new JSONObject().put("ok", true).put("data", new JSONObject().put("id", id)));
                    return;
                case "/azapp/desbloquear":
                    desbloquear(ex, m, cuerpo.optString("pin"));
                    return;
                case "/azapp/bloquear":
                    if (m != null) m.token = null;
                    json(ex, 200, new JSONObject().put("ok", true));
                    return;
                default:
                    json(ex, 404, fallo("No existe " + ruta));
            }
        } catch (Exception e) {
            json(ex, 400, fallo(String.valueOf(e.getMessage())));
        }
    }

    private void desbloquear(HttpExchange ex, Movil m, String pin) throws Exception {
        if (m == null) {
            json(ex, 403, fallo("Este móvil no está dado de alta.").put("azapp", "alta"));
        } else if (m.revocado) {
            json(ex, 403, fallo("Este móvil se ha dado de baja.").put("azapp", "revocado"));
        } else if (m.fallos < INTENTOS && m.pin.equals(pin)) {
            m.fallos = 0;
            m.token = aleatorio();
            json(ex, 200, new JSONObject().put("ok", true)
                    .put("data", new JSONObject().put("token", m.token)));
        } else if (m.fallos < INTENTOS && ++m.fallos < INTENTOS) {
            json(ex, 401, fallo("PIN incorrecto. Intentos que quedan: " + (INTENTOS - m.fallos) + "."));
        } else {
            json(ex, 423, fallo("Móvil bloqueado por demasiados PIN incorrectos.").put("azapp", "bloqueado"));
        }
    }

    private static JSONObject fallo(String mensaje) {
        return new JSONObject(Map.of("ok", false, "message", mensaje));
    }

    private static void json(HttpExchange ex, int estado, JSONObject cuerpo) throws IOException {
        responder(ex, estado, cuerpo.toString(), "application/json");
    }

    private static void responder(HttpExchange ex, int estado, String texto, String tipo) throws IOException {
        responder(ex, estado, texto.getBytes(StandardCharsets.UTF_8), tipo + "; charset=utf-8");
    }

    private static void responder(HttpExchange ex, int estado, byte[] datos, String tipo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(estado, datos.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(datos);
        }
    }

    public static void main(String[] args) throws IOException {
        Oficina oficina = new Oficina(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Path.of(args.length > 1 ? args[1] : "."));
        System.out.println("Oficina en http://127.0.0.1:" + oficina.puerto() + "/");
        System.out.println(oficina.nuevoCodigo("Móvil"));
        BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in));
        for (String linea; (linea = entrada.readLine()) != null; ) {
            linea = linea.trim();
            if (linea.startsWith("baja ")) {
                System.out.println(oficina.baja(linea.substring(5).trim()) ? "Dado de baja." : "No existe ese móvil.");
            } else if (!linea.isEmpty()) {
                System.out.println(oficina.nuevoCodigo(linea));
            }
        }
    }
}
