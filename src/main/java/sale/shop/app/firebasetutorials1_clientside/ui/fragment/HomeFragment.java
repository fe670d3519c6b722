/*
 * Shows sale messages from the Realtime Database in a list and opens links found in them in an
 * embedded WebView, switching between the two views. onCreateView builds the views, the adapter
 * and the listeners, then postStart fetches the sender-name map and, after a delay, the first page
 * of messages. The message loaders wait for isSenderListPopulated so that each row can carry a
 * sender name. A child listener on keys after a freshly pushed key inserts new messages at the
 * top, and the adapter's trailing button pages older messages using startKey. previousURLFetched
 * and webPageURLS together drive WebView navigation and the back-press state reported through
 * PageChangeListener.
 */
package sale.shop.app.firebasetutorials1_clientside.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sale.shop.app.firebasetutorials1_clientside.Model.SaleMessage;
import sale.shop.app.firebasetutorials1_clientside.MyService;
import sale.shop.app.firebasetutorials1_clientside.R;
import sale.shop.app.firebasetutorials1_clientside.firebase.FireBaseDataService;
import sale.shop.app.firebasetutorials1_clientside.helper.AnimationHelper;
import sale.shop.app.firebasetutorials1_clientside.helper.ListHelper;
import sale.shop.app.firebasetutorials1_clientside.helper.ShareMessageHelper;
import sale.shop.app.firebasetutorials1_clientside.helper.TextHelper;
import sale.shop.app.firebasetutorials1_clientside.ui.MainActivity;

/**
 * One shared instance is kept in homeFragment. The static listener setters create it if needed, so
 * listeners can be registered before the fragment is shown.
 */
public class HomeFragment extends Fragment
{
    /**
     * Static view-state code passed to setViewState. It is "0" after the all-brands load and "1"
     * after a brand-specific load, and initData and onDestroy reset it to "0".
     */
    public static String DISPLAY_DEFAULT_DATA;

    private DatabaseReference mDatabase;
    /**
     * Map sender ID to display name and to logo URL. Both maps are replaced whole when the sender
     * list arrives.
     */
    private HashMap<String, String> SenderHashMap, SenderImages;

    private static HomeFragment homeFragment;

    ListView lst;
    WebView webView;

    /**
     * When true, the next load result sends action_close_loading_symbol once and clears the flag.
     * loadSpecificBrandMessages and loadAllMessages set it.
     */
    boolean shouldSendBroadcastToDialog;

    /**
     * Pages loaded in the WebView, in visit order. Its size decides the back state: seller page at
     * two or more entries, list view below that.
     */
    public ArrayList<String> webPageURLS;
    /**
     * onPageFinished records URLs only while this is 0 or 1. shouldLoadWebPage blocks new loads
     * while it is 0 or 2.
     */
    private int previousURLFetched;///0 for web page visit 1 for category 2 for back button pressed


    PageChangeListener pageChangeListener;
    DataLoadedFromServerListener dataLoadedFromServerListener;
    /**
     * Back-press state. Within this class it is set to "display_seller_page", "display_list_view",
     * empty, or a DISPLAY_DEFAULT_DATA code, and each change made through setViewState is reported
     * to pageChangeListener.
     */
    public String shouldDisplayOnBackPressed;

    View rootView;
    String optionBrandNameId;//-1 reprents all brands and other representing string brand id
    boolean isSelectedOptionAllBrands;
    /**
     * Every outcome of getSendersList sets this, failure included, so getSaleMessages stops
     * polling even when names could not be fetched.
     */
    boolean isSenderListPopulated;

    WebViewClient webViewClient;
    Query liveMessages;
    ChildEventListener liveMessagesListener;

    /**
     * Key of the first child of the latest page. The show-more request ends at this key, and
     * comparing old and new values shows when no older page exists.
     */
    String startKey;

    /**
     * One-shot callbacks, run and removed when the WebView finishes or fails a load.
     */
    ArrayList<CustomAdapter.DataLoadedListener> dataLoadedListeners;

    /**
     * Returns the shared instance and creates it on the first call.
     */
    public static HomeFragment getInstance()
    {
        if(homeFragment == null)
        {
            homeFragment = new HomeFragment();
        }
        return homeFragment;
    }

    /**
     * Stores the listener on the shared instance, creating the instance first if none exists. A
     * later call replaces the earlier listener.
     */
    public static void addDataLoadedFromServerListener(DataLoadedFromServerListener dataLoadedFromServerListener)
    {
        if(homeFragment != null)
        {
            homeFragment.dataLoadedFromServerListener = dataLoadedFromServerListener;
            return;
        }

        homeFragment = new HomeFragment();
        homeFragment.dataLoadedFromServerListener = dataLoadedFromServerListener;
    }

    /**
     * Same pattern as addDataLoadedFromServerListener, used for the page change listener.
     */
    public static void addPageChangeListener(PageChangeListener pageChangeListener)
    {
        if(homeFragment != null)
        {
            homeFragment.pageChangeListener = pageChangeListener;
            return;
        }

        homeFragment = new HomeFragment();
        homeFragment.pageChangeListener = pageChangeListener;
    }

