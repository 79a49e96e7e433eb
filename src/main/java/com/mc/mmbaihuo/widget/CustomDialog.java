/*
 * Builds three dialogs with the CustomDialog style: a photo source chooser, an enrollment-year and
 * education picker, and a bottom sheet for picking product attributes and quantity. Each static
 * factory inflates its layout, wires click handlers that hand the choice to a callback and then
 * dismiss the dialog, and sizes the window from Utils.SCREENWIDTH. The factories return the dialog
 * without showing it, so the caller must call show. The year picker keeps its picks in static
 * fields that are reset on each creation, so two of those dialogs open at once would share them.
 */
package com.mc.mmbaihuo.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.mc.mmbaihuo.MHApplication;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.adapter.AttrAdapter;
import com.mc.mmbaihuo.domain.Product;
import com.mc.mmbaihuo.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 自定义对话框 需要使用自定义的对话框样式
 */
public class CustomDialog extends Dialog {
	/**
	 * Set only by the one-argument constructor; the themed constructor, which every factory here
	 * uses, leaves it null.
	 */
	Context dContext;

	public CustomDialog(Context context) {
		super(context);
		dContext = context;
	}

	public CustomDialog(Context context, int theme) {
		super(context, theme);

	}

	/**
	 * 自定义对话框 需要使用自定义的对话框样式
	 */
	public static CustomDialog createPhotoDialog(Context mContext,
			final DialogListener photoDialogListener) {
		final CustomDialog dialog = new CustomDialog(mContext,
				R.style.CustomDialog);

		View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_avatar, null);
		dialog.setContentView(view);
		TextView btnCamera = (TextView) view.findViewById(R.id.btn_camera);
		TextView btnFile = (TextView) view.findViewById(R.id.btn_file);

		btnCamera.setOnTouchListener(Utils.TouchDark);
		btnFile.setOnTouchListener(Utils.TouchDark);

