/*
 * Builds RSA key objects, private and public alike, from modulus and exponent text parsed by
 * BigInteger, using the standard KeyFactory.
 */
package com.aldatra.weex.uitil;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * RSA keys from their modulus and exponent written as numbers in the given radix (16 for hex).
 */
public class RsaUtil {
    public static RSAPrivateKey loadPrivateKey(String modulus, String exponent, int radix) throws Exception {
        // With radix 16, "10001" is 65537; characters invalid for the radix throw
        // NumberFormatException, and an unusable spec throws InvalidKeySpecException.
        return (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(
                new RSAPrivateKeySpec(new BigInteger(modulus, radix), new BigInteger(exponent, radix)));
    }

    public static RSAPublicKey loadPublicKey(String modulus, String exponent, int radix) throws Exception {
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(modulus, radix), new BigInteger(exponent, radix)));
    }
}
