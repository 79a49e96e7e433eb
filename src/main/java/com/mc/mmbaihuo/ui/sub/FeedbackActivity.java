/*
 * Collects free-text feedback and posts it as fb_content through HttpRequest.simpleAction when the
 * send control is tapped, refusing empty input with a toast. A reply code of 1000 shows a success
 * toast and closes the screen; any other code shows the server's return_info.
 */
package com.mc.mmbaihuo.ui.sub;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.SimpleReturn;
import com.mc.mmbaihuo.http.AbstractHttpRequestCallBack;
import com.mc.mmbaihuo.http.HttpRequest;
import com.mc.mmbaihuo.ui.BaseActivity;
import com.mc.mmbaihuo.utils.Utils;

public class FeedbackActivity extends BaseActivity {

	// 界面控件声明
	Button btnBack;
	TextView btnSend;
	EditText etFeedback;
	Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		initView();
	}

	private void initView() {
		mContext = this;
		btnSend = (TextView) findViewById(R.id.btn_send);
		btnSend.setOnTouchListener(Utils.TouchDark);
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendFeedback();
			}
		});
		etFeedback = (EditText) findViewById(R.id.et_feedback);
	}

	//提交反馈请求
	private void sendFeedback() {
		// Only an exactly empty string is refused; text made only of spaces counts as content and
		// is sent.
		String txFeedback = etFeedback.getText().toString();
		if (txFeedback.equals("")) {
			Utils.showToast(mContext, R.string.feedback_not_empty);
		} else {
			RequestParams params = new RequestParams();
			params.put("fb_content", txFeedback);
			HttpRequest.simpleAction(mContext, params,
					"https://shop.example/index.php?r=setting/feedback",
					new AbstractHttpRequestCallBack<SimpleReturn>(mContext) {

						@Override
						public void onSuccess(SimpleReturn obj) {
							// Any code other than 1000 leaves the screen open with the typed text
							// still in place.
							if (obj.getReturn_code() == 1000) {
								Utils.showToast(mContext,
										R.string.feedback_success);
								finish();
							} else {
								Utils.showToast(mContext, obj.getReturn_info());
							}
						}

					});
		}

	}

}
