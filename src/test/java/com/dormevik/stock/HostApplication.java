package com.dormevik.stock;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.util.Arrays;

/**
 * The host's part that Robolectric leaves out: a device installs the manifest's content providers
 * (Firebase's and Facebook's init providers), highest initOrder first, before Application.onCreate.
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        // A phone without Play services has no advertising-id service; binding to it fails there.
        // Declared before the SDKs start: their first events look the id up at once.
        org.robolectric.Shadows.shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        try {
            ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
            for (ProviderInfo info : providers) {
                ContentProvider provider = (ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance();
                provider.attachInfo(this, info);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
