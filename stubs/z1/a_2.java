// Stand-in for the OK SDK's authorization types.
package z1;

public enum a_2 {
    ANY
}
