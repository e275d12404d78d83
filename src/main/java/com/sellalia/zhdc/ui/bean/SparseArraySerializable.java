package com.sellalia.zhdc.ui.bean;

import android.util.SparseArray;

import java.io.Serializable;

/**
 * Adds no members; only the Serializable marker is added to SparseArray, so whether the entries
 * actually serialize depends on E and on SparseArray's own fields.
 */
public class SparseArraySerializable<E> extends SparseArray<E> implements Serializable {
}
