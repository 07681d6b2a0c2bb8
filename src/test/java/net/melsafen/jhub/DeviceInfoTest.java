/*
 * Checks the device fields sent with the sign-in request, and the ApkHash helpers that turn lists
 * of names into bit masks. The request is read back from the test store after a real regsign call.
 */
package net.melsafen.jhub;

import android.os.Build;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import net.melsafen.StoreTest;
import net.melsafen.jhub.service.JHubService;
import net.melsafen.jhub.util.ApkHash;

import static org.junit.Assert.assertEquals;

public class DeviceInfoTest extends StoreTest {

    @Test
    public void signInRequestCarriesTheDevice() {
        JHubService.getInstance().regsign(NUMBER);
        JsonObject request = store.lastRequest("ws/mtn/regsign");
        assertEquals(NUMBER, request.get("mtnNum").getAsString());
        assertEquals(Build.BRAND, request.get("brand").getAsString());
        assertEquals(Build.MODEL, request.get("model").getAsString());
        assertEquals(Build.FINGERPRINT, request.get("fingerprint").getAsString());
        assertEquals("NORMAL", request.get("layout").getAsString());
        assertEquals(Build.VERSION.SDK_INT, request.get("apiLevel").getAsInt());
        assertEquals("0000000000", request.get("imei").getAsString());
        // Only the 0xC0000 bits are compared, because the remaining feature bits depend on the
        // device.
        assertEquals(0xC0000, request.get("featureMask").getAsLong() & 0xC0000);
        assertEquals(1, request.get("densityMask").getAsLong());
        assertEquals(-1, request.get("gpuMask").getAsLong());
    }

    @Test
    public void masksSetOneBitPerKnownName() {
        // An empty list still yields the base value 0xC0000.
        assertEquals(0xC0000, ApkHash.feature(Collections.<String>emptyList()));
        // Each known name adds one bit on top of the base value, and "unknown" adds nothing.
        assertEquals(0xC0000 | 1L << 33 | 1L << 36,
                ApkHash.feature(Arrays.asList("android.hardware.wifi", "android.software.sip.voip", "unknown")));
        assertEquals(5, ApkHash.density(Arrays.asList("160", "320", "480")));
        // "arm64-v8" adds no bit, so a name must match exactly.
        assertEquals(1L << 5 | 1L << 7, ApkHash.nativeAbi(Arrays.asList("arm64-v8a", "x86_64", "arm64-v8")));
        assertEquals(3, ApkHash.gpu("ARM Mali on an Adreno"));
        // A null input yields 0 and does not throw.
        assertEquals(0, ApkHash.gpu(null));
    }

}
