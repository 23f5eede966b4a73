/*
 * Starts a full context with the security and Redis components and checks their main paths. These
 * are anonymous path collection from class, method and value rules, password checking through the
 * thread-bound password, username-password login with before and after handlers, grant-type login
 * through a registered handler, and a token-backed user cached in Redis and refreshed near expiry.
 * The handlers record what they see in a shared list that is cleared before each test.
 */
package com.norlarel.component.security;

import com.norlarel.base.common.exception.NorlaRelBaseException;
import com.norlarel.component.redis.client.RedisTemplateClient;
import com.norlarel.component.security.annotation.AnonymousAccess;
import com.norlarel.component.security.context.PasswordScopedValue;
import com.norlarel.component.security.handler.AnonymousAccessHandler;
import com.norlarel.component.security.handler.SecurityAuthenticateAfterHandler;
import com.norlarel.component.security.handler.SecurityAuthenticateBeforeHandler;
import com.norlarel.component.security.handler.SecurityOauthAuthenticateHandler;
import com.norlarel.component.security.service.SecurityAuthenticateService;
import com.norlarel.component.security.service.SecurityAuthenticateUserService;
import com.norlarel.component.security.service.SecurityOauthAuthenticateService;
import com.norlarel.component.security.service.SecurityUserDetailService;
import com.norlarel.component.security.service.model.LoginUser;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The accepted prefix lets cached LoginUser values be restored as their own type.
 * redis-auto-enabled is set for the token test, which reads the user back from Redis under user:
 * plus the token id. test.suffix feeds the placeholder in one AnonymousAccess value.
 */
@SpringBootTest(classes = ComponentSecurityAutoConfigurationTest.App.class, properties = {
        "norlarel.component.redis.auto-type-accept=com.norlarel.",
        "norlarel.component.security.authenticate.redis-auto-enabled=true",
        "test.suffix=x"})
class ComponentSecurityAutoConfigurationTest {

    // A thread-safe list shared by both handler beans, so assertions can check the order of their
    // calls.
    static final List<Object> SEEN = new CopyOnWriteArrayList<>();

    // Encoded once at class load. As the tests show, the user service accepts only the plain
    // password secret against this hash.
    static final String ENCODED = new BCryptPasswordEncoder().encode("secret");

    @Configuration
    @EnableAutoConfiguration
    @Import({ClassLevelController.class, PlainController.class})
    static class App {

        @Bean
        SecurityUserDetailService users() {
            return new SecurityUserDetailService() {
                @Override
                public LoginUser loadUser(String username, String password) {
                    // A wrong password throws with code 401. There is no user store, so any
                    // username succeeds with the right password.
                    if (!checkPassword(password, ENCODED)) {
                        throw new NorlaRelBaseException(401, "bad password");
                    }
                    LoginUser loginUser = new LoginUser();
                    loginUser.setUsername(username);
                    return loginUser;
                }
            };
        }

        @Bean
        SecurityAuthenticateBeforeHandler beforeHandler() {
            // Both handlers are functional and simply append their argument to SEEN.
            return SEEN::add;
        }

        @Bean
        SecurityAuthenticateAfterHandler afterHandler() {
            return SEEN::add;
        }

        @Bean
        SecurityOauthAuthenticateHandler phoneHandler() {
            return new SecurityOauthAuthenticateHandler() {
                @Override
                public String getGrantType() {
                    return "phone";
                }

                @Override
                public LoginUser authenticate(HttpServletRequest request) {
                    // Builds the user from the phone parameter only. The test still finds the
                    // grant type set afterwards, so the calling service fills it in.
                    LoginUser loginUser = new LoginUser();
                    loginUser.setUsername(request.getParameter("phone"));
                    return loginUser;
                }
            };
        }
    }

    // The class-level value open applies only to classLevel, because the other two methods carry
    // their own annotation, which takes precedence.
    @RestController
    @AnonymousAccess("open")
    static class ClassLevelController {

        @GetMapping({"/class/open", "/class/closed"})
        String classLevel() {
            return "";
        }

        /**
         * With no value, both patterns are anonymous.
         */
        @AnonymousAccess
        @GetMapping({"/method/a", "/method/b"})
        String methodWithoutValue() {
            return "";
        }

        /**
         * The placeholder resolves to x, so only /value/x qualifies.
         */
        @AnonymousAccess("${test.suffix}")
        @GetMapping({"/value/x", "/value/y"})
        String methodWithValue() {
            return "";
        }
    }

    // Has no annotation, so /plain must not appear in the anonymous list.
    @RestController
    static class PlainController {

        @GetMapping("/plain")
        String plain() {
            return "";
        }
    }

    @Autowired
    private SecurityUserDetailService users;

    @Autowired
    private SecurityAuthenticateService authenticateService;

    @Autowired
    private SecurityOauthAuthenticateService oauthAuthenticateService;

