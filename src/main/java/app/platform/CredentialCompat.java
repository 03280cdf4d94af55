/*
 * Reads typed parcelables stored under fixed credential-service extra keys from an intent, or a
 * profile-picture Uri from a bundle. It also builds zero-valued package-manager flags, resolves a
 * content provider by a fixed authority, and registers back-invoked callbacks at overlay or
 * default priority. The flag builders return values ready to pass to the provider lookup. Each
 * getter returns null when the key is absent or its value is not of the requested class.
 */
package app.platform;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public final class CredentialCompat {
    /**
     * The type argument is the class the extra is read as, so a value stored as another class
     * comes back as null rather than failing.
     */
    public static Object createCredentialRequest(Intent intent, Class<?> type) {
        return intent.getParcelableExtra("android.service.credentials.extra.CREATE_CREDENTIAL_REQUEST", type);
    }

    public static Object getBeginGetCredentialRequest(Intent intent, Class<?> type) {
        return intent.getParcelableExtra("android.service.credentials.extra.BEGIN_GET_CREDENTIAL_REQUEST", type);
    }

    public static Object getBeginGetCredentialResponse(Intent intent, Class<?> type) {
        return intent.getParcelableExtra("android.service.credentials.extra.BEGIN_GET_CREDENTIAL_RESPONSE", type);
    }

    public static Object getCreateCredentialException(Intent intent, Class<?> type) {
        return intent.getParcelableExtra("android.service.credentials.extra.CREATE_CREDENTIAL_EXCEPTION", type);
    }

    public static Object getCreateCredentialResponse(Intent intent, Class<?> type) {
        return intent.getParcelableExtra("android.service.credentials.extra.CREATE_CREDENTIAL_RESPONSE", type);
    }

    public static Object getCredentialException(Intent intent, Class<?> type) {
        return intent.getParcelableExtra("android.service.credentials.extra.GET_CREDENTIAL_EXCEPTION", type);
    }

    public static Object getGetCredentialRequest(Intent intent, Class<?> type) {
        return intent.getParcelableExtra("android.service.credentials.extra.GET_CREDENTIAL_REQUEST", type);
    }

    public static Object getGetCredentialResponse(Intent intent, Class<?> type) {
        return intent.getParcelableExtra("android.service.credentials.extra.GET_CREDENTIAL_RESPONSE", type);
    }

    /**
     * Reads only a Uri; a missing key or a value of another type gives null.
     */
    public static Object getProfilePictureUri(Bundle bundle) {
        return bundle.getParcelable("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI", Uri.class);
    }

    /**
     * A value of 0 requests no optional component details, only the default lookup.
     */
    public static PackageManager.ComponentInfoFlags defaultComponentInfoFlags() {
        return PackageManager.ComponentInfoFlags.of(0);
    }

    public static PackageManager.PackageInfoFlags defaultPackageInfoFlags() {
        return PackageManager.PackageInfoFlags.of(0);
    }

    /**
     * Returns null when no installed provider declares this authority, so callers must check
     * before using the result.
     */
    public static ProviderInfo resolveCommonDataProvider(PackageManager packageManager, PackageManager.ComponentInfoFlags componentInfoFlags) {
        return packageManager.resolveContentProvider("com.huawei.appmarket.commondata", componentInfoFlags);
    }

    /**
     * Overlay priority places this callback ahead of those registered at default priority, so it
     * receives back events first while it stays registered.
     */
    public static void registerOverlayBackCallback(OnBackInvokedDispatcher callbackDispatcher, OnBackInvokedCallback callback) {
        callbackDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback);
    }

    public static void registerDefaultBackCallback(OnBackInvokedDispatcher callbackDispatcher, OnBackInvokedCallback callback) {
        callbackDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    /**
     * A plain cast: an object that does not implement OnBackInvokedCallback throws
     * ClassCastException here.
     */
    public static OnBackInvokedCallback toBackInvokedCallback(Object callback) {
        return (OnBackInvokedCallback) callback;
    }
}
