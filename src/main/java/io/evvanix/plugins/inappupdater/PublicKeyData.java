/*
 * Holds a public key as PEM text: the BEGIN and END armour lines around base64 lines, joined with
 * newlines into one static string that other code reads through the text field.
 */
package io.evvanix.plugins.inappupdater;

public class PublicKeyData {
    public static String text = "-----BEGIN PUBLIC KEY-----\n"
            + "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0tMFV7szEsmhWv6/d2R0\n"
            + "q90CKJfdivTzKFfQXCj10DsJ2EZNPtxrcFz1P6jLqZvuDoSdsMjb1Jk05f+KKBD5\n"
            + "aWAu5TU4BNi+8Q3PRmhxmpxSZm5w12f+Lfhi/jCzkKCmiYfNvNxGGxGApAm1ekCb\n"
            + "ktyHEB53pfOBQ7BGSWG9nnQPYwK1W1HL3dHAi7mHK9FU8xVCIw5lbLX48xosSXiL\n"
            + "iszV9Si1W0qSYjhxx/+MhFvjUaEhLDlow7Ry24vDR57gvW1JjwT56hg7BEgKaUPc\n"
            + "jIBbuYdwr/dC2t3TiMYzvALT1eu4Osj7ACzwifS491brr/IahE7PAhjnvTZuFH77\n"
            + "1QIDAQAB\n"
            + "-----END PUBLIC KEY-----";
}
