/*
 * Serves the admin home page as a frameset: a 90-pixel top frame loads menu.jsp under the
 * environment root, and the rest of the window goes to a frame named content.
 */
package cn.com.pc.cmc.controller;

import cn.com.pc.cmc.util.EnvUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 系统首页
 */
@Controller
@RequestMapping("/cmc")
public class IndexController {

	@RequestMapping("/index.jsp")
	public void indexPage(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.setCharacterEncoding("GBK");
		PrintWriter out = resp.getWriter();
		StringBuffer sb = new StringBuffer();
		sb.append("<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.0 Transitional//EN' 'http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd'>");
		sb.append("<html xmlns='http://www.w3.org/1999/xhtml'>");
		sb.append("<head>");
		sb.append("<meta http-equiv='Content-Type' content='text/html; charset=gb2312' />");
		sb.append("<title>通用计数模块管理后台</title>");
		sb.append("</head>");
		sb.append("<frameset name='contentframe' rows='90,*' frameborder='NO' border='0' framespacing='0'>");
		sb.append("<frame id='ctrlscroll' name='ctrlscroll' scrolling='NO' src='").append(EnvUtils.getEnv().getRoot())
				.append("/menu.jsp' noresize>");
		// This frame has no src, so it stays blank until a page is loaded into it by its name,
		// content.
		sb.append("<frame id='content' name='content' scrolling='auto'>");
		sb.append("</frameset><noframes><body>浏览器不支持iframes</body></noframes></html>");
		out.println(sb.toString());
	}
	
}
