/*
 * Creates MyService on its own, without the activity, and counts the notifications collected by
 * Robolectric's shadow NotificationManager.
 */
package sale.shop.app.firebasetutorials1_clientside;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static sale.shop.app.firebasetutorials1_clientside.AppDriver.fill;
import static sale.shop.app.firebasetutorials1_clientside.AppDriver.message;
import static sale.shop.app.firebasetutorials1_clientside.AppDriver.post;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    @Test
    public void aMessagePostedAfterTheServiceStartedGivesOneNotification() {
        fill(new String[]{"Northwind", "Bloom"}, message("0", "Winter sale", "01122026090000"));
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
        // This run gives the listener time to attach. The Winter sale message stored beforehand
        // gives no notification, which the count of one below confirms.
        AppDriver.run(500);

        post("1", "Festive sale 20% off");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        // The title is the brand name looked up from SenderID 1.
        assertEquals("Bloom", notifications.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Festive sale 20% off", notifications.get(0).extras.getString(Notification.EXTRA_TEXT));

        // After destroy the listener is gone, so the later post leaves the count at one.
        service.destroy();
        post("0", "Coats 30% off");
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }
}
