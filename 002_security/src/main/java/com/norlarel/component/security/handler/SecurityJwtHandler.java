package com.norlarel.component.security.handler;

import com.norlarel.component.security.service.model.LoginUser;

/**
 * The JWT carries a uid equal to LoginUser's token field, and that uid links a token back to its
 * login user.
 */
public interface SecurityJwtHandler {

    /**
     * 生成token
     *
     * @param loginUser 用户信息
     * @param secret    密钥
     * @return {@link String} JWT token
     */
    String generateToken(LoginUser loginUser, String secret);

    /**
     * 验证令牌
     *
     * @param token  JWT token
     * @param secret 密钥
     * @return 验证成功或失败，成功返回true，失败返回false
     */
    boolean validateToken(String token, String secret);

    /**
     * 获取令牌中的 uid,对应为LoginUser中的token
     *
     * @param token JWT token
     * @return {@link String} uid
     */
    String getTokenUid(String token);
}
