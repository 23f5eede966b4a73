/*
 * Issues and checks HS256 JWTs whose only claim is a random uid. generateToken also writes that
 * uid into the LoginUser as its token, so getTokenUid returns the same value the LoginUser holds.
 */
package com.norlarel.component.security.handler;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.IdUtil;
import cn.hutool.jwt.JWTPayload;
import cn.hutool.jwt.JWTUtil;
import cn.hutool.jwt.signers.JWTSignerUtil;

import com.norlarel.component.security.service.model.LoginUser;

import java.util.Map;
import java.util.Objects;

public class DefaultSecurityJwtHandler implements SecurityJwtHandler {

    private final static String UID_KEY = "uid";

    @Override
    public String generateToken(LoginUser loginUser, String secret) {
        String uuid = IdUtil.fastSimpleUUID();
        loginUser.setToken(uuid);
        // secret.getBytes() uses the platform default charset, so a secret must encode the same
        // way wherever tokens are signed and verified.
        return JWTUtil.createToken(Map.of(UID_KEY, uuid), JWTSignerUtil.hs256(secret.getBytes()));
    }

    @Override
    public boolean validateToken(String token, String secret) {
        try {
            // Any exception, such as a malformed token, is reported as false instead of being
            // thrown.
            return JWTUtil.verify(token, JWTSignerUtil.hs256(secret.getBytes()));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String getTokenUid(String token) {
        // Parsing here does not check the signature, so validateToken has to succeed first.
        JWTPayload payload = JWTUtil.parseToken(token).getPayload();
        Object uid = payload.getClaim(UID_KEY);
        if (Objects.isNull(uid)) {
            return null;
        }
        return Convert.toStr(uid);
    }
}
