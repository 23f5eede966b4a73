package com.norlarel.component.redis.properties;

import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * componentRedisProperties配置属性
 *
 */
@Data
@ConfigurationProperties(prefix = "norlarel.component.redis")
public class ComponentRedisProperties {

    /**
     * 自动配置
     */
    private boolean autoConfigure = true;

    /**
     * autoTypeAccept 命名空间
     *
     */
    private List<String> autoTypeAccept = List.of();

    /**
     * 分布式锁key前缀
     */
    private String lockKeyPrefix = "lock:";

    /**
     * 获取分布式锁超时时间(毫秒)
     */
    private long lockTimeout = 3000;

    /**
     * 分布式锁过期时间(毫秒)
     */
    private long lockExpireTime = 30000;

    /**
     * 获取分布式锁重试间隔时间(毫秒)
     */
    private long lockSleepTime = 10L;

}
