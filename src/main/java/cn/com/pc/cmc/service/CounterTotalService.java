/*
 * Keeps running page-view and IP totals per target, keyed by target id and target type. Lookups
 * build bound SQL with SqlBuilder. update and create build their own statements from the entity's
 * field map and run them through the repository's SimpleJdbcTemplate. After writing, both remove
 * the target's cache entry and clear the repository's query cache, so later reads go back to the
 * table.
 */
package cn.com.pc.cmc.service;

import cn.com.pc.cmc.cache.CacheClient;
import cn.com.pc.cmc.entity.CounterTotal;
import cn.com.pc.cmc.repository.AbstractRepository;
import cn.com.pc.cmc.repository.CounterTotalRepository;
import cn.com.pc.cmc.util.EnvUtils;
import cn.com.pc.cmc.util.Pager;
import cn.com.pc.cmc.util.SqlBuilder;
import cn.com.pc.cmc.util.T;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Service;

@Service("cmcCounterTotalService")
public class CounterTotalService extends AbstractService{
	@Autowired
	@Qualifier("cmcCounterTotalRepository")
	private CounterTotalRepository counterTotalRepository;
	/**
	 * Shared cache client; update and create remove the key CounterTotal-<targetId> from it.
	 */
	@Autowired
	@Qualifier("cmcCacheClient")
	CacheClient         cache;
	@Override
	public AbstractRepository<CounterTotal> getRepository() {
		return counterTotalRepository;
	}
	@Override
	public String getTableName() {
		return counterTotalRepository.getTableName();
	}
	
	public static CounterTotalService instance() {
		return (CounterTotalService) EnvUtils.getEnv().getBeanByName("cmcCounterTotalService");
	}
	
	/**
	 * A null entity is not saved and yields 0; otherwise the repository's result for the field map
	 * is returned.
	 */
	public long save(CounterTotal counterTotal) {
		if(counterTotal == null){
			return 0;
		}
		return counterTotalRepository.save(counterTotal.getFieldInfo());
	}
	
	public Pager<CounterTotal> page(int pageNo, int pageSize, long targetId, String targetType, String orderBy, String sortType){
		SqlBuilder buf = new SqlBuilder();
		buf.appendSql("select target_id from ").appendSql(getTableName());
		buf.appendSql(" where 1=1 ");
		// targetId is a long, so concatenating it can only add digits; zero or a negative value
		// skips this filter.
		if(targetId>0) buf.appendSql(" and target_id = ").appendSql(targetId + " ");
		//值以?占位，防止拼接SQL出错
		if(targetType != null && !targetType.trim().equals("")) buf.appendSql(" and target_type like ").appendValue("%" + targetType + "%");
		// Column and direction are joined, e.g. "pv_total desc", and passed through
		// SqlBuilder.checkOrderBy before being appended unbound.
		buf.appendSql(" order by ").appendSql(SqlBuilder.checkOrderBy(orderBy+" "+sortType));
		return counterTotalRepository.page(buf.getSql(), pageNo, pageSize, buf.getValues());
	}

	/**
	 * Returns the first row matching both id and type, or null when none match.
	 */
	public CounterTotal getByTarget(long targetId, String targetType) {
		SqlBuilder sb = new SqlBuilder();
		sb.appendSql("select target_id from ").appendSql(getTableName()).appendSql(" where target_id = ").appendValue(targetId);
		sb.appendSql(" and target_type = ").appendValue(targetType);
		List<CounterTotal> list = counterTotalRepository.list(sb.getSql(), sb.getValues());
		if(null != list && list.size() >0) return list.get(0);
		return null;
	}
	/**
	 * Returns -1 for an id below 1 and also when no row matches; a blank type is looked up as
	 * "default".
	 */
	public long getPvByTarget(long targetId, String targetType) {
		if(targetId < 1) return -1L;
		if(T.isBlank(targetType)) {
			targetType = "default";
		}
		SqlBuilder sb = new SqlBuilder();
		sb.appendSql("select pv_total from ").appendSql(getTableName()).appendSql(" where target_id = ").appendValue(targetId);
		sb.appendSql(" and target_type = ").appendValue(targetType);
		long total = 0;
		// queryForLong throws EmptyResultDataAccessException when no row matches, which the catch
		// turns into -1.
		try{
			total = counterTotalRepository.getSimpleJdbcTemplate().queryForLong(sb.getSql(), sb.getValues());
		}catch(EmptyResultDataAccessException e) {
			return -1;
		}
		return total;
	}
	
