package com.lorsavio.html.sonic;

import android.app.Application;

import com.tencent.sonic.sdk.c_2;
import com.tencent.sonic.sdk.g;

public enum SonicMgr {

    INSTANCE;
    public void init(Application application){
        if(!g.i()){
            g.b(new SonicRuntimeImpl(application),
                    new c_2.b_2().a());
        }
    }
    public boolean isInited(){
        return g.i();
    }
}
