/*
 * Provides generic JDBC access for one entity type T, backed by a shared cache. Single entities
 * are cached under SimpleName-id, and lists and pages are cached under keys built from the SQL and
 * its arguments; those keys are also recorded in queryKeys. Id-only queries go through idRowMapper
 * and then buildListBatch, which resolves each id through find so cached entities are reused. save
 * writes a getFieldInfo map as an insert or an update, then evicts that entity's key and every
 * recorded query key. Subclasses set tableName and rowMapper in their constructors.
 */
package cn.com.pc.cmc.repository;

import cn.com.pc.cmc.cache.CacheClient;
import cn.com.pc.cmc.util.Pager;
import cn.com.pc.cmc.util.SqlBuilder;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

public abstract class AbstractRepository<T> {
	/**
	 * Only its simple name is used, as the prefix of every cache key this class writes.
	 */
	private Class<T> type;
	
	@Autowired
	@Qualifier("cmcCacheClient")
	CacheClient cache;
	
	@Autowired
	@Qualifier("cmcIdGenerator")
	IdGenerator idGenerator;
	
	@Autowired
	@Qualifier("cmcTransactionManager")
	public DataSourceTransactionManager txManager;
	
	@Autowired
	@Qualifier("cmcSimpleJdbcTemplate")
	protected SimpleJdbcTemplate simpleJdbcTemplate;

	public void setSimpleJdbcTemplate(SimpleJdbcTemplate simpleJdbcTemplate) {
		this.simpleJdbcTemplate = simpleJdbcTemplate;
	}

	public SimpleJdbcTemplate getSimpleJdbcTemplate() {
		return simpleJdbcTemplate;
	}
	
	SqlBuilder sqlBuilder = new SqlBuilder();
	
	public void setSqlBuilder(SqlBuilder sqlBuilder) {
		this.sqlBuilder = sqlBuilder;
	}

	protected SimpleJdbcCall getSimpleJdbcCall() {
		return new SimpleJdbcCall ((JdbcTemplate) simpleJdbcTemplate.getJdbcOperations());
	}

	public int count(String sql, Object... args) {
		return simpleJdbcTemplate.queryForInt(sql, args);
	}
	
	public int countAuto(String sql, Object... args) {
		return simpleJdbcTemplate.queryForInt(sqlBuilder.getCountSql(sql), args);
	}

	public int count(String sql,Map params){
		return simpleJdbcTemplate.queryForInt(sql, params);
	}

	public int countAuto(String sql,Map params){
		return simpleJdbcTemplate.queryForInt(sqlBuilder.getCountSql(sql), params);
	}

	/**
	 * A SUM over no matching rows yields SQL NULL, which is returned here as 0.
	 */
	public double sum(String sql, Object... args) {
		Double sum = simpleJdbcTemplate.queryForObject(sql, Double.class, args);
		return sum == null ? 0 : sum;
	}

	//constructor of type
	protected AbstractRepository(Class<T> type) {
		this.type = type;
	}
	
	protected String tableName;
	
	protected String idColumn;
	
	protected ParameterizedRowMapper<T> rowMapper;	
	
	/**
	 * Reads only the first column as a long, so any id query must select the id first.
	 */
	public static ParameterizedRowMapper<Long> idRowMapper = new ParameterizedRowMapper<Long>() {
		public Long mapRow(ResultSet rs, int index) throws SQLException {
			return rs.getLong(1);
		}
	};
	
	public static String clob2String(Clob clob) throws SQLException{
		if(clob==null) return null;
		// result stays null if reading throws, so null is returned both for a null clob and for a
		// failed read; a zero-length clob gives an empty string.
		String result = null;
		Reader inReader = clob.getCharacterStream();//Clob中的字符输入流
		   
		char[] c = new char[(int) clob.length()];//因为clob的字符流的长度就是Clob的长度，所以用来构造character数组
		try {
			int n = 0, r = 0;
			while (n < c.length && (r = inReader.read(c, n, c.length - n)) != -1) n += r;//一次可能读不满，读到满或流结束为止
			result = new String(c, 0, n);//接下来用String的构造函数将读到的字符转换成String
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try { inReader.close(); } catch (IOException ignore) { }//关闭流
		}
		return result;
	}
	
	
	/**
	 * Appends an underscore and the index, so ("cc_counter", 3) gives cc_counter_3; a null or zero
	 * index leaves the name unchanged.
	 */
	public String getTableName(String tableName,Integer index){
		if(index !=null && index!=0){
			return tableName + '_'  + index ;
		}
		return tableName;
	}
	
	//buildPageSql
	public List<T> page(String sql,ParameterizedRowMapper<T> rm,int pageNo, int pageSize, Map params) {
		// The key includes the params map's toString, so calls with the same SQL and equal params
		// share one entry; the database is queried only on a cache miss.
		String key = type.getSimpleName()+"-pager-"+sql+"-"+params+"-"+pageNo + "-" + pageSize;
		List<T> list = (List<T>)cache.get(key);
		if (list == null) {
			list = simpleJdbcTemplate.query(sqlBuilder.buildPageSql(sql,pageNo,pageSize),rm, params);
			setQueryCache(key, list);
		}
		return list;
	}
	
