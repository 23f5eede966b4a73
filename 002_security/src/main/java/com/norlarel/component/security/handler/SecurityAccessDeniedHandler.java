/*
 * Access-denied handler that logs the current user ID and the escaped URI. It then writes a JSON R
 * error whose HTTP status, code and message all come from the accessDenied section of the security
 * properties.
 */
package com.norlarel.component.security.handler;

import com.alibaba.fastjson2.JSON;
import com.norlarel.base.common.response.R;
import com.norlarel.component.security.properties.ComponentSecurityProperties;
import com.norlarel.component.security.utils.SecurityUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.web.util.HtmlUtils;

@Slf4j
@AllArgsConstructor
public class SecurityAccessDeniedHandler implements AccessDeniedHandler {

    private final ComponentSecurityProperties componentSecurityProperties;

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException accessDeniedException) throws IOException {
        // The URI is escaped before logging so markup in the path is not written to the log
        // verbatim.
        log.warn("[ 403 ] 当前用户ID:{} 访问地址:{}", SecurityUtils.getUserId(), HtmlUtils.htmlEscape(request.getRequestURI()));
        ComponentSecurityProperties.AccessDeniedResponse accessDenied = componentSecurityProperties.getAccessDenied();
        // 返回统一格式封装
        response.setStatus(accessDenied.getResponseStatus());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        // Encoding and content type are set before getWriter is called; the writer would otherwise
        // not pick up UTF-8.
        response.setCharacterEncoding("UTF-8");
        R<Void> result = R.error(accessDenied.getCode(), accessDenied.getMessage());
        response.getWriter().write(JSON.toJSONString(result));
    }
}
