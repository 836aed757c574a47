// Stand-in for ML Kit's code scanner options. The stand-in camera reads any text as a QR code.
package com.google.mlkit.vision.codescanner;

public class GmsBarcodeScannerOptions {

    public static class Builder {
        public Builder setBarcodeFormats(int formato, int... mas) {
            return this;
        }

        public GmsBarcodeScannerOptions build() {
            return new GmsBarcodeScannerOptions();
        }
    }
}
