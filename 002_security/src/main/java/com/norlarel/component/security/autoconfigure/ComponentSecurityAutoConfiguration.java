/*
 * Spring Boot auto-configuration that wires the security component, active unless
 * norlarel.component.security.auto-configure is set to something other than "true". It binds the
 * two property classes, then registers a permission service, a JWT handler, exactly one of two
 * user services (chosen by the redis-auto-enabled property), the denial, entry-point and logout
 * handlers, a BCrypt encoder, an optional servlet filter and a SecurityFilterChain. The user
 * service chosen here is shared by the logout handler, the controller filter and the
 * authentication filter. The anonymous access handler supplies extra paths that the filter chain
 * opens without authentication.
 */
package com.norlarel.component.security.autoconfigure;

import com.norlarel.component.redis.client.RedisTemplateClient;
import com.norlarel.component.security.filter.SecurityAuthenticationFilter;
import com.norlarel.component.security.filter.SecurityControllerFilter;
import com.norlarel.component.security.handler.AnonymousAccessHandler;
import com.norlarel.component.security.handler.DefaultSecurityJwtHandler;
import com.norlarel.component.security.handler.SecurityAccessDeniedHandler;
import com.norlarel.component.security.handler.SecurityAuthenticationEntryPoint;
import com.norlarel.component.security.handler.SecurityJwtHandler;
import com.norlarel.component.security.handler.SecurityLogoutSuccessHandler;
import com.norlarel.component.security.properties.ComponentSecurityProperties;
import com.norlarel.component.security.properties.SecurityAuthenticateProperties;
import com.norlarel.component.security.service.PermissionService;
import com.norlarel.component.security.service.SecurityAuthenticateService;
import com.norlarel.component.security.service.SecurityAuthenticateUserService;
import com.norlarel.component.security.service.SecurityOauthAuthenticateService;
import com.norlarel.component.security.service.impl.RedisSecurityAuthenticateUserService;
import com.norlarel.component.security.service.impl.SessionSecurityAuthenticateUserService;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 安全组件自动配置类
 * <p>
 * 该类负责自动配置安全组件所需的 bean，包括安全属性绑定和权限服务等。
 * 它在应用程序启动时自动读取并应用安全配置，以便其他组件可以使用这些配置。
 *
 */
@AutoConfiguration
@EnableConfigurationProperties({ComponentSecurityProperties.class,
        SecurityAuthenticateProperties.class})
@ConditionalOnProperty(
        prefix = "norlarel.component.security",
        name = "auto-configure",
        havingValue = "true",
        matchIfMissing = true)
@RequiredArgsConstructor
public class ComponentSecurityAutoConfiguration {

    /**
     * 安全组件配置属性
     */
    private final ComponentSecurityProperties componentSecurityProperties;

    /**
     * 认证配置属性
     */
    private final SecurityAuthenticateProperties securityAuthenticateProperties;

    /**
     * Spring 应用上下文
     */
    private final ApplicationContext applicationContext;

    /**
     * 创建权限服务bean
     * <p>
     * 该方法在容器中创建一个权限服务实例，用于处理权限相关的业务逻辑。
     *
     * @return {@link PermissionService} 权限服务实例
     */
    @Bean("permissionService")
    public PermissionService permissionService() {
        // The service reads the component properties bound by this configuration, the same
        // instance the handlers and filter chain use.
        return new PermissionService(componentSecurityProperties);
    }

    /**
     * 安全 JWT 处理器
     * 该处理器用于处理 JWT 相关操作，仅在容器中不存在其他 {@link SecurityJwtHandler} 时注入。
     * <P>
     * 如需自定义 JWT 处理器，需在您的配置类中，创建 {@link SecurityJwtHandler} 对象到 IOC 容器即可。或者参考
     * {@link DefaultSecurityJwtHandler} 类的实现方式。
     *
     * @return {@link SecurityJwtHandler} 安全 JWT 处理器实例
     */
    @Bean
    @ConditionalOnMissingBean(SecurityJwtHandler.class)
    public SecurityJwtHandler securityJwtHandler() {
        // Fallback only: any SecurityJwtHandler bean defined by the application suppresses this
        // one, and that bean is what the Redis user service receives.
        return new DefaultSecurityJwtHandler();
    }


