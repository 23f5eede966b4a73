package com.norlarel.component.security.service;

import com.norlarel.component.security.context.PasswordScopedValue;
import com.norlarel.component.security.service.model.LoginUser;

import jakarta.annotation.Resource;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * 该抽象类提供了加载用户详细信息（UserDetails）的功能，并约定子类需要实现：
 * <ul>
 *     <li>{@link #loadUser}：根据用户名和密码加载登录用户，子类实现具体登录逻辑</li>
 * </ul>
 */
public abstract class SecurityUserDetailService implements UserDetailsService {

    @Resource
    private PasswordEncoder passwordEncoder;

    /**
     * 根据用户名加载 LoginUser 对象
     * 注意：UserDetails为用户信息基础类，不具备登录用户信息
     *
     * <p>
     * 该方法实现了 UserDetailsService 接口，用于根据用户名加载用户详细信息。它是 Spring Security 框架的一部分，通常用于认证过程中获取用户数据。
     * </p>
     *
     * @param username 要加载的用户名
     * @return 返回包含用户详细信息的 UserDetails 对象
     */
    @Override
    public UserDetails loadUserByUsername(String username) {
        // UserDetailsService passes only the username, so the password for this call is taken from
        // PasswordScopedValue. The returned LoginUser serves as the UserDetails.
        return loadUser(username, PasswordScopedValue.get());
    }

    /**
     * 校验密码是否相同
     *
     * @param rawPassword    原始密码
     * @param encodePassword 加密密码
     */
    protected boolean checkPassword(String rawPassword, String encodePassword) {
        // Argument order matters: the raw password goes first and the stored encoded value second.
        return passwordEncoder.matches(rawPassword, encodePassword);
    }

    /**
     * 加载 LoginUser 对象
     *
     * @param username 用户账号
     * @param password 密码
     * @return 登录用户信息
     */
    public abstract LoginUser loadUser(String username, String password);
}
