/*
 * Carries a transaction across a Vert.x event-bus request and its reply. When a received copy of a
 * message has a reply address, the current token is stored under that copy's hashCode. Calling
 * reply() on the same object then takes the token back.
 */
package io.vertx.core.eventbus.impl;

import com.newrelic.api.agent.NewRelic;
import com.newrelic.api.agent.Token;
import com.newrelic.api.agent.Trace;
import com.newrelic.api.agent.weaver.MatchType;
import com.newrelic.api.agent.weaver.Weave;
import com.newrelic.api.agent.weaver.Weaver;
import com.nr.instrumentation.vertx.RunnableTokenCache;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;

@Weave(type = MatchType.BaseClass)
public abstract class MessageImpl<U, V> {
	
	public abstract String address();
	
	public abstract String replyAddress();

	@SuppressWarnings({ "rawtypes" })
	@Trace(dispatcher = true)
	public <R> void reply(Object message, DeliveryOptions options, Handler<AsyncResult<Message<R>>> replyHandler)  {
		Token token =  RunnableTokenCache.getMessageToken(Integer.toString(this.hashCode()));
		if (token != null) {
			// linkAndExpire joins this traced dispatcher work to the stored transaction and
			// releases the token. If no token was found, the reply is traced without that link.
			token.linkAndExpire();
		}
		Weaver.callOriginal();
	}
	
	public MessageImpl<U, V> copyBeforeReceive() {
		MessageImpl<U, V> msg = Weaver.callOriginal();
		if (msg.replyAddress() != null) {
			Token t = NewRelic.getAgent().getTransaction().getToken();
			RunnableTokenCache.addMessageHandler(Integer.toString(msg.hashCode()), t);
		}
		return msg;
	}
	
}
