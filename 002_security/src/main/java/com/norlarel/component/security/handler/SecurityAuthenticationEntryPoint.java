/*
 * Authentication entry point for requests that fail authentication. It logs the client IP and the
 * escaped URI, then writes a JSON R error. The HTTP status, code and message are taken from the
 * unAuthorized section of the security properties, so the client gets a JSON body rather than a
 * redirect.
 */
package com.norlarel.component.security.handler;

import com.alibaba.fastjson2.JSONObject;
import com.norlarel.base.common.response.R;
import com.norlarel.base.common.utils.IpUtils;
import com.norlarel.component.security.properties.ComponentSecurityProperties;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.web.util.HtmlUtils;

@Slf4j
@AllArgsConstructor
public class SecurityAuthenticationEntryPoint implements AuthenticationEntryPoint {

    private final ComponentSecurityProperties componentSecurityProperties;

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException {
        log.warn("[ 401 ]: IP:{} 访问地址:{}", IpUtils.getIpAddr(), HtmlUtils.htmlEscape(request.getRequestURI()));
        ComponentSecurityProperties.UnAuthorized unAuthorized = componentSecurityProperties.getUnAuthorized();
        // The configured response status is independent of the code placed in the body, so a
        // deployment can, for example, send HTTP 200 with an error code inside.
        response.setStatus(unAuthorized.getResponseStatus());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        // The charset must be set before getWriter, or the writer keeps the container default
        // encoding.
        response.setCharacterEncoding("UTF-8");
        R<Void> result = R.error(unAuthorized.getCode(), unAuthorized.getMessage());
        response.getWriter().write(JSONObject.toJSONString(result));
    }
}
