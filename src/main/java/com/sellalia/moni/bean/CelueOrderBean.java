package com.sellalia.moni.bean;

import java.util.List;

/**
 * The strategy order handed over by the simulation page: one entry per leg.
 */
public class CelueOrderBean {

    /**
     * There is one entry per leg; the field is null until it is assigned.
     */
    public List<CelueOrderList> data;
}
