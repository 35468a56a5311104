/*
 * Loads the native library mxisdkcore when the class is first initialised and keeps one
 * process-wide MxBinderSdk in a static field. createBinderSdk builds a new instance, initialises
 * it with the given config and stores it, replacing any earlier one. getBinderSdk builds an
 * instance without calling init only when none exists yet. Both lock on MxBinderSdk.class and
 * attach a logger that forwards d, w and e to MxLogger.
 */
package com.belrazo.binder.model;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.impl.MxBinderSdkImpl;
import com.belrazo.isdk.util.ILogger;
import com.belrazo.meetsdk.internal.MxLogger;

public class SdkFactory {
    private static MxBinderSdk binderSdk;

    static {
        // This runs before any method of the class. If the library cannot be loaded, an
        // UnsatisfiedLinkError aborts class initialisation.
        System.loadLibrary("mxisdkcore");
    }

    /**
     * The private constructor means only the static methods are used.
     */
    private SdkFactory() {

    }

    public static MxBinderSdk createBinderSdk(BinderSdkConfig sdkConfig) {
        MxBinderSdk result;
        synchronized (MxBinderSdk.class) {
            MxBinderSdk sdk = new MxBinderSdkImpl();
            sdk.setLogger(new ILogger() {

                @Override
                public void d(String TAG, String string) {
                    MxLogger.d(TAG, string);
                }

                @Override
                public void w(String TAG, String string) {
                    MxLogger.w(TAG, string);
                }

                @Override
                public void e(String TAG, String string) {
                    MxLogger.e(TAG, string);
                }
            });
            sdk.init(sdkConfig);
            // The instance is published only after init returns, and reading it into result inside
            // the lock returns the instance built by this call.
            binderSdk = sdk;
            result = binderSdk;
        }
        return result;
    }

    public static MxBinderSdk getBinderSdk() {
        if (binderSdk == null) {
            synchronized (MxBinderSdk.class) {
                // Checked again under the lock so that two threads passing the first check
                // together build only one instance.
                if (binderSdk == null) {
                    binderSdk = new MxBinderSdkImpl();
                    binderSdk.setLogger(new ILogger() {
                        @Override
                        public void d(String TAG, String string) {
                            MxLogger.d(TAG, string);
                        }

                        public void w(String TAG, String string) {
                            MxLogger.w(TAG, string);
                        }

                        public void e(String TAG, String string) {
                            MxLogger.e(TAG, string);
                        }
                    });
                }
            }
        }
        return binderSdk;
    }
}
