/*
 * Dispatches authentication by grant type to handler beans that are collected once at startup and
 * keyed by each handler's own getGrantType. Spring sets the application context before calling
 * afterPropertiesSet, so the handler lookup is available by the time the map is filled. After a
 * handler returns a user, the grant type is stamped onto it and every after handler runs on it, as
 * in the password flow.
 */
package com.norlarel.component.security.service;

import com.norlarel.component.security.handler.SecurityAuthenticateAfterHandler;
import com.norlarel.component.security.handler.SecurityOauthAuthenticateHandler;
import com.norlarel.component.security.service.model.LoginUser;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

import lombok.NoArgsConstructor;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.security.authentication.AuthenticationServiceException;

/**
 * 安全Oauth认证服务
 */
@NoArgsConstructor
@SuppressWarnings({"unused"})
public class SecurityOauthAuthenticateService implements InitializingBean, ApplicationContextAware {

    // Keyed by grant type; if two handlers report the same type, the one put last in the bean
    // iteration order replaces the other.
    private final Map<String, SecurityOauthAuthenticateHandler> handlers = new HashMap<>();

    private ApplicationContext applicationContext;

    /**
     * 认证
     *
     * @param grantType 授权类型
     * @param request   认证请求
     */
    public LoginUser authenticate(String grantType, HttpServletRequest request) {
        // 判断授权类型是否存在
        if (!handlers.containsKey(grantType)) {
            // A grant type with no registered handler is rejected before any handler runs.
            throw new AuthenticationServiceException(String.format("Unsupported grant type: %s", grantType));
        }

        // 认证
        LoginUser loginUser = handlers.get(grantType).authenticate(request);

        // 设置授权类型
        loginUser.setGrantType(grantType);

        // 执行认证后置处理器
        applicationContext.getBeansOfType(SecurityAuthenticateAfterHandler.class)
                .forEach((k, v) -> v.handler(loginUser));

        return loginUser;
    }

    // Runs once, after setApplicationContext has stored the context used here.
    @Override
    public void afterPropertiesSet() throws Exception {
        // 获取所有SecurityOauthAuthenticateHandler实现，按授权类型注册
        applicationContext.getBeansOfType(SecurityOauthAuthenticateHandler.class)
                .values().forEach(h -> handlers.put(h.getGrantType(), h));
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
