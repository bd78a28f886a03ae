package cn.com.pc.cmc.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 按放入顺序输出的JSON对象：数字和布尔值原样输出，其他值作为字符串
 */
public class JsonTemp {
	private Map<String, Object> map = new LinkedHashMap<String, Object>();

	public void put(String key, Object value) {
		map.put(key, value);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object> e : map.entrySet()) {
			// sb holds only "{" until the first entry is written, so commas go only between
			// entries. An empty map gives {}.
			if (sb.length() > 1) sb.append(",");
			sb.append(quote(e.getKey())).append(":");
			Object v = e.getValue();
			// null is written as the JSON literal null. Numbers and booleans are written through
			// their toString, without quotes.
			if (v == null || v instanceof Number || v instanceof Boolean) {
				sb.append(v);
			} else {
				sb.append(quote(v.toString()));
			}
		}
		return sb.append("}").toString();
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			// Quote and backslash are escaped so a value cannot end the string early.
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				// Control characters are written as backslash, u and four hex digits, so a newline
				// (0x0a) ends in 000a.
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append("\"").toString();
	}
}
