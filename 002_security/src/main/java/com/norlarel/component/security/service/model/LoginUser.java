/*
 * Holds the authenticated user's identity, token and expiry plus role and permission codes, and
 * serves as the Spring Security principal. Only the permission codes become granted authorities;
 * roles stay as plain strings.
 */
package com.norlarel.component.security.service.model;

import com.alibaba.fastjson2.annotation.JSONField;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import lombok.Data;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * 登录用户信息
 */
@Data
public class LoginUser implements UserDetails {

    private static final long serialVersionUID = 1L;

    /**
     * 用户ID
     */
    private Long userId;

    /**
     * 用户账号
     */
    private String username;

    /**
     * 密码
     */
    private String password;

    /**
     * 令牌标识, 即JWT中的uid
     */
    private String token;

    /**
     * 过期时间(毫秒时间戳)
     */
    private long expireTime;

    /**
     * 授权类型
     */
    private String grantType;

    /**
     * 角色编码集合
     */
    private Set<String> roles = new HashSet<>();

    /**
     * 权限编码集合
     */
    private Set<String> permissions = new HashSet<>();

    /**
     * 由权限编码生成的授权信息
     */
    @Override
    @JSONField(serialize = false)
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // Built on each call and left out of the JSON, so a cached user stores only the permission
        // set and rebuilds its authorities after it is read.
        return permissions.stream().map(SimpleGrantedAuthority::new).toList();
    }
}
