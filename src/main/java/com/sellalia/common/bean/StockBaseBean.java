/*
 * Adds only the Serializable marker to BaseBean; no members.
 */
package com.sellalia.common.bean;

import java.io.Serializable;

public class StockBaseBean extends BaseBean implements Serializable {
}
