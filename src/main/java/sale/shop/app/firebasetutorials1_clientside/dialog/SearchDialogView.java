/*
 * Callbacks a search dialog offers its presenter, which sends brand names through refreshAdapter.
 */
package sale.shop.app.firebasetutorials1_clientside.dialog;

import sale.shop.app.firebasetutorials1_clientside.base.BaseView;

public interface SearchDialogView extends BaseView {

    void refreshAdapter(String[] array);

    void close();

}
