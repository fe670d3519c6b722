/*
 * Runs in the background, watching the 2Messages list in Firebase Realtime Database and posting a
 * system notification for each sale message added after the service was created. onCreate builds a
 * key-ordered query that starts at a freshly generated push key and attaches a child listener to
 * it. Each added child goes to notifyNewMessage, which asks FireBaseDataService for the senders
 * list so the SenderID can become the notification title. onDestroy removes that same listener, so
 * the query and listener fields must already be set by onCreate. loadBrandImages is a separate
 * static helper that fetches a remote image on a worker thread, scales it and hands it back on the
 * main thread.
 */
package sale.shop.app.firebasetutorials1_clientside;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import sale.shop.app.firebasetutorials1_clientside.firebase.FireBaseDataService;
import sale.shop.app.firebasetutorials1_clientside.notificationManager.NotificationManager;
import sale.shop.app.firebasetutorials1_clientside.ui.MainActivity;

public class MyService extends Service {

    private DatabaseReference mDatabase;
    /**
     * The query and the listener it returned are both kept so that onDestroy can remove exactly
     * this registration.
     */
    private Query newMessages;
    private ChildEventListener newMessagesListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding isn't offered: the service is only started, and all of its work happens between
        // onCreate and onDestroy.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDatabase = FirebaseDatabase.getInstance().getReference();

        // Listen only for the sale messages posted after the service started
        String firstNewKey = mDatabase.child("2Messages").push().getKey();
        // push() only generates a key from the current time and writes nothing. Push keys sort by
        // creation time, so startAt with this key skips every message already stored, and messages
        // filled before the service started give no notification.
        newMessages = mDatabase.child("2Messages").orderByKey().startAt(firstNewKey);
        newMessagesListener = newMessages.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                notifyNewMessage(dataSnapshot);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    public void onDestroy() {
        // Without this the listener would keep firing after the service is gone; MyServiceTest
        // checks that a message posted after destroy adds no notification.
        newMessages.removeEventListener(newMessagesListener);
        super.onDestroy();
    }

    public void notifyNewMessage(final DataSnapshot message) {
        // Children lacking a sender or a text are dropped before any lookup, so the toString calls
        // below always find both fields present.
        if (!message.hasChild("SenderID") || !message.hasChild("Text")) {
            return;
        }
        FireBaseDataService.getInstance().getSendersList(new FireBaseDataService.SendersInterface() {
            boolean isNotified;// the senders list may come twice: cached, then read again

            @Override
            public void onSendersListReceived(HashMap<String, String> sendersList) {
            }

            @Override
            public void onSendersListReceived(HashMap<String, String> sendersList, HashMap<String, String> logosList) {
                if (isNotified) {
                    return;
                }
                isNotified = true;
                // A SenderID missing from the senders list gives a null title, which is passed on
                // as is.
                String title = sendersList.get(message.child("SenderID").getValue().toString());
                String text = message.child("Text").getValue().toString();

                // Tapping the notification opens the app
                Intent intent = new Intent(MyService.this, MainActivity.class);
                // Request code 0 with FLAG_UPDATE_CURRENT yields one shared PendingIntent for
                // every notification, with its intent updated each time.
                PendingIntent pendingIntent = PendingIntent.getActivity(MyService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationManager notificationManager = NotificationManager.getInstance(MyService.this);
                notificationManager.notifyToSystem(notificationManager.buildNotification(title, text, pendingIntent, true));
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Reads the image at the url off the main thread and hands it to the listener on the main thread,
     * scaled to the width size (-1 keeps its size); null where it can't be read
     */
    public static void loadBrandImages(final String url, final int size, Context context, final ImageLoadingListener listener) {
        // The handler is built on the main looper here, so the listener runs on the main thread
        // whichever thread calls this method.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    InputStream inputStream = new URL(url).openStream();
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    if (bitmap != null && size > 0) {
                        // The new height keeps the aspect ratio using integer division. For
                        // example, a 20 x 10 image at size 100 becomes 100 x 50; a size of 0 or -1
                        // leaves the bitmap unscaled.
                        bitmap = Bitmap.createScaledBitmap(bitmap, size, size * bitmap.getHeight() / bitmap.getWidth(), true);
                    }
                } catch (Exception e) {
                    // Any failure, such as a bad URL or a network error, ends with a null bitmap
                    // rather than an exception, and the listener is still called. An undecodable
                    // stream also gives null from decodeStream.
                    bitmap = null;
                }
                // The result is copied into a final variable so the inner Runnable can capture it.
                final Bitmap image = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onImageLoaded(image);
                    }
                });
            }
        }).start();
    }

    public interface ImageLoadingListener {
        void onImageLoaded(Bitmap bitmap);
    }
}
