// Stand-in for Tencent YSDK's anti-addiction instruction (com.tencent.ysdk): YSDK is not rebuilt here.
package com.tencent.ysdk.module.antiaddiction.model;

public class AntiAddictRet {
    public int ret;
    public int type;
    public String title;
    public String content;
    public String url;
    public int modal;
}
