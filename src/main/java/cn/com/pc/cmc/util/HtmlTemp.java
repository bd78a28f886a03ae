/*
 * Builds HTML fragments as strings for server-rendered admin pages: a full head element, two
 * stylesheets, a form-validation script and a pagination bar. getHeader embeds getCSS's rules and
 * accepts caller script such as validateJs's output. It then loads script libraries whose
 * addresses come from SettingService, with built-in fallbacks. getPager reads the current
 * request's path and query to build page links that keep every other parameter. All methods are
 * static and share no state, and each call returns a new string.
 */
package cn.com.pc.cmc.util;

import cn.com.pc.cmc.service.SettingService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Html模版
 *
 */
public class HtmlTemp {

    /**
     * Html的头部
     *
     * @param title 标题
     * @param css   css样式（未使用）
     * @param js    js脚本
     * @return header
     * @throws IOException
     */
    public static String getHeader(String title, String css, String js) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.0 Transitional//EN' 'http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd'>");
        sb.append("<html xmlns='http://www.w3.org/1999/xhtml'>");
        sb.append("<head>");
        sb.append("<meta http-equiv='Content-Type' content='text/html; charset=gb2312' />");
        sb.append("<title>").append(title).append("</title>");
        // getCSS returns bare rules without a style element, so the wrapper is added here;
        // menuCss, by contrast, carries its own style tags and must not be wrapped again.
        sb.append("<style type='text/css'>").append(getCSS()).append("</style>");
        SettingService settingService = SettingService.instance();

        // Each library address is looked up by setting name with a default. The value is replaced
        // by the same default when isBlank accepts it, so a setting stored as empty text still
        // yields a usable src.
        String jq_min = settingService.getValueByName("jq_min", "http://code.jquery.com/jquery-1.6.2.min.js");
        if (T.isBlank(jq_min)) {
            jq_min = "http://code.jquery.com/jquery-1.6.2.min.js";
        }
        String jq_validate = settingService.getValueByName("jq_validate", "http://ajax.aspnetcdn.com/ajax/jquery.validate/1.11.1/jquery.validate.js");
        if (T.isBlank(jq_validate)) {
            jq_validate = "http://ajax.aspnetcdn.com/ajax/jquery.validate/1.11.1/jquery.validate.js";
        }
        String jq_flot = settingService.getValueByName("jq_flot", "http://zentaoms.googlecode.com/svn/trunk/www/js/jquery/flot/jquery.flot.min.js");
        if (T.isBlank(jq_flot)) {
            jq_flot = "http://zentaoms.googlecode.com/svn/trunk/www/js/jquery/flot/jquery.flot.min.js";
        }
        // jQuery is emitted first because the validation and charting plugins, the caller's js and
        // the datepicker setup below all use the $ object it defines. Reordering these tags would
        // leave them referring to an undefined global.
        sb.append("<script type='text/javascript' src='" + jq_min + "'>").append("</script>");
        sb.append("<script type='text/javascript' src='" + jq_validate + "'>").append("</script>");
        sb.append("<script type='text/javascript' src='" + jq_flot + "'>").append("</script>");

        // The caller's script is inserted as raw text inside this tag, so it must be plain
        // JavaScript without its own script tags; validateJs's output has this shape.
        sb.append("<script type='text/javascript'>").append(js).append("</script>");
        sb.append("<link rel=\"stylesheet\" href=\"http://code.jquery.com/ui/1.10.3/themes/smoothness/jquery-ui.css\" />");
        sb.append("<script src=\"http://code.jquery.com/ui/1.10.3/jquery-ui.js\"></script>");
        // These bind jQuery UI date pickers to the elements with ids dateBegin and dateEnd once
        // the document is ready. On pages without those ids the selectors match nothing and the
        // calls have no effect. They must follow the jQuery UI script tag above.
        sb.append("<script> $(function() {$( \"#dateBegin\" ).datepicker({ dateFormat: \"yy-mm-dd\" });});</script>");
        sb.append("<script> $(function() {$( \"#dateEnd\" ).datepicker({ dateFormat: \"yy-mm-dd\" });});</script>");

