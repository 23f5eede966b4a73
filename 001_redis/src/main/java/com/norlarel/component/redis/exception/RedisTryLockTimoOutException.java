/*
 * Unchecked exception for a Redis distributed lock that could not be acquired in time; the lock
 * key appears in the message and is exposed through a getter.
 */
package com.norlarel.component.redis.exception;

import java.io.Serial;

import lombok.Getter;

/**
 * 获取Redis分布式锁超时异常
 *
 */
@Getter
public class RedisTryLockTimoOutException extends RuntimeException {

    @Serial
    private static final long serialVersionUID = -6160042008460566072L;

    private final String lockKey;

    public RedisTryLockTimoOutException(String lockKey) {
        super("获取Redis分布式锁超时: " + lockKey);
        this.lockKey = lockKey;
    }

}
