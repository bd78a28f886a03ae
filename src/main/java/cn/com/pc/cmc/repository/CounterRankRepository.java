/*
 * Binds the generic repository to the cc_counter_rank table and CounterRank. It supplies a
 * reflective row mapper driven by the entity's getFieldInfo table.
 */
package cn.com.pc.cmc.repository;

import cn.com.pc.cmc.entity.CounterRank;
import cn.com.pc.cmc.util.EnvUtils;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.stereotype.Repository;

@Repository("cmcCounterRankRepository")
public class CounterRankRepository extends AbstractRepository<CounterRank> {

	public static CounterRankRepository instance(){
		return (CounterRankRepository)EnvUtils.getEnv().getBeanByName("cmcCounterRankRepository");
	}

	/**
	 * tableName and rowMapper must be set here because save, getNewId and findFromDB read them.
	 */
	protected CounterRankRepository() {
		super(CounterRank.class);
		this.tableName = "cc_counter_rank";
		this.rowMapper = entityRowMapper;
	}

	/**
	 * For each column key, finds the setter by name and parameter type, then reads the column with
	 * the ResultSet getter for that type. For example, type maps to setType(int) through
	 * getInt("type"), and create_at maps to setCreateAt(Date) through getTimestamp. A failure on
	 * one field is printed and skipped, leaving that field at its default, so a missing column
	 * does not fail the whole row.
	 */
	static ParameterizedRowMapper<CounterRank> entityRowMapper = new ParameterizedRowMapper<CounterRank>() {
		public CounterRank mapRow(ResultSet rs, int index) throws SQLException {
			CounterRank entity = new CounterRank();
			Map<String,Object[]> map = entity.getFieldInfo();
			for(String key : map.keySet()){
				Object[] o = map.get(key);
				Method m;
				try {
					m = CounterRank.class.getMethod((String)o[1],(Class)o[2]);
					if(m!=null){
						if(o[2] == int.class){
							m.invoke(entity, rs.getInt(key));
							continue;
						}
						if(o[2] == long.class){
							m.invoke(entity, rs.getLong(key));
							continue;
						}
						if(o[2] == String.class){
							m.invoke(entity, rs.getString(key));
							continue;
						}
						if(o[2] == Date.class){
							m.invoke(entity, rs.getTimestamp(key));
							continue;
						}
						if(o[2] == boolean.class){
							m.invoke(entity, rs.getBoolean(key));
							continue;
						}
						if(o[2] == float.class){
							m.invoke(entity, rs.getFloat(key));
							continue;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return entity;
		}
	};
}
