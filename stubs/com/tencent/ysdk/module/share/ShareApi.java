// Stand-in for Tencent YSDK's share service (com.tencent.ysdk): the service is not rebuilt; it keeps
// the callback it is given.
package com.tencent.ysdk.module.share;

public class ShareApi {
    private static final ShareApi instance = new ShareApi();
    public ShareCallBack callBack;

    public static ShareApi getInstance() {
        return instance;
    }

    public void regShareCallBack(ShareCallBack callBack) {
        this.callBack = callBack;
    }
}
