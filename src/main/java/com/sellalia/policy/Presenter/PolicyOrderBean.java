/*
 * Serializable holder whose constructor starts an empty ArrayList of PolicyOrderItem, so callers
 * can add items at once.
 */
package com.sellalia.policy.Presenter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PolicyOrderBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public List<PolicyOrderItem> policies;

	public PolicyOrderBean() {
		this.policies = new ArrayList<PolicyOrderItem>();
	}

}
