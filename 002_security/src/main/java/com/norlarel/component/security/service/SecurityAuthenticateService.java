/*
 * Authenticates a username and password from a request parameter map. It first resolves the
 * SecurityUserDetailService bean and runs every before handler on the same map that username and
 * password are read from afterwards. It then validates both fields, delegates loading to loadUser,
 * and runs every after handler on the returned user before handing it back.
 */
package com.norlarel.component.security.service;

import com.norlarel.base.common.exception.NorlaRelBaseException;
import com.norlarel.component.security.handler.SecurityAuthenticateAfterHandler;
import com.norlarel.component.security.handler.SecurityAuthenticateBeforeHandler;
import com.norlarel.component.security.service.model.LoginUser;

import java.util.Map;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;

/**
 * 安全认证服务
 */
@AllArgsConstructor
public class SecurityAuthenticateService {

    private final ApplicationContext applicationContext;

    /**
     * 认证方法
     *
     * @param requestParams 请求参数
     * @return 用户信息
     */
    public LoginUser authenticate(Map<String, Object> requestParams) {
        SecurityUserDetailService securityUserDetailService;
        try {
            // Fails unless exactly one bean of this type can be resolved, and rethrows the failure
            // as an unchecked exception.
            securityUserDetailService = applicationContext.getBean(SecurityUserDetailService.class);
        } catch (BeansException e) {
            throw new RuntimeException("SecurityUserDetailService not found");
        }

        // 执行认证前置处理器
        applicationContext.getBeansOfType(SecurityAuthenticateBeforeHandler.class)
                .forEach((k, v) -> v.handler(requestParams));

        // 获取用户名
        String username = (String) requestParams.getOrDefault("username", StringUtils.EMPTY);
        // The cast runs before this check, so a non-String value fails with ClassCastException
        // rather than reaching the blank test.
        if (StringUtils.isBlank(username)) {
            throw new NorlaRelBaseException("username is null");
        }

        // 获取密码
        String password = (String) requestParams.getOrDefault("password", StringUtils.EMPTY);
        if (StringUtils.isBlank(password)) {
            throw new NorlaRelBaseException("password is null");
        }

        // 加载用户信息
        LoginUser loginUser = securityUserDetailService.loadUser(username, password);

        // 执行认证后置处理器
        applicationContext.getBeansOfType(SecurityAuthenticateAfterHandler.class)
                .forEach((k, v) -> v.handler(loginUser));

        // After handlers have already seen and possibly modified this same object before the
        // caller receives it.
        return loginUser;
    }
}
