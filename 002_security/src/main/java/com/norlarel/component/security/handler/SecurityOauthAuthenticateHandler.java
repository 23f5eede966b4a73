package com.norlarel.component.security.handler;

import com.norlarel.component.security.service.model.LoginUser;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Each implementation serves one grant type, named by getGrantType. Credentials are read straight
 * from the request.
 */
public interface SecurityOauthAuthenticateHandler {

    /**
     * 获取grantType,
     * 该类型用于认证不同类型信息
     *
     * @return grantType
     */
    String getGrantType();

    /**
     * 认证
     *
     * @param request 请求参数
     * @return 认证信息
     */
    LoginUser authenticate(HttpServletRequest request);
}
