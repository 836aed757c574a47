// The phone (the start): opens MainActivity under Robolectric, takes a user's actions from standard
// input, one a line, lets the app's background work finish after each, and prints what the screen
// shows, with the toasts, dialogs and activities it started since the last action. The actions:
//   pulsar ETIQUETA      press a visible button, key or dialog button
//   pin CIFRAS           press each digit key, then OK
//   escribir TEXTO       type into the code field
//   logo                 long press on the logo
//   camara [TEXTO]       point the camera at a text (nothing: at no code)
//   enlace URL           the page opens a link
//   estado TEXTO         the page reports a status (window.AzApp.estado)
//   descarga URL [TIPO]  the page starts a download
//   fichero URI          the page asks for a file and the picker returns URI
//   fuera SEGUNDOS       leave the app for that long and come back
//   atras                back
//   reabrir              close the app and open it again
package telefono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import es.calnevex.oficina.MainActivity;
import es.calnevex.oficina.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

public class Telefono {

    private ActivityController<MainActivity> controlador;
    private MainActivity app;
    private boolean enFondo;
    private int toastsVistos;
    private Dialog dialogoVisto;
    private String cargada;
    private final StringBuilder sucesos = new StringBuilder();

    /** What the page asks for when it wants a file: any one. */
    public static final WebChromeClient.FileChooserParams SELECTOR = new WebChromeClient.FileChooserParams() {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        }
    };

    public Telefono() throws Exception {
        abrir();
    }

    public MainActivity actividad() {
        return app;
    }

    private void abrir() throws Exception {
        controlador = Robolectric.buildActivity(MainActivity.class).setup();
        app = controlador.get();
        cargada = null;
        esperar();
    }

    private void irse() {
        if (!enFondo) controlador.pause().stop();
        enFondo = true;
    }

    private void volver() {
        ReflectionHelpers.setField(shadowOf(app), "isTaskMovedToBack", false);
        controlador.restart().resume();
        enFondo = false;
    }

    /** Runs one action and returns what the screen shows after it. */
    public String hacer(String accion) throws Exception {
        String[] partes = accion.trim().split(" ", 2);
        String resto = partes.length > 1 ? partes[1].trim() : "";
        if (enFondo && !"fuera".equals(partes[0])) volver();
        WebView web = app.findViewById(R.id.web);
        switch (partes[0]) {
            case "pulsar":
                pulsar(resto);
                break;
            case "pin":
                for (char c : resto.toCharArray()) pulsar(String.valueOf(c));
                pulsar("OK");
                break;
            case "escribir":
                ((EditText) app.findViewById(R.id.manual)).setText(resto);
                break;
            case "logo":
                app.findViewById(R.id.logo).performLongClick();
                break;
            case "camara":
                if (resto.isEmpty()) System.clearProperty("camara");
                else System.setProperty("camara", resto);
                break;
            case "enlace":
                if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, peticion(resto))) {
                    shadowOf(web).pushEntryToHistory(resto);
                }
                break;
            case "estado":
                Object puente = shadowOf(web).getJavascriptInterface("AzApp");
                Method estado = puente.getClass().getMethod("estado", String.class);
                estado.setAccessible(true);
                estado.invoke(puente, resto);
                break;
            case "descarga":
                String[] d = resto.split(" ");
                shadowOf(web).getDownloadListener().onDownloadStart(d[0], "AZOficina/1.0", "",
                        d.length > 1 ? d[1] : "", 0);
                break;
            case "fichero":
                pedirFichero(web, resto);
                break;
            case "fuera":
                irse();
                ShadowLooper.idleMainLooper(Long.parseLong(resto), TimeUnit.SECONDS);
                volver();
                break;
            case "atras":
                app.onBackPressed();
                if (shadowOf(app).isTaskMovedToBack()) {
                    irse();
                    sucesos.append("La app pasa a segundo plano.\n");
                }
                break;
            case "reabrir":
                irse();
                controlador.destroy();
                enFondo = false;
                abrir();
                break;
            default:
                return "No sé hacer «" + accion.trim() + "».\n";
        }
        esperar();
        return leer();
    }

    private void pulsar(String etiqueta) throws Exception {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        View raiz = dialogo != null && dialogo.isShowing()
                ? dialogo.getWindow().getDecorView() : app.getWindow().getDecorView();
        View boton = buscar(raiz, etiqueta);
        if (boton == null) throw new IllegalArgumentException("No hay ningún «" + etiqueta + "» a la vista.");
        boton.performClick();
        esperar();
    }

    private static View buscar(View v, String etiqueta) {
        if (v instanceof TextView && v.isShown() && v.hasOnClickListeners()
                && etiqueta.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View encontrado = buscar(((ViewGroup) v).getChildAt(i), etiqueta);
                if (encontrado != null) return encontrado;
            }
        }
        return null;
    }

    private void pedirFichero(WebView web, String elegido) {
        ValueCallback<Uri[]> pagina = uris -> sucesos.append("La página recibe: ")
                .append(Arrays.toString(uris)).append('\n');
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, pagina, SELECTOR);
        Intent pedido = shadowOf(app).peekNextStartedActivityForResult().intent;
        shadowOf(app).receiveResult(pedido, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(elegido)));
    }

    private static WebResourceRequest peticion(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Lets the app's executor and the main looper run until neither has anything left; a page the
     * app loaded then joins the web view's history.
     */
    private void esperar() throws Exception {
        ExecutorService hilo = ReflectionHelpers.getField(app, "hilo");
        while (true) {
            hilo.submit(() -> {}).get(60, TimeUnit.SECONDS);
            if (shadowOf(Looper.getMainLooper()).isIdle()) break;
            ShadowLooper.idleMainLooper();
        }
        WebView web = app.findViewById(R.id.web);
        String url = shadowOf(web).getLastLoadedUrl();
        if (url != null && !url.equals(cargada)) shadowOf(web).pushEntryToHistory(cargada = url);
    }

    /** What the screen shows now, then what happened since the last look. */
    public String leer() {
        StringBuilder s = new StringBuilder();
        if (enFondo) s.append("(la app está en segundo plano)\n");
        else pintar(app.getWindow().getDecorView(), s);
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsVistos < toasts.size(); toastsVistos++) {
            s.append("Toast: ").append((String) ReflectionHelpers.getField(
                    Shadow.extract(toasts.get(toastsVistos)), "text")).append('\n');
        }
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo != dialogoVisto && dialogo != null && dialogo.isShowing()) {
            dialogoVisto = dialogo;
            s.append("Diálogo:\n");
            pintar(dialogo.getWindow().getDecorView(), s);
        }
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            s.append("Abre: ").append(intencion(i));
            Intent dentro = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            if (dentro != null) s.append(" → ").append(intencion(dentro));
            s.append('\n');
        }
        s.append(sucesos);
        sucesos.setLength(0);
        return s.toString();
    }

    private static String intencion(Intent i) {
        return i.getAction() + (i.getData() != null ? " " + i.getData() : "")
                + (i.getType() != null ? " " + i.getType() : "")
                + ((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0 ? " (lectura)" : "");
    }

    /** Shown texts a line each; a field as <text>; buttons and keys in brackets, a row a line. */
    private static void pintar(View v, StringBuilder s) {
        if (v == null || !v.isShown()) return;
        if (v instanceof WebView) {
            s.append("Web: ").append(((WebView) v).getUrl()).append('\n');
        } else if (v instanceof EditText) {
            s.append('<').append(((EditText) v).getText()).append(">\n");
        } else if (v instanceof TextView && v.hasOnClickListeners()) {
            if (s.length() > 0 && s.charAt(s.length() - 1) == '\n') s.setLength(s.length() - 1);
            if (s.length() > 0 && s.charAt(s.length() - 1) == ']') s.append(' ');
            else if (s.length() > 0) s.append('\n');
            s.append('[').append(((TextView) v).getText()).append("]\n");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            s.append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                pintar(((ViewGroup) v).getChildAt(i), s);
            }
        }
    }

    /** Run under Robolectric by main: the user's session, from standard input. */
    @RunWith(RobolectricTestRunner.class)
    public static class Sesion {
        @Test
        public void usar() throws Exception {
            Telefono telefono = new Telefono();
            System.out.print(telefono.leer());
            BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in));
            for (String linea; (linea = entrada.readLine()) != null; ) {
                if (linea.isBlank()) continue;
                System.out.println("> " + linea);
                try {
                    System.out.print(telefono.hacer(linea));
                } catch (Exception e) {
                    System.out.println("No se pudo: " + e);
                }
            }
        }
    }

    public static void main(String[] args) {
        Result r = new JUnitCore().run(Sesion.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Exits with the session's result once the input ends.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
