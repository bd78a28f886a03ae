package cn.com.pc.cmc.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 拼接SQL，值以?占位并按顺序保存
 */
public class SqlBuilder {
	private StringBuilder sql = new StringBuilder();
	private List<Object> values = new ArrayList<Object>();

	public SqlBuilder appendSql(String s) {
		sql.append(s);
		return this;
	}

	public SqlBuilder appendValue(Object value) {
		// Each call adds exactly one ? and one value, which keeps the placeholders and getValues
		// in the same order.
		sql.append("?");
		values.add(value);
		return this;
	}

	public String getSql() {
		return sql.toString();
	}

	public Object[] getValues() {
		return values.toArray();
	}

	/** 排序只接受"字段 [asc|desc]"，多个以逗号分隔，其余抛出异常，防止拼接SQL */
	public static String checkOrderBy(String orderBy) {
		// Only word characters with an optional asc or desc in any case, separated by commas,
		// pass. "name desc, id" passes, while null or "id;drop" throws.
		if (orderBy == null || !orderBy.matches("(?i)\\s*\\w+(\\s+(asc|desc))?\\s*(,\\s*\\w+(\\s+(asc|desc))?\\s*)*")) {
			throw new IllegalArgumentException("orderBy: " + orderBy);
		}
		return orderBy;
	}

	public String getCountSql(String sql) {
		// MariaDB requires an alias on the derived table.
		return "select count(*) from (" + sql + ") cmc_count";
	}

	/** MariaDB分页，pageNo从1开始 */
	public String buildPageSql(String sql, int pageNo, int pageSize) {
		// pageNo 1 gives offset 0, and pageNo 3 with pageSize 20 gives "limit 40,20".
		return sql + " limit " + (pageNo - 1) * pageSize + "," + pageSize;
	}
}
