/*
 * Stand-in for org.litepal.crud.ClusterQuery (LitePal 1.x, not served by Maven Central): a where
 * clause with its arguments, run by find.
 */
package org.litepal.crud;

import java.util.List;

public class ClusterQuery {

    private final String[] conditions;

    ClusterQuery(String[] conditions) {
        this.conditions = conditions;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return DataSupport.query(modelClass, conditions);
    }
}
