/*
 * Turns the traffic of one calendar week or month into ranking rows. weeklyRanking and
 * monthlyRanking choose a past day and pass it to weeklyCounter or monthlyCounter. Those ask
 * counterService for rows of ip, pv, target_id and target_type over the period. Each row is saved
 * as a CounterRank stamped with the period's start and tagged WEEKLY or MONTHLY.
 */
package cn.com.pc.cmc.task;

import cn.com.pc.cmc.entity.CounterRank;
import cn.com.pc.cmc.entity.type.TypeEnum;
import cn.com.pc.cmc.service.CounterRankService;
import cn.com.pc.cmc.service.CounterService;
import cn.com.pc.cmc.util.T;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class CounterRankTask {
	@Autowired
	@Qualifier("cmcCounterService")
	private CounterService counterService;
	@Autowired
	@Qualifier("cmcCounterRankService")
	private CounterRankService rankService;

	private Log log = LogFactory.getLog(CounterRankTask.class);
	/**
	 * 周排名，统计theDay所在周的数据
	 */
	public void weeklyCounter(Date theDay) {
		if (null == theDay) {
			log.error("can not count week rank without the specific day.");
			return;
		}
		// The range runs from the week's first day at 00:00:00 to its last day at 23:59:59, passed
		// as formatted strings.
		Date weekStart = T.getWeekStart(theDay);
		Date weekEnd = T.getWeekEnd(theDay);
		List<Map<String, Object>> list = counterService.getList(
				T.format(weekStart) + " 00:00:00", T.format(weekEnd)
						+ " 23:59:59");
		if (null != list && list.size() > 0) {
			CounterRank rank = null;
			for (Map<String, Object> map : list) {
				rank = new CounterRank();
				rank.setCreateAt(weekStart);
				// Each field is read with a fallback of 0, or "default" for the type, so a row
				// with gaps is still saved.
				rank.setIpTotal(T.longValue(map.get("ip"), 0L));
				rank.setPvTotal(T.longValue(map.get("pv"), 0L));
				rank.setTargetId(T.longValue(map.get("target_id"), 0L));
				rank.setTargetType(T.stringValue(map.get("target_type"),
						"default"));
				rank.setType(TypeEnum.WEEKLY.getType());
				rankService.save(rank);
			}
		}
		log.info("weekly ranking succeeded.");
	}

	/**
	 * 月排名，统计theDay所在月的数据
	 */
	public void monthlyCounter(Date theDay) {
		if (null == theDay) {
			log.error("can not rank monthly data without the specific day.");
			return;
		}
		// Same range shape as the weekly count, from the month's first day at 00:00:00 to its last
		// day at 23:59:59.
		Date monthStart = T.getMonthStart(theDay);
		Date monthEnd = T.getMonthEnd(theDay);
		List<Map<String, Object>> list = counterService.getList(
				T.format(monthStart) + " 00:00:00", T.format(monthEnd)
						+ " 23:59:59");
		if (null != list && list.size() > 0) {
			CounterRank rank = null;
			for (Map<String, Object> map : list) {
				rank = new CounterRank();
				rank.setCreateAt(monthStart);
				rank.setIpTotal(T.longValue(map.get("ip"), 0L));
				rank.setPvTotal(T.longValue(map.get("pv"), 0L));
				rank.setTargetId(T.longValue(map.get("target_id"), 0L));
				rank.setTargetType(T.stringValue(map.get("target_type"),
						"default"));
				rank.setType(TypeEnum.MONTHLY.getType());
				rankService.save(rank);
			}
		}
		log.info("monthly ranking succeeded.");
	}

	public void weeklyRanking() {
		// Counts the week containing the day seven days before today.
		Date lastWeek = T.addDay(T.getToday(), -7);
		weeklyCounter(lastWeek);
	}

	public void monthlyRanking() {
		// Counts the month containing the day 15 days before today; run on the 3rd of a month,
		// that day falls in the month before.
		Date lastMonth = T.addDay(T.getToday(), -15);
		monthlyCounter(lastMonth);
	}
	
}
