package push;

import android.content.Context;
import android.net.ConnectivityManager;

// Klasa dostępu do podstawowych funkcji NETWORK

public class NetworkHelper {

  // Detekcja dostępności sieci
  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null active network means no connection; this does not check whether the network actually
    // reaches the internet.
    return connectivityManager.getActiveNetworkInfo() != null;
  }


  /************************************************
   * ABSOLUTNY CZAS W SEKUNDACH
   */
  // Bieżący czas (zaokrąglony do pełnych sekund)
  // (znacznik czasowy, który nie zmienia się ze zmianami systemu)
  private static long baseSeconds = 0;
  private static long baseNanos = 0;

  // Pobiera czas w sekundach (bez odwołania do inmternetu)
  public static long getTimeSeconds() {

    // Moment wykonania
    long sampleTime = System.currentTimeMillis() / 1000;

    // Czas bazowy (odświeżany co 600 s)
    if (baseSeconds == 0 || (baseSeconds > 0 && (sampleTime - baseSeconds) > 600)) {
      baseSeconds = sampleTime;
      baseNanos = System.nanoTime();
    }

    // Zwraca czas bazowy powiększony o upływ czasu monotonicznego
    return baseSeconds + Math.round((System.nanoTime() - baseNanos) / 1000000000);
  }

}
