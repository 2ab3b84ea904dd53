/*
 * Passes the given Context straight to calls on the shanyan_sdk classes p and v and returns their
 * results unchanged; the class keeps no state.
 */
package com.zalvetia.sdk.tool;

import android.content.Context;

import com.chuanglan.shanyan_sdk.p;
import com.chuanglan.shanyan_sdk.v;

public class CheckAuthTool {



    public boolean checkAuthEnable(Context context) {

        return p.a(context);
    }

    public int currentSimCounts(Context context) {

        return v.g().e(context);
    }

}
