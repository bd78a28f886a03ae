/*
 * Reads and writes daily page-view counters through the injected CounterRepository, which also
 * serves as the AbstractService repository. It looks up single days, lists counters by filter, and
 * sums pv and ip per target over a date range. Entity queries select ids and go through the
 * repository's list(). Scalar and aggregate queries run directly on its SimpleJdbcTemplate.
 */
package cn.com.pc.cmc.service;

import cn.com.pc.cmc.entity.Counter;
import cn.com.pc.cmc.repository.AbstractRepository;
import cn.com.pc.cmc.repository.CounterRepository;
import cn.com.pc.cmc.util.EnvUtils;
import cn.com.pc.cmc.util.SqlBuilder;
import cn.com.pc.cmc.util.T;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Service;

@Service("cmcCounterService")
public class CounterService extends AbstractService {
    @Autowired
    @Qualifier("cmcCounterRepository")
    private CounterRepository counterRepository;

    @Override
    public AbstractRepository<Counter> getRepository(){
        return counterRepository;
    }

    @Override
    public String getTableName() {
        return counterRepository.getTableName();
    }
    public static CounterService instance(){
        return (CounterService)EnvUtils.getEnv().getBeanByName("cmcCounterService");
    }
    /**
     * Null input stores nothing and returns 0. Otherwise the field-info map is saved and the
     * repository's return value is passed back.
     */
    public long save(Counter counter) {
        if (counter == null) return 0L;
        return counterRepository.save(counter.getFieldInfo());
    }

    /**
     * Matches rec_date exactly against the given Date and returns the first row, or null when none
     * matches.
     */
    public Counter getCounter(long targetId, Date theDay) {
        SqlBuilder buf = new SqlBuilder();
        buf.appendSql("select id from ").appendSql(getTableName()).appendSql(" where target_id = ").appendValue(targetId);
        buf.appendSql(" and rec_date = ").appendValue(theDay);
        List<Counter> list = counterRepository.list(buf.getSql(), buf.getValues());
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }
    /**
     * Returns -1 for a targetId below 1 and also when no row exists, so -1 means no count rather
     * than zero views. A blank targetType is replaced by "default". The day is covered from
     * 00:00:00 to 23:59:59, e.g. "<day> 00:00:00" to "<day> 23:59:59" built from T.format(theDay).
     */
    public long getDayPv(long targetId, String targetType, Date theDay) {
        if (targetId < 1) return -1L;
        if (T.isBlank(targetType)) targetType = "default";
        SqlBuilder sb = new SqlBuilder();
        sb.appendSql("select pv from ").appendSql(getTableName()).appendSql(" where target_id = ").appendValue(targetId);
        sb.appendSql(" and target_type = ").appendValue(targetType);
        String start = T.format(theDay) + " 00:00:00";
        String end =  T.format(theDay) + " 23:59:59";
        sb.appendSql(" and rec_date >= ").appendValue(start);
        sb.appendSql(" and rec_date <= ").appendValue(end);
        long total = 0L;
        try {
            total = counterRepository.getSimpleJdbcTemplate().queryForLong(sb.getSql(), sb.getValues());
        }catch(EmptyResultDataAccessException ignore){
            return -1;
        }
        return total;
    }

    /**
     * Lists every counter row, newest rec_date first.
     */
    public List<Counter> getList(){
        SqlBuilder buf = new SqlBuilder();
        buf.appendSql("select id from ").appendSql(getTableName()).appendSql(" order by rec_date desc");
        return counterRepository.list(buf.getSql(), buf.getValues());
    }
    /**
     * Filters by target_id when it is positive and by exact target_type when it is non-blank.
     * dateBegin is always added, and dateEnd is stretched to 23:59:59. orderBy and sortType are
     * joined and passed through checkOrderBy before being appended.
     */
    public List<Counter> getList(long tid, String type, String orderBy,String sortType,String dateBegin,String dateEnd){
        SqlBuilder buf = new SqlBuilder();
        buf.appendSql("select id from ").appendSql(getTableName());
        buf.appendSql(" where 1 = 1 ");
        if (tid > 0L){
            buf.appendSql(" and target_id = ").appendValue(tid);
        }
        if (!T.isBlank(type)){
            buf.appendSql(" and target_type = ").appendValue(type);
        }
        buf.appendSql(" and rec_date >= ").appendValue(dateBegin);
        if(dateEnd!=null && !"".equals(dateEnd)){
            buf.appendSql(" and rec_date <= ").appendValue(dateEnd+" 23:59:59");
        }
        buf.appendSql(" order by ").appendSql(SqlBuilder.checkOrderBy(orderBy + " " + sortType));
        return  counterRepository.list(buf.getSql(),buf.getValues());
    }

    /**
     * Sums pv and ip per target_id and target_type over rec_date values between dateFrom and
     * dateTo, both bounds included. Each map in the result has the keys target_id, target_type, pv
     * and ip.
     */
    public List<Map<String, Object>> getList(String dateFrom, String dateTo) {
        SqlBuilder buf = new SqlBuilder();
        buf.appendSql("select target_id, target_type, sum(pv) as pv, sum(ip) as ip from ").appendSql(getTableName());
        buf.appendSql(" where rec_date between ").appendValue(dateFrom).appendSql(" and ").appendValue(dateTo);
        buf.appendSql(" group by target_id, target_type");
        return counterRepository.getSimpleJdbcTemplate().queryForList(buf.getSql(), buf.getValues());
    }
}
