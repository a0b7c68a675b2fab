// Stand-in for Tencent YSDK's screen capturer hook (com.tencent.ysdk): the share service is not
// rebuilt; the game supplies the image its share would use.
package com.tencent.ysdk.module.share.impl;

import android.graphics.Bitmap;

public interface IScreenImageCapturer {
    Bitmap caputureImage();
}
