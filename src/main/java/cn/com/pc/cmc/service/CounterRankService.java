/*
 * Reads and writes counter rankings through the injected CounterRankRepository, which also serves
 * as the AbstractService repository. pager() returns the top entries of one ranking type for the
 * previous week or month. getList() filters rankings by optional target, type and date range.
 * Queries select ids with SqlBuilder and pass their values separately to the repository.
 */
package cn.com.pc.cmc.service;

import cn.com.pc.cmc.entity.CounterRank;
import cn.com.pc.cmc.entity.type.TypeEnum;
import cn.com.pc.cmc.repository.AbstractRepository;
import cn.com.pc.cmc.repository.CounterRankRepository;
import cn.com.pc.cmc.util.EnvUtils;
import cn.com.pc.cmc.util.Pager;
import cn.com.pc.cmc.util.SqlBuilder;
import cn.com.pc.cmc.util.T;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("cmcCounterRankService")
public class CounterRankService extends AbstractService {
    @Autowired
    @Qualifier("cmcCounterRankRepository")
    private CounterRankRepository counterRankRepository;

    @Override
    public AbstractRepository<CounterRank> getRepository(){
        return counterRankRepository;
    }

    @Override
    public String getTableName() {
        return counterRankRepository.getTableName();
    }
    public static CounterRankService instance(){
        return (CounterRankService)EnvUtils.getEnv().getBeanByName("cmcCounterRankService");
    }
    /**
     * A null ranking stores nothing and returns 0. Otherwise the entity's field-info map is saved
     * and the repository's result is returned.
     */
    public long save(CounterRank counterRank) {
        if(counterRank == null) return 0L;
        return counterRankRepository.save(counterRank.getFieldInfo());
    }
    /**
     * Always returns page 1, ranked by pv_total descending. A WEEKLY type covers the week
     * containing the day seven days ago, and any other type covers the previous month. For
     * example, when run in March, it covers from February's first day 00:00:00 to its last day
     * 23:59:59, with bounds taken from T.getMonthStart and T.getMonthEnd.
     */
    public Pager<CounterRank> pager(String targetType, int type, int pageSize) {
        SqlBuilder buf = new SqlBuilder();
        buf.appendSql("select id from ").appendSql(getTableName());
        buf.appendSql(" where type = ").appendValue(type);
        buf.appendSql(" and target_type = ").appendValue(targetType);
        if ( type == TypeEnum.WEEKLY.getType() ){
            Date lastWeek = T.addDay(T.getToday(), -7);
            Date weekStart = T.getWeekStart(lastWeek);
            Date weekEnd = T.getWeekEnd(lastWeek);
            buf.appendSql(" and create_at >= ").appendValue(T.format(weekStart) + " 00:00:00");
            buf.appendSql(" and create_at <= ").appendValue(T.format(weekEnd) + " 23:59:59");
        }else{
            Date lastMonth = T.addMonth(T.getToday(), -1);
            Date monthStart = T.getMonthStart(lastMonth);
            Date monthEnd = T.getMonthEnd(lastMonth);
            buf.appendSql(" and create_at >= ").appendValue(T.format(monthStart) + " 00:00:00");
            buf.appendSql(" and create_at <= ").appendValue(T.format(monthEnd) + " 23:59:59");
        }
        buf.appendSql(" order by pv_total desc ");
        return counterRankRepository.page(buf.getSql(), 1 ,pageSize, buf.getValues());
    }
    /**
     * tid and type apply only when positive, and targetType only when non-blank, matched as a
     * substring. type is an int, so appending it as SQL text adds digits only. dateBegin is always
     * added. dateEnd is extended to 23:59:59 to include that whole day. orderBy and sortType are
     * appended as given, so they must be a column name and a direction.
     */
    public List<CounterRank> getList(int type,long tid, String targetType,String orderBy,String sortType,String dateBegin,String dateEnd){
        SqlBuilder buf = new SqlBuilder();
        buf.appendSql("select id from ").appendSql(getTableName());
        buf.appendSql(" where 1 = 1 ");
        if (tid > 0L){
            buf.appendSql(" and target_id = ").appendValue(tid);
        }
        if (targetType != null && !"".equals(targetType.trim())){
            buf.appendSql(" and target_type like ").appendValue("%" + targetType + "%");
        }
        if (type  > 0){
            buf.appendSql(" and type = ").appendSql(type + "");
        }
        buf.appendSql(" and create_at >= ").appendValue(dateBegin);
        if(dateEnd!=null && !"".equals(dateEnd)){
            buf.appendSql(" and create_at <= ").appendValue(dateEnd+" 23:59:59");
        }
        buf.appendSql(" order by ").appendSql(orderBy).appendSql(" ").appendSql(sortType);
        return  counterRankRepository.list(buf.getSql(),buf.getValues());
    }
}
