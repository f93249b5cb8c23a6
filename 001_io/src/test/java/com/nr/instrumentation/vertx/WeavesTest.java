/*
 * Checks the weave classes and RunnableTokenCache inside one JVM. Executing a task through the
 * executor stores a token under the task's hash, and replying to a message links and expires the
 * token stored under the message's hash. The pass-through weaves only have to run without
 * throwing. The cache's state is static, so entries left by one test stay visible to the others.
 * The purge test reaches expiry by backdating entries through reflection, and the last test starts
 * Example in a child JVM to check that the JVM still exits once main returns.
 */
package com.nr.instrumentation.vertx;

import static org.junit.jupiter.api.Assertions.*;

import com.newrelic.api.agent.Token;

import io.netty.util.concurrent.SingleThreadEventExecutor;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.impl.MessageImpl;
import io.vertx.core.impl.ContextTask;
import io.vertx.core.impl.TaskQueue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class WeavesTest {

	/**
	 * Token stub that records link and expire calls. isActive turns false once expired, and
	 * because link returns true, linkAndExpire always goes on to expire.
	 */
	static class RecordingToken implements Token {
		boolean linked, expired;
		public boolean link() { return linked = true; }
		public boolean expire() { return expired = true; }
		public boolean linkAndExpire() { return link() && expire(); }
		public boolean isActive() { return !expired; }
	}

	/**
	 * Backdates key by five minutes (5 * 60 * 1000 ms) in the named private static time map of
	 * RunnableTokenCache, adding the entry if it was absent, so the next purge treats it as old.
	 */
	@SuppressWarnings("unchecked")
	private static void age(String timeMap, String key) throws Exception {
		Field f = RunnableTokenCache.class.getDeclaredField(timeMap);
		f.setAccessible(true);
		((Map<String, Long>) f.get(null)).put(key, System.currentTimeMillis() - 5 * 60 * 1000);
	}

	@Test
	void executeCachesTokenUnderTaskHashOnce() {
		Runnable task = () -> { };
		// The cache is keyed by the decimal string of the task's hashCode, so the test computes
		// the same key.
		String hash = Integer.toString(task.hashCode());
		new SingleThreadEventExecutor() { }.execute(task);
		assertTrue(RunnableTokenCache.runnableInCache(hash));
		assertNotNull(RunnableTokenCache.getRunnableToken(hash));
		// The getter removes what it returns, so a second read of the same key yields null.
		assertNull(RunnableTokenCache.getRunnableToken(hash));
	}

	@Test
	void replyLinksAndExpiresMessageToken() {
		MessageImpl<String, String> message = new MessageImpl<String, String>() {
			public String address() { return "a"; }
			public String replyAddress() { return "r"; }
		};
		String hash = Integer.toString(message.hashCode());
		RecordingToken token = new RecordingToken();
		RunnableTokenCache.addMessageHandler(hash, token);
		// The reply finds the token by the message's hash, links it and expires it, then drops it
		// from the cache.
		message.reply("x", new DeliveryOptions(), null);
		assertTrue(token.linked && token.expired);
		assertNull(RunnableTokenCache.getMessageToken(hash));
		// A second reply, with nothing cached under the hash, must not throw.
		message.reply("x", new DeliveryOptions(), null);
	}

	@Test
	void passThroughWeavesCallOriginal() {
		assertDoesNotThrow(() -> new ContextTask() { }.run());
		assertDoesNotThrow(() -> new TaskQueue() { }.execute(() -> { }, Runnable::run));
	}

	@Test
	void purgeExpiresOnlyOldTokens() throws Exception {
		RecordingToken oldRunnable = new RecordingToken(), oldResult = new RecordingToken(), oldMessage = new RecordingToken();
		RecordingToken fresh = new RecordingToken(), taken = new RecordingToken();
		RunnableTokenCache.addRunnable("p1", oldRunnable);
		RunnableTokenCache.addResultHandler("p2", oldResult);
		RunnableTokenCache.addMessageHandler("p3", oldMessage);
		RunnableTokenCache.addRunnable("p4", fresh);
		RunnableTokenCache.addRunnable("p5", taken);
		age("runnabletimecache", "p1");
		age("resulttimecache", "p2");
		age("messagetimecache", "p3");
		// The key gets a time entry with no token beside it, so the purge must cope with a key it
		// holds no token for.
		age("runnabletimecache", "p6"); // its token already taken by a getter
		// Taking p5 before the purge removes its token from the cache, so the purge cannot expire
		// it.
		assertSame(taken, RunnableTokenCache.getRunnableToken("p5"));

		new RunnableTokenCache().run();

		assertTrue(oldRunnable.expired && oldResult.expired && oldMessage.expired);
		assertFalse(fresh.expired || taken.expired);
		assertNull(RunnableTokenCache.getRunnableToken("p1"));
		assertNull(RunnableTokenCache.getResultToken("p2"));
		assertNull(RunnableTokenCache.getMessageToken("p3"));
		assertSame(fresh, RunnableTokenCache.getRunnableToken("p4"));
	}

	@Test
	void purgeThreadLetsTheApplicationExit() throws Exception {
		Process app = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "example.Example")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// destroyForcibly runs in every case, so a hung child never outlives the test. The exited
		// check comes before exitValue, which is read only once the process has ended.
		boolean exited = app.waitFor(30, TimeUnit.SECONDS);
		app.destroyForcibly();
		assertTrue(exited, "the JVM did not exit after main returned");
		assertEquals(0, app.exitValue());
	}
}
