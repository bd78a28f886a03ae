/*
 * Base for the service beans. It turns request-style maps into SQL conditions, pages queries
 * through the subclass's repository, and offers reflection helpers for binding and printing
 * entities. Subclasses supply getRepository() and getTableName(), and the search methods rely on
 * both. searchFromDb(rm, params) first calls buildSql to produce a select, a matching count query
 * and one ordered argument list. It then runs the page query and the count with the same arguments
 * and puts both results in a Pager. The static bind and toString helpers work on any object
 * through its setters and getters.
 */
package cn.com.pc.cmc.service;

import cn.com.pc.cmc.repository.AbstractRepository;
import cn.com.pc.cmc.util.Pager;
import cn.com.pc.cmc.util.SqlBuilder;
import cn.com.pc.cmc.util.T;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public abstract class AbstractService {
    @Autowired
    private PlatformTransactionManager transactionManager;
    public static Log log = LogFactory.getLog(AbstractService.class);

    public abstract AbstractRepository getRepository();

    public abstract String getTableName();

    public TransactionTemplate getTransactionTemplate(){
        return new TransactionTemplate(this.transactionManager);
    }

    /**
     * Both queries get the same argument array, so sql and sqlCount must use the same placeholders
     * in the same order.
     */
    public Pager searchFromDb(String sql, String sqlCount, ParameterizedRowMapper<T> rm, List params, int pageNo, int pageSize) throws Exception {
        Pager pager = new Pager();
        pager.setPageNo(pageNo);
        pager.setPageSize(pageSize);
        AbstractRepository repository = getRepository();
        pager.setResultList(repository.page(sql, rm, pageNo, pageSize, params.toArray()));
        pager.setTotal(repository.count(sqlCount, params.toArray() ));
        return pager;
    }

    /**
     * Passes the same map unchanged to both the page query and the count query.
     */
    public Pager searchFromDb(String sql, String sqlCount, ParameterizedRowMapper<T> rm, Map params, int pageNo, int pageSize) throws Exception{
        Pager pager = new Pager();
        pager.setPageNo(pageNo);
        pager.setPageSize(pageSize);
        AbstractRepository repository = getRepository();
        pager.setResultList(repository.page(sql, rm, pageNo, pageSize, params ));
        pager.setTotal(repository.count(sqlCount, params ));
        return pager;
    }

    public Pager searchFromDb(ParameterizedRowMapper<T> rm, Map params) throws Exception {
        Pager pager = new Pager();
        // pageNo and pageSize must be present as Integer values. A missing key fails on unboxing
        // null, and another type fails on the cast.
        int pageNo = (Integer)params.get("pageNo");
        int pageSize = (Integer)params.get("pageSize");
        pager.setPageNo(pageNo);
        pager.setPageSize(pageSize);
        StringBuilder sb = new StringBuilder();
        StringBuilder sbCount = new StringBuilder();
        List args = new ArrayList();
        buildSql(params, sb, sbCount, args);
        AbstractRepository repository = getRepository();
        pager.setResultList(repository.page(sb.toString(), rm, pageNo, pageSize, args.toArray()));
        pager.setTotal(repository.count(sbCount.toString(), args.toArray() ));
        return pager;
    }


    public void buildSql(Map params, StringBuilder sb, StringBuilder sbCount, List arg){
        buildSql(null, params, sb, sbCount, arg);
    }
    /**
     * Every key that is not a paging key becomes one condition, added to both queries. For
     * example, {name_like: "ab", age_>=: 18} yields " and name like ? and age >= ?" with args
     * ["%ab%", 18]. Clauses and args are appended in the same map iteration, so placeholders and
     * values stay aligned whatever order the map gives.
     */
    public void buildSql(String tableName, Map params, StringBuilder sb, StringBuilder sbCount, List arg){
        if (tableName == null) {
            tableName = this.getTableName();
        }
        // "where 1=1" lets every condition start with " and ", even when params adds none.
        sb.append("select * from " + tableName + " where 1=1 ");
        sbCount.append("select count(*) from " + tableName + " where 1=1 ");

        Set entries = params.entrySet();
        Map<String,String> orMap = new HashMap<>();
        Map<String,List> orArg = new HashMap<>();
        Iterator<Map.Entry> itr = entries.iterator();
        while(itr.hasNext()){
            Map.Entry<String, Object> entry = itr.next();
            String key = entry.getKey();
            // These keys produce no condition here; only orderBy is used, at the end.
            if (key.equals("orderBy") || key.equals("pageNo") || key.equals("pageSize")){
                // paging and ordering keys are handled elsewhere
            } else if (key.matches("^(or\\d+_).*")) {
                // mk is the group prefix, e.g. "or1_". Keys "or1_a=?" and "or1_b=?" build " or a=?
                // or b=?", and the text after the prefix is used as SQL as written.
                String mk = key.replaceFirst("^(or\\d+_).*", "$1");
                String o = orMap.get(mk);
                if (o == null) {
                    orMap.put(mk, " or " + key.replaceFirst("^or\\d+_", ""));
                } else {
                    o = o + " or " + key.replaceFirst("^or\\d+_", "");
                    orMap.put(mk, o);
                }
                // Only keys containing "?" contribute a value, one per key, so each such key
                // should hold exactly one placeholder.
                if (key.indexOf("?") !=-1){
                    List orArgList = orArg.get(mk);
                    if (orArgList == null) {
                        orArgList = new ArrayList();
                    }
                    orArgList.add(entry.getValue());
                    orArg.put(mk, orArgList);
                }
            } else if(key.matches(".*_like$")) {
                sb.append(" and " + key.replaceFirst("_like$", "") + " like ?" );
                sbCount.append(" and " + key.replaceFirst("_like$", "") + " like ?" );
                // The value is wrapped in % on both sides, so it matches anywhere inside the
                // column.
                arg.add("%" + entry.getValue() + "%");
            } else if(key.matches(".*_in$")) {
                // 逗号分隔的值逐个以?占位
                List inValues = Arrays.asList(String.valueOf(entry.getValue()).trim().split("\\s*,\\s*"));
                // For "id_in" = "1, 2,3", the split gives ["1","2","3"], which yields " in
                // (?,?,?)" and three String args. An empty value still yields one "" element and
                // one placeholder.
                String condition = " and " + key.replaceFirst("_in$", "") + " in (" + StringUtils.repeat("?", ",", inValues.size()) + ")";
                sb.append(condition);
                sbCount.append(condition);
                arg.addAll(inValues);
            } else if(key.matches(".*_isnull$")) {
                sb.append(" and " + key.replaceFirst("_isnull$", "") + " is null" );
                sbCount.append(" and " + key.replaceFirst("_isnull$", "") + " is null" );
            } else if(key.matches(".*_notnull$")) {
                sb.append(" and " + key.replaceFirst("_notnull$", "") + " is not null" );
                sbCount.append(" and " + key.replaceFirst("_notnull$", "") + " is not null" );
            } else {
                // A key ending in "_" plus one of these operators uses that operator on the name
                // before the suffix; "age_>=" becomes "age >= ?". A key with no suffix falls back
                // to "=".
                String[] ops = {"=", ">=", ">", "<=", "<", "<>"};
                String op = null;
                for (int i = 0; i < ops.length; i++){
                    if (key.matches(".*_" + ops[i] + "$")) {
                        op = ops[i];
                        key = key.replaceFirst("_" + ops[i] + "$", "");
                        break;
                    }
                }
                if (op == null) {
                    op = "=";
                }
                sb.append(" and " + key + " " + op + " ?" );
                sbCount.append(" and " + key + " " + op + " ?" );
                arg.add(entry.getValue());
            }
        }
        // Or-groups are appended only after all plain conditions, and their args only after all
        // plain args. This keeps the placeholder order matching, since or-keys added nothing to
        // arg in the first loop.
        Set orEntries = orMap.entrySet();
        Iterator<Map.Entry> itr1 = orEntries.iterator();
        while(itr1.hasNext()){
            Map.Entry<String, Object> entry = itr1.next();
            // Wraps the group and drops its leading " or ": " and ( or a=? or b=?) " becomes " and
            // (  a=? or b=?) ".
            sb.append((" and ("+entry.getValue() + ") ").replaceFirst(" and \\( or", " and ( "));
            sbCount.append((" and ("+entry.getValue() + ") ").replaceFirst(" and \\( or", " and ( "));
            List orArgList = orArg.get(entry.getKey());
            if (orArgList != null) {
                arg.addAll(orArgList);
            }
        }

        String orderBy = (String) params.get("orderBy");
        if (orderBy != null) {
            // Ordering goes only to the select; the count query is left unordered. The value
            // passes through SqlBuilder.checkOrderBy before it is appended.
            sb.append(" order by " + SqlBuilder.checkOrderBy(orderBy));
        }
    }

    /**
     * Values must be String[] arrays, as in a request parameter map, and only the first element is
     * used. A key is bound only if it names a field declared on the object's own class, since
     * getDeclaredField does not see inherited fields. It also needs a public setter "set" plus the
     * capitalised key. Field types other than dates, int, long, float, double and String are
     * skipped.
     */
    public static void bind(Object obj, Map values){
        if (obj == null || values == null || values.isEmpty()) return;
        Class clz = obj.getClass();
        Set keySet = values.keySet();
        Iterator itr = keySet.iterator();
        while(itr.hasNext()){
            String key = (String)itr.next();
            // A value that is not a String[] throws ClassCastException, which is not caught here.
            String[] vs = (String[])values.get(key);
            if (vs == null || vs.length < 1) continue;
            String v = vs[0];
            String setterName = "set" + key.substring(0, 1).toUpperCase() + key.substring(1);
            Field fld = null;
            try {
                fld = clz.getDeclaredField(key);
            } catch (Exception ignore) { continue;}

            Class ft = fld.getType();
            String ftn = ft.getName();
            Object value = null;
            if (ftn.equals("java.util.Date") || ftn.equals("java.sql.Date")){
                value = T.dateValue(v, null, true);
            } else if (ftn.equals("int")){
                value = T.intValue(v, 0);
            } else if (ftn.equals("long")){
                value = T.longValue(v, 0L);
            }   else if (ftn.equals("float")){
                value = T.floatValue(v, 0.f);
            } else if (ftn.equals("double")){
                value = T.doubleValue(v, 0.d);
            } else if (ftn.equals("java.lang.String")){
                value = T.stringValue(v, null);
            } else {
                continue;
            }
            try{
                Method  setter = clz.getMethod(setterName, ft);
                setter.invoke(obj, value);
            }catch(Exception e){
                // A failing setter is logged and the remaining keys are still bound.
                e.printStackTrace();
                log.error("数据绑定出错:"+e.getMessage());
            }
        }
    }

    /**
     * Produces text such as "User{name:a, id:5}". It covers only String, Date, int, long and
     * boolean fields, plus fields whose type name contains "cn.pc", and follows the order
     * getDeclaredFields returns. Boolean fields are read through "is" getters, other fields
     * through "get" getters.
     */
    public static String toString(Object obj){
        if (obj == null) return "";
        StringBuilder sb = new StringBuilder();
        Class clz = obj.getClass();
        sb.append(clz.getSimpleName()+"{");
        Field[] f = clz.getDeclaredFields();
        for(int i = 0; i < f.length; i++){
            Field fi = f[i];
            String ftn = fi.getType().getName();
            if (ftn.equals("java.lang.String") || ftn.equals("java.util.Date") || ftn.equals("int")
                    || ftn.equals("long") || ftn.equals("boolean") || ftn.indexOf("cn.pc") != -1) {
                String fname = fi.getName();
                // This field name is always left out of the output.
                if (fname.equals("pcInheritedFieldCount")) continue;
                if (fname.length() > 1) {
                    fname = fname.substring(0, 1).toUpperCase() + fname.substring(1, fname.length());
                } else {
                    fname = fname.toUpperCase();
                }
                String getterName = "get" + fname;
                if (ftn.equals("boolean")) {
                    getterName = "is" + fname;
                }
                Method m = null;
                Object o = null;
                try {
                    m = clz.getMethod(getterName);
                    if(m!= null){
                        o = m.invoke(obj);
                    }
                    if (o != null) {
                        // A related object is shown by the result of its getId(); if that fails,
                        // the text "未知Id" (unknown id) is shown instead.
                        if(ftn.indexOf("cn.pc.")!=-1){
                            try {
                                Method idGetter  = o.getClass().getMethod("getId");
                                o = (Long)idGetter.invoke(o);
                            }catch(Exception e){
                                o = "未知Id";
                            }
                        }else if(ftn.indexOf("java.util.Date") != -1){
                            // Dates are printed as yyyy-MM-dd HH:mm:ss through T.format.
                            o = T.format((Date)o, "yyyy-MM-dd HH:mm:ss");
                        }
                    }
                    // A field whose getter is missing or throws is omitted entirely, because the
                    // exception skips this append.
                    sb.append(fi.getName()+":"+o+", ");
                } catch (Exception ignore) {
                }
            }
        }
        sb.append("}");
        // Removes the trailing ", " after the last field; an object with no printable fields gives
        // "Name{}".
        String result = sb.toString().replaceFirst(", }$", "}");
        return result;
    }

    /**
     * Joins ids with the separator, so [1,2,3] with ',' gives "1,2,3". A null list or an empty
     * list gives "", and a null element is written as "null".
     */
    public String idList2String(List<Long> list, char split){
        if (list == null) return "";
        StringBuilder result = new StringBuilder();
        for(Long id : list){
            result.append(id).append(split);
        }
        if (result.length() > 0){
            result.deleteCharAt(result.length() - 1);
        }
        return result.toString();
    }

    /**
     * Null input returns null, not an empty list. Each piece is converted with T.longValue with 0L
     * as its second argument. String.split treats the separator as a regular expression, and ""
     * splits into one empty piece.
     */
    public List<Long> string2IdList(String str, char split) {
        List<Long> result = null;
        if ( str == null) return result;
        result = new ArrayList<>();
        String[] temp = str.split(String.valueOf(split));
        for(String s : temp) {
            result.add(T.longValue(s, 0L));
        }
        return result;
    }
}