		View.OnClickListener cameraListener = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The callback gets the plain string "camera" or "file" and decides what to do
				// with it.
				photoDialogListener.onSelect("camera");
				dialog.dismiss();
			}
		};
		View.OnClickListener fileListener = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				photoDialogListener.onSelect("file");
				dialog.dismiss();
			}
		};

		btnCamera.setOnClickListener(cameraListener);
		btnFile.setOnClickListener(fileListener);
		Window dialogWindow = dialog.getWindow();
		dialogWindow.getAttributes().gravity = Gravity.CENTER;
		// Width is screen width minus dialog_margin on both sides, e.g. a 1080 px screen with a 40
		// px margin gives 1000 px.
		dialogWindow.getAttributes().width = (int) (Utils.SCREENWIDTH - 2 * mContext.getResources().getDimension(R.dimen.dialog_margin));
		return dialog;
	}
	
	/**
	 * 入学年份和学历
	 */
	public static int ruxue_year = 0;
	/**
	 * Both fields are static and shared by every year dialog; 0 means nothing picked yet, which
	 * the OK button checks.
	 */
	public static int xueli = 0;
	@SuppressLint("NewApi")
	public static Dialog createRuxueSelectDialog(final Context mContext, int now_year,final DialogListener listener) {

		final CustomDialog dialog = new CustomDialog(mContext,
				R.style.CustomDialog);

		View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_ruxue, null);
		dialog.setContentView(view);
		
		// Index 0 is a prompt label, and indices 1 to 6 show now_year down to now_year - 5, so
		// index 3 shows now_year - 2.
		final String[] ruxues = new String[]{"入学年份", 
				 String.valueOf(now_year), 
				 String.valueOf(now_year - 1),
				 String.valueOf(now_year - 2),
				 String.valueOf(now_year - 3),
				 String.valueOf(now_year - 4),
				 String.valueOf(now_year - 5)
				};
		
		NumberPicker ruxuepicker = (NumberPicker) view.findViewById(R.id.ruxue_picker);
		// Reset here so picks made in an earlier dialog do not count as already made in this one.
		ruxue_year = 0;
		xueli = 0;
		ruxuepicker.setDisplayedValues(ruxues);
		ruxuepicker.setMinValue(0);
		ruxuepicker.setValue(0);
		ruxuepicker.setMaxValue(ruxues.length - 1);
		ruxuepicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {  
            @Override  
            public void onValueChange(NumberPicker pic, int oldVal, int newVal) { 
            	// Index 0 is the prompt and is skipped, so scrolling back to it keeps the last
            	// real year instead of clearing it.
            	if(newVal > 0){
            		// The year is parsed back from the shown text, so ruxue_year holds the year
            		// itself, not the picker index.
            		ruxue_year = Integer.valueOf(ruxues[newVal]);
            	}
            }  
        });
		
		final String[] xuelis=mContext.getResources().getStringArray(R.array.array_xueli);
		NumberPicker xuelipicker=(NumberPicker) view.findViewById(R.id.xueli_picker);
		xuelipicker.setDisplayedValues(xuelis);
		xuelipicker.setMinValue(0);
		ruxuepicker.setValue(0);
		xuelipicker.setMaxValue(xuelis.length-1);
		xuelipicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {  
            @Override  
            public void onValueChange(NumberPicker pic, int oldVal, int newVal) { 
            	// Education is kept as the picker index, not its text, and index 0 is skipped for
            	// the same reason as the year.
            	if(newVal > 0){
            		xueli = newVal;
            	}
            }  
        });
		
		TextView btnOk = (TextView) view.findViewById(R.id.btn_ok);
		btnOk.setOnTouchListener(Utils.TouchDark);
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Both picks are needed; with now_year - 1 (index 2) and education index 3 the
				// callback gets "now_year - 1;3" as text such as the year then ";3".
				if (ruxue_year != 0 && xueli != 0) {
					listener.onSelect(ruxue_year + ";" + xueli);
					dialog.dismiss();
				} else {
					Utils.showToast(mContext, R.string.no_select);
				}
			}
		});
		
		Window dialogWindow = dialog.getWindow();
		dialogWindow.getAttributes().gravity = Gravity.CENTER;
		// Only one margin is subtracted here, so this dialog is wider than the photo dialog.
		dialogWindow.getAttributes().width = (int) (Utils.SCREENWIDTH - mContext.getResources().getDimension(R.dimen.dialog_margin));
		return dialog;
	}
	
	public static CustomDialog createCartDialog(final Context mContext, 
			final CartSelectListener listener, final Product product) {
		final CustomDialog dialog = new CustomDialog(mContext,
				R.style.CustomDialog);

		View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_cart, null);
		dialog.setContentView(view);
		
		TextView tvName = (TextView) view.findViewById(R.id.tv_name);
		TextView tvPrice = (TextView) view.findViewById(R.id.tv_price);
		TextView tvAttrDes = (TextView) view.findViewById(R.id.tv_attr_des);
		ImageView ivBanner = (ImageView) view.findViewById(R.id.iv_banner);
		
		ImageLoader imageLoader = ImageLoader.getInstance();
		// The banner URL is built from the product id and banner image name and loaded with the
		// app-wide display options.
		imageLoader.displayImage(Utils.getProductUrl(product.getPid(),product.getBanner_img()), ivBanner, MHApplication.options);
		
		tvName.setText(product.getTitle());
		tvPrice.setText("￥" + product.getPrice());
		// Both attribute names are joined into one prompt; an empty name simply adds nothing.
		tvAttrDes.setText("请选择" + product.getAttr1() + product.getAttr2());
		
		ExpandGridView gdAttr1 = (ExpandGridView) view.findViewById(R.id.gd_attr1);
		ExpandGridView gdAttr2 = (ExpandGridView) view.findViewById(R.id.gd_attr2);
		final TextView hValue1 = (TextView) view.findViewById(R.id.holder_value1);
		final TextView hValue2 = (TextView) view.findViewById(R.id.holder_value2);
		TextView tvAttr1 = (TextView) view.findViewById(R.id.tv_attr1);
		TextView tvAttr2 = (TextView) view.findViewById(R.id.tv_attr2);
		
		//字段1
		if(!product.getAttr1().equals("")){
			tvAttr1.setVisibility(View.VISIBLE);
			tvAttr1.setText(product.getAttr1());
			gdAttr1.setVisibility(View.VISIBLE);
		}
		
		//字段2
		if(!product.getAttr2().equals("")){
			tvAttr2.setVisibility(View.VISIBLE);
			tvAttr2.setText(product.getAttr2());
			gdAttr2.setVisibility(View.VISIBLE);
		}
		
		//字段1数据
		if(!product.getAttr1_value().equals("")){
			// Values are comma-separated, and the first value's length sets the column count: over
			// 14 chars gives 1, 8 to 14 gives 2, 5 to 7 gives 3, 3 to 4 gives 4, else 5; e.g. "XL"
			// gives 5 columns and "Large" gives 3.
			final String[] value1 = product.getAttr1_value().split(",");
			if(value1[0].length() > 14){
				gdAttr1.setNumColumns(1);
			}else if(value1[0].length() > 7){
				gdAttr1.setNumColumns(2);
			} else if(value1[0].length() > 4){
				gdAttr1.setNumColumns(3);
			} else if(value1[0].length() > 2){
				gdAttr1.setNumColumns(4);
			} else {
				gdAttr1.setNumColumns(5);
			}
			final AttrAdapter adapter1 = new AttrAdapter(mContext, value1);
			gdAttr1.setAdapter(adapter1);
			gdAttr1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// The hidden holder TextView keeps the pick for the buy button to read, while
					// the adapter is told the name so it can mark the chosen cell.
					hValue1.setText(value1[position]);
					adapter1.setSelected_name(value1[position]);
					adapter1.notifyDataSetChanged();
				}
			});
		}
		
		//字段2数据
		if(!product.getAttr2_value().equals("")){
			// Same column rule as the first attribute, judged by the first value of this list.
			final String[] value2 = product.getAttr2_value().split(",");
			if(value2[0].length() > 14){
				gdAttr2.setNumColumns(1);
			}else if(value2[0].length() > 7){
				gdAttr2.setNumColumns(2);
			} else if(value2[0].length() > 4){
				gdAttr2.setNumColumns(3);
			} else if(value2[0].length() > 2){
				gdAttr2.setNumColumns(4);
			} else {
				gdAttr2.setNumColumns(5);
			}
			final AttrAdapter adapter2 = new AttrAdapter(mContext, value2);
			gdAttr2.setAdapter(adapter2);
			gdAttr2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					hValue2.setText(value2[position]);
					adapter2.setSelected_name(value2[position]);
					adapter2.notifyDataSetChanged();
				}
			});
		}
		
		//数量
		ImageView btnCut = (ImageView) view.findViewById(R.id.btn_cut);
		ImageView btnAdd = (ImageView) view.findViewById(R.id.btn_add);
		final TextView tvNumber = (TextView) view.findViewById(R.id.tv_number);
		btnCut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The count is read back from the label text; at 1 it stays 1, so the count never
				// drops below 1.
				int count = Integer.valueOf(tvNumber.getText().toString());
				if(count > 1){
					count = count - 1;
				}
				tvNumber.setText(count + "");
			}
		});
		
		btnAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				int count = Integer.valueOf(tvNumber.getText().toString());
				// There is no upper limit on the count.
				count = count + 1;
				tvNumber.setText(count + "");
			}
		});
		
		Button btnBuy = (Button) view.findViewById(R.id.btn_buy);
		btnBuy.setOnTouchListener(Utils.TouchDark);
		btnBuy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				String value1 = hValue1.getText().toString();
				String value2 = hValue2.getText().toString();
				int count = Integer.valueOf(tvNumber.getText().toString());
				
				// The first attribute is checked before the second, so only the first missing
				// choice is reported; an attribute with an empty name needs no choice.
				if(!product.getAttr1().equals("") && value1.equals("")){
					Utils.showToast(mContext, "请选择" + product.getAttr1());
				} else if(!product.getAttr2().equals("") && value2.equals("")){
					Utils.showToast(mContext, "请选择" + product.getAttr2());
				} else {
					// On success the listener gets both holder texts and the count, then the
					// dialog closes.
					listener.select(value1, value2, count);
					dialog.dismiss();
				}
			}
		});
		
		Window dialogWindow = dialog.getWindow();
		dialogWindow.getAttributes().gravity = Gravity.BOTTOM;
		// Multiplying the margin by 0 makes this bottom sheet span the full screen width.
		dialogWindow.getAttributes().width = (int) (Utils.SCREENWIDTH - 0 * mContext.getResources().getDimension(R.dimen.dialog_margin));
		return dialog;
	}
}
