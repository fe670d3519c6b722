/*
 * Checks that FireBaseDataService's senders list follows changes to 1Senders made while the app
 * runs. The test applies a rename, a removal and an addition, then asks for the list once.
 */
package sale.shop.app.firebasetutorials1_clientside.firebase;

import static org.junit.Assert.assertEquals;
import static sale.shop.app.firebasetutorials1_clientside.AppDriver.database;
import static sale.shop.app.firebasetutorials1_clientside.AppDriver.fill;
import static sale.shop.app.firebasetutorials1_clientside.AppDriver.run;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sale.shop.app.firebasetutorials1_clientside.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class FireBaseDataServiceTest {

    AppDriver app = new AppDriver();

    @After
    public void close() {
        app.close();
    }

    @Test
    public void brandsAddedRenamedOrRemovedWhileRunningAreInTheNextSendersList() {
        fill(new String[]{"Northwind", "Bloom"});
        app.start();

        database().child("1Senders/1/SenderName").setValue("Bloom & Co");
        database().child("1Senders/0").setValue(null);
        database().child("1Senders/2").setValue(Collections.singletonMap("SenderName", "Stride"));
        // A short looper run delivers the three database changes to the service before the
        // request.
        run(100);
        // the first answer comes at once, from the list that the service keeps up to date
        final List<Map<String, String>> answers = new ArrayList<>();
        FireBaseDataService.getInstance().getSendersList(new FireBaseDataService.SendersInterface() {
            @Override
            public void onSendersListReceived(HashMap<String, String> sendersList) {
            }

            @Override
            public void onSendersListReceived(HashMap<String, String> sendersList, HashMap<String, String> logosList) {
                // A copy is stored so that later changes to the service's own map can't alter what
                // was received.
                answers.add(new HashMap<>(sendersList));
            }

            @Override
            public void onFailure() {
            }
        });
        Map<String, String> expected = new HashMap<>();
        expected.put("1", "Bloom & Co");
        expected.put("2", "Stride");
        // Exactly one answer has arrived, taken at once without running the looper. It shows brand
        // 0 removed, brand 1 renamed and brand 2 added.
        assertEquals(Collections.singletonList(expected), answers);
    }
}
