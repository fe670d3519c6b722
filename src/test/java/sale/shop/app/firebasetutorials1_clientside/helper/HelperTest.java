/*
 * Unit checks of the helper classes: the network check's callback, and TextHelper's parsing of
 * links and discounts in message text.
 */
package sale.shop.app.firebasetutorials1_clientside.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.URLSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sale.shop.app.firebasetutorials1_clientside.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    @Test
    public void networkTellsNotConnectedWithoutAnActiveNetworkOncePerCheck() {
        Context context = RuntimeEnvironment.getApplication();
        // With no active network, the check must report false.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final List<Boolean> answers = new ArrayList<>();
        Network.isConnectedToNetwork(context, new Network.NetworkRequestListener() {
            @Override
            public void onResponse(boolean mIsConnected) {
                answers.add(mIsConnected);
            }
        });
        // The answer comes through the looper, so the looper is run before the answer is read;
        // each check answers exactly once.
        AppDriver.run(100);
        assertEquals(Arrays.asList(false), answers);
        // NetworkRequestListener has a single method, so a method reference can serve as the
        // listener.
        Network.isConnectedToNetwork(context, answers::add);
        AppDriver.run(100);
        assertEquals(Arrays.asList(false, false), answers);
    }

    @Test
    public void linkTextShowsTheLinksTitleOrDropsTheAnchor() {
        String message = "Sale now [Visit us : http://shop.example]";
        Spanned link = (Spanned) TextHelper.getMessageWithHyperLink(message);
        // A [title : url] anchor becomes its title on a line of its own, with a URLSpan holding
        // the url.
        assertEquals("Sale now \nVisit us\n", link.toString());
        assertEquals("http://shop.example", link.getSpans(0, link.length(), URLSpan.class)[0].getURL());
        assertEquals("\nVisit us\n", TextHelper.getMessageWithHyperLink("[Visit us : http://shop.example]").toString());
        // Every anchor is handled, so two anchors in a row give two titled lines.
        assertEquals("Sale \nA\n\nB\n", TextHelper.getMessageWithHyperLink("Sale [A : http://a.example][B : http://b.example]").toString());
        // getOnlyMessage keeps the text and drops the anchor.
        assertEquals("Sale now ", TextHelper.getOnlyMessage(message));
        assertTrue(TextHelper.containsUrl(message));
        assertFalse(TextHelper.containsUrl("Sale now"));
    }

    @Test
    public void discountInfoNeedsSaleDiscountOrOffAndReadsThePercentage() {
        assertEquals(Arrays.asList(true, "50"), TextHelper.getDiscountInfoIfContain("50% off on all shoes"));
        assertEquals(Arrays.asList(true, "25"), TextHelper.getDiscountInfoIfContain("Now 25% discount on bags"));
        assertEquals(Arrays.asList(true, "30"), TextHelper.getDiscountInfoIfContain("Flat 30% sale"));
        // A sale word without a percentage still counts, with -1 as the percentage.
        assertEquals(Arrays.asList(true, "-1"), TextHelper.getDiscountInfoIfContain("Big sale today"));
        // Without sale, discount or off, the percentage isn't read at all, so 10% gives -1.
        assertEquals(Arrays.asList(false, "-1"), TextHelper.getDiscountInfoIfContain("New arrivals, 10% more cotton"));
    }
}
