// Stand-in for Tencent YSDK's share result (com.tencent.ysdk): the share service is not rebuilt.
package com.tencent.ysdk.module.share.impl;

public class ShareRet {
    public enum ShareType { QQ, WX }

    public ShareType shareType;
    public int retCode;
    public String retMsg;
    public String extInfo;
}
