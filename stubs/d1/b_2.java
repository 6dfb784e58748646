// Stand-in for the obfuscated fade-in displayer; it keeps its duration.
package d1;

public class b_2 {
    public final int durationMillis;

    public b_2(int durationMillis) {
        this.durationMillis = durationMillis;
    }
}
