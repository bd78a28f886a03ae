/*
 * Handles a counter hit by reading the target id from tid and the type from type, which defaults
 * to TypeEnum.DEFAULT's description. It then passes both to CounterTask.increase.
 */
package cn.com.pc.cmc.controller;

import cn.com.pc.cmc.entity.type.TypeEnum;
import cn.com.pc.cmc.task.CounterTask;
import cn.com.pc.cmc.util.T;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/cmc")
public class CounterController {
	
	@RequestMapping("/counter.jsp")
	protected void counter(HttpServletRequest request,HttpServletResponse response){
		long targetId = T.longValue(request.getParameter("tid"), 0);
		String type = 	T.stringValue(request.getParameter("type"), TypeEnum.DEFAULT.getDesc());
		// Ids below 1 are dropped, including a missing tid, which defaults to 0. No response body
		// is written either way.
		if( targetId < 1 ){
			return;
		}
		
		CounterTask.instance().increase(targetId,type);
		
	}
	
}
