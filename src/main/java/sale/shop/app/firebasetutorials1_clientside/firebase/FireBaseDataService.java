/*
 * Reads sender and sales-message data from a Firebase Realtime Database through one lazily created
 * shared instance. Senders under "1Senders" become two static maps, sender id to SenderName and
 * sender id to Logo, and a single child listener then keeps them updated as senders are added,
 * changed or removed. Message reads under "2Messages" are one-time queries that hand the raw
 * DataSnapshot to a SalesMessageInterface: the latest 20, the latest 20 for one SenderID, or a
 * page ending at a given key. Results and failures arrive asynchronously through the callback
 * interfaces.
 */
package sale.shop.app.firebasetutorials1_clientside.firebase;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

public class FireBaseDataService {

    private static FireBaseDataService fireBaseDataService;
    /**
     * Static, so the cached maps are shared by all callers; the map objects handed to callbacks
     * are changed in place by the child listener until a fresh full read replaces them.
     */
    private static HashMap<String, String> sendersList;
    private static HashMap<String, String> sendersImages;
    /**
     * Ensures at most one child listener is attached; cleared when that listener is cancelled, so
     * the next getSendersList attaches a new one.
     */
    private boolean isSendersListSynced;
    DatabaseReference mDatabase;

    private FireBaseDataService() {
        if (mDatabase == null) {
            mDatabase = FirebaseDatabase.getInstance().getReference();
        }
    }

    /**
     * The first call creates the instance, which takes the root database reference; later calls
     * return that same instance.
     */
    public static FireBaseDataService getInstance() {
        if (fireBaseDataService == null) {
            fireBaseDataService = new FireBaseDataService();
        }
        return fireBaseDataService;
    }

    public void getSendersList(final SendersInterface senders) {

        // Returns without calling either the success or the failure callback.
        if(mDatabase == null){
            return;
        }

        // With a non-empty cache the callback fires at once and then again when the fresh read
        // below completes, so callers should expect two calls.
        if (sendersList != null && sendersList.size() != 0) {
            senders.onSendersListReceived(sendersList, sendersImages);
        }

        // read hash map of the senders
        mDatabase.child("1Senders").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Builds new maps rather than clearing the old ones, so maps handed out earlier
                // keep their old contents; a sender without a Logo child gets only a name entry.
                Iterable<DataSnapshot> sendersIds = dataSnapshot.getChildren();
                sendersList = new HashMap<>();
                sendersImages = new HashMap<>();

                // create a hash map for senderId -> senderName
                // create a hash map for senderId -> logo
                for (DataSnapshot sender : sendersIds) {
                    sendersList.put(sender.getKey().toString(), sender.child("SenderName").getValue().toString());
                    if (sender.hasChild("Logo")) {
                        sendersImages.put(sender.getKey().toString(), sender.child("Logo").getValue().toString());
                    }
                }

                senders.onSendersListReceived(sendersList, sendersImages);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                senders.onFailure();
            }
        });

        // keep the hash maps in sync with later changes of the senders, with one listener
        if (isSendersListSynced) return;
        isSendersListSynced = true;
        // When attached, this listener gets an onChildAdded event for every existing sender, which
        // is why that handler skips ids already cached.
        mDatabase.child("1Senders").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                // Events that arrive before the first full read has built the maps are dropped.
                if (sendersList == null) {
                    return;
                }
                // onChildAdded is also sensitive to ValueEventListener, will be fired from the beginning
                // so need to make sure this the object doesn't exist in the sendersList
                if (!sendersList.containsKey(dataSnapshot.getKey())) {
                    // A missing SenderName is stored as the text "null".
                    sendersList.put(dataSnapshot.getKey().toString(), String.valueOf(dataSnapshot.child("SenderName").getValue()));
                    // If the logo map is absent, the name is kept but the logo is skipped.
                    if (sendersImages == null) {
                        return;
                    }
                    if (dataSnapshot.hasChild("Logo")) {
                        sendersImages.put(dataSnapshot.getKey().toString(), dataSnapshot.child("Logo").getValue().toString());
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // Only fields still present in the changed sender are written; an absent
                // SenderName or Logo leaves the cached entry as it was.
                if (sendersList != null) {
                    String key = dataSnapshot.getKey();
                    if (dataSnapshot.hasChild("SenderName")) {
                        String value = (String) dataSnapshot.child("SenderName").getValue();
                        sendersList.put(key, value);
                    }
                }
                if (sendersImages != null) {
                    String key = dataSnapshot.getKey();
                    if (dataSnapshot.hasChild("Logo")) {
                        String value = (String) dataSnapshot.child("Logo").getValue();
                        sendersImages.put(key, value);
                    }
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

                if (sendersList == null) {
                    return;
                }
                // Removing an id that is not cached has no effect.
                sendersList.remove(dataSnapshot.getKey());
                if (sendersImages == null) {
                    return;
                }
                sendersImages.remove(dataSnapshot.getKey());
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                isSendersListSynced = false;
            }
        });
    }


    public void getSalesMessages(final SalesMessageInterface messageInterface) {

        // limitToLast(20) keeps the last 20 entries in default key order, so the callback gets at
        // most 20 children.
        mDatabase.child("2Messages").limitToLast(20).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                messageInterface.onSalesMessagesReceived(dataSnapshot);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                messageInterface.onFailure();
            }
        });
    }

    public void getSalesMessages(final SalesMessageInterface messageInterface, String _SenderId) {

        // The query first keeps only entries whose SenderID equals the given id, then the last 20
        // of them; entries with equal SenderID values are ordered by key.
        mDatabase.child("2Messages").orderByChild("SenderID").equalTo(_SenderId).limitToLast(20).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                messageInterface.onSalesMessagesReceived(dataSnapshot);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                messageInterface.onFailure();
            }
        });

    }

    /**
     * @param limit number of messages to read, ending at the key EndAt
     */
    public void getLimitedSaleMessagesEndAt(String EndAt, int limit, final SalesMessageInterface messageInterface) {
        // endAt is inclusive: with keys k01 to k50, EndAt k30 and limit 10, the snapshot holds k21
        // through k30, so paging back from the oldest key already shown repeats that key.
        mDatabase.child("2Messages").orderByKey().endAt(EndAt).limitToLast(limit).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                messageInterface.onSalesMessagesReceived(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                messageInterface.onFailure();
            }
        });
    }


    public interface SendersInterface {
        /**
         * Only the two-map variant is called by this class.
         */
        void onSendersListReceived(HashMap<String, String> sendersList);

        void onSendersListReceived(HashMap<String, String> sendersList, HashMap<String, String> logosList);

        void onFailure();
    }

    public interface SalesMessageInterface {
        /**
         * Receives the query's raw snapshot, with its children not unpacked.
         */
        void onSalesMessagesReceived(DataSnapshot dataSnapshot);

        void onFailure();
    }
}
