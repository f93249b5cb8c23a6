/*
 * Adds a trace segment around TaskQueue.execute and then calls the original unchanged.
 */
package io.vertx.core.impl;

import com.newrelic.api.agent.Trace;
import com.newrelic.api.agent.weaver.Weave;
import com.newrelic.api.agent.weaver.Weaver;

import java.util.concurrent.Executor;

@Weave
public abstract class TaskQueue {

	
	@Trace
	public void execute(Runnable task, Executor executor) {
		Weaver.callOriginal();
	}

}
