/*
 * Constants pairing an int code with a label: a default value and the weekly and monthly ranking
 * types.
 */
package cn.com.pc.cmc.entity.type;

/**
 * 目标类型的默认值，以及排行榜的类型
 */
public enum TypeEnum {
	DEFAULT(0, "default"),
	WEEKLY(1, "周排行榜"),
	MONTHLY(2, "月排行榜");

	private final int type;
	private final String desc;

	private TypeEnum(int type, String desc) {
		this.type = type;
		this.desc = desc;
	}

	public int getType() {
		return type;
	}

	public String getDesc() {
		return desc;
	}
}