	/**
	 * Same lookup as getPvByTarget, but on ip_total, and an invalid id or a missing row gives 0
	 * instead of -1.
	 */
	public long getIpByTarget(long targetId, String targetType) {
		if(targetId < 1) return 0;
		if(T.isBlank(targetType)) {
			targetType = "default";
		}
		SqlBuilder sb = new SqlBuilder();
		sb.appendSql("select ip_total from ").appendSql(getTableName()).appendSql(" where target_id = ").appendValue(targetId);
		sb.appendSql(" and target_type = ").appendValue(targetType);
		try{
			return counterTotalRepository.getSimpleJdbcTemplate().queryForLong(sb.getSql(), sb.getValues());
		}catch(EmptyResultDataAccessException e) {
			return 0;
		}
	}
	
	/**
	 * Rewrites every field except target_id; a null entity or null field map does nothing. With
	 * fields pv_total and target_type the clause becomes "pv_total=?,target_type=?, where
	 * target_id = ?", and replaceFirst drops that last comma.
	 */
	public void update(CounterTotal total) {
		if(null==total) return;
		Map<String, Object[]> map = total.getFieldInfo();
		if(null == map) return;
		StringBuilder fieldNames = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		for(String key : map.keySet()) {
			if(key.equals("target_id")) {//主键不做更新
				continue;
			}
			fieldNames.append(key + "=?,");
			Object[] o = map.get(key);
			// Only the first element of each field entry is bound, in the same key order as the
			// column list.
			params.add(o[0]);
		}
		fieldNames.append(" where target_id = ?");
		// The field map must hold target_id, because its value is bound last to match the trailing
		// placeholder.
		Object[] o = map.get("target_id");
		params.add(o[0]);
		StringBuilder sql = new StringBuilder();
		sql.append("update ").append(getTableName()).append(" set ").append(fieldNames.toString().replaceFirst("=\\?, where", "=? where"));
		// The cached entry is removed before the row is written; create removes it after.
		cache.delete(CounterTotal.class.getSimpleName() + "-" + total.getTargetId());
		counterTotalRepository.getSimpleJdbcTemplate().update(sql.toString(), params.toArray());
		counterTotalRepository.deleteQueryCache();
	}
	
	/**
	 * Inserts each field of the map as one column and returns the entity's own target id, or -1
	 * for a null entity.
	 */
	public long create(CounterTotal total) {
		if(null== total) return -1L;
		Map<String, Object[]> map = total.getFieldInfo();
		StringBuilder fieldNames = new StringBuilder();
		StringBuilder fieldValues = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		for(String key : map.keySet()) {
			// A comma goes before every column and placeholder but the first, e.g.
			// "target_id,pv_total" with "?,?".
			if(fieldNames.length() > 0) {
				fieldNames.append(",");
				fieldValues.append(",");
			}
			fieldNames.append(key);
			fieldValues.append("?");
			Object[] o = map.get(key);
			params.add(o[0]);
		}
		StringBuilder sql = new StringBuilder();
		sql.append("insert into ").append(getTableName()).append(" ( ").append(fieldNames).append(" ) ")
				.append(" values ").append(" ( ").append(fieldValues).append(" ) ");
		counterTotalRepository.getSimpleJdbcTemplate().update(sql.toString(), params.toArray());
		cache.delete(CounterTotal.class.getSimpleName() + "-" + total.getTargetId());
		counterTotalRepository.deleteQueryCache();
		return total.getTargetId();
	}
	
}
