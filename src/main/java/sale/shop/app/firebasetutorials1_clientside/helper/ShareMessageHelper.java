/*
 * Sends plain text to WhatsApp through an ACTION_SEND intent limited to that package, and shows a
 * short toast when no activity can take it.
 */
package sale.shop.app.firebasetutorials1_clientside.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class ShareMessageHelper {

    public static void createIntentToTextSendToWhatsApp(Context context, String text) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // Naming the package sends the intent to that app only; if it is absent, startActivity
        // throws ActivityNotFoundException.
        sendIntent.setPackage("com.whatsapp");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            context.startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "WhatsApp is not installed", Toast.LENGTH_SHORT).show();
        }
    }
}
