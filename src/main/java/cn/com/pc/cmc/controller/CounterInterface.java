/*
 * Serves the same three counter queries as CounterAPI over HTTP. Each handler reads its parameters
 * from the request and prints one GBK-encoded line holding a list of JsonTemp objects. Each
 * handler takes a service singleton, runs one query and sets success to 1 or -1. Unlike
 * CounterAPI, the daily query also echoes targetType and the formatted date. The rank query writes
 * each record's id and raw createAt instead of a computed rank.
 */
package cn.com.pc.cmc.controller;

import cn.com.pc.cmc.entity.CounterRank;
import cn.com.pc.cmc.entity.JsonTemp;
import cn.com.pc.cmc.entity.type.TypeEnum;
import cn.com.pc.cmc.service.CounterRankService;
import cn.com.pc.cmc.service.CounterService;
import cn.com.pc.cmc.service.CounterTotalService;
import cn.com.pc.cmc.util.Pager;
import cn.com.pc.cmc.util.T;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/cmc")
public class CounterInterface{
    
    @RequestMapping("/interface/getPvByTarget.jsp")
    public void getPVByTarget(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException {
        
        CounterTotalService counterTotalService = CounterTotalService.instance();
        
        // The encoding is set before getWriter because a servlet writer fixes its charset when it
        // is obtained; setting it afterwards has no effect.
        resp.setCharacterEncoding("GBK");
        long targetId = T.longValue(req.getParameter("targetId"), 0);
        // targetId falls back to 0, which the check below turns into success -1, and targetType
        // falls back to "default".
        String targetType = T.stringValue(req.getParameter("targetType"), "default");
        PrintWriter out = resp.getWriter();
        List<String> jsonArray = new ArrayList<String>();
        JsonTemp json = new JsonTemp();
        
        long pvTotal = counterTotalService.getPvByTarget(targetId,targetType);
        
        // Failure covers both a -1 from the service and a non-positive id. pvTotal is then
        // reported as 0, but the id and type are still echoed.
        if( -1L != pvTotal && targetId > 0 ){
            json.put("success", 1);
            json.put("pvTotal", pvTotal);
            json.put("targetId", targetId);
            json.put("targetType", targetType);
        }else{
            json.put("success", -1);
            json.put("pvTotal", 0);
            json.put("targetId", targetId);
            json.put("targetType", targetType);
        }
        
        jsonArray.add(json.toString());
        
        out.println(jsonArray.toString());
        
    }

    @RequestMapping("/interface/getDailyPv.jsp")
    public void getDayPv(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException{
        CounterService counterService = CounterService.instance();
        
        
        long targetId = T.longValue(req.getParameter("targetId"), 0);
        String targetType = T.stringValue(req.getParameter("targetType"), "default");
        // The day is read in yyyy-MM-dd form, with the current time passed as the fallback when
        // time is absent.
        Date time = T.dateValue(
                req.getParameter("time"), "yyyy-MM-dd", T.getNow());
        resp.setCharacterEncoding("GBK");
        PrintWriter out = resp.getWriter();
        List<String> jsonArray = new ArrayList<String>();
        JsonTemp json = new JsonTemp();
        
        long pv = counterService.getDayPv(targetId, targetType, time);
        
        if( -1L != pv && targetId > 0 ){
            json.put("success", 1);
            json.put("pv", pv);
            json.put("targetId", targetId);
            json.put("targetType", targetType);
            // The date is echoed through T.format on both branches, so the caller sees which day
            // was queried, including the fallback.
            json.put("time", T.format(time));
        }else{
            json.put("success", -1);
            json.put("pv", 0);
            json.put("targetId", targetId);
            json.put("targetType", targetType);
            json.put("time", T.format(time));
        }
        
        jsonArray.add(json.toString());
        
        out.println(jsonArray.toString());
    }
    
    @RequestMapping("/interface/getRank.jsp")
    public void getCounterRank(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException {
        
        CounterRankService counterRankService = CounterRankService.instance();
        
        // Defaults: type is the WEEKLY enum value and top is 10. An absent targetType becomes an
        // empty string that is passed straight to the pager.
        int type = T.intValue(req.getParameter("type"), TypeEnum.WEEKLY.getType());
        int top = T.intValue(req.getParameter("top"), 10);
        String targetType = T.stringValue(req.getParameter("targetType"), "");
        
        Pager<CounterRank> pager = counterRankService.pager(targetType,type,top);
        List<String> jsonArray = new ArrayList<String>();
        
        if( pager != null ){
             List<CounterRank> list = pager.getResultList();
             if( list != null && !list.isEmpty() ){
                 // Each record becomes one object with its own id. No rank is computed, so callers
                 // rely on list order.
                 for( int i = 0;i < list.size();i++ ){
                     CounterRank cr = list.get(i);
                     JsonTemp json = new JsonTemp();
                     json.put("success", 1);
                     json.put("id", cr.getId());
                     json.put("targetId", cr.getTargetId());
                     json.put("pvTotal", cr.getPvTotal());
                     json.put("type", cr.getType());
                     // createAt is put unformatted, so its text form comes from JsonTemp rather
                     // than from T.format.
                     json.put("createAt", cr.getCreateAt());
                     json.put("targetType",cr.getTargetType());
                     jsonArray.add(json.toString());
                 }
             }else{
                 JsonTemp json = new JsonTemp();
                 json.put("success", -1);
                 jsonArray.add(json.toString());
             }
        }else{
            JsonTemp json = new JsonTemp();
            json.put("success", -1);
            jsonArray.add(json.toString());
        }
        
        // The encoding is set after the list is built but still before getWriter, which is what
        // matters.
        resp.setCharacterEncoding("GBK");
        PrintWriter out = resp.getWriter();
        out.println(jsonArray.toString());
    }
 
}
