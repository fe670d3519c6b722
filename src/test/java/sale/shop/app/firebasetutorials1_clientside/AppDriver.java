package sale.shop.app.firebasetutorials1_clientside;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sale.shop.app.firebasetutorials1_clientside.ui.MainActivity;

/**
 * Does the host's part for the tests and the start: builds MainActivity, runs the main looper and reads
 * what the Home list and the Designer cards show.
 */
public class AppDriver {

    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    public MainActivity launch() {
        // setup() takes the activity through create, start, resume and visible before it returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    // starts the app and lets it load the messages
    public void start() {
        launch();
        // 3000 ms covers the Home page's 1500 ms wait before it loads, plus the load itself.
        run(3000);
    }

    /**
     * Does nothing if launch was never called. Otherwise it tears the activity down so the next
     * test starts fresh.
     */
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    public static DatabaseReference database() {
        return FirebaseDatabase.getInstance().getReference();
    }

    // the database holds just these brands, with the ids "0", "1", ... and these messages, oldest first,
    // under keys from the past (before the ones that push() makes now)
    public static void fill(String[] brands, Map<String, Object>... messages) {
        // Brand ids are the array indexes as strings, so the first brand is "0".
        Map<String, Object> senders = new HashMap<>();
        for (int i = 0; i < brands.length; i++) {
            senders.put(String.valueOf(i), Collections.singletonMap("SenderName", brands[i]));
        }
        Map<String, Object> sales = new HashMap<>();
        for (int i = 0; i < messages.length; i++) {
            // Zero padding keeps key order the same as argument order: "-M000", "-M001", ...
            // "-M999". From 1000 on this breaks, because "-M1000" sorts before "-M101".
            sales.put(String.format("-M%03d", i), messages[i]);
        }
        Map<String, Object> root = new HashMap<>();
        root.put("1Senders", senders);
        root.put("2Messages", sales);
        // setValue on the root replaces the whole database, so nothing left by an earlier test
        // survives.
        database().setValue(root);
    }

    // a message as the shops' side writes it; a null field is left out
    public static Map<String, Object> message(String senderId, String text, String dateTime) {
        Map<String, Object> message = new HashMap<>();
        message.put("SenderID", senderId);
        message.put("Text", text);
        message.put("DateTime", dateTime);
        return message;
    }

    // a shop posts a message now
    public static void post(String senderId, String text) {
        // A push() key sorts after every key fill made, and after the service's startAt key. The
        // fixed DateTime only matters for display. The 500 ms lets the listeners react.
        database().child("2Messages").push().setValue(message(senderId, text, "10122026120000"));
        run(500);
    }

    // runs the main looper for the time given, letting the app's own threads finish their work
    public static void run(long millis) {
        // Each 100 ms step advances the main looper, then sleeps 20 ms of real time so background
        // threads such as image loads can post back. For example, run(3000) is 30 steps and about
        // 600 ms of real sleep.
        for (long time = 0; time < millis; time += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs whatever was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public ListView list() {
        return activity.findViewById(R.id.listvw);
    }

    // the message at a position of the Home list, as the list shows it
    public View item(int position) {
        // Each call builds a new view from the adapter, not the one on screen. Clicks on it act on
        // that new view.
        return list().getAdapter().getView(position, null, list());
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // each message of the Home list: "brand: text"
    public List<String> messages() {
        List<String> messages = new ArrayList<>();
        ListAdapter adapter = list().getAdapter();
        // The last adapter row is left out: it holds the show-more button, not a message.
        for (int i = 0; i < adapter.getCount() - 1; i++) {
            View item = item(i);
            messages.add(text(item, R.id.textView_name) + ": " + text(item, R.id.textView_desciption));
        }
        return messages;
    }

    // the Designer tab's card titles, row by row
    public List<String> cards() {
        List<String> cards = new ArrayList<>();
        RecyclerView brands = activity.findViewById(R.id.rv_brand_list);
        // Only rows that have been laid out are children, so rows off screen are missed. This is
        // why Start asks for a tall screen.
        for (int i = 0; i < brands.getChildCount(); i++) {
            View row = brands.getChildAt(i);
            cards.add(text(row, R.id.tv_card_one_title) + " | " + text(row, R.id.tv_card_two_title));
        }
        return cards;
    }
}
