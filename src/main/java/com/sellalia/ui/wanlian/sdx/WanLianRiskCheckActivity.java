/*
 * Shows a questionnaire of single-choice questions from the intent extras as a list ending in a
 * submit row, with the back control hidden. Each choice is written into the shared RiskCheckData
 * objects. The submit row requires an answer for every question, encodes the answers as one string
 * and calls submitRiskLevel, which sends it through RequestBuilder.sendSdxUpdate on the connection
 * chosen by from_where. onMessage shows the reply text and closes the screen.
 */
package com.sellalia.ui.wanlian.sdx;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import trade.protocol.RecordSet;
import trade.protocol.RequestBuilder;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.login.RiskCheckData;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.DebugLog;

import java.util.List;

public class WanLianRiskCheckActivity extends BaseActivity {
	/**
	 * The log tag is taken from RiskCheckActivity rather than this class, so debug lines appear
	 * under that class's name.
	 */
	private static final String TAG = RiskCheckActivity.class.getSimpleName();

	RecyclerView recyclerView;

	/**
	 * In submitRiskLevel, 1 selects the qq account and connection; any other value, including the
	 * default 0, selects the gp ones.
	 */
	private int fromWhere = 0;

	private String protocolIndex;

	/**
	 * findViewById needs the layout set in initData. A failing read or cast of the extras is
	 * printed and leaves the list without an adapter.
	 */
	@Override
	protected void initParams() {
		findViewById(R.id.tv_back).setVisibility(View.GONE);
		((TextView)findViewById(R.id.tv_back)).setText("");
		recyclerView = findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// Question rows (type 0) are never pooled, so a reused row cannot bring another question's
		// radio buttons; bindQuestion adds buttons only to an empty group.
		recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);

		TextView tvTitle = findViewById(R.id.tv_title);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			try {
				protocolIndex = extras.getString("protical_index");
				fromWhere = extras.getInt("from_where");
				tvTitle.setText(extras.getString("paper_title"));
				List<RiskCheckData> items = (List<RiskCheckData>) extras.getSerializable("paper_item");
				if (items == null || items.size() <= 0)
					return;
				WanLianQuestionAdapter mAdapter = new WanLianQuestionAdapter(this, items);
				recyclerView.setAdapter(mAdapter);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setContentView(R.layout.activity_rise_check);
	}

	@Override
	protected void initView() {
	}

	@Override
	protected void initOther() {
	}

	@Override
	protected void initListener() {
	}

