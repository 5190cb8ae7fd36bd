// Stand-in for the system's credential service (android.credentials.CredentialManager, API 34+)
// with a Google account provider behind it: a sign-in service is not rebuilt here. It answers a
// Google ID option with a Google ID token credential of its account, issued (unsigned) for the
// requested server client id; any other request finds no credential.
package com.prinolor.stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

@Implements(value = android.credentials.CredentialManager.class, minSdk = 34)
public class CredentialService {
  public static final String ACCOUNT = "reader@prinolor.test";

  /**
   * The cancellation signal and context are ignored here, so a cancelled request still gets its
   * answer and no chooser appears, unlike the platform's CredentialManager, which stops on cancel
   * and shows its own sign-in UI.
   */
  @Implementation protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancel,
      Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
    for (CredentialOption o : request.getCredentialOptions()) {
      if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(o.getType())) continue;
      String aud = GetGoogleIdOption.createFrom(o.getCredentialRetrievalData()).getServerClientId();
      Bundle data = new GoogleIdTokenCredential.Builder().setId(ACCOUNT).setIdToken(idToken(aud)).build().getData();
      executor.execute(() -> callback.onResult(new GetCredentialResponse(new Credential(o.getType(), data))));
      return;
    }
    executor.execute(() -> callback.onError(
        new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no credential for the request")));
  }

  private static String idToken(String aud) {
    long now = System.currentTimeMillis() / 1000;
    try {
      String claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", aud)
          .put("sub", Integer.toString(ACCOUNT.hashCode() & 0x7fffffff)).put("email", ACCOUNT)
          .put("iat", now).put("exp", now + 3600).toString();
      return b64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + b64(claims) + ".";
    } catch (Exception e) { throw new IllegalStateException(e); }
  }

  private static String b64(String s) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
  }
}
