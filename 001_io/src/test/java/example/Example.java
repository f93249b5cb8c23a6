/*
 * Drives the woven entry points from a plain main. It runs a task through the executor and reads
 * its cached token twice, then registers the current transaction's token for a message and replies
 * to it. Last, it calls ContextTask.run and TaskQueue.execute directly. WeavesTest starts this
 * class in a child JVM and expects exit status 0 once main returns, so nothing started here may
 * keep the process running.
 */
package example;

import com.newrelic.api.agent.NewRelic;
import com.newrelic.api.agent.Token;
import com.nr.instrumentation.vertx.RunnableTokenCache;

import io.netty.util.concurrent.SingleThreadEventExecutor;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.impl.MessageImpl;
import io.vertx.core.impl.ContextTask;
import io.vertx.core.impl.TaskQueue;

/**
 * Plays the agent's part outside the host: calls the weave classes the way the woven Vert.x/Netty
 * code would, and prints what RunnableTokenCache holds.
 */
public class Example {

	public static void main(String[] args) {
		Runnable task = () -> System.out.println("task ran");
		String taskHash = Integer.toString(task.hashCode());
		new SingleThreadEventExecutor() { }.execute(task);
		System.out.println("runnable cached under " + taskHash + ": " + RunnableTokenCache.runnableInCache(taskHash));
		System.out.println("runnable token taken: " + RunnableTokenCache.getRunnableToken(taskHash));
		System.out.println("runnable token taken again: " + RunnableTokenCache.getRunnableToken(taskHash));

		MessageImpl<String, String> message = new MessageImpl<String, String>() {
			public String address() { return "ping"; }
			public String replyAddress() { return "__vertx.reply.1"; }
		};
		String messageHash = Integer.toString(message.hashCode());
		RunnableTokenCache.addMessageHandler(messageHash, NewRelic.getAgent().getTransaction().getToken());
		message.reply("pong", new DeliveryOptions(), null);
		// Read after the reply, so a printed null shows that the reply consumed the token.
		Token left = RunnableTokenCache.getMessageToken(messageHash);
		System.out.println("message token left after reply under " + messageHash + ": " + left);

		new ContextTask() { }.run();
		new TaskQueue() { }.execute(task, Runnable::run);
		System.out.println("ContextTask.run and TaskQueue.execute called through");
	}
}
