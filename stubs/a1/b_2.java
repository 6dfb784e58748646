// Stand-in for the obfuscated image load failure reason.
package a1;

public class b_2 {
    public final Throwable cause;

    public b_2(Throwable cause) {
        this.cause = cause;
    }
}
