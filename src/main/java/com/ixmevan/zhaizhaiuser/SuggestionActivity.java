/*
 * Collects a feedback message and a contact phone, requires both to be non-empty after trimming,
 * and posts them with a fixed source tag to the message endpoint. The response arrives in
 * messageCallback, which closes the screen only when the body's Code is "200" and otherwise shows
 * the server's Message or a fallback toast.
 */
package com.ixmevan.zhaizhaiuser;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.all.MyLog;
import com.ixmevan.zhaizhaiuser.utils.HttpRequestUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionActivity extends Activity implements View.OnClickListener {
	
	private RelativeLayout rl_back;
	private TextView tv_title;
	private EditText et_suggestion_content,et_suggestion_phone;
	private Button btn_commit;
	private AQuery aq;
	private String url_suggestion = Const.HOST + "IBase/CommitMessage";
	private String message,phone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggestion);
		aq = new AQuery(this);
		initView();
	}
	
	private void initView(){
		rl_back = (RelativeLayout)findViewById(R.id.rl_back);
		tv_title = (TextView)findViewById(R.id.tv_title);
		et_suggestion_content = (EditText)findViewById(R.id.et_suggestion_content);
		et_suggestion_phone = (EditText)findViewById(R.id.et_suggestion_phone);
		btn_commit = (Button)findViewById(R.id.btn_commit);
		
		rl_back.setVisibility(View.VISIBLE);
		tv_title.setText(R.string.suggestion_title);
		
		rl_back.setOnClickListener(this);
		btn_commit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.rl_back:
			finish();
			break;
		case R.id.btn_commit:
			// Trimming makes whitespace-only input count as empty.
			message = et_suggestion_content.getText().toString().trim();
			phone = et_suggestion_phone.getText().toString().trim();
			if(TextUtils.isEmpty(message)||TextUtils.isEmpty(phone)){
				Toast.makeText(this, "请将信息填写完整！", Toast.LENGTH_SHORT).show();
			}else{
				commitSuggestion();
			}
			break;
		default:
			break;
		}
	}
	
	private void commitSuggestion(){
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("token", "YOUR_API_TOKEN");
		param.put("message", message);
		param.put("phone", phone);
		param.put("from", "用户端");
		// The callback is named by string with this as its target, so messageCallback's name and
		// public signature must match this argument.
		HttpRequestUtil.sendRequestWithDialog(aq, url_suggestion, param, JSONObject.class, this, "messageCallback", true);
	}
	
	public void messageCallback(String url,JSONObject json,AjaxStatus status){
		// This checks the HTTP status; the body carries its own Code, checked below. A null body
		// with status 200 shows no toast and keeps the screen open.
		if(status.getCode()==200){
			if(json!=null)
			{
				MyLog.i("goodman", json.toString());
				try {
					// getString converts a numeric Code to text, so both 200 and "200" count as
					// success.
					if(json.getString("Code").equals("200")){
						Toast.makeText(this, "提交成功！", Toast.LENGTH_SHORT).show();
						finish();
					}else{
						// Shows the server's Message when present and otherwise the generic
						// failure text.
						Toast.makeText(this, json.optString("Message", "提交失败，请稍候重试！"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// A body without Code ends here, with the same generic failure toast.
					e.printStackTrace();
					Toast.makeText(this, "提交失败，请稍候重试！", Toast.LENGTH_SHORT).show();
				}
			}
		}else{
			Toast.makeText(this, "提交失败，请稍候重试！", Toast.LENGTH_SHORT).show();
		}
	}
}
