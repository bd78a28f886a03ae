/*
 * Records each CacheClient get, set and delete call in the environment from EnvUtils.getEnv():
 * delete methods start a cache update, the others a cache read, keyed by the first argument's
 * string form.
 */
package cn.com.pc.cmc.aop;

import cn.com.pc.cmc.util.EnvUtils;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class AopCacheMonitor {
    
    @Around("execution(* cn.com.pc.cmc.cache.CacheClient.set*(..)) || execution(* cn.com.pc.cmc.cache.CacheClient.get*(..)) || execution(* cn.com.pc.cmc.cache.CacheClient.delete*(..))")
    public Object monitor(ProceedingJoinPoint pjp) throws Throwable {
        
        if( pjp != null && pjp.getArgs() != null && pjp.getArgs().length > 0 ){
            if(pjp.getSignature().getName().startsWith("delete")){
                EnvUtils.getEnv().startCacheUpdate(pjp.getArgs()[0].toString());
            }else{
                EnvUtils.getEnv().startCacheRead(pjp.getArgs()[0].toString());
            }
        }
        
        try{
            return pjp.proceed();
        }finally{
            // This runs in finally so the recorded operation ends even when the cache call throws;
            // repeating the argument check pairs each stop with a start, so calls without
            // arguments are never recorded.
            if( pjp != null && pjp.getArgs() != null && pjp.getArgs().length > 0 ){
                EnvUtils.getEnv().stopCacheOperation();
            }
        }
        
    }

}
