package sale.shop.app.firebasetutorials1_clientside;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts SaleShop under Robolectric, its host here, on the sample data of stubs/firebase-sample.json,
 * prints what the Home list and the Designer cards show, then has a shop post a message while the app
 * is open. Not one of the tests: run it with  mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")// tall enough for every brand card
public class Start {

    @Test
    public void start() {
        // Set before anything touches the database, so the app starts on the sample data.
        System.setProperty("firebase.database.json", "stubs/firebase-sample.json");
        AppDriver app = new AppDriver();
        app.start();
        // the host's part for MainActivity's startService
        Robolectric.buildService(MyService.class).create();
        System.out.println("Home:");
        // The last row is the show-more row, as in AppDriver.messages. The badge shows only when
        // the message has a discount.
        for (int i = 0; i < app.list().getAdapter().getCount() - 1; i++) {
            View item = app.item(i);
            View badge = item.findViewById(R.id.view_discount_identifier);
            System.out.println("  " + AppDriver.text(item, R.id.textView_date) + "  " + AppDriver.text(item, R.id.textView_name) + ": "
                    + AppDriver.text(item, R.id.textView_desciption) + (badge.getVisibility() == View.VISIBLE ? "  [" + AppDriver.text(item, R.id.tv_discount_id) + "]" : ""));
        }
        System.out.println("Designer:");
        for (String row : app.cards()) {
            System.out.println("  " + row);
        }

        // Posted after the service was created, so it appears first in the list and as a
        // notification.
        AppDriver.post("3", "Today only: 25% off on all sandals");
        System.out.println("Home after a shop posted a message:");
        System.out.println("  " + app.messages().get(0));
        NotificationManager notifications = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + ": " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
    }
}
