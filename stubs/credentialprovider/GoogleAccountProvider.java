// Stand-in for the Play services credential provider (a sign-in service, not rebuilt): answers a Google ID request with
// this device's one Google account and an unsigned id token it makes for it. The account is offered to a request that
// filters by authorized accounts only once it has signed in to this app. The manifest registers it.
package credentialprovider;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleAccountProvider implements CredentialProvider {
    /**
     * Every request gets this one fixed account, where Google's provider offers the Google
     * accounts signed in on the device.
     */
    private static final String EMAIL = "player@example.com";
    private final SharedPreferences prefs;

    public GoogleAccountProvider(Context context) {
        prefs = context.getSharedPreferences("google_account_provider", Context.MODE_PRIVATE);
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal, Executor executor,
                                CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        for (CredentialOption option : request.getCredentialOptions()) {
            if (!(option instanceof GetGoogleIdOption)) {
                continue;
            }
            GetGoogleIdOption google = (GetGoogleIdOption) option;
            if (google.getFilterByAuthorizedAccounts() && !prefs.getBoolean("authorized", false)) {
                break;
            }
            if (!prefs.contains("sub")) {
                prefs.edit().putString("sub", Long.toUnsignedString(UUID.randomUUID().getMostSignificantBits())).apply();
            }
            prefs.edit().putBoolean("authorized", true).apply();
            try {
                JSONObject claims = new JSONObject().put("sub", prefs.getString("sub", "")).put("email", EMAIL)
                        .put("aud", google.getServerClientId()).put("iat", System.currentTimeMillis() / 1000);
                // Header and claims are unpadded URL-safe Base64 with an empty signature, so a
                // server that checks Google's signature rejects this token, unlike one issued by
                // Google.
                String idToken = part("{\"alg\":\"none\"}") + "." + part(claims.toString()) + ".";
                GoogleIdTokenCredential credential = new GoogleIdTokenCredential(EMAIL, idToken, "Player", null, null, null, null);
                // Answers at once with no account chooser, where Google's sign-in flow normally
                // asks the user to pick or confirm an account.
                executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        executor.execute(() -> callback.onError(new NoCredentialException("no Google account for this request")));
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal, Executor executor,
                                  CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal, Executor executor,
                                   CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("no credentials are stored here")));
    }

    /** The service entry whose meta-data names this provider to androidx.credentials; it is never started. */
    public static final class Holder extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
