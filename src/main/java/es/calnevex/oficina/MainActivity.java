/*
 * Enrols this phone from a QR or pasted JSON code, then on each launch starts Velmenex with the
 * stored preferences and asks for a PIN before showing the office front end in a WebView. Every
 * non-web screen is drawn on one shared panel: limpiar resets it, and mensaje, cargando and
 * pedirPin fill it in. Network and file work runs as tasks on the single-thread executor hilo, and
 * each task posts its UI changes back through the main-thread Handler ui. Enrolment goes
 * leerCodigo, then pedirPin twice, then darDeAlta, desbloquear and abrirWeb. A normal start goes
 * conectar, pantallaPin, desbloquear. Status strings from the server, from azapp: links or from
 * window.AzApp all end in estadoServidor, which can lock the app, show an access screen or start
 * re-enrolment through preguntarReinicio and reiniciar.
 */
package es.calnevex.oficina;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import velmenex.Velmenex;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Envoltorio móvil del front de la oficina: da de alta este móvil, pide el
 * PIN y enseña el front en un WebView. El PIN no se guarda: solo viaja al
 * servidor en el alta y en el desbloqueo.
 */
public class MainActivity extends Activity {

    /**
     * Request code for the file chooser; onActivityResult matches it before handing the picked
     * files to ficheroPendiente.
     */
    private static final int PIDE_FICHERO = 7;

    /** Host cuyos enlaces https se abren dentro del webview y no fuera. */
    private static final String HOST_NOTAS = "notas.empresa.example";

    /** Tiempo fuera de la app tras el cual se vuelve a pedir el PIN. */
    private static final long BLOQUEO_FUERA_MS = 120_000;

    /**
     * One thread runs all network and file work, in the order it was queued. urlInicio is written
     * there and read on the UI thread only after a ui.post. The thread ends after a second with
     * nothing to do, so an instance that is gone keeps none, and work it queues later still runs.
     */
    private final ExecutorService hilo =
            new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    /**
     * Views may only be changed on the main thread, so worker tasks finish by posting a Runnable
     * here instead of touching widgets directly.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Preferences file "az" holds id, semilla (stored through Llavero.cifrar), front, equipo and
     * nombre. An empty id is what makes onCreate show the enrolment screen.
     */
    private SharedPreferences prefs;

    private WebView web;
    /**
     * Panel that hosts every non-web screen; limpiar shows it and hides the WebView, and abrirWeb
     * does the opposite.
     */
    private View pantalla;
    private TextView titulo;
    private TextView texto;
    private TextView puntos;
    private TextView aviso;
    private ProgressBar girando;
    private GridLayout teclado;
    private Button boton;
    private Button boton2;
    private EditText manual;

    /** URL del front que devuelve Velmenex.arrancar. */
    private String urlInicio = "";
    /**
     * Set on the first abrirWeb so later unlocks only reveal the WebView and keep the page where
     * it was; reiniciar puts it back to false so the next enrolment loads urlInicio again.
     */
    private boolean webCargada = false;

    /** Solo es true mientras la web está desbloqueada. Volver a primer plano
     *  tras más de 120 s fuera lo fuerza a false. */
    private boolean desbloqueada = false;
    /**
     * elapsedRealtime at the last onStop, or 0 when no absence is pending. The monotonic clock
     * keeps changes to the phone's date and time out of the 120 s check.
     */
    private long salidaEn = 0;

    /**
     * Digits typed so far, 0 to 8 of them. During enrolment both entries use this same buffer; the
     * first PIN is captured as a String before the second pedirPin clears it.
     */
    private final StringBuilder pin = new StringBuilder();
    /**
     * Set by pedirPin and run by tecla on OK once at least 4 digits are typed. It reads pin when
     * it runs, so it receives the final digits rather than those present when it was created.
     */
    private Runnable alTerminarPin;
    /**
     * WebView callback waiting for a file choice. It must get exactly one answer: null when a new
     * chooser replaces it, or the parsed result in onActivityResult.
     */
    private ValueCallback<Uri[]> ficheroPendiente;

    @Override
    protected void onCreate(Bundle estadoGuardado) {
        super.onCreate(estadoGuardado);

        // Sin capturas ni vista previa en "aplicaciones recientes".
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.principal);
        prefs = getSharedPreferences("az", MODE_PRIVATE);

