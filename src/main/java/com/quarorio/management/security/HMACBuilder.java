/*
 * getInstance keys a fresh Mac, each addMessageComponent feeds the UTF-8 bytes of one string into
 * it, and buildEncoded finishes and encodes the digest, so calls go in that order.
 */
package com.quarorio.management.security;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.shiro.codec.Base64;

/**
 * HMAC-SHA256 over message components added in order; the result comes Base64-encoded.
 */
public final class HMACBuilder {

  private static final String ALGORITHM = "HmacSHA256";
  private static final Charset UTF8 = Charset.forName("UTF-8");

  private final Mac mac;

  private HMACBuilder(Mac mac) {
    this.mac = mac;
  }

  public static HMACBuilder getInstance(byte[] key) throws NoSuchAlgorithmException, InvalidKeyException {
    Mac mac = Mac.getInstance(ALGORITHM);
    mac.init(new SecretKeySpec(key, ALGORITHM));
    return new HMACBuilder(mac);
  }

  public HMACBuilder addMessageComponent(String component) {
    // Components are joined with no separator, so "ab" then "c" gives the same HMAC as "a" then
    // "bc".
    mac.update(component.getBytes(UTF8));
    return this;
  }

  public String buildEncoded() {
    // doFinal also resets the Mac to its key, so a later component starts a new message.
    return Base64.encodeToString(mac.doFinal());
  }
}