	/**
	 * For message 100, only arg1 34 counts, and it shows text field 559 of the RecordSet; for 102,
	 * a String payload is shown. Either one then closes the screen, and other messages are
	 * ignored.
	 */
	@Override
	public void onMessage(Message message) {
		switch (message.what) {
			case 100:
				int requestId = message.arg1;
				if (requestId == 34) {
					RecordSet mRecordSet = (RecordSet) message.obj;
					String errMsg = mRecordSet.getText(559);
					Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			case 102:
				if (message.obj instanceof String) {
					Toast.makeText(this, message.obj.toString(), Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
		}
	}

	/**
	 * Holds the caller's list itself, so the answers stored in its items are read back by the
	 * submit row.
	 */
	private class WanLianQuestionAdapter extends RecyclerView.Adapter<WanLianQuestionAdapter.WanLianQuestionViewHolder> {
		private List<RiskCheckData> items;

		public WanLianQuestionAdapter(Context mContext, List<RiskCheckData> items) {
			this.items = items;

			// Sentinel entry shown as the submit button row
			RiskCheckData data = new RiskCheckData();
			data.title = "last_item";
			// The sentinel becomes the last item, which getItemViewType maps to the submit layout
			// (type 1); for example, 4 questions give 5 rows.
			this.items.add(data);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public WanLianQuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView;
			if (viewType == 0) {
				itemView = getLayoutInflater().inflate(R.layout.activity_rise_check_item, parent, false);
				return new WanLianQuestionViewHolder(itemView, viewType);
			} else {
				itemView = getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, parent, false);
				return new WanLianQuestionViewHolder(itemView, viewType);
			}
		}

		@Override
		public int getItemViewType(int position) {
			if (position == items.size() - 1) {
				return 1;
			}
			return 0;
		}

		@Override
		public void onBindViewHolder(WanLianQuestionViewHolder holder, int position) {
			RiskCheckData data = items.get(position);
			holder.bindQuestion(data);
		}

		class WanLianQuestionViewHolder extends RecyclerView.ViewHolder {

			private TextView titleText;
			private RadioGroup radioGroup;
			private LayoutInflater inflater = getLayoutInflater();

			private RiskCheckData currentQuestion;

			WanLianQuestionViewHolder(View itemView, int viewType) {
				super(itemView);

				if (viewType == 0) {
					titleText = itemView.findViewById(R.id.txt_risk_check_item_title);
					radioGroup = itemView.findViewById(R.id.rg_check_datas);
					radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							if (currentQuestion != null) {
								RadioButton checkButton = group.findViewById(checkedId);
								// Saves the 1-based option number from the button's tag, e.g. "1"
								// for the first option.
								currentQuestion.answer = String.valueOf(checkButton.getTag());
								DebugLog.logDebug(TAG, "onCheckedChanged: answer = " + currentQuestion.answer);
							}
						}
					});
				} else {
					itemView.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Every item except the sentinel needs a non-empty answer, and missing
							// ones are listed by orderNum. For example, with questions 2 and 4
							// unanswered, the toast reads 您还有第2,4题没有做完. once the trailing comma is
							// removed.
							StringBuilder builder = new StringBuilder();
							builder.append("您还有第");
							boolean fillComplete = true;
							for (RiskCheckData data : items) {
								if (TextUtils.isEmpty(data.answer) && !"last_item".equals(data.title)) {
									builder.append(data.orderNum).append(",");
									fillComplete = false;
								}
							}


							if (!fillComplete) {
								builder.deleteCharAt(builder.length() - 1);
								builder.append("题没有做完.");
								Toast.makeText(WanLianRiskCheckActivity.this, builder.toString(), Toast.LENGTH_SHORT).show();
								return;
							}

							// Clears the builder and encodes each question as orderNum:answer;,
							// e.g. 1:3;2:1; for two questions answered 3 and 1.
							builder.replace(0, builder.length(), "");
							for (RiskCheckData data : items) {
								if ("last_item".equals(data.title)) {
									continue;
								}

								builder.append(data.orderNum).append(":")
										.append(data.answer).append(";");
							}


							DebugLog.logDebug(TAG, "onClick: " + builder.toString());


							submitRiskLevel(builder.toString());
						}
					});
				}

			}

			public void bindQuestion(RiskCheckData data) {
				// Set before the check is restored, so the listener fired by setChecked writes to
				// this question.
				currentQuestion = data;

				if ("last_item".equals(currentQuestion.title)) {
					return;
				}

				List<String> chooseItem = data.chooseItem;
				titleText.setText(data.title);
				int childCount = radioGroup.getChildCount();
				if (childCount <= 0) {
					for (int i = 0; i < chooseItem.size(); i++) {
						RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, radioGroup, false);
						radioButton.setTag(i + 1);
						radioGroup.addView(radioButton);
						radioButton.setText(chooseItem.get(i));
					}
				}

				// Checks the button whose number equals the saved answer; an empty answer leaves
				// every button unchecked.
				for (int i = 0; i < chooseItem.size(); i++) {
					RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
					if (!TextUtils.isEmpty(data.answer)&& Integer.valueOf(data.answer) == i + 1) {
						radioButton.setChecked(true);
						break;
					}
				}
			}
		}

	}

	/**
	 * Builds SdxInfo from the protocol index, the encoded answers, and the chosen account's number
	 * and trade password. It then sets the inherited handler on that connection and sends the
	 * update through RequestBuilder.
	 */
	private void submitRiskLevel(String testQuestionResult) {
		QlMobileApp myApp = QlMobileApp.getInstance();
		SdxInfo info = new SdxInfo();
		info.ProtocalIndex = protocolIndex;
		info.accRiskLevel = testQuestionResult;
		if (fromWhere == 1) {
			myApp.mTradeqqNet.setHandler(handler);
			info.zjzh = myApp.qqAccountInfo.mBasicInfo.ZJZH;
			info.tradePwd = myApp.qqAccountInfo.mBasicInfo.PassWord;
			RequestBuilder.sendSdxUpdate(myApp.mTradeqqNet, info);
		} else {
			myApp.mTradegpNet.setHandler(handler);
			info.zjzh = myApp.gpAccountInfo.mBasicInfo.ZJZH;
			info.tradePwd = myApp.gpAccountInfo.mBasicInfo.PassWord;
			RequestBuilder.sendSdxUpdate(myApp.mTradegpNet, info);
		}
	}
}
