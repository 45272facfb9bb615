// Stand-in for Google Play services' push receiver (com.google.android.gms.gcm.GcmReceiver). The
// push service is a host the machine lacks: a push that it delivers as a
// com.google.android.c2dm.intent.RECEIVE broadcast goes on, with its extras, to the app's service
// that takes that action.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent push = new Intent(intent.getAction()).setPackage(context.getPackageName()).putExtras(intent);
        push.setClassName(context, context.getPackageManager().resolveService(push, 0).serviceInfo.name);
        context.startService(push);
    }
}
