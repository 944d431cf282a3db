// Stands in for the AndBase library's task item (com.ab.task), not served by a registry: carries
// the listener an AbTask runs.
package com.ab.task;

public class AbTaskItem {

	private AbTaskListener listener;

	public AbTaskListener getListener() {
		return listener;
	}

	public void setListener(AbTaskListener listener) {
		this.listener = listener;
	}
}
