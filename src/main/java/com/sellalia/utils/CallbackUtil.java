/*
 * Runs the given callback immediately on the calling thread; a null callback throws
 * NullPointerException.
 */
package com.sellalia.utils;

/**
 * 回调处理
 *
 */
public class CallbackUtil {

    public interface Callback {
        public void run();
    }

    public static void execute(Callback callback){
        callback.run();
    }
}
