// Stand-in for ML Kit's code scanner (Google Play services' scanner and the phone's camera), which
// can't scan here. The camera "sees" the text of the system property "camara": startScan gives a
// real Task with a Barcode of that text, or fails when nothing is in front of the camera.
package com.google.mlkit.vision.codescanner;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;

public final class GmsBarcodeScanning {

    private GmsBarcodeScanning() {}

    public static Scanner getClient(Context contexto, GmsBarcodeScannerOptions opciones) {
        return new Scanner();
    }

    public static final class Scanner {
        public Task<Barcode> startScan() {
            String visto = System.getProperty("camara", "");
            if (visto.isEmpty()) {
                return Tasks.forException(new Exception("no hay ningún código delante de la cámara"));
            }
            return Tasks.forResult(new Barcode(visto));
        }
    }
}
