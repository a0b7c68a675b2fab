// Stand-in for Tencent YSDK's API (com.tencent.ysdk: sign-in, billing and share service); YSDK and
// its servers are not rebuilt here. It keeps one login record: login records a signed-in record for
// the platform (fresh random open id and tokens) and later tells the user listener on the main
// thread; logout clears it.
// Billing answers unpaid (ret 1, flag 4001) unless a test's own call set nextPayRet. The lifecycle
// and init calls keep what they are given and do nothing else.
package com.tencent.ysdk.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.share.impl.IScreenImageCapturer;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.util.UUID;

public class YSDKApi {
    public static Activity activity;
    public static Intent intent;
    public static UserListener userListener;
    public static BuglyListener buglyListener;
    public static AntiAddictListener antiAddictListener;
    public static IScreenImageCapturer screenCapturer;
    public static boolean antiAddictGameStarted;
    public static AntiAddictRet reportedAntiAddict;
    public static byte[] rechargeResData;
    public static PayRet nextPayRet;
    private static UserLoginRet record;

    public static void init() {
    }

    public static void onCreate(Activity act) {
        activity = act;
    }

    public static void onRestart(Activity act) {
        activity = act;
    }

    public static void onResume(Activity act) {
        activity = act;
    }

    public static void onPause(Activity act) {
        activity = act;
    }

    public static void onStop(Activity act) {
        activity = act;
    }

    public static void onDestroy(Activity act) {
        activity = act;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static void handleIntent(Intent data) {
        intent = data;
    }

    public static void setUserListener(UserListener listener) {
        userListener = listener;
    }

    public static void setBuglyListener(BuglyListener listener) {
        buglyListener = listener;
    }

    public static void setAntiAddictListener(AntiAddictListener listener) {
        antiAddictListener = listener;
    }

    public static void setScreenCapturer(IScreenImageCapturer capturer) {
        screenCapturer = capturer;
    }

    public static void login(ePlatform platform) {
        UserLoginRet ret = new UserLoginRet();
        ret.platform = platform.val();
        ret.open_id = UUID.randomUUID().toString();
        ret.accessToken = UUID.randomUUID().toString();
        ret.payToken = UUID.randomUUID().toString();
        record = ret;
        // The answer comes back later, as the sign-in app returns to the game.
        final UserLoginRet notice = new UserLoginRet();
        getLoginRecord(notice);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (userListener != null) {
                userListener.OnLoginNotify(notice);
            }
        });
    }

    public static void getLoginRecord(UserLoginRet ret) {
        if (record == null) {
            ret.ret = 1;
            ret.flag = 3100;
            ret.platform = ePlatform.None.val();
            return;
        }
        ret.ret = record.ret;
        ret.flag = record.flag;
        ret.msg = record.msg;
        ret.platform = record.platform;
        ret.open_id = record.open_id;
        ret.pf = record.pf;
        ret.pf_key = record.pf_key;
        ret.accessToken = record.accessToken;
        ret.payToken = record.payToken;
    }

    public static void logout() {
        record = null;
    }

    public static boolean switchUser(boolean useWakeupAccount) {
        return record != null;
    }

    public static void setAntiAddictGameStart() {
        antiAddictGameStarted = true;
    }

    public static void setAntiAddictGameEnd() {
        antiAddictGameStarted = false;
    }

    public static void reportAntiAddictExecute(AntiAddictRet ret, long time) {
        reportedAntiAddict = ret;
    }

    public static void recharge(String zoneId, String productId, boolean isCanChange, byte[] resData, String ysdkExt,
                                PayListener listener) {
        rechargeResData = resData;
        PayRet ret = nextPayRet;
        nextPayRet = null;
        if (ret == null) {
            ret = new PayRet();
            ret.ret = 1;
            ret.flag = 4001;
        }
        listener.OnPayNotify(ret);
    }
}
