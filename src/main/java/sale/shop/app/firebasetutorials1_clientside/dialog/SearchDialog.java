/*
 * Shows a full-width dialog pinned to the top of the screen, where the user types a brand or picks
 * one from autocomplete suggestions and then starts a search. The constructor builds the views,
 * wires the listeners, attaches a SearchDialogPresenter and registers a broadcast receiver, in
 * that order. Text the user types or picks goes to the presenter. Each search path hides the
 * keyboard, reports an action string and a brand id to the SearchButtonClickListener, and shows
 * the loading view. An "action_close_loading_symbol" broadcast hides that view and dismisses the
 * dialog, and onStop unregisters the receiver.
 */
package sale.shop.app.firebasetutorials1_clientside.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

import sale.shop.app.firebasetutorials1_clientside.R;

public class SearchDialog extends Dialog implements  SearchDialogView {

    AutoCompleteTextView autoCompleteTextView;
    View viewOuterACT;
    ProgressBar progressBar;
    View viewBtnSearch;
    View viewBtnAll;
    View viewLoading;
    View viewTopBar;
    SearchDialogPresenter presenter;
    SearchButtonClickListener searchButtonClickListener;
    BroadcastReceiver broadcastReceiver;

    /**
     * The listener is stored only after the click handlers are wired; this works because those
     * handlers read the field when a click happens, not while they are being set up.
     */
    public SearchDialog(@NonNull Context context, int themeResId, SearchButtonClickListener listener) {
        super(context, themeResId);
        setContentView(R.layout.layout_search_dialog);
        initView();
        initListeners();
        init(new SearchDialogPresenter(this));
        registerReceivers();
        searchButtonClickListener = listener;
    }

    public SearchDialog(@NonNull Context context, SearchButtonClickListener listener) {
        super(context);
        setContentView(R.layout.layout_search_dialog);
        initView();
        initListeners();
        init(new SearchDialogPresenter(this));
        registerReceivers();
        searchButtonClickListener = listener;
    }

    /**
     * Must run after setContentView, since every lookup here searches the dialog's inflated
     * layout; viewOuterACT and viewTopBar both resolve to the same view_app_bar view.
     */
    public void initView() {
        autoCompleteTextView = findViewById(R.id.atv_edit_text);
        viewOuterACT = findViewById(R.id.view_app_bar);
        progressBar = findViewById(R.id.pb_progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(getContext().getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);

        viewOuterACT.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Runs on every layout pass of the bar, so the offset follows size changes; the
                // drop-down moves down by half the gap between bar and field, e.g. a 56px bar
                // around a 40px field gives (56 - 40) / 2 = 8px.
                final int textViewHeight = autoCompleteTextView.getHeight();
                final int parentViewHeight = viewOuterACT.getHeight();
                final int verticalOffset = (parentViewHeight - textViewHeight)/2;
                autoCompleteTextView.setDropDownVerticalOffset(verticalOffset);
            }
        });


        autoCompleteTextView.setThreshold(1); // start working from 1 symbol
        viewBtnSearch = findViewById(R.id.view_btn_search);
        viewBtnAll = findViewById(R.id.view_btn_all);
        viewLoading = findViewById(R.id.view_loading);
        viewTopBar = findViewById(R.id.view_app_bar);
        // Window size, gravity, dim and keyboard mode are all set here, so they are fixed when the
        // dialog is constructed rather than when it is shown.
        setLayoutProperties();
    }

    public void initListeners() {
        viewBtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                // The brand id reflects the presenter's last setSelectedBrand call, which the text
                // watcher below makes on every edit, so typing without picking a suggestion still
                // changes what is sent.
                searchButtonClickListener.onButtonSearchClicked("action_search_brand_messages", presenter.getSelectedBrandId());
                viewLoading.setVisibility(View.VISIBLE);
            }
        });

        viewBtnAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                // Searching all messages sends "-1" in place of a brand id.
                searchButtonClickListener.onButtonSearchClicked("action_search_all_messages", "-1");
                viewLoading.setVisibility(View.VISIBLE);
            }
        });

        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // when item is clicked need to set it to the presenter for search
                presenter.setSelectedBrand((String) parent.getItemAtPosition(position));
                // Picking a suggestion acts like pressing the search button: once the presenter is
                // updated, the same keyboard hide, callback and loading view follow.
                hideKeyBoard();
                searchButtonClickListener.onButtonSearchClicked("action_search_brand_messages", presenter.getSelectedBrandId());
                viewLoading.setVisibility(View.VISIBLE);
            }
        });

        autoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including each single typed character, hands the whole current text
                // to the presenter.
                presenter.setSelectedBrand(s.toString());
            }
        });
    }

    public void init(SearchDialogPresenter searchDialogPresenter) {
        presenter = searchDialogPresenter;
    }

    public void setLayoutProperties(){
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // set the gravity to top
        // this will move the gravity out of the default middle center --
        getWindow().setGravity(Gravity.TOP);
        setTransparentBackground();
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        // Only sets the window's soft-input mode, so the keyboard opens when the window gains
        // focus; nothing appears at this point.
        showKeyBoard();
    }

    private void showKeyBoard(){
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Uses the field's window token, so it can only close a keyboard that belongs to this dialog's
     * window.
     */
    private void hideKeyBoard(){
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(autoCompleteTextView.getWindowToken(), 0);
    }

    private void setTransparentBackground(){
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // A dim amount of 0.7 darkens the content behind the dialog; close() clears this flag
        // again before dismissing.
        getWindow().setDimAmount(.7f);
    }


    @Override
    public void refreshAdapter(String[] array) {
        // Each call replaces the previous adapter, so the suggestions shown are exactly the given
        // array.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.layout_spinner_list_item, array);
        autoCompleteTextView.setAdapter(adapter);
    }

    public interface SearchButtonClickListener{
        void onButtonSearchClicked(String searchType, String brandId);
    }

    public void registerReceivers(){
         broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Hides the loading view shown by the search paths and dismisses the dialog, which
                // leads to onStop unregistering this receiver.
                if("action_close_loading_symbol".equals(intent.getAction())){
                    viewLoading.setVisibility(View.GONE);
                    dismiss();
                }

            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_close_loading_symbol");

        // Registered on the dialog's context, so it must be unregistered on that same context,
        // which is what onStop does.
        getContext().registerReceiver(broadcastReceiver, filter);


    }

    @Override
    public void close() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dismiss();
    }

    // however the dialog is dismissed
    @Override
    protected void onStop() {
        getContext().unregisterReceiver(broadcastReceiver);
        super.onStop();
    }


}
