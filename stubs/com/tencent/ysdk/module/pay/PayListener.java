// Stand-in for Tencent YSDK's billing listener (com.tencent.ysdk): the billing service is not rebuilt.
package com.tencent.ysdk.module.pay;

public interface PayListener {
    void OnPayNotify(PayRet ret);
}
