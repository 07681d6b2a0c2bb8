package app;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;

import net.melsafen.jhub.CharkhoneSdkApp;

/**
 * The example app's Application: extending CharkhoneSdkApp starts the SDK with the app's two
 * secrets, the modulus and the private exponent of its RSA key.
 */
public class ExampleApp extends CharkhoneSdkApp {

    /**
     * Stands for the key pair that the store gives a developer: the app keeps the private half as
     * its secrets, and the store checks each request with the public half.
     */
    public static final KeyPair KEYS = newKeyPair();

    @Override
    public String[] getSecrets() {
        RSAPrivateKey key = (RSAPrivateKey) KEYS.getPrivate();
        return new String[]{key.getModulus().toString(), key.getPrivateExponent().toString()};
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

}
