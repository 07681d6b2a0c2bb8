/*
 * Bound service whose onBind returns a new IInAppBillingServiceImp2, passing itself as Context for
 * buy intents.
 */
package net.melsafen.jhub.billing;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import net.melsafen.jhub.CharkhoneSdkApp;

public class InAppBillingService2 extends Service {

	public InAppBillingService2() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new IInAppBillingServiceImp2(this);
	}

	/**
	 * True when the named package is not installed, because NameNotFoundException leaves
	 * packageInfo null.
	 */
	private boolean validateNoMarketAvailable() {
		String packageName = "net.melsafen.jhub.charkhune";

		PackageInfo packageInfo = null;
		try {
			packageInfo = CharkhoneSdkApp.getMe().getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return packageInfo == null;
	}

}
