// Stand-in for Tencent YSDK's crash-report listener (com.tencent.ysdk): YSDK is not rebuilt here.
package com.tencent.ysdk.module.bugly;

public interface BuglyListener {
    String OnCrashExtMessageNotify();

    byte[] OnCrashExtDataNotify();
}
