/*
 * Keeps objects in memory by string key, shared by all threads of the process.
 */
package cn.com.pc.cmc.cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 进程内缓存
 */
public class CacheClient {
	private final ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<String, Object>();

	public Object get(String key) {
		return map.get(key);
	}

	/** 值为null时不缓存 */
	public void set(String key, Object value) {
		// ConcurrentHashMap rejects null values; skipping a null leaves any earlier value under
		// the key in place.
		if (value != null) {
			map.put(key, value);
		}
	}

	public void delete(String key) {
		map.remove(key);
	}
}
