package net.melsafen.jhub.jstore.activity;

/**
 * An activity that WifiAwareActivityDecorator tells when a network connects again.
 */
public interface WifiAwareActivity {

    void onWifiConnected();

}
