/*
 * Answers permission and role checks for the user that SecurityUtils reports as logged in,
 * matching that user's role and permission sets against the super role and super permission codes
 * in the component configuration. Each public check loads the user and returns false when there is
 * none. It then returns true early for privileged users before looking for the requested codes:
 * the super role grants both permissions and roles, while the super permission grants permissions
 * only. hasAdminRole checks a role set passed in by the caller instead of the current user.
 */
package com.norlarel.component.security.service;

import com.norlarel.component.security.properties.ComponentSecurityProperties;
import com.norlarel.component.security.service.model.LoginUser;
import com.norlarel.component.security.utils.SecurityUtils;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

import lombok.AllArgsConstructor;

/**
 * 权限服务
 */
@AllArgsConstructor
public class PermissionService {

    /**
     * Holds the super role and super permission codes, read again on each check rather than copied
     * into this class.
     */
    private final ComponentSecurityProperties componentSecurityProperties;

    /**
     * 根据登录用户判断是否具有管理员角色
     */
    private boolean isAdmin(LoginUser loginUser) {

        // Lets the private helpers accept a null user even though every public caller checks for
        // null first.
        if (Objects.isNull(loginUser)) {
            return false;
        }
        // 从组件安全配置中获取超级角色编码
        return loginUser.getRoles().contains(componentSecurityProperties.getSuperRole());
    }

    /**
     * 判断当前登录用户是否为管理员
     */
    public boolean isAdmin() {

        // 获取当前登录用户信息
        LoginUser loginUser = SecurityUtils.getLoginUser();
        if (Objects.isNull(loginUser)) {
            return false;
        }

        // 判断是否具有管理员角色
        return isAdmin(loginUser);
    }

    /**
     * 判断角色集合中是否包含管理员角色
     *
     * @param roles 角色集合
     */
    public boolean hasAdminRole(Set<String> roles) {

        // 从组件安全配置中获取超级角色编码
        return roles.contains(componentSecurityProperties.getSuperRole());
    }

    /**
     * 判断是否拥有全部权限
     */
    private boolean hasAllPermission(LoginUser loginUser) {

        if (Objects.isNull(loginUser)) {
            return false;
        }

        // 获取组件安全配置中的超级权限码
        String superPermissionCode = componentSecurityProperties.getSuperPermission();
        // Holding the super permission code passes every permission check but no role check,
        // because hasRole and hasAnyRole consult only isAdmin.
        return loginUser.getPermissions().contains(superPermissionCode);
    }

    /**
     * 验证当前用户是否拥有subPermissionCode的权限，或者是超级管理员
     *
     * @param subPermissionCode 权限
     */
    public boolean hasPermission(String subPermissionCode) {

        // 获取当前用户信息
        LoginUser loginUser = SecurityUtils.getLoginUser();
        if (Objects.isNull(loginUser)) {
            return false;
        }

        // 判断是否是管理员或拥有全部权限
        if (isAdmin(loginUser) || hasAllPermission(loginUser)) {
            // A user with the super role but without "user:add" in its permissions still passes
            // hasPermission("user:add").
            return true;
        }

        // Plain string equality against the set, so there is no wildcard or prefix matching
        // between codes.
        return loginUser.getPermissions().contains(subPermissionCode);
    }

    /**
     * 验证当前用户是否拥有subPermissionCodes中任意一个权限，或者是超级管理员
     *
     * @param subPermissionCodes 权限
     */
    public boolean hasAnyPermission(String... subPermissionCodes) {

        // 获取当前用户信息
        LoginUser loginUser = SecurityUtils.getLoginUser();
        if (Objects.isNull(loginUser)) {
            return false;
        }

        // This check comes before the admin shortcut, so hasAnyPermission() with no arguments
        // returns false even for a super-role user.
        if (Objects.isNull(subPermissionCodes) || subPermissionCodes.length == 0) {
            return false;
        }

        // 判断是否是管理员或拥有全部权限
        if (isAdmin(loginUser) || hasAllPermission(loginUser)) {
            return true;
        }

        // Stops at the first requested code found in the user's permissions.
        return Arrays.stream(subPermissionCodes)
                .anyMatch(loginUser.getPermissions()::contains);
    }

    /**
     * 验证用户是否具备某角色，或者是超级管理员
     *
     * @param subRoleCode 角色
     */
    public boolean hasRole(String subRoleCode) {

        // 获取当前用户信息
        LoginUser loginUser = SecurityUtils.getLoginUser();
        if (Objects.isNull(loginUser)) {
            return false;
        }

        // 判断是否是超级管理员
        if (isAdmin(loginUser)) {
            return true;
        }

        return loginUser.getRoles().contains(subRoleCode);
    }

    /**
     * 验证用户是否具备任一角色，或者是超级管理员
     *
     * @param subRoleCodes 多个角色
     */
    public boolean hasAnyRole(String... subRoleCodes) {

        // 获取当前用户信息
        LoginUser loginUser = SecurityUtils.getLoginUser();
        if (Objects.isNull(loginUser)) {
            return false;
        }

        // As with hasAnyPermission, an empty or null argument array returns false before the
        // super-role shortcut is reached.
        if (Objects.isNull(subRoleCodes) || subRoleCodes.length == 0) {
            return false;
        }

        // 判断是否是超级管理员
        if (isAdmin(loginUser)) {
            return true;
        }

        // True as soon as one requested role is present, e.g. roles {"editor"} with codes
        // ("admin", "editor").
        return Arrays.stream(subRoleCodes)
                .anyMatch(loginUser.getRoles()::contains);
    }

    /**
     * 获取超级权限码
     */
    public String getAllPermissionCode() {

        // 从组件安全配置中获取超级权限码
        return componentSecurityProperties.getSuperPermission();
    }
}
