/*
 * Around advice for methods carrying InsertRedisLock that lets a call run only when a short-lived
 * Redis key can be claimed. It finds the annotated method, reads the keyProperty field from the
 * first argument, appends its value to keyPrefix, and attempts a set-if-absent with a 5-second
 * expiry. If no key can be built or the key already exists, the method is not invoked and 0 is
 * returned.
 */
package com.gitee.garsafen.develop.mysql.util;

import com.gitee.garsafen.develop.mysql.annotation.InsertRedisLock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.ReflectionUtils;

@Aspect
public class InsertRedisLockAop {
    
    private RedisTemplate<String, String> redisTemplate;

    public InsertRedisLockAop(RedisTemplate<String, String> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    @Pointcut("@annotation(com.gitee.garsafen.develop.mysql.annotation.InsertRedisLock)")
    public void methodPointcut() {

    }

    @Around("methodPointcut()")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        Object[] args = joinPoint.getArgs();
        Signature signature = joinPoint.getSignature();

        String methodName = signature.getName();
        Class<?> clazz = signature.getDeclaringType();
        Method[] methods = clazz.getDeclaredMethods();
        // Matching both name and parameter types selects the exact overload behind the join point;
        // if none matches, the advice falls through to return 0.
        Method targetMethod = Stream.of(methods)
                .filter(val -> val.getName().equals(methodName))
                .filter(val -> Arrays.equals(val.getParameterTypes(), ((MethodSignature) signature).getParameterTypes()))
                .findFirst().orElse(null);
        if (targetMethod != null) {
            InsertRedisLock redisLock = targetMethod.getAnnotation(InsertRedisLock.class);
            if (redisLock != null) {
                String keyPrefix = redisLock.keyPrefix();
                String keyProperty = redisLock.keyProperty();

                String redisKey = null;
                try {
                    // Only the first argument supplies the key, and findField also searches
                    // superclasses; for example keyPrefix "order:" with a field value 42 yields
                    // the key "order:42".
                    Field field = ReflectionUtils.findField(args[0].getClass(), keyProperty);
                    if (field == null) {
                        throw new NoSuchFieldException(keyProperty);
                    }
                    // Needed so that private fields on the argument can be read.
                    field.setAccessible(true);
                    Object value = field.get(args[0]);
                    // A null field value leaves redisKey null, so the call is skipped.
                    if (value != null) {
                        redisKey = keyPrefix + value;
                    }
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    // no readable key property: the insert is skipped
                }

                if (redisKey != null) {
                    // only the first call per key within 5 seconds proceeds
                    Boolean locked = redisTemplate.opsForValue().setIfAbsent(redisKey, "1", 5, TimeUnit.SECONDS);
                    // A null reply, as when the template runs inside a pipeline or transaction,
                    // counts as not acquired. The key is never deleted here, so it blocks repeats
                    // until it expires.
                    if (locked != null && locked) {
                        return joinPoint.proceed();
                    }
                }
            }
        }

        // Returned whenever the target method was not invoked, replacing that method's own result.
        return 0;
    }

}
