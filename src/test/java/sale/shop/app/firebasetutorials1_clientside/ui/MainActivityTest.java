/*
 * Exercises MainActivity as a whole: its Home and Designer pages in the ViewPager, the loading
 * view, the search broadcasts and the back button. Most tests fill three brands with one message
 * each, Stride's being the newest, and start the app through AppDriver. Some tests reach into the
 * app's singletons by reflection, or serve a logo from a local HTTP server, to control what the
 * app reads.
 */
package sale.shop.app.firebasetutorials1_clientside.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sale.shop.app.firebasetutorials1_clientside.AppDriver.fill;
import static sale.shop.app.firebasetutorials1_clientside.AppDriver.message;
import static sale.shop.app.firebasetutorials1_clientside.AppDriver.run;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

import sale.shop.app.firebasetutorials1_clientside.AppDriver;
import sale.shop.app.firebasetutorials1_clientside.MyService;
import sale.shop.app.firebasetutorials1_clientside.R;
import sale.shop.app.firebasetutorials1_clientside.firebase.FireBaseDataService;
import sale.shop.app.firebasetutorials1_clientside.ui.fragment.DesignerFragment;
import sale.shop.app.firebasetutorials1_clientside.ui.fragment.HomeFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    AppDriver app = new AppDriver();

    @After
    public void close() {
        app.close();
    }

    /**
     * Three brands give two Designer rows, and the second row has only one card.
     */
    private static void fillThreeBrands() {
        fill(new String[]{"Northwind", "Bloom", "Stride"},
                message("0", "Winter sale", "01122026090000"),
                message("1", "Festive sale", "02122026090000"),
                message("2", "Shoes 40% off", "03122026090000"));
    }

    @Test
    public void opensOnHomeAndShowsLoadingUntilTheMessagesHaveLoaded() {
        fillThreeBrands();
        MainActivity activity = app.launch();

        // Home starts as the selected tab, marked by its pink background.
        assertEquals(Color.parseColor("#FF4081"), ((ColorDrawable) activity.findViewById(R.id.tab_home).getBackground()).getColor());
        ViewPager pager = activity.findViewById(R.id.vp_view_pager);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(activity.getSupportFragmentManager().getFragments().containsAll(Arrays.asList(HomeFragment.getInstance(), DesignerFragment.getInstance())));
        // Launching asks to start MyService; Robolectric records the intent but doesn't create the
        // service.
        assertEquals(MyService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // the Home page waits 1500 ms after it was made before it loads
        for (int time = 0; time < 3000 && activity.viewLoading.getVisibility() != View.VISIBLE; time += 100) {
            run(100);
        }
        // The loop stops as soon as the loading view shows, waiting at most 3000 ms; the further
        // second then lets the load finish.
        assertEquals(View.VISIBLE, activity.viewLoading.getVisibility());
        run(1000);
        assertEquals(View.GONE, activity.viewLoading.getVisibility());
        assertEquals(3, app.messages().size());
    }

    @Test
    public void theLoadingEndsWhenTheBrandsCantBeRead() throws Exception {
        fillThreeBrands();
        // The senders cache is a static field, since it is set with a null target, and
        // HomeFragment is a singleton. Both may still hold data from earlier tests, so clearing
        // them forces a fresh read of 1Senders.
        Field cache = FireBaseDataService.class.getDeclaredField("sendersList");
        cache.setAccessible(true);
        cache.set(null, null);
        Field populated = HomeFragment.class.getDeclaredField("isSenderListPopulated");
        populated.setAccessible(true);
        populated.set(HomeFragment.getInstance(), false);
        // Reads of 1Senders fail while this is off; the finally block turns it back on for the
        // tests that follow.
        FirebaseDatabase.getInstance().setReadable("1Senders", false);
        try {
            app.start();
            run(3000);
        } finally {
            FirebaseDatabase.getInstance().setReadable("1Senders", true);
        }
        // Failing to read the brands still hides the loading view and leaves the list empty.
        assertEquals(View.GONE, app.activity.viewLoading.getVisibility());
        assertTrue(app.messages().isEmpty());
    }

    @Test
    public void designerShowsTheBrandCardsAndACardShowsThatBrandsMessages() throws IOException {
        BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Port 0 lets the system pick a free port; the server answers with a 20 x 10 PNG used as
        // brand 0's logo.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logo.png", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, png.size());
                exchange.getResponseBody().write(png.toByteArray());
                exchange.close();
            }
        });
        server.start();
        try {
            fillThreeBrands();
            // Only Northwind gets a Logo field, so only its card should get an image.
            AppDriver.database().child("1Senders/0/Logo").setValue("http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png");
            app.start();
        } finally {
            // By the time the server stops, start has already run the looper for 3000 ms, and the
            // checks below expect the logo to have arrived within that time.
            server.stop(0);
        }

        // Cards fill two per row in brand order, and a missing second card shows an empty title.
        assertEquals(Arrays.asList("Northwind | Bloom", "Stride | "), app.cards());
        RecyclerView brands = app.activity.findViewById(R.id.rv_brand_list);
        assertNotNull(((BitmapDrawable) ((ImageView) brands.getChildAt(0).findViewById(R.id.iv_brand_name_one)).getDrawable()).getBitmap());
        // Bloom has no logo, so its image view's drawable holds no bitmap.
        assertNull(((BitmapDrawable) ((ImageView) brands.getChildAt(0).findViewById(R.id.iv_brand_name_two)).getDrawable()).getBitmap());

        // The empty second slot on Stride's row is hidden rather than removed.
        assertEquals(View.INVISIBLE, brands.getChildAt(1).findViewById(R.id.view_card_two).getVisibility());

        brands.getChildAt(1).findViewById(R.id.view_card_one).performClick();
        run(1000);
        assertEquals(Collections.singletonList("Stride: Shoes 40% off"), app.messages());
        // Tapping a card filters Home to that brand and brings the pager back to Home.
        assertEquals(0, ((ViewPager) app.activity.findViewById(R.id.vp_view_pager)).getCurrentItem());

        // the first row's holder is bound to the second row and back before its image has loaded
        RecyclerView.ViewHolder holder = brands.getChildViewHolder(brands.getChildAt(0));
        brands.getAdapter().onBindViewHolder(holder, 1);
        brands.getAdapter().onBindViewHolder(holder, 0);
        // After the rebinding and the pending work, the holder must show Northwind and open
        // Northwind's messages, not Bloom's.
        run(500);
        assertEquals("Northwind", AppDriver.text(holder.itemView, R.id.tv_card_one_title));
        holder.itemView.findViewById(R.id.view_card_one).performClick();
        run(1000);
        assertEquals(Collections.singletonList("Northwind: Winter sale"), app.messages());
    }

    @Test
    public void searchBroadcastsShowABrandsOrAllMessages() {
        fillThreeBrands();
        app.start();

        // key_brand_id carries the brand to show; ID 1 is Bloom.
        app.activity.sendBroadcast(new Intent("action_search_brand_messages").putExtra("key_brand_id", "1"));
        run(500);
        assertEquals(Collections.singletonList("Bloom: Festive sale"), app.messages());
        app.activity.sendBroadcast(new Intent("action_search_all_messages"));
        // The all-messages load needs the longer wait.
        run(1500);
        assertEquals(3, app.messages().size());
    }

    private static void tap(View view) {
        // Sends a real down and up event through the view's touch handling, which performClick
        // bypasses; both events share one timestamp and the point (5, 5).
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void designerTabShowsTheBackArrowAndBackReturnsHomeAndToAllBrands() {
        fillThreeBrands();
        app.start();
        ViewPager pager = app.activity.findViewById(R.id.vp_view_pager);

        tap(app.activity.findViewById(R.id.tab_designer));
        assertEquals(1, pager.getCurrentItem());
        // On Designer, the back arrow takes the place of the logo.
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.iv_back).getVisibility());
        assertEquals(View.INVISIBLE, app.activity.findViewById(R.id.iv_logo).getVisibility());
        // Back on Designer returns the pager to Home and brings the logo back.
        app.activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.iv_logo).getVisibility());

        // A brand search for Stride, ID 2, narrows Home to its one message.
        app.activity.sendSearchBrandQuerToFragment("action_search_brand_messages", "2");
        run(1000);
        assertEquals(1, app.messages().size());
        // Back while filtered brings all three messages back after the 1500 ms load.
        app.activity.onBackPressed();
        run(1500);
        assertEquals(3, app.messages().size());
        // The all-brands live listener is active again, so a new post goes to the top.
        AppDriver.post("0", "Coats 30% off");
        assertEquals("Northwind: Coats 30% off", app.messages().get(0));
    }
}