        sb.append("</head>");
        return sb.toString();
    }

    /**
     * Returns the shared page stylesheet as one string of rules, without a style element, for
     * getHeader to embed. Class names here such as pageBox, pages, prev, next, red and clear are
     * the ones getPager and page markup emit. Renaming a selector therefore also requires changing
     * the markup that uses it.
     */
    public static String getCSS() {
        StringBuffer sb = new StringBuffer();
        sb.append("p,pre { margin:0; overflow: hidden;} ");
        sb.append(".pannel { padding:5px; border:#a4b3db solid 1px; border-bottom:none; background-color:#fafbfd;} ");
        sb.append(".pannel table { background:none;} ");
        sb.append(".picture {display:inline;} ");
        sb.append(".picture img,input {display:inline; vertical-align:middle;} ");
        sb.append(".highlight { background-color: yellow } ");
        sb.append("html { background-color:#f4faf9;} ");
        sb.append("body { font-size:12px; margin:0; padding:0; padding-right:6px;} ");
        sb.append("input,textarea {font-size:12px;} ");
        sb.append("	ul,li { padding:0; margin:0; list-style:none;} ");
        sb.append("form { padding:0; margin:0; display:inline;} ");
        sb.append("img { border:none;} ");
        sb.append("i { font-style:normal;} ");
        sb.append("hr { border-bottom:#fff solid 1px; border-top:#afc1d9 solid 1px;} ");
        sb.append("a { text-decoration:none; color:#325165;} ");
        sb.append("a:hover { color:#56758a;} ");
        sb.append("td,th {white-space:nowrap; padding-left:2px; padding-right:2px;} ");
        sb.append(".wrap {white-space:normal;word-wrap:break-word;word-break:break-all;} ");
        sb.append(".note { color:#777;} ");
        sb.append(".red { color:#f00;}");
        sb.append(".b { font-weight:bold;} ");
        // Many rules draw icons from one sprite image and pick each icon by a background offset,
        // so changing that image's layout means updating every offset that points into it.
        sb.append(".ico2 { width:14px; height:14px; background:url(http://static1.example/images/bg.png) -40px -250px no-repeat; float:left; overflow:hidden;} ");
        sb.append(".btn1 { width:9px; height:9px; padding:1px; overflow:hidden; line-height:10px; text-align:center; border:#4c7a98 solid 1px; background-color:#e3e3e3; display:block;}");
        sb.append(".commonBtn { height:22px; line-height:20px; background:url(http://static1.example/images/bg.png) left -600px repeat-x; border:#b4bdc2 solid 1px; text-align:center; border-collapse:collapse; font-size:12px; cursor:pointer; overflow:hidden; padding:0 5px;} ");
        sb.append(".searchBtn { width:62px; height:23px; background:url(http://static1.example/images/bg.png) left -450px no-repeat; border:none; line-height:23px; text-align:center; font-weight:bold; cursor:pointer;} ");
        sb.append("	.doneBtn { width:80px; height:23px; background:url(http://static1.example/images/bg.png) right -450px no-repeat; border:none; line-height:23px; text-align:center; font-weight:bold; cursor:pointer; color:#fff;}");
        sb.append(".fl { float:left;} ");
        sb.append(".fr { float:right;} ");
        sb.append(".input1 {width:300px;} ");
        sb.append(".input419 { width:419px;} ");
        sb.append(".input95 { width:95px;} ");
        sb.append(".input120 { width:120px;} ");
        sb.append(".input223 { width:223px;} ");
        sb.append(".input270 { width:270px;}");
        sb.append(".input180 { width:180px;}");
        sb.append(".iconBaidu { background:url(http://static1.example/images/bg.png) -140px -550px no-repeat; padding:4px 5px 0;}");
        sb.append(".blank5 { height:5px; clear:both; overflow:hidden;} ");
        sb.append(".blank10 { height:10px; clear:both; overflow:hidden;}");
        sb.append(".main { border:#a4b9d5 solid 1px; margin-top:5px; background-color:#fff; margin-left: 24px; width: 97%;} ");
        sb.append(".head { height:37px; background:url(http://static1.example/images/bg.png) left -350px repeat-x;} ");
        sb.append(".head .channelName { height:16px; float:left; margin:10px 0px 0px 5px; display:inline; } ");
        sb.append(".head .channelName .title { float:left; font-weight:bold; margin-left:5px; font-size:14px;} ");
        sb.append(".head .control { height:14px; float:right; margin:11px 5px 0px 0px; display:inline; line-height:14px;} ");
        sb.append(".head .control i { float:left; margin-right:2px;} ");
        sb.append(".head .control .rSpace { margin-right:15px;} ");
        sb.append(".head .control .more { width:45px; height:20px; color:#325165; position:relative;} ");
        sb.append(".head .control .more .moreBtn { padding-right:1px; position:absolute; right:0; top:-4px; width:40px; height:23px; line-height:20px; overflow:hidden; text-indent:3px; background:url(http://static1.example/images/bg.png) -163px -244px no-repeat; cursor:pointer; border-top:#fff solid 1px;}  ");
        sb.append(".head .control .more .btnOpen { padding-right:0; border:#a4b9d5 solid 1px; border-bottom:#fff solid 1px; z-index:2; background:#fff url(http://static1.example/images/bg.png) -113px -244px no-repeat;} ");
        sb.append(".head .control .more .moreContent { position:absolute; right:0; top:20px; display:none; width:80px; background-color:#fff; border:#a4b9d5 solid 1px; z-index:1; text-align:center; line-height:24px; padding:1px;} ");
        sb.append(".head .control .more .moreContent a { display:block; width:100%;} ");
        sb.append(".head .control .more .moreContent a:hover { background-color:#325165; color:#fff;} ");
        sb.append(".head .control .list { margin-left:10px;} ");
        sb.append(".searchBox { /*height:44px;*/background-color:#d6e4f1; padding:10px;overflow:hidden;} ");
        sb.append(".searchBox input {vertical-align:baseline;} ");
        sb.append(".searchBox i { float:left; line-height:23px; height:23px; margin-top:10px; margin-right:5px;} ");
        sb.append(".searchBox .key { width:150px;} ");
        sb.append(".searchBox2 { height:auto;} ");
        sb.append(".searchBox2 table { line-height:23px;} ");
        sb.append(".searchBox2 i { margin-top:0;} ");
        sb.append(".tableBox {background-color:#d6e4f1; padding:0px 5px;display:block;clear:both;} ");
        sb.append(".tableBox table { border-collapse:collapse; background-color:#fff; line-height:23px; text-align:center;width:100%;} ");
        sb.append(".tableBox table i{ float:left; margin:2px} ");
        sb.append(".tableBox thead tr { line-height:29px; font-weight:bold;} ");
        sb.append(".tableBox tbody tr { background-color:#f1f5fa;} ");
        sb.append(".tableBox tbody tr.even { background-color:#fff;} ");
        sb.append(".tableBox tbody tr.hover { background-color:#ffffdd;} ");
        sb.append(".tableBox tbody input.no { width:20px; height:12px; line-height:12px;} ");
        sb.append(".tableBox tbody .done { color:#690;} ");
        sb.append(".tableBox tbody .topnews { width:20px; height:23px; display:block; background:url(http://static1.example/images/bg.png) 0px -550px no-repeat; margin:0 auto; text-indent:-999px; overflow:hidden;} ");
        sb.append(".tableBox tbody .noTopnews { width:20px; height:23px; display:block; background:url(http://static1.example/images/bg.png) -20px -550px no-repeat; margin:0 auto; text-indent:-999px; overflow:hidden;}");
        sb.append(".tableBox tbody .picnews { width:20px; height:23px; display:block; background:url(http://static1.example/images/bg.png) -40px -550px no-repeat; margin:0 auto; text-indent:-999px; overflow:hidden;} ");
        sb.append(".tableBox tbody .noPicnews { width:20px; height:23px; display:block; background:url(http://static1.example/images/bg.png) -60px -550px no-repeat; margin:0 auto; text-indent:-999px; overflow:hidden;} ");
        sb.append(".tableBox tbody .range { width:20px; height:23px; display:inline; float:left; background:url(http://static1.example/images/bg.png) -100px -550px no-repeat; margin:0 auto; text-indent:-999px; overflow:hidden;}");
        sb.append(".tableBox tbody .edit { width:20px; height:23px; display:inline; float:left; background:url(http://static1.example/images/bg.png) -80px -550px no-repeat; margin:0 auto; text-indent:-999px; overflow:hidden;} ");
        sb.append(".tableBox tbody .preview { width:20px; height:23px; display:inline; float:left; background:url(http://static1.example/images/bg.png) -120px -550px no-repeat; margin:0 auto; text-indent:-999px; overflow:hidden;}");
        sb.append(".tableFoot { height:28px; background:url(http://static1.example/images/bg.png) left -500px repeat-x; border:#a4b3db solid 1px; border-top:none;}");
        sb.append(".pageBox { height:50px; background-color:#d6e4f1;} ");
        sb.append(".pageBox .pageNumber { float:left; height:20px; line-height:20px; margin:10px 0 0 10px;} ");
        // The pages rules style getPager's output: each a is a page link, span is the current page
        // number, and prev and next are the arrow links with their hover offsets.
        sb.append(".pageBox .pages {zoom:1; border:0;margin:10px 10px 0 0; float:right; text-align:center; font-size:14px; color:#666;/*三个点的颜色*/}");
        sb.append(".pageBox .pages em{padding:2px 5px; line-height:26px; text-align:left; color:#000;}");
        sb.append(".pageBox .pages a{font-size:12px;padding:4px 5px 3px; line-height:26px; text-align:left; color:#000;/*链接文字默认颜色*/ border:1px solid #ccc;/*链接默认边框*/ text-decoration:none; margin:0 2px;blr:expression(this.onFocus=this.blur());outline:none; background-color:#fff;} ");
        sb.append(".pageBox .pages a:hover{color:#f80;/*鼠标放在上面的链接文字颜色*/ border:1px solid #f80;/*鼠标放在上面的链接边框*/ text-decoration:underline} ");
        sb.append(".pageBox .pages a:focus{-moz-outline-style: none;} ");
        sb.append(".pageBox .pages span{padding:5px 6px 4px; border:none; line-height:26px; text-align:left; color:#fff;/*当前页文字颜色*/ background:#f80;/*当前页背景色*/ margin:1px 2px; font-size:12px} ");
        sb.append(".pageBox .pages .prev{background:url(http://static2.example/images/page.gif) no-repeat 0 -50px; height:22px; border:none; padding:5px 12px 4px 18px;} ");
        sb.append(".pageBox .pages .next{background:url(http://static2.example/images/page.gif) no-repeat 0 0; height:22px; border:none; padding:5px 18px 4px 12px;} ");
        sb.append(".pageBox .pages a.prev:hover {border:none; background-position:0 -75px;} ");
        sb.append(".pageBox .pages a.next:hover {border:none; background-position:0 -25px;} ");
        sb.append(".tableBox .name{width:200px;}");
        sb.append(".tableBox .link{width:200px;} ");
        sb.append(".tableBox .status{width:38px;} ");
        sb.append(".tableBox .timestamp{width:120px;}");
        sb.append(".tableBox .price{font-size:12px;font-weight:normal; /*width:130px;*/} ");
        sb.append(".tableBox .order{width:135px;padding:0 10px;}");
        return sb.toString();
    }


    /**
     * Unlike getCSS, returns a complete style element including its opening and closing tags, for
     * a top menu bar, so insert it directly into markup. The selected class marks the active tab,
     * and show reveals a submenu item that is otherwise hidden by display:none.
     */
    public static String menuCss() {
        StringBuffer sb = new StringBuffer();
        sb.append("<style type='text/css'> body { padding:0; margin:0;} ul,li { padding:0; margin:0; list-style:none;}");
        sb.append("i { font-style:normal;}");
        sb.append(".topMenu { height:87px; background:url(http://static1.example/images/bg.png) top left repeat-x; overflow:hidden;}");
        sb.append(".topMenu .logo { width:105px; height:55px; background:url(http://static1.example/images/bg.png) left -1200px no-repeat; position:absolute; left:34px; top:0;}");
        sb.append(".topMenu .company{ width:200px; height:21px; position:absolute; left:156px; top:30px; color:#fff; font-size:18px; font-family:'微软雅黑';}");
        sb.append(".topMenu .menu { width:650px; height:26px; position:absolute; left:180px; top:29px; display:block;}");
        sb.append(".topMenu .menu li { width:90px; height:26px; float:left; display:inline; margin-right:5px; background:url(http://static1.example/images/bg.png) -90px -200px no-repeat; line-height:26px; font-weight:bold; color:#fff; line-height:26px; text-align:center; font-size:14px; cursor:pointer;}");
        sb.append(".topMenu .menu li.selected { color:#325165; background-position:left -200px;cursor:default;}");
        sb.append(".topMenu .subMenu { margin:60px 0 0 25px; line-height:22px;}");
        sb.append(".topMenu .subMenu li { display:none; float:left; font-size:12px; color:#325165;}");
        sb.append(".topMenu .subMenu li i { padding-right:10px;}");
        sb.append(".topMenu .subMenu .show { display:block;}");
        sb.append(".topMenu .subMenu a { color:#325165; font-size: 14px; text-decoration:none;}");
        sb.append(".topMenu .subMenu a:hover { color:#5a8baa;}");
        sb.append("a.custom { background:url(http://static1.example/images/bg.png) right -100px no-repeat; padding:4px 26px 6px 32px; text-indent:-999px;}");
        sb.append("\ta.custom:hover { background:url(http://static1.example/images/bg.png) right -124px no-repeat;}");
        sb.append(".clear { clear:both;}");
        sb.append("</style>");
        return sb.toString();
    }

    /**
     * Returns bare JavaScript, without script tags, meant to be passed as getHeader's js argument.
     * On document ready it attaches jQuery Validate to the form with id tagForm, requiring its
     * name and value fields and showing the given messages. It needs the validation plugin, which
     * getHeader loads before the caller's script.
     */
    public static String validateJs() {
        StringBuffer sb = new StringBuffer();
        sb.append("$().ready(function() {");
        sb.append("$('#tagForm').validate({");
        sb.append("rules: {");
        sb.append("name: {required: true},value:{required: true}},");
        sb.append("messages: {name: {required: '请输入配置名'},value: {required: '请输入配置值'}},");
        // Calling submit() on the DOM form element sends the form without passing through the
        // plugin's submit handling again, so validation does not loop.
        sb.append("submitHandler: function(form) {form.submit();");
        sb.append("}});});");
        return sb.toString();
    }

    /*生成分页栏*/
    public static String getPager(Pager pager, HttpServletRequest req) {
        // A null pager, or a page count of one or less, yields a line break instead of a bar, so
        // callers can append the result unconditionally.
        if(pager == null){ return "<br/>"; }
        int pageTotal = pager.getPageCount();
        if (pageTotal <= 1) {
            return "<br/>";
        }
        int total = pager.getTotal();
        int pageNo = pager.getPageNo();
        int pageSize = pager.getPageSize();

        String uri = req.getServletPath();
        String queryString = req.getQueryString();
        // The link base is the context path plus servlet path plus '?' plus the existing query, so
        // every other filter parameter survives paging. With no query string the base ends in a
        // bare '?', and links then read like '/app/list?&pageNo=2'.
        String url = req.getContextPath() + uri + "?" + (queryString != null ? queryString : "");
        // 对URL中的引号和尖括号编码，避免注入到页面
        url = url.replace("'", "%27").replace("\"", "%22").replace("<", "%3C").replace(">", "%3E");
        String oldUrl = url;
        // Two bases are derived. url drops every pageNo pair, along with any ampersands before it,
        // so links can append a fresh one: '/app/list?a=1&pageNo=3&pageSize=40' becomes
        // '/app/list?a=1&pageSize=40'. oldUrl drops pageSize and resets pageNo to 1, giving
        // '/app/list?a=1&pageNo=1', so a size change starts from the first page. If the query had
        // no pageNo, none is added to oldUrl.
        url = url.replaceAll("&*(pageNo)=[^&]*", "");
        oldUrl = oldUrl.replaceAll("&*(pageSize)=[^&]*", "");
        oldUrl = oldUrl.replaceAll("&*(pageNo)=[^&]*", "&pageNo=1");
        // The window ends seven past the current page, or at 10 for pages 1 to 3, capped at the
        // last page; the start is then end minus 9, floored at 1. With 30 pages, pageNo 5 gives 3
        // to 12 and pageNo 2 gives 1 to 10. pageNo 28 gives an end of 35 capped to 30, so the
        // start is 21. With fewer than 10 pages the start is always 1, so every page is listed.
        int pageNoEnd = pageNo < 4 ? 10 : pageNo + 7;
        pageNoEnd = pageNoEnd > pageTotal ? pageTotal : pageNoEnd;
        int pageNoBegin = pageNo - (9 - (pageNoEnd - pageNo));
        pageNoBegin = pageNoBegin < 1 ? 1 : pageNoBegin;

        StringBuilder sb = new StringBuilder();
        sb.append("<div class='pageBox' align='right'>");



        sb.append("<div class=\"pageNumber\">");
        sb.append("共<span class=\"red\"> ").append(total).append("</span> 条");
        // The onchange handler navigates to oldUrl plus the chosen size, for example
        // '...&pageNo=1&pageSize=60'.
        sb.append("，每页显示<select name=\"pageSize\" onchange=\"window.location='");
        sb.append(oldUrl.replace("&", "&amp;"));// 属性中的字符实体会先被解码再作为脚本执行，&也要编码
        sb.append("&pageSize='+(this.value);\">");
        // Only these four sizes are offered. When the current pageSize is another value, no option
        // is marked selected and the browser shows the first one.
        String[] pages = new String[]{"20", "40", "60", "80"};
        for (String page : pages) {
            sb.append("<option value=").append(page);
            if (page.equals(pageSize + "")) {
                sb.append(" selected=\"selected\"");
            }
            sb.append(">").append(page).append("</option>");
        }
        sb.append("</select> 条");
        sb.append("</div>");
        sb.append("<div class=\"pages\">");

        // Previous and next links appear only when such a page exists, so the first page has no
        // prev link and the last page has no next link.
        if (pageNo > 1) {
            sb.append("<a class=\"prev\" href=\"").append(url);
            sb.append("&pageNo=").append(pageNo - 1).append("\" title=\"上一页\">上一页</a>");
        }
        // The first-page link appears only when at least ten pages exist and the window does not
        // already start at 1. Dots follow it when the window starts at 3 or later, so a window
        // starting at 2 follows link 1 directly with no gap.
        if (pageTotal >= 10 && pageNoBegin != 1) {
            sb.append("<a href=\"").append(url);
            sb.append("&pageNo=").append(1).append("\">").append(1).append("</a>");
            if (pageNoBegin + 1 >= 4) {
                sb.append("...");
            }
        }
        // Inside the window the current page is a plain span, styled by the pages span rule, and
        // every other number is a link.
        for (int i = pageNoBegin; i <= pageNoEnd; i++) {
            if (i == pageNo) {
                sb.append("<span>").append(pageNo).append("</span>");
            } else {
                sb.append("<a href=\"").append(url);
                sb.append("&pageNo=").append(i).append("\">").append(i).append("</a>");
            }
        }
        // Mirrors the leading case: the last-page link is added when the window stops short of
        // pageTotal. Dots come before it unless the window ends one page before it; with 30 pages,
        // a window ending at 12 gives '... 30' and one ending at 29 gives just '30'.
        if (pageTotal >= 10 && pageNoEnd != pageTotal) {
            if (pageNoEnd + 1 != pageTotal) {
                sb.append("...");
            }
            sb.append("<a href=\"").append(url);
            sb.append("&pageNo=").append(pageTotal).append("\">").append(pageTotal).append("</a>");
        }
        if (pageNo < pageTotal) {
            sb.append("<a class=\"next\" href=\"").append(url);
            sb.append("&pageNo=").append(pageNo + 1).append("\" title=\"下一页\">下一页</a>");
        }
        sb.append("</div>");
        // The clear div ends the floats of pageNumber and pages, so content after the bar starts
        // below it.
        sb.append("<div class='clear'></div></div>");
        return sb.toString();
    }

}
