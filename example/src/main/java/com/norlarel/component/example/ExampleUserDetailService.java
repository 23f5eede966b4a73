/*
 * Supplies the security component with users from a fixed in-memory list. loadUser checks a
 * username and password, and loadUserByPhone resolves a phone number; both convert the matched
 * record through toLoginUser. Every lookup failure surfaces as a NorlaRelBaseException with code
 * 401.
 */
package com.norlarel.component.example;

import com.norlarel.base.common.exception.NorlaRelBaseException;
import com.norlarel.component.security.service.SecurityUserDetailService;
import com.norlarel.component.security.service.model.LoginUser;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * 示例用户服务: 内存中的三个用户, 密码均为 123456
 */
@Service
public class ExampleUserDetailService extends SecurityUserDetailService {

    /**
     * Hashed once when the class loads and shared by every user, so all three users are checked
     * against the same stored hash; the stored value differs between runs because BCrypt salts
     * each encoding.
     */
    private static final String PASSWORD = new BCryptPasswordEncoder().encode("123456");

    private record User(Long userId, String username, String phone, Set<String> roles, Set<String> permissions) {
    }

    private static final List<User> USERS = List.of(
            new User(1L, "admin", "13800000001", Set.of("super_admin"), Set.of()),
            new User(2L, "editor", "13800000002", Set.of("editor"), Set.of("article:edit")),
            new User(3L, "guest", "13800000003", Set.of(), Set.of()));

    @Override
    public LoginUser loadUser(String username, String password) {
        // Calling equals on the stored name means a null username finds no match and leads to the
        // 401 instead of throwing.
        User user = USERS.stream().filter(u -> u.username().equals(username)).findFirst().orElse(null);
        // An unknown user and a failed password check give the same code and message.
        if (Objects.isNull(user) || !checkPassword(password, PASSWORD)) {
            throw new NorlaRelBaseException(401, "bad username or password");
        }
        return toLoginUser(user);
    }

    /**
     * 按手机号加载用户
     *
     * @param phone 手机号
     * @return 登录用户
     */
    public LoginUser loadUserByPhone(String phone) {
        // A null or unlisted phone matches nothing and ends in a 401 with a different message from
        // loadUser.
        return USERS.stream().filter(u -> u.phone().equals(phone)).findFirst().map(this::toLoginUser)
                .orElseThrow(() -> new NorlaRelBaseException(401, "unknown phone"));
    }

    /**
     * The phone number is not copied into the result.
     */
    private LoginUser toLoginUser(User user) {
        LoginUser loginUser = new LoginUser();
        loginUser.setUserId(user.userId());
        loginUser.setUsername(user.username());
        loginUser.setRoles(user.roles());
        loginUser.setPermissions(user.permissions());
        return loginUser;
    }
}
