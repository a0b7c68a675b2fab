// Stand-in for Tencent YSDK's wakeup result (com.tencent.ysdk): YSDK is not rebuilt here.
package com.tencent.ysdk.module.user;

public class WakeupRet {
    public int flag;
    public int platform;
}
