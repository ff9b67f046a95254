// Stand-in for the Cocos engine's jsb.bridge (com.cocos.lib.JsbBridge). callByScript is the
// engine's entry for a message the script sends; what native code sends back with sendToScript
// goes to the script's listener, which the runner or a test sets.
package com.cocos.lib;

public class JsbBridge {
    public interface ICallback {
        void onScript(String arg0, String arg1);
    }

    private static ICallback sCallback;
    private static ICallback sScriptListener;

    public static void setCallback(ICallback callback) {
        sCallback = callback;
    }

    public static void setScriptListener(ICallback listener) {
        sScriptListener = listener;
    }

    public static void callByScript(String key, String value) {
        if (sCallback != null) {
            sCallback.onScript(key, value);
        }
    }

    public static void sendToScript(String key, String value) {
        if (sScriptListener != null) {
            sScriptListener.onScript(key, value);
        }
    }
}
