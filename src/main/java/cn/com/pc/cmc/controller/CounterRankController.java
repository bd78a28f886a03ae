/*
 * Serves an admin page that lists counter rank records and plots one of their totals over time.
 * One request runs top to bottom: read and clamp the query parameters, fetch the records once from
 * CounterRankService, turn each record into a small JSON point, then write the HTML header, search
 * form, chart area, table and inline script straight to the response writer. The same list feeds
 * both the table rows and the chart points, so they always show the same records in the same
 * order. The script at the end expects jQuery and the Flot `$.plot` function to be on the page
 * already.
 */
package cn.com.pc.cmc.controller;

import cn.com.pc.cmc.entity.CounterRank;
import cn.com.pc.cmc.entity.JsonTemp;
import cn.com.pc.cmc.entity.type.TypeEnum;
import cn.com.pc.cmc.service.CounterRankService;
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
import org.springframework.web.util.HtmlUtils;

/**
 * Spring keeps a single instance of this controller and it holds no fields, so all per-request
 * state lives in local variables of the handler.
 */
@Controller
@RequestMapping("/cmc")
public class CounterRankController {


 
    /**
     * Writes the whole page itself and returns nothing, so Spring resolves no view. The form
     * submits back to this same URL with GET, so every search reloads the page with new
     * parameters.
     */
    @RequestMapping("/rank_list.jsp")
    protected void rankList(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        String orderBy = T.stringValue(req.getParameter("orderBy"), "create_at");
        String sortType = T.stringValue(req.getParameter("sortType"),"desc");
        // Only ip_total and pv_total are kept as sort columns; any other value becomes create_at.
        // The value reaches the service call below, so nothing outside these three names gets
        // through.
        if (!"ip_total".equals(orderBy) && !"pv_total".equals(orderBy)) {
            orderBy = "create_at";
        }
        // Any sort direction other than asc is forced to desc, so the direction is always one of
        // two values.
        if (!"asc".equals(sortType)) {
            sortType = "desc";
        }
        int type = T.intValue(req.getParameter("type"),0);
        long tid = T.longValue(req.getParameter("tid"),0L);
        String targetType = T.stringValue(req.getParameter("targetType"),"");
        // flotType picks the charted total: 1 charts IP totals and every other value charts PV
        // totals. The default of 2 makes PV the initial chart.
        int flotType = T.intValue(req.getParameter("flotType"),2);
        String dateBegin = T.stringValue(req.getParameter("dateBegin"),"");
        String dateEnd = T.stringValue(req.getParameter("dateEnd"),"");
        // A blank begin date defaults to `T.addMonth(T.getNow(), -1)`, formatted as yyyy-MM-dd,
        // and a blank end date defaults to `T.format(T.getToday())`. The chosen values are echoed
        // back into the form.
        if(T.isBlank(dateBegin)){
        	dateBegin =  T.format(T.addMonth(T.getNow(),-1),"yyyy-MM-dd");
        }
        if(T.isBlank(dateEnd)){
        	dateEnd =  T.format(T.getToday());
        }
        CounterRankService counterRankService = CounterRankService.instance();
        
        List<CounterRank> list = counterRankService.getList(type, tid, targetType, orderBy, sortType, dateBegin, dateEnd);
        
        String thisUrl = EnvUtils.getEnv().getRoot() + "/rank_list.jsp";
        // This stays null when the service returns null or an empty list. The script section later
        // checks for that case.
        List<String> jsonArray =null;
                
        if(list !=null && list .size()>0){
        	jsonArray = new ArrayList<String>();
    		for(int i=0;i<list.size();i++){
    			CounterRank cr = list.get(i);
    			JsonTemp json = new JsonTemp();
    			// Each point holds the record's creation time from `getTime()` as `date` and the
    			// chosen total as `count`. The page script reads these same two keys, so renaming
    			// one here breaks the chart.
    			json.put("date", cr.getCreateAt().getTime());
    			if(flotType==1){
    				json.put("count", cr.getIpTotal());
    			}else{
    				json.put("count", cr.getPvTotal());
    			}
    			jsonArray.add(json.toString());
    		}
        }
        
        // The charset must be set before `getWriter()` is called. The servlet API ignores it once
        // the writer exists.
        resp.setCharacterEncoding("GBK");
        PrintWriter out = resp.getWriter();
        
        out.print(HtmlTemp.getHeader("目标排行榜", "", ""));

        StringBuffer sbb = new StringBuffer();

        sbb.append("<body>").append("<div class='main'>").append("<div class='head'>");
        sbb.append("<div class='channelName'>").append("<i class='ico2'></i>");
        sbb.append("<i class='title'>").append("目标排行榜").append("</i>");
        sbb.append("</div><div class='clear'></div></div>");

        // 搜索栏
        sbb.append("<div class='searchBox'>");
        sbb.append("<form action=").append(thisUrl).append(" method='get' id='searchForm' name='searchForm'>");
        sbb.append("<i class='note'>选择图表类型：</i>");
        sbb.append("<i class='note'><select name='flotType' class='select1'>");
        String selected_ip = "";
        String selected_pv = "";
        // Only flotType 1 or 2 marks an option as selected. Any other value still charts PV, but
        // the dropdown then shows its first option.
        if(flotType==1) selected_ip = "selected";
        else if(flotType==2) selected_pv = "selected";
        sbb.append("<option value=\"1\" ").append(selected_ip).append(">IP总数情况</option>");  
        sbb.append("<option value=\"2\" ").append(selected_pv).append(">PV总数情况</option>");
        sbb.append("</select></i>");
        
        sbb.append("&nbsp;<i class='note'>目标ID：</i><i><input type='text' name='tid' size='10' value='");
        // A tid of 0 is the unset default and is shown as an empty box rather than "0".
        sbb.append(tid == 0L ? "" : tid).append("' title='请输入目标ID'/></i>");
        
        sbb.append("&nbsp;<i class='note'>目标类型：</i><i><input type='text' name='targetType' size='15' value='");
        // Free-text values are HTML-escaped before they go into single-quoted attributes, so a
        // quote in the input cannot close the attribute early.
        sbb.append(HtmlUtils.htmlEscape(targetType)).append("' title='请输入目标类型'/></i>");
        
        sbb.append("&nbsp;<i class='note'>创建日期：</i>");
        sbb.append("<i class='note'><input type='text' id='dateBegin' readonly='readonly' name='dateBegin' value='");
        sbb.append(HtmlUtils.htmlEscape(dateBegin)).append("' size='15' class='Wdate valid' title='请选择日期'/>");
        sbb.append(" 至 <input type='text' id='dateEnd' readonly='readonly' name='dateEnd' value='");
        sbb.append(HtmlUtils.htmlEscape(dateEnd)).append("' size='15' class='Wdate valid' title='请选择日期'/>");
        sbb.append("</i>");
        
        sbb.append("&nbsp;<i class='note'>类型：</i>");
        sbb.append("<i class='note'><select name='type' class='select1'>");
        sbb.append("<option value=\"\">全部</option>");
        String selected_week = "";
        String selected_month = "";
        // The week and month checks compare against TypeEnum. The option values are the literals 1
        // and 2, and the "all" option posts an empty type.
        if(type==TypeEnum.WEEKLY.getType()) selected_week = "selected";
        else if(type==TypeEnum.MONTHLY.getType()) selected_month = "selected";
        sbb.append("<option value=\"1\" ").append(selected_week).append(">周排行榜</option>");  
        sbb.append("<option value=\"2\" ").append(selected_month).append(">月排行榜</option>");
        sbb.append("</select></i>");
        
        sbb.append("&nbsp;<i class='note'>排序：</i>");
        sbb.append("<i class='note'>");

        // order by
        String selected_ip_total = "";
        String selected_createAt = "";
        String selected_pv_total = "";
        // Because orderBy was clamped above, exactly one of these three branches always matches.
        if ("create_at".equals(orderBy))
            selected_createAt = "selected";
        else if ("ip_total".equals(orderBy))
            selected_ip_total = "selected";
        else if ("pv_total".equals(orderBy))
            selected_pv_total = "selected";
        sbb.append("<select name='orderBy' class='select1'>");
        sbb.append("<option value='create_at' ").append(selected_createAt).append(">创建时间</option>");
        sbb.append("<option value='ip_total' ").append(selected_ip_total).append(">IP总数</option>");
        sbb.append("<option value='pv_total' ").append(selected_pv_total).append(">Pv总数</option>");
        sbb.append("</select>&nbsp;");

        // sort type
        String sortType_desc = "";
        String sortType_asc = "";
        // After the clamp, sortType is always desc or asc, so one of the two options is always
        // marked.
        if ("desc".equals(sortType))
            sortType_desc = "selected";
        else if ("asc".equals(sortType))
            sortType_asc = "selected";
        sbb.append("<select name='sortType' class='select1'>");
        sbb.append("<option value='desc' ").append(sortType_desc).append(">降序</option>");
        sbb.append("<option value='asc' ").append(sortType_asc).append(">升序</option>");
        sbb.append("</select></i><i><input class='searchBtn' type='submit' value='查询'/></i>");

        sbb.append("</form></div>");
        out.println(sbb.toString());
        
        //绘制Flot图表开始
        //画布
        out.println("<div><div id=\"placeholder\" style=\"width:98%;height:300px\"></div>");
        out.println("<div id=\"show\" style=\"position:absolute;background-color:pink;display:none;\"></div></div>");
        //绘制Flot图表结束

        // 表格
        out.println("<div class='tableBox' id='tableBox'>");
        out.println("<form action='#' method='post' id='mainForm' name='mainForm'>");
        out.println("<table width='100%' border='1' bordercolor='#a4b3db' cellspacing='0' cellpadding='0'>");
        out.println("<thead><tr>");

        out.println("<th>ID</th>");
        out.println("<th>目标ID</th>");
        out.println("<th>目标类型</th>");
        out.println("<th>pv总数</th>");
        out.println("<th>IP总数</th>");
        out.println("<th>类型</th>");
        out.println("<th>创建日期</th>");
       
        out.println("</tr></thead>");
        out.println("<tbody>");

        if (list != null && list.size() > 0){
            for (int i = 0; i < list.size(); i++) {
                StringBuffer sb = new StringBuffer();
                CounterRank counterRank = list.get(i);
                // Row index 0 gets class odd and index 1 gets class even, so the classes alternate
                // starting from the first row as odd.
                if (i % 2 == 1)                	
                    sb.append("<tr class='even'>");                
                else
                    sb.append("<tr class='odd'>");

                sb.append("<td>").append(counterRank.getId()).append("</td>");
                sb.append("<td>").append(counterRank.getTargetId()).append("</td>");
                // A null target type prints an empty cell. Any other value is escaped like the
                // form fields.
                sb.append("<td>").append(counterRank.getTargetType() == null ? "":HtmlUtils.htmlEscape(counterRank.getTargetType()))
                		.append("</td>");
                
                sb.append("<td>").append(counterRank.getPvTotal()).append("</td>");
                sb.append("<td>").append(counterRank.getIpTotal()).append("</td>");
                 
                // Only weekly and monthly types produce a type cell. For any other type value, no
                // cell is written at this position.
                if(counterRank.getType()==TypeEnum.WEEKLY.getType()){
                	sb.append("<td>").append("周排行榜").append("</td>");
                }else if(counterRank.getType()==TypeEnum.MONTHLY.getType()){
                	sb.append("<td>").append("月排行榜").append("</td>");
                }
                
                sb.append("<td>")
                  .append(T.format(counterRank.getCreateAt(), "yyyy-MM-dd HH:mm:ss"))
                  .append("</td></tr>");
                
                out.println(sb.toString());
            }
        }
        out.println("</tbody></table></form><div class='clear'></div>");

        //生成JSON和JS
        String data = "";
        // `ArrayList.toString()` joins the JSON strings as "[a, b]", which is a JavaScript array
        // literal. For example, two points become `[{...}, {...}]`.
        if (jsonArray!=null && !jsonArray.isEmpty() ){
            data = jsonArray.toString();
        }else{
            // With no rows, jslb becomes an empty object. Its `length` is undefined, so the loop
            // `i < jslb.length` never runs and the chart plots an empty series.
            data = "{}";
        }
        
        
        StringBuilder ieflot = new StringBuilder();
        SettingService settingService = SettingService.instance();
        // The IE conditional comment loads a canvas shim only for old IE. Its URL comes from the
        // excanvas_min setting, with a fixed fallback used when the setting is absent.
        ieflot.append("<!--[if IE]><script language=\"javascript\" type=\"text/javascript\" src=\"");
        ieflot.append(settingService.getValueByName("excanvas_min", "http://extflot.googlecode.com/svn/trunk/excanvas.js"));
        ieflot.append("\"></script><![endif]-->");
        out.println(ieflot.toString());
        
        // The data string is written directly into the script as a literal, so the JSON built
        // above must stay valid JavaScript.
        out.println("<script>$(function () {"+"var jslb ="+data+";");
		out.println("var d1 = [];");
		// Each JSON object becomes a [x, y] pair, which is the point format Flot expects for a
		// series.
		out.println("for(var i = 0; i < jslb.length; i++){");
		out.println("var a1 = [];");
		out.println("a1[0] = jslb[i].date;");
		out.println("a1[1] = jslb[i].count;");
		out.println("d1[i] = a1;}");
		// The label follows the same flotType codes as the Java side. Any value other than 1 or 2
		// leaves the label empty, while the data still holds PV totals.
		out.println("var type ="+flotType+";");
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
		// In time mode, Flot reads x values as millisecond timestamps. `tickSize [2, "day"]`
		// places a tick every two days, and yaxis min 0 keeps the axis from starting above zero.
		out.println(" xaxis: { tickDecimals: 0, mode:'time',timeformat: \"%y-%m-%d\",tickSize:[2, \"day\"] },");
		out.println(" yaxis: { min: 0 },");
		out.println("selection: { mode: \"x\" }");
		out.println("};");
		out.println("var placeholder = $(\"#placeholder\");");
		out.println("var plot = $.plot(placeholder, data, options);");
		// On hover, the tooltip shows the point's date, its weekday and its count, placed 20px
		// above the point. Leaving a point hides the tooltip.
		out.println("$(\"#placeholder\").bind(\"plothover\", function (event, pos, item) {");
		out.println("var showDiv = $(\"#show\");");
		out.println("if(item){");
		out.println("var date = new Date(item.datapoint[0]);");
		// JavaScript months are zero-based, hence the +1. For example, a point in January prints
		// month 1.
		out.println("var dateStr = date.getFullYear()+\"-\"+(date.getMonth()+1)+\"-\"+date.getDate();");
		out.println("var day = getDay(date.getDay());");
		out.println(" $(\"#show\").html(dateStr+\"(\"+day+\")：\"+item.datapoint[1]);");
		out.println("showDiv.css(\"top\",item.pageY-20);");
		out.println("showDiv.css(\"left\",item.pageX);");
		out.println("showDiv.fadeIn();");
		out.println("}else{");
		out.println("showDiv.hide();}});");
		out.println("});");
		// Maps `Date.getDay()` values 0 to 6, where 0 is Sunday, to the one-character weekday
		// names. Any other value returns undefined.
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

        // The closing tags end the main div opened at the top of the form section, then the body.
        out.println("</div></body>");
        
    }
}
