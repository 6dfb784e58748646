// Stand-in for the notification compatibility builder used below SDK 26: each call is handed on
// to android.app.Notification.Builder.
package m;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

public class h_2 {

    /** Big-text style. */
    public static class b_2 {
        final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public b_2 g(CharSequence bigText) {
            style.bigText(bigText);
            return this;
        }
    }

    /** Notification builder. */
    public static class d_2 {
        private final Notification.Builder builder;

        @SuppressWarnings("deprecation")
        public d_2(Context context) {
            builder = new Notification.Builder(context);
        }

        public d_2 e(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }

        public d_2 n(boolean onlyAlertOnce) { builder.setOnlyAlertOnce(onlyAlertOnce); return this; }

        @SuppressWarnings("deprecation")
        public d_2 j(int priority) { builder.setPriority(priority); return this; }

        public d_2 o(int smallIcon) { builder.setSmallIcon(smallIcon); return this; }

        public d_2 i(CharSequence title) { builder.setContentTitle(title); return this; }

        public d_2 q(CharSequence ticker) { builder.setTicker(ticker); return this; }

        public d_2 p(b_2 style) { builder.setStyle(style.style); return this; }

        public d_2 h(CharSequence text) { builder.setContentText(text); return this; }

        @SuppressWarnings("deprecation")
        public d_2 f(RemoteViews content) { builder.setContent(content); return this; }

        public d_2 l(Bitmap largeIcon) { builder.setLargeIcon(largeIcon); return this; }

        public d_2 g(PendingIntent intent) { builder.setContentIntent(intent); return this; }

        public Notification a() { return builder.build(); }
    }
}
