/*
 * Process-wide holder for the Sonic engine: init creates it with this app's runtime and a default
 * config only when no instance exists yet, so repeated calls do nothing, and isInited reports
 * whether it exists.
 */
package com.lorsavio.html.sonic;

import android.app.Application;

import com.tencent.sonic.sdk.SonicConfig;
import com.tencent.sonic.sdk.SonicEngine;

public enum SonicMgr {

    INSTANCE;
    public void init(Application application){
        if(!SonicEngine.isGetInstanceAllowed()){
            SonicEngine.createInstance(new SonicRuntimeImpl(application),
                    new SonicConfig.Builder().build());
        }
    }
    public boolean isInited(){
        return SonicEngine.isGetInstanceAllowed();
    }
}
