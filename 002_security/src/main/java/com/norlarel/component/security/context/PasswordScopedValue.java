package com.norlarel.component.security.context;

import java.util.function.Supplier;

/**
 * 当前线程绑定的登录密码, 供只传入用户名的 {@code UserDetailsService#loadUserByUsername} 使用
 */
public class PasswordScopedValue {

    private static final ThreadLocal<String> PASSWORD = new ThreadLocal<>();

    /**
     * 获取当前线程绑定的密码
     *
     * @return 密码, 未绑定时为null
     */
    public static String get() {
        return PASSWORD.get();
    }

    /**
     * 绑定密码后执行操作, 执行完毕后解除绑定
     *
     * @param password 密码
     * @param action   操作
     * @return 操作结果
     */
    public static <T> T call(String password, Supplier<T> action) {
        PASSWORD.set(password);
        try {
            return action.get();
        } finally {
            PASSWORD.remove();
        }
    }
}
