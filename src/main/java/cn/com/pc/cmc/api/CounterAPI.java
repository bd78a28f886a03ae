/*
 * Static helpers that query the counter services and return the result as a string holding a list
 * of JsonTemp objects. Each method takes a service singleton, runs one query, and wraps the
 * outcome in objects carrying a success flag of 1 or -1. The list's toString joins the elements
 * inside square brackets, separated by ", ". Nothing is written out; callers get the string.
 */
package cn.com.pc.cmc.api;

import cn.com.pc.cmc.entity.CounterRank;
import cn.com.pc.cmc.entity.JsonTemp;
import cn.com.pc.cmc.service.CounterRankService;
import cn.com.pc.cmc.service.CounterService;
import cn.com.pc.cmc.service.CounterTotalService;
import cn.com.pc.cmc.util.Pager;
import cn.com.pc.cmc.util.T;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * @Description: 接口
 */
public class CounterAPI {
    
    public static String getPVByTarget(long targetId,String targetType) {
        
        CounterTotalService counterTotalService = CounterTotalService.instance();
        
        List<String> jsonArray = new ArrayList<String>();
        JsonTemp json = new JsonTemp();
        
        // The service is queried even for a non-positive id. A -1 from it, or an id below 1,
        // yields success -1 with pvTotal forced to 0, while the id and type are still echoed back.
        long pvTotal = counterTotalService.getPvByTarget(targetId,targetType);
        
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
        
        return jsonArray.toString();
        
    }

    public static String getDailyPv(long targetId,String targetType,Date time) {
        CounterService counterService = CounterService.instance();
        List<String> jsonArray = new ArrayList<String>();
        JsonTemp json = new JsonTemp();
        
        // This follows the same rule as the total query: -1 or an id below 1 reports pv 0. Unlike
        // the total, the type is not echoed.
        long pv = counterService.getDayPv(targetId, targetType, time);
        
        if( -1L != pv && targetId > 0 ){
            json.put("success", 1);
            json.put("pv", pv);
            json.put("targetId", targetId);
        }else{
            json.put("success", -1);
            json.put("pv", 0);
            json.put("targetId", targetId);
        }
        
        jsonArray.add(json.toString());
        
        return jsonArray.toString();
    }
    
    public static String getCounterRank(String targetType,int type,int top) {
        
        CounterRankService counterRankService = CounterRankService.instance();
        Pager<CounterRank> pager = counterRankService.pager(targetType,type, top);
        List<String> jsonArray = new ArrayList<String>();
        
        if( pager != null ){
             List<CounterRank> list = pager.getResultList();
             // Rank follows the pager's list order starting at 1, so the third entry gets rank 3.
             // No sorting happens here.
             int rank = 1;
             if( list != null && !list.isEmpty() ){
                 for( int i = 0;i < list.size();i++ ){
                     CounterRank cr = list.get(i);
                     JsonTemp json = new JsonTemp();
                     json.put("success", 1);
                     json.put("rank", rank);
                     json.put("targetId", cr.getTargetId());
                     json.put("pvTotal", cr.getPvTotal());
                     json.put("type", cr.getType());
                     // createAt passes through T.format here, whereas the HTTP rank endpoint in
                     // CounterInterface writes the raw value.
                     json.put("createAt", T.format(cr.getCreateAt()));
                     json.put("targetType",cr.getTargetType());
                     jsonArray.add(json.toString());
                     rank ++;
                 }
             }else{
                 // A null pager and an empty list both yield a single object holding only success
                 // -1.
                 JsonTemp json = new JsonTemp();
                 json.put("success", -1);
                 jsonArray.add(json.toString());
             }
        }else{
            JsonTemp json = new JsonTemp();
            json.put("success", -1);
            jsonArray.add(json.toString());
        }
        
        return jsonArray.toString();
    }

}
