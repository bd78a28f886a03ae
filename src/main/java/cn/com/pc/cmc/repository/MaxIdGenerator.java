/*
 * Issues ids per table column as the larger of the column's stored maximum and the last id issued
 * here, plus one. Successive calls still rise before any rows are written.
 */
package cn.com.pc.cmc.repository;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * 取表中最大id加1作为新id；同一进程内发出过的id不再发出
 */
public class MaxIdGenerator implements IdGenerator {
	@Autowired
	@Qualifier("cmcSimpleJdbcTemplate")
	private SimpleJdbcTemplate simpleJdbcTemplate;
	private final Map<String, Long> lastIds = new HashMap<String, Long>();

	public synchronized long generate(String tableName, String column) {
		String key = tableName + "." + column;
		long max = simpleJdbcTemplate.queryForLong("select coalesce(max(" + column + "), 0) from " + tableName);
		Long last = lastIds.get(key);
		// Example: a stored max of 7 and a last issued id of 9 give 10; an empty table with no
		// last id gives 1.
		long id = Math.max(max, last == null ? 0L : last) + 1;
		lastIds.put(key, id);
		return id;
	}
}
