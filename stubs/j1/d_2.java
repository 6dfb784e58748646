// Stand-in for the VK SDK's result callback: a = result, b = error.
package j1;

public interface d_2<T> {
    void a(T result);

    void b(k1.c_2 error);
}
