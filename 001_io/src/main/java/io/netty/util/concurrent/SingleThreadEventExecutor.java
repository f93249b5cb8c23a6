/*
 * Records, for every task handed to Netty's single-thread executor, the current transaction's
 * token under the task's hashCode string, and then runs the original execute.
 */
package io.netty.util.concurrent;

import com.newrelic.api.agent.NewRelic;
import com.newrelic.api.agent.Token;
import com.newrelic.api.agent.Trace;
import com.newrelic.api.agent.weaver.MatchType;
import com.newrelic.api.agent.weaver.Weave;
import com.newrelic.api.agent.weaver.Weaver;
import com.nr.instrumentation.vertx.RunnableTokenCache;

@Weave (type = MatchType.BaseClass)
public abstract class SingleThreadEventExecutor {

	@Trace
	public void execute(Runnable task) {
		Token token = NewRelic.getAgent().getTransaction().getToken();
		// Code that later claims this token must build the same hashCode string from the same task
		// object.
		RunnableTokenCache.addRunnable(Integer.toString(task.hashCode()), token);
		Weaver.callOriginal();
	}
}
