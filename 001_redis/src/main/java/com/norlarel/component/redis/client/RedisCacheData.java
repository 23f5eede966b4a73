package com.norlarel.component.redis.client;

import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 缓存数据及其过期时间
 *
 */
@Data
@AllArgsConstructor
public class RedisCacheData<T> {

    /**
     * 缓存数据
     */
    private T data;

    /**
     * 过期时间
     */
    private Integer timeout;

    /**
     * 过期时间单位
     */
    private TimeUnit timeUnit;

}
