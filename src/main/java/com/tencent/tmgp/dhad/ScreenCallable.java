/*
 * Captures the visible GL surface as a Bitmap. call() posts a capture task to the activity's GL
 * thread, waits for it, and returns the bitmap field that the task filled. The task reads RGBA
 * pixels, flips the rows into an RGB_565 bitmap, and then swaps the red and blue fields of every
 * pixel.
 */
package com.tencent.tmgp.dhad;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class ScreenCallable implements Callable {
    private HookHeroes2 mActivity;
    private Cocos2dxGLSurfaceView mGLView;
    /**
     * Written on the GL thread and read by call() only after capture.get() returns, which makes
     * the write visible to the calling thread.
     */
    private Bitmap bitmap;
    private String LOG_TAG = "ScreenCallable";

    public ScreenCallable(Activity act,Cocos2dxGLSurfaceView view){
        mActivity = (HookHeroes2) act;
        mGLView = view;
    }

    @Override
    public Bitmap call() throws Exception {
        FutureTask<Void> capture = new FutureTask<Void>(new Runnable(){
            @Override
            public void run() {
                Cocos2dxGLSurfaceView view = Cocos2dxGLSurfaceView.getInstance();
                int width = view.getWidth();
                int height = view.getHeight();
                int size = width * height;
                // Four bytes per pixel for GL_RGBA with unsigned bytes, so a 720x1280 view needs
                // 3,686,400 bytes.
                ByteBuffer buf = ByteBuffer.allocateDirect(size * 4);
                buf.order(ByteOrder.nativeOrder());
                //读取当前Activity绑定到目标GLView部分的屏幕像素信息（读取到这个像素数组中）
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
                int intBuf[] = new int[size];
                buf.asIntBuffer().get(intBuf);
                //将读取到的int[]数组转为bitmap（行序上下翻转）
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                // A start offset on the last row and a negative stride flip the image. With width
                // 4 and height 3, bitmap row 0 takes ints 8-11, row 1 takes ints 4-7 and row 2
                // takes ints 0-3.
                bitmap.setPixels(intBuf, size - width, -width, 0, 0, width, height);
                short sBuffer[] = new short[size];
                ShortBuffer sb = ShortBuffer.wrap(sBuffer);
                bitmap.copyPixelsToBuffer(sb);
                // 相关像素数据处理
                for (int i = 0; i < size; ++i) {
                    //BGR-to-RGB
                    short v = sBuffer[i];
                    // Swaps the top and bottom 5-bit fields of the 565 value and keeps the 6-bit
                    // middle, so 0x001F becomes 0xF800.
                    sBuffer[i] = (short) (((v & 0x1f) <<11) | (v&0x7e0) | ((v&0xf800)>>11));
                }
                // copyPixelsToBuffer left the position at the end, so without a rewind
                // copyPixelsFromBuffer would find no remaining pixels to read.
                sb.rewind();
                bitmap.copyPixelsFromBuffer(sb);
            }
        }, null);
        mActivity.runOnGLThread(capture);
        // Waits for the GL thread to capture the screen; its failure or an interrupt is thrown.
        capture.get();

        return bitmap;
    }
}
