/*
 * Maps rows of cc_setting to Setting entities by reflection, the same way as the other entity
 * repositories, and adds a lookup by setting name. The constructor gives AbstractRepository the
 * table name and row mapper. Unlike the counter-total repository, it assigns no idColumn. For each
 * column, the mapper takes the setter name and parameter type from the entity's getFieldInfo()
 * entries and calls that setter with the value read through the matching ResultSet getter.
 */
package cn.com.pc.cmc.repository;

import cn.com.pc.cmc.entity.Setting;
import cn.com.pc.cmc.util.EnvUtils;
import cn.com.pc.cmc.util.SqlBuilder;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.stereotype.Repository;

@Repository("cmcSettingRepository")
public class SettingRepository extends AbstractRepository<Setting>{
    protected SettingRepository(){
        super(Setting.class);
        this.tableName = "cc_setting";
        this.rowMapper = entityRowMapper;
    }
    public static SettingRepository instance(){
        return (SettingRepository)EnvUtils.getEnv().getBeanByName("cmcSettingRepository");
    }
    static ParameterizedRowMapper<Setting> entityRowMapper = new ParameterizedRowMapper<Setting>() {
        @Override
        public Setting mapRow(ResultSet rs, int index) throws SQLException {
            Setting entity = new Setting();
            Map<String, Object[]> map = entity.getFieldInfo();
            Set<String> ks = map.keySet();
            for(String key : ks){
                Object[] o = map.get(key);
                try {
                    // A missing setter makes getMethod throw, and the catch below skips that
                    // column.
                    Method m = Setting.class.getMethod((String) o[1], (Class)o[2]);
                    if(m != null){
                        if(o[2] == int.class){
                            m.invoke(entity, rs.getInt(key));
                        }else if(o[2] == long.class){
                            m.invoke(entity, rs.getLong(key));
                        } else if(o[2] == String.class){
                            m.invoke(entity, rs.getString(key));
                        } else if(o[2] == Date.class){
                            // Date fields receive a Timestamp, so the time part of the column
                            // survives.
                            m.invoke(entity, rs.getTimestamp(key));
                        } else if(o[2] == boolean.class){
                            m.invoke(entity, rs.getBoolean(key));
                        } else if(o[2] == float.class){
                            m.invoke(entity, rs.getFloat(key));
                        }
                    }
                } catch (Exception e) {
                    // Errors are printed per column and mapping continues, so a bad column yields
                    // a partly filled entity rather than a failed row.
                    e.printStackTrace();
                }
            }
            return entity;
        }
    };


    /**
     * Selects only the id column and hands the SQL and its bound values to the base list(). The
     * name goes through appendValue, so it reaches the database in getValues() and not in the SQL
     * text. Returns the first match, or null when the list is null or empty. There is no order by,
     * so with duplicate names the row returned is not fixed.
     */
    public Setting findByName(String name){
        SqlBuilder buf = new SqlBuilder();
        buf.appendSql("select id from ").appendSql(this.getTableName())
                .appendSql(" where name =").appendValue(name);
        List<Setting> list = this.list(buf.getSql(), buf.getValues());
        Setting setting = null;
        if (list != null && !list.isEmpty()){
            setting = list.get(0);
        }
        return setting;
    }
}
