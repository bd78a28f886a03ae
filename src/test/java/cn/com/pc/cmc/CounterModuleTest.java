package cn.com.pc.cmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cn.com.pc.cmc.api.CounterAPI;
import cn.com.pc.cmc.cache.CacheClient;
import cn.com.pc.cmc.entity.Counter;
import cn.com.pc.cmc.entity.CounterRank;
import cn.com.pc.cmc.entity.CounterTotal;
import cn.com.pc.cmc.entity.Setting;
import cn.com.pc.cmc.repository.SettingRepository;
import cn.com.pc.cmc.service.CounterRankService;
import cn.com.pc.cmc.service.CounterService;
import cn.com.pc.cmc.service.CounterTotalService;
import cn.com.pc.cmc.service.SettingService;
import cn.com.pc.cmc.task.CounterRankTask;
import cn.com.pc.cmc.task.CounterTask;
import cn.com.pc.cmc.util.EnvUtils;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * 每项功能一个测试，经由web.xml加载的同一个Spring上下文，连接测试库cmc_test
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:cmc-context.xml")
public class CounterModuleTest {
	@Autowired
	private WebApplicationContext wac;
	/**
	 * The qualifier picks the cmcSimpleJdbcTemplate bean. The tests read through it the rows that
	 * the pages and tasks write.
	 */
	@Autowired
	@Qualifier("cmcSimpleJdbcTemplate")
	private SimpleJdbcTemplate jdbc;
	private MockMvc mvc;

	@Before
	public void setUp() {
		// Rebuilt before every test from the shared web context.
		mvc = MockMvcBuilders.webAppContextSetup(wac).build();
		// Every test starts from empty tables. Row counts and single-row reads such as queryForMap
		// depend on this.
		for (String table : new String[]{"cc_counter", "cc_counter_total", "cc_counter_rank", "cc_setting"}) {
			jdbc.update("delete from " + table);
		}
	}

	/**
	 * Returns only the response body. Status and headers are not checked.
	 */
	private String page(RequestBuilder request) throws Exception {
		return mvc.perform(request).andReturn().getResponse().getContentAsString();
	}

