/*
 * Serializable bean for a named string setting with a description and creation and update times,
 * plus a map that describes each field.
 */
package cn.com.pc.cmc.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Setting implements Serializable{
	private long id;
	private String name;
	private String value;
	private String description;
	private Date createAt;
	private Date updateAt;
	
	public final long getId() {
		return id;
	}
	public final void setId(long id) {
		this.id = id;
	}
	public final String getName() {
		return name;
	}
	public final void setName(String name) {
		this.name = name;
	}
	public final String getValue() {
		return value;
	}
	public final void setValue(String value) {
		this.value = value;
	}
	public final String getDescription() {
		return description;
	}
	public final void setDescription(String description) {
		this.description = description;
	}
	public final Date getCreateAt() {
		return createAt;
	}
	public final void setCreateAt(Date createAt) {
		this.createAt = createAt;
	}
	public final Date getUpdateAt() {
		return updateAt;
	}
	public final void setUpdateAt(Date updateAt) {
		this.updateAt = updateAt;
	}
	/**
	 * Builds a new map on each call, keyed by column name. Each entry holds the field's current
	 * value, its setter's name and the setter's parameter type. The id value is boxed to Long
	 * while its type entry stays the primitive long. The two date keys use underscore form, unlike
	 * the field names.
	 */
	public Map<String, Object[]> getFieldInfo(){
		Map<String ,Object[]> map = new HashMap<String ,Object[]>();
		map.put("id", new Object[]{id,"setId",long.class});
		map.put("name", new Object[]{name,"setName",String.class});
		map.put("value", new Object[]{value,"setValue",String.class});
		map.put("description", new Object[]{description,"setDescription",String.class});
		map.put("create_at", new Object[]{createAt,"setCreateAt",Date.class});
		map.put("update_at", new Object[]{updateAt,"setUpdateAt",Date.class});
		return map;
	}
}
