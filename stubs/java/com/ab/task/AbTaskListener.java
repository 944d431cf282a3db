// Stands in for the AndBase library's task listener (com.ab.task), not served by a registry:
// get() runs in the background, then update() on the main thread.
package com.ab.task;

public class AbTaskListener {

	public void get() {
	}

	public void update() {
	}
}