	/**
	 * Each request to counter.jsp counts one view. Nothing reaches the tables until
	 * CounterTask.writeData runs.
	 */
	private void view(long tid, String type, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			mvc.perform(get("/cmc/counter.jsp").param("tid", "" + tid).param("type", type));
		}
	}

	/**
	 * Midnight in the system zone, so it equals the day dates stored in rec_date and create_at.
	 */
	private static Date date(LocalDate day) {
		return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	private void addRow(long tid, String type, LocalDate day, long pv) {
		Counter counter = new Counter();
		counter.setTargetId(tid);
		counter.setTargetType(type);
		counter.setRecDate(date(day));
		counter.setPv(pv);
		CounterService.instance().save(counter);
	}

	private void addRank(long tid, String type, int rankType, long pv) {
		CounterRank rank = new CounterRank();
		rank.setTargetId(tid);
		rank.setTargetType(type);
		rank.setType(rankType);
		rank.setPvTotal(pv);
		rank.setCreateAt(new Date());
		CounterRankService.instance().save(rank);
	}

	/**
	 * Minus seven days lands in the previous ISO week, and with(MONDAY) moves to its Monday. When
	 * run on a Monday, this gives the Monday one week earlier.
	 */
	private static LocalDate lastWeekMonday() {
		return LocalDate.now().minusDays(7).with(DayOfWeek.MONDAY);
	}

	// 计数
	@Test
	public void counterJspCountsViewsAndWriteDataStoresThem() throws Exception {
		view(101, "article", 3);
		// targetId 0 is not stored, so only one row is expected.
		view(0, "article", 1);
		CounterTask.instance().writeData();
		List<Map<String, Object>> rows = jdbc.queryForList("select * from cc_counter");
		assertEquals(1, rows.size());
		assertEquals(101L, ((Number) rows.get(0).get("target_id")).longValue());
		assertEquals(3L, ((Number) rows.get(0).get("pv")).longValue());
		// rec_date is today at midnight, not the time of the views.
		assertEquals(date(LocalDate.now()), rows.get(0).get("rec_date"));
		assertEquals(3L, jdbc.queryForLong("select pv_total from cc_counter_total where target_id = 101"));
	}

	// 目标总浏览数
	@Test
	public void getPvByTargetAnswersTheTotal() throws Exception {
		view(201, "article", 3);
		CounterTask.instance().writeData();
		// Key order is fixed. trim keeps whitespace around the JSON from breaking the exact match.
		assertEquals("[{\"success\":1,\"pvTotal\":3,\"targetId\":201,\"targetType\":\"article\"}]",
				page(get("/cmc/interface/getPvByTarget.jsp").param("targetId", "201").param("targetType", "article")).trim());
	}

	// 目标某天的浏览数
	@Test
	public void getDailyPvAnswersTheDaysCount() throws Exception {
		view(301, "default", 2);
		CounterTask.instance().writeData();
		String today = LocalDate.now().toString();
		// No targetType is sent, yet the answer names "default", the type the views were recorded
		// under.
		assertEquals("[{\"success\":1,\"pv\":2,\"targetId\":301,\"targetType\":\"default\",\"time\":\"" + today + "\"}]",
				page(get("/cmc/interface/getDailyPv.jsp").param("targetId", "301").param("time", today)).trim());
	}

	// 排行榜接口，浏览数多的在前
	@Test
	public void getRankListsLastWeeksTopTargets() throws Exception {
		// Both rows fall on last Monday, inside the week that weeklyRanking sums.
		addRow(401, "rank", lastWeekMonday(), 5);
		addRow(402, "rank", lastWeekMonday(), 9);
		wac.getBean(CounterRankTask.class).weeklyRanking();
		// top=1 keeps only the higher total: 402 with 9 over 401 with 5.
		String json = page(get("/cmc/interface/getRank.jsp").param("targetType", "rank").param("type", "1").param("top", "1"));
		assertTrue(json, json.contains("\"targetId\":402,\"pvTotal\":9,\"type\":1"));
		assertFalse(json, json.contains("401"));
	}

	// 同一应用内的Java接口
	@Test
	public void counterApiAnswersTheSameJson() throws Exception {
		view(501, "api", 4);
		CounterTask.instance().writeData();
		addRank(502, "api", 1, 8);
		// The rank is redated to last Monday, the create_at that weeklyRanking gives its rows, so
		// the API finds it as last week's ranking.
		jdbc.update("update cc_counter_rank set create_at = ?", date(lastWeekMonday()));
		assertEquals("[{\"success\":1,\"pvTotal\":4,\"targetId\":501,\"targetType\":\"api\"}]",
				CounterAPI.getPVByTarget(501, "api"));
		// This answer carries no targetType, unlike the JSP answer.
		assertEquals("[{\"success\":1,\"pv\":4,\"targetId\":501}]", CounterAPI.getDailyPv(501, "api", new Date()));
		String rank = CounterAPI.getCounterRank("api", 1, 10);
		assertTrue(rank, rank.contains("\"rank\":1,\"targetId\":502,\"pvTotal\":8"));
	}

	// 周排行：只统计上周一到上周日
	@Test
	public void weeklyRankingSumsLastWeekOnly() throws Exception {
		LocalDate monday = lastWeekMonday();
		// The Sunday before and the Monday after bound last week. Their 100 and 7 must not count,
		// which leaves 2 + 3 = 5.
		addRow(601, "week", monday.minusDays(1), 100);
		addRow(601, "week", monday, 2);
		addRow(601, "week", monday.plusDays(6), 3);
		addRow(601, "week", monday.plusDays(7), 7);
		wac.getBean(CounterRankTask.class).weeklyRanking();
		Map<String, Object> rank = jdbc.queryForMap("select * from cc_counter_rank");
		assertEquals(5L, ((Number) rank.get("pv_total")).longValue());
		assertEquals(1, ((Number) rank.get("type")).intValue());
		// create_at is the week's Monday at midnight.
		assertEquals(date(monday), rank.get("create_at"));
	}

	// 月排行：只统计上月，接口按type=2答出
	@Test
	public void monthlyRankingSumsLastMonthOnly() throws Exception {
		// first is the first day of the month that holds the day fifteen days back.
		LocalDate first = LocalDate.now().minusDays(15).withDayOfMonth(1);
		// The day before first and the first of the following month fall outside, so only 2 + 3 =
		// 5 count.
		addRow(701, "month", first.minusDays(1), 100);
		addRow(701, "month", first, 2);
		addRow(701, "month", first.plusMonths(1).minusDays(1), 3);
		addRow(701, "month", first.plusMonths(1), 7);
		wac.getBean(CounterRankTask.class).monthlyRanking();
		Map<String, Object> rank = jdbc.queryForMap("select * from cc_counter_rank");
		assertEquals(5L, ((Number) rank.get("pv_total")).longValue());
		assertEquals(2, ((Number) rank.get("type")).intValue());
		assertEquals(date(first), rank.get("create_at"));
		// 接口在月内任何一天都答上月的排行，即任务在1号写下的行
		jdbc.update("update cc_counter_rank set create_at = ?", date(LocalDate.now().minusMonths(1).withDayOfMonth(1)));
		String json = page(get("/cmc/interface/getRank.jsp").param("targetType", "month").param("type", "2"));
		assertTrue(json, json.contains("\"targetId\":701,\"pvTotal\":5,\"type\":2"));
	}

	// 后台框架页和菜单
	@Test
	public void indexAndMenuLinkTheBackOffice() throws Exception {
		// Links are written with single quotes, and the assertions match that exactly.
		assertTrue(page(get("/cmc/index.jsp")).contains("src='/cmc/menu.jsp'"));
		String menu = page(get("/cmc/menu.jsp"));
		for (String link : new String[]{"counter_list", "rank_list", "total_list", "setting_list"}) {
			assertTrue(link, menu.contains("href='/cmc/" + link + ".jsp'"));
		}
	}

	// 日计统计页
	@Test
	public void counterListShowsDailyRows() throws Exception {
		view(901, "list", 2);
		CounterTask.instance().writeData();
		String html = page(get("/cmc/counter_list.jsp").param("tid", "901"));
		// The day's row shows target 901 with 2 views, and the page also carries a JSON count of
		// 2.
		assertTrue(html, html.contains("<td>901</td><td>2</td>"));
		assertTrue(html, html.contains("\"count\":2}"));
	}

	// 排行榜页：周排行榜不列出月排行
	@Test
	public void rankListShowsTheChosenRanking() throws Exception {
		addRank(1001, "page", 1, 6);
		addRank(1002, "page", 2, 60);
		String html = page(get("/cmc/rank_list.jsp").param("type", "1").param("targetType", "page"));
		assertTrue(html, html.contains("<td>1001</td>"));
		assertTrue(html, html.contains("<td>周排行榜</td>"));
		// The type 2 row for 1002 must not appear when type=1 is asked for.
		assertFalse(html, html.contains("<td>1002</td>"));
		assertTrue(html, html.contains("\"count\":6}"));
		// A target type containing markup must be escaped in the cell, not rendered as tags.
		addRank(1003, "<s>page</s>", 1, 7);
		html = page(get("/cmc/rank_list.jsp").param("type", "1").param("targetType", "page"));
		assertTrue(html, html.contains("<td>&lt;s&gt;page&lt;/s&gt;</td>"));
	}

	// 总统计页，分页
	@Test
	public void totalListPagesPastOnePage() throws Exception {
		// Creates 21 totals, each with pv_total equal to its tid. At 20 per page, page 2 holds
		// only the lowest, 1101, and the count 21 is shown in red.
		for (long tid = 1101; tid <= 1121; tid++) {
			CounterTotal total = new CounterTotal();
			total.setTargetId(tid);
			total.setTargetType("total");
			total.setPvTotal(tid);
			CounterTotalService.instance().create(total);
		}
		String second = page(get("/cmc/total_list.jsp").param("pageNo", "2").param("pageSize", "20"));
		assertTrue(second, second.contains("<td>1101</td><td>total</td><td>1101</td>"));
		assertFalse(second, second.contains("<td>1102</td>"));
		assertTrue(second, second.contains("<span class=\"red\"> 21</span>"));
		// Without pageNo the first page is shown, 1121 down to 1102.
		String first = page(get("/cmc/total_list.jsp").param("pageSize", "20"));
		assertTrue(first.contains("<td>1121</td>") && first.contains("<td>1102</td>") && !first.contains("<td>1101</td>"));
		// The raw query string keeps the literal &apos;. The page must echo it with & written as
		// &amp;, or the browser would decode it into a quote.
		String entity = page(get("/cmc/total_list.jsp").with(request -> {
			request.setQueryString("pageSize=20&x=&apos;");
			return request;
		}));
		assertTrue(entity, entity.contains("x=&amp;apos;&pageSize='"));
	}

	// 系统配置：新增、修改、删除；jq_min决定页面加载的脚本
	@Test
	public void settingsAreAddedChangedAndDeleted() throws Exception {
		// jq_min supplies the script src that total_list loads.
		mvc.perform(post("/cmc/setting_edit_do.jsp").param("name", "jq_min").param("value", "/js/jq.js"));
		long id = jdbc.queryForLong("select id from cc_setting where name = 'jq_min'");
		assertTrue(page(get("/cmc/setting_list.jsp")).contains("<td>jq_min</td><td>/js/jq.js</td>"));
		assertTrue(page(get("/cmc/total_list.jsp")).contains("src='/js/jq.js'"));
		// Sending the id edits that row instead of adding a new one.
		mvc.perform(post("/cmc/setting_edit_do.jsp").param("id", "" + id).param("name", "jq_min").param("value", "/js/new.js"));
		assertTrue(page(get("/cmc/setting_edit.jsp").param("id", "" + id)).contains("value='/js/new.js'"));
		// Deletion is a plain GET with the id.
		mvc.perform(get("/cmc/setting_del_do.jsp").param("id", "" + id));
		assertEquals(0, jdbc.queryForInt("select count(*) from cc_setting"));
	}

	// 缓存操作经切面报告给Env
	@Test
	public void cacheOperationsReachTheEnv() {
		final List<String> messages = new ArrayList<String>();
		Logger logger = Logger.getLogger(EnvUtils.class.getName());
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				messages.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		// FINE lets debug-level reports through. A new Handler already accepts all levels.
		logger.setLevel(Level.FINE);
		logger.addHandler(handler);
		try {
			CacheClient cache = (CacheClient) wac.getBean("cmcCacheClient");
			cache.set("monitored", "v");
			cache.get("monitored");
			cache.delete("monitored");
		} finally {
			// setLevel(null) makes the logger inherit its parent's level again, so later tests see
			// the usual logging.
			logger.removeHandler(handler);
			logger.setLevel(null);
		}
		// Exactly one message per cache call.
		assertEquals(messages.toString(), 3, messages.size());
		assertTrue(messages.get(0), messages.get(0).startsWith("cache read monitored"));
	}

	// 同一天再次写入时累加到当天的记录和总数
	@Test
	public void writeDataAddsToTheDaysRowAndTotal() throws Exception {
		// Two flushes on the same day must give 2 + 3 = 5 in one daily row and in the total, not a
		// second row.
		view(1301, "again", 2);
		CounterTask.instance().writeData();
		view(1301, "again", 3);
		CounterTask.instance().writeData();
		assertEquals(5L, jdbc.queryForLong("select pv from cc_counter where target_id = 1301"));
		assertEquals(5L, jdbc.queryForLong("select pv_total from cc_counter_total where target_id = 1301"));
	}

	// 缓存的查询按SQL和参数区分，写库后失效，出错时抛出；in列表的值以?占位
	@Test
	public void repositoryQueriesAnswerTheirOwnSqlAndParams() throws Exception {
		for (String name : new String[]{"a", "b"}) {
			mvc.perform(post("/cmc/setting_edit_do.jsp").param("name", name).param("value", "v"));
		}
		SettingRepository repo = SettingRepository.instance();
		ParameterizedRowMapper<Setting> rm = (rs, i) -> {
			Setting setting = new Setting();
			setting.setName(rs.getString("name"));
			return setting;
		};
		// The same SQL shape with a different literal must not be served the other's cached
		// result.
		assertEquals("[a]", names(repo.list("select * from cc_setting where name = 'a'", rm)));
		assertEquals("[b]", names(repo.list("select * from cc_setting where name = 'b'", rm)));
		Map<String, Object> a = Collections.<String, Object>singletonMap("n", "a");
		// The same parameter map with different SQL must give different results.
		assertEquals("[a]", names(repo.list("select * from cc_setting where name = :n", rm, a)));
		assertEquals("[b]", names(repo.list("select * from cc_setting where name <> :n", rm, a)));
		assertEquals("[a, b]", names(repo.list("select * from cc_setting order by name", rm)));
		// A write through the page must invalidate the cached list, so c appears.
		mvc.perform(post("/cmc/setting_edit_do.jsp").param("name", "c").param("value", "v"));
		assertEquals("[a, b, c]", names(repo.list("select * from cc_setting order by name", rm)));
		// page reports the total of all three rows.
		assertEquals(3, repo.page("select id from cc_setting", 1, 10, new HashMap<String, Object>()).getTotal());
		try {
			// An unknown column must throw rather than come back as an empty list.
			repo.list("select nothing from cc_setting where id > ?", rm, 0L);
			fail("a failed query answered as if it had no rows");
		} catch (DataAccessException expected) {
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pageNo", 1);
		params.put("pageSize", 10);
		// name_in "a, c" becomes two ? values, and name desc puts c before a.
		params.put("name_in", "a, c");
		params.put("orderBy", "name desc");
		assertEquals("[c, a]", names(SettingService.instance().searchFromDb((ParameterizedRowMapper) rm, params).getResultList()));
	}

	private static String names(List<Setting> list) {
		List<String> names = new ArrayList<String>();
		for (Setting setting : list) {
			names.add(setting.getName());
		}
		return names.toString();
	}

	// 带引号的目标类型原样回到JSON
	@Test
	public void targetTypeWithQuoteComesBackIntact() throws Exception {
		// An apostrophe and double quotes in a target type: only the double quotes come back
		// backslash-escaped.
		view(1401, "it's \"q\"", 1);
		CounterTask.instance().writeData();
		String json = page(get("/cmc/interface/getPvByTarget.jsp").param("targetId", "1401").param("targetType", "it's \"q\""));
		assertTrue(json, json.contains("\"success\":1,\"pvTotal\":1,\"targetId\":1401,\"targetType\":\"it's \\\"q\\\"\""));
	}

	// 未知目标和targetId为0时答success -1
	@Test
	public void unknownOrZeroTargetAnswersFailure() throws Exception {
		for (String tid : new String[]{"1501", "0"}) {
			assertTrue(page(get("/cmc/interface/getPvByTarget.jsp").param("targetId", tid)).startsWith("[{\"success\":-1,"));
			assertTrue(page(get("/cmc/interface/getDailyPv.jsp").param("targetId", tid)).startsWith("[{\"success\":-1,"));
		}
	}

	// 配置名已被使用时拒绝，修改自己时保留原名可以
	@Test
	public void settingNameInUseIsRefused() throws Exception {
		mvc.perform(post("/cmc/setting_edit_do.jsp").param("name", "jq_flot").param("value", "/a.js"));
		// A second add with the same name is refused with an alert and leaves one row.
		String refused = page(post("/cmc/setting_edit_do.jsp").param("name", "jq_flot").param("value", "/b.js"));
		assertTrue(refused, refused.contains("alert("));
		assertEquals(1, jdbc.queryForInt("select count(*) from cc_setting"));
		long id = jdbc.queryForLong("select id from cc_setting");
		// Editing with its own id keeps the name and changes only the value.
		mvc.perform(post("/cmc/setting_edit_do.jsp").param("id", "" + id).param("name", "jq_flot").param("value", "/c.js"));
		assertEquals("/c.js", jdbc.queryForObject("select value from cc_setting", String.class));
	}
}
