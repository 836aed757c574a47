// Stand-in for ML Kit's Barcode: the code scanner stand-in hands one over with the text it saw.
package com.google.mlkit.vision.barcode.common;

public class Barcode {

    public static final int FORMAT_QR_CODE = 256;

    private final String valor;

    public Barcode(String valor) {
        this.valor = valor;
    }

    public String getRawValue() {
        return valor;
    }
}
