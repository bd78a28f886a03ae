/*
 * Spring-managed holder that publishes itself through a static accessor once Spring injects the
 * application context, for bean lookup and the page-link root. It also times one cache operation
 * per thread: a start call records the operation, and stopCacheOperation clears it and logs the
 * elapsed time at debug level.
 */
package cn.com.pc.cmc.util;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.context.ServletContextAware;

/**
 * 运行环境：持有Spring上下文，提供页面根路径，并记录每个线程的缓存操作
 */
public class EnvUtils implements ApplicationContextAware, ServletContextAware {
	private static EnvUtils env;
	private static final Log log = LogFactory.getLog(EnvUtils.class);
	private final ThreadLocal<Object[]> cacheOperation = new ThreadLocal<Object[]>();
	private ApplicationContext context;
	/**
	 * Default used until setServletContext replaces it with the context path plus /cmc.
	 */
	private String root = "/cmc";

	public static EnvUtils getEnv() {
		return env;
	}

	public void setApplicationContext(ApplicationContext context) {
		this.context = context;
		// getEnv returns null until this runs.
		env = this;
	}

	public void setServletContext(ServletContext servletContext) {
		root = servletContext.getContextPath() + "/cmc";
	}

	/** 页面链接的前缀：上下文路径加/cmc */
	public String getRoot() {
		return root;
	}

	public Object getBeanByName(String name) {
		return context.getBean(name);
	}

	public <B> B getBean(Class<B> type) {
		return context.getBean(type);
	}

	public void startCacheRead(String key) {
		cacheOperation.set(new Object[]{"read", key, System.currentTimeMillis()});
	}

	public void startCacheUpdate(String key) {
		cacheOperation.set(new Object[]{"update", key, System.currentTimeMillis()});
	}

	/**
	 * A stop without a prior start on this thread does nothing, and a second start before stop
	 * overwrites the first record.
	 */
	public void stopCacheOperation() {
		Object[] op = cacheOperation.get();
		if (op == null) return;
		cacheOperation.remove();
		if (log.isDebugEnabled()) {
			log.debug("cache " + op[0] + " " + op[1] + " "
					+ (System.currentTimeMillis() - (Long) op[2]) + "ms");
		}
	}
}