    /**
     * 如果当前存在 Redis 客户端，则创建 RedisSecurityAuthenticateUserService bean
     * <p>
     * 该方法使用容器中的 {@link RedisTemplateClient} 创建一个用于无状态认证的
     * RedisSecurityAuthenticateUserService 实例。RedisSecurityAuthenticateUserService 允许用户在不依赖服务器会话的情况下
     * 进行身份验证，通过在 Redis 中管理用户的认证信息，提供了一种无状态的解决方案。
     *
     * @param redisTemplateClient Redis 客户端用于与 Redis 进行交互
     * @param securityJwtHandler 安全 JWT 处理器
     * @return {@link SecurityAuthenticateUserService} RedisSecurityAuthenticateUserService 实例
     */
    @Bean
    @ConditionalOnBean(RedisTemplateClient.class)
    @ConditionalOnMissingBean(SecurityAuthenticateUserService.class)
    @ConditionalOnProperty(prefix = "norlarel.component.security.authenticate", name = "redis-auto-enabled", havingValue = "true")
    public SecurityAuthenticateUserService redisSecurityAuthenticateUserService(
            RedisTemplateClient redisTemplateClient,
            SecurityJwtHandler securityJwtHandler) {
        // All three conditions must hold: a RedisTemplateClient bean exists, no
        // SecurityAuthenticateUserService is defined yet, and redis-auto-enabled equals exactly
        // "true".
        return new RedisSecurityAuthenticateUserService(redisTemplateClient, securityJwtHandler, securityAuthenticateProperties);
    }

    /**
     * 创建 SessionSecurityAuthenticateUserService bean
     * <p>
     * 如果 SecurityAuthenticateUserService bean 不存在，则创建一个新的 SessionSecurityAuthenticateUserService 实例。
     *
     * @return {@link SecurityAuthenticateUserService} SessionSecurityAuthenticateUserService 实例
     */
    @Bean
    @ConditionalOnMissingBean(SecurityAuthenticateUserService.class)
    @ConditionalOnProperty(prefix = "norlarel.component.security.authenticate", name = "redis-auto-enabled", havingValue = "false", matchIfMissing = true)
    public SecurityAuthenticateUserService sessionSecurityAuthenticateUserService() {
        // Chosen when redis-auto-enabled is "false" or absent. If it is "true" but no
        // RedisTemplateClient bean exists, or it holds any other string such as "yes", neither
        // method registers a user service, yet the logout handler and the filter chain require
        // one.
        return new SessionSecurityAuthenticateUserService(securityAuthenticateProperties);
    }

    /**
     * 创建安全认证服务bean
     *
     * @return {@link SecurityAuthenticateService} 安全认证服务实例
     */
    @Bean
    public SecurityAuthenticateService securityAuthenticateService() {
        // Receives the application context held by this configuration rather than individual
        // beans.
        return new SecurityAuthenticateService(this.applicationContext);
    }

    /**
     * 创建安全Oauth认证服务bean
     *
     * @return {@link SecurityOauthAuthenticateService} 安全Oauth认证服务实例
     */
    @Bean
    public SecurityOauthAuthenticateService securityOauthAuthenticateService() {
        // Built with no dependencies.
        return new SecurityOauthAuthenticateService();
    }

    /**
     * 创建匿名访问处理器的bean
     * <p>
     * 匿名访问处理器负责处理特定路径上的匿名访问请求，允许未经认证的用户访问特定资源。
     *
     * @param requestMappingHandlerMapping 请求映射处理器，用于获取请求路径的映射信息
     * @param environment Spring环境接口，提供环境属性
     * @return 返回一个AnonymousAccessHandler实例
     */
    @Bean
    @ConditionalOnMissingBean(AnonymousAccessHandler.class)
    public AnonymousAccessHandler anonymousAccessHandler(
            @Qualifier("requestMappingHandlerMapping") RequestMappingHandlerMapping requestMappingHandlerMapping, Environment environment) {
        // The qualifier selects the bean named requestMappingHandlerMapping when several
        // RequestMappingHandlerMapping beans exist in the context.
        return new AnonymousAccessHandler(requestMappingHandlerMapping, environment);
    }

