/*
 * Checks the search dialog opened from the search bar. @Before fills two brands with one message
 * each and starts the app, and open() shows the dialog and types a brand name into its text field.
 */
package sale.shop.app.firebasetutorials1_clientside.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sale.shop.app.firebasetutorials1_clientside.AppDriver.fill;
import static sale.shop.app.firebasetutorials1_clientside.AppDriver.message;
import static sale.shop.app.firebasetutorials1_clientside.AppDriver.run;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import sale.shop.app.firebasetutorials1_clientside.AppDriver;
import sale.shop.app.firebasetutorials1_clientside.R;

@RunWith(RobolectricTestRunner.class)
public class SearchDialogTest {

    AppDriver app = new AppDriver();

    @Before
    public void start() {
        fill(new String[]{"Northwind", "Bloom"},
                message("0", "Winter sale", "01122026090000"),
                message("1", "Festive sale", "02122026090000"));
        app.start();
    }

    @After
    public void close() {
        app.close();
    }

    private SearchDialog open(String brand) {
        app.activity.findViewById(R.id.view_search_bar).performClick();
        SearchDialog dialog = (SearchDialog) ShadowDialog.getLatestDialog();
        run(100);
        ((TextView) dialog.findViewById(R.id.atv_edit_text)).setText(brand);
        return dialog;
    }

    @Test
    public void searchesABrandByNameThenAllBrands() {
        // Brand names match regardless of case, so bLOOM finds Bloom.
        SearchDialog dialog = open("bLOOM");
        dialog.findViewById(R.id.view_btn_search).performClick();
        run(500);
        assertEquals(Collections.singletonList("Bloom: Festive sale"), app.messages());
        assertFalse(dialog.isShowing());
        // Once the search is done, no receiver is left registered for the close-loading broadcast.
        assertTrue(shadowOf(app.activity.getApplication()).getReceiversForIntent(new Intent("action_close_loading_symbol")).isEmpty());

        dialog = open("");
        dialog.findViewById(R.id.view_btn_all).performClick();
        // Loading all brands needs the longer wait, like the Home page's first load.
        run(1500);
        // Both messages come back, newest first.
        assertEquals(Arrays.asList("Bloom: Festive sale", "Northwind: Winter sale"), app.messages());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anEmptyOrUnknownBrandHasNoIdAndFindsNoMessages() {
        SearchDialog dialog = open("NORTHWIND");
        // The presenter follows the typed text: a name matching a brand in any case gives that
        // brand's ID, and empty or unknown text gives -1.
        assertEquals("0", dialog.presenter.getSelectedBrandId());
        ((TextView) dialog.findViewById(R.id.atv_edit_text)).setText("");
        assertEquals("-1", dialog.presenter.getSelectedBrandId());
        ((TextView) dialog.findViewById(R.id.atv_edit_text)).setText("Nobody");
        assertEquals("-1", dialog.presenter.getSelectedBrandId());

        // Searching with -1 selected lists no messages at all.
        dialog.findViewById(R.id.view_btn_search).performClick();
        run(500);
        assertTrue(app.messages().isEmpty());
    }
}
