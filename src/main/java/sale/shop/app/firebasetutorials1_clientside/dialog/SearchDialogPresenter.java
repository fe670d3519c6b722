/*
 * Loads a map of sender ids to brand names from the shared data service as soon as the presenter
 * is built, and hands the names to the view as an array. Either success callback replaces the map
 * and refreshes the view, so the view passed in must be a SearchDialogView or the cast fails. A
 * brand set through setSelectedBrand is later turned back into its id through the same map.
 */
package sale.shop.app.firebasetutorials1_clientside.dialog;

import java.util.ArrayList;
import java.util.HashMap;

import sale.shop.app.firebasetutorials1_clientside.base.BaseView;
import sale.shop.app.firebasetutorials1_clientside.firebase.FireBaseDataService;

public class SearchDialogPresenter {

    FireBaseDataService fireBaseDataService;
    BaseView view;
    /**
     * Keyed by id with brand names as values; it starts empty, so id lookups made before the
     * callback arrives return "-1".
     */
    private HashMap<String, String> SenderHashMap;

    private String selectedBrand;

    public SearchDialogPresenter(BaseView baseView) {
        init(baseView);
    }

    private void init(BaseView baseView) {
        view = baseView;
        fireBaseDataService = FireBaseDataService.getInstance();
        SenderHashMap = new HashMap<>();
        fireBaseDataService.getSendersList(new FireBaseDataService.SendersInterface() {
            @Override
            public void onSendersListReceived(HashMap<String, String> _SenderHashMap) {
                SenderHashMap = _SenderHashMap;
                // The order of names shown follows the HashMap's value order, which is
                // unspecified.
                ArrayList<String> list = new ArrayList<>(_SenderHashMap.values());
                String[] array = getArray(list);
                ((SearchDialogView) getView()).refreshAdapter(array);
            }

            @Override
            public void onSendersListReceived(HashMap<String, String> _SenderHashMap, HashMap<String, String> _LogosHashMap) {
                SenderHashMap = _SenderHashMap;
                ArrayList<String> list = new ArrayList<>(_SenderHashMap.values());
                String[] array = getArray(list);
                ((SearchDialogView) getView()).refreshAdapter(array);
            }

            @Override
            public void onFailure() {
                System.out.print("abc");
            }
        });

    }

    public void setSelectedBrand(String brand){
        selectedBrand = brand;
    }

    public String getSelectedBrand(){
        return selectedBrand;
    }

    /**
     * Compares names ignoring case, so for {"7":"Acme"} a selection of "acme" yields "7"; if
     * several ids share a name, whichever comes first in iteration wins.
     */
    public String getSelectedBrandId() {
        if(selectedBrand == null || selectedBrand.equals("")){
            return "-1";
        }
        for (String id: SenderHashMap.keySet()){
            if(SenderHashMap.get(id).equalsIgnoreCase(selectedBrand)) {
                return id;
            }
        }
        return "-1";
    }

    public String[] getArray(ArrayList<String> brands){
        String[] brandsArray = new String[brands.size()];
        for(int i = 0; i<brands.size(); i++){
            brandsArray[i] = brands.get(i);
        }
        return brandsArray;
    }

    public BaseView getView(){
        return view;
    }
}
