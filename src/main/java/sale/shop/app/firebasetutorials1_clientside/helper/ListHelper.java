/*
 * Drains an iterator into a new ArrayList, keeping iteration order.
 */
package sale.shop.app.firebasetutorials1_clientside.helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListHelper {

    public static <T> List<T> convertToList(Iterator<T> iterator) {
        List<T> list = new ArrayList<>();
        // Consumes the iterator; an already exhausted one gives an empty list.
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list;
    }
}
