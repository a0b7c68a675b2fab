/*
 * Runs the game as a Cocos2d-x activity and connects it to YSDK for login, logout, payment,
 * sharing, screen capture and anti-addiction notices, sending each outcome back to the game as a
 * JSON string through SDKHelper callbacks. onCreate only sets up the window and helper libraries;
 * YSDK starts later through delayInitSdk, which runs initSDK at most once per process. Login goes
 * doLogin, then doLogin2, then either a YSDK login or letUserLogin, and the static isManualLogin
 * flag decides whether results reach the game. Screen captures are built on the GL thread through
 * a FutureTask, then flipped, colour-corrected and scaled by screenBufferToBitmap.
 */
package com.tencent.tmgp.dhad;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dh.usdk.function.webview.manager.DhWebViewManager;
import com.droidhang.CustomerService;
import com.droidhang.sdkhelper.SDKHelper;
import com.droidhang.util.AdKeyManager;
import com.droidhang.util.AndroidUtil;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.share.ShareApi;
import com.tencent.ysdk.module.share.ShareCallBack;
import com.tencent.ysdk.module.share.impl.IScreenImageCapturer;
import com.tencent.ysdk.module.share.impl.ShareRet;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class HookHeroes2 extends Cocos2dxActivity{
    /**
     * Platform tag from the latest doLogin call, stored on the instance before doLogin2 runs with
     * it.
     */
    public String pre_which = "";
	public static final String LOG_TAG = "YSDK DHAD";

	/**
	 * Numeric platform value, starting as the YSDK None value.
	 */
	public static int platform = ePlatform.None.val();
	
	/**
	 * Static so that startWaiting and stopWaiting, which both run their work on the UI thread,
	 * handle one shared progress dialog.
	 */
	public static ProgressDialog mAutoLoginWaitingDlg;
	/**
	 * First activity that finished initSDK; a different instance calling initSDK later passes its
	 * intent to YSDK and finishes, so YSDK stays bound to one activity.
	 */
	private static Activity mActivity = null;
    /**
     * Latest anti-addiction notice from recordInstruction; getAddictInfo sends it to the game once
     * and then clears it.
     */
    private static AntiAddictRet mAddictInfo = null;
    /**
     * Set by doLogin and cleared by letUserLogin; while set, login and logout results are sent to
     * the game and showToastTips shows toasts instead of only logging.
     */
    private static boolean isManualLogin = false;
    /**
     * Static, so the once-only guard in delayInitSdk holds for the whole process, not just this
     * activity instance.
     */
    public static boolean hasDelayInit = false;

	//-------------------------------------------------------------------------------------------
	//------------------------------------bugly相关申明------------------------------------------
	//-------------------------------------------------------------------------------------------
	private static boolean initedBugly = false;
	
	//-------------------------------------------------------------------------------------------
	//------------------------------------截屏相关申明------------------------------------------
	//-------------------------------------------------------------------------------------------
    private static final float CAPUTURE_LIMIT_W = 960.0f;               // 截屏尺寸限制
    /**
     * With the width limit, caps captures at 960x576; calculateScaleSize picks the larger ratio so
     * that both sides fit inside the box.
     */
    private static final float CAPUTURE_LIMIT_H = 576.0f;               // 截屏尺寸限制

    /**
     * Shared by both permission request paths; onRequestPermissionsResult does not check it and
     * only calls the superclass.
     */
    private static final int PERMISSION_REQUESTCODE = 1;                // 申请权限请求码

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

        //设置保持屏幕常亮，不息屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		//允许盖板模式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Short-edges cutout mode lets the game draw into the notch area on the short sides;
            // the attribute exists only from API 28, hence the version check.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

		// Helpers get the activity and the GL view here, before any YSDK call; YSDK itself is not
		// started until initSDK.
		SDKHelper.init(this, getGLSurfaceView());
        AndroidUtil.init(this);
        AdKeyManager.init(this);

        CustomerService.init(this, getGLSurfaceView());
	}
	
	/**
	 * Runs initSDK at most once; the flag is set only after initSDK returns, and that includes the
	 * case where initSDK finished this activity as a duplicate.
	 */
	public void delayInitSdk(){
		if(hasDelayInit){
			return;
		}
		initSDK();
		hasDelayInit = true;
	}

	/**
	 * Bugly is set up first. If another activity already owns YSDK, this one hands its intent over
	 * and finishes before YSDKApi.init. Otherwise YSDK is started, one YSDKCallback becomes the
	 * user, Bugly and anti-addiction listener, a screen capturer and share callbacks are
	 * installed, the launch intent is handled, and SDKHelper.onInitGame is called last.
	 */
	public void initSDK() {
		initBugly();
		if (mActivity != null) {
			if (!mActivity.equals(this)) {
				Log.d(LOG_TAG, "Warning!Reduplicate game activity was detected.Activity will finish immediately.");
				YSDKApi.handleIntent(getIntent());
				finish();
				return;
			}
		}
		YSDKApi.init();
		YSDKApi.onCreate(this);

        YSDKCallback ysdkCallb = new YSDKCallback(this);
		YSDKApi.setUserListener(ysdkCallb);
		YSDKApi.setBuglyListener(ysdkCallb);
        YSDKApi.setAntiAddictListener(ysdkCallb);

        // isHuaWei returns false, so the glReadPixels-based capturer is the one installed.
        if(isHuaWei()){
            setScreenCapturerHuaWei();
        }else{
            setScreenCapturer();
        }

        // Share results are only written to the log; nothing is passed back to the game.
        ShareApi.getInstance().regShareCallBack(new ShareCallBack() {
            @Override
            public void onSuccess(ShareRet shareRet) {
                Log.e("Share", "分享成功！  分享路径：" + shareRet.shareType.name() + " 透传信息：" + shareRet.extInfo);
            }

            @Override
            public void onError(ShareRet shareRet) {
                Log.e("Share", "分享失败  分享路径："+shareRet.shareType.name() + " 错误码：" + shareRet.retCode + " 错误信息：" + shareRet.retMsg + " 透传信息：" + shareRet.extInfo);
            }

            @Override
            public void onCancel(ShareRet shareRet) {
                Log.e("Share", "分享用户取消！  分享路径：" + shareRet.shareType.name() + " 透传信息：" + shareRet.extInfo);
            }
        });

		// The launch intent is handled after the listeners are registered, so any result it
		// produces has a listener to reach.
		YSDKApi.handleIntent(getIntent());

		// Set only after full setup; a duplicate detected above returns before this point.
		mActivity = this;

        SDKHelper.onInitGame("");
	}
	
	/**
	 * Starts Bugly crash reporting once per process and marks the device as not a development
	 * device.
	 */
	private void initBugly()
    {
        if(initedBugly)
        {
            return;
        }
        CrashReport.setIsDevelopmentDevice(getApplicationContext(), false);
        CrashReport.initCrashReport(getApplicationContext());
        initedBugly = true;
    }

	/**
	 * YSDK receives every activity result after the superclass, so flows it started in other
	 * activities can finish.
	 */
	@Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		Log.d(LOG_TAG, "onActivityResult");
		super.onActivityResult(requestCode, responseCode, intent);
		YSDKApi.onActivityResult(requestCode, responseCode, intent);
    }
    
	@Override
    protected void onRestart() {
        super.onRestart();
        YSDKApi.onRestart(this);
    }
    
    @Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Each lifecycle step is forwarded to YSDK right after the superclass call.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		YSDKApi.onPause(this);
	}

	/**
	 * hideToolbar runs on every resume and every focus gain, so system bars shown while the app
	 * was away are hidden again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		YSDKApi.onResume(this);

		AndroidUtil.hideToolbar();
	}
  
    @Override
    public void onStop() {
    	super.onStop();
    	YSDKApi.onStop(this);
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
		YSDKApi.onDestroy(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Intents delivered to the running activity reach YSDK the same way as the launch intent in
	 * initSDK.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		YSDKApi.handleIntent(intent);
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
			AndroidUtil.hideToolbar();
        }
    }

    //-------------------------------------------------------------------------------------------
	//---------------------------------------动作相关申明-----------------------------------------
	//-------------------------------------------------------------------------------------------
	
	/**
	 * 登陆
	 */

	public void doLogin(String which) {
		// Marks the login as started by the user, so letUserLogin later sends the result to the
		// game and restarts anti-addiction.
		isManualLogin = true;
		pre_which = which;
		doLogin2(pre_which);
	}

	/**
	 * Decides between a new login and reusing the stored YSDK record. With no valid record (ret !=
	 * 0), "qq" starts a QQ login and any other tag starts WeChat. A QQ record is reused only for
	 * "qq", and a WeChat record only for "wx"; any other tag starts the other platform. A guest
	 * record always starts a new login, and an unlisted platform makes no call. Example: WeChat
	 * record with which "qq" leads to doQQLogin.
	 */
	public void doLogin2(String which){
        UserLoginRet ret = new UserLoginRet();
        // getLoginRecord fills ret in place; ret.ret equal to 0 means there is a usable record.
        YSDKApi.getLoginRecord(ret);
        
        Log.d(LOG_TAG, "doLogin2 UserLoginRet: " + ret.toString());

        // 没有有效的登录记录时，跳转到登录页面，进行实际的登录操作
        if (ret.ret != 0) {
        	if (which.equals("qq")) {
        		doQQLogin();
        	} else {
        		doWXLogin();
        	}
        } else {
        	// 有登录记录时，按记录的平台处理

        	 // 1：QQ
        	if (ret.platform == ePlatform.QQ.val())
        	{
        		if (which.equals("qq")) {
        			letUserLogin();
        		} else {
        			doWXLogin();
        		}
        		
        	}
        	// 2：微信
        	else if (ret.platform == ePlatform.WX.val())
        	{
        		if (which.equals("wx")) {
        			letUserLogin();
        		} else {
        			doQQLogin();
        		}
        		
        	}
            //游客模式
            else if (ret.platform == ePlatform.Guest.val())
            {
            	if (which.equals("qq")) {
            		doQQLogin();
        		} else {
        			doWXLogin();
        		}
                
            }
        }
	
	}

	/**
	 * Only starts the login; the result arrives later through the user listener registered in
	 * initSDK.
	 */
	public void doQQLogin() {
		YSDKApi.login(ePlatform.QQ);
	}
	
	public void doWXLogin() {
		YSDKApi.login(ePlatform.WX);
	}

	/**
	 * 退出登陆
	 */
	public void doLogout() {
		// After the YSDK logout, the game is told through SDKHelper.onLogin with errcode 0, not
		// through onLogout.
		YSDKApi.logout();
		JSONObject jsn = new JSONObject();
		try {
			jsn.put("errcode", 0);
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				jsn.put("errcode", 0);
				jsn.put("desc", e.toString());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		SDKHelper.onLogin(jsn.toString());
	}
	
	/**
	 * 账户不一致弹框，【拉起账号】为拉起当前账号，【本地账号】为使用本地账号
	 */
	public void showDiffLogin() {

		// The dialog is built inside runOnUiThread so callers on other threads can use it. "本地账号"
		// calls switchUser(false) and "拉起账号" calls switchUser(true); if either call returns false,
		// letUserLogout runs.
		HookHeroes2.this.runOnUiThread(new Runnable(){
			
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(HookHeroes2.this);
				builder.setTitle("异账号提示");
				builder.setMessage("你当前拉起的账号与你本地的账号不一致，请选择使用哪个账号登陆：");
				builder.setPositiveButton("本地账号", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!YSDKApi.switchUser(false)) {
			                letUserLogout();
			            }
					}
				});
				
				builder.setNeutralButton("拉起账号", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!YSDKApi.switchUser(true)) {
			                letUserLogout();
			            }
					}
				});
				builder.show();
			}
		});
		
        
	}
						
	/**
	 * 登陆成功后的逻辑
	 */
	public void letUserLogin() {
		// Reads the record again rather than trusting the caller; if it is not valid (ret != 0),
		// this turns into a logout.
		UserLoginRet ret = new UserLoginRet();
        YSDKApi.getLoginRecord(ret);
        
        Log.d(LOG_TAG, "letUserLogin: " + ret.toString());
        
        if (ret.ret != 0) {
            Log.e(LOG_TAG, "letUserLogin error!!!");
            letUserLogout();
            return;
        }

		// Payload copied from the record: the access token as openkey, open_id as openid, the pay
		// token, pf, pf_key and msg, with errcode 0, or -1 with desc if a put fails.
		JSONObject userData = new JSONObject();
		 
		try {
			userData.put("errcode", 0);
			userData.put("openkey", ret.getAccessToken());
			userData.put("openid", ret.open_id);
			userData.put("payToken", ret.getPayToken());
			userData.put("pf", ret.pf);
			userData.put("pf_key", ret.pf_key);
			userData.put("msg", ret.msg);
		}catch (JSONException e){
			e.printStackTrace();
			try{
				userData.put("errcode", -1);
				userData.put("desc", e.toString());
			}catch (JSONException e1){
				e1.printStackTrace();
			}
		}
		// Only a manual login ends and restarts the anti-addiction session and reports to the
		// game; an automatic login stays silent.
		if (isManualLogin) {
			YSDKApi.setAntiAddictGameEnd();
            YSDKApi.setAntiAddictGameStart();
			SDKHelper.onLogin(userData.toString());
		}
		// Cleared on every path past the record check, so later automatic logins stay silent until
		// doLogin runs again.
		isManualLogin = false;

	}

	/**
	 * Only the exact string "true" logs out of YSDK and reports errcode -1 through onLogout; other
	 * values do nothing, and null throws.
	 */
	public void logout(String info) {
	    if (info.equals("true")) {
	    	YSDKApi.logout();
	    	JSONObject userData = new JSONObject();
			try {
				userData.put("errcode", -1);

			} catch (JSONException e) {
				e.printStackTrace();
				try {
					userData.put("errcode", -1);
					userData.put("desc", e.toString());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			SDKHelper.onLogout(userData.toString());
	    }
	}

	/**
	 * 退出登陆
	 */
	public void letUserLogout() {
		UserLoginRet ret = new UserLoginRet();
        YSDKApi.getLoginRecord(ret);
        
        Log.d(LOG_TAG, "letUserLogout: " + ret.toString());
        
        // The YSDK logout is skipped when the record has an empty access token, but the steps
        // below still run.
        if(ret.getAccessToken().length()>0){
        	YSDKApi.logout();
        }
        JSONObject userData = new JSONObject();
		try {
			userData.put("errcode", -1);

		} catch (JSONException e) {
			e.printStackTrace();
			try {
				userData.put("errcode", -1);
				userData.put("desc", ret.toString());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		// The game hears of the logout only while a manual login is in progress.
		if (isManualLogin) {
			SDKHelper.onLogout(userData.toString());
		}
	}
	
	
	/**
     * 支付
     */
	public void pay(String info){

		// info must be JSON with zoneId, saveValue (sent as the product id), isCanChange and
		// ysdkExtInfo; bad JSON or a missing key goes to the catch below and reports errcode -100.
		try {
			JSONObject json = new JSONObject(info);
			String zoneId = json.getString("zoneId");
			String productId = json.getString("saveValue");
			boolean isCanChange = json.getBoolean("isCanChange");
			String pf = json.getString("ysdkExtInfo");

			// A bundled image is encoded as lossless PNG bytes and passed to recharge together
			// with the order fields.
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.sample_yuanbao);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] bmpBytes = baos.toByteArray();

            YSDKApi.recharge(zoneId, productId, isCanChange, bmpBytes, pf, new PayListener() {

				@Override
				public void OnPayNotify(PayRet ret) {
					// 根据支付结果生成错误码和描述，回传给游戏

					int errcode = 0;
					String desc = "";

					// Result codes sent to the game: when ret is 0, payState 0 gives 0, 1 gives
					// -1, -1 gives -2 and 2 gives -3, and any other payState keeps errcode 0 with
					// an empty desc. Otherwise flag 3100 gives -4 plus a logout, 4001 gives -5,
					// 4002 gives -6, and any other flag gives -7.
					if(ret.ret == 0){

						switch(ret.payState){
							case 0:{
								sendResult("用户支付成功，支付金额"+ret.realSaveNum+
										";使用渠道："+ret.payChannel+";发货状态："+ret.provideState+
										";业务类型："+ret.extendInfo+";建议查询余额："+ret.toString());
								errcode = 0;
							}break;
							case 1:{
								sendResult("用户取消支付："+ret.toString());
								errcode = -1;
								desc = "用户取消支付："+ret.toString();
							}break;
							case -1:{
								sendResult("用户支付结果未知，建议查询余额："+ret.toString());
								errcode = -2;
								desc = "用户支付结果未知，建议查询余额："+ret.toString();
							}break;
							case 2:{
								sendResult("支付异常"+ret.toString());
								errcode = -3;
								desc = "支付异常"+ret.toString();
							}break;
						}
					}else{
						switch(ret.flag){
							case 3100:{
								sendResult("登陆态过期，请重新登陆："+ret.toString());
								errcode = -4;
								desc = "登陆态过期，请重新登陆："+ret.toString();
								// An expired login also runs letUserLogout, which tells the game
								// only if a manual login is in progress.
								letUserLogout();
							}break;
							case 4001:{
								sendResult("用户取消支付："+ret.toString());
								errcode = -5;
								desc = "用户取消支付："+ret.toString();
							}break;
							case 4002:{
								sendResult("支付失败，参数错误"+ret.toString());
								errcode = -6;
								desc = "支付失败，参数错误"+ret.toString();
							}break;
							default:{
								sendResult("支付异常"+ret.toString());
								errcode = -7;
								desc = "支付异常"+ret.toString();
							}
						}
					}

                    // Every listener result, including an unknown payState, goes back through
                    // onPay.
                    JSONObject userData = new JSONObject();
                    try {
                        userData.put("errcode", errcode);
                        userData.put("desc", desc);
                        SDKHelper.onPay(userData.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
				}});
		} catch (JSONException e) {
			JSONObject userData = new JSONObject();
			try {
			 	userData.put("errcode", -100);
				userData.put("desc", e.toString());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			SDKHelper.onPay(userData.toString());
		}
	}

	/**
	 * 登陆等待
	 */
	
	public void startWaiting(){
		// When already on the UI thread, runOnUiThread runs stopWaiting's runnable at once, so the
		// old dialog is dismissed before the static field points to the new one.
		HookHeroes2.this.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Log.d(LOG_TAG, "startWaiting");

				HookHeroes2.this.stopWaiting();
				mAutoLoginWaitingDlg = new ProgressDialog(HookHeroes2.this);
				mAutoLoginWaitingDlg.setTitle("登录中...");
				mAutoLoginWaitingDlg.show();
			}
		});
	}

	public void stopWaiting() {
		HookHeroes2.this.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Log.d(LOG_TAG, "stopWaiting");
				// The null check covers calls made before any startWaiting.
				if (mAutoLoginWaitingDlg != null && mAutoLoginWaitingDlg.isShowing()) {
					mAutoLoginWaitingDlg.dismiss();
				}
			}
		});
	}

	public void showToastTips(String tips) {
		if (isManualLogin) {
			Toast.makeText(HookHeroes2.this, tips, Toast.LENGTH_LONG).show();	
		} else {
			Log.e(LOG_TAG, "Silent Tips: " + tips);
		}
	}

	/**
	 * Payment messages are only logged; the game gets the result through onPay.
	 */
	public void sendResult(String msg){
		Log.d(LOG_TAG, msg);
	}

	/**
	 * Validity is judged by flag here, not by ret; a non-zero flag returns None whatever platform
	 * the record holds.
	 */
	public ePlatform getPlatform() {
		UserLoginRet ret = new UserLoginRet();
		YSDKApi.getLoginRecord(ret);
		if (ret.flag == 0) {
			return ePlatform.getEnum(ret.platform);
		} else {
			return ePlatform.None;
		}
	}

    /**
     * Calls GLES20 directly, so it needs the GL thread and its current context. It reads the whole
     * surface, flips it, swaps red and blue, and saves it as screenshot2.png in external storage;
     * save errors are only logged.
     */
    public void screenCap() {
		Cocos2dxGLSurfaceView myGLSurfaceView = Cocos2dxGLSurfaceView.getInstance();
		int screenWidth = myGLSurfaceView.getWidth();
		int screenHeight = myGLSurfaceView.getHeight();
		int bitmapBuffer[] = new int[screenWidth * screenHeight];
		ByteBuffer buffer = ByteBuffer.allocateDirect(bitmapBuffer.length * 4);
		buffer.order(ByteOrder.nativeOrder());
		// Fills the buffer with RGBA bytes, w*h*4 in size, which are then read as native-order
		// ints.
		GLES20.glReadPixels(0, 0, screenWidth, screenHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
		buffer.asIntBuffer().get(bitmapBuffer);
		// glReadPixels returns rows bottom-up, so setPixels starts at the last row (offset h*w -
		// w) with a negative stride; for w=4, h=3 the rows are read at 8, 4 and 0. Little-endian
		// RGBA bytes read as ARGB ints put red and blue in each other's place, which the loop
		// below swaps back.
		Bitmap inBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
		// 负步长写入，实现上下翻转
		inBitmap.setPixels(bitmapBuffer, (screenHeight * screenWidth)- screenWidth, -screenWidth, 0, 0, screenWidth, screenHeight);
        //--
        short sBuffer[] = new short[screenWidth * screenHeight];
        ShortBuffer shortBuffer = ShortBuffer.wrap(sBuffer);
        inBitmap.copyPixelsToBuffer(shortBuffer);
        // 交换红蓝通道
        for (int i = 0; i < sBuffer.length; ++i) {
        	int temp = sBuffer[i];
            // In RGB565, red uses bits 11-15 and blue bits 0-4; the shifts swap them and keep
            // green. Example: 0xF800 (red) becomes 0x001F.
            temp = (temp&0xf800)>>11|(temp&0x07e0)|(temp&0x001f)<<11;
            sBuffer[i] = (short) temp;
        }
        //--
        shortBuffer.rewind();
        // The buffer was rewound after copyPixelsToBuffer moved its position, so this copy starts
        // at pixel 0.
        inBitmap.copyPixelsFromBuffer(shortBuffer);
        ///////////////////////////////////////////////////////////////////////
        try {
        	// The file name is fixed, so each capture overwrites the previous one.
        	String fileName = Environment.getExternalStorageDirectory().getPath() + File.separator + "screenshot2.png";
        	File file = new File (fileName);
        	FileOutputStream out = new FileOutputStream(file);
        	inBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        	out.flush();
        	out.close();
        }catch (Exception e) {
            Log.e (LOG_TAG, "save bitmap:"+e.toString() );
        }
    }

    /**
     * Checks only READ_PHONE_STATE. If the user has refused it before, a dialog offers the app's
     * system settings page; otherwise the permission is requested with PERMISSION_REQUESTCODE.
     */
    private void permission(String PermissionString) {
        Log.e(LOG_TAG,"--------check permissions");
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest .permission.READ_PHONE_STATE)) {
                Log.e(LOG_TAG,"--------second permissions");
                new AlertDialog.Builder(this)
                        .setMessage("开启应用权限会获得更好的游戏体验")
                        .setPositiveButton("设置", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Do nothing
                            }
                        })
                        .create()
                        .show();
            } else {
                Log.e(LOG_TAG,"--------request permissions");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest .permission.READ_PHONE_STATE},
                        PERMISSION_REQUESTCODE);
            }
        } else {
            Log.e(LOG_TAG,"--------own permissions");
        }
    }

	/**
	 * INTERNET is a normal permission granted at install, so in practice only READ_PHONE_STATE can
	 * still be missing here.
	 */
	public void requestPermission(){
		String[] request = {"android.permission.INTERNET","android.permission.READ_PHONE_STATE"};
		requestItem(request);
	}

    /**
     * Collects the permissions that are not yet granted and requests them in one batch; if all are
     * held, nothing is requested.
     */
    private void requestItem(String[] per) {
        ArrayList<String> requestP = new ArrayList<String>();
        for (String item : per){
            int hasPermission = ActivityCompat.checkSelfPermission(getApplicationContext(),item);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                requestP.add(item);
            }
        }

        if(requestP.size() > 0) {
            ActivityCompat.requestPermissions(this,
                    requestP.toArray(new String[requestP.size()]),
                    PERMISSION_REQUESTCODE);
        }
    }

    /**
     * The results are not inspected; only the superclass handling runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Does the same flip and red-blue swap as screenCap, then shrinks the image to fit the capture
     * limits while keeping the aspect ratio. The buffer must hold at least w*h*4 bytes in native
     * order, or reading the ints fails.
     */
    private Bitmap screenBufferToBitmap(ByteBuffer buffer, int w, int h) {
        int bitmapBuffer[] = new int[w * h];
        buffer.asIntBuffer().get(bitmapBuffer);

        Bitmap inBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        // 负步长写入，实现上下翻转
        inBitmap.setPixels(bitmapBuffer, (h * w) - w, -w, 0, 0, w, h);

        //--
        short sBuffer[] = new short[w * h];
        ShortBuffer shortBuffer = ShortBuffer.wrap(sBuffer);
        inBitmap.copyPixelsToBuffer(shortBuffer);
        // 交换红蓝通道
        for (int i = 0; i < sBuffer.length; ++i) {
            int temp = sBuffer[i];
            // Same RGB565 red-blue swap as in screenCap, for the same byte-order reason.
            temp = (temp & 0xf800) >> 11 | (temp & 0x07e0) | (temp & 0x001f) << 11;
            sBuffer[i] = (short) temp;
        }
        //--
        shortBuffer.rewind();
        inBitmap.copyPixelsFromBuffer(shortBuffer);
        ///
        float scale = calculateScaleSize(w, h);
        Bitmap outBitmap = null;
        // A scale of 1 means the image already fits, and the original is returned. Example:
        // 2400x1080 gives ratios 2.5 and 1.875, so scale is 2.5 and the output is 960x432.
        if(scale > 1){
            int w2 = (int)(w / scale);
            int h2 = (int)(h / scale);
            outBitmap = Bitmap.createScaledBitmap(inBitmap, w2, h2, true);
        }else{
            outBitmap = inBitmap;
        }

        return outBitmap;
    }

    /**
     * Returns the larger of the width and height ratios once either side is over its limit, else
     * 1, so images are only ever shrunk. Example: 1920x1080 gives max(2.0, 1.875) = 2.0.
     */
    private float calculateScaleSize(int bmpWidth, int bmpHeight){
        float scale = 1;
        if(bmpWidth > CAPUTURE_LIMIT_W || bmpHeight > CAPUTURE_LIMIT_H){
            float scaleX = bmpWidth / CAPUTURE_LIMIT_W;
            float scaleY = bmpHeight / CAPUTURE_LIMIT_H;
            scale = scaleX > scaleY ? scaleX : scaleY;
        }
        return scale;
    }

    /**
     * Returns false, so initSDK always installs setScreenCapturer.
     */
    private boolean isHuaWei(){
        return false;
    }

    /**
     * Alternative capturer: on the GL thread it takes raw pixels from
     * SDKHelper.getCaputureScreenBuffer instead of glReadPixels, and a null buffer gives a null
     * image.
     */
    private void setScreenCapturerHuaWei(){
        YSDKApi.setScreenCapturer(new IScreenImageCapturer() {

            @Override
            public Bitmap caputureImage() {
                FutureTask<Bitmap> bitmapTask = new FutureTask<Bitmap>(new Callable<Bitmap>() {

                    @Override
                    public Bitmap call() throws Exception {
                        Cocos2dxGLSurfaceView myGLSurfaceView = Cocos2dxGLSurfaceView.getInstance();
                        int screenWidth = myGLSurfaceView.getWidth();
                        int screenHeight = myGLSurfaceView.getHeight();
                        ByteBuffer buffer = null;
                        byte[] cb = SDKHelper.getCaputureScreenBuffer(screenWidth, screenHeight);
                        if(cb == null){
                            return null;
                        }else{
                            buffer = ByteBuffer.wrap(cb);
                            buffer.order(ByteOrder.nativeOrder());
                            return screenBufferToBitmap(buffer, screenWidth, screenHeight);
                        }
                    }

                });
                // The task runs on the GL thread while get() blocks the caller until it finishes;
                // interruption or an exception inside the task makes the capture return null. The
                // caller must not itself be on the GL thread, because get would then wait on a
                // task queued behind it.
                runOnGLThread(bitmapTask);
                try {
                    return bitmapTask.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                return null;
            }

        });
    }

    /**
     * Capturer that YSDK calls for a screenshot; the pixels are read inside a task on the GL
     * thread because GL calls need that thread's context.
     */
    private void setScreenCapturer(){
        YSDKApi.setScreenCapturer(new IScreenImageCapturer() {

            @Override
            public Bitmap caputureImage() {
                FutureTask<Bitmap> bitmapTask = new FutureTask<Bitmap>(new Callable<Bitmap>() {

                    @Override
                    public Bitmap call() throws Exception {
                        Cocos2dxGLSurfaceView myGLSurfaceView = Cocos2dxGLSurfaceView.getInstance();
                        int screenWidth = myGLSurfaceView.getWidth();
                        int screenHeight = myGLSurfaceView.getHeight();

                        // Four bytes per RGBA pixel; glReadPixels fills this direct buffer in
                        // place.
                        ByteBuffer buffer = ByteBuffer.allocateDirect(screenWidth * screenHeight * 4);
                        buffer.order(ByteOrder.nativeOrder());
                        GLES20.glReadPixels(0, 0, screenWidth, screenHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);

                        return screenBufferToBitmap(buffer, screenWidth, screenHeight);
                    }

                });
                // Same hand-off as the other capturer: queue the task on the GL thread, then block
                // in get for the bitmap.
                runOnGLThread(bitmapTask);
                try {
                    return bitmapTask.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                return null;
            }

        });
    }

    /**
     * Keeps only the newest notice; a notice that getAddictInfo has not yet fetched is replaced.
     */
    public void recordInstruction(AntiAddictRet ret, String uin) {
        mAddictInfo = ret;
    }

    /**
     * Sends the stored notice to the game as JSON with title, content, url, modal and ruleFamily,
     * reports it to YSDK as carried out at the current time, and clears it so it goes out once.
     * With nothing stored, the game gets an empty string.
     */
    public void getAddictInfo() {
        if (mAddictInfo != null) {
            Map data = new HashMap();
            data.put("title", mAddictInfo.title);
            data.put("content", mAddictInfo.content);
            data.put("url", mAddictInfo.url);
            data.put("modal", mAddictInfo.modal);

            // Type 1 maps to xg_work_tip, type 2 to xg_work_noplay plus a YSDK logout, and any
            // other type to an empty ruleFamily.
            if(mAddictInfo.type == 1) {
                data.put("ruleFamily", "xg_work_tip");
            }else if(mAddictInfo.type == 2) {
                data.put("ruleFamily", "xg_work_noplay");
                YSDKApi.logout();
            }else{
                data.put("ruleFamily", "");
            }

            SDKHelper.onAddictInfo(new JSONObject(data).toString());
			YSDKApi.reportAntiAddictExecute(mAddictInfo,System.currentTimeMillis());
            mAddictInfo = null;
        }else {
            SDKHelper.onAddictInfo("");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // DhWebViewManager gets the key first; if it consumes it, the activity's default key
        // handling is skipped.
        if(DhWebViewManager.getInstance().onKeyDown(this, keyCode, event))
            return true;
        return super.onKeyDown(keyCode, event);
    }
}
