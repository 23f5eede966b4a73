/*
 * Wraps a RedisTemplate for plain value caching and for a lock held around a callback. The cache
 * methods read and write through opsForValue. The loader variant falls back to a caller-supplied
 * load and stores the result with the loader's own expiry. tryLock polls set-if-absent on a
 * prefixed key with a random value until the configured timeout, runs the callback, then releases
 * through a Lua script that deletes the key only if its value still matches.
 */
package com.norlarel.component.redis.client;

import com.norlarel.component.redis.exception.RedisTryLockTimoOutException;
import com.norlarel.component.redis.function.RedisCacheLoader;
import com.norlarel.component.redis.function.RedisLockHolderNext;
import com.norlarel.component.redis.properties.ComponentRedisProperties;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;

/**
 * Redis客户端
 *
 */
@AllArgsConstructor
public class RedisTemplateClient {

    /**
     * 仅当锁仍为自己持有时才删除
     */
    private static final DefaultRedisScript<Long> UNLOCK_SCRIPT = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end", Long.class);

    /**
     * Supplies the lock key prefix and the lock timeout, expiry and sleep values, all of which are
     * used as milliseconds.
     */
    private final ComponentRedisProperties componentRedisProperties;

    private final RedisTemplate<String, Object> redisTemplate;

    /**
     * 缓存对象
     *
     * @param key     缓存key
     * @param value   缓存值
     * @param timeout 过期时间
     * @param unit    过期时间单位
     */
    public <T> void setCacheObject(String key, T value, Integer timeout, TimeUnit unit) {
        redisTemplate.opsForValue().set(key, value, timeout, unit);
    }

    /**
     * 获取缓存对象
     *
     * @param key 缓存key
     * @return 缓存值，不存在时返回null
     */
    @SuppressWarnings("unchecked")
    public <T> T getCacheObject(String key) {
        return (T) redisTemplate.opsForValue().get(key);
    }

    /**
     * 获取缓存对象，未命中时由加载器加载并缓存
     *
     * @param key    缓存key
     * @param loader 缓存加载器
     * @return 缓存值
     */
    public <T> T getCacheObject(String key, RedisCacheLoader<T> loader) {
        // Any null read counts as a miss, so the loader runs whenever the key is absent or has
        // expired.
        T value = getCacheObject(key);
        if (Objects.nonNull(value)) {
            return value;
        }
        RedisCacheData<T> cacheData = loader.load();
        // The loader's timeout and unit go straight to the set call, so each loaded value carries
        // the expiry the loader chose.
        setCacheObject(key, cacheData.getData(), cacheData.getTimeout(), cacheData.getTimeUnit());
        return cacheData.getData();
    }

    /**
     * 删除缓存对象
     *
     * @param key 缓存key
     * @return 是否删除
     */
    public boolean deleteObject(String key) {
        // delete returns a Boolean that may be null, so only TRUE counts as deleted.
        return Boolean.TRUE.equals(redisTemplate.delete(key));
    }

    /**
     * 获取分布式锁后执行下一步操作，执行完毕后释放锁
     *
     * @param key  锁key
     * @param next 持有锁时执行的操作
     * @throws RedisTryLockTimoOutException 超时未获取到锁
     */
    public void tryLock(String key, RedisLockHolderNext next) {
        String lockKey = componentRedisProperties.getLockKeyPrefix() + key;
        // The random value marks this call as the owner, so the unlock script won't delete a lock
        // that another caller took after this one's expiry passed.
        String lockValue = UUID.randomUUID().toString();
        // Example: with a lockTimeout of 200, the loop gives up once 200 ms have passed since this
        // line. The deadline is checked only after a failed attempt, so at least one attempt is
        // made.
        long deadline = System.currentTimeMillis() + componentRedisProperties.getLockTimeout();
        while (!Boolean.TRUE.equals(redisTemplate.opsForValue().setIfAbsent(lockKey, lockValue,
                componentRedisProperties.getLockExpireTime(), TimeUnit.MILLISECONDS))) {
            if (System.currentTimeMillis() >= deadline) {
                throw new RedisTryLockTimoOutException(lockKey);
            }
            try {
                // Waits between attempts. An interrupt restores the thread's flag and is reported
                // as a lock timeout.
                Thread.sleep(componentRedisProperties.getLockSleepTime());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RedisTryLockTimoOutException(lockKey);
            }
        }
        try {
            next.apply();
        } finally {
            // Runs in finally so the lock is released even when apply throws. The key and the
            // value are passed as KEYS[1] and ARGV[1].
            redisTemplate.execute(UNLOCK_SCRIPT, List.of(lockKey), lockValue);
        }
    }
}
