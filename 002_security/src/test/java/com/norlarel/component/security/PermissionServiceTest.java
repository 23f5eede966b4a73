/*
 * Checks PermissionService's decisions against a LoginUser placed directly into the security
 * context. The cases cover no login, the super role, the all-permission code and a plain user.
 * Each test clears the context afterwards so that one login never leaks into the next.
 */
package com.norlarel.component.security;

import com.norlarel.component.security.properties.ComponentSecurityProperties;
import com.norlarel.component.security.service.PermissionService;
import com.norlarel.component.security.service.model.LoginUser;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import static org.assertj.core.api.Assertions.assertThat;

class PermissionServiceTest {

    /**
     * Uses default properties, which these tests show name super_admin as the admin role.
     */
    private final PermissionService permissionService = new PermissionService(new ComponentSecurityProperties());

    @AfterEach
    void clear() {
        SecurityContextHolder.clearContext();
    }

    private void login(Set<String> roles, Set<String> permissions) {
        LoginUser loginUser = new LoginUser();
        loginUser.setRoles(roles);
        loginUser.setPermissions(permissions);
        // Mirrors what the authentication filter stores: the user as principal, with authorities
        // built from its permission codes.
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(loginUser, null, loginUser.getAuthorities()));
    }

    @Test
    void nobodyLoggedInHasNothing() {
        assertThat(permissionService.isAdmin()).isFalse();
        assertThat(permissionService.hasPermission("a")).isFalse();
        assertThat(permissionService.hasRole("r")).isFalse();
    }

    @Test
    void superRolePassesEveryCheckButEmptyLists() {
        login(Set.of("super_admin"), Set.of());
        assertThat(permissionService.isAdmin()).isTrue();
        assertThat(permissionService.hasPermission("a")).isTrue();
        assertThat(permissionService.hasAnyPermission("a")).isTrue();
        assertThat(permissionService.hasRole("r")).isTrue();
        assertThat(permissionService.hasAnyRole("r")).isTrue();
        // super_admin passes every single-code check, but an any-check given no codes is false
        // even for it.
        assertThat(permissionService.hasAnyPermission()).isFalse();
        assertThat(permissionService.hasAnyRole()).isFalse();
    }

    @Test
    void superPermissionPassesPermissionsButNoRoles() {
        // The all-permission code grants any permission, yet it gives neither the admin role nor
        // any role.
        login(Set.of(), Set.of(permissionService.getAllPermissionCode()));
        assertThat(permissionService.isAdmin()).isFalse();
        assertThat(permissionService.hasPermission("a")).isTrue();
        assertThat(permissionService.hasAnyPermission("a", "b")).isTrue();
        assertThat(permissionService.hasRole("r")).isFalse();
    }

    @Test
    void plainUserHasOnlyItsOwnCodes() {
        login(Set.of("r"), Set.of("a"));
        assertThat(permissionService.hasPermission("a")).isTrue();
        assertThat(permissionService.hasPermission("b")).isFalse();
        assertThat(permissionService.hasAnyPermission("b", "a")).isTrue();
        assertThat(permissionService.hasAnyRole("x", "r")).isTrue();
        assertThat(permissionService.hasRole("x")).isFalse();
        // hasAdminRole judges the set passed in, not the logged-in user's roles, so super_admin
        // counts even though this user lacks it.
        assertThat(permissionService.hasAdminRole(Set.of("r"))).isFalse();
        assertThat(permissionService.hasAdminRole(Set.of("super_admin"))).isTrue();
    }
}
