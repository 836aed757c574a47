/*
 * Drives the app through Telefono, which turns each text action into taps, page events or
 * lifecycle steps and returns the screen as text, against an Oficina HTTP server. Each test gets
 * its own server on a free local port, serving a temporary folder that holds informe.pdf.
 * Assertions read that screen text, the app's preferences file "az", its files and Velmenex.log()
 * for the requests sent. abrir must run before each test and cerrar after it, so no server, port
 * or camera text carries over.
 */
package es.calnevex.oficina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import oficina.Oficina;
import telefono.Telefono;
import velmenex.Velmenex;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Each job of the app, as the phone (the start) drives it, against the office stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * TemporaryFolder is created for each test and deleted after it, so the served documents never
     * carry over.
     */
    @Rule public TemporaryFolder carpeta = new TemporaryFolder();

    private Oficina oficina;
    private Telefono telefono;
    /**
     * The address the web view must show once unlocked, built from the port the server really
     * bound.
     */
    private String front;

    @Before
    public void abrir() throws Exception {
        // Non-POST requests are served from this folder, so GET /informe.pdf returns the 7 bytes
        // "informe" that descargar finds on the phone.
        Files.writeString(carpeta.newFile("informe.pdf").toPath(), "informe");
        // Port 0 lets the system pick a free port; puerto() then reads the bound one.
        oficina = new Oficina(0, carpeta.getRoot().toPath());
        front = "http://127.0.0.1:" + oficina.puerto() + "/";
        // The scanner reads the "camara" system property, which outlives a test in the same JVM;
        // clearing it means each test starts with no code in front of the camera.
        System.clearProperty("camara");
        telefono = new Telefono();
    }

    @After
    public void cerrar() {
        // Stops at once, freeing the port before the next test starts another server.
        oficina.parar();
    }

    /**
     * Runs the actions in order and keeps only the screen after the last one; with no actions it
     * returns "".
     */
    private String hacer(String... acciones) throws Exception {
        String pantalla = "";
        for (String a : acciones) pantalla = telefono.hacer(a);
        return pantalla;
    }

    /**
     * Types a fresh code for «Móvil de Ana», then enters 1234 twice, once to choose the PIN and
     * once to repeat it; the server consumes each code, so every call registers a new id.
     */
    private String darDeAlta() throws Exception {
        return hacer("pulsar Introducir el código a mano", "escribir " + oficina.nuevoCodigo("Móvil de Ana"),
                "pulsar Continuar", "pin 1234", "pin 1234");
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("az", Context.MODE_PRIVATE);
    }

    @Test
    public void abreEnElAltaSinCapturas() throws Exception {
        assertTrue(telefono.leer().startsWith("Dar de alta este móvil\n"));
        assertTrue(telefono.leer().contains("[Escanear el QR] [Introducir el código a mano]"));
        // FLAG_SECURE keeps the window out of screenshots and screen recordings from the first
        // screen on.
        assertTrue((telefono.actividad().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void altaConElCodigoEscritoAbreElFront() throws Exception {
        assertEquals("Web: " + front + "\n", darDeAlta());
        SharedPreferences p = prefs();
        assertFalse(p.getString("id", "").isEmpty());
        // front keeps host and port only, copied from the code's s field, with no scheme or path.
        assertEquals("127.0.0.1:" + oficina.puerto(), p.getString("front", ""));
        assertEquals("azapp-movil-de-ana", p.getString("equipo", ""));
        assertEquals("Móvil de Ana", p.getString("nombre", ""));
        // The seed is stored only encrypted: decrypting gives 64 characters, and the stored text
        // differs from them.
        String semilla = Llavero.descifrar(p.getString("semilla", ""));
        assertEquals(64, semilla.length());
        assertNotEquals(semilla, p.getString("semilla", ""));
    }

    @Test
    public void altaRechazada() throws Exception {
        assertTrue(hacer("pulsar Introducir el código a mano", "escribir no es json", "pulsar Continuar")
                .contains("Ese código no es de AZ Oficina. Genera uno nuevo en Configuración."));
        String codigo = oficina.nuevoCodigo("Ana");
        assertTrue(hacer("pulsar Introducir el código a mano", "escribir " + codigo, "pulsar Continuar",
                "pin 1234", "pin 4321").contains("Los dos PIN no coinciden."));
        // Prefixing x to the c field gives a code the server never issued, so /azapp/alta answers
        // 403 and its message reaches the screen.
        assertTrue(hacer("pulsar Introducir el código a mano", "escribir " + codigo.replace("\"c\":\"", "\"c\":\"x"),
                "pulsar Continuar", "pin 1234", "pin 1234").contains("Ese código de alta no vale"));
        assertTrue(prefs().getString("id", "").isEmpty());
    }

    @Test
    public void altaConElQr() throws Exception {
        // With no camera text the scan Task fails, and its exception message follows the app's
        // prefix.
        assertTrue(hacer("pulsar Escanear el QR").contains(
                "No se pudo abrir el lector: no hay ningún código delante de la cámara."));
        hacer("camara " + oficina.nuevoCodigo("Ana"));
        assertTrue(hacer("pulsar Escanear el QR").startsWith("Elige un PIN\n"));
        assertEquals("Web: " + front + "\n", hacer("pin 1234", "pin 1234"));
    }

    @Test
    public void tecladoDelPin() throws Exception {
        hacer("camara " + oficina.nuevoCodigo("Ana"), "pulsar Escanear el QR");
        // Two digits fill two of four dots; OK with fewer than four keeps the entry and shows the
        // rule, and ⌫ then leaves just 1.
        assertTrue(hacer("pulsar 1", "pulsar 2", "pulsar OK").contains("●●○○\nEl PIN tiene al menos 4 cifras.\n"));
        assertTrue(hacer("pulsar ⌫").contains("●○○○\n["));
        // The entry is now 1 plus 23456789, nine keys; the later steps pass only if the ninth is
        // dropped, since the repeat 12345678 must match and 1234567890 later unlocks, so a PIN
        // keeps at most eight digits.
        assertTrue(hacer("pin 23456789").startsWith("Repite el PIN\n"));
        assertTrue(hacer("pin 12345678").startsWith("Web: "));
        assertTrue(hacer("reabrir", "pin 1234567890").startsWith("Web: "));
    }

    @Test
    public void desbloqueo() throws Exception {
        darDeAlta();
        MainActivity cerrada = telefono.actividad();
        assertTrue(hacer("reabrir").startsWith("Introduce tu PIN\nMóvil de Ana\n"));
        // The closed screen's worker thread ends once idle.
        ExecutorService hilo = ReflectionHelpers.getField(cerrada, "hilo");
        // Running a task on the closed screen's executor yields its worker thread; join allows it
        // 3 s, so a thread still held after the screen closed fails isAlive.
        Thread obrero = hilo.submit(Thread::currentThread).get();
        obrero.join(3000);
        assertFalse(obrero.isAlive());
        assertEquals("Web: " + front + "\n", hacer("pin 1234"));
        hacer("reabrir");
        // The server counts failures out of 5: the first wrong PIN leaves 4, and the fifth gets
        // 423 bloqueado.
        assertTrue(hacer("pin 9999").contains("PIN incorrecto. Intentos que quedan: 4."));
        assertTrue(hacer("pin 9999", "pin 9999", "pin 9999", "pin 9999").startsWith("Móvil bloqueado\n"));
        // The block lives on the server: with 5 failures even the right PIN gets 423, so the
        // blocked screen comes back.
        assertTrue(hacer("pulsar Ya está desbloqueado", "pin 1234").startsWith("Móvil bloqueado\n"));
        oficina.baja(prefs().getString("id", ""));
        // The server checks revocation before the failure count, so a blocked phone that is
        // revoked shows no access instead.
        assertTrue(hacer("reabrir", "pin 1234").startsWith("Este móvil no tiene acceso\n"));
    }

    @Test
    public void sinNodoNoConecta() throws Exception {
        darDeAlta();
        // Without the saved node file the app stops on reopening, before asking for the PIN.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "red/nodo").delete();
        String pantalla = hacer("reabrir");
        assertTrue(pantalla.startsWith("No se pudo conectar\nNo hay ningún nodo guardado"));
        assertTrue(pantalla.contains("[Reintentar] [Dar de alta otra vez]"));
    }

    @Test
    public void seBloqueaTrasDosMinutosFuera() throws Exception {
        darDeAlta();
        // 120 s away still returns to the front; 121 s locks, and the app reports it with POST
        // /azapp/bloquear, the last line of the log.
        assertEquals("Web: " + front + "\n", hacer("fuera 120"));
        assertTrue(hacer("fuera 121").contains("Se ha bloqueado por seguridad."));
        assertTrue(Velmenex.log().endsWith("POST /azapp/bloquear → 200\n"));
    }

    @Test
    public void estadoDesdeElFront() throws Exception {
        darDeAlta();
        assertTrue(hacer("estado pin").contains("Se ha cerrado por inactividad."));
        assertTrue(Velmenex.log().endsWith("POST /azapp/bloquear → 200\n"));
        assertTrue(hacer("pin 1234", "enlace azapp://revocado").startsWith("Este móvil no tiene acceso\n"));
        assertTrue(hacer("estado alta").startsWith("Este móvil no tiene acceso\n"));
        assertTrue(hacer("estado bloqueado").startsWith("Móvil bloqueado\n"));
        assertTrue(hacer("estado hora").startsWith("Hora del móvil incorrecta\n"));
        assertTrue(hacer("estado otro").startsWith("No se pudo comprobar el móvil\n"));
        // After reopening, the PIN prompt is up, and a status from the page leaves it in place.
        assertTrue(hacer("reabrir", "estado hora").startsWith("Introduce tu PIN\n"));
    }

    @Test
    public void darDeAltaOtraVezLoBorraTodo() throws Exception {
        darDeAlta();
        // The download leaves a file for the reset to remove; the revoked status brings up «Dar de
        // alta otra vez».
        hacer("descarga " + front + "informe.pdf application/pdf", "estado revocado");
        assertTrue(hacer("pulsar Dar de alta otra vez").contains("Diálogo:\n¿Dar de alta otra vez?\n"));
        assertTrue(hacer("pulsar Sí, borrar").startsWith("Dar de alta este móvil\n"));
        assertTrue(prefs().getAll().isEmpty());
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "red").exists());
        assertEquals(0, Ficheros.carpeta(RuntimeEnvironment.getApplication()).list().length);
        // Reopening finds nothing saved and goes back to registration.
        assertTrue(hacer("reabrir").startsWith("Dar de alta este móvil\n"));
    }

    @Test
    public void atras() throws Exception {
        darDeAlta();
        // Telefono adds a link the app does not take over to the history, so back has a page to
        // return to.
        assertEquals("Web: " + front + "b\n", hacer("enlace " + front + "b"));
        assertEquals("Web: " + front + "\n", hacer("atras"));
        // With no history left, back moves the task to the background.
        assertTrue(hacer("atras").contains("La app pasa a segundo plano."));
    }

    @Test
    public void enlaces() throws Exception {
        darDeAlta();
        assertEquals("Web: https://notas.empresa.example/n\n", hacer("enlace https://notas.empresa.example/n"));
        // An address on the office network at port 8080 is rewritten onto the front, keeping path
        // and query.
        assertEquals("Web: " + front + "p/q?r=1\n", hacer("enlace http://192.168.1.200:8080/p/q?r=1"));
        assertTrue(hacer("enlace https://ejemplo.org/x").endsWith("Abre: android.intent.action.VIEW https://ejemplo.org/x\n"));
        for (String interno : new String[] {"http://192.168.1.200/", "https://100.64.0.1/", "http://localhost:8080/"}) {
            assertTrue(hacer("enlace " + interno).endsWith("Toast: Ese enlace solo funciona dentro de la oficina.\n"));
        }
        // An ftp link is dropped silently: the exact match proves the page stays put with no toast
        // or activity.
        assertEquals("Web: " + front + "p/q?r=1\n", hacer("enlace ftp://ejemplo.org/"));
    }

    @Test
    public void subirFichero() throws Exception {
        darDeAlta();
        assertTrue(hacer("fichero content://fotos/1").endsWith(
                "Abre: android.intent.action.GET_CONTENT */*\nLa página recibe: [content://fotos/1]\n"));
        WebView web = telefono.actividad().findViewById(R.id.web);
        List<Uri[]> recibido = new ArrayList<>();
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, recibido::add, Telefono.SELECTOR);
        // A second chooser while one is pending answers the first callback with null; the second
        // gets nothing, as no result is delivered.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, u -> {}, Telefono.SELECTOR);
        assertEquals(1, recibido.size());
        assertEquals(null, recibido.get(0));
    }

    @Test
    public void descargar() throws Exception {
        darDeAlta();
        // The saved file is offered through the app's provider, with a read grant on both the
        // chooser and the inner VIEW intent, typed as the page gave.
        assertTrue(hacer("descarga " + front + "informe.pdf application/pdf").endsWith("Toast: Descargando…\n"
                + "Abre: android.intent.action.CHOOSER (lectura) → android.intent.action.VIEW "
                + "content://es.calnevex.oficina.ficheros/informe.pdf application/pdf (lectura)\n"));
        assertEquals("informe", Files.readString(
                new File(Ficheros.carpeta(RuntimeEnvironment.getApplication()), "informe.pdf").toPath()));
        // With no type the download still starts; the server's 404 becomes the toast.
        assertTrue(hacer("descarga " + front + "nada.pdf").endsWith("Toast: No se pudo descargar: error 404\n"));
    }

    @Test
    public void diagnostico() throws Exception {
        darDeAlta();
        String pantalla = hacer("logo");
        assertTrue(pantalla.contains("Diálogo:\nDiagnóstico\nIP Tailscale: 127.0.0.1\nEquipo: azapp-movil-de-ana\n"));
        // Registration ends with an unlock call, so the log holds alta then desbloquear, both 200.
        assertTrue(pantalla.contains("POST /azapp/alta → 200\nPOST /azapp/desbloquear → 200\n"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
