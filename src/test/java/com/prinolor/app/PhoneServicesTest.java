/*
 * Checks the plugin's phone-service methods by opening MainActivity through Page and posting calls
 * as the web page does: the push token, Google sign-in and picking a contact. Each test opens its
 * own Page. The static PlayServices.available flag is shared by every test in the run and put back
 * after each one. The contact test registers a ContactsProvider under the com.android.contacts
 * authority and fills it before the page opens.
 */
package com.prinolor.app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Base64;

import com.prinolor.stubs.ContactsProvider;
import com.prinolor.stubs.CredentialService;
import com.prinolor.stubs.PlayServices;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneServicesTest {
  /**
   * The flag is static and lives across tests in the same JVM, so a test that switches it off
   * would otherwise change what later token tests see.
   */
  @After public void playServicesBack() { PlayServices.available = true; }

  @Test public void pushTokenComesFromFirebaseMessaging() throws Exception {
    String token = Page.open().call("getPushToken").getJSONObject("data").getString("token");
    assertTrue(token, token.startsWith("000000000000:"));
  }

  @Test public void failedTokenFetchAnswersNull() throws Exception {
    // With the flag off the call is still answered; the failed fetch shows only as a null token
    // inside data.
    PlayServices.available = false;
    assertTrue(Page.open().call("getPushToken").getJSONObject("data").isNull("token"));
  }

  @Test public void googleSignInAnswersTheIdTokenAndEmail() throws Exception {
    Page p = Page.open();
    JSONObject r = p.call("googleSignIn", "{\"serverClientId\":\"web-client-1\"}").getJSONObject("data");
    assertTrue(r.getBoolean("ok"));
    assertEquals(CredentialService.ACCOUNT, r.getString("email"));
    // The id token is three dot-separated base64url parts; part 1 is the claims JSON, decoded here
    // to check that aud is the serverClientId the page sent.
    String claims = new String(Base64.decode(r.getString("idToken").split("\\.")[1], Base64.URL_SAFE));
    assertEquals("web-client-1", new JSONObject(claims).getString("aud"));
  }

  @Test public void googleSignInWithoutClientIdAnswersNoClientId() throws Exception {
    Page p = Page.open();
    // none from the page, and none in the app's strings
    JSONObject r = p.call("googleSignIn").getJSONObject("data");
    // The missing id comes back inside data as error rather than as a rejected call.
    assertEquals("no-client-id", r.getString("error"));
  }

  @Test public void pickContactAnswersNameAndPhoneOrRejectsACancel() throws Exception {
    // The provider's insert returns Phone.CONTENT_URI with the row count appended, so this first
    // row is addressed as id 1, and a query on that URI returns just that row.
    ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
    ContentValues v = new ContentValues();
    v.put(Phone.DISPLAY_NAME, "Amina Rahman");
    v.put(Phone.NUMBER, "+8801700000001");
    Uri row = contacts.insert(Phone.CONTENT_URI, v);

    Page p = Page.open();
    String id = p.post("pickContact", "{}");
    // answer waits for the picker the plugin starts for a result and hands back this row's URI as
    // the picked contact.
    p.answer(Activity.RESULT_OK, new Intent().setData(row));
    JSONObject r = p.await(id, 1).getJSONObject("data");
    assertEquals("Amina Rahman", r.getString("name"));
    assertEquals("+8801700000001", r.getString("phone"));

    id = p.post("pickContact", "{}");
    // A cancel with no data makes the plugin reject the call, so success is false and the reason
    // is in error.message.
    p.answer(Activity.RESULT_CANCELED, null);
    JSONObject c = p.await(id, 1);
    assertFalse(c.getBoolean("success"));
    assertEquals("cancelled", c.getJSONObject("error").getString("message"));
  }
}
