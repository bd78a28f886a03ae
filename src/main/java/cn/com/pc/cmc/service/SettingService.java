/*
 * Finds, checks, lists and deletes named settings through the injected repository, building
 * filtered queries with SqlBuilder. getValueByName adds a default on top of findByName. delete
 * removes the setting's cache entry and clears the repository's query cache once the row is gone.
 */
package cn.com.pc.cmc.service;

import cn.com.pc.cmc.cache.CacheClient;
import cn.com.pc.cmc.entity.Setting;
import cn.com.pc.cmc.repository.AbstractRepository;
import cn.com.pc.cmc.repository.SettingRepository;
import cn.com.pc.cmc.util.EnvUtils;
import cn.com.pc.cmc.util.Pager;
import cn.com.pc.cmc.util.SqlBuilder;
import cn.com.pc.cmc.util.T;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("cmcSettingService")
public class SettingService extends AbstractService {
	@Autowired
	@Qualifier("cmcSettingRepository")
	private SettingRepository settingRepository;
	@Autowired
	@Qualifier("cmcCacheClient")
	CacheClient cache;
	@Override
	public AbstractRepository<Setting> getRepository() {
		return settingRepository;
	}

	@Override
	public String getTableName() {
		return settingRepository.getTableName();
	}
	
	public static SettingService instance() {
		return (SettingService) EnvUtils.getEnv().getBeanByName("cmcSettingService");
	}
	
	/**
	 * A null setting is not saved and yields 0.
	 */
	public long save(Setting setting) {
		if(setting == null){
			return 0;
		}
		return settingRepository.save(setting.getFieldInfo());
	}
	
	public Setting find(long id) {
		return settingRepository.find(id);
	}
	
	public Setting findByName(String name) {
		return settingRepository.findByName(name);
	}
	
	/**
	 * Falls back to def when no setting has that name or T.isBlank judges its value blank.
	 */
	public String getValueByName(String name, String def) {
		String value = null;
		Setting setting = findByName(name);
		if(null != setting) {
			value = setting.getValue();
		}
		return T.isBlank(value)?def:value;
	}
	
	/**
	 * Tells whether a row already uses the name. A positive id excludes that row: if setting 5 is
	 * named "x", ("x", 5) gives false but ("x", 0) gives true.
	 */
	public boolean isExist(String name, long id){
		SqlBuilder sb = new SqlBuilder();
		sb.appendSql("select count(id) from " + getTableName() + " where name = ").appendValue(name);
		if (id > 0)
			sb.appendSql(" and id <> ").appendValue(id);
		int count = settingRepository.count(sb.getSql(), sb.getValues());
		if (count > 0) {
			return true;
		}
		return false;
	}
	
	public Pager<Setting>page(int pageNo, int pageSize, long id, String name, String orderBy, String sortType, String dateBegin, String dateEnd){
		SqlBuilder buf = new SqlBuilder();
		buf.appendSql("select id from ").appendSql(getTableName());
		buf.appendSql(" where 1=1 ");
		if(id>0) buf.appendSql(" and id = ").appendSql(id + "");
		//值以?占位，防止拼接SQL出错
		if(name != null && !name.trim().equals("")) buf.appendSql(" and name like ").appendValue("%" + name + "%");
		if(dateBegin !=null && !dateBegin.equals(""))buf.appendSql(" and update_at >= ").appendValue(dateBegin);
		// The end date gets " 23:59:59", so rows updated at any time that day are included; the
		// start date is bound as given.
		if(dateEnd !=null && !dateEnd.equals(""))buf.appendSql(" and update_at <= ").appendValue(dateEnd + " 23:59:59");
		buf.appendSql(" order by ").appendSql(SqlBuilder.checkOrderBy(orderBy + " " + sortType));
		return settingRepository.page(buf.getSql(), pageNo, pageSize, buf.getValues());
	}
	
	/**
	 * Deletes by id, then removes Setting-<id> from the cache and clears the query cache. Any
	 * failure is logged with the id and rethrown; if the delete fails, neither cache is touched.
	 */
	public void delete(long id) {
		SqlBuilder buf = new SqlBuilder();
		buf.appendSql("delete from ").appendSql(getTableName()).appendSql(" where id = ").appendValue(id);
		try {
			settingRepository.getSimpleJdbcTemplate().update(buf.getSql(), buf.getValues());
			cache.delete(Setting.class.getSimpleName() + "-" + id);
			settingRepository.deleteQueryCache();
		} catch (Exception e) {
			log.error("delete setting failed, id:" + id, e);
			throw e;
		}
	}
}
