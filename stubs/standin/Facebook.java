/*
 * Stand-in for the Facebook SDK's login and share (Facebook cannot be reached here). It keeps who
 * is signed in and records each share; a share without a link is refused.
 */
package standin;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Facebook {
    public static String[] currentAccount = null;
    public static final List<String[]> shares = new ArrayList<String[]>();

    public static String[] logIn(Context context) {
        currentAccount = ProviderSignIn.signIn(context, "fb");
        return currentAccount;
    }

    public static void logOut() {
        currentAccount = null;
    }

    /**
     * Records {mode, link, hashtag, quote}; false when the link is empty.
     */
    public static boolean share(String mode, String link, String hashTag, String quote) {
        if (TextUtils.isEmpty(link)) {
            return false;
        }
        shares.add(new String[]{mode, link, hashTag, quote});
        return true;
    }
}