    @Autowired
    private SecurityAuthenticateUserService userService;

    @Autowired
    private RedisTemplateClient redisTemplateClient;

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    @Autowired
    private AnonymousAccessHandler anonymousAccessHandler;

    @BeforeEach
    void clear() {
        SEEN.clear();
    }

    @Test
    void anonymousPathsFollowClassMethodAndValueRules() {
        // /class/closed and /value/y fail the suffix check and /plain has no annotation, which
        // leaves four paths.
        assertThat(anonymousAccessHandler.getAnonymousAccessPathArray())
                .containsExactlyInAnyOrder("/class/open", "/method/a", "/method/b", "/value/x");
    }

    @Test
    void loadUserByUsernameChecksTheBoundPassword() {
        // The password is bound only during the call: the user comes back, and afterwards nothing
        // is left bound to the thread.
        assertThat(PasswordScopedValue.call("secret", () -> users.loadUserByUsername("ann")).getUsername()).isEqualTo("ann");
        assertThat(PasswordScopedValue.get()).isNull();
        // With the wrong password bound, loading throws the 401 exception from the test user
        // service.
        assertThatThrownBy(() -> PasswordScopedValue.call("wrong", () -> users.loadUserByUsername("ann")))
                .isInstanceOf(NorlaRelBaseException.class);
    }

    @Test
    void authenticateRunsHandlersAndRefusesBlankCredentials() {
        Map<String, Object> params = Map.of("username", "ann", "password", "secret");
        LoginUser loginUser = authenticateService.authenticate(params);
        // The before handler sees the raw parameter map and the after handler sees the resulting
        // user, in that order.
        assertThat(SEEN).containsExactly(params, loginUser);

        // A missing username and a blank password are both refused, each with its own message.
        assertThatThrownBy(() -> authenticateService.authenticate(Map.of("password", "secret")))
                .hasMessage("username is null");
        assertThatThrownBy(() -> authenticateService.authenticate(Map.of("username", "ann", "password", " ")))
                .hasMessage("password is null");

        // An empty, refreshed context has no SecurityUserDetailService bean, so the service
        // reports that none was found.
        GenericApplicationContext empty = new GenericApplicationContext();
        empty.refresh();
        assertThatThrownBy(() -> new SecurityAuthenticateService(empty).authenticate(params))
                .hasMessage("SecurityUserDetailService not found");
    }

    @Test
    void grantTypeUsesItsHandlerAndUnknownIsRefused() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setParameter("phone", "123");
        // The grant type selects the handler whose getGrantType matches it.
        LoginUser loginUser = oauthAuthenticateService.authenticate("phone", request);
        assertThat(loginUser.getUsername()).isEqualTo("123");
        assertThat(loginUser.getGrantType()).isEqualTo("phone");
        // Only the after handler runs on this path; the before handler records nothing.
        assertThat(SEEN).containsExactly(loginUser);

        // No handler answers to mail, so the request is refused.
        assertThatThrownBy(() -> oauthAuthenticateService.authenticate("mail", request))
                .isInstanceOf(AuthenticationServiceException.class);
    }

    @Test
    void redisUserComesBackWholeAndIsRefreshedNearExpiry() {
        LoginUser loginUser = new LoginUser();
        loginUser.setUserId(7L);
        loginUser.setUsername("ann");
        loginUser.setRoles(Set.of("r"));
        loginUser.setPermissions(Set.of("a", "b"));
        // createToken stores the user and returns a token, which the request then sends as a
        // Bearer header.
        String token = userService.createToken(loginUser);
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("Authorization", "Bearer " + token);

        LoginUser cached = userService.getLoginUser(request);
        // The recursive comparison shows that every field, including both code sets, comes back
        // from Redis unchanged.
        assertThat(cached).usingRecursiveComparison().isEqualTo(loginUser);
        long expireTime = cached.getExpireTime();
        // A fresh token is far from expiry, so verifying it leaves expireTime untouched.
        userService.verifyUser(cached);
        assertThat(cached.getExpireTime()).isEqualTo(expireTime);

        String key = "user:" + cached.getToken();
        long now = System.currentTimeMillis();
        // Pretends only one minute is left, on both the object and the Redis key, to place the
        // user inside the refresh window.
        cached.setExpireTime(now + 60_000);
        redisTemplateClient.setCacheObject(key, cached, 1, TimeUnit.MINUTES);
        // Verification now pushes expireTime more than 29 minutes ahead and resets the key's TTL
        // to match. The next read then returns the extended time.
        userService.verifyUser(cached);
        assertThat(cached.getExpireTime()).isGreaterThan(now + TimeUnit.MINUTES.toMillis(29));
        assertThat(redisTemplate.getExpire(key)).isGreaterThan(TimeUnit.MINUTES.toSeconds(29));
        assertThat(userService.getLoginUser(request).getExpireTime()).isEqualTo(cached.getExpireTime());
    }
}
