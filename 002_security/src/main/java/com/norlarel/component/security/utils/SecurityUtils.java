/*
 * Reads the login user from the current security context, returning null when there is no
 * authentication or its principal is not a LoginUser. The id and username getters build on that
 * lookup and give null in the same cases.
 */
package com.norlarel.component.security.utils;

import com.norlarel.component.security.service.model.LoginUser;

import java.util.Objects;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * 安全工具类, 读取当前安全上下文中的登录用户
 */
public class SecurityUtils {

    /**
     * 获取当前登录用户
     *
     * @return 登录用户, 未登录时为null
     */
    public static LoginUser getLoginUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // The type check turns other principal types, such as an anonymous string principal, into
        // null instead of a cast error.
        if (Objects.nonNull(authentication) && authentication.getPrincipal() instanceof LoginUser loginUser) {
            return loginUser;
        }
        return null;
    }

    /**
     * 获取当前登录用户ID
     *
     * @return 用户ID, 未登录时为null
     */
    public static Long getUserId() {
        LoginUser loginUser = getLoginUser();
        return Objects.isNull(loginUser) ? null : loginUser.getUserId();
    }

    /**
     * 获取当前登录用户账号
     *
     * @return 用户账号, 未登录时为null
     */
    public static String getUsername() {
        LoginUser loginUser = getLoginUser();
        return Objects.isNull(loginUser) ? null : loginUser.getUsername();
    }
}
