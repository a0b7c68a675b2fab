// Stand-in for Tencent YSDK's sign-in listener (com.tencent.ysdk): YSDK is not rebuilt here.
package com.tencent.ysdk.module.user;

public interface UserListener {
    void OnLoginNotify(UserLoginRet ret);

    void OnWakeupNotify(WakeupRet ret);

    void OnRelationNotify(UserRelationRet ret);
}
