/*
 * Keeps the logged-in user as an attribute of the HTTP session under the configured session key.
 * createToken has no request parameter, so it takes the request from a static per-thread holder.
 * That holder must be filled with setCurrentRequest on the same thread before the call and emptied
 * with clearCurrentRequest afterwards. verifyUser keeps the interface's null check.
 */
package com.norlarel.component.security.service.impl;

import com.norlarel.component.security.properties.SecurityAuthenticateProperties;
import com.norlarel.component.security.service.SecurityAuthenticateUserService;
import com.norlarel.component.security.service.model.LoginUser;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Objects;

import lombok.AllArgsConstructor;

/**
 * 基于会话的安全认证登录用户服务
 * <p>主要功能:</p>
 * <ul>
 *     <li>管理用户登录会话</li>
 *     <li>处理用户退出操作</li>
 *     <li>验证用户身份状态</li>
 *     <li>存储和获取用户信息</li>
 * </ul>
 */
@AllArgsConstructor
@SuppressWarnings("unused")
public class SessionSecurityAuthenticateUserService implements SecurityAuthenticateUserService {

    // 线程局部变量，存储当前请求
    private static final ThreadLocal<HttpServletRequest> requestHolder = new ThreadLocal<>();

    /**
     * 认证属性配置
     */
    private final SecurityAuthenticateProperties securityAuthenticateProperties;

    /**
     * 设置当前请求（在过滤器或拦截器中调用）
     */
    public static void setCurrentRequest(HttpServletRequest request) {
        // Pooled threads serve many requests, so without a matching clearCurrentRequest a later
        // request on this thread would see this request.
        requestHolder.set(request);
    }

    /**
     * 清除当前请求（在请求处理完成后调用）
     */
    public static void clearCurrentRequest() {
        requestHolder.remove();
    }

    /**
     * 获取当前登录用户信息
     *
     * @param request HTTP请求对象
     * @return 登录用户信息，未登录返回null
     */
    @Override
    public LoginUser getLoginUser(HttpServletRequest request) {
        // getSession() creates a session when none exists, so even an anonymous lookup leaves a
        // new session behind.
        Object attribute = request.getSession().getAttribute(securityAuthenticateProperties.getSession().getSessionKey());
        if (Objects.nonNull(attribute)) {
            // A non-LoginUser value stored under the same key fails this cast with
            // ClassCastException.
            return (LoginUser) attribute;
        }
        return null;
    }

    /**
     * 用户注销
     *
     * @param request HTTP请求对象
     */
    @Override
    public void logout(HttpServletRequest request) {
        // Invalidation drops every session attribute, not only the user, and getSession() first
        // creates a session if the request had none.
        request.getSession().invalidate();
    }

    /**
     * 创建用户会话Token
     *
     * <p>对于Session模式，用户信息存储在服务器端，这里返回固定的Token标识</p>
     *
     * @param loginUser 登录用户信息
     * @return 返回Token标识
     */
    @Override
    public String createToken(LoginUser loginUser) {
        HttpServletRequest request = requestHolder.get();
        // Without a request set on this thread, the user is not stored, yet the marker below is
        // still returned.
        if (request != null) {
            request.getSession().setAttribute(securityAuthenticateProperties.getSession().getSessionKey(), loginUser);
        }
        // The marker is the same for every user; the identity lives in the session, not in this
        // string.
        return "SESSION";  // 对于Session模式，不需要生成真正的Token
    }
}
