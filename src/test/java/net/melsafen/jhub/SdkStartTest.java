/*
 * Checks how the SDK gets its context and signing key, along three paths: a normal application
 * start, the plugin entry point called with an Activity, and bad secret strings. The results are
 * read back through CharkhoneSdkApp's static state, so each assertion depends on which start ran
 * last in the test.
 */
package net.melsafen.jhub;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.security.interfaces.RSAPrivateKey;

import app.ExampleApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class SdkStartTest {

    @Test
    public void applicationStartSetsKeyAndContext() {
        Application app = RuntimeEnvironment.getApplication();
        // ExampleApp's own start has already registered the application, so getMe() returns that
        // same object.
        assertSame(app, CharkhoneSdkApp.getMe());
        // The moduli are compared, not the key objects, because the stored key is a separate
        // object built from the same numbers.
        assertEquals(((RSAPrivateKey) ExampleApp.KEYS.getPrivate()).getModulus(), CharkhoneSdkApp.signKey.getModulus());
        assertFalse(CharkhoneSdkApp.forceToUseSDK);
    }

    @Test
    public void pluginStartKeepsTheApplicationNotTheActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        RSAPrivateKey key = (RSAPrivateKey) ExampleApp.KEYS.getPrivate();
        // The modulus is padded with spaces on both sides, so the call must trim its input before
        // parsing. The secrets are passed as decimal strings.
        PluginInitialization.initSDK(activity, " " + key.getModulus() + " ", key.getPrivateExponent().toString(),
                true, "unity");
        // Although an Activity was passed in, getMe() must return the application.
        assertSame(RuntimeEnvironment.getApplication(), CharkhoneSdkApp.getMe());
        assertTrue(CharkhoneSdkApp.forceToUseSDK);
        assertEquals(key.getModulus(), CharkhoneSdkApp.signKey.getModulus());
    }

    @Test
    public void badSecretsAreRefused() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // A single secret, without its exponent, is refused with IllegalArgumentException.
            CharkhoneSdkApp.initSdk(app, new String[]{"123"});
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A value containing letters cannot be parsed. The error's message must start with the
            // fixed text checked below.
            PluginInitialization.initReactSdk(app, new String[]{"12ab", "34"}, false);
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().startsWith("Could not parse secret keys"));
        }
    }

}
