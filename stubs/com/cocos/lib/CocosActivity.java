// Stand-in for the Cocos engine's activity (com.cocos.lib.CocosActivity). The engine, its
// renderer and its script runtime are not rebuilt; this only hands the activity to CocosHelper.
package com.cocos.lib;

import android.app.Activity;
import android.os.Bundle;

public class CocosActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CocosHelper.init(this);
    }
}
