/*
 * Outlet for a built Hq105Bean request.
 */
package stock.dict;

import com.sellalia.common.bean.Hq105Bean;

public interface Hq105Sink {
    void push(Hq105Bean msg);
}
