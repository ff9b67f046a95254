/*
 * Launcher activity for a Cocos engine game. On creation it stores itself in a static field,
 * initialises the script bridge and then hands itself to each controller's Init. Afterwards it
 * forwards activity results, permission results and the resume, pause and destroy callbacks to the
 * controllers that use them. Activity results are routed by request code. The forwarded calls
 * reach the same ins() objects that onCreate initialised.
 */
package com.cocos.game;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.aldeza.ultrawinpoker.AdmobCtrl;
import com.aldeza.ultrawinpoker.AndroidBridge;
import com.aldeza.ultrawinpoker.BillingCtrl;
import com.aldeza.ultrawinpoker.FirebaseCtrl;
import com.aldeza.ultrawinpoker.HeadIconCtrl;
import com.aldeza.ultrawinpoker.ShareCtrl;
import com.aldeza.ultrawinpoker.ThirdLoginCtrl;
import com.cocos.lib.CocosActivity;

/**
 * The game's launcher activity. Sets up the script bridge and every controller, and hands
 * activity results, permission results and lifecycle calls on to them.
 */
public class AppActivity extends CocosActivity {
    private static AppActivity sInstance = null;

    /**
     * Null before the first onCreate. onDestroy does not reset it.
     */
    public static AppActivity ins() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the bridge and controllers are initialised, so any of them that call
        // AppActivity.ins() during Init get this activity rather than null.
        sInstance = this;

        AndroidBridge.Init();
        AdmobCtrl.ins().Init(this);
        BillingCtrl.ins().Init(this);
        FirebaseCtrl.ins().Init(this);
        ThirdLoginCtrl.ins().Init(this);
        ShareCtrl.ins().Init(this);
        HeadIconCtrl.ins().Init(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 10004 to 10006 all go to the head-icon controller; the tests use 10004 for the
        // gallery pick, 10005 for the capture and 10006 for the crop. Any code other than these
        // four goes to the login controller.
        switch (requestCode) {
            case 10003:
                ShareCtrl.ins().onActivityResult(requestCode, resultCode, data);
                break;
            case 10004:
            case 10005:
            case 10006:
                HeadIconCtrl.ins().onActivityResult(requestCode, resultCode, data);
                break;
            default:
                ThirdLoginCtrl.ins().onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result is forwarded regardless of request code, and the head-icon
        // controller decides what to do with it; the camera test uses 20001.
        HeadIconCtrl.ins().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ads are resumed and paused with the activity. AdmobTest expects loads and plays to be
        // refused between onPause and onResume.
        AdmobCtrl.ins().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdmobCtrl.ins().onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FirebaseCtrl.ins().onDestroy();
    }
}