    /**
     * Empties the page history before a new link is opened. If the back state was the seller page,
     * it drops to the list view state directly, without notifying pageChangeListener.
     */
    private void clearWebPageURLs()
    {
        webPageURLS.clear();

        if(shouldDisplayOnBackPressed.equals("display_seller_page"))
        {
            shouldDisplayOnBackPressed = "display_list_view";
        }
    }

    /**
     * Acts on a back-state name, and any other value does nothing. For "display_list_view" it
     * announces the current default data code again and shows the list instead of the WebView.
     */
    public void showView(String whatToShow)
    {
        switch(whatToShow)
        {
            case "display_list_view":
                        setViewState(DISPLAY_DEFAULT_DATA);
                        webView.setVisibility(View.GONE);
                        lst.setVisibility(View.VISIBLE);
                        break;

            case "display_seller_page":
                        // Ignores back navigation while a page visit (0) or another back step (2)
                        // is still loading.
                        if(!shouldLoadWebPage()) return;
                        // Example: history [A, B, C] loads B and drops C, leaving [A, B]. Setting
                        // previousURLFetched to 2 stops onPageFinished from appending B again.
                        // With one entry nothing happens.
                        if(webPageURLS.size() >= 2)
                        {
                            previousURLFetched = 2;
                            webView.loadUrl((webPageURLS.get(webPageURLS.size() - 2)));
                            webPageURLS.remove(webPageURLS.size() - 1);
                            ((MainActivity)getActivity()).showLoadingBar();
                        }
                        break;
        }
    }

    /**
     * The single place that updates the back state and notifies the listener.
     */
    private void setViewState(String st)
    {
        shouldDisplayOnBackPressed = st;
        if(pageChangeListener != null)
            pageChangeListener.onPageChanged(shouldDisplayOnBackPressed);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with no parent, so the layout's root params are not resolved against container.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.layout_home_fragment, null);

        // initData must run before initListners and postStart, which use mDatabase, webPageURLS
        // and the flags it sets.
        initViews();
        initData();
        lst = rootView.findViewById(R.id.listvw);

        // Starts with an empty list. Rows arrive later through setList, addItem and
        // addItemOnIndex.
        CustomAdapter customAdapter = new CustomAdapter(
                getActivity(),
                R.layout.customlayout,
                new ArrayList<SaleMessage>(),
                new btnLoadClickListener()
                {
                    @Override
                    public void onBtnLoadClicked(final CustomAdapter.ShowMoreAnimationListener showMoreAnimationListener)
                    {
                        // Asks for older messages ending at startKey: 20 when all brands are
                        // shown, 40 when one brand is selected.
                        FireBaseDataService.getInstance().getLimitedSaleMessagesEndAt(startKey, isSelectedOptionAllBrands ? 20 : 40, new FireBaseDataService.SalesMessageInterface()
                        {
                            @Override
                            public void onSalesMessagesReceived(final DataSnapshot dataSnapshot)
                            {
                                        // Parsing runs off the main thread.
                                        // loadSaleMessagesOnBtnClicked posts every adapter change
                                        // back to the main looper.
                                        Thread thread = new Thread(new Runnable()
                                        {
                                            public void run()
                                            {
                                                loadSaleMessagesOnBtnClicked(dataSnapshot, showMoreAnimationListener);
                                            }
                                        });
                                        thread.start();
                            }

                            @Override
                            public void onFailure() {
                                // Ends the loading state so the button can be pressed again.
                                showMoreAnimationListener.onAnimationChanged(true);
                            }
                        });
                    }
                });

        lst.setAdapter(customAdapter);

        initListners();

        postStart();

        return rootView;
    }

    /**
     * Sets up the WebView for pages that use JavaScript and DOM storage, with wide viewport,
     * overview scaling and built-in zoom.
     */
    public void initViews()
    {
        webView = rootView.findViewById(R.id.wv_web_view);
        webView.clearView();
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.measure(100, 100);
        webView.getSettings().setUseWideViewPort(true);
    }

    /**
     * Resets per-view state each time the view is created. mDatabase is kept once it has been
     * obtained.
     */
    public void initData()
    {
        if(mDatabase == null)
        {
            mDatabase = FirebaseDatabase.getInstance().getReference();
        }

        SenderHashMap = new HashMap<>();

        isSelectedOptionAllBrands = true;
        optionBrandNameId = "-1";
        shouldDisplayOnBackPressed = "";
        webPageURLS = new ArrayList<>();
        previousURLFetched = 1;//0 for web page visit 1 for category 2 for back button pressed
        // Default view-state code for the all-brands list.
        DISPLAY_DEFAULT_DATA = "0";
    }