    /**
     * 创建处理访问拒绝的bean
     * <p>
     * 当用户尝试访问未授权资源时，此方法确保有一个有效的处理器来处理访问拒绝的情况。
     *
     * @return {@link SecurityAccessDeniedHandler} 返回安全访问拒绝处理器
     */
    @Bean
    @ConditionalOnMissingBean(SecurityAccessDeniedHandler.class)
    public SecurityAccessDeniedHandler securityAccessDeniedHandler() {
        // Reads the component properties, as does the entry point below.
        return new SecurityAccessDeniedHandler(componentSecurityProperties);
    }

    /**
     * 创建认证入口点的bean
     * <p>
     * 当用户尚未认证时，此方法提供一个入口点用于引导用户完成认证过程。
     *
     * @return {@link SecurityAuthenticationEntryPoint} 返回安全认证入口点处理器
     */
    @Bean
    @ConditionalOnMissingBean(SecurityAuthenticationEntryPoint.class)
    public SecurityAuthenticationEntryPoint securityAuthenticationEntryPoint() {
        return new SecurityAuthenticationEntryPoint(componentSecurityProperties);
    }

    /**
     * 创建登出成功处理器的bean
     *
     * @param securityAuthenticateUserService 认证用户服务
     * @return {@link SecurityLogoutSuccessHandler} 登出成功处理器
     */
    @Bean
    @ConditionalOnMissingBean(SecurityLogoutSuccessHandler.class)
    public SecurityLogoutSuccessHandler securityLogoutSuccessHandler(SecurityAuthenticateUserService securityAuthenticateUserService) {
        // Receives whichever user service won the conditions above, session-based or Redis-based,
        // or one defined by the application.
        return new SecurityLogoutSuccessHandler(securityAuthenticateUserService);
    }

    /**
     * 默认使用 BCrypt 作为密码编码器
     *
     * @return {@link PasswordEncoder} 密码编码器
     */
    @Bean
    @ConditionalOnMissingBean
    public PasswordEncoder passwordEncoder() {
        // With no type given, the missing-bean condition applies to the return type, so any
        // PasswordEncoder bean defined elsewhere replaces BCrypt.
        return new BCryptPasswordEncoder();
    }

    /**
     * 注册控制器安全过滤器，匹配所有路径
     *
     * @param componentSecurityProperties 安全组件配置属性
     * @param securityAuthenticateService 安全认证服务
     * @param securityAuthenticateUserService 认证用户服务
     * @return 过滤器注册bean
     */
    @Bean
    @ConditionalOnMissingBean(SecurityControllerFilter.class)
    @ConditionalOnProperty(prefix = "norlarel.component.security", name = "controller-filter-enabled", havingValue = "true")
    public FilterRegistrationBean<SecurityControllerFilter> securityControllerFilter(
            ComponentSecurityProperties componentSecurityProperties,
            SecurityAuthenticateService securityAuthenticateService,
            SecurityAuthenticateUserService securityAuthenticateUserService) {
        // Off by default: the property must equal "true", with no match when missing. The
        // componentSecurityProperties parameter shadows the field of the same name.
        FilterRegistrationBean<SecurityControllerFilter> registrationBean = new FilterRegistrationBean<>();
        // The filter is created here with new, so it is not a bean itself, and only the
        // registration is.
        registrationBean.setFilter(new SecurityControllerFilter(componentSecurityProperties,securityAuthenticateService, securityAuthenticateUserService));
        registrationBean.addUrlPatterns("/*");
        registrationBean.setName("securityControllerFilter");
        // Lower order runs earlier, so MIN_VALUE + 10 places this filter near the very front,
        // ahead of Spring Security's proxy filter, which Spring Boot orders at -100 by default.
        // The +10 still leaves room for a few filters ordered even earlier.
        registrationBean.setOrder(Integer.MIN_VALUE + 10);
        return registrationBean;
    }

