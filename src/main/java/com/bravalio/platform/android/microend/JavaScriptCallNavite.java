/*
 * Exposes native entry points to the game page's JavaScript. MainActivity registers one instance
 * on the shared WebView under the name androidApp, so page script calls these as
 * androidApp.<method>(message). Each method only forwards to a static MicroEndUtils method, either
 * passing the message string on or dropping it, and returns nothing, so any reply to the page has
 * to come from MicroEndUtils. Methods marked with @JavascriptInterface run on a background thread
 * owned by the WebView, not on the UI thread.
 */
package com.bravalio.platform.android.microend;

import android.webkit.JavascriptInterface;

public class JavaScriptCallNavite {

	/*
     * 以下是定义给JS调用的本地接口，所有暴露给JS的接口方法必须添加@JavascriptInterface注解
     */
    @JavascriptInterface
    public void hideLoading(String message) {
        // The message argument is unused here, as in every method that calls a no-argument
        // MicroEndUtils method.
        MicroEndUtils.hideLoading();
    }

    @JavascriptInterface
    public void autoLogin(String message) {
        MicroEndUtils.autoLogin();
    }

    @JavascriptInterface
    public void facebookLogin(String message) { MicroEndUtils.facebookLogin(); }

    @JavascriptInterface
    public void googleLogin(String message) { MicroEndUtils.googleLogin(); }

    @JavascriptInterface
    public void lineLogin(String message) { MicroEndUtils.lineLogin(); }

    @JavascriptInterface
    public void appPurchase(String message) {
        // The raw message string goes to doPurchase unchanged, so any parsing of it happens there.
        MicroEndUtils.doPurchase(message);
    }

    @JavascriptInterface
    public void tpBind(String message) {
        MicroEndUtils.tpBind(message);
    }

    @JavascriptInterface
    public void tpUnBind(String message) {
        MicroEndUtils.tpUnBind(message);
    }

    @JavascriptInterface
    public void getBindInfo(String message) {
        MicroEndUtils.getBindInfo();
    }

    @JavascriptInterface
    public void getTpUserGameInfo(String message) {
        MicroEndUtils.getTpUserGameInfo(message);
    }

    @JavascriptInterface
    public void pushLocalNotification(String message) {
        MicroEndUtils.pushLocalNotification(message);
    }

    @JavascriptInterface
    public void clearLocalNotification(String message) {
        MicroEndUtils.clearLocalNotification();
    }

    @JavascriptInterface
    public void getFacebookFanCount(String message) {
        MicroEndUtils.getFacebookFanCount();
    }

    @JavascriptInterface
    public void translateFrontend(String message) {
        // The JavaScript name translateFrontend maps to MicroEndUtils.getTranslateFrontend, so
        // searching for the bridge name will not find the target method.
        MicroEndUtils.getTranslateFrontend(message);
    }

    @JavascriptInterface
    public void setLanguage(String message) {
        MicroEndUtils.setLanguage(message);
    }

    @JavascriptInterface
    public void fbShare(String message) { MicroEndUtils.fbShare(message); }

    @JavascriptInterface
    public void accountLogin(String message) { MicroEndUtils.accountLogin(message);}

    @JavascriptInterface
    public void anonyUpgrade(String message) { MicroEndUtils.anonyUpgrade(message); }

    /**
     * The three console methods give page logging a path to the native side, one method per level.
     */
    @JavascriptInterface
    public void consoleLog(String message) {
        MicroEndUtils.consoleLog(message);
    }

    @JavascriptInterface
    public void consoleError(String message) {
        MicroEndUtils.consoleError(message);
    }

    @JavascriptInterface
    public void consoleWarn(String message) {
        MicroEndUtils.consoleWarn(message);
    }

    @JavascriptInterface
    public void openBrowser(String message) {MicroEndUtils.openBrowser(message);}

    @JavascriptInterface
    public void getAppBasicInfo(String message) {
        MicroEndUtils.getAppBasicInfo();
    }

    @JavascriptInterface
    public void showPayView(String message) {
        MicroEndUtils.showPayView(message);
    }

    @JavascriptInterface
    public void exitGame(String message) {
        MicroEndUtils.exitGame();
    }

    @JavascriptInterface
    public void afTracking(String message) {
        MicroEndUtils.afTracking(message);
    }

    @JavascriptInterface
    public void copyToClipboard(String message) {
        MicroEndUtils.copyToClipboard(message);
    }

    @JavascriptInterface
    public void getCurrentVolume(String message) { MicroEndUtils.getCurrentVolume(); }

    @JavascriptInterface
    public void monitorVedioPlayer(String message) { MicroEndUtils.monitorVedioPlayer(message); }

    @JavascriptInterface
    public void clearCacheFile(String message) { MicroEndUtils.clearCacheFile(); }

    @JavascriptInterface
    public void buySubscription(String message) { MicroEndUtils.buySubscription(message); }

    /**
     * Like the other forwarding methods, this passes the message on without checks, so a null or
     * malformed value reaches MicroEndUtils as it is.
     */
    @JavascriptInterface
    public void pingURLs(String message) { MicroEndUtils.pingURLs(message);}
}