    public void initListners()
    {
        // Attach a child listener to read the data at our server reference
        String firstNewKey = mDatabase.child("2Messages").push().getKey();
        // push().getKey() only generates a new time-ordered key on the client. Starting the query
        // at that key means onChildAdded fires only for messages written after this point, not for
        // existing ones.
        liveMessages = mDatabase.child("2Messages").orderByKey().startAt(firstNewKey);
        // The returned listener is kept so onDestroyView can detach it.
        liveMessagesListener = liveMessages.addChildEventListener(new ChildEventListener()
        {
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s)
            {
            }

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s)
            {
                // Each new message passes through the brand filter in addSingleSaleMessage.
                addSingleSaleMessage(dataSnapshot);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot)
            {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s)
            {
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
            }
        });

        webViewClient = new WebViewClient()
        {
            public int innerUrlClicked = -1;
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
            }

            @Override
            public void onPageFinished(WebView view, final String url)
            {
                ((MainActivity)getActivity()).dataLoadedFromServer();

                // The finished URL is appended during a visit (0) or a normal load (1). A back
                // step (2) is skipped because showView already trimmed the history. contains()
                // keeps a reload of a recorded URL from adding it twice.
                if(previousURLFetched == 0 || previousURLFetched == 1)
                    if(!webPageURLS.contains(url))
                        webPageURLS.add(url);

                // Two or more entries mean there is a page to go back to, so back shows the
                // previous page. With fewer, back returns to the list. The two checks exclude each
                // other, so exactly one state is announced per finished page.
                if(webPageURLS.size() >= 2) setViewState("display_seller_page");

                webView.setVisibility(View.VISIBLE);
                lst.setVisibility(View.GONE);

                if(webPageURLS.size() < 2) setViewState("display_list_view");

                previousURLFetched = 1;/// 1 allows the next web page to be loaded

                // Hides the loading bar of the row whose link started this load.
                callCustomAdapterDataLoadedListeners();
            }

            @Override
            public void onLoadResource(WebView view, String url)
            {
                    super.onLoadResource(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url)
            {
                            System.out.println("when you click on any interlink on webview that time you got url :-" + url);
                    return super.shouldOverrideUrlLoading(view, url);
            }

            // On a load error the spinner is cleared, navigation is unlocked and row callbacks are
            // released. History and view visibility stay as they were.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                ((MainActivity)getActivity()).dataLoadedFromServer();
                previousURLFetched = 1;
                callCustomAdapterDataLoadedListeners();
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
            {
                // Any SSL error cancels the load instead of proceeding.
                handler.cancel();
            }

            public WebViewClient resetInnerUrlClicked()
            {
                innerUrlClicked = -1;
                return this;
            }

            @Override
            public String toString()
            {
                resetInnerUrlClicked();
                return super.toString();
            }
        };

        webView.setWebViewClient(webViewClient);
    }

    /**
     * Starts the sender-list fetch. After 1.5 s on the main thread it shows the loading bar and
     * loads messages; the null-activity check skips this if the fragment has been detached by
     * then.
     */
    public void postStart()
    {
        getSendersList();

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;
                ((MainActivity) getActivity()).showLoadingBar();
                getSaleMessages();
            }
        }, 1500);//only for hash table which was being populated in background
    }

    /**
     * Narrows the list to one sender ID and reloads. The loading-dialog broadcast fires when the
     * result arrives.
     */
    public void loadSpecificBrandMessages(String brandId)
    {
        setOptionSelectedOptionAllBrands(false,brandId);
        setShouldSendBroadcastToDialog(true);
        getSaleMessages(brandId);
    }

    public void loadAllMessages()
    {
        setOptionSelectedOptionAllBrands(true, "-1");
        setShouldSendBroadcastToDialog(true);
        getSaleMessages();
    }

    /**
     * false stores the given ID as the filter. true resets the filter to "-1" and ignores the
     * passed ID.
     */
    public void setOptionSelectedOptionAllBrands(boolean optionSelectedOptionAllBrands, String optionBrandNameId)
    {
        if(!optionSelectedOptionAllBrands)
        {
            this.optionBrandNameId = optionBrandNameId;
            this.isSelectedOptionAllBrands = optionSelectedOptionAllBrands;
        }
        else
        {
            this.optionBrandNameId = "-1";
            this.isSelectedOptionAllBrands = optionSelectedOptionAllBrands;
        }
    }

    public void setShouldSendBroadcastToDialog(boolean shouldSendBroadcastToDialog)
    {
        this.shouldSendBroadcastToDialog = shouldSendBroadcastToDialog;
    }

    /**
     * Either success overload replaces SenderHashMap, and only the two-map form sets SenderImages.
     */
    public void getSendersList()
    {
        FireBaseDataService.getInstance().getSendersList(new FireBaseDataService.SendersInterface()
        {
            @Override
            public void onSendersListReceived(HashMap<String, String> sendersList)
            {
                isSenderListPopulated = true;
                SenderHashMap = sendersList;
            }

            @Override
            public void onSendersListReceived(HashMap<String, String> sendersList, HashMap<String, String> senderImages)
            {
                isSenderListPopulated = true;
                SenderHashMap = sendersList;
                SenderImages = senderImages;
            }

            @Override
            public void onFailure()
            {
                isSenderListPopulated = true;// the messages load without brand names
            }
        });
    }

    /**
     * Brand-specific load. Unlike the no-argument form, it does not wait for isSenderListPopulated
     * and calls populateMessageList on the callback's thread, then sets the view-state code to
     * "1".
     */
    public void getSaleMessages(String brandId)
    {
        FireBaseDataService.getInstance().getSalesMessages(new FireBaseDataService.SalesMessageInterface()
        {
            @Override
            public void onSalesMessagesReceived(DataSnapshot dataSnapshot)
            {
                if(dataLoadedFromServerListener != null) dataLoadedFromServerListener.onDataLoad();
                populateMessageList(dataSnapshot);
                DISPLAY_DEFAULT_DATA = "1";
                setViewState(DISPLAY_DEFAULT_DATA);
                // showView repeats the setViewState call and hides the WebView.
                showView("display_list_view");
            }

            @Override
            public void onFailure()
            {
                if(dataLoadedFromServerListener != null) dataLoadedFromServerListener.onDataLoad();
                // The dialog is closed here because populateMessageList, which sends this
                // broadcast on success, does not run on failure.
                if(shouldSendBroadcastToDialog) getActivity().sendBroadcast(new Intent("action_close_loading_symbol"));
                shouldSendBroadcastToDialog = false;
            }
        }, brandId);
    }

    /**
     * Waits 500 ms, then checks every 2 s until isSenderListPopulated is true. populateMessageList
     * drops rows whose sender is missing from the map, so loading before the map would lose rows.
     */
    public void getSaleMessages()
    {
        FireBaseDataService.getInstance().getSalesMessages(new FireBaseDataService.SalesMessageInterface()
        {
            @Override
            public void onSalesMessagesReceived(final DataSnapshot dataSnapshot)
            {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(isSenderListPopulated)
                        {
                            if(dataLoadedFromServerListener != null) dataLoadedFromServerListener.onDataLoad();
                            // populateMessageList builds the rows on this worker and posts the
                            // adapter update back to the main thread.
                            Thread thread = new Thread(new Runnable()
                            {
                                public void run()
                                {
                                    populateMessageList(dataSnapshot);
                                }
                            });
                            thread.start();

                            // The state and visibility switch happen on the main thread at once,
                            // possibly before the worker finishes.
                            DISPLAY_DEFAULT_DATA = "0";
                            setViewState(DISPLAY_DEFAULT_DATA);
                            showView("display_list_view");
                        }
                        else
                        {
                            // new Handler() binds to the current looper, which is the main looper
                            // here, and posts this same Runnable again.
                            new Handler().postDelayed(this, 2000);//retry until the sender list is populated
                        }
                    }
                },500);
            }

            @Override
            public void onFailure()
            {
                if(dataLoadedFromServerListener != null) dataLoadedFromServerListener.onDataLoad();
            }
        });
    }

    /**
     * Inserts one live message at the top if it passes the brand filter, and ignores messages
     * without SenderID or Text. Unlike the page loaders, it keeps messages whose sender is not in
     * SenderHashMap, with a null name.
     */
    public void addSingleSaleMessage(DataSnapshot child)
    {
        if(child == null) return;
        if(!child.hasChild("SenderID")) return;
        if(!child.hasChild("Text")) return;

        String sender_id = child.child("SenderID").getValue().toString() == null ? "" : child.child("SenderID").getValue().toString();
        String sender_name = SenderHashMap.get(child.child("SenderID").getValue().toString());
        String msg = child.child("Text").getValue().toString();

        // Fallback used when DateTime is missing, written in the same pattern as real values.
        String dateString = "01012017000000";
        if(child.child("DateTime").getValue() != null){
            dateString = child.child("DateTime").getValue().toString();
        }
        // The pattern is two-digit day and month, four-digit year, then hour, minute and second
        // with no separators. An unparsable string prints the stack trace and leaves date null,
        // which getView shows as an empty date.
        SimpleDateFormat df = new SimpleDateFormat("ddMMyyyyHHmmss");
        Date date = null;
        try
        {
            date = df.parse(dateString);
        } catch (ParseException e)
        {
            e.printStackTrace();
        }

        // Every message passes when all brands are shown. Otherwise only messages whose SenderID
        // equals optionBrandNameId pass.
        if( (isSelectedOptionAllBrands)
                ||
            (!isSelectedOptionAllBrands && (optionBrandNameId!= null && optionBrandNameId.equals(sender_id)))
          )
        {
            ((CustomAdapter) lst.getAdapter()).addItemOnIndex(0, new SaleMessage(msg, sender_name, date, sender_id));
            ((CustomAdapter) lst.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Replaces the whole list with the fetched page, in reverse of snapshot order, and records the
     * page's first key for paging.
     */
    public void populateMessageList(DataSnapshot dataSnapshot)
    {
        final ArrayList<SaleMessage> list = new ArrayList<>();
        if(dataSnapshot == null || dataSnapshot.getChildren() == null) return;

        // The snapshot's first child becomes startKey, the end point of the next show-more
        // request.
        if(dataSnapshot.getChildren() != null && dataSnapshot.getChildren().iterator().hasNext()) {
            startKey = dataSnapshot.getChildren().iterator().next().getKey();
        }

        // Posted to the main thread because this method may run on a worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (shouldSendBroadcastToDialog)
                {
                    getActivity().sendBroadcast(new Intent("action_close_loading_symbol"));
                    shouldSendBroadcastToDialog = false;
                }
            }
        });

        List<DataSnapshot> itemList = ListHelper.convertToList(dataSnapshot.getChildren().iterator());

        // With 20 or more children the loop stops before index 0 and leaves out the startKey
        // child. With fewer than 20, every child is included. Example: 20 children give indices 19
        // down to 1, which is 19 rows and exactly meets the adapter's threshold for showing the
        // button.
        int indexConstraint = itemList.size() < 20 ? -1 : 0;
        for(int i = itemList.size() - 1; i > indexConstraint; --i)
        {
            DataSnapshot messagedataSnapshot = itemList.get(i);

            String sender = null;
            if(messagedataSnapshot.hasChild("SenderID"))
            {
                sender = SenderHashMap.get(messagedataSnapshot.child("SenderID").getValue().toString());
            }
            String sender_id = messagedataSnapshot.hasChild("SenderID") ? messagedataSnapshot.child("SenderID").getValue().toString() : "";

            String msg = null;
            if(messagedataSnapshot.hasChild("Text"))
            {
                msg = messagedataSnapshot.child("Text").getValue().toString();
            }

            // Rows with no known sender name or no text are skipped, so an empty sender map drops
            // every row.
            if(sender == null || msg == null) continue;

            String dateString = "01012017000000";
            if(messagedataSnapshot.child("DateTime").getValue() != null){
                dateString = messagedataSnapshot.child("DateTime").getValue().toString();
            }
            SimpleDateFormat df = new SimpleDateFormat("ddMMyyyyHHmmss");
            Date date = null;
            try
            {
                date = df.parse(dateString);
            } catch (ParseException e)
            {
                e.printStackTrace();
            }

            // createSaleMessage also fills in discount info parsed from the text.
            list.add(createSaleMessage(msg, sender, date, sender_id));
        }

            // The list is built off the main thread and handed over in one post, so the adapter
            // changes only on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ((CustomAdapter) lst.getAdapter()).setList(list);
                    ((CustomAdapter) lst.getAdapter()).notifyDataSetChanged();
                }
            });
    }

    /**
     * Appends an older page after the existing rows. It runs on a worker thread and posts each
     * adapter change to the main looper, finishing with one refresh and the button reset.
     */
    public void loadSaleMessagesOnBtnClicked(DataSnapshot dataSnapshot, final CustomAdapter.ShowMoreAnimationListener showMoreAnimationListener)
    {
        // A null snapshot only restores the button.
        if(dataSnapshot == null)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    showMoreAnimationListener.onAnimationChanged(true);
                }
            });
            return;
        }

        // If the new first key equals the old one, there is nothing older, so the button is
        // restored and nothing is added.
        if(dataSnapshot.getChildren() != null && dataSnapshot.getChildren().iterator().hasNext()) {
            String previous = startKey;
            startKey = dataSnapshot.getChildren().iterator().next().getKey();

            if(previous.equals(startKey))
            {
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showMoreAnimationListener.onAnimationChanged(true);
                    }
                });
                return;
            }
        }

        List<DataSnapshot> itemList = ListHelper.convertToList(dataSnapshot.getChildren().iterator());

        // Index 0, now stored as startKey, is always left out, as populateMessageList does for
        // full pages.
        for(int i = itemList.size() - 1; i > 0; --i)
        {
            DataSnapshot messagedataSnapshot = itemList.get(i);

            String sender = null;
            String sender_id = "";
            if(messagedataSnapshot.hasChild("SenderID"))
            {
                sender = SenderHashMap.get(messagedataSnapshot.child("SenderID").getValue().toString());
                sender_id = messagedataSnapshot.child("SenderID").getValue().toString();
            }

            String msg = null;
            if(messagedataSnapshot.hasChild("Text"))
            {
                msg = messagedataSnapshot.child("Text").getValue().toString();
            }

            if(sender == null || msg == null) continue;

            String dateString = "01012017000000";
            if(messagedataSnapshot.child("DateTime").getValue() != null){
                dateString = messagedataSnapshot.child("DateTime").getValue().toString();
            }
            SimpleDateFormat df = new SimpleDateFormat("ddMMyyyyHHmmss");
            Date date = null;
            try
            {
                date = df.parse(dateString);
            } catch (ParseException e)
            {
                e.printStackTrace();
            }
            // Brand filter: with one brand selected, only rows from that sender ID are appended;
            // with all brands, every row is. Each row is posted to the main thread on its own.
            if(!isSelectedOptionAllBrands && !optionBrandNameId.equals("-1") && sender_id.equals(optionBrandNameId))
            {
                // Copied into final locals so the posted Runnable captures this iteration's
                // values.
                final String msgFinal = msg;
                final String senderFinal = sender;
                final Date dateFinal = date;
                final String sender_idFinal = sender_id;

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ((CustomAdapter)lst.getAdapter()).addItem(createSaleMessage(msgFinal, senderFinal, dateFinal, sender_idFinal));
                    }
                });
            }
            else if(isSelectedOptionAllBrands)
            {
                final String msgFinal = msg;
                final String senderFinal = sender;
                final Date dateFinal = date;
                final String sender_idFinal = sender_id;

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ((CustomAdapter) lst.getAdapter()).addItem(createSaleMessage(msgFinal, senderFinal, dateFinal, sender_idFinal));
                    }
                });
            }
        }

        // Posted after all the row posts, so the main looper runs it last: the list refreshes once
        // and the button comes back.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ((CustomAdapter)lst.getAdapter()).notifyDataSetChanged();
                showMoreAnimationListener.onAnimationChanged(true);
            }
        });
    }

    /**
     * Queues a one-shot callback and creates the list on first use.
     */
    public void addCustomAdapterViewListeners(CustomAdapter.DataLoadedListener dataLoadedListener)
    {
        if(dataLoadedListeners == null) dataLoadedListeners = new ArrayList<>();
        dataLoadedListeners.add(dataLoadedListener);
    }

    /**
     * Runs each queued callback once, in insertion order, and removes it. A callback therefore
     * fires only for the next finish or error of a load.
     */
    public void callCustomAdapterDataLoadedListeners()
    {
        if(dataLoadedListeners == null) return;

        while (dataLoadedListeners.size() > 0) {
            dataLoadedListeners.get(0).onDataLoaded();
            dataLoadedListeners.remove(0);
        }
    }

    /**
     * ArrayAdapter whose rows come from lists, plus one extra trailing position for the show-more
     * button. Being an inner class, getView reaches the fragment's WebView, navigation state and
     * sender images directly.
     */
    public class CustomAdapter extends ArrayAdapter
    {
        ArrayList<SaleMessage> lists;
        btnLoadClickListener btnLoadClickListener;
        /**
         * isBtnShowMoreActive marks a page request in progress, and getView uses it to redraw the
         * button row as loading. btnLoadClicked blocks repeat taps until the request ends.
         */
        boolean isBtnShowMoreActive;
        boolean btnLoadClicked;

        public CustomAdapter(@NonNull Context context, int resource, @NonNull ArrayList<SaleMessage> list, btnLoadClickListener btnLoadClickListener) {
            super(context, resource, list);
            lists = list;
            this.btnLoadClickListener = btnLoadClickListener;
            isBtnShowMoreActive = false;
            btnLoadClicked = false;
        }

        @Override
        public int getCount() {
            return lists.size() + 1;//plus one is for button load
        }

        public void clearList() {
            lists.clear();
        }

        /**
         * Copies the items into the existing list instead of swapping the reference, so the list
         * object given to the superclass stays the one on screen.
         */
        public void setList(ArrayList<SaleMessage> list) {
            if (lists == null) lists = new ArrayList<>();
            lists.clear();
            for (int i = 0; i < list.size(); ++i) {
                lists.add(list.get(i));
            }
        }

        public void addItem(SaleMessage item) {
            if (lists == null) lists = new ArrayList<>();
            lists.add(item);

        }

        /**
         * Index 0 puts live messages at the top.
         */
        public void addItemOnIndex(int index, SaleMessage item) {
            if (lists == null) lists = new ArrayList<>();
            lists.add(index, item);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The extra last position shows the button only when at least 19 rows exist. A full
            // first page of 20 gives exactly that after populateMessageList drops index 0.
            if (position == lists.size() && lists.size() >= 19) {
                View view_loading_btn = getActivity().getLayoutInflater().inflate(R.layout.layout_btn_load, null);
                final View viewShowMore = view_loading_btn.findViewById(R.id.view_loading);
                View btnShowMore = view_loading_btn.findViewById(R.id.btn_show_more);
                btnShowMore.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.zoom_in));
                btnShowMore.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.zoom_out));
                btnShowMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignores taps while a request is in flight. The listener passed below
                        // resets both flags when the request ends.
                        if(btnLoadClicked) return;
                        btnLoadClicked = true;
                        isBtnShowMoreActive = true;
                        viewShowMore.setVisibility(View.VISIBLE);
                        v.setVisibility(View.GONE);
                        btnLoadClickListener.onBtnLoadClicked(new ShowMoreAnimationListener() {
                            @Override
                            public void onAnimationChanged(boolean animationEnded) {
                                // Only a true argument ends the loading state. false is ignored.
                                if (isBtnShowMoreActive) {
                                    if (!animationEnded) return;
                                    isBtnShowMoreActive = false;
                                    viewShowMore.setVisibility(View.GONE);
                                    btnShowMore.setVisibility(View.VISIBLE);
                                    btnLoadClicked = false;
                                }
                            }
                        });
                    }
                });

                // A new button row is built on every call, so the loading look is restored from
                // the flag when the list redraws during a request.
                if (isBtnShowMoreActive) {
                    viewShowMore.setVisibility(View.VISIBLE);
                    btnShowMore.setVisibility(View.GONE);
                }

                return view_loading_btn;
            }

            // Any other position past the last row gets a hidden placeholder, which covers the
            // extra slot when fewer than 19 rows exist.
            if (lists.size() - 1 - position < 0) {
                View dummyView = getActivity().getLayoutInflater().inflate(R.layout.support_simple_spinner_dropdown_item, null);
                dummyView.setVisibility(View.GONE);
                return dummyView;
            }
            // A fresh row is inflated on each call, and convertView is not used.
            View v = getActivity().getLayoutInflater().inflate(R.layout.customlayout, null);
            TextView name = v.findViewById(R.id.textView_name);
            final TextView textView_description = v.findViewById(R.id.textView_desciption);

            TextView txt_date = v.findViewById(R.id.textView_date);
            final TextView textView_detail_description = v.findViewById(R.id.textView_detail_desciption);
            View view_whatsapp = v.findViewById(R.id.view_whatsapp);

            final ImageView iv_brand_logo = v.findViewById(R.id.iv_brand_name);

            final View view_items = v.findViewById(R.id.rl_view_items);
            final View view_items_outer = v.findViewById(R.id.view_items_outer);
            final View view_loading_bar = v.findViewById(R.id.view_loading);
            final View view_expandable_outer = v.findViewById(R.id.view_expandable_outer);
            final View view_highlight = v.findViewById(R.id.view_highlight);

            final View view_discount_identifier = v.findViewById(R.id.view_discount_identifier);
            final TextView tv_discount_percentage = v.findViewById(R.id.tv_discount_id);

            // A 1.5 s zoom-in on each build, so rows animate again when scrolled back into view.
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.zoom_in);
            animation.setDuration(1500);
            view_items_outer.startAnimation(animation);

            // Fade the highlight ring in, then back out once finished
            ObjectAnimator objectAnimator = AnimationHelper.getFadeObjectAnimator(view_highlight,0,0.9f);
            // Fades in to 0.9 alpha over 3 s. The listener then fades it back to 0 over 0.5 s.
            objectAnimator.setDuration(3000);
            objectAnimator.setRepeatCount(0);
            objectAnimator.start();
            objectAnimator.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    ObjectAnimator objectAnimator = AnimationHelper.getFadeObjectAnimator(view_highlight,0.9f,0);
                    objectAnimator.setDuration(500);
                    objectAnimator.start();
                }
            });

            // Opens the first URL in the message text in the WebView. Blocked while a visit or
            // back step is loading; otherwise the history is cleared so this page starts a new
            // trail.
            view_items.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!shouldLoadWebPage()) return;
                    clearWebPageURLs();
                    final String link = textView_detail_description.getText().toString();

                    int flag = Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL;
                    Pattern p = Pattern.compile("(\\b((?:https?|ftp|file)://|www\\.)[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])", flag);
                    Matcher m = p.matcher(link);

                    if (m.find()) {

                        String url = m.group(1);

                        if (!url.contains("://")) {
                            url = "http://" + url;
                        }

                        System.out.print("");
                        // Marks a visit in progress. shouldLoadWebPage now refuses further taps
                        // until onPageFinished or onReceivedError sets this back to 1.
                        previousURLFetched = 0;//0 for web page visit 1 for category 2 for back button pressed

                        // Hides this row's loading bar when the load ends, through
                        // callCustomAdapterDataLoadedListeners.
                        setDataLoadedListeners(new CustomAdapter.DataLoadedListener() {
                            @Override
                            public void onDataLoaded() {
                                view_loading_bar.setVisibility(View.INVISIBLE);
                            }
                        });

                        webView.loadUrl(url);

                        view_loading_bar.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Logo URL looked up by the row's sender ID. A missing or empty URL leaves the
            // layout's default image.
            final String imgUrl = SenderImages.get(lists.get(position).getSenderId());

            if (imgUrl != null && !imgUrl.equals(""))
                MyService.loadBrandImages(imgUrl, -1, getActivity().getApplicationContext(), new MyService.ImageLoadingListener() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap) {
                        if (iv_brand_logo != null) {
                            iv_brand_logo.setImageBitmap(bitmap);
                            AnimationHelper.startFadeAnimation(iv_brand_logo, "fade_in");
                        }
                    }
                });

            // Tapping the message switches between short and detailed text, and the arrow's
            // rotation shows which one is visible.
            v.findViewById(R.id.view_outer_message).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (textView_description.getVisibility() == View.VISIBLE) {
                        textView_description.setVisibility(View.GONE);
                        textView_detail_description.setVisibility(View.VISIBLE);
                        view_expandable_outer.setRotation(180f);
                        AnimationHelper.startFadeAnimation(textView_detail_description, "fade_in");
                    } else {
                        textView_detail_description.setVisibility(View.GONE);
                        textView_description.setVisibility(View.VISIBLE);
                        view_expandable_outer.setRotation(360f);
                        AnimationHelper.startFadeAnimation(textView_description, "fade_in");
                    }
                }
            });

            // The same toggle, bound to the arrow itself.
            view_expandable_outer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (textView_description.getVisibility() == View.VISIBLE) {
                        textView_description.setVisibility(View.GONE);
                        textView_detail_description.setVisibility(View.VISIBLE);
                        view_expandable_outer.setRotation(180f);
                        AnimationHelper.startFadeAnimation(textView_detail_description, "fade_in");
                    } else {
                        textView_detail_description.setVisibility(View.GONE);
                        textView_description.setVisibility(View.VISIBLE);
                        view_expandable_outer.setRotation(360f);
                        AnimationHelper.startFadeAnimation(textView_description, "fade_in");
                    }
                }
            });

            // Shares the detailed message text, with a fixed app footer, through the share helper.
            view_whatsapp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareMessageHelper.createIntentToTextSendToWhatsApp(getContext(),
                            textView_detail_description.getText().toString() + "\nMessage sent via SaleShop(https://download.example/app)");
                }
            });

            SaleMessage saleMessage = lists.get(position);

            name.setText(saleMessage.getSender());
            textView_description.setText(saleMessage.getMessage());

            // The badge is hidden unless the message is a discount with a percentage above -1.
            // Example: 30 shows "SALE 30% OFF".
            if (!saleMessage.isDiscount() || saleMessage.getDiscountValInPercent() <= -1) {
                view_discount_identifier.setVisibility(View.GONE);
            } else {
                tv_discount_percentage.setText("SALE " + String.valueOf(saleMessage.getDiscountValInPercent()) + "% OFF");
            }

            textView_detail_description.setText(saleMessage.getMessage());

            // Linkify turns URLs in the detail text into links, and LinkMovementMethod lets taps
            // on them open.
            textView_detail_description.setLinksClickable(true);
            textView_detail_description.setLinkTextColor(getResources().getColor(R.color.colorPrimaryDark));

            textView_detail_description.setMovementMethod(LinkMovementMethod.getInstance());
            Linkify.addLinks(textView_detail_description, Linkify.WEB_URLS);
            // Shown as abbreviated month and two-digit day. A null date from a failed parse shows
            // nothing.
            txt_date.setText(saleMessage.getDate() == null ? "" : new SimpleDateFormat("MMM dd").format(saleMessage.getDate()));
            return v;
        }

        /**
         * Hands the callback to the fragment's queue. It runs on the next WebView finish or error,
         * whichever row registered it.
         */
        public void setDataLoadedListeners(CustomAdapter.DataLoadedListener dataLoadedListener) {
            addCustomAdapterViewListeners(dataLoadedListener);
        }

        /**
         * Non-static inner class: a subclass instance needs an enclosing CustomAdapter, which is
         * why it is created inside adapter code.
         */
        public abstract class DataLoadedListener {
            public abstract void onDataLoaded();
        }

        /**
         * Called with true when a show-more request finishes or fails.
         */
        public abstract class ShowMoreAnimationListener {
            public abstract void onAnimationChanged(boolean animationEnded);
        }
    }///end of customAdapter

    /**
     * Implemented in onCreateView to fetch the next page of older messages.
     */
    public interface btnLoadClickListener {
        void onBtnLoadClicked(CustomAdapter.ShowMoreAnimationListener showMoreAnimationListener);
    }

    /**
     * Gate for new WebView loads: 1 or any unlisted value allows a load, while 0 and 2 refuse
     * until the current load ends.
     */
    public boolean shouldLoadWebPage()
    {
        switch(previousURLFetched)
        {
            case 1://load web page from category
                return true;

            case 2://null category on back button pressed
                return false;

            case 0://web page visit in progress
                return false;

            default:
                return true;
        }
    }

    /**
     * Wraps the fields in a SaleMessage and copies in discount info when TextHelper finds it.
     * Element 0 is the discount flag; element 1, when present and the flag is true, is parsed as
     * an integer percentage. Example: [true, 25] sets the flag and 25; [false] sets only the flag.
     * A value that is not an integer string throws NumberFormatException.
     */
    public SaleMessage createSaleMessage(String msg, String sender, Date date, String sender_id)
    {
        SaleMessage saleMessage = new SaleMessage(msg, sender, date, sender_id);

        ArrayList<Object> discountInfo = TextHelper.getDiscountInfoIfContain(saleMessage.getMessage());
        if(discountInfo.size() > 0)
        {
            saleMessage.setDiscount((Boolean) discountInfo.get(0));
            if( (discountInfo.size() > 1) && saleMessage.isDiscount())
            {
                saleMessage.setDiscountValInPercent(Integer.valueOf(String.valueOf(discountInfo.get(1))));
            }
        }

        return saleMessage;
    }

    /**
     * Resets to all brands and reloads, without setting the dialog broadcast flag.
     */
    public void showDefaultData()
    {
        setOptionSelectedOptionAllBrands(true, "-1");
        ((MainActivity)getActivity()).showLoadingBar();
        getSaleMessages();
    }

    /**
     * Detaches the live listener so a recreated view, which attaches a new one in initListners,
     * does not receive each message twice.
     */
    @Override
    public void onDestroyView()
    {
        liveMessages.removeEventListener(liveMessagesListener);
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        // Resets the back state and the static code so the next use starts from the defaults.
        shouldDisplayOnBackPressed = "";
        DISPLAY_DEFAULT_DATA = "0";
        super.onDestroy();
    }

    /**
     * Receives each back-state string set through setViewState.
     */
    public interface PageChangeListener
    {
        void onPageChanged(String str);
    }

    /**
     * Called once per initial or brand-specific load, on success and on failure.
     */
    public interface DataLoadedFromServerListener
    {
        void onDataLoad();
    }
}
