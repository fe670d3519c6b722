/*
 * Wraps the system notification service in one lazily created instance. On Android O and above,
 * construction registers a single high-importance channel, and every notification built here
 * targets it. Callers build an auto-cancelling notification with expandable text via
 * buildNotification and post it with notifyToSystem, which gives each post a new id so earlier
 * notifications are not replaced.
 */
package sale.shop.app.firebasetutorials1_clientside.notificationManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.util.Date;

import sale.shop.app.firebasetutorials1_clientside.R;

public class NotificationManager {
    /**
     * Channel name, description and id; the id the builder uses must equal the id the channel was
     * registered with.
     */
    public static String NOTIFICATION_CHANNEL = "SaleShop";
    public static String NOTIFICATION_CHANNEL_DESCRIPTION = "Sale Specific";
    public static String NOTIFICATION_CHANNEL_ID = "2";
    private static NotificationManager notificationManager;
    /**
     * Set only when the channel is created, which happens only on O and above, and that is the
     * only branch of notifyToSystem that uses it.
     */
    android.app.NotificationManager systemNotificationManager;
    Context context;
    int lastID;

    public static NotificationManager getInstance(Context context) {
        if (notificationManager == null)
            notificationManager = new NotificationManager(context);
        return notificationManager;
    }

    private NotificationManager(Context context) {

        // The application context is kept so this long-lived instance holds no activity.
        this.context = context.getApplicationContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }


    }

    private void createNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = NOTIFICATION_CHANNEL;
            String description = NOTIFICATION_CHANNEL_DESCRIPTION;
            int importance = android.app.NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            systemNotificationManager = context.getSystemService(android.app.NotificationManager.class);
            // Register the channel with the system
            systemNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * With isSoundAllowed false, no sound is set on the builder; on O and above, the channel's
     * settings govern sound.
     */
    public Notification buildNotification(String title, String text, PendingIntent intent, boolean isSoundAllowed) {
        Uri soundUri = null;
        if (isSoundAllowed)
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text))
                .setSmallIcon(R.drawable.ic_notify)
                .setContentIntent(intent)
                .setAutoCancel(true);
        if (isSoundAllowed)
            notificationBuilder.setSound(soundUri);
        return notificationBuilder.build();

    }

    public void notifyToSystem(Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            systemNotificationManager.notify(createID(), notification);
        } else {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(createID(), notification);
        }
    }

    /**
     * Uses seconds since the epoch, kept within int range. If that value is not above the previous
     * id, the previous id plus one is used, so calls at seconds 1000, 1000 and 1001 get 1000, 1001
     * and 1002.
     */
    public int createID() {
        Date now = new Date();
        int id = (int) (now.getTime() / 1000 % Integer.MAX_VALUE);
        lastID = id > lastID ? id : lastID + 1;// two in one second get two ids
        return lastID;
    }
}
