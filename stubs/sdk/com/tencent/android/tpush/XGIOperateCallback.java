// Stand-in for the push service SDK (not rebuilt): the callback of an operation such as
// registering the device for pushes.
package com.tencent.android.tpush;

public interface XGIOperateCallback {

	void onSuccess(Object data, int flag);

	void onFail(Object data, int errCode, String msg);
}