	//buildPageSql
	public List<T> page(String sql,ParameterizedRowMapper<T> rm,int pageNo, int pageSize) {
		String key = type.getSimpleName()+"-pager-"+sql+"-"+pageNo + "-" + pageSize;
		List<T> list = (List<T>)cache.get(key);
		if (list == null) {
			list = simpleJdbcTemplate.query(sqlBuilder.buildPageSql(sql,pageNo,pageSize), rm, new Object[0]);
			setQueryCache(key, list);			
		}
		return list;
	}

	
	//buildPageSql
	public List<T> page(String sql,ParameterizedRowMapper<T> rm,int pageNo, int pageSize, Object... objects) {
		// Arrays.asList puts the argument values into the key, since an array's own toString
		// differs from call to call.
		String key = type.getSimpleName()+"-pager-"+sql+"-"+Arrays.asList(objects)+"-"+pageNo + "-" + pageSize;
		List<T> list = (List<T>)cache.get(key);
		if (list == null) {
			list = simpleJdbcTemplate.query(sqlBuilder.buildPageSql(sql,pageNo,pageSize), rm, objects);
			setQueryCache(key, list);			
		}
		return list;
	}
	
	
	public List<T> list(String sql,ParameterizedRowMapper<T> rm,Map params) {
		String key = type.getSimpleName()+"-list-"+sql+"-"+params;
		List<T> list = (List<T>)cache.get(key);
		if (list == null) {
			list = simpleJdbcTemplate.query(sql, rm, params);
			setQueryCache(key, list);
		}
		return list;
	}
	
	
	
	public List<T> list(String sql,ParameterizedRowMapper<T> rm, Object... objects) {
		String key = type.getSimpleName()+"-list-"+sql+"-"+Arrays.asList(objects);
		List<T> list = (List<T>)cache.get(key);
		if (list == null) {
			list = simpleJdbcTemplate.query(sql, rm, objects);//查询出错时抛出，不把null当作结果缓存和返回
			setQueryCache(key, list);
		}
		return list;
	}
	
	
	public List<T> list(String sql,ParameterizedRowMapper<T> rm) {
		String key = type.getSimpleName()+"-list-"+sql;
		List<T> list = (List<T>)cache.get(key);
		if (list == null) {
			list = simpleJdbcTemplate.query(sql, rm, new Object[0]);
			setQueryCache(key, list);
		}
		return list;
	}
	
	
	/**
	 * Returns one slot per id in the same order, holding either the cached entity or null on a
	 * miss.
	 */
	protected Object[] getBatchCache(List<Long> idList){
		if(idList == null || idList.isEmpty()){
			return new Object[0];
		}
		String keyPrefix = type.getSimpleName();

		List<Object> list=new ArrayList<Object>();
		for(Long id : idList){
			list.add(cache.get(keyPrefix + "-" + id));
		}
		return list.toArray();
	}
	
	
	
	
	/**
	 * Turns ids into entities in the same order, taking each from the batch cache and calling find
	 * on misses. If find yields null, that null is added as is. A null or empty id list returns
	 * null, not an empty list.
	 */
	protected List<T> buildListBatch(List<Long> idList){
		if(idList == null || idList.isEmpty()){
			return null;
		}
		 
		List<T> result = new ArrayList<T>();
		Object[] cached = getBatchCache(idList);
		if(cached==null ||cached.length==0){
			cached = new String[idList.size()];//全为空，逐个从数据库加载
		}
		for(int i=0;i < cached.length; i++){
			@SuppressWarnings("unchecked")
			T obj = (T)cached[i];
			if (obj == null) {
				obj = find(idList.get(i));
			}
			result.add(obj);
		}
		return result;
	}

	/**
	 * The SQL must return ids only; buildListBatch supplies the entities.
	 */
	public List<T> list(String sql, Object... args) {
		return buildListBatch(simpleJdbcTemplate.query(sql, idRowMapper, args));
	}
	
	public List<T> list(String sql,int pageNo , int pageSize) {
		return buildListBatch(simpleJdbcTemplate.query(sqlBuilder.buildPageSql(sql,pageNo,pageSize), idRowMapper , new Object[0]));
	}

	public List<T> list(String sql, int pageNo, int pageSize, Object... args) {	
		List<T> list = buildListBatch(simpleJdbcTemplate.query(sqlBuilder.buildPageSql(sql, pageNo, pageSize), idRowMapper, args));
		return list;
	}
	
	
	public List<T> list(String sql, int pageNo, int pageSize,Map<String,Object> params) {	
		return buildListBatch(simpleJdbcTemplate.query(sqlBuilder.buildPageSql(sql, pageNo, pageSize), idRowMapper,params));
	}
	
	

