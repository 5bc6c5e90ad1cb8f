/*
 * Exercises the account flows the page reaches through the WebView's JS bridge: automatic device
 * login, Facebook, Google and LINE logins, upgrading an anonymous user to an email account,
 * binding and unbinding third-party types, and finding a third-party user's game info. Before each
 * test the app starts and the device gets a new Android ID, so the platform meets a user it has
 * not seen. Each request goes through bridge(), and its answer is read with awaitJs or login(),
 * which take the next callback of that method off the harness's list.
 */
package com.bravalio.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.bravalio.platform.android.microend.MicroEndUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import standin.Facebook;

public class AccountsTest extends AppHarness {

    /**
     * startApp must run first: newDevice writes through the activity's content resolver, and the
     * activity only exists once startApp has run.
     */
    @Before
    public void startOnANewDevice() {
        startApp();
        newDevice();
    }

    @Test
    public void autoLoginAnswersTheDeviceUserAndHidesTheStartScreen() throws Exception {
        JSONObject user = login().getJSONObject("currentUser");
        assertEquals("anonymous", user.getString("tpCode"));
        // The uid in the answer must equal the one held in Constant.CURRENT_USER, so the app keeps
        // the same user it reported to the page.
        assertEquals(Constant.CURRENT_USER.getUserId(), user.getString("uid"));
        assertFalse(user.getString("token").isEmpty());
        assertFalse(user.getString("sid").isEmpty());
        assertEquals(View.GONE, MicroEndUtils.startImageView.getVisibility());
        // awaitJs removed the first answer from the list, so this second login reads a new
        // callback, and the same device must get the same uid again.
        assertEquals(user.getString("uid"), login().getJSONObject("currentUser").getString("uid"));
    }

    @Test
    public void facebookLoginSignsOutThenInWithFacebook() throws Exception {
        // An account is already signed in to Facebook; the login must replace it with one whose id
        // starts with fb_.
        Facebook.currentAccount = new String[]{"someone-else", "old-token"};
        bridge().facebookLogin("{}");
        JSONObject params = awaitJs("facebookLogin");
        assertEquals(0, params.getInt("errorCode"));
        assertEquals("fb", params.getJSONObject("currentUser").getString("tpCode"));
        assertTrue(Facebook.currentAccount[0].startsWith("fb_"));
    }

    @Test
    public void googleLoginAnswersTpCodeGoogle() throws Exception {
        bridge().googleLogin("{}");
        JSONObject params = awaitJs("googleLogin");
        assertEquals(0, params.getInt("errorCode"));
        assertEquals("google", params.getJSONObject("currentUser").getString("tpCode"));
    }

    @Test
    public void lineLoginAnswersTpCodeLine() throws Exception {
        bridge().lineLogin("{}");
        JSONObject params = awaitJs("lineLogin");
        assertEquals(0, params.getInt("errorCode"));
        assertEquals("line", params.getJSONObject("currentUser").getString("tpCode"));
    }

    @Test
    public void anonyUpgradeThenAccountLoginWithThatEmail() throws Exception {
        // System.nanoTime makes the address differ on each run.
        String uid = login().getJSONObject("currentUser").getString("uid");
        String email = "player" + System.nanoTime() + "@example.com";
        // repassword differs from password, and the answer must carry 1006; these answers use
        // error_code where the login answers use errorCode.
        bridge().anonyUpgrade("{\"login_email\":\"" + email + "\",\"password\":\"pw1\",\"repassword\":\"pw2\"}");
        assertEquals(1006, awaitJs("anonyUpgrade").getInt("error_code"));
        bridge().anonyUpgrade("{\"login_email\":\"" + email + "\",\"password\":\"pw1\",\"repassword\":\"pw1\"}");
        assertEquals(0, awaitJs("anonyUpgrade").getInt("error_code"));

        // A wrong password must get 1003. The right one must log into the uid that was upgraded,
        // and the answer's data must carry the email.
        bridge().accountLogin("{\"login_email\":\"" + email + "\",\"password\":\"wrong\"}");
        assertEquals(1003, awaitJs("accountLogin").getInt("error_code"));
        bridge().accountLogin("{\"login_email\":\"" + email + "\",\"password\":\"pw1\"}");
        JSONObject answer = awaitJs("accountLogin");
        assertEquals(0, answer.getInt("error_code"));
        assertEquals(uid, answer.getJSONObject("data").getString("uid"));
        assertEquals(email, answer.getJSONObject("data").getString("email"));
    }

    @Test
    public void tpBindThenGetBindInfoListsTheType() throws Exception {
        login();
        bridge().tpBind("{\"tp_type\":\"line\"}");
        JSONObject bind = awaitJs("tpBind");
        assertEquals(0, bind.getInt("errorCode"));
        assertEquals("line", bind.getString("tpCode"));
        bridge().getBindInfo("{}");
        // After one bind, bindData must be a JSON array holding exactly that one type.
        assertEquals("[\"line\"]", awaitJs("getBindInfo").getJSONArray("bindData").toString());
    }

    @Test
    public void tpUnBindRemovesTheTypeAndRefusesAnUnboundOne() throws Exception {
        login();
        bridge().tpBind("{\"tp_type\":\"fb\"}");
        awaitJs("tpBind");
        // The bridge method is tpUnBind, but its callback arrives under the method name tpUnbind.
        bridge().tpUnBind("{\"tp_type\":\"fb\"}");
        JSONObject unbind = awaitJs("tpUnbind");
        assertEquals(0, unbind.getInt("errorCode"));
        assertEquals("fb", unbind.getString("tpCode"));
        // Unbinding a type that is no longer bound must get 1009, and bindData must then be empty.
        bridge().tpUnBind("{\"tp_type\":\"fb\"}");
        assertEquals(1009, awaitJs("tpUnbind").getInt("errorCode"));
        bridge().getBindInfo("{}");
        assertEquals(0, awaitJs("getBindInfo").getJSONArray("bindData").length());
    }

    @Test
    public void getTpUserGameInfoFindsTheUserOfTheAccount() throws Exception {
        // Logging in with Google first gives the google lookup a user to find; server_id is sent
        // as the string "3" and must come back unchanged.
        bridge().googleLogin("{}");
        String uid = awaitJs("googleLogin").getJSONObject("currentUser").getString("uid");
        bridge().getTpUserGameInfo("{\"tp_type\":\"google\",\"server_id\":\"3\"}");
        JSONObject info = awaitJs("getTpUserGameInfo");
        assertEquals(0, info.getInt("errorCode"));
        assertEquals(uid, info.getJSONObject("playerInfo").getString("uid"));
        assertEquals("3", info.getJSONObject("playerInfo").getString("server_id"));
    }

    @Test
    public void loginWhileThePlatformIsDownAnswersMinus233() throws Exception {
        // The server is static and shared by the class, so the finally block starts it again for
        // the tests that follow. With the platform unreachable, login must answer errorCode -233
        // and an empty currentUser object.
        server.stop();
        try {
            JSONObject params = login();
            assertEquals(-233, params.getInt("errorCode"));
            assertEquals(0, params.getJSONObject("currentUser").length());
        } finally {
            startServer();
        }
    }
}
