/*
 * Binds authentication settings under norlarel.component.security.authenticate, a sub-prefix of
 * the component prefix, with one group for Redis tokens and one for sessions. redisAutoEnabled
 * defaults to false, and both groups are created eagerly so their defaults apply.
 */
package com.norlarel.component.security.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 权限组件认证相关配置类
 *
 */
@Data
@ConfigurationProperties(prefix = "norlarel.component.security.authenticate")
public class SecurityAuthenticateProperties {
    /**
     * 是否自动配置
     */
    private boolean autoConfigure = true;
    /**
     * 是否开启redis存放pc端token存取
     */
    private boolean redisAutoEnabled = false;
    /**
     * redis用户认证配置
     */
    private Redis redis = new Redis();
    /**
     * session用户认证配置
     */
    private Session session = new Session();

    /**
     * tokenPrefix keeps its trailing space, so "Bearer " plus the token forms the header value;
     * redisExpire 30 and tokenRefreshScope 15 carry no unit here.
     */
    @Data
    public static class Redis {
        /**
         * redis认证前缀
         */
        private String keyPrefix = "user:";
        /**
         * token存放请求头
         */
        private String header = "Authorization";
        /**
         * token前缀
         */
        private String tokenPrefix = "Bearer ";
        /**
         * token过期时间
         */
        private Integer redisExpire = 30;
        /**
         * jwt秘钥
         */
        private String jwtSecret = "<JWT_SECRET>";
        /**
         * token刷新范围
         */
        private Integer tokenRefreshScope = 15;
    }

    /**
     * sessionKey names the session attribute, "sys_user" by default.
     */
    @Data
    public static class Session {
        /**
         * session中存放用户信息的key
         */
        private String sessionKey = "sys_user";
    }
}
