/*
 * Serves the admin menu page for /cmc/menu.jsp by writing a complete XHTML document directly to
 * the response rather than forwarding to a view. The page has a title bar and four links. Each
 * link's href starts with the root from EnvUtils, and each opens in the frame named content.
 */
package cn.com.pc.cmc.controller;

import cn.com.pc.cmc.util.EnvUtils;
import cn.com.pc.cmc.util.HtmlTemp;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/cmc")
public class MenuController {
	
	@RequestMapping(value = "/menu.jsp")
	protected void menuPage(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// The charset must be set before getWriter is called, because the writer's encoding is
		// fixed once it is obtained; GBK also matches the meta tag written below.
		resp.setCharacterEncoding("GBK");
		PrintWriter out = resp.getWriter();
		String root = EnvUtils.getEnv().getRoot();
		StringBuffer sb = new StringBuffer();
		
		sb.append("<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.0 Transitional//EN' ");
		sb.append("'http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd'>");
		sb.append("<html xmlns='http://www.w3.org/1999/xhtml'>");
		sb.append("<head>");
		sb.append("<meta http-equiv='Content-Type' content='text/html; charset=GBK' />");
		sb.append("<title>通用计数模块管理后台</title>");
		sb.append(HtmlTemp.menuCss());
		sb.append("</head><body>");
		sb.append("<div class='topMenu'><div class='logo'></div><div class='company'><strong>通用计数模块管理后台</strong></div>");
		sb.append("<ul class='subMenu' id='menuTab'>");
		sb.append("<li id='subm_1' class='show'>");
		// Each href is the root followed by a page name, so a root of /x gives
		// /x/counter_list.jsp.
		sb.append("<i>·<a href='").append(root)
		.append("/counter_list.jsp' target='content' id='subm_1_1'>目标日计统计</a></i>");
		sb.append("<i>·<a href='").append(root)
		.append("/rank_list.jsp' target='content' id='subm_1_2'>目标排行榜</a></i>");
		sb.append("<i>·<a href='").append(root)
		.append("/total_list.jsp' target='content' id='subm_1_3'>目标总统计</a></i>");
		sb.append("<i>·<a href='").append(root)
		.append("/setting_list.jsp' target='content' id='subm_1_3'>系统配置</a></i>");
		sb.append("</li></ul></div></body></html>");
		out.println(sb.toString());
	}
}