    // Built unless filter-chain.enabled is set to something other than "true". Because the
    // missing-bean condition defaults to the return type, an application SecurityFilterChain
    // replaces this one entirely.
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = "norlarel.component.security.filter-chain", name = "enabled", havingValue = "true", matchIfMissing = true)
    public SecurityFilterChain securityFilterChain(HttpSecurity httpSecurity,
                                                   SecurityAuthenticateUserService authenticateUserService,
                                                   SecurityAccessDeniedHandler securityAccessDeniedHandler,
                                                   SecurityAuthenticationEntryPoint securityAuthenticationEntryPoint,
                                                   SecurityLogoutSuccessHandler securityLogoutSuccessHandler,
                                                   AnonymousAccessHandler anonymousAccessHandler) throws Exception {
        // Read once here and captured by the lambdas below, which run while the chain is being
        // configured.
        ComponentSecurityProperties.FilterChainConfig filterChain =  componentSecurityProperties.getFilterChain();

        // 配置 CSRF 防护
        HttpSecurity http = httpSecurity.csrf(csrf -> {
                if(filterChain.isCsrfEnabled()) {
                    // withHttpOnlyFalse stores the CSRF token in a cookie that page scripts can
                    // read, so a front end can send it back in a request header.
                    csrf.csrfTokenRepository(CookieCsrfTokenRepository.withHttpOnlyFalse());
                }else {
                    // With CSRF disabled, state-changing requests need no token, which suits
                    // clients that authenticate only by header.
                    csrf.disable();
                }
        }).sessionManagement(session -> {
            // 根据认证用户服务类型调整会话管理策略
            if (authenticateUserService instanceof RedisSecurityAuthenticateUserService) {
                // The instanceof check means only the Redis service, or a subclass of it, gets
                // STATELESS, so Spring Security never creates an HTTP session for it. Every other
                // implementation, including one defined by the application, gets IF_REQUIRED.
                session.sessionCreationPolicy(SessionCreationPolicy.STATELESS);
            } else {
                session.sessionCreationPolicy(SessionCreationPolicy.IF_REQUIRED);
            }
        });

        // 配置请求授权规则
        http.authorizeHttpRequests(auth -> {
            // 动态添加白名单路径
            String[] whiteList = filterChain.getWhiteList();
            // A null or empty white list adds no matcher. The login URL that follows is always
            // permitted regardless.
            if (whiteList != null && whiteList.length > 0) {
                auth.requestMatchers(whiteList).permitAll();
            }

            // 放行登录地址
            auth.requestMatchers(componentSecurityProperties.getLoginUrl()).permitAll();

            // 添加匿名访问路径
            if (anonymousAccessHandler != null) {
                // These are the paths collected by the anonymous access handler, in the handler's
                // own format, passed straight to requestMatchers.
                String[] anonymousPaths = anonymousAccessHandler.getAnonymousAccessPathArray();
                // An empty array is skipped, so no empty matcher is registered.
                if (anonymousPaths.length > 0) {
                    // Matchers are checked in the order registered, and anyRequest must come last.
                    // Spring Security rejects requestMatchers added after anyRequest, so every
                    // permitAll rule has to stay above it.
                    auth.requestMatchers(anonymousPaths).permitAll();
                }
            }

            // 所有其他请求必须认证
            auth.anyRequest().authenticated();
        });

        // 配置异常处理
        http.exceptionHandling(exception -> {
            // The denial handler covers authenticated users lacking permission, and the entry
            // point covers requests with no authentication at all.
            exception.accessDeniedHandler(securityAccessDeniedHandler)
                    .authenticationEntryPoint(securityAuthenticationEntryPoint);
        });

        // 配置登出功能
        http.logout(logout -> logout
                .logoutUrl(componentSecurityProperties.getLogoutUrl())
                .logoutSuccessHandler(securityLogoutSuccessHandler));

        // 注册自定义认证过滤器
        http.addFilterBefore(
                new SecurityAuthenticationFilter(authenticateUserService),
                UsernamePasswordAuthenticationFilter.class);

        // The custom authentication filter added above runs before
        // UsernamePasswordAuthenticationFilter, so it sees each request ahead of form-login
        // processing and the authorization rules. The logout URL comes from the component
        // properties, and a successful logout is passed to the logout handler that holds the
        // shared user service.
        return http.build();
    }

}
