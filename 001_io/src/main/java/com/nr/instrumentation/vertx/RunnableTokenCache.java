/*
 * Keeps New Relic tokens in four pairs of maps, one holding the token and one holding the time it
 * was added, both keyed by a hash string, so that later work can claim the token that was stored
 * when the work was handed off. The add methods write the time and the token. The get methods
 * remove both entries and return the token, so a stored token is returned once and any later get
 * returns null. A daemon thread calls run() on a fixed schedule. It expires tokens older than the
 * timeout in the runnable, result and message maps.
 */
package com.nr.instrumentation.vertx;

import com.newrelic.api.agent.NewRelic;
import com.newrelic.api.agent.Token;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class RunnableTokenCache implements Runnable {
	
	/**
	 * The one instance that is scheduled for purging. In this code it is read only by the static
	 * block below.
	 */
	private static RunnableTokenCache instance = null;
	
	static {
		instance = new RunnableTokenCache();
		// The first purge runs after 60 seconds and then every 30 seconds. The delay also means
		// run() fires long after the later static block has created the maps. The purge thread is a
		// daemon, so it does not keep the application's JVM alive once its own threads end.
		Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "RunnableTokenCache purge");
			thread.setDaemon(true);
			return thread;
		}).scheduleAtFixedRate(instance, 60, 30, TimeUnit.SECONDS);
	}
	
	/**
	 * Holds tokens for tasks passed to an executor, keyed by the task's hashCode string. The time
	 * of each add sits under the same key in runnabletimecache.
	 */
	private static ConcurrentHashMap<String, Token> runnablecache;
	
	private static ConcurrentHashMap<String, Long> runnabletimecache;
	
	private static ConcurrentHashMap<String, Token> resultcache;
	
	private static ConcurrentHashMap<String, Long> resulttimecache;

	private static ConcurrentHashMap<String, Token> messagecache;
	
	private static ConcurrentHashMap<String, Long> messagetimecache;

	private static ConcurrentHashMap<String, Token> voidHandlerCache;
	
	private static ConcurrentHashMap<String, Long> voidHandlertimecache;

	/**
	 * 4 * 60 * 1000 = 240000 ms. An entry is expired by the first purge that runs more than 240000
	 * ms after it was added. Because purges run every 30 s, an entry can stay up to about 30 s
	 * past that point.
	 */
	private static final long timeout = 4 * 60 * 1000;
	
	static {
		runnablecache = new ConcurrentHashMap<>();
		runnabletimecache = new ConcurrentHashMap<>();
		resultcache = new ConcurrentHashMap<>();
		resulttimecache = new ConcurrentHashMap<>();
		messagecache = new ConcurrentHashMap<>();
		messagetimecache = new ConcurrentHashMap<>();
		voidHandlerCache = new ConcurrentHashMap<>();
		voidHandlertimecache = new ConcurrentHashMap<>();
	}
	
	/**
	 * Only checks whether the key is present. It neither removes the entry nor changes its time.
	 */
	public static boolean runnableInCache(String hash) {
		return runnablecache.containsKey(hash);
	}
	
	public static void addResultHandler(String hash, Token token) {
		NewRelic.getAgent().getLogger().log(Level.FINEST, "adding result token {0} for hash {1}", token, hash);
		// Adding the same hash again overwrites both the time and the token, which restarts the
		// entry's age.
		resulttimecache.put(hash, System.currentTimeMillis());
		resultcache.put(hash, token);
	}
	
	public static void addRunnable(String hash, Token token) {
		NewRelic.getAgent().getLogger().log(Level.FINEST, "adding runnable token {0} for hash {1}", token, hash);
		runnabletimecache.put(hash, System.currentTimeMillis());
		runnablecache.put(hash, token);
	}

	public static void addMessageHandler(String hash, Token token) {
		NewRelic.getAgent().getLogger().log(Level.FINEST, "adding message token {0} for hash {1}", token, hash);
		messagetimecache.put(hash, System.currentTimeMillis());
		messagecache.put(hash, token);
	}	
	
	public static void addVoidHandler(String hash, Token token) {
		NewRelic.getAgent().getLogger().log(Level.FINEST, "adding void handler token {0} for hash {1}", token, hash);
		voidHandlertimecache.put(hash, System.currentTimeMillis());
		voidHandlerCache.put(hash, token);
	}	
	
	public static Token getVoidHandlerToken(String hash) {
		voidHandlertimecache.remove(hash);
		// Returns null if nothing was stored under this hash, or if a get or a purge already
		// removed it. Callers must handle null.
		Token token = voidHandlerCache.remove(hash);
		NewRelic.getAgent().getLogger().log(Level.FINEST, "removing void handler token {0} for hash {1}", token, hash);	
		return token;
	}
	

	/**
	 * The time entry is removed before the token. A purge that sees no time then skips this key.
	 */
	public static Token getRunnableToken(String hash) {
		runnabletimecache.remove(hash);
		Token token = runnablecache.remove(hash);
		NewRelic.getAgent().getLogger().log(Level.FINEST, "removing runnable token {0} for hash {1}", token, hash);	
		return token;
	}
	
	public static Token getMessageToken(String hash) {
		messagetimecache.remove(hash);
		Token token = messagecache.remove(hash);
		NewRelic.getAgent().getLogger().log(Level.FINEST, "removing message token {0} for hash {1}", token, hash);	
		return token;
	}
	
	public static Token getResultToken(String hash) {
		resulttimecache.remove(hash);
		Token token = resultcache.remove(hash);
		NewRelic.getAgent().getLogger().log(Level.FINEST, "removing result token {0} for hash {1}", token, hash);
		return token; 
	}

	@Override
	public void run() {
		NewRelic.getAgent().getLogger().log(Level.FINEST, "Running Token Cache Purge");
		// perform the cleanup of old hash codes etc
		synchronized (runnabletimecache) {
			Set<String> keys = runnabletimecache.keySet();
			// The time is read once, so every key in this map is compared against the same
			// instant.
			long current = System.currentTimeMillis();
			for (String key : keys) {
				Long timestamp = runnabletimecache.get(key);
				// a getter may have taken the entry since the key was listed
				if (timestamp != null && current - timestamp > timeout) {
					runnabletimecache.remove(key);
					Token token = runnablecache.remove(key);
					NewRelic.getAgent().getLogger().log(Level.FINEST, "Removed and expired token {0} associated with runnable hash {1}", token, key);	
					// The token can be null when a getter removed the entry after this loop read
					// its timestamp.
					if (token != null) {
						// expire() invalidates the token so it no longer holds its transaction
						// open.
						token.expire();
					}
				}
			}
		}
		synchronized (resulttimecache) {
			Set<String> keys = resulttimecache.keySet();
			long current = System.currentTimeMillis();
			for (String key : keys) {
				Long timestamp = resulttimecache.get(key);
				if (timestamp != null && current - timestamp > timeout) {
					resulttimecache.remove(key);
					Token token = resultcache.remove(key);
					NewRelic.getAgent().getLogger().log(Level.FINEST, "Removed and expired token {0} associated with result hash {1}", token, key);
					if (token != null) {
						token.expire();
					}
				}
			}
		}
		synchronized (messagetimecache) {
			Set<String> keys = messagetimecache.keySet();
			long current = System.currentTimeMillis();
			for (String key : keys) {
				Long timestamp = messagetimecache.get(key);
				if (timestamp != null && current - timestamp > timeout) {
					messagetimecache.remove(key);
					Token token = messagecache.remove(key);
					NewRelic.getAgent().getLogger().log(Level.FINEST, "Removed and expired token {0} associated with message hash {1}", token, key);
					if (token != null) {
						token.expire();
					}
				}
			}
		}
		

		
	}

}
