/*
 * Keeps logged-in users in Redis behind JWT tokens. createToken signs a JWT and caches the user
 * under the key prefix plus loginUser.getToken() with a TTL of redisExpire minutes. getLoginUser
 * reads the header, strips the token prefix, validates the JWT and looks the user up under the
 * prefix plus the uid taken from the token, so that uid must equal getToken() for a created
 * session to be found. verifyUser slides the expiry forward and logout deletes the key.
 */
package com.norlarel.component.security.service.impl;

import com.norlarel.base.common.utils.DateAppendUtils;
import com.norlarel.component.redis.client.RedisTemplateClient;
import com.norlarel.component.security.handler.SecurityJwtHandler;
import com.norlarel.component.security.properties.SecurityAuthenticateProperties;
import com.norlarel.component.security.service.SecurityAuthenticateUserService;
import com.norlarel.component.security.service.model.LoginUser;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Redis安全认证登录用户服务
 */
@AllArgsConstructor
public class RedisSecurityAuthenticateUserService implements SecurityAuthenticateUserService {

    private final RedisTemplateClient redisTemplateClient;

    private final SecurityJwtHandler securityJwtHandler;

    private final SecurityAuthenticateProperties securityAuthenticateProperties;

    @Override
    public LoginUser getLoginUser(HttpServletRequest request) {
        // 获取请求携带的令牌
        String tokenUid = getTokenUid(request);

        // 查找登录用户信息
        if (StringUtils.isNotBlank(tokenUid)) {
            // The user comes only from Redis, so a valid JWT whose entry was deleted by logout
            // does not bring the session back.
            return redisTemplateClient.getCacheObject(getRedisKey(tokenUid));
        }
        return null;
    }

    @Override
    public void logout(HttpServletRequest request) {
        String tokenUid = this.getTokenUid(request);
        if (StringUtils.isNotBlank(tokenUid)) {
            // A missing or invalid token makes logout do nothing.
            redisTemplateClient.deleteObject(getRedisKey(tokenUid));
        }
    }

    @Override
    public void verifyUser(LoginUser loginUser) {

        // The inherited check below throws UnauthorizedException for a null user before expireTime
        // is read.
        SecurityAuthenticateProperties.Redis redis = this.securityAuthenticateProperties.getRedis();

        // 校验
        SecurityAuthenticateUserService.super.verifyUser(loginUser);

        // 刷新时间使用long是为了和getExpireTime获取的long比较
        long expireTime = loginUser.getExpireTime();

        // 现在时间+分钟扫描
        long time = DateAppendUtils.addMinutes(new Date(), redis.getTokenRefreshScope()).getTime();

        // 判断是否有效期快结束了
        if (expireTime <= time) {
            /* 有效期快结束的接受请求，自动重置有效期 */
            expireTime = DateAppendUtils.addMinutes(new Date(), redis.getRedisExpire()).getTime();
            // With tokenRefreshScope 20 and redisExpire 30, a user expiring 15 minutes from now
            // falls inside the window and gets a new expiry 30 minutes from now, while one
            // expiring 25 minutes from now is left unchanged.
            loginUser.setExpireTime(expireTime);
            // Rewriting the entry also resets the Redis TTL, keeping it aligned with the new
            // expireTime.
            redisTemplateClient.setCacheObject(getRedisKey(loginUser.getToken()), loginUser, redis.getRedisExpire(), TimeUnit.MINUTES);
        }
    }

    @Override
    public String createToken(LoginUser loginUser) {
        SecurityAuthenticateProperties.Redis redis = this.securityAuthenticateProperties.getRedis();

        // token
        String token = this.securityJwtHandler.generateToken(loginUser, redis.getJwtSecret());

        //用户凭证过期时间
        long expireTime = DateAppendUtils.addMinutes(new Date(), redis.getRedisExpire()).getTime();
        // Mirrors the Redis TTL inside the stored user so verifyUser can decide when to refresh.
        loginUser.setExpireTime(expireTime);

        // 保存登录信息
        redisTemplateClient.setCacheObject(getRedisKey(loginUser.getToken()), loginUser, redis.getRedisExpire(), TimeUnit.MINUTES);

        return token;
    }

    /**
     * 通过tokenUid生成redis的key
     *
     * @param tokenUid tokenUid
     */
    private String getRedisKey(String tokenUid) {
        SecurityAuthenticateProperties.Redis redis = this.securityAuthenticateProperties.getRedis();
        // With prefix "login:" and uid "abc", the key is "login:abc".
        return redis.getKeyPrefix().concat(tokenUid);
    }

    /**
     * 获取生成jwt的tokenUid
     *
     * @param request http请求
     */
    private String getTokenUid(HttpServletRequest request) {

        SecurityAuthenticateProperties.Redis redis = this.securityAuthenticateProperties.getRedis();

        // 从请求头中获取token
        String token = request.getHeader(redis.getHeader());

        // 参数校验
        if (StringUtils.isBlank(token)) {
            return null;
        }

        // 判断是否携带有token前缀
        if (!token.startsWith(redis.getTokenPrefix())) {
            // A header without the exact configured prefix is treated as no token at all.
            return null;
        }

        // 截取后面的token字符串(token内容）
        token = token.substring(redis.getTokenPrefix().length());

        // 校验是否合法
        if (securityJwtHandler.validateToken(token, redis.getJwtSecret())) {
            // Validated with the same secret that createToken signs with, so tokens signed with
            // another secret yield no uid.
            return securityJwtHandler.getTokenUid(token);
        }

        return null;
    }
}
