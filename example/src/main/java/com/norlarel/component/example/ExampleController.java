/*
 * Exposes sample endpoints over the two components. They return the current user's id and name
 * from the security context, guard one endpoint with a permission expression, offer an anonymous
 * greeting, and provide an anonymous login that authenticates by grant type and returns a token
 * from createToken.
 */
package com.norlarel.component.example;

import com.norlarel.base.common.response.R;
import com.norlarel.component.security.annotation.AnonymousAccess;
import com.norlarel.component.security.service.SecurityAuthenticateUserService;
import com.norlarel.component.security.service.SecurityOauthAuthenticateService;
import com.norlarel.component.security.utils.SecurityUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import lombok.AllArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例接口
 */
@RestController
@AllArgsConstructor
public class ExampleController {

    private final SecurityOauthAuthenticateService securityOauthAuthenticateService;

    private final SecurityAuthenticateUserService securityAuthenticateUserService;

    /**
     * 当前登录用户
     */
    @GetMapping("/user/me")
    public R<Map<String, Object>> me() {
        // Both values come from the security context that the authentication filter filled for
        // this request.
        return R.success(Map.of("userId", SecurityUtils.getUserId(), "username", SecurityUtils.getUsername()));
    }

    /**
     * 需要 article:edit 权限
     */
    @GetMapping("/article/edit")
    @PreAuthorize("@permissionService.hasPermission('article:edit')")
    public R<String> edit() {
        return R.success("edited");
    }

    /**
     * 匿名访问
     */
    @AnonymousAccess
    @GetMapping("/hello")
    public R<String> hello() {
        return R.success("hello");
    }

    /**
     * 按授权类型登录, 返回token
     *
     * @param grantType 授权类型
     * @param request   请求
     */
    @AnonymousAccess
    @PostMapping("/oauth/{grantType}")
    public R<String> oauth(@PathVariable String grantType, HttpServletRequest request) {
        // The grant-type service picks the handler and builds the user, and createToken then turns
        // that user into the returned token.
        return R.success(securityAuthenticateUserService.createToken(securityOauthAuthenticateService.authenticate(grantType, request)));
    }
}
