/*
 * Serves the admin pages for system settings: a filterable, paged list, an edit form used both to
 * add and to change a setting, a save handler and a delete handler. Each page is written as GBK
 * HTML straight to the response writer. The list links to the edit form and to the delete handler,
 * and the form posts to the save handler. Save and delete redirect back to the list, and pageNo
 * and pageSize are carried from page to page except after a delete. All entity access goes through
 * SettingService.instance().
 */
package cn.com.pc.cmc.controller;

import cn.com.pc.cmc.entity.Setting;
import cn.com.pc.cmc.service.SettingService;
import cn.com.pc.cmc.util.EnvUtils;
import cn.com.pc.cmc.util.HtmlTemp;
import cn.com.pc.cmc.util.Pager;
import cn.com.pc.cmc.util.T;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 系统相关配置
 */
@Controller
@RequestMapping("/cmc")
public class CounterSettingController {

	/**
	 * HTML-escapes text for both element bodies and single-quoted attribute values. escapeHtml
	 * leaves the apostrophe alone, so it is turned into &#39; here; otherwise a name like O'Neil
	 * would close value='...' early. A null input gives null.
	 */
	private static String html(String s) {
		String escaped = StringEscapeUtils.escapeHtml(s);
		return escaped == null ? null : escaped.replace("'", "&#39;");
	}

	/**
	 * Percent-encodes a query-string value using GBK bytes, matching the charset the pages are
	 * written in, so a space becomes '+'. URLEncoder throws on a null argument.
	 */
	private static String url(String s) throws IOException {
		return URLEncoder.encode(s, "GBK");
	}

