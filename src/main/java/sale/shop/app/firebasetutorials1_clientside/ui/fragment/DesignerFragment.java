/*
 * Fragment that shows the brand list, reached through one shared instance from getInstance.
 * onCreateView inflates the layout and gives the RecyclerView a vertical LinearLayoutManager. It
 * then asks FireBaseDataService for the senders. When names and images arrive, it builds a
 * BrandsListAdapter whose card taps pass the action and brand id to MainActivity and show its
 * loading bar.
 */
package sale.shop.app.firebasetutorials1_clientside.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

import sale.shop.app.firebasetutorials1_clientside.R;
import sale.shop.app.firebasetutorials1_clientside.firebase.FireBaseDataService;
import sale.shop.app.firebasetutorials1_clientside.ui.MainActivity;
import sale.shop.app.firebasetutorials1_clientside.ui.adapter.BrandsListAdapter;

public class DesignerFragment extends Fragment {
    /**
     * Created lazily by getInstance and then returned on every later call.
     */
    private static DesignerFragment designerFragment;

    View rootView;
    RecyclerView rvBrandsList;

    public DesignerFragment() {
    }

    public static DesignerFragment getInstance() {
        if (designerFragment == null) {
            designerFragment = new DesignerFragment();
        }
        return designerFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, layout parameters declared on the layout's root element are not
        // applied.
        rootView = getLayoutInflater().inflate(R.layout.layout_designer_fragment, null);

        initData();
        // initViews has to run before setAdapters, so rvBrandsList exists when the senders
        // callback assigns the adapter.
        initViews();
        initListeners();
        setAdapters();

        return rootView;
    }

    public void initViews() {
        rvBrandsList = rootView.findViewById(R.id.rv_brand_list);
        rvBrandsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    }

    public void initData() {

    }

    public void initListeners() {

    }

    public void setAdapters() {
        // Only the callback that carries both names and images builds the adapter; the names-only
        // variant and onFailure leave the list empty.
        FireBaseDataService.getInstance().getSendersList(new FireBaseDataService.SendersInterface() {
            @Override
            public void onSendersListReceived(HashMap<String, String> sendersList) {

            }

            @Override
            public void onSendersListReceived(HashMap<String, String> sendersList, HashMap<String, String> sendersImages) {
                // getActivity is passed as the context because the adapter casts it to Activity
                // when creating rows; tap handling further assumes the activity is a MainActivity.
                BrandsListAdapter brandsListAdapter = new BrandsListAdapter(getActivity(), sendersList, sendersImages, new BrandsListAdapter.CardsTouchListener() {
                    @Override
                    public void onCardTouched(String action, String brandId) {
                        ((MainActivity)getActivity()).sendSearchBrandQuerToFragment(action, brandId);
                        ((MainActivity)getActivity()).showLoadingBar();
                    }
                });
                rvBrandsList.setAdapter(brandsListAdapter);
            }

            @Override
            public void onFailure() {

            }
        });
    }
}
