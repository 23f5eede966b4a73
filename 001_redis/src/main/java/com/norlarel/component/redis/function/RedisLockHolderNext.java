package com.norlarel.component.redis.function;

/**
 * 锁持有者的下一步操作
 *
 */
@FunctionalInterface
public interface RedisLockHolderNext {

    /**
     * 执行下一步操作
     */
    void apply();

}
