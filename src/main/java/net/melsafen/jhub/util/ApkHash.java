/*
 * Turns lists of device capabilities into bitmask tags. Each static map gives a name its own bit,
 * and each method ORs together the bits of the names it recognises. The maps are filled once in
 * the static initializer and only read here. Names missing from a map add nothing. feature,
 * density, screen and nativeAbi take lists of exact names, while gpu matches map keys as
 * substrings of one renderer string. screen is an instance method, so it needs an ApkHash object,
 * unlike the others.
 */
package net.melsafen.jhub.util;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ApkHash {
    /**
     * Maps an Android feature name to its bit; lookups use exact, case-sensitive strings.
     */
    public static HashMap<String, Long> featuresMap = new HashMap<String, Long>();
    public static HashMap<String, Long> nativeMap = new HashMap<String, Long>();
    public static HashMap<String, Long> screenMap = new HashMap<String, Long>();
    /**
     * Keys are dpi values written as decimal strings, so callers must pass "240", not a number.
     */
    public static HashMap<String, Long> densityMap = new HashMap<String, Long>();
    public static HashMap<String, Long> gpuMap = new HashMap<String, Long>();

    static {
        featuresMap.put("android.hardware.audio.low_latency", 1l);
        featuresMap.put("android.hardware.bluetooth", 1l << 2);
        featuresMap.put("android.hardware.camera", 1l << 3);
        featuresMap.put("android.hardware.camera.autofocus", 1l << 4);
        featuresMap.put("android.hardware.camera.flash", 1l << 5);
        featuresMap.put("android.hardware.camera.front", 1l << 6);
        featuresMap.put("android.hardware.location", 1l << 7);
        featuresMap.put("android.hardware.location.network", 1l << 8);
        featuresMap.put("android.hardware.location.gps", 1l << 9);
        featuresMap.put("android.hardware.microphone", 1l << 10);
        featuresMap.put("android.hardware.nfc", 1l << 11);
        featuresMap.put("android.hardware.sensor.accelerometer", 1l << 12);
        featuresMap.put("android.hardware.sensor.barometer", 1l << 13);
        featuresMap.put("android.hardware.sensor.compass", 1l << 14);
        featuresMap.put("android.hardware.sensor.gyroscope", 1l << 15);
        featuresMap.put("android.hardware.sensor.light", 1l << 16);
        featuresMap.put("android.hardware.sensor.proximity", 1l << 17);
        featuresMap.put("android.hardware.screen.landscape", 1l << 18);
        featuresMap.put("android.hardware.screen.portrait", 1l << 19);
        featuresMap.put("android.hardware.telephony", 1l << 20);
        featuresMap.put("android.hardware.telephony.cdma", 1l << 21);
        featuresMap.put("android.hardware.telephony.gsm", 1l << 22);
        featuresMap.put("android.hardware.type.television", 1l << 23);
        featuresMap.put("android.hardware.faketouch", 1l << 24);
        featuresMap.put("android.hardware.faketouch.multitouch.distinct", 1l << 25);
        featuresMap.put("android.hardware.faketouch.multitouch.jazzhand", 1l << 26);
        featuresMap.put("android.hardware.touchscreen", 1l << 27);
        featuresMap.put("android.hardware.touchscreen.multitouch", 1l << 28);
        featuresMap.put("android.hardware.touchscreen.multitouch.distinct", 1l << 29);
        featuresMap.put("android.hardware.touchscreen.multitouch.jazzhand", 1l << 30);
        featuresMap.put("android.hardware.usb.host", 1l << 31);
        featuresMap.put("android.hardware.usb.accessory", 1l << 32);
        featuresMap.put("android.hardware.wifi", 1l << 33);
        featuresMap.put("android.software.live_wallpaper", 1l << 34);
        featuresMap.put("android.software.sip", 1l << 35);
        featuresMap.put("android.software.sip.voip", 1l << 36);

        nativeMap.put("armeabi", 1l);
        nativeMap.put("armeabi-v7a", 1l << 1);
        nativeMap.put("mips", 1l << 2);
        nativeMap.put("x86", 1l << 3);
        nativeMap.put("arm64", 1l << 4);
        nativeMap.put("arm64-v8a", 1l << 5);
        nativeMap.put("mips64", 1l << 6);
        nativeMap.put("x86_64", 1l << 7);

        // Keys are lowercase because gpu lowercases the renderer string before matching.
        gpuMap.put("mali", 1l);
        gpuMap.put("adreno", 1l << 1);
        gpuMap.put("powervr", 1l << 2);
        gpuMap.put("tegra", 1l << 3);

        screenMap.put("small", 1l);
        screenMap.put("normal", 1l << 1);
        screenMap.put("large", 1l << 2);
        screenMap.put("xlarge", 1l << 3);

        densityMap.put("160", 1l);
        densityMap.put("240", 1l << 1);
        densityMap.put("320", 1l << 2);
    }

    /**
     * Example: ["android.hardware.camera", "foo"] gives 8 for the camera and nothing for the
     * unknown name. The forced orientation bits then add 262144 | 524288, for 786440 in all. An
     * empty list still returns 786432, and a null list throws NullPointerException in the loop.
     */
    public static long feature(List<String> features) {
        long featuretag = 0;
        for (String feature : features) {
            Long ftag = featuresMap.get(feature);
            if (ftag != null) {
                featuretag = featuretag | ftag;
            }
        }
        // always report both landscape and portrait screen orientations
        featuretag = featuretag | (1l << 18) | (1l << 19);
        return featuretag;
    }

    /**
     * Duplicates do no harm because OR is idempotent; ["160", "320", "480"] yields 1 | 4 = 5, with
     * 480 ignored.
     */
    public static long density(List<String> densities) {
        long densitytag = 0;
        for (String density : densities) {
            Long ftag = densityMap.get(density);
            if (ftag != null)
                densitytag = densitytag | ftag;
        }
        return densitytag;
    }


    /**
     * Uses the same OR scheme as density, over screenMap; for example, ["normal", "large"] gives 2
     * | 4 = 6.
     */
    public long screen(List<String> screens) {
        long screenTag = 0;
        for (String screen : screens) {
            Long ftag = screenMap.get(screen);
            if (ftag != null)
                screenTag = screenTag | ftag;
        }
        return screenTag;
    }

    /**
     * ABI names must match exactly; "arm64" and "arm64-v8a" are separate keys with bits 16 and 32.
     */
    public static long nativeAbi(List<String> natives) {
        long nativeTag = 0;
        for (String abi : natives) {
            Long ftag = nativeMap.get(abi);
            if (ftag != null)
                nativeTag = nativeTag | ftag;
        }
        return nativeTag;
    }

    /**
     * Returns 0 for null. Otherwise each key found anywhere in the renderer string sets its bit,
     * so "Adreno (TM) 640" gives 2, and a string naming both mali and tegra would give 1 | 8 = 9.
     */
    public static long gpu(String gpuRenderer) {
        long gpuTag = 0;
        if (gpuRenderer == null)
            return gpuTag;
        Set<String> gpus = gpuMap.keySet();
        for (String gpu : gpus) {
            // Lowercasing the renderer makes the match case-insensitive against the lowercase
            // keys.
            if (gpuRenderer.toLowerCase().contains(gpu)) {
                Long ftag = gpuMap.get(gpu);
                if (ftag != null)
                    gpuTag = gpuTag | ftag;
            }

        }
        return gpuTag;
    }
}
