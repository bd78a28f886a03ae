/*
 * Holds summed pv and ip totals for one target id and type, and exposes the same column-to-setter
 * table as the other entities.
 */
package cn.com.pc.cmc.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CounterTotal implements Serializable {
	private long targetId;
	private String targetType;
	private long pvTotal;
	private long ipTotal;
	
	public final long getTargetId() {
		return targetId;
	}
	public final void setTargetId(long targetId) {
		this.targetId = targetId;
	}
	public final long getPvTotal() {
		return pvTotal;
	}
	public final void setPvTotal(long pvTotal) {
		this.pvTotal = pvTotal;
	}
	public final long getIpTotal() {
		return ipTotal;
	}
	public final void setIpTotal(long ipTotal) {
		this.ipTotal = ipTotal;
	}
	public final String getTargetType() {
		return targetType;
	}
	public final void setTargetType(String targetType) {
		this.targetType = targetType;
	}
	/**
	 * This table has no id key, so AbstractRepository.save would always take the insert branch for
	 * it and return 0, inserting only these four columns.
	 */
	public Map<String, Object[]> getFieldInfo(){
		Map<String ,Object[]> map = new HashMap<String ,Object[]>();
		map.put("target_id", new Object[]{targetId,"setTargetId",long.class});
		map.put("pv_total", new Object[]{pvTotal,"setPvTotal",long.class});				
		map.put("ip_total", new Object[]{ipTotal,"setIpTotal",long.class});				
		map.put("target_type", new Object[]{targetType,"setTargetType",String.class});				
		return map;
	}
	
}
