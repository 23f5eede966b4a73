/*
 * No-argument callback that returns a RedisCacheData holding a value of type T.
 */
package com.norlarel.component.redis.function;

import com.norlarel.component.redis.client.RedisCacheData;

/**
 * 缓存加载器
 *
 */
@FunctionalInterface
public interface RedisCacheLoader<T> {
    RedisCacheData<T> load();
}
