// Stand-in for the push service SDK (not rebuilt): a shown notification; only a parameter type for the app.
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
