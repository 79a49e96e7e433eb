/*
 * Searches products by a keyword of at least two characters and shows the results page by page in
 * a grid inside a pull-to-refresh scroll view. The search button copies the typed text into
 * keyword and resets paging. initData then posts keyword and last_pid to the product search
 * endpoint. A last_pid of 0 asks for the first page: it shows the progress dialog, and the reply
 * replaces pList, while a footer pull sends the pid of the last shown product so the reply is
 * appended. isLoading and isMore are shared by the refresh listener and the request callbacks;
 * they stop a footer pull from starting a second load or asking past an empty page.
 */
package com.mc.mmbaihuo.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.adapter.ProductAdapter;
import com.mc.mmbaihuo.domain.Product;
import com.mc.mmbaihuo.http.AbstractHttpRequestCallBack;
import com.mc.mmbaihuo.http.HttpRequest;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.ExpandGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * @category 搜索
 * <br/>
 * 1.当没有keyword数据时，搜索按钮不显示，改成显示取消按钮<br/>
 * 2.有keyword时，点击搜索按钮进行查询
 */
public class SearchActivity extends BaseActivity {

    /**上下文对象*/
    Context mContext;

    /**关闭窗口*/
    TextView btnCancel;

    /**开始搜索*/
    TextView btnSearch;

    /**搜索数据*/
    EditText etKeyword;

    /**
     * Holds the last text accepted by the search button, and pull-to-refresh reuses it, so editing
     * the box alone does not change what a refresh searches for; while it is still "" every pull
     * ends in the keyword_too_short toast.
     */
    String keyword="";
    /**可以进行拖动刷新*/
    PullToRefreshScrollView scrollWrap;

    /**产品展示视图*/
    ExpandGridView pGridView;
    /**产品适配器对象*/
    ProductAdapter pAdapter;
    /**产品对象集合*/
    List<Product> pList = new ArrayList<Product>();
    /**标计最后的一个对象id，用于加载函数*/
    int last_pid=0;
    /**判断是否可以继续加载*/
    boolean isMore=false;
    /**判断是否正在加载中*/
    boolean isLoading = false;
    /**提示框*/
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        initView();
    }

    private void initView() {
        mContext=this;
        scrollWrap = (PullToRefreshScrollView) findViewById(R.id.scroll_wrap);
        // BOTH turns on header and footer pulls, and the listener below tells them apart with
        // isShownHeader.
        scrollWrap.setMode(PullToRefreshBase.Mode.BOTH);
        scrollWrap.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // With the last shown product at pid 57, a footer pull requests last_pid=57 and
                // appends; a header pull always requests last_pid=0 and the reply replaces the
                // list.
                if (refreshView.isShownHeader()) {
                    last_pid = 0;
                    initData();
                } else if (isMore && !isLoading && !pList.isEmpty()) {
                    last_pid = pList.get(pList.size() - 1).getPid();
                    initData();
                } else {
                    // Ends the pull animation, which otherwise stays showing because no request
                    // will call onRefreshComplete.
                    scrollWrap.onRefreshComplete();
                    Utils.showToast(mContext, R.string.no_more);
                }
            }

        });

        btnCancel = (TextView) findViewById(R.id.btn_cancel);
        btnCancel.setOnTouchListener(Utils.TouchDark);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        etKeyword= (EditText) findViewById(R.id.et_keyword);
        etKeyword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // One rule for both buttons: with 2 or more characters only search is visible, and
                // with 0 or 1 only cancel, so a one-character keyword can only close the screen.
                int l = s.length();
                if(l>1){
                    btnSearch.setVisibility(View.VISIBLE);
                    btnCancel.setVisibility(View.GONE);
                }else{
                    btnCancel.setVisibility(View.VISIBLE);
                    btnSearch.setVisibility(View.GONE);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btnSearch= (TextView) findViewById(R.id.btn_search);
        btnSearch.setOnTouchListener(Utils.TouchDark);
        btnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the same two-character minimum as initData, and resetting last_pid to 0
                // makes the new keyword's first page replace the old results instead of being
                // appended.
                if(etKeyword.getText().toString().length()>1){
                    keyword=etKeyword.getText().toString();
                    last_pid=0;
                    isMore=false;
                    isLoading = false;
                    initData();
                }else{
                    Utils.showToast(mContext, R.string.keyword_too_short);
                }

            }
        });

        pGridView = (ExpandGridView) findViewById(R.id.p_gridview);
        pAdapter=new ProductAdapter(mContext, pList);
        pGridView.setAdapter(pAdapter);
        pGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent t = new Intent(mContext,ProductDetailActivity.class);
                // position indexes pList, the same list the adapter shows, so the tapped cell and
                // the pid sent match.
                t.putExtra("pid", pList.get(position).getPid());
                startActivity(t);
            }

        });

        // One dialog is reused: initData shows it only for first-page requests, and the callbacks
        // dismiss it only then.
        pd=new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
        pd.setMessage(getString(R.string.waiting));
    }


    private void initData(){
        // Catches a pull made before any search, when keyword is still empty; the refresh must
        // still be completed here.
        if(keyword.length()<2){
            Utils.showToast(mContext, R.string.keyword_too_short);
            scrollWrap.onRefreshComplete();
        }else{
            isLoading = true;
            // A first page also sets isMore, so paging is assumed possible until a reply arrives
            // with an empty list.
            if (last_pid == 0) {
                pd.show();
                isMore = true;
            }
            RequestParams params = new RequestParams();
            params.put("last_pid", String.valueOf(last_pid));
            params.put("keyword", keyword);

            HttpRequest.objActionNoPd(
                    mContext,
                    params,
                    "https://shop.example/index.php?r=product/search",
                    new AbstractHttpRequestCallBack<JSONObject>(
                            this.mContext) {

                        @Override
                        public void onSuccess(JSONObject obj) {
                            try {
                                int return_code = obj.getInt("return_code");
                                if (return_code == 1000) {
                                    List<Product> page = Utils
                                            .readJson2EntityList(obj.getString("list"),
                                                    new Product());

                                    // An empty page clears isMore, so later footer pulls go
                                    // straight to the no_more toast without a request.
                                    if (page.size() == 0) {
                                        isMore = false;
                                        Utils.showToast(mContext,
                                                R.string.no_more);
                                    }
                                    isLoading = false;
                                    // last_pid still holds the value that was sent, so 0 marks
                                    // this reply as the first page: it replaces the old results
                                    // and closes the dialog.
                                    if (last_pid == 0) {
                                        pList.clear();
                                        pd.dismiss();
                                    }
                                    pList.addAll(page);
                                    pAdapter.notifyDataSetChanged();
                                    scrollWrap.onRefreshComplete();
                                } else {
                                    Utils.showToast(mContext, obj.getString("return_info"));
                                    // Any return_code other than 1000 shows the server's
                                    // return_info and then reuses onFailure, which resets
                                    // isLoading and stops the refresh.
                                    onFailure(null);
                                }
                            } catch (Exception e) {
                                Utils.showToast(mContext, R.string.connect_error);
                                onFailure(null);
                            }
                        }

                        @Override
                        public void onFailure(String error) {

                            // The dialog was only shown for a first-page request, so only that
                            // case dismisses it.
                            if (last_pid == 0) {
                                pd.dismiss();
                                scrollWrap.onRefreshComplete();
                            }
                            isLoading = false;
                            scrollWrap.onRefreshComplete();
                        }
                    });
        }
    }
}
