/*
 * Maps rows of the cc_counter_total table to CounterTotal entities by reflection, using target_id
 * as the id column of the shared AbstractRepository base. The constructor gives the base class its
 * table name, row mapper and id column, and instance() looks the Spring bean up by name. For each
 * column, the row mapper reads the entity's getFieldInfo() map, where the key is the column name,
 * element 1 is a setter name and element 2 its parameter type.
 */
package cn.com.pc.cmc.repository;

import cn.com.pc.cmc.entity.CounterTotal;
import cn.com.pc.cmc.util.EnvUtils;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.stereotype.Repository;

@Repository("cmcCounterTotalRepository")
public class CounterTotalRepository extends AbstractRepository<CounterTotal>{
    protected CounterTotalRepository(){
        super(CounterTotal.class);
        this.tableName = "cc_counter_total";
        // The static mapper is initialised when the class loads, before any constructor runs, so
        // the value handed to the base class is never null.
        this.rowMapper = entityRowMapper;
        this.idColumn = "target_id";
    }
    public static CounterTotalRepository instance(){
        return (CounterTotalRepository)EnvUtils.getEnv().getBeanByName("cmcCounterTotalRepository");
    }
    static ParameterizedRowMapper<CounterTotal> entityRowMapper = new ParameterizedRowMapper<CounterTotal>() {
        @Override
        public CounterTotal mapRow(ResultSet rs, int index) throws SQLException {
            CounterTotal entity = new CounterTotal();
            Map<String, Object[]> map = entity.getFieldInfo();
            Set<String> ks = map.keySet();
            for(String key : ks){
                Object[] o = map.get(key);
                try {
                    // Class.getMethod throws NoSuchMethodException rather than returning null, so
                    // an entry whose setter is missing ends up in the catch below.
                    Method m = CounterTotal.class.getMethod(  (String) o[1], (Class)o[2] );
                    if(m != null){
                        // The type decides which ResultSet getter reads the column; a parameter
                        // type outside these six leaves the field unset.
                        if(o[2] == int.class){
                            m.invoke(entity, rs.getInt(key));
                        }else if(o[2] == long.class){
                            m.invoke(entity, rs.getLong(key));
                        } else if(o[2] == String.class){
                            m.invoke(entity, rs.getString(key));
                        } else if(o[2] == Date.class){
                            // getTimestamp returns a java.sql.Timestamp, a subclass of
                            // java.util.Date, so the setter accepts it and the time of day is
                            // kept.
                            m.invoke(entity, rs.getTimestamp(key));
                        } else if(o[2] == boolean.class){
                            m.invoke(entity, rs.getBoolean(key));
                        } else if(o[2] == float.class){
                            m.invoke(entity, rs.getFloat(key));
                        }
                    }
                } catch (Exception e) {
                    // A failing column is printed and skipped, leaving that field at its default,
                    // and the other columns are still mapped.
                    e.printStackTrace();
                }
            }
            return entity;
        }
    };
}
