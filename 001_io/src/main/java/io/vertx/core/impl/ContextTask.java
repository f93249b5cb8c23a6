/*
 * Traces each ContextTask run as a dispatcher, so a transaction can start there, and logs the
 * running class at FINE with a stack trace.
 */
package io.vertx.core.impl;

import com.newrelic.api.agent.NewRelic;
import com.newrelic.api.agent.Trace;
import com.newrelic.api.agent.weaver.MatchType;
import com.newrelic.api.agent.weaver.Weave;
import com.newrelic.api.agent.weaver.Weaver;

import java.util.logging.Level;

@Weave(type = MatchType.Interface)
public abstract class ContextTask {
	
	@Trace(dispatcher=true)
	public void run() {
		// This exception is never thrown; it only supplies the stack trace for the log line.
		Exception e = new Exception("In ContextTask");
		NewRelic.getAgent().getLogger().log(Level.FINE, e, "in run() of class {0}", getClass().getName());
		Weaver.callOriginal(); 
	}
	
}
