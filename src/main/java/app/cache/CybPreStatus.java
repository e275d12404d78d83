/*
 * Carries a version number and the Hq0481Bean items, whose list starts empty rather than null.
 */
package app.cache;

import com.sellalia.common.bean.Hq0481Bean;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName CybPreStatus
 * @Description Hq0481 返回的状态条目集合。
 */
public class CybPreStatus {
    public short version;
    public List<Hq0481Bean> items = new ArrayList<>();
}
