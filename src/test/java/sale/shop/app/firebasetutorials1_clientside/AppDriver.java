package sale.shop.app.firebasetutorials1_clientside;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import sale.shop.app.firebasetutorials1_clientside.ui.MainActivity;

/**
 * Does the host's part for the tests and the start: builds MainActivity, runs the main looper and reads
 * what the Home list and the Designer cards show.
 */
public class AppDriver {

    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    public MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    // runs the main looper for the time given, letting the app's own threads finish their work
    public static void run(long millis) {
        for (long time = 0; time < millis; time += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public ListView list() {
        return activity.findViewById(R.id.listvw);
    }

    // the message at a position of the Home list, as the list shows it
    public View item(int position) {
        return list().getAdapter().getView(position, null, list());
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // each message of the Home list: "brand: text"
    public List<String> messages() {
        List<String> messages = new ArrayList<>();
        ListAdapter adapter = list().getAdapter();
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
        for (int i = 0; i < brands.getChildCount(); i++) {
            View row = brands.getChildAt(i);
            cards.add(text(row, R.id.tv_card_one_title) + " | " + text(row, R.id.tv_card_two_title));
        }
        return cards;
    }
}
