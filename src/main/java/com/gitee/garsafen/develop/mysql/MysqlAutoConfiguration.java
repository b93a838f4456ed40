/*
 * Registers an InsertRedisLockAop bean, built from the application's StringRedisTemplate, when
 * both the AspectJ annotations and Spring Data Redis classes are on the classpath and no bean of
 * that type is already defined.
 */
package com.gitee.garsafen.develop.mysql;

import com.gitee.garsafen.develop.mysql.util.InsertRedisLockAop;

import org.aspectj.lang.annotation.Aspect;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.StringRedisTemplate;

@Configuration
public class MysqlAutoConfiguration {

    @ConditionalOnClass({Aspect.class, StringRedisTemplate.class})
    @AutoConfigureAfter(RedisAutoConfiguration.class)
    static class RedisConfig {
        @Bean
        @ConditionalOnMissingBean
        public InsertRedisLockAop insertRedisLockAop(StringRedisTemplate stringRedisTemplate) {
            // StringRedisTemplate is a RedisTemplate<String, String>, so it fits the aspect's
            // constructor directly; the aspect only needs string keys and values.
            return new InsertRedisLockAop(stringRedisTemplate);
        }
    }
}
