/*
 * Holds Spring Boot settings bound from keys under norlarel.component.security: flags for
 * auto-configuration and a controller-layer interceptor, the super-admin role and permission
 * names, login and logout paths, and three nested groups. Lombok @Data generates the getters and
 * setters that binding uses, and each nested group is created eagerly so its defaults hold even
 * when no matching keys are set.
 */
package com.norlarel.component.security.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 权限配置相关参数
 *
 */
@Data
@ConfigurationProperties(prefix = "norlarel.component.security")
public class ComponentSecurityProperties {
    /**
     * 权限组件自动注入
     */
    private boolean autoConfigure = false;
    /**
     * 超级管理员角色
     */
    private String superRole = "super_admin";
    /**
     * 超级管理员权限
     */
    private String superPermission = "super_admin";
    /**
     * 启用controller层权限拦截器
     */
    private boolean controllerFilterEnabled = false;
    /**
     * 登录地址
     */
    private String loginUrl = "/login";
    /**
     * 登出地址
     */
    private String logoutUrl = "/logout";
    /**
     * 访问拒绝返回值
     */
    private AccessDeniedResponse accessDenied = new AccessDeniedResponse();
    /**
     * 未认证返回值
     */
    private UnAuthorized unAuthorized = new UnAuthorized();
    /**
     * 过滤器链配置
     */
    private FilterChainConfig filterChain = new FilterChainConfig();

    /**
     * The defaults pair HTTP status 200 with business code 403, so the response status and the
     * code in the body can differ.
     */
    @Data
    public static class AccessDeniedResponse {
        /**
         * 返回信息的返回http状态
         */
        private Integer responseStatus = 200;
        /**
         * 返回信息的业务逻辑code
         */
        private Integer code = 403;
        /**
         * 访问拒绝信息
         */
        private String message = "Access Denied";
    }

    /**
     * Kept apart from AccessDeniedResponse so the unauthenticated case can be set on its own; the
     * defaults differ only in the message.
     */
    @Data
    public static class UnAuthorized {
        /**
         * 返回信息的返回http状态
         */
        private Integer responseStatus = 200;
        /**
         * 返回信息的业务逻辑code
         */
        private Integer code = 403;
        /**
         * 未认证信息
         */
        private String message = "Unauthorized";
    }

    /**
     * The custom chain is on and CSRF is off by default; a configured whiteList replaces the
     * default array holding only "/error" rather than adding to it.
     */
    @Data
    public static class FilterChainConfig {
        /**
         * 启用组件自定义的securityWebFilterChain
         */
        private boolean enabled = true;
        /**
         * 启用csrf
         */
        private boolean csrfEnabled = false;
        /**
         * 放行url列表
         */
        private String[] whiteList = {
                "/error",
        };
    }
}
