// Stand-in for the obfuscated image scale types.
package a1;

public enum d_2 {
    EXACTLY
}
