/*
 * Drives the Home list end to end under Robolectric. Each test fills the database through
 * AppDriver, starts MainActivity and reads the rows that the list adapter builds. Posts made while
 * the app is open exercise the live listener, and the @After close tears down the activity so the
 * next test starts afresh.
 */
package sale.shop.app.firebasetutorials1_clientside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static sale.shop.app.firebasetutorials1_clientside.AppDriver.fill;
import static sale.shop.app.firebasetutorials1_clientside.AppDriver.message;
import static sale.shop.app.firebasetutorials1_clientside.AppDriver.post;
import static sale.shop.app.firebasetutorials1_clientside.AppDriver.run;
import static sale.shop.app.firebasetutorials1_clientside.AppDriver.text;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import sale.shop.app.firebasetutorials1_clientside.ui.fragment.HomeFragment;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    AppDriver app = new AppDriver();

    @After
    public void close() {
        app.close();
    }

    @Test
    public void listsTheMessagesNewestFirstWithBrandDateAndBadge() {
        fill(new String[]{"Northwind", "Bloom"},
                message("1", "New arrivals this weekend", "01122026090000"),
                message("0", "50% off on all shoes", "05122026090000"));
        app.start();

        // The list is newest first, and each brand ID is shown as its name: ID 1 is Bloom and ID 0
        // is Northwind.
        assertEquals(Arrays.asList("Northwind: 50% off on all shoes", "Bloom: New arrivals this weekend"), app.messages());
        View newest = app.item(0);
        // DateTime is read as day, month, year, then time, so 05122026090000 shows as Dec 05.
        assertEquals("Dec 05", text(newest, R.id.textView_date));
        // A percentage together with a sale word earns the badge; the Dec 01 message has neither,
        // so its badge is gone.
        assertEquals("SALE 50% OFF", text(newest, R.id.tv_discount_id));
        assertEquals(View.VISIBLE, newest.findViewById(R.id.view_discount_identifier).getVisibility());
        assertEquals("Dec 01", text(app.item(1), R.id.textView_date));
        assertEquals(View.GONE, app.item(1).findViewById(R.id.view_discount_identifier).getVisibility());
    }

    @Test
    public void showMoreAddsTheOlderMessagesOnce() {
        Map<String, Object>[] messages = new Map[30];
        for (int i = 0; i < 30; i++) {
            messages[i] = message("0", "Sale " + (i + 1), "01122026090000");
        }
        fill(new String[]{"Northwind"}, messages);
        app.start();
        List<String> expected = new ArrayList<>();
        // The first page holds the newest 19 messages, Sale 30 down to Sale 12.
        for (int i = 30; i >= 12; i--) {
            expected.add("Northwind: Sale " + i);
        }
        assertEquals(expected, app.messages());

        // Position 19 is the row after those 19 messages, the one messages() leaves out, and it
        // holds the show-more button.
        app.item(19).findViewById(R.id.btn_show_more).performClick();
        run(1000);
        // One click appends the next ten messages, Sale 11 down to Sale 2, after those already
        // shown, with nothing repeated.
        for (int i = 11; i >= 2; i--) {
            expected.add("Northwind: Sale " + i);
        }
        assertEquals(expected, app.messages());
    }

    @Test
    public void aMessagePostedWhileOpenComesFirst() {
        fill(new String[]{"Northwind", "Bloom"}, message("0", "Winter sale", "01122026090000"));
        app.start();

        // post waits 500 ms so the new child reaches the list before the check.
        post("1", "Festive sale");
        assertEquals("Bloom: Festive sale", app.messages().get(0));
    }

    @Test
    public void tappingTheMessageSwitchesBetweenShortAndDetailedText() {
        fill(new String[]{"Northwind"}, message("0", "Winter sale on all coats", "01122026090000"));
        app.start();
        View item = app.item(0);
        View text = item.findViewById(R.id.textView_desciption);
        View detail = item.findViewById(R.id.textView_detail_desciption);

        // Each tap on the outer view swaps which of the two text views is visible.
        item.findViewById(R.id.view_outer_message).performClick();
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(View.VISIBLE, detail.getVisibility());
        item.findViewById(R.id.view_outer_message).performClick();
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(View.GONE, detail.getVisibility());
    }

    @Test
    public void aMessagesLinkOpensTheSellerPageAndBackReturnsToTheList() {
        fill(new String[]{"Northwind"}, message("0", "Summer sale at www.shop.example/sale today", "01122026090000"));
        app.start();
        WebView webView = app.activity.findViewById(R.id.wv_web_view);

        app.item(0).findViewById(R.id.rl_view_items).performClick();
        assertEquals("http://www.shop.example/sale", shadowOf(webView).getLastLoadedUrl());
        // The shadow WebView records the URL but loads nothing, so the test calls the
        // page-finished callback itself to let the app swap the list for the page.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://www.shop.example/sale");
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, app.list().getVisibility());

        // Back hides the page and shows the list again.
        app.activity.onBackPressed();
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, app.list().getVisibility());
    }

    @Test
    public void shareSendsTheTextToWhatsApp() {
        fill(new String[]{"Northwind"}, message("0", "Winter sale on all coats", "01122026090000"));
        app.start();

        app.item(0).findViewById(R.id.view_whatsapp).performClick();
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // The share intent targets one messaging app's package directly and appends a sent-via
        // footer with a download link to the message text.
        assertEquals("com.whatsapp", intent.getPackage());
        assertEquals("Winter sale on all coats\nMessage sent via SaleShop(https://download.example/app)", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aBrandFilterKeepsOtherBrandsNewMessagesOut() {
        fill(new String[]{"Northwind", "Bloom"}, message("0", "Winter sale", "01122026090000"));
        app.start();
        // The filter is called directly on the fragment's singleton rather than through the search
        // dialog.
        HomeFragment.getInstance().loadSpecificBrandMessages("0");
        run(500);

        post("1", "Festive sale");
        post("0", "Coats 30% off");
        // Only the filtered brand's new message reaches the top; the other brand's post never
        // enters the list.
        assertEquals("Northwind: Coats 30% off", app.messages().get(0));
        assertFalse(app.messages().contains("Bloom: Festive sale"));
    }

    @Test
    public void leavesOutMessagesWithoutTextOrAKnownBrandAndShowsNoDateThatCantBeRead() {
        // Of these five messages, the first lacks Text, the second names the unknown brand 7 and
        // the third lacks SenderID, so only the last two are listed.
        fill(new String[]{"Northwind"},
                message("0", null, "01122026090000"),
                message("7", "Sale by nobody", "02122026090000"),
                message(null, "Sale by no one", "02122026090000"),
                message("0", "Winter sale", "03122026090000"),
                message("0", "Coats sale", "soon"));
        app.start();
        // Order follows the keys, not DateTime: Coats sale was filled last, so it comes first even
        // though its date can't be read.
        assertEquals(Arrays.asList("Northwind: Coats sale", "Northwind: Winter sale"), app.messages());
        // An unreadable DateTime shows an empty date instead of dropping the row.
        assertEquals("", text(app.item(0), R.id.textView_date));

        // A live message without Text is skipped as well, which leaves Coats sale on top.
        post("0", null);
        assertEquals("Northwind: Coats sale", app.messages().get(0));
    }
}
