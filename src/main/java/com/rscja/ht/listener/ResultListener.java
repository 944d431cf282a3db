/*
 * Callback that receives an operation's Result together with the Params it ran with.
 */
package com.rscja.ht.listener;

import com.rscja.ht.model.Params;
import com.rscja.ht.model.Result;

public interface ResultListener {
	void onResult(Result result, Params params);
}
