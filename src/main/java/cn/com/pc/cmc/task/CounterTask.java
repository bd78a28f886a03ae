/*
 * Buffers page-view hits in memory and flushes them into daily counter rows and running totals.
 * Two maps alternate: increase writes into the one chosen by the volatile index current. writeData
 * flips that index and drains the map it left, so hits keep arriving during the write. Both
 * methods lock the map itself, so writeData waits for any increase still holding the old map.
 */
package cn.com.pc.cmc.task;

import cn.com.pc.cmc.entity.Counter;
import cn.com.pc.cmc.entity.CounterTotal;
import cn.com.pc.cmc.service.CounterService;
import cn.com.pc.cmc.service.CounterTotalService;
import cn.com.pc.cmc.util.EnvUtils;
import cn.com.pc.cmc.util.T;

import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * 计数器统计任务
 */
public class CounterTask {
	@Autowired
    @Qualifier("cmcCounterService")
    private   CounterService	counterService;
	@Autowired
    @Qualifier("cmcCounterTotalService")
    private   CounterTotalService	totalService;
	/**
	 * Two buffers keyed by type + "_cmc_" + targetId; each value is the hit count since that
	 * buffer was last drained.
	 */
	private final ConcurrentHashMap<String, InnerCounter>[] counterMap = new ConcurrentHashMap[2];
	public static CounterTask instance(){
 		return EnvUtils.getEnv().getBean(CounterTask.class);
 	}
	private Log log = LogFactory.getLog(CounterTask.class);
	private volatile int current = 0; 
	public CounterTask(){
		counterMap[0] = new ConcurrentHashMap<String, InnerCounter>();
		counterMap[1] = new ConcurrentHashMap<String, InnerCounter>();
	}
	/**
	 * Starts at 1 because it is created on a target's first hit; it is only touched while its map
	 * is locked.
	 */
	private class InnerCounter {
		private long value = 1;
		
		public void increase() {
			this.value++;
		}
		
		public long getValue() {
			return this.value;
		}
	}
	
	/**
	 * 统计增加PV
	 * @param targetId 需要统计的目标id
	 * @param type 目标类型（如：文章，图片等）
	 */
	public void increase(long targetId, String type) {
		// Type "article" and id 42 give "article_cmc_42", which writeData splits back apart.
		String key = type + "_cmc_" + targetId;
		final int index = current;//只读一次，加锁和写入的是同一个Map
		// If writeData flips the index after it was read here but drains first, this hit lands in
		// the cleared map and is written when that map is next drained.
		synchronized (counterMap[index]) {
			if (counterMap[index].containsKey(key)) {
				counterMap[index].get(key).increase();
			} else {
				InnerCounter innerCounter = new InnerCounter();
				counterMap[index].put(key, innerCounter);
			}
		}
	}
	
	public void writeData() {
		long beginTime = System.currentTimeMillis();
		// Flip first so new hits go to the other buffer, then lock the old one.
		final int tempIndex = current;
		current = 1 - current;
		Date today = T.getToday();
		synchronized (counterMap[tempIndex]) {
			log.info("\u5f00\u59cb\u7edf\u8ba1\u76ee\u6807\u6d4f\u89c8\u6570\uff0c\u6570\u91cf\uff1a"+counterMap[tempIndex].size());
			if (!counterMap[tempIndex].isEmpty()) {
				//遍历Map
				for (Enumeration<String> e = counterMap[tempIndex].keys(); e.hasMoreElements(); ) {
					String key = e.nextElement();
					String[] parts = null;
					try {
						parts = key.split("_cmc_");
					} catch (PatternSyntaxException e1) {
						log.error("\u5206\u5272\u8ba1\u6570\u5668\u7684Key\u51fa\u9519\uff0ckey:"+key);
					}
					// A type containing "_cmc_" yields more than two parts, and the pass ends at
					// once.
					if(parts == null || parts.length != 2) {
						log.error("\u7edf\u8ba1\u76ee\u6807\u6d41\u91cf\u51fa\u9519\uff0c\u76ee\u6807Id\u6216\u7c7b\u578b\u4e3a\u7a7a");
						return;
					}
					String targetType = parts[0];
					long targetId = T.longValue(parts[1], 0L);
					// Today's row for the target has this pass's hits added, or a new row is made
					// with them.
					Counter counter = counterService.getCounter(targetId,today);
					long pv = counterMap[tempIndex].get(key).getValue();
					if (counter != null) {
						counter.setPv(counter.getPv() + pv);
					} else {
						counter = new Counter();
						counter.setPv(pv);
						counter.setTargetId(targetId);
						counter.setTargetType(targetType);
						counter.setRecDate(today);
					}
					
					counterService.save(counter);
					// The running total grows by the same amount, through update if a row exists,
					// otherwise create.
					CounterTotal counterTotal = totalService.getByTarget(counter.getTargetId(), counter.getTargetType());
					if(null != counterTotal) {
						counterTotal.setPvTotal(counterTotal.getPvTotal()+pv);
						totalService.update(counterTotal);
					}else {
						counterTotal = new CounterTotal();
						counterTotal.setPvTotal(pv);
						counterTotal.setTargetId(counter.getTargetId());
						counterTotal.setTargetType(counter.getTargetType());
						totalService.create(counterTotal);
					}
				}
			}
			// Clearing under the lock empties the buffer before it becomes current again.
			counterMap[tempIndex].clear();
			log.info("\u7edf\u8ba1\u76ee\u6807\u6d4f\u89c8\u6570\u5b8c\u6210\uff0c\u8017\u65f6\uff1a"+(System.currentTimeMillis()-beginTime)+"ms");
		}
	}
}
