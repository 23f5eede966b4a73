/*
 * Servlet filter that turns the configured login URL into a JSON login endpoint and passes every
 * other request down the chain unchanged. For a matching URI it reads the body as UTF-8 JSON into
 * a map and hands the map to the authentication service. It then asks the user service for a token
 * while the request is exposed through a static holder on the session-based user service. The
 * reply is an R-wrapped JSON body holding the token, or a 400 error when the body cannot be read
 * or parsed.
 */
package com.norlarel.component.security.filter;

import cn.hutool.core.io.IoUtil;

import com.alibaba.fastjson2.JSONObject;
import com.norlarel.base.common.response.R;
import com.norlarel.component.security.properties.ComponentSecurityProperties;
import com.norlarel.component.security.service.SecurityAuthenticateService;
import com.norlarel.component.security.service.SecurityAuthenticateUserService;
import com.norlarel.component.security.service.impl.SessionSecurityAuthenticateUserService;
import com.norlarel.component.security.service.model.LoginUser;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.HtmlUtils;

@AllArgsConstructor
@Slf4j
public class SecurityControllerFilter extends OncePerRequestFilter {

    private final ComponentSecurityProperties componentSecurityProperties;
    private final SecurityAuthenticateService securityAuthenticateService;
    private final SecurityAuthenticateUserService securityAuthenticateUserService;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        // The request URI is HTML-escaped before the comparison, so a login URL containing
        // characters such as & or < would only match if configured in escaped form.
        if (Objects.equals(componentSecurityProperties.getLoginUrl(), HtmlUtils.htmlEscape(request.getRequestURI()))) {
            Map<String, Object> requestParams;
            try {
                // 解析请求参数进行认证和授权
                String str = IoUtil.read(request.getInputStream(), StandardCharsets.UTF_8);
                requestParams = JSONObject.parseObject(str, Map.class);
            } catch (Exception e) {
                log.error("[ Login ] {} ", e.getMessage(), e);
                // Any read or parse failure ends the request here with a 400 code in the JSON
                // body, and the filter chain is not continued.
                R<Void> error = R.error(HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase());
                response.setContentType("application/json;charset=UTF-8");
                response.getWriter().write(JSONObject.toJSONString(error));
                return;
            }
            // 认证
            LoginUser loginUser = securityAuthenticateService.authenticate(requestParams);

            // 返回给前端的token, session模式在当前请求的session中保存用户
            String token;
            // The request must be registered before createToken so a session-mode service can
            // store the user in this request's session. It is cleared in finally even if token
            // creation throws, so the stored request does not outlive this call.
            SessionSecurityAuthenticateUserService.setCurrentRequest(request);
            try {
                token = securityAuthenticateUserService.createToken(loginUser);
            } finally {
                SessionSecurityAuthenticateUserService.clearCurrentRequest();
            }

            response.setContentType("application/json;charset=UTF-8");
            response.setStatus(HttpStatus.OK.value());
            response.getWriter().write(JSONObject.toJSONString(R.success(token)));
            // Returning without calling the chain means the login URL is fully answered by this
            // filter and never reaches a controller.
            return;
        }
        chain.doFilter(request, response);

    }
}