	/**
	 * Runs two queries: the page of ids resolved to entities, then countAuto on the unpaged SQL
	 * for the total.
	 */
	public Pager<T> page(String sql, int pageNo, int pageSize,Map<String,Object> params) {
		Pager<T> pager = new Pager<T>();
		pager.setPageNo(pageNo);
		pager.setPageSize(pageSize);
		pager.setResultList(this.list(sql, pageNo, pageSize,params));
		pager.setTotal(countAuto(sql,params));
		return pager;
	}
	
	

	public Pager<T> page(String sql, int pageNo, int pageSize, Object... params) {
		Pager<T> pager = new Pager<T>();
		pager.setPageNo(pageNo);
		pager.setPageSize(pageSize);
		pager.setResultList(this.list(sql, pageNo, pageSize,params));
		pager.setTotal(countAuto(sql, params));
		return pager;
	}


	/**
	 * A positive id in the map means update; anything else means insert. For an update with keys
	 * pv and ip, the loop builds "pv=?,ip=?, where id = ?", replaceFirst removes the stray comma,
	 * and the bound values are pv, ip, then id. An insert ignores the map's id value and binds a
	 * fresh one from getNewId, which is then returned. With no id key the insert still runs and 0
	 * is returned. Column names and params come from the same loop over the map, so they stay
	 * aligned.
	 */
	public long save(Map<String, Object[]> map) {
		if(map==null) return 0;
		StringBuilder fieldNames = new StringBuilder();
		StringBuilder fieldValues = new StringBuilder();
		List params = new ArrayList();
		StringBuilder sql = new StringBuilder();
		long resultId = 0;
		boolean isUpdate = false;
		if(map.get("id")!= null){
			Long id = (Long)map.get("id")[0];
			if(id >0){
				isUpdate = true;
			}
		}
		if(isUpdate){
			for(String key : map.keySet()){
				if(key.equals("id")){
					continue;
				}
				fieldNames.append(key+"=?,");
				Object[] o = map.get(key);
				params.add(o[0]);
			}
			fieldNames.append(" where id = ?");
			Object[] o = map.get("id");
			params.add(o[0]);
			resultId = (Long)o[0];
			sql.append("update ")
			.append(tableName)
			.append(" set ")
			.append(fieldNames.toString().replaceFirst("=\\?, where", "=? where"));
		}else{
			for(String key : map.keySet()){
				if(fieldNames.length()>0){
					fieldNames.append(",");
					fieldValues.append(",");
				}
				fieldNames.append(key);
				fieldValues.append("?");
				Object[] o = map.get(key);
				if(key.equals("id")){
					resultId = getNewId();
					params.add(resultId);
				}else{
					params.add(o[0]);
				}
	
			}
			sql.append("insert into ").append(tableName)
			.append(" ( ").append(fieldNames).append(" ) ")
			.append(" values ")	.append(" ( ").append(fieldValues).append(" ) ");
		}
	
		
		// After the write, the entity's own key and every recorded list and page key are evicted,
		// so later reads go back to the database.
		simpleJdbcTemplate.update(sql.toString(),params.toArray());
		cache.delete(type.getSimpleName() + "-" + resultId);
		deleteQueryCache();
		return resultId;
	}
	
	//本类型缓存过的列表和分页的key，写库时只清除它们，不必遍历整个缓存
	private final Set<String> queryKeys = ConcurrentHashMap.newKeySet();
	
	private void setQueryCache(String key, List<T> list) {
		cache.set(key, list);
		queryKeys.add(key);
	}
	
	//写库后清除缓存的列表和分页，它们可能含有改动的行
	public void deleteQueryCache() {
		// Each key is dropped from the set before its cache entry is deleted; a key added during
		// the loop may or may not be visited.
		for (String key : queryKeys) {
			queryKeys.remove(key);
			cache.delete(key);
		}
	}
	
	public long getNewId(){
		return idGenerator.generate(tableName, "id");
	}
	
	/**
	 * Uses idColumn when a subclass sets it, and id otherwise. Throws
	 * EmptyResultDataAccessException when no row matches, which find catches.
	 */
	private T findFromDB(long id) {
		String column = null;
		if(getIdColumn() == null){
			column = "id";
		}else{
			column = getIdColumn();
		}
		return simpleJdbcTemplate.queryForObject("select * from "
				+ tableName + " where "+column+" = ?", rowMapper, id);
	}
	
	
	
	
	/**
	 * An id of zero or below returns null without touching the cache or the database.
	 */
	public T find(long id){
		if(id <=0) return null;
			T obj = null;
			try{
				// Any cache failure is swallowed, so the lookup falls back to the database.
				obj = (T) cache.get(type.getSimpleName() + "-" +id);
			}catch(Exception e){
			}

			if (obj == null) {
				// If the row is missing, obj stays null after the stack trace prints, and the
				// value is then stored under the entity key in either case.
				try{
					obj = findFromDB(id);
				}catch (EmptyResultDataAccessException e) {
					e.printStackTrace();
				}
				cache.set(type.getSimpleName() + "-" + id, obj);
			}
			return obj;
	}

	
	public String getTableName() {
		return tableName;
	}

	public String getIdColumn() {
		return idColumn;
	}

}
