/*
 * Empty interface with no methods, so implementing it adds no obligations.
 */
package sale.shop.app.firebasetutorials1_clientside.base;

public interface BaseView {
}
