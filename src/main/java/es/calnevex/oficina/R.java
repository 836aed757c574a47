package es.calnevex.oficina;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int fondo = 0x7f02000b;
        public static int gris = 0x7f02000c;
        public static int naranja = 0x7f02000d;
        public static int oscuro = 0x7f020010;
        public static int rojo = 0x7f020012;
        public static int texto = 0x7f020014;
    }
    public static final class drawable {
        private drawable() {}
        public static int boton = 0x7f040000;
        public static int ic_frente = 0x7f040016;
        public static int tecla = 0x7f040023;
    }
    public static final class id {
        private id() {}
        public static int aviso = 0x7f05002b;
        public static int boton = 0x7f05002d;
        public static int boton2 = 0x7f05002e;
        public static int girando = 0x7f05003d;
        public static int logo = 0x7f050047;
        public static int manual = 0x7f050048;
        public static int pantalla = 0x7f05004e;
        public static int puntos = 0x7f05004f;
        public static int teclado = 0x7f05005d;
        public static int texto = 0x7f050060;
        public static int titulo = 0x7f050063;
        public static int web = 0x7f050068;
    }
    public static final class layout {
        private layout() {}
        public static int principal = 0x7f070007;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f090000;
    }
    public static final class style {
        private style() {}
        public static int Tema = 0x7f0a0000;
    }
    public static final class xml {
        private xml() {}
        public static int red = 0x7f0c0000;
        public static int sin_copias = 0x7f0c0001;
    }
}
