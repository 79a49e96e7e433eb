// Stand-in for the push service SDK (not rebuilt): a text (pass-through) message; only a parameter type for the app.
package com.tencent.android.tpush;

public class XGPushTextMessage {
}
