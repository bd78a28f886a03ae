/*
 * Holds one counter row: a target id and type, pv and ip values, and a record date. Its
 * getFieldInfo table lets the generic repository code both write rows and fill entities from
 * result sets.
 */
package cn.com.pc.cmc.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Counter implements Serializable{
	private long id;
	private long targetId;
	private String targetType;
	private long pv;
	private long ip;
	private Date recDate;
	
	public final long getId() {
		return id;
	}
	public final void setId(long id) {
		this.id = id;
	}
	public final long getTargetId() {
		return targetId;
	}
	public final void setTargetId(long targetId) {
		this.targetId = targetId;
	}
	public final long getPv() {
		return pv;
	}
	public final void setPv(long pv) {
		this.pv = pv;
	}
	public final long getIp() {
		return ip;
	}
	public final void setIp(long ip) {
		this.ip = ip;
	}
	public final Date getRecDate() {
		return recDate;
	}
	public final void setRecDate(Date recDate) {
		this.recDate = recDate;
	}
	public final String getTargetType() {
		return targetType;
	}
	public final void setTargetType(String targetType) {
		this.targetType = targetType;
	}
	/**
	 * Maps each column name to {current value, setter name, setter parameter type}. save binds
	 * index 0, and the row mapper uses indexes 1 and 2 to find the setter. Primitive fields are
	 * boxed here, so id reaches save as a Long, which save casts.
	 */
	public Map<String, Object[]> getFieldInfo(){
		Map<String ,Object[]> map = new HashMap<String ,Object[]>();
		map.put("id", new Object[]{id,"setId",long.class});
		map.put("target_id", new Object[]{targetId,"setTargetId",long.class});
		map.put("pv", new Object[]{pv,"setPv",long.class});				
		map.put("ip", new Object[]{ip,"setIp",long.class});				
		map.put("rec_date", new Object[]{recDate,"setRecDate",Date.class});				
		map.put("target_type", new Object[]{targetType,"setTargetType",String.class});				
		return map;
	}
}
