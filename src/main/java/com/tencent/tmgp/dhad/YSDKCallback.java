/*
 * Receives YSDK callbacks for login, wake-up, relation queries, crash reports, payment and
 * anti-addiction, and forwards each outcome to the activity held in a static field. Login and
 * wake-up results end in letUserLogin, letUserLogout or showDiffLogin. Relation and payment
 * results become text passed to sendResult, and anti-addiction results with ret 0 go to
 * recordInstruction. A constructor must run before any non-crash callback, because those handlers
 * dereference mainActivity.
 */
package com.tencent.tmgp.dhad;

import android.app.Activity;
import android.util.Log;

import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.PersonInfo;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class YSDKCallback implements UserListener, BuglyListener, PayListener, AntiAddictListener {

    /**
     * Static, so every instance shares the activity from the most recently constructed callback,
     * and the field is null until a constructor runs.
     */
    public static HookHeroes2 mainActivity;

    public YSDKCallback(Activity act){
        mainActivity = (HookHeroes2)act;
    }

    @Override
    public void OnLoginNotify(UserLoginRet ret) {
        Log.d("YSDK DHAD", "OnLoginNotify: "+ret.toString());
        // Runs before the switch, so the wait ends for every result, whether it is a success or a
        // failure.
        mainActivity.stopWaiting();
        switch(ret.flag){

            // Flag 0 is the only value that logs the user in. Every other flag logs out, and the
            // listed ones show a tip first.
            case 0:
                mainActivity.letUserLogin();
                break;

            // The 1000s and 2000s cases are grouped by the login channel that their tips name, and
            // each differs only in the tip text.
            case 1001:
                mainActivity.showToastTips("用户取消授权，请重试");
                mainActivity.letUserLogout();
                break;
            case 1002:
                mainActivity.showToastTips("QQ登录失败，请重试");
                mainActivity.letUserLogout();
                break;
            case 1003:
                mainActivity.showToastTips("QQ登录异常，请重试");
                mainActivity.letUserLogout();
                break;
            case 1004:
                mainActivity.showToastTips("手机未安装手Q，请安装后重试");
                mainActivity.letUserLogout();
                break;
            case 1005:
                mainActivity.showToastTips("手机手Q版本太低，请升级后重试");
                mainActivity.letUserLogout();
                break;

            case 2000:
                mainActivity.showToastTips("手机未安装微信，请安装后重试");
                mainActivity.letUserLogout();
                break;
            case 2001:
                mainActivity.showToastTips("手机微信版本太低，请升级后重试");
                mainActivity.letUserLogout();
                break;
            case 2002:
                mainActivity.showToastTips("用户取消授权，请重试");
                mainActivity.letUserLogout();
                break;
            case 2003:
                mainActivity.showToastTips("用户拒绝了授权，请重试");
                mainActivity.letUserLogout();
                break;
            case 2004:
                mainActivity.showToastTips("微信登录失败，请重试");
                mainActivity.letUserLogout();
                break;

            case 3100:
                mainActivity.showToastTips("您尚未登录或者之前的登录已过期，请重试");
                mainActivity.letUserLogout();
                break;

            case 3101:
                mainActivity.showToastTips("您的账号没有进行实名认证，请实名认证后重试");
                mainActivity.letUserLogout();
                break;

            // Unlisted flags log out without showing a tip.
            default:
                mainActivity.letUserLogout();
                break;
        }
    }

    @Override
    public void OnWakeupNotify(WakeupRet ret) {
        // Stored before the flag is checked, so the platform is updated even for flag 3302, which
        // triggers nothing else.
        HookHeroes2.platform = ret.platform;
        // Flag 3303 shows the different-account prompt. Flag 3301 and every other flag except 3302
        // log out, and they differ only in the log text.
        if(3302 != ret.flag){
            if(ret.flag == 3303){
                Log.d("YSDK DHAD", "diff account");
                mainActivity.showDiffLogin();
            }else if(ret.flag == 3301){
                Log.d("YSDK DHAD", "need login");
                mainActivity.letUserLogout();
            }else{
                Log.d("YSDK DHAD", "logout");
                mainActivity.letUserLogout();
            }
        }
    }

    @Override
    public void OnRelationNotify(UserRelationRet ret){
        String message = "";
        message += ("flag:" + ret.flag + "\n");
        message += ("msg:" + ret.msg + "\n");
        message += ("platform:" + ret.platform + "\n");
        // Only the first person is reported. A null or empty list adds a fixed line instead, and a
        // message is sent either way.
        if(ret.persons != null && ret.persons.size() > 0){
            PersonInfo p = (PersonInfo) ret.persons.firstElement();
            message += "UserInfoResponse json: \n";
            message += "nick_name: " + p.nickName + "\n";
            message += "open_id: " + p.openId + "\n";
            message += "userId: " + p.userId + "\n";
            message += "gender: " + p.gender + "\n";
            message += "picture_small: " + p.pictureSmall + "\n";
            message += "picture_middle: " + p.pictureMiddle + "\n";
            message += "picture_large: " + p.pictureLarge + "\n";
            message += "provice: " + p.province + "\n";
            message += "city: " + p.city + "\n";
            message += "country: " + p.country + "\n";
        }else{
            message += "relationRet.persons is bad";
        }
        // The result is newline-separated label:value lines that begin with the flag, msg and
        // platform.
        mainActivity.sendResult(message);
    }
    @Override
    public String OnCrashExtMessageNotify() {
        Log.d("YSDK DHAD", String.format(Locale.CHINA,"OnCrashExtMessageNotify called"));
        // 游戏崩溃时提供给崩溃报告的额外log数据
        Date nowTime=new Date();
        // A new formatter is created on each call with the default locale, so no instance is
        // shared between calls.
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return "new Upload extra crashing message for bugly on " + time.format(nowTime);
    }
    @Override
    public byte[] OnCrashExtDataNotify() {
        // 不提供额外的自定义二进制崩溃数据
        return null;
    }

    @Override
    public void OnPayNotify(PayRet payRet) {
        // When ret is 0 the message is chosen by payState, and otherwise by flag. A payState other
        // than 0, 1, 2 or -1 sends nothing.
        if (payRet.ret == 0) {
            switch (payRet.payState) {
                case 0:
                    mainActivity.sendResult("用户支付成功，支付金额"+payRet.realSaveNum + ";使用渠道：" + payRet.payChannel + ";发货状态："
                            + payRet.provideState + ";业务类型：" + payRet.extendInfo + ";建议查询余额："+ payRet.toString());
                    break;
                case 1:
                    mainActivity.sendResult("用户取消支付：" + payRet.toString());
                    break;
                case 2:
                    mainActivity.sendResult("支付异常"+ payRet.toString());
                    break;
                case -1:
                    mainActivity.sendResult("用户支付结果未知，建议查询余额："+ payRet.toString());
                    break;
            }

        } else {
            switch (payRet.flag) {
                case 4002:
                    mainActivity.sendResult("支付失败，参数错误" + payRet.toString());
                    break;
                case 4001:
                    mainActivity.sendResult("用户取消支付：" + payRet.toString());
                    break;
                // Flag 3100, the value the login handler treats as an expired login, is the only
                // payment failure that also logs out.
                case 3100:
                    mainActivity.sendResult("登录态过期，请重新登录："+ payRet.toString());
                    mainActivity.letUserLogout();
                    break;

                default:
                    mainActivity.sendResult("支付异常"+ payRet.toString());
                    break;
            }
        }
    }

    @Override
    public void onTimeLimitNotify(AntiAddictRet ret){
        Log.d("YSDK DHAD", "onTimeLimitNotify: " + ret.ret);
        // A non-zero ret is only logged. Ret 0 passes the result and a tag naming its source, so
        // the activity can tell a time-limit notice from a login-limit notice.
        if(ret.ret == 0){
            mainActivity.recordInstruction(ret, "timeLimit");
        }
    }

    @Override
    public void onLoginLimitNotify(AntiAddictRet ret){
        Log.d("YSDK DHAD", "onLoginLimitNotify: " + ret.ret);
        // Mirrors onTimeLimitNotify and differs only in the tag, which is "loginLimit" here.
        if(ret.ret == 0){
            mainActivity.recordInstruction(ret, "loginLimit");
        }
    }
}
