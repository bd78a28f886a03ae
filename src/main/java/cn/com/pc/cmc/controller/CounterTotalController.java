/*
 * Serves one admin page listing per-target totals of PV and IP counts, filtered by target id and
 * target type and sorted by target id, PV total or IP total. The parameters go to
 * CounterTotalService.instance().page, and the returned page is written as GBK HTML with a GET
 * search form that submits back to the same URL.
 */
package cn.com.pc.cmc.controller;

import cn.com.pc.cmc.entity.CounterTotal;
import cn.com.pc.cmc.service.CounterTotalService;
import cn.com.pc.cmc.util.EnvUtils;
import cn.com.pc.cmc.util.HtmlTemp;
import cn.com.pc.cmc.util.Pager;
import cn.com.pc.cmc.util.T;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 统计计数器目标ID、总PV统计量、总IP统计量
 */
@Controller
@RequestMapping("/cmc")
public class CounterTotalController {

	/**
	 * Same escaping as in the settings controller: HTML entities, plus &#39; for apostrophes,
	 * since values sit in single-quoted attributes. Null stays null.
	 */
	private static String html(String s) {
		String escaped = StringEscapeUtils.escapeHtml(s);
		return escaped == null ? null : escaped.replace("'", "&#39;");
	}

	/**
	 * Builds the search form from the current filters, then writes one table row per result.
	 * pageNo and pageSize default to 1 and 20 when absent or not numeric.
	 */
	@RequestMapping("/total_list.jsp")
	protected void totalList(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		int pageNo = NumberUtils.toInt(req.getParameter("pageNo"), 1);
		int pageSize = NumberUtils.toInt(req.getParameter("pageSize"), 20);
		long targetId = T.longValue(req.getParameter("targetId"), 0);
		String orderBy = T.stringValue(req.getParameter("orderBy"), "target_id");
		String sortType = T.stringValue(req.getParameter("sortType"), "desc");
		String targetType = T.stringValue(req.getParameter("targetType"), "");
		
		CounterTotalService counterTotalService = CounterTotalService.instance();
		Pager<CounterTotal> pager =  counterTotalService.page(pageNo, pageSize, targetId, targetType, orderBy, sortType);
		// A plain list URL without a query string; the GET form supplies targetId, targetType,
		// orderBy and sortType as its fields.
		String thisUrl = EnvUtils.getEnv().getRoot() + "/total_list.jsp";
		List<CounterTotal> list = null;
		if(pager != null){
			list = pager.getResultList();
		}
		
		resp.setCharacterEncoding("GBK");
		PrintWriter out = resp.getWriter();
		out.print(HtmlTemp.getHeader("目标总统计", "", ""));
		StringBuffer sbb = new StringBuffer();
		sbb.append("<body>").append("<div class='main'>").append("<div class='head'>");
		sbb.append("<div class='channelName'>").append("<i class='ico2'></i>");
		sbb.append("<i class='title'>").append("目标总统计").append("</i>");
		sbb.append("</div><div class='clear'></div></div>");
		sbb.append("<div class='searchBox'>");
		sbb.append("<form action=").append(thisUrl).append(" method='get' id='searchForm' name='searchForm'>");
		// A targetId of 0 or less means no filter and leaves the box empty.
		if(targetId > 0){
			sbb.append("<i class='note'>目标ID：</i><i><input type='text' name='targetId' size='10' value='")
					.append(targetId).append("'/></i>");
		}else{
			sbb.append("<i class='note'>目标ID：</i><i><input type='text' name='targetId' size='10' value=''/></i>");
		}
		sbb.append("<i class='note'>目标类型：</i><i><input type='text' name='targetType' size='15' value='").append(html(targetType)).append("'/></i>");
		sbb.append("<i class='note'>排序：</i>")
				.append("<i>");
		// The orderBy that matches one of the three columns is marked selected. Any other value
		// marks none, so the browser shows ID.
		String selected_id = "",selected_pv="",selected_ip = "";
		if("target_id".equals(orderBy)){
			selected_id = "selected";
		}else if("pv_total".equals(orderBy)){
			selected_pv = "selected";
		}else if("ip_total".equals(orderBy)){
			selected_ip = "selected";
		}
		sbb.append("<select name='orderBy' class='select1'>");
		sbb.append("<option value='target_id' ").append(selected_id).append(">ID</option>");
		sbb.append("<option value='pv_total' ").append(selected_pv).append(">pv总数</option>");
		sbb.append("<option value='ip_total' ").append(selected_ip).append(">ip总数</option>");
		sbb.append("</select>&nbsp;");
		String sortType_desc = "", sortType_asc = "";
		if ("desc".equals(sortType)) {
			sortType_desc = "selected";
		} else if ("asc".equals(sortType)) {
			sortType_asc = "selected";
		}
		sbb.append("<select name='sortType' class='select1'>");
		sbb.append("<option value='desc' ").append(sortType_desc).append(">降序</option>");
		sbb.append("<option value='asc' ").append(sortType_asc).append(">升序</option>");
		sbb.append("</select></i><i><input class='searchBtn' type='submit' value='查询'/></i>");
		sbb.append("</form></div>");
		out.println(sbb.toString());
		out.print(HtmlTemp.getHeader("计数器统计列表", "", ""));
		out.println("<div class='tableBox' id='tableBox'>");
		out.println("<form action='#' method='post' id='mainForm' name='mainForm'>");
		out.println("<table width='100%' border='1' bordercolor='#a4b3db' cellspacing='0' cellpadding='0'>");
		out.println("<thead><tr>");
		out.println("<th>目标ID</th>");
		out.println("<th>目标类型</th>");
		out.println("<th>pv总数</th>");
		out.println("<th>ip总数</th>");
		out.println("</tr></thead>");
		out.println("<tbody>");
		if(list != null && list.size() > 0){
			for(int i = 0; i < list.size(); i++){
				StringBuffer sb = new StringBuffer();
				CounterTotal counter = list.get(i);
				// Striping counts from one: index 0 gets class odd, index 1 gets even.
				if(i % 2 == 1){
					sb.append("<tr class='even'>");
				}else{
					sb.append("<tr class='odd'>");
				}
				sb.append("<td>").append(counter.getTargetId()).append("</td>");
				// The null check is needed because appending a null String to a StringBuffer
				// writes the text null; a missing type shows as an empty cell instead.
				sb.append("<td>").append(counter.getTargetType() == null ? "" : html(counter.getTargetType())).append("</td>");
				sb.append("<td>").append(counter.getPvTotal()).append("</td>");
				sb.append("<td>").append(counter.getIpTotal()).append("</td></tr>");
				
				out.println(sb.toString());
			}
		}
		out.println("</tbody></table></form><div class='clear'></div>");
		// The pager is drawn even when the service returned null, in which case the table body
		// above is empty.
		out.println(HtmlTemp.getPager(pager, req));
		out.println("</div></body>");
	}
}
