/*
 * Renders an HTML page of daily counter records for one target over a date range, shown both as a
 * table and as a flot line chart. The request parameters filter and sort a CounterService list.
 * The list is walked twice: first to build chart points (date in milliseconds plus IP or PV
 * count), then to print table rows. The points are embedded as a JavaScript array that the inline
 * script turns into plot data. The search form submits back to this page with the current values
 * preselected, and echoed text is HTML-escaped.
 */
package cn.com.pc.cmc.controller;

import cn.com.pc.cmc.entity.Counter;
import cn.com.pc.cmc.entity.JsonTemp;
import cn.com.pc.cmc.service.CounterService;
import cn.com.pc.cmc.service.SettingService;
import cn.com.pc.cmc.util.EnvUtils;
import cn.com.pc.cmc.util.HtmlTemp;
import cn.com.pc.cmc.util.T;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/cmc")
public class CounterListController {

	@RequestMapping("/counter_list.jsp")
	protected void counterList(HttpServletRequest req,
			HttpServletResponse resp) throws ServletException, IOException {

		// Defaults: tid 0, empty type, order by rec_date descending, and flotType 2, which charts
		// PV; flotType 1 charts IP.
		long tid = T.longValue(
				req.getParameter("tid"), 0);
		String type = T.stringValue(req.getParameter("type"), "");
		String orderBy = T.stringValue(
				req.getParameter("orderBy"),"rec_date");
		String sortType = T.stringValue(
				req.getParameter("sortType"),"desc");
		int flotType = T.intValue(req.getParameter("flotType"),2);
		String dateBegin = T.stringValue(req.getParameter("dateBegin"),"");
		String dateEnd = T.stringValue(req.getParameter("dateEnd"),"");
		// A blank start date becomes one month before now in yyyy-MM-dd form, and a blank end
		// becomes T.getToday() formatted by T.format.
		if( T.isBlank(dateBegin) ){
			dateBegin = T.format(T.addMonth(T.getNow(),-1),"yyyy-MM-dd");
		}
		if( T.isBlank(dateEnd) ){
			dateEnd = T.format(T.getToday());
		}

		CounterService counterService = CounterService.instance();
		List<Counter> list = counterService.getList(tid, type, orderBy, sortType,dateBegin,dateEnd);

		// The form's action is built from the environment root, so each search returns to this
		// page.
		String thisUrl = EnvUtils.getEnv().getRoot()
				+ "/counter_list.jsp";
		List<String> jsonArray = null;
		// jsonArray stays null when there are no rows; the script section below then substitutes
		// an empty object.
		if( list != null && list.size() > 0 ){
			jsonArray = new ArrayList<String>();
			for( int i = 0 ; i < list.size() ; i++ ){
				Counter cr = list.get(i);
				JsonTemp json = new JsonTemp();
				// Date.getTime gives milliseconds since the epoch, the unit flot's time axis
				// reads.
				json.put("date", cr.getRecDate().getTime());
				// Any flotType other than 1 charts PV. For example, 3 plots PV while neither
				// option below is marked selected.
				if( flotType == 1 ){
					json.put("count", cr.getIp());
				}else{
					json.put("count", cr.getPv());
				}
				jsonArray.add(json.toString());
			}
		}
		
		// GBK must be set before getWriter, because the writer fixes its charset when it is
		// created.
		resp.setCharacterEncoding("GBK");
		PrintWriter out = resp.getWriter();
		
		out.print(HtmlTemp.getHeader("目标日计统计", "",""));

		StringBuffer sbb = new StringBuffer();
		sbb.append("<body>").append("<div class='main'>")
				.append("<div class='head'>");
		sbb.append("<div class='channelName'>").append("<i class='ico2'></i>");
		sbb.append("<i class='title'>").append("目标日计统计").append("</i>");
		sbb.append("</div><div class='clear'></div></div>");
		sbb.append("<div class='searchBox'>");
		// Submitting by GET sends the fields below back as the same request parameters this
		// handler reads at the top.
		sbb.append(
				"<form action=").append(thisUrl).append(
				" method=\'get\' id=\'searchForm\' name=\'searchForm\'>");
		sbb.append("&nbsp;<i class=\'note\'>选择图表类型:</i>");
		sbb.append("<i class=\'note\'><select name='flotType' class=\'select1\'>");
		String selected_ipf = "";
		String selected_pvf = "";
		if( flotType ==1 ){
			selected_ipf = "selected";
		}else if( flotType == 2 ){
			selected_pvf = "selected";
		}
		sbb.append("<option value=\"1\" ").append(selected_ipf).append(">IP总数情况</option>");
		sbb.append("<option value=\"2\" ").append(selected_pvf).append(">PV总数情况</option>");
		sbb.append("</select></i>");
		// A tid of 0, the default for a missing id, shows an empty box instead of 0.
		sbb.append("&nbsp;<i class=\'note\'>目标ID：</i>").append("<i class=\'note\'><input type='text' name='tid' size='10' value='").append( tid == 0 ? "" : tid).append("' title='请输入目标Id'/></i>");
		// Echoed text goes through escapeHtml because it sits inside single-quoted attributes,
		// where a quote in the input would otherwise end the attribute early.
		sbb.append("&nbsp;<i class=\'note\'>目标类型：</i>").append("<i class=\'note\'><input type='text' name='type' size='15' value='").append( escapeHtml(type) ).append("' title='请输入目标类型'/></i>&nbsp;");
		sbb.append("<i class=\'note\'>记录日期：</i>");
		sbb.append("<i class=\'note\'><input type='text' id='dateBegin' readonly='readonly' name='dateBegin' value='").append(escapeHtml(dateBegin)).append("' size='15' class=\'Wdate valid\' title='请选择日期'/>");
		sbb.append("至<input type='text' id='dateEnd' readonly='readonly' name='dateEnd' value='").append(escapeHtml(dateEnd)).append("' size='15' class=\'Wdate valid\' title='请选择日期'/>")
		.append("</i>");
		sbb.append("<i class=\'note\'>排序:</i>").append("<i class=\'note\'>");
		String selected_rec_date = "";
		String selected_target_id = "";
		String selected_ip_total = "";
		String selected_pv_total = "";
		// Only the four strings tested here mark an option. Any other value leaves all options
		// unmarked, while getList still receives orderBy as given.
		if( "target_id".equals(orderBy) ){
			selected_target_id = "selected";
		}else if( "rec_date_id".equals(orderBy) ){
			selected_rec_date = "selected";
		}else if( "ip".equals(orderBy) ){
			selected_ip_total = "selected";
		}else if( "pv".equals(orderBy) ){
			selected_pv_total = "selected";
		}
		sbb.append("<select name='orderBy' class=\'select1\'>");
        sbb.append("<option value='rec_date' ").append(selected_rec_date).append(">记录时间</option>");
        sbb.append("<option value='target_id' ").append(selected_target_id).append(">目标id</option>");
        sbb.append("<option value='ip' ").append(selected_ip_total).append(">ip总数</option>");
        sbb.append("<option value='pv' ").append(selected_pv_total).append(">pv总数</option>");
        sbb.append("</select>&nbsp;");
        String sortType_desc = "";
        String sortType_asc = "";
        // The sort direction follows the same pattern: only desc or asc mark an option.
        if( "desc".equals(sortType) ){
        	sortType_desc = "selected";
        }else if("asc".equals(sortType)){
        	sortType_asc = "selected";
        }
        sbb.append("<select name='sortType' class=\'select1\'>");
        sbb.append("<option value='desc' ").append(sortType_desc).append(">降序</option>");
        sbb.append("<option value='asc' ").append(sortType_asc).append(">升序</option>");
        sbb.append("</select></i>")
				.append("<i><input class=\'searchBtn\' type=\'submit\' value=\'查询\'/></i>");
		sbb.append("</form>")
				.append("</div>");
		out.println(sbb.toString());

		//趋势图
		out.println("<div><div id=\"placeholder\" style=\"width:98%;height:300px\"></div>");
		// #show is an absolutely positioned, hidden tooltip that the hover handler below fills and
		// moves next to the hovered point.
		out.println("<div id=\"show\" style=\"position:absolute;background-color:pink;display:none;\"></div></div>");
		
		out.println("<div class='tableBox' id='tableBox'>");
		out.println(
				"<form action=\'#\' method=\'post\' id=\'mainForm\' name=\'mainForm\'>");
		out.println(
				"<table width='100%' border='1' bordercolor='#a4b3db' cellspacing='0' cellpadding='0'>");
		out.println("<thead><tr>");
		out.println("<th>ID</th>");
		out.println("<th>目标ID</th>");
		out.println("<th>pv数</th>");
		out.println("<th>IP数</th>");
		out.println("<th>目标类型</th>");
		out.println("<th>记录日期</th>");
		out.println("</tr></thead>");
		out.println("<tbody>");

		if( list != null && list.size() > 0 ){
			for( int i = 0 ; i < list.size() ; i++ ){
				StringBuffer sb = new StringBuffer();
				Counter counter = list.get(i);
				// Row classes alternate by index: the first row (i = 0) is odd and the second (i =
				// 1) is even, counting from one as a reader would.
				if( i % 2 == 1 ){
					sb.append("<tr class='even'>");
				}else{
					sb.append("<tr class='odd'>");
				}
				sb.append("<td>").append( counter.getId() ).append("</td>");
				sb.append("<td>").append( counter.getTargetId() ).append("</td>");
				sb.append("<td>").append( counter.getPv() ).append("</td>");
				sb.append("<td>").append( counter.getIp() ).append("</td>");
				// A null target type is shown blank; otherwise it is escaped like the other echoed
				// text.
				sb.append("<td>").append( counter.getTargetType() == null ? "" : escapeHtml(counter.getTargetType())).append("</td>");
				sb.append("<td>").append( T.format(counter.getRecDate(), "yyyy-MM-dd") ).append("</td></tr>");
				out.println( sb.toString() );
			}
		}

		out.println("</tbody></table></form><div class='clear'></div>");
		
		// With no rows the script gets {}: its length is undefined, so the loop never runs and the
		// chart plots an empty series.
		String data = "";
		if( jsonArray != null && jsonArray.size() > 0 ){
			data = jsonArray.toString();
		}else{
			data = "{}";
		}
		StringBuilder ieflot = new StringBuilder();
		SettingService settingService = SettingService.instance();
		// The IE canvas script location comes from the excanvas_min setting, with a fixed URL
		// passed in as the fallback.
		String excanvas_min = settingService.getValueByName("excanvas_min", "http://extflot.googlecode.com/svn/trunk/excanvas.js");
		ieflot.append("<!--[if IE]><script language=\"javascript\" type=\"text/javascript\" src=").append("\"").append(excanvas_min).append("\"").append("></script><![endif]-->");
		out.println(ieflot.toString());
		// data is inserted as a literal. Each element is a JsonTemp string with date and count, so
		// jslb is an array of objects read by field name below.
		out.println("<script>$(function () {var jslb =" + data + ";");
		out.println("var d1 = [];");
		out.println("for(var i = 0; i < jslb.length; i++){");
		out.println("var a1 = [];");
		out.println("a1[0] = jslb[i].date;");
		out.println("a1[1] = jslb[i].count;");
		out.println("d1[i] = a1;}");
		// flotType is copied into the script to pick the legend label; values other than 1 or 2
		// leave the label empty.
		out.println("var type =" + flotType +";");
		out.println("var label = \"\";");
		out.println(" if(type == 1){");
		out.println("label = \"IP总数情况\";");
		out.println("}else if(type == 2){");
		out.println("label = \"PV总数情况\";");
		out.println("}");
		out.println("var data = [");
		out.println("{");
		out.println(" label: label,");
		out.println(" data: d1");
		out.println("}];");
		out.println(" var options = {");
		out.println(" lines: { show: true },");
		out.println("points: { show: true },");
		out.println(" legend: { noColumns: 2 },");
		out.println("grid: { hoverable: true, clickable: true },");
		// The x axis is in time mode, reading the millisecond dates, labelled year-month-day with
		// a tick every two days. The y axis starts at 0.
		out.println(" xaxis: { tickDecimals: 0, mode:'time',timeformat: \"%y-%m-%d\",tickSize:[2, \"day\"] },");
		out.println(" yaxis: { min: 0 },");
		out.println("selection: { mode: \"x\" }");
		out.println("};");
		out.println("var placeholder = $(\"#placeholder\");");
		out.println("var plot = $.plot(placeholder, data, options);");
		out.println("$(\"#placeholder\").bind(\"plothover\", function (event, pos, item) {");
		out.println("var showDiv = $(\"#show\");");
		out.println("if(item){");
		// On hover, item.datapoint holds [milliseconds, count]. getMonth is zero-based, hence the
		// +1. The tooltip shows the date, the weekday and the count, placed 20 pixels above the
		// point.
		out.println("var date = new Date(item.datapoint[0]);");
		out.println("var dateStr = date.getFullYear()+\"-\"+(date.getMonth()+1)+\"-\"+date.getDate();");
		out.println("var day = getDay(date.getDay());");
		out.println(" $(\"#show\").html(dateStr+\"(\"+day+\")：\"+item.datapoint[1]);");
		out.println("showDiv.css(\"top\",item.pageY-20);");
		out.println("showDiv.css(\"left\",item.pageX);");
		out.println("showDiv.fadeIn();");
		out.println("}else{");
		out.println("showDiv.hide();}});");
		out.println("});");
		// getDay maps JavaScript's Date.getDay value, 0 for Sunday through 6 for Saturday, to the
		// Chinese weekday character.
		out.println("function getDay(day){");
		out.println("switch(day){");
		out.println("case 0 : return '日'; break;");
		out.println("case 1 : return '一'; break;");
		out.println("case 2 : return '二'; break;");
		out.println("case 3 : return '三'; break;");
		out.println("case 4 : return '四'; break;");
		out.println("case 5 : return '五'; break;");
		out.println("case 6 : return '六'; break;");
		out.println("}}");
		out.println("</script>");
		out.println("</div></body>");
	}

	// escapes text placed into HTML element content or quoted attributes
	private static String escapeHtml(String value) {
		// null becomes an empty string, so callers can pass getter results directly.
		if( value == null ){
			return "";
		}
		// & is replaced first; done later, it would turn the &lt; just produced into &amp;lt;. For
		// example, a<'b becomes a&lt;&#39;b.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
}
