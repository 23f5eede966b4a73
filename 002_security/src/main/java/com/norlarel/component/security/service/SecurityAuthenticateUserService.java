package com.norlarel.component.security.service;

import com.norlarel.component.security.exception.UnauthorizedException;
import com.norlarel.component.security.service.model.LoginUser;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Objects;

/**
 * 登录用户服务
 */
public interface SecurityAuthenticateUserService {

    /**
     * 获取登录用户信息
     *
     * @param request http请求对象
     * @return 登录用户信息
     */
    LoginUser getLoginUser(HttpServletRequest request);

    /**
     * 登出
     *
     * @param request http请求对象
     */
    void logout(HttpServletRequest request);

    /**
     * 校验
     *
     * @param loginUser 登录用户信息
     */
    default void verifyUser(LoginUser loginUser) {
        // 校验
        if (Objects.isNull(loginUser)) {
            // The default only rejects a missing user. Overriding implementations call this first
            // and add their own checks, as the Redis one does with expiry refresh.
            throw new UnauthorizedException();
        }
    }

    /**
     * 创建token
     *
     * @param loginUser 登录用户信息
     * @return token
     */
    String createToken(LoginUser loginUser);
}
