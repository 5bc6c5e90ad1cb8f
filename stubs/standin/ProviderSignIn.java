/*
 * Stand-in for the providers' sign-in SDKs (Google, LINE, and Facebook's account part): no provider
 * can be reached here. A sign-in answers the provider account of this device, its id derived from
 * the device, and a new access token.
 */
package standin;

import android.content.Context;

import com.bravalio.platform.android.utility.XinydUtils;

import java.util.UUID;

public class ProviderSignIn {
    /**
     * {account id, access token}.
     */
    public static String[] signIn(Context context, String provider) {
        String accountId = provider + "_" + XinydUtils.getDeviceId(context).substring(0, 16);
        return new String[]{accountId, UUID.randomUUID().toString()};
    }
}
