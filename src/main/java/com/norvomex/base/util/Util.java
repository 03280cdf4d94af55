/*
 * Static helpers for an Android app covering device and install facts, persisted identifiers, AES
 * parameter encoding, hashing and small UI actions. Most helpers reach the system through
 * App.getInstance() and keep values in LocalStorage, so that store must be ready before they run.
 * The advertising-id path goes from doLoadAdvertisingId through loadAdvertisingId on a new thread,
 * then fetchAdvertisingId, then dispatchAdvertisingId, which falls back to roleId. Parameter
 * encoding derives an AES key from the app's signing certificate and caches it in _keyHash. Static
 * fields memoize memory, country and version lookups, so later calls often return earlier results.
 */
package com.norvomex.base.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.norvomex.base.ActivityUtil;
import com.norvomex.base.App;
import com.norvomex.base.ILog;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.base.util.rx.Action;
import com.norvomex.base.util.rx.Func;
import com.norvomex.base.util.rx.Observer;
import com.norvomex.base.util.rx.RxAndroid;
import com.norvomex.base.util.rx.Schedulers;
import com.norvomex.base.util.rx.SimpleRxJust;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class Util {
	private static String _keyHash = null;
	/**
	 * Single background thread used only by fetchAvailableMemory, so memory refreshes run one at a
	 * time and in order.
	 */
	public static final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Fixed 16-byte IV shared by every AES encode and decode here; it also supplies the pad bytes
	 * in getKeyHash, so changing it breaks existing ciphertext.
	 */
	public static final byte[] ivBytes = {48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48};

	public interface Callback {
		void onResult(String result);
	}

	/**
	 * Returns a random UUID that is made once and then persisted under its own key, separate from
	 * the key roleId uses. Later calls return the stored value unchanged.
	 */
	public static String UUID() {
		String uuid = LocalStorage.Instance.decodeString("_ANDROID_***_TEST_***_UUID_", null);
		if (uuid == null || uuid.trim().isEmpty()) {
			uuid = java.util.UUID.randomUUID().toString();
			LocalStorage.Instance.encodeString("_ANDROID_***_TEST_***_UUID_", uuid);
		} else {
			return uuid;
		}
		return uuid;
	}

	/**
	 * Writes to the same key that getCachedAdvertisingId reads, which lets doLoadAdvertisingId
	 * skip the lookup next time.
	 */
	public static void cacheAdvertisingId(String adId) {
		LocalStorage.Instance.encodeString("_ad_id_", adId);
	}

	/**
	 * Free bytes on the data partition, or -1 if StatFs fails.
	 */
	public static long availableDiskSize() {
		long size = -1;
		try {
			StatFs localStatFs = new StatFs(Environment.getDataDirectory().getPath());
			size = localStatFs.getAvailableBytes();
		} catch (Exception ignore) {
		}

		return size;
	}

	/**
	 * Last reading of free RAM in bytes; -1 until the first successful read. It is volatile
	 * because the executor thread writes it through setLastAvailableMemory.
	 */
	private static volatile long lastAvailableMemory = -1;
	private static volatile long lastAvailableMemoryTimestamp = -1;

	/**
	 * The first call reads free memory synchronously. Later calls return the cached value at once
	 * and, when more than 5000 ms have passed since the last refresh, queue a background refresh.
	 * That call still returns the old number, and the new one shows on a later call. While the
	 * timestamp is -1 the elapsed difference is large, so the first cached call always queues a
	 * refresh.
	 */
	public static long availableMemory() {
		if (lastAvailableMemory <= 0) {
			try {
				ActivityManager am = (ActivityManager) App.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
				ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
				am.getMemoryInfo(outInfo);
				lastAvailableMemory = outInfo.availMem;
			} catch (Throwable ignore) {

			}
		} else {
			if (SystemClock.elapsedRealtime() - lastAvailableMemoryTimestamp > 5000) {
				fetchAvailableMemory();
				lastAvailableMemoryTimestamp = SystemClock.elapsedRealtime();
			}
		}

		return lastAvailableMemory;
	}

	/**
	 * Blocking lookup of the Google Play services advertising id, so callers run it off the main
	 * thread, as loadAdvertisingId does. The callback gets the id or null on the calling thread.
	 * Only the storage write is posted to the main looper.
	 */
	public static void fetchAdvertisingId(final Action callback) {
		try {
			String id = null;
			if (checkGooglePlayServices()) {
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(App.getInstance());
				// When the user has limited ad tracking, the id is left null.
				if (!adInfo.isLimitAdTrackingEnabled()) {
					id = adInfo.getId();
				}

				// An empty id or one starting with eight zeros counts as absent, so a zeroed id is
				// never cached or passed on.
				if (TextUtils.isEmpty(id) || id.startsWith("00000000")) {
					id = null;
				}
			}

			ILog.e("Util", " adId loaded:" + id);

			if (id != null) {
				final String adId = id;
				new Handler(Looper.getMainLooper()).post(() -> cacheAdvertisingId(adId));
				if (callback != null) {
					callback.call(id);
				}
			} else {
				if (callback != null) {
					callback.call(null);
				}
			}

		} catch (Exception e) {
			ILog.e("Util", "load adId failed:" + e.getMessage());
			if (callback != null) {
				callback.call(null);
			}
		}
	}

	/**
	 * Decodes with Android's DEFAULT flags and builds the string with the platform default
	 * charset.
	 */
	public static String base64Decode(String base64) {
		byte[] data = Base64.decode(base64, Base64.DEFAULT);
		// Convert to string
		return new String(data);
	}

	/**
	 * Android's DEFAULT encoding can wrap lines and end with a newline, unlike the URL_SAFE |
	 * NO_WRAP form used for params.
	 */
	public static String base64encode(String raw) {
		byte[] data = raw.getBytes();
		return Base64.encodeToString(data, Base64.DEFAULT);
	}

	/**
	 * Uses decimal units (1000, not 1024). For example, 2,500,000,000 bytes gives 2.5.
	 */
	public static float byte2GB(long byteCount) {
		long div = 1000;// android
		// sys
		return byteCount / 1f / div / div / div;
	}

	/**
	 * Truncates toward zero, so 1,999 bytes gives 1.
	 */
	public static int byte2KB(long byteCount) {
		long div = 1000;// android
		// sys
		return (int) (byteCount / 1f / div);
	}

	public static int byte2MB(long byteCount) {
		long div = 1000;// android
		// sys
		return (int) (byteCount / 1f / div / div);
	}

	/**
	 * An empty or null id is replaced by roleId(), so the callback always gets a non-empty id.
	 */
	public static void dispatchAdvertisingId(final Action callback, String id) {
		if (TextUtils.isEmpty(id)) {
			id = roleId();
		}
		if (callback != null) {
			callback.call(id);
		}
	}

	/**
	 * Writes data as UTF-8 into a file named fileName in the app cache directory, on the
	 * Schedulers.io() scheduler. Write errors are only logged, and a null data value writes
	 * nothing. To read it back with loadCachedFileData, pass the full cache-directory path, not
	 * the bare name.
	 */
	public static void cacheDataToFile(final String fileName, final String data) {
		if (data == null) {
			return;
		}

		new SimpleRxJust<Pair<String, String>>(new Pair<>(fileName, data))
				.map(new Func<Pair<String, String>, Void>() {
					@Override
					public Void call(Pair<String, String> pair) throws Exception {
						FileOutputStream fos = null;
						try {
							File file = new File(App.getInstance().getCacheDir(), pair.first);
							fos = new FileOutputStream(file);
							fos.write(pair.second.getBytes("UTF-8"));
							fos.flush();
						} catch (Exception e) {
							Log.w("Util", "cache file:" + pair.first + " failed:" + e.getMessage());
						} finally {
							if (fos != null) {
								try {
									fos.close();
								} catch (Exception ignore) {

								}
							}
						}

						return null;
					}
				})
				.subscribeOn(Schedulers.io())
				.observeOn(RxAndroid.main())
				.subscribe(new Observer<Void>() {
					@Override
					public void onSuccess(Void value) {
					}

					@Override
					public void onError(Throwable error) {
					}
				});
	}

	/**
	 * True only when GoogleApiAvailability reports SUCCESS; any other code or any exception gives
	 * false.
	 */
	public static boolean checkGooglePlayServices() {
		try {
			GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
			int result = googleAPI.isGooglePlayServicesAvailable(App.getInstance());
			if (result == ConnectionResult.SUCCESS) {
				ILog.i("Util", "Google Play services support");
				return true;
			} else {
				ILog.w("Util", "Google Play services not supported !!!");
			}
		} catch (Exception ignore) {
		}
		return false;
	}

	/**
	 * Returns true once setPrimaryClip returns without throwing.
	 */
	public static boolean copyTxt(String msg) {
		boolean isSuccess = false;
		try {
			ClipboardManager cmb = (ClipboardManager) App.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clipData = ClipData.newPlainText("label", msg);
			cmb.setPrimaryClip(clipData);
			isSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * Lookup order is a country code stored in LocalStorage, then the network or SIM code, then
	 * the default Locale's country, which may itself be empty.
	 */
	public static String countryCode() {
		String countryCode = LocalStorage.Instance.decodeString("cache_country_code", "");
		if (!TextUtils.isEmpty(countryCode)) {
			return countryCode;
		}
		countryCode = simCountryCode();
		if (!TextUtils.isEmpty(countryCode)) {
			return countryCode;
		}
		return Locale.getDefault().getCountry();
	}

	/**
	 * Builds an instance through the public no-arg constructor. Any failure (missing class, no
	 * such constructor, constructor exception) gives null. The cast is unchecked, so a wrong type
	 * only fails at the caller's assignment.
	 */
	public static <T> T createInstance(String className) {
		T t = null;
		try {
			t = (T) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception ignore) {
		}
		return t;
	}

	public static void setLastAvailableMemory(long lastAvailableMemory) {
		Util.lastAvailableMemory = lastAvailableMemory;
	}

	/**
	 * Returns null if decoding or decryption fails, including when no signing hash could be read.
	 */
	public static String decodeParams(Context context, String params) {
		try {
			return decodeParams(context, params.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String decodeParams(Context context, byte[] params) {
		try {
			// The key is the 32-character padded signature hash, which gives a 256-bit AES key.
			byte[] keyBytes = getKeyHash(context).getBytes("UTF-8");
			// Input must be URL-safe Base64 without line wraps, the form encodeParams produces.
			byte[] data = Base64.decode(params, Base64.URL_SAFE | Base64.NO_WRAP);

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivBytes));
			byte[] decodeData = cipher.doFinal(data);
			return new String(decodeData);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Same scheme as decodeParams but with a caller-given key, whose UTF-8 length must be 16, 24
	 * or 32 bytes. Otherwise init throws and null is returned.
	 */
	public static String decodeWithKey(String base64Data, String key) {
		try {
			byte[] data = Base64.decode(base64Data, Base64.URL_SAFE | Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
			cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(ivBytes));
			byte[] decodeData = cipher.doFinal(data);
			return new String(decodeData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Deletes the file at path on the io scheduler if it exists. Failures are logged and nothing
	 * is reported back.
	 */
	public static void deleteCachedFile(final String path) {
		new SimpleRxJust<String>(path)
				.map(new Func<String, Void>() {
					@Override
					public Void call(String path) throws Exception {
						try {
							File file = new File(path);
							if (file.exists()) {
								file.delete();
							}
						} catch (Exception e) {
							Log.w("Util", "delete cached file:" + path + " failed:" + e.getMessage());
						}
						return null;
					}
				})
				.subscribeOn(Schedulers.io())
				.observeOn(RxAndroid.main())
				.subscribe(new Observer<Void>() {
					@Override
					public void onSuccess(Void value) {
					}

					@Override
					public void onError(Throwable error) {
					}
				});
	}

	/**
	 * On a cache hit the callback runs synchronously on the caller's thread. On a miss it runs
	 * later on the lookup thread, with roleId() as the fallback id.
	 */
	public static void doLoadAdvertisingId(Action<String> callback) {
		try {
			String advertisingId = getCachedAdvertisingId();
			if (!TextUtils.isEmpty(advertisingId)) {
				if (callback != null) {
					callback.call(advertisingId);
				}
			} else {
				loadAdvertisingId(id -> dispatchAdvertisingId(callback, id));
			}
		} catch (Exception e) {
			if (callback != null) {
				callback.call(roleId());
			}
		}
	}

	/**
	 * Scales by densityDpi over the 160 dpi baseline. For example, 10 dp at 480 dpi gives 10 × 3 =
	 * 30 px.
	 */
	public static float dp2Px(Context context, float inDp) {
		int dpi = context.getResources().getDisplayMetrics().densityDpi;
		return inDp * ((float) dpi / DisplayMetrics.DENSITY_DEFAULT);
	}

	public static String encodeParams(Context context, String params) {
		return encodeParams(context, params.getBytes());
	}

	/**
	 * Mirror of decodeParams: AES/CBC/PKCS5 with the signature-derived key and shared IV, then
	 * URL-safe unwrapped Base64. Returns null on any failure, such as a null key hash.
	 */
	public static String encodeParams(Context context, byte[] params) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec key = new SecretKeySpec(getKeyHash(context).getBytes(), "AES");
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivBytes));
			String result = Base64.encodeToString(cipher.doFinal(params), Base64.URL_SAFE | Base64.NO_WRAP).trim();
			ILog.i("Util", "encodeParams result: >>> " + result);
			return result;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Runs on the executor thread, so availableMemory never blocks on ActivityManager after its
	 * first call.
	 */
	private static void fetchAvailableMemory() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					ActivityManager am = (ActivityManager) App.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
					ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
					am.getMemoryInfo(outInfo);
					Util.setLastAvailableMemory(outInfo.availMem);
				} catch (Throwable ignore) {
				}
			}
		});
	}

	/**
	 * Turns a JSON object into a flat map and stores booleans as 1 or 0. For example,
	 * {"a":true,"b":"x"} becomes {a=1, b="x"}. Nested values are kept as org.json objects. A null
	 * or empty string, or invalid JSON, gives null.
	 */
	public static Map<String, Object> formatAdClientInfo(String data) {
		Map<String, Object> ret = null;
		if (data != null && !data.isEmpty()) {
			Map<String, Object> clientInfoMap = new HashMap<>();
			try {
				JSONObject clientInfoObj = new JSONObject(data);
				Iterator<String> it = clientInfoObj.keys();
				while (it.hasNext()) {
					String key = it.next();
					Object value = clientInfoObj.get(key);
					if (value instanceof Boolean) {
						clientInfoMap.put(key, (Boolean) value ? 1 : 0);
					} else {
						clientInfoMap.put(key, value);
					}
				}
				ret = clientInfoMap;
			} catch (Exception e) {
				ILog.e("Util", "format client info failed:" + e.getMessage());
			}
		}
		return ret;
	}

	public static String getCachedAdvertisingId() {
		return LocalStorage.Instance.decodeString("_ad_id_", null);
	}

	/**
	 * Computes the key once and caches it. A null result is not cached, so the lookup is retried
	 * on later calls.
	 */
	private static String getKeyHash(Context context) {
		if (_keyHash == null) {
			_keyHash = getKeyStoreHash(context);
			// A Base64 SHA-1 digest is 28 characters, so 32 − 28 = 4 pad bytes are taken from the
			// start of ivBytes. Each entry is below 128, so the padded string encodes to exactly
			// 32 UTF-8 bytes.
			if(_keyHash != null && _keyHash.length() < 32) {
				int padNum = 32 - _keyHash.length();
				byte[] padBytes = new byte[padNum];
				System.arraycopy(ivBytes, 0, padBytes, 0, padNum);
				_keyHash += new String(padBytes);
			}
		}
		return _keyHash;
	}

	/**
	 * Returns the Base64 SHA-1 of one signing certificate, or null if none can be read.
	 */
	public static String getKeyStoreHash(Context context) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
				if(info.signingInfo != null) {
					if(!info.signingInfo.hasMultipleSigners()) {
						// With a single signer, the first entry of the signing certificate history
						// is hashed.
						return getSignatureHash(info.signingInfo.getSigningCertificateHistory()[0]);
					}else {
						Signature[] sigArray = info.signingInfo.getApkContentsSigners();
						if(sigArray.length > 0){
							return getSignatureHash(sigArray[0]);
						}
					}
				}
			} else {
				// Before Android P the signatures array is used instead, and its first entry is
				// hashed.
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
				if(info.signatures != null && info.signatures.length > 0) {
					return getSignatureHash(info.signatures[0]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * "SHA" resolves to SHA-1, a 20-byte digest, which is 28 characters in Base64 NO_WRAP.
	 */
	private static String getSignatureHash(Signature signature) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA");
		md.update(signature.toByteArray());
		return Base64.encodeToString(md.digest(), Base64.NO_WRAP).trim();
	}

	/**
	 * Starts the home-screen intent from the current activity. Nothing happens when there is no
	 * activity.
	 */
	public static void goLauncher() {
		try {
			Activity activity = ActivityUtil.getInstance().getActivity();
			if (activity != null) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			}
		} catch (Exception ignore) {

		}
	}

	/**
	 * Lowercase hex of the SHA-256 digest, always 64 characters. If hashing fails the token is
	 * returned unchanged.
	 */
	public static String hashToken(String token) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(token.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(hash.length * 2);

			// 遍历字节数组并转换为十六进制字符串
			for (byte b : hash) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return token;
		}
	}

	/**
	 * Install time in milliseconds since the epoch. Unlike most helpers here, lookup failures are
	 * thrown to the caller.
	 */
	public static long installTime() throws Exception {
		PackageInfo packageInfo = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0);
		return packageInfo.firstInstallTime;
	}

	/**
	 * True only when an active network exists and reports itself connected.
	 */
	public static boolean isNetworkConnected() {
		boolean isNetworkConnected = false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) App.getInstance().getSystemService(
					Context.CONNECTIVITY_SERVICE);
			if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected()) {
				isNetworkConnected = true;
			}
		} catch (Exception ignore) {
		}
		return isNetworkConnected;
	}

	public static boolean isNightMode() {
		boolean isNightMode = false;
		try {
			Configuration configuration = App.getInstance().getResources().getConfiguration();
			isNightMode = (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
		} catch (Exception ignore) {
		}
		return isNightMode;
	}

	/**
	 * Checks the same key that roleId fills, without creating a value.
	 */
	public static boolean isRoleIdAlreadySet() {
		String uuid = LocalStorage.Instance.decodeString("_ANDROID_*****_UUID_", null);
		return uuid != null && !uuid.trim().isEmpty();
	}

	public static boolean isValidString(String s) {
		return s != null && !s.trim().isEmpty();
	}

	/**
	 * Starts a new raw Thread for every call, because fetchAdvertisingId blocks.
	 */
	public static void loadAdvertisingId(Action<String> callback) {
		new Thread(() -> fetchAdvertisingId(callback)).start();
	}

	/**
	 * Reads the whole file at file_path on the io scheduler and passes it to action as UTF-8 text.
	 * A missing file, an empty file or a read error gives null. An error in the pipeline also
	 * gives null, through onError.
	 */
	public static void loadCachedFileData(final String file_path, final Action<String> action) {
		new SimpleRxJust<String>(file_path)
				.map(new Func<String, String>() {
					@Override
					public String call(String key) throws Exception {
						FileInputStream is = null;
						try {
							File file = new File(file_path);
							if (!file.exists()) {
								return null;
							}
							is = new FileInputStream(file);
							// One read call sized to the file length. Only the bytes actually read
							// are turned into text, so a short read gives a shorter string.
							byte[] data = new byte[(int) file.length()];
							int bytesRead = is.read(data);
							if (bytesRead > 0) {
								return new String(data, 0, bytesRead, "UTF-8");
							}
						} catch (Exception e) {
							Log.w("Util", "read cached file:" + file_path + " failed:" + e.getMessage());
						} finally {
							if (is != null) {
								try {
									is.close();
								} catch (Exception ignore) {

								}
							}
						}
						return null;
					}
				})
				.subscribeOn(Schedulers.io())
				.observeOn(RxAndroid.main())
				.subscribe(new Observer<String>() {
					@Override
					public void onSuccess(String value) {
						if (action != null) {
							action.call(value);
						}
					}

					@Override
					public void onError(Throwable error) {
						if (action != null) {
							action.call(null);
						}
					}
				});
	}

	/**
	 * Returns null for a missing key, a JSON null or the literal string "null".
	 * JSONObject.getString renders JSON null as "null", so both cases end up here.
	 */
	public static String loadStrFromJSONObject(JSONObject json, String key) {
		try {
			if (json.has(key)) {
				String value = json.getString(key);
				if ("null".equals(value)) {
					return null;
				} else {
					return value;
				}
			}
		} catch (Exception ignore) {
		}
		return null;
	}

	/**
	 * Lowercase hex MD5, 32 characters, built nibble by nibble. If hashing fails the input is
	 * returned as-is.
	 */
	public static String md5(String in) {
		try {
			MessageDigest digest = MessageDigest.getInstance("md5");
			byte[] digestBytes = digest.digest(in.getBytes());
			StringBuilder sb = new StringBuilder(digestBytes.length << 1);
			for (byte b : digestBytes) {
				sb.append(Character.forDigit((b >> 4) & 0x0F, 16));
				sb.append(Character.forDigit(b & 0x0F, 16));
			}
			return sb.toString();
		} catch (Exception ignore) {
		}
		return in;
	}

	/**
	 * Tries the app URI scheme first. Any exception, such as no handler or no current activity,
	 * falls back to the web page URL.
	 */
	public static void openFacebookPage(String pageId) {
		try {
			String fbURL = "fb://page/" + pageId;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbURL));
			Activity activity = ActivityUtil.getInstance().getActivity();
			activity.startActivity(intent);
		} catch (Exception e) {
			try {
				String fbURL = "https://www.facebook.com/" + pageId;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbURL));
				Activity activity = ActivityUtil.getInstance().getActivity();
				activity.startActivity(intent);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	public static String packageName() {
		return App.getInstance().getPackageName();
	}

	/**
	 * Each character is a random int modulo the set size, which is 78 with symbols or 61 for
	 * letters and digits only. Neither set contains the digit 0, and a length of 0 gives "".
	 */
	public static String randomString(int length, boolean onlyNumberAndLetter) {
		String chars = null;
		if (!onlyNumberAndLetter) {
			chars = "qwertyuioplmkjnhbgvfcdxsazAQWERTYUIOPLKJHGFDSZXCVBNM123456789<>?[]!@#$%*{}=-+_";
		} else {
			chars = "qwertyuioplmkjnhbgvfcdxsazAQWERTYUIOPLKJHGFDSZXCVBNM123456789";
		}
		StringBuilder sb = new StringBuilder();
		Random rand = new Random();
		for (int i = 0; i < length; i++) {
			int r = Math.abs(rand.nextInt()) % chars.length();
			char tr = chars.charAt(r);
			sb.append(tr);
		}
		return sb.toString();
	}

	/**
	 * Stable id for this install: the stored value if any, otherwise the id from
	 * AdvertisingIdManager.getAdId(), otherwise a random UUID. The new value is persisted, so it
	 * stays fixed from then on.
	 */
	public static String roleId() {
		String uuid = LocalStorage.Instance.decodeString("_ANDROID_*****_UUID_", null);
		if (uuid == null || uuid.trim().isEmpty()) {
			uuid = AdvertisingIdManager.getAdId();
			if (uuid == null || uuid.trim().isEmpty()) {
				uuid = java.util.UUID.randomUUID().toString();
			}
			LocalStorage.Instance.encodeString("_ANDROID_*****_UUID_", uuid);
		} else {
			return uuid;
		}
		return uuid;
	}

	/**
	 * On Android R and above this uses the current window bounds; on older versions it uses the
	 * default display metrics. Returns 0 on failure.
	 */
	public static int screenHeight() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				return ((WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE)).getCurrentWindowMetrics().getBounds().height();
			} else {
				DisplayMetrics metrics = new DisplayMetrics();
				((WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
				return metrics.heightPixels;
			}
		} catch (Exception e) {
			ILog.i("Util", "get screen height err:" + e.getMessage());
		}
		return 0;
	}

	public static int screenWidth() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				return ((WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE)).getCurrentWindowMetrics().getBounds().width();
			} else {
				DisplayMetrics metrics = new DisplayMetrics();
				((WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
				return metrics.widthPixels;
			}
		} catch (Exception e) {
			ILog.i("Util", "get screen width err:" + e.getMessage());
		}
		return 0;
	}

	/**
	 * Set only once a non-empty code is found, so failed lookups are retried on each call.
	 */
	private static String cachedCountryCode = null;

	/**
	 * Prefers the network country over the SIM country and uppercases both. Returns "" when
	 * neither is available.
	 */
	public static String simCountryCode() {
		if (cachedCountryCode != null) {
			return cachedCountryCode;
		}
		try {
			TelephonyManager telephonyManager = (TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
			String countryCode = telephonyManager.getNetworkCountryIso();
			if (countryCode != null && !countryCode.isEmpty()) {
				return cachedCountryCode = countryCode.toUpperCase();
			}
			countryCode = telephonyManager.getSimCountryIso();
			if (countryCode != null && !countryCode.isEmpty()) {
				return cachedCountryCode = countryCode.toUpperCase();
			}
		} catch (Exception | Error e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Total bytes on the data partition, or -1 on failure.
	 */
	public static long totalDiskSize() {
		long size = -1;
		try {
			StatFs localStatFs = new StatFs(Environment.getDataDirectory().getPath());
			size = localStatFs.getTotalBytes();
		} catch (Exception ignore) {
		}

		return size;
	}

	/**
	 * Total device RAM in bytes. Unlike availableMemory, this is read fresh each call; it returns
	 * -1 on failure.
	 */
	public static long totalMemory() {
		try {
			ActivityManager am = (ActivityManager) App.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(outInfo);
			return outInfo.totalMem;
		} catch (Throwable ignore) {

		}

		return -1;
	}

	/**
	 * Last update time in milliseconds since the epoch; lookup failures are thrown to the caller.
	 */
	public static long updateTime() throws Exception {
		PackageInfo packageInfo = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0);
		return packageInfo.lastUpdateTime;
	}

	/**
	 * Order is a stored custom user id, then a second stored id, then roleId(). A stored custom id
	 * is returned even when it is empty, because only null moves on to the next source.
	 */
	public static String userId() {
		String userId = LocalStorage.Instance.decodeString("_custom_user_id_", null);
		if (userId == null) {
			userId = LocalStorage.Instance.decodeString("appsflyer_id", "");
			if (userId.isEmpty()) {
				userId = roleId();
			}
		}
		return userId;
	}

	/**
	 * -1 means not yet loaded; once a lookup succeeds the value is kept for the life of the
	 * process.
	 */
	private static long version_code = -1;

	/**
	 * Uses the long version code on Android P and above and the int versionCode before that.
	 * Returns -1 if the lookup fails.
	 */
	public static long versionCode() {
		try {
			if (version_code < 0) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					PackageInfo info = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), PackageManager.GET_ACTIVITIES);
					version_code = info.getLongVersionCode();
				} else {
					PackageInfo info = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), PackageManager.GET_ACTIVITIES);
					version_code = info.versionCode;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version_code;
	}

	/**
	 * "0" marks not yet loaded, so a real version name of "0" would be looked up again on every
	 * call.
	 */
	private static String version_name = "0";

	public static String versionName() {
		try {
			if (version_name.equals("0")) {
				PackageInfo info = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), PackageManager.GET_ACTIVITIES);
				version_name = info.versionName;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return version_name;
	}
}