        web       = findViewById(R.id.web);
        pantalla  = findViewById(R.id.pantalla);
        titulo    = findViewById(R.id.titulo);
        texto     = findViewById(R.id.texto);
        puntos    = findViewById(R.id.puntos);
        aviso     = findViewById(R.id.aviso);
        girando   = findViewById(R.id.girando);
        teclado   = findViewById(R.id.teclado);
        boton     = findViewById(R.id.boton);
        boton2    = findViewById(R.id.boton2);
        manual    = findViewById(R.id.manual);

        // The keypad buttons are added here once and reused by every pedirPin. prepararWeb must
        // run before any loadUrl so the clients and the AzApp bridge are in place.
        montarTeclado();
        prepararWeb();

        // Diagnóstico oculto: mantener pulsado el logo.
        findViewById(R.id.logo).setOnLongClickListener(v -> { verRegistro(); return true; });

        // En Android 13+ el gesto de atrás llega por este callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the back gesture arrives through this callback, and older versions go
            // through onBackPressed. Both end in atras.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::atras);
        }

        // No stored id means the phone has never finished enrolment, so it starts at the QR
        // screen. Otherwise it reconnects with the saved data.
        if (prefs.getString("id", "").isEmpty()) pantallaAlta(null);
        else conectar();
    }

    // ─── ciclo de vida ───────────────────────────────────────────────────────

    @Override
    protected void onStop() {
        super.onStop();
        // Records when the app left the foreground; onStart compares against it.
        salidaEn = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Más de 120 s fuera y el desbloqueo ya no vale: que vuelva a entrar
        // el PIN.
        if (desbloqueada && salidaEn > 0
                && SystemClock.elapsedRealtime() - salidaEn > BLOQUEO_FUERA_MS) {
            // Example: stopped at 1 000 000 ms and started at 1 130 000 ms gives 130 000 > 120
            // 000, so the app locks; started at 1 100 000 ms it stays unlocked. The salidaEn > 0
            // test skips starts with no onStop before them.
            bloquear("Se ha bloqueado por seguridad.");
        }
        // Cleared so an absence is measured only once.
        salidaEn = 0;
    }

    // ─── atrás ───────────────────────────────────────────────────────────────

    @Override
    public void onBackPressed() {
        atras();
    }

    /** Atrás navega por el historial del webview si está a la vista y puede
     *  volver; si no, minimiza la app. */
    private void atras() {
        if (web.getVisibility() == View.VISIBLE && web.canGoBack()) {
            web.goBack();
        } else {
            // Minimising keeps the activity and its unlock state; the 120 s rule in onStart
            // decides whether the PIN is asked again on return.
            moveTaskToBack(true);
        }
    }

    // ─── qué se enseña ───────────────────────────────────────────────────────

    private void limpiar() {
        // Resets the panel to an empty title and body with every optional widget hidden. Button
        // listeners are dropped so a hidden button cannot fire an action from the previous screen.
        // Callers then make visible only what they need.
        web.setVisibility(View.GONE);
        pantalla.setVisibility(View.VISIBLE);
        for (View v : new View[]{puntos, aviso, girando, teclado, boton, boton2, manual}) {
            v.setVisibility(View.GONE);
        }
        boton.setOnClickListener(null);
        boton2.setOnClickListener(null);
        titulo.setText("");
        texto.setText("");
    }

    private void cargando(String msg) {
        limpiar();
        titulo.setText(msg);
        girando.setVisibility(View.VISIBLE);
    }

    /**
     * A button is shown only when its label is non-null, and its Runnable must then be non-null
     * too. Passing null, null leaves the second button hidden.
     */
    private void mensaje(String t, String d, String btn1, Runnable f1, String btn2, Runnable f2) {
        limpiar();
        titulo.setText(t);
        texto.setText(d);
        if (btn1 != null) {
            boton.setText(btn1);
            boton.setVisibility(View.VISIBLE);
            boton.setOnClickListener(v -> f1.run());
        }
        if (btn2 != null) {
            boton2.setText(btn2);
            boton2.setVisibility(View.VISIBLE);
            boton2.setOnClickListener(v -> f2.run());
        }
    }

    private void avisar(String msg) {
        aviso.setText(msg);
        // A null or empty message hides the notice line, which is how tecla clears it on each key
        // press.
        aviso.setVisibility(msg != null && !msg.isEmpty() ? View.VISIBLE : View.GONE);
    }

    // ─── alta del dispositivo (QR de la web "Nuevo móvil") ───────────────────

    private void pantallaAlta(String avisoRojo) {
        // Enrolment start screen; avisoRojo carries the reason for coming back here, or null on a
        // first visit.
        mensaje("Dar de alta este móvil",
                "En la oficina, abre Configuración › Dispositivos móviles, pulsa "
                      + "«Nuevo móvil» y escanea el QR que aparece.",
                "Escanear el QR", this::escanear,
                "Introducir el código a mano", this::altaManual);
        avisar(avisoRojo);
    }

    private void escanear() {
        // Limits the scanner to QR codes.
        GmsBarcodeScannerOptions opciones = new GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build();
        // The raw value from a successful scan goes to leerCodigo, which also copes with a null
        // value. A scanner failure returns here with the error text and points to manual entry.
        GmsBarcodeScanning.getClient(this, opciones)
                .startScan()
                .addOnSuccessListener(codigo -> leerCodigo(codigo.getRawValue()))
                .addOnFailureListener(e -> pantallaAlta(
                        "No se pudo abrir el lector: " + e.getMessage()
                                + ". Prueba con «Introducir el código a mano»."));
    }

    private void altaManual() {
        mensaje("Código de alta",
                "Copia el texto que aparece debajo del QR en Configuración y pégalo aquí.",
                "Continuar", () -> leerCodigo(manual.getText().toString().trim()),
                "Volver", () -> pantallaAlta(null));
        // Shown after mensaje, because its limpiar would hide the text field again.
        manual.setVisibility(View.VISIBLE);
    }

    private void leerCodigo(String codigo) {
        final String nombre, alta, clave, front;
        try {
            // Needs string fields n, c, k and s and an integer v equal to 1. Example:
            // {"v":1,"n":"Almacén","c":"x","k":"y","s":"h"} passes; a missing v reads as 0 and an
            // empty c, k or s also fail. Any of these, or a null or non-JSON code (parsed as ""),
            // throws into the catch. n may be empty.
            JSONObject datos = new JSONObject(codigo == null ? "" : codigo);
            nombre = datos.getString("n");
            alta   = datos.getString("c");
            clave  = datos.getString("k");
            front  = datos.getString("s");
            if (datos.optInt("v") != 1 || alta.isEmpty() || clave.isEmpty() || front.isEmpty()) {
                throw new Exception();
            }
        } catch (Exception e) {
            pantallaAlta("Ese código no es de AZ Oficina. Genera uno nuevo en Configuración.");
            return;
        }

        // El PIN se pide dos veces para evitar errores al teclearlo.
        pedirPin("Elige un PIN", "De 4 a 8 cifras. Lo pondrás cada vez que abras la app en «"
                + nombre + "».", primero -> pedirPin("Repite el PIN", "", segundo -> {
            // The scanned values are not kept anywhere, so on a mismatch the user must scan again.
            if (!primero.equals(segundo)) {
                pantallaAlta("Los dos PIN no coinciden. Vuelve a escanear el QR.");
                return;
            }
            darDeAlta(nombre, alta, clave, front, primero);
        }));
    }

    /** Arranca la red, se presenta a la oficina y, con la aprobación que
     *  devuelve, guarda la clave cifrada y el id de dispositivo. El PIN no se
     *  guarda. */
    private void darDeAlta(String nombre, String codigo, String clave, String front, String pin) {
        // Runs on the main thread. The cargando screen stays up until the worker posts either
        // desbloquear or pantallaAlta.
        cargando("Dando de alta «" + nombre + "»…");
        texto.setText("Conectando con la oficina. Puede tardar unos segundos.");
        // Computed before the task starts so the worker only uses final local values.
        String equipo = nombreEquipo(nombre);
        hilo.execute(() -> {
            try {
                Velmenex.parar();
                borrarCarpeta(carpetaRed()); // red fresca
                urlInicio = Velmenex.arrancar(carpetaRed().getAbsolutePath(), equipo, clave, front);
                // nuevaClave returns a "|"-separated string, and only its first part is used. That
                // part goes to fijarDispositivo with an empty id before the server call, and again
                // with the real id after it.
                String[] par = Velmenex.nuevaClave().split("\\|");
                Velmenex.fijarDispositivo("", par[0]);

                JSONObject res = llamar("POST", "/azapp/alta",
                        new JSONObject().put("codigo", codigo).put("pin", pin));
                JSONObject r = res.optJSONObject("json");
                // Only HTTP 200 with a JSON body whose ok is true counts as success. Anything else
                // throws with the text chosen by textoError, which the catch shows on the
                // enrolment screen.
                if (res.getInt("estado") != HttpURLConnection.HTTP_OK || r == null || !r.optBoolean("ok")) {
                    throw new Exception(textoError(res, "La oficina no aceptó el alta."));
                }
                String id = r.getJSONObject("data").getString("id");

                // Written only after the server accepted, so a failure before this point leaves id
                // empty and the next launch goes to enrolment again. The PIN is not among the
                // stored keys.
                prefs.edit()
                        .putString("id", id)
                        .putString("semilla", Llavero.cifrar(par[0]))
                        .putString("front", front)
                        .putString("equipo", equipo)
                        .putString("nombre", nombre)
                        .apply();
                Velmenex.fijarDispositivo(id, par[0]);

                // Unlocks with the PIN just chosen, so the user does not have to type it a third
                // time.
                ui.post(() -> desbloquear(pin));
            } catch (Exception e) {
                // Stops Velmenex so a failed enrolment leaves no running engine before the
                // enrolment screen shows the error.
                Velmenex.parar();
                ui.post(() -> pantallaAlta(e.getMessage()));
            }
        });
    }

    // ─── arranque normal ─────────────────────────────────────────────────────

    private void conectar() {
        cargando("Conectando con la oficina…");
        hilo.execute(() -> {
            try {
                // Decrypted before Velmenex starts; if Llavero fails, the engine is not started
                // and the error screen appears. Unlike darDeAlta, the key argument to arrancar is
                // "" here, and equipo falls back to "azapp".
                String semilla = Llavero.descifrar(prefs.getString("semilla", ""));
                urlInicio = Velmenex.arrancar(
                        carpetaRed().getAbsolutePath(),
                        prefs.getString("equipo", "azapp"),
                        "",
                        prefs.getString("front", ""));
                Velmenex.fijarDispositivo(prefs.getString("id", ""), semilla);
                ui.post(() -> pantallaPin(null));
            } catch (Exception e) {
                // Offers a retry of the whole start or a full reset through preguntarReinicio.
                ui.post(() -> mensaje("No se pudo conectar",
                        e.getMessage() + "\n\n"
                                + "Comprueba que el móvil tiene internet. Si este móvil se dio "
                                + "de baja, hay que darlo de alta otra vez.",
                        "Reintentar", this::conectar,
                        "Dar de alta otra vez", this::preguntarReinicio));
            }
        });
    }

    private void pantallaPin(String msg) {
        // The subtitle is the device name stored at enrolment.
        pedirPin("Introduce tu PIN", prefs.getString("nombre", ""), this::desbloquear);
        avisar(msg);
    }

    // ─── desbloqueo y bloqueo ────────────────────────────────────────────────

    private void desbloquear(String pin) {
        cargando("Comprobando…");
        hilo.execute(() -> {
            try {
                JSONObject res = llamar("POST", "/azapp/desbloquear",
                        new JSONObject().put("pin", pin));
                JSONObject r = res.optJSONObject("json");
                if (res.getInt("estado") == HttpURLConnection.HTTP_OK && r != null && r.optBoolean("ok")) {
                    // The token from data.token goes to Velmenex; abrirWeb then sets desbloqueada.
                    // A body without data or token throws and lands in the catch.
                    Velmenex.fijarDesbloqueo(r.getJSONObject("data").getString("token"));
                    ui.post(this::abrirWeb);
                } else {
                    // Un motivo conocido manda sobre el texto genérico: si la
                    // hora del móvil está mal no tiene sentido decir solo
                    // "PIN incorrecto".
                    String motivo = r == null ? "" : r.optString("azapp", "");
                    // Example: a body {"ok":false,"azapp":"hora"} shows the clock screen, while
                    // {"ok":false,"message":"PIN incorrecto"} returns to the PIN screen with that
                    // message.
                    String msg = textoError(res, "No se pudo comprobar el PIN.");
                    ui.post(() -> {
                        if (!motivo.isEmpty()) estadoServidor(motivo);
                        else pantallaPin(msg);
                    });
                }
            } catch (Exception e) {
                // Exceptions here come from JSON access on a malformed reply; llamar itself
                // returns failures as estado 0 instead of throwing.
                ui.post(() -> pantallaPin(e.getMessage()));
            }
        });
    }

    private void bloquear(String motivo) {
        desbloqueada = false;
        // The local state and the Velmenex token are cleared at once on the main thread, without
        // waiting for the server.
        Velmenex.fijarDesbloqueo("");
        // Se avisa al servidor de que el móvil queda bloqueado.
        hilo.execute(() -> llamar("POST", "/azapp/bloquear", new JSONObject()));
        pantallaPin(motivo);
    }

    /** Reacciona al estado que devuelve el servidor o avisa la web. */
    private void estadoServidor(String estado) {
        // pin locks with a notice; revocado and alta lead to re-enrolment; bloqueado waits for the
        // office to clear the lock; hora asks for automatic time. Any other value offers a full
        // reconnect.
        switch (estado) {
            case "pin":
                bloquear("Se ha cerrado por inactividad.");
                break;
            case "revocado":
            case "alta":
                desbloqueada = false;
                mensaje("Este móvil no tiene acceso",
                        "Se ha dado de baja en la oficina o no está dado de alta.",
                        "Dar de alta otra vez", this::preguntarReinicio, null, null);
                break;
            case "bloqueado":
                desbloqueada = false;
                mensaje("Móvil bloqueado",
                        "Se ha puesto mal el PIN demasiadas veces. Pide en la oficina que lo "
                                + "desbloqueen (Configuración › Dispositivos móviles).",
                        "Ya está desbloqueado", () -> pantallaPin(null), null, null);
                break;
            case "hora":
                mensaje("Hora del móvil incorrecta",
                        "Activa «Fecha y hora automáticas» en los ajustes del móvil.",
                        "Reintentar", () -> pantallaPin(null), null, null);
                break;
            default: // cualquier otro estado
                mensaje("No se pudo comprobar el móvil",
                        "Cierra la app y vuelve a abrirla.", "Reintentar", this::conectar, null, null);
        }
    }

    /** Borrar las credenciales y volver a escanear un QR nuevo. */
    private void preguntarReinicio() {
        new AlertDialog.Builder(this)
                .setTitle("¿Dar de alta otra vez?")
                .setMessage("Se borra la conexión de este móvil. Necesitarás un QR nuevo de la oficina.")
                .setPositiveButton("Sí, borrar", (d, w) -> reiniciar())
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void reiniciar() {
        // Engine stop, folder deletion, preference wipe and Llavero.borrar run on the worker in
        // that order, so the engine is stopped before its folder is removed.
        hilo.execute(() -> {
            Velmenex.parar();
            borrarCarpeta(carpetaRed());
            borrarCarpeta(Ficheros.carpeta(this));
            prefs.edit().clear().apply();
            Llavero.borrar();
            // Cookies, cache and webCargada are reset on the main thread because WebView calls
            // must be made there.
            ui.post(() -> {
                CookieManager.getInstance().removeAllCookies(null);
                web.clearCache(true);
                webCargada = false;
                pantallaAlta(null);
            });
        });
    }

    private void abrirWeb() {
        desbloqueada = true;
        pantalla.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        if (!webCargada) {
            webCargada = true;
            // urlInicio was written by the worker before it posted the unlock, so it holds the
            // value from the latest arrancar.
            web.loadUrl(urlInicio);
        }
    }

    // ─── el webview ──────────────────────────────────────────────────────────

    /** Solo se hace caso a los avisos de estado mientras el webview enseña
     *  el front local (127.0.0.1). */
    private boolean enFront() {
        // getUrl must be called on the main thread, which is why Puente posts before checking
        // this.
        String url = web.getUrl();
        return url != null && "127.0.0.1".equals(Uri.parse(url).getHost());
    }

    private void prepararWeb() {
        WebSettings s = web.getSettings();
        // JavaScript is needed for the front and for the AzApp bridge; file and content access
        // stay off.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportMultipleWindows(false);
        // Appends " AZOficina/1.0" to the default user agent rather than replacing it.
        s.setUserAgentString(s.getUserAgentString() + " AZOficina/1.0");

        CookieManager.getInstance().setAcceptCookie(true);
        // Exposes Puente as window.AzApp; estado is the only method JavaScript can reach because
        // it is the only one marked @JavascriptInterface.
        web.addJavascriptInterface(new Puente(), "AzApp");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri url = req.getUrl();
                if ("azapp".equals(url.getScheme())) { // aviso de estado del front
                    if (enFront()) estadoServidor(url.getHost() == null ? "" : url.getHost());
                    return true;
                }
                if ("127.0.0.1".equals(url.getHost())) return false;
                // Las notas se quedan dentro del webview.
                if ("https".equals(url.getScheme()) && HOST_NOTAS.equals(url.getHost())) {
                    return false;
                }
                String mismoFront = alFront(url);
                if (mismoFront != null) {
                    v.loadUrl(mismoFront);
                    return true;
                }
                abrirFuera(url);
                return true;
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // Answers the previous chooser with null so that request is not left waiting
                // forever.
                if (ficheroPendiente != null) ficheroPendiente.onReceiveValue(null);
                ficheroPendiente = callback;
                try {
                    // With no app able to pick files, returning false tells the WebView the
                    // chooser was not shown.
                    startActivityForResult(params.createIntent(), PIDE_FICHERO);
                } catch (ActivityNotFoundException e) {
                    ficheroPendiente = null;
                    return false;
                }
                return true;
            }
        });

        web.setDownloadListener((url, agente, disposicion, tipo, bytes) ->
                descargar(url, disposicion, tipo));
    }

    @Override
    protected void onActivityResult(int codigo, int resultado, Intent datos) {
        // Other request codes, or a result with no pending callback, go to the default handler.
        if (codigo == PIDE_FICHERO && ficheroPendiente != null) {
            ficheroPendiente.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(resultado, datos));
            ficheroPendiente = null;
            return;
        }
        super.onActivityResult(codigo, resultado, datos);
    }

    /** Si la URL apunta al front por su IP en el puerto 8080 (la de la red
     *  local o la guardada en "front"), devuelve la misma ruta sobre
     *  urlInicio para cargarla dentro del webview; si no, null. */
    private String alFront(Uri url) {
        if (urlInicio.isEmpty()) return null;
        if (url.getHost() == null) return null;
        if (url.getPort() != 8080
                || !("http".equals(url.getScheme()) || "https".equals(url.getScheme()))) {
            return null;
        }
        String host = prefs.getString("front", "");
        // The stored front may carry a port; only the host part is compared.
        if (host.contains(":")) host = host.substring(0, host.indexOf(':'));
        if (!url.getHost().equals("192.168.1.200") && !url.getHost().equals(host)) return null;

        Uri base = Uri.parse(urlInicio);
        String ruta = url.getEncodedPath();
        // An empty path becomes "/" so the result is still a valid URL.
        if (ruta == null || ruta.isEmpty()) ruta = "/";
        // Scheme and authority come from urlInicio, path and query from the link; any fragment is
        // dropped.
        return base.getScheme() + "://" + base.getEncodedAuthority()
                + ruta
                + (url.getEncodedQuery() == null ? "" : "?" + url.getEncodedQuery());
    }

    private void abrirFuera(Uri url) {
        // Any scheme other than http or https is dropped without a message.
        if (!"https".equals(url.getScheme()) && !"http".equals(url.getScheme())) return;
        String h = url.getHost() == null ? "" : url.getHost();
        // Direcciones internas: fuera de la app no llevan a ningún sitio.
        if (h.startsWith("192.168.") || h.startsWith("100.") || h.equals("localhost")) {
            Toast.makeText(this, "Ese enlace solo funciona dentro de la oficina.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // With no app for the link, nothing happens.
            startActivity(new Intent(Intent.ACTION_VIEW, url));
        }
        catch (ActivityNotFoundException ignorado) { }
    }

    /** Baja el fichero con las cookies del webview a la carpeta de ficheros
     *  de la app y ofrece abrirlo con otra app. */
    private void descargar(String url, String disposicion, String tipo) {
        Toast.makeText(this, "Descargando…", Toast.LENGTH_SHORT).show();
        // The characters \ / : * ? " < > | become "_", so "a/b.pdf" is saved as "a_b.pdf" and the
        // name cannot point outside the folder.
        String nombre = URLUtil.guessFileName(url, disposicion, tipo)
                .replaceAll("[\\\\/:*?\"<>|]", "_");

        hilo.execute(() -> {
            // A later download with the same name overwrites the earlier file.
            File destino = new File(Ficheros.carpeta(this), nombre);
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                String cookie = CookieManager.getInstance().getCookie(url);
                // Reuses the WebView's cookies so the download carries the same session as the
                // page.
                if (cookie != null) con.setRequestProperty("Cookie", cookie);
                con.setConnectTimeout(20_000);
                con.setReadTimeout(60_000);
                // Any status other than 200 ends in the catch with "error" plus the code.
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("error " + con.getResponseCode());
                }
                try (InputStream in = con.getInputStream();
                     OutputStream out = new FileOutputStream(destino)) {
                    byte[] buf = new byte[16_384];
                    // Copies 16 KiB at a time until read returns -1 at end of stream.
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }

                // The file is shared through a content URI made of the package name plus
                // ".ficheros" and the encoded file name. The read-grant flag lets the chosen app
                // open it.
                Uri uri = Uri.parse("content://" + getPackageName() + ".ficheros/"
                        + Uri.encode(nombre));
                // When the server sent no type, the type the content resolver reports for the URI
                // is used instead.
                String tipoReal = tipo == null || tipo.isEmpty() ? getContentResolver().getType(uri) : tipo;
                Intent abrir = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, tipoReal)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ui.post(() -> {
                    try {
                        startActivity(Intent.createChooser(abrir, nombre));
                    } catch (ActivityNotFoundException sinApp) {
                        Toast.makeText(this, "No hay ninguna app para abrir " + nombre,
                                Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                // Network, HTTP and file errors all end here as a toast with the exception
                // message.
                ui.post(() -> Toast.makeText(this,
                        "No se pudo descargar: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        });
    }

    /** Avisos de estado que el front manda con window.AzApp. */
    private final class Puente {
        @JavascriptInterface
        public void estado(String estado) {
            // JavaScript bridge calls arrive on a WebView thread, so the check and the reaction
            // are posted to the main thread. Status from pages other than the front is ignored.
            ui.post(() -> { if (enFront()) estadoServidor(estado == null ? "" : estado); });
        }
    }

    // ─── teclado del PIN ─────────────────────────────────────────────────────

    private interface ValorListo { void listo(String valor); }

    private void pedirPin(String t, String d, ValorListo alAcabar) {
        limpiar();
        titulo.setText(t);
        texto.setText(d);
        pin.setLength(0);
        pintarPuntos();
        puntos.setVisibility(View.VISIBLE);
        teclado.setVisibility(View.VISIBLE);
        // Runs only through tecla, and reads pin at that moment.
        alTerminarPin = () -> alAcabar.listo(pin.toString());
    }

    private void montarTeclado() {
        String[] teclas = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "⌫", "0", "OK"};
        // Keys are 74 dp squares with a margin of one seventh; at density 3.0 that is 222 px with
        // a 31 px margin.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 74,
                getResources().getDisplayMetrics());
        int margen = px / 7;
        for (String t : teclas) {
            TextView b = new TextView(this);
            b.setText(t);
            b.setGravity(Gravity.CENTER);
            b.setTextSize(t.equals("OK") ? 18 : 26);
            b.setTextColor(t.equals("OK") ? 0xFFFFFFFF : 0xFF212529);
            b.setBackgroundResource(t.equals("OK") ? R.drawable.boton : R.drawable.tecla);

            GridLayout.LayoutParams p = new GridLayout.LayoutParams();
            p.width = px;
            p.height = px;
            p.setMargins(margen, margen, margen, margen);
            b.setLayoutParams(p);

            // Each listener captures its own label t.
            b.setOnClickListener(v -> tecla(t));
            teclado.addView(b);
        }
    }

    /**
     * Example: typing 1, 2, 3 and OK shows the 4-digit notice; a ninth digit is ignored; ⌫ on an
     * empty PIN does nothing.
     */
    private void tecla(String t) {
        avisar(null);
        if (t.equals("⌫")) {
            if (pin.length() > 0) pin.setLength(pin.length() - 1);
        } else if (t.equals("OK")) {
            if (pin.length() < 4) { avisar("El PIN tiene al menos 4 cifras."); return; }
            // Returns without clearing or redrawing; the next pedirPin clears the buffer.
            if (alTerminarPin != null) alTerminarPin.run();
            return;
        } else if (pin.length() < 8) {
            pin.append(t);
        }
        pintarPuntos();
    }

    private void pintarPuntos() {
        StringBuilder s = new StringBuilder();
        // Two digits show ●●○○; six digits show ●●●●●●, since hollow dots only fill up to four.
        for (int i = 0; i < pin.length(); i++) s.append("●");
        for (int i = pin.length(); i < 4; i++) s.append("○");
        puntos.setText(s);
    }

    // ─── utilidades ──────────────────────────────────────────────────────────

    private JSONObject llamar(String metodo, String ruta, JSONObject cuerpo) {
        // Returns estado and texto and, when the body parses as a JSON object, json. It never
        // throws: any failure gives estado 0 with the exception message as texto. Example: status
        // 200 with body {"ok":true} gives estado 200 and json {"ok":true}.
        JSONObject out = new JSONObject();
        try {
            JSONObject r = new JSONObject(Velmenex.llamar(metodo, ruta, cuerpo.toString()));
            out.put("estado", r.optInt("estado"));
            out.put("texto", r.optString("cuerpo"));
        } catch (Exception e) {
            try { out.put("estado", 0).put("texto", e.getMessage()); } catch (Exception muerto) {}
            return out;
        }
        try { out.put("json", new JSONObject(out.optString("texto"))); }
        catch (Exception noEraJson) { /* el front no siempre contesta JSON */ }
        return out;
    }

    /**
     * A server message wins; otherwise estado 0 means no connection; otherwise the default text
     * gets the status, e.g. "La oficina no aceptó el alta. (403)".
     */
    private static String textoError(JSONObject res, String porDefecto) {
        JSONObject j = res.optJSONObject("json");
        if (j != null && !j.optString("message").isEmpty()) {
            return j.optString("message");
        }
        if (res.optInt("estado") == 0) {
            return "Sin conexión con la oficina: " + res.optString("texto");
        }
        return porDefecto + " (" + res.optInt("estado") + ")";
    }

    private File carpetaRed() {
        return new File(getFilesDir(), "red");
    }

    /**
     * Deletes children depth first because delete only removes empty folders. A missing folder
     * gives a null list, and its failed delete is ignored.
     */
    private static void borrarCarpeta(File carpeta) {
        File[] hijos = carpeta.listFiles();
        if (hijos != null) {
            for (File h : hijos) borrarCarpeta(h);
        }
        carpeta.delete();
    }

    /** Nombre del equipo en la red de la oficina: "azapp-" más el nombre, sin
     *  acentos ni espacios y de 40 caracteres como mucho. */
    static String nombreEquipo(String nombre) {
        // Example: "Almacén Norte" becomes "almacen-norte", giving "azapp-almacen-norte"; a name
        // of only symbols becomes "azapp-movil". Trimming runs before the 40-character cut, so the
        // cut text can end in "-".
        String limpio = Normalizer.normalize(nombre.toLowerCase(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("^-+|-+$", "");
        if (limpio.length() > 40) limpio = limpio.substring(0, 40);
        return "azapp-" + (limpio.isEmpty() ? "movil" : limpio);
    }

    /** Registro del motor, oculto tras una pulsación larga sobre el logo. */
    private void verRegistro() {
        // Shows ipTailscale, the stored equipo and the Velmenex log as selectable, scrollable
        // text.
        TextView t = new TextView(this);
        t.setText("IP Tailscale: " + Velmenex.ipTailscale() + "\n"
                + "Equipo: " + prefs.getString("equipo", "") + "\n\n" + Velmenex.log());
        t.setTextSize(11);
        t.setPadding(40, 30, 40, 30);
        t.setMovementMethod(new ScrollingMovementMethod());
        t.setTextIsSelectable(true);
        new AlertDialog.Builder(this).setTitle("Diagnóstico").setView(t)
                .setPositiveButton("Cerrar", null).show();
    }
}