	/**
	 * Renders the setting list: it reads the filter, sort and paging parameters, asks the service
	 * for one page, then writes a search form, the result table and the pager. Missing or
	 * non-numeric pageNo and pageSize fall back to 1 and 20.
	 */
	@RequestMapping("/setting_list.jsp")
	protected void settingList(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		int pageNo = NumberUtils.toInt(req.getParameter("pageNo"), 1);
		int pageSize = NumberUtils.toInt(req.getParameter("pageSize"), 20);
		long id = T.longValue(req.getParameter("id"), 0);
		String name = T.stringValue(req.getParameter("name"), "");
		String orderBy = T.stringValue(req.getParameter("orderBy"), "id");
		String sortType = T.stringValue(req.getParameter("sortType"), "desc");
		String dateBegin = T.stringValue(req.getParameter("dateBegin"), "");
		String dateEnd = T.stringValue(req.getParameter("dateEnd"), "");

		SettingService settingService = SettingService.instance();
		Pager<Setting> pager = settingService.page(pageNo, pageSize, id, name, orderBy, sortType, dateBegin, dateEnd);

		// Stays null when the service returns no pager, which leaves the table body empty rather
		// than failing.
		List<Setting> list = null;
		if (pager != null) {
			list = pager.getResultList();
		}
		// Must be set before getWriter() is called, or the writer would not use GBK.
		resp.setCharacterEncoding("GBK");
		PrintWriter out = resp.getWriter();
		// Builds the list URL with the current filters, each string URL-encoded (for example, name
		// 'a b' gives &name=a+b), and uses it as the search form's action.
		StringBuffer thisUrl = new StringBuffer(EnvUtils.getEnv().getRoot());
		thisUrl.append("/setting_list.jsp?id=").append(id).append("&name=").append(url(name)).append("&orderBy=")
				.append(url(orderBy)).append("&sortType=").append(url(sortType));
		thisUrl.append("&dateBegin=").append(url(dateBegin)).append("&dateEnd=").append(url(dateEnd));
		out.print(HtmlTemp.getHeader("系统配置", "", ""));
		StringBuffer sbb = new StringBuffer();
		sbb.append("<body>").append("<div class='main'>").append("<div class='head'>");
		sbb.append("<div class='channelName'>").append("<i class='ico2'></i>");
		sbb.append("<i class='title'>").append("系统配置").append("</i></div>");
		sbb.append("<div class='control'>");
		// The add link carries the current page and size, so the edit form's return button and the
		// save redirect can bring the user back to the same list page.
		sbb.append("<i class='rSpace'>快速操作：<a href='").append(EnvUtils.getEnv().getRoot())
				.append("/setting_edit.jsp?pageNo=");
		sbb.append(pageNo).append("&pageSize=").append(pageSize).append("'>新增</a></i>");
		sbb.append("</div> ");
		sbb.append("<div class='clear'></div></div>");
		sbb.append("<div class='searchBox'>");
		sbb.append("<form action=").append(thisUrl.toString())
				.append(" method='get' id='searchForm' name='searchForm'>");
		// An id of 0 or less means no id filter, so the box is shown empty instead of displaying
		// 0.
		if (id > 0) {
			sbb.append("<i class='note'>ID:</i><i><input type='text' name='id' value='").append(id).append("'/></i>");
		} else {
			sbb.append("<i class='note'>ID:</i><i><input type='text' name='id' value=''/></i>");
		}
		sbb.append("<i class='note'>配置名:</i><i><input type='text' name='name' value='").append(html(name))
				.append("'/></i>");
		sbb.append("<i class='note'>更新日期：");
		sbb.append("<input type='text' id='dateBegin' readonly='readonly' name='dateBegin' value='").append(html(dateBegin))
				.append("' size='25' class='Wdate valid'/>");
		sbb.append("至<input type='text' id='dateEnd' readonly='readonly' name='dateEnd' value='").append(html(dateEnd))
				.append("' size='25' class='Wdate valid'/>");
		sbb.append("</i>");
		sbb.append("<i class='note'>排序:</i>");
		sbb.append("<i class='note'>");
		// At most one option is marked selected. An orderBy other than id or create_at marks none,
		// so the browser shows the first option, ID.
		String selected_id = "", selected_createAt = "";
		if ("create_at".equals(orderBy)) {
			selected_createAt = "selected";
		} else if ("id".equals(orderBy)) {
			selected_id = "selected";
		}
		sbb.append("<select name='orderBy' class='select1'>");
		sbb.append("<option value='id' ").append(selected_id).append(">ID</option>");
		sbb.append("<option value='create_at' ").append(selected_createAt).append(">创建时间</option>");
		sbb.append("</select>&nbsp;");
		// A sortType other than desc or asc marks neither option, and the browser falls back to
		// the first one, descending.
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
		out.println("<div class='tableBox' id='tableBox'>");
		out.println("<form action='#' method='post' id='mainForm' name='mainForm'>");
		out.println("<table width='100%' border='1' bordercolor='#a4b3db' cellspacing='0' cellpadding='0'>");
		out.println("<thead><tr>");
		out.println("<th width='5%'>ID</th>");
		out.println("<th width='15%'>配置名</th>");
		out.println("<th width='15%'>配置值</th>");
		out.println("<th width='25%'>说明</th>");
		out.println("<th width='15%'>创建日期</th>");
		out.println("<th width='15%'>更新日期</th>");
		out.println("<th width='10%'>操作</th>");
		out.println("</tr></thead>");
		out.println("<tbody>");
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				StringBuffer sb = new StringBuffer();
				Setting setting = list.get(i);
				// Rows are striped counting from one: index 0 is the first row and gets class odd,
				// index 1 gets even, and so on.
				if (i % 2 == 1) {
					sb.append("<tr class='even'>");
				} else {
					sb.append("<tr class='odd'>");
				}
				sb.append("<td>").append(setting.getId()).append("</td>");
				sb.append("<td>").append(html(setting.getName())).append("</td>");
				sb.append("<td>").append(html(setting.getValue())).append("</td>");
				sb.append("<td>").append(html(setting.getDescription())).append("</td>");
				sb.append("<td>").append(T.format(setting.getCreateAt(), "yyyy-MM-dd HH:mm:ss")).append("</td>");
				sb.append("<td>").append(T.format(setting.getUpdateAt(), "yyyy-MM-dd HH:mm:ss")).append("</td>");
				// Edit and delete links pass the row id. The edit link also keeps pageNo and
				// pageSize, while the delete link asks for a browser confirm before navigating.
				sb.append("<td>").append("<a href='").append(EnvUtils.getEnv().getRoot())
						.append("/setting_edit.jsp?pageNo=").append(pageNo);
				sb.append("&pageSize=").append(pageSize).append("&id=").append(setting.getId()).append("'>修改</a>");
				sb.append("&nbsp;<a href='").append(EnvUtils.getEnv().getRoot()).append("/setting_del_do.jsp?id=")
						.append(setting.getId());
				sb.append("' onclick='return confirm(\"确定要删除该配置吗?\")'>删除</a>").append("</td></tr>");

				out.println(sb.toString());
			}
		}
		out.println("</tbody></table></form><div class='clear'></div>");
		// The pager is given the request as well, and receives null when the service returned
		// none.
		out.println(HtmlTemp.getPager(pager, req));
		out.println("</div></body>");
		out.close();
	}

	/**
	 * 配置编辑入口
	 */
	@RequestMapping("/setting_edit.jsp")
	protected void editSetting(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		int pageNo = NumberUtils.toInt(req.getParameter("pageNo"), 1);
		int pageSize = NumberUtils.toInt(req.getParameter("pageSize"), 20);
		long id = NumberUtils.toLong(req.getParameter("id"), 0);

		SettingService counterSettingService = SettingService.instance();
		// An absent or non-numeric id becomes 0 and is looked up like any other. When find returns
		// null the page switches to add mode, and that one null check chooses the title, the empty
		// hidden id and the blank fields below.
		Setting counterSetting = counterSettingService.find(id);

		resp.setCharacterEncoding("GBK");
		PrintWriter out = resp.getWriter();
		String title = null;
		if (counterSetting == null) {
			title = "添加配置";
		} else {
			title = "修改配置";
		}
		out.print(HtmlTemp.getHeader(title, "", HtmlTemp.validateJs()));
		StringBuffer sbb = new StringBuffer();
		sbb.append("<body>").append("<div class='main'>").append("<div class='head'>");
		sbb.append("<div class='channelName'>").append("<i class='ico2'></i>");
		sbb.append("<i class='title'>").append(title).append("</i>");
		sbb.append("</div><div class='clear'></div></div>");
		out.println(sbb.toString());
		StringBuffer sb = new StringBuffer();
		sb.append("<div class='dialog'>");
		// The form posts to the save handler with pageNo and pageSize in its action URL, so the
		// redirect after saving returns to the list page the user came from.
		sb.append("<form action='").append(EnvUtils.getEnv().getRoot()).append("/setting_edit_do.jsp?pageNo=")
				.append(pageNo).append("&pageSize=").append(pageSize)
				.append("' method='post' id='tagForm' name='tagForm'>");
		// In edit mode the hidden id tells the save handler which record to change; in add mode it
		// is sent empty.
		if (counterSetting != null) {
			sb.append("<input type='hidden' id='id' name='id' value='").append(counterSetting.getId()).append("'>");
		} else {
			sb.append("<input type='hidden' id='id' name='id' value=''>");
		}
		sb.append("<div class='pannel'>");
		sb.append("<table><tbody><tr class='prop'><td class='name'>配置名：</td>");
		sb.append("<td class='value' nowrap='nowrap'>");
		// Existing values are HTML-escaped because they go into single-quoted value attributes and
		// a textarea body.
		if (counterSetting != null) {
			sb.append("<input type='text' size='30' value='").append(html(counterSetting.getName()))
					.append("' name='name' id='name'/>");
			sb.append("</td><td class='tooltip'><div id='nameTip'></div></td>");
			sb.append("</tr><tr class='prop'><td class='name'>配置值：</td>");
			sb.append("<td class='value' nowrap='nowrap'>");
			sb.append("<input type='text' size='30' value='").append(html(counterSetting.getValue()))
					.append("' name='value' id='value'/>");
			sb.append("</td>");
			sb.append("<td class='tooltip'><div id='enameTip'></div></td>");
			sb.append("</tr><tr class='prop'><td class='name'>说明：</td>");
			sb.append("<td class='value' nowrap='nowrap'>");
			sb.append("<textarea rows='5' cols='100' name='description' id='description'>")
					.append(html(counterSetting.getDescription())).append("</textarea>");
		} else {
			sb.append("<input type='text' value='' name='name' id='name'/>");
			sb.append("</td><td class='tooltip'><div id='nameTip'></div></td>");
			sb.append("</tr><tr class='prop'><td class='name'>配置值：</td>");
			sb.append("<td class='value' nowrap='nowrap'>");
			sb.append("<input type='text' value='' name='value' id='value'/>");
			sb.append("</td>");
			sb.append("<td class='tooltip'><div id='enameTip'></div></td>");
			sb.append("</tr><tr class='prop'><td class='name'>说明：</td>");
			sb.append("<td class='value' nowrap='nowrap'>");
			sb.append("<textarea rows='5' cols='100' name='description' id='description'></textarea>");
		}
		sb.append("</td><td class='tooltip'><div id='enameTip'></div></td>");
		sb.append("</tr></tbody></table></div>");
		sb.append("<div class='tableFoot'>");
		sb.append("<div class='selectControl'>");
		sb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
		sb.append("<i><input type='submit' class='commonBtn' id='btnSave' name='btnSave' value='保存'></input></i>");
		// The return button goes back to the list with the same pageNo and pageSize, without
		// saving.
		sb.append("&nbsp;<i><input class='commonBtn' type='button' id='btnReturn' name='btnReturn' value='返回' onclick=\"location.href='");
		sb.append(EnvUtils.getEnv().getRoot()).append("/setting_list.jsp?pageNo=").append(pageNo).append("&pageSize=")
				.append(pageSize).append("'\" /></i>");
		sb.append("</div> </div> </form><div class='blank5'></div></div><div class='clear'></div></div>");
		out.println(sb.toString());
		out.close();
	}

	/**
	 * 保存或添加系统配置
	 */
	@RequestMapping("/setting_edit_do.jsp")
	protected void settingDo(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// The request encoding must be set before the first getParameter call; otherwise GBK form
		// text such as Chinese names would be decoded with the container default.
		req.setCharacterEncoding("GBK");
		resp.setCharacterEncoding("GBK");
		PrintWriter out = resp.getWriter();
		long id = T.longValue(req.getParameter("id"), 0L);
		int pageNo = T.intValue(req.getParameter("pageNo"), 1);
		int pageSize = T.intValue(req.getParameter("pageSize"), 20);
		String name = req.getParameter("name");
		String value = req.getParameter("value");
		String description = req.getParameter("description");
		SettingService counterSettingService = SettingService.instance();
		// When the service reports the name as already taken for this id, nothing is saved. A
		// script alerts the user and sends the browser back to the edit form with the same id and
		// paging.
		if (counterSettingService.isExist(name, id)) {
			out.println(HtmlTemp.getHeader("", "", ""));
			out.println("<body>");
			out.println("<script>alert('系统配置名已存在，请检查');window.location.href = '"
					+ EnvUtils.getEnv().getRoot() + "/setting_edit.jsp?pageNo=" + pageNo + "&pageSize=" + pageSize
					+ "&id=" + id + "';</script>");
			out.println("</body>");
			out.close();
		} else {
			// find decides between insert and update. No record gives a new Setting stamped only
			// with createAt, and an existing one has only updateAt refreshed; in both cases name,
			// value and description are overwritten from the form.
			Setting counterSetting = counterSettingService.find(id);

			if (counterSetting == null) {
				counterSetting = new Setting();
				counterSetting.setCreateAt(T.getNow());
			} else {
				counterSetting.setUpdateAt(T.getNow());
			}
			counterSetting.setName(name);
			counterSetting.setValue(value);
			counterSetting.setDescription(description);
			counterSettingService.save(counterSetting);
			// After the save the browser is redirected to the list, keeping pageNo and pageSize,
			// so a reload repeats the list GET rather than the POST.
			resp.sendRedirect(EnvUtils.getEnv().getRoot() + "/setting_list.jsp?pageNo=" + pageNo + "&pageSize="
					+ pageSize);
		}
	}

	/**
	 * 删除系统配置
	 */
	@RequestMapping("/setting_del_do.jsp")
	protected void settingDelDo(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		long id = T.longValue(request.getParameter("id"), 0);
		// Only a positive id is deleted; 0 or less skips the delete but still redirects. The
		// redirect drops the paging parameters, so the list opens at page 1 with 20 rows.
		if (id > 0) {
			SettingService.instance().delete(id);
		}
		response.sendRedirect(EnvUtils.getEnv().getRoot() + "/setting_list.jsp");
	}

}
