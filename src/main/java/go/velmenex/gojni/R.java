package go.velmenex.gojni;

public final class R {
        private R() {
        }
}
