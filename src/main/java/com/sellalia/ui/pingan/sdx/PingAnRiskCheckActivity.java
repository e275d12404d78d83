/*
 * Shows a risk questionnaire from the intent extras as a scrolling list of single-choice (radio)
 * and multiple-choice (checkbox) questions, ending in a submit row. The adapter writes each pick
 * straight into the shared RiskCheckData objects, so the list itself holds every answer. The
 * submit row checks that each question is answered, encodes the answers into one string and passes
 * it to submitRiskLevel. submitRiskLevel picks one of two trade connections by the from_where
 * extra and sends the result. onMessage then shows the reply text and closes the screen.
 */
package com.sellalia.ui.pingan.sdx;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import trade.protocol.RecordSet;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.login.RiskCheckData;

import java.util.Iterator;
import java.util.List;

public class PingAnRiskCheckActivity extends BaseActivity {
	private static final String TAG = PingAnRiskCheckActivity.class.getSimpleName();

	RecyclerView recyclerView;

	/**
	 * Selects the connection in submitRiskLevel: 1 uses the qq account and connection, and any
	 * other value, including the default 0 when the extra is absent, uses the gp ones.
	 */
	private int fromWhere = 0;

	/**
	 * Copied into SdxInfo.ProtocalIndex on submit; it stays null if the extra is missing.
	 */
	private String protocolIndex;

	/**
	 * Uses findViewById, so the layout set in initData must already be in place. Any exception
	 * while reading the extras, such as a paper_item of another type, is printed and leaves the
	 * list without an adapter.
	 */
	@Override
	protected void initParams() {
		findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PingAnRiskCheckActivity.this.finish();
			}
		});
		recyclerView = findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// Keeps no pooled holders for question rows (view type 0), so a question row is never
		// taken from the pool with an earlier question's option buttons still inside it. This
		// matters because bindQuestion adds radio buttons only to an empty group and appends
		// checkboxes on every call.
		recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);

		TextView tvTitle = findViewById(R.id.tv_title);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			try {
				protocolIndex = extras.getString("protical_index");
				fromWhere = extras.getInt("from_where");
				tvTitle.setText(extras.getString("paper_title"));
				List<RiskCheckData> items = (List<RiskCheckData>) extras.getSerializable("paper_item");
				// With no questions the adapter is never set, so even the submit row does not
				// appear.
				if (items == null || items.size() <= 0)
					return;
				PingAnQuestionAdapter mAdapter = new PingAnQuestionAdapter(this, items);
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
	 * Replies are matched on message.what. For 100, only arg1 34 counts, and it shows text field
	 * 559 of the returned RecordSet; for 102, a String payload is shown. Both close the screen
	 * after the toast, and other messages are ignored.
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
	 * Keeps the caller's list rather than a copy, so the answers written into its items are what
	 * the submit row reads.
	 */
	private class PingAnQuestionAdapter extends RecyclerView.Adapter<PingAnQuestionAdapter.PingAnQuestionViewHolder> {
		private List<RiskCheckData> items;

		public PingAnQuestionAdapter(PingAnRiskCheckActivity mContext, List<RiskCheckData> items) {
			this.items = items;

			// Sentinel entry shown as the submit button row
			RiskCheckData data = new RiskCheckData();
			data.title = "last_item";
			// Appends to the list received from the extras, so the sentinel is always the last
			// item and getItemViewType's last-position rule finds it.
			this.items.add(data);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public PingAnQuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView;
			if (viewType == 0) {
				itemView = getLayoutInflater().inflate(R.layout.activity_rise_check_item, parent, false);
				return new PingAnQuestionViewHolder(itemView, viewType);
			} else {
				itemView = getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, parent, false);
				return new PingAnQuestionViewHolder(itemView, viewType);
			}
		}

		@Override
		public int getItemViewType(int position) {
			// Only the final position, the sentinel, gets the submit-button layout (type 1). For
			// example, with 5 questions the list has 6 items and position 5 is the button.
			if (position == items.size() - 1) {
				return 1;
			}
			return 0;
		}

		@Override
		public void onBindViewHolder(PingAnQuestionViewHolder holder, int position) {
			RiskCheckData data = items.get(position);
			holder.bindQuestion(data);
		}

		/**
		 * Type 0 holders find the title, radio group and checkbox container; type 1 holders set
		 * none of these and only wire the submit button, which is why bindQuestion returns early
		 * for the sentinel.
		 */
		class PingAnQuestionViewHolder extends RecyclerView.ViewHolder {

			private TextView titleText;
			private RadioGroup radioGroup;
			private LayoutInflater inflater = getLayoutInflater();
			private LinearLayout multiChooseLayout;

			/**
			 * The question currently shown in this row; the radio listener writes into it, so it
			 * must be set before any option is checked.
			 */
			private RiskCheckData currentQuestion;

			PingAnQuestionViewHolder(View itemView, int viewType) {
				super(itemView);

				if (viewType == 0) {
					titleText = itemView.findViewById(R.id.txt_risk_check_item_title);
					radioGroup = itemView.findViewById(R.id.rg_check_datas);
					multiChooseLayout = itemView.findViewById(R.id.line_multiple_choose);
					radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							if (currentQuestion != null) {
								RadioButton checkButton = group.findViewById(checkedId);
								// Stores the button's tag, which is its 1-based option number as a
								// string, e.g. "2" for the second option.
								currentQuestion.answer = String.valueOf(checkButton.getTag());
								Log.d(TAG, "onCheckedChanged: answer = " + currentQuestion.answer);
							}
						}
					});
				} else {
					itemView.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The first pass lists unanswered question numbers: single-choice
							// items with an empty answer and multi-choice items with no chooses.
							// The sentinel is skipped by its title, and items of any other
							// questType are not checked.
							StringBuilder builder = new StringBuilder();
							builder.append("您还有第");
							boolean fillComplete = true;
							for (RiskCheckData data : items) {
								if (data.questType == 0) {
									if (TextUtils.isEmpty(data.answer) && !"last_item".equals(data.title)) {
										builder.append(data.orderNum).append(",");
										fillComplete = false;
									}

								} else if (data.questType == 1) {
									if ("last_item".equals(data.title)) {
										continue;
									}

									if (data.chooses.size() > 0) {
										continue;
									}
									fillComplete = false;
									builder.append(data.orderNum).append(",");

								}

							}


							if (!fillComplete) {
								// Drops the trailing comma. With questions 3 and 5 unanswered, the
								// toast reads 您还有第3,5题没有做完. (questions 3,5 are not finished).
								builder.deleteCharAt(builder.length() - 1);
								builder.append("题没有做完.");
								Toast.makeText(PingAnRiskCheckActivity.this, builder.toString(), Toast.LENGTH_SHORT).show();
								return;
							}

							// Reuses the builder for the answer string. Each question becomes
							// orderNum:answer; and multi-choice picks are joined by colons in
							// click order, e.g. 1:2;2:1:3; for answer 2 on question 1, then picks
							// 1 and 3 on question 2.
							builder.replace(0, builder.length(), "");
							for (RiskCheckData data : items) {
								if ("last_item".equals(data.title)) {
									continue;
								}

								builder.append(data.orderNum).append(":");
								if (data.questType == 0) {
									builder.append(data.answer);
								} else if (data.questType == 1) {
									for (int j = 0; j < data.chooses.size(); j++) {
										int choose = data.chooses.get(j);
										int itemIndex = data.chooses.size() - 1;
										if (j == itemIndex) {
											builder.append(choose);
										} else {
											builder.append(choose).append(":");
										}
									}
								}

								builder.append(";");
							}


							Log.d(TAG, "onClick: " + builder.toString());


							submitRiskLevel(builder.toString());
						}
					});
				}

			}

			/**
			 * Sets currentQuestion first, so the radio listener fired by setChecked below saves
			 * into this question and not the previous one.
			 */
			public void bindQuestion(RiskCheckData data) {
				currentQuestion = data;

				if ("last_item".equals(currentQuestion.title)) {
					return;
				}

				List<String> chooseItem = data.chooseItem;
				titleText.setText(data.title);
				if (data.questType == 0) {
					int childCount = radioGroup.getChildCount();
					// Radio buttons are created only while the group is empty, each tagged with
					// its 1-based option number so it matches the stored answer.
					if (childCount <= 0) {
						for (int i = 0; i < chooseItem.size(); i++) {
							RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, radioGroup, false);
							radioButton.setTag(i + 1);
							radioGroup.addView(radioButton);
							radioButton.setText(chooseItem.get(i));
						}
					}
				} else if (data.questType == 1){
					// Checkboxes are added on every bind and tagged 1-based like the radios.
					for (int i = 0; i < chooseItem.size(); i++) {
						CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.activity_risk_check_checkbox, radioGroup, false);
						checkBox.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Parses the tag back to an int. A check adds it to chooses, and
								// an uncheck removes every entry equal to it.
								int cho = Integer.valueOf(checkBox.getTag().toString());
								if (checkBox.isChecked()) {
									data.chooses.add(cho);
								} else {
									checkBox.setChecked(false);
									Iterator<Integer> iterator = data.chooses.iterator();
									while (iterator.hasNext()) {
										Integer item = iterator.next();
										if (item == cho) {
											iterator.remove();
										}
									}
								}
							}
						});
						checkBox.setTag(i + 1);
						multiChooseLayout.addView(checkBox);
						checkBox.setText(chooseItem.get(i));
					}
				}

				if (data.questType == 0) {
					for (int i = 0; i < chooseItem.size(); i++) {
						RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
						// Restores the saved single answer by parsing it back to its option
						// number; for example, answer "3" checks the third button.
						if (!TextUtils.isEmpty(data.answer) && Integer.valueOf(data.answer) == i + 1) {
							radioButton.setChecked(true);
							break;
						}
					}
				} else if (data.questType == 1){
					List<Integer> chooses = data.chooses;
					for (Integer i : chooses) {
						// Option numbers are 1-based, so pick 3 is child index 2.
						CheckBox childAt = (CheckBox) multiChooseLayout.getChildAt(i - 1);
						childAt.setChecked(true);
					}
				}


			}
		}
	}

	/**
	 * Fills SdxInfo with the protocol index, the encoded answers, and the account number and trade
	 * password of the account chosen by fromWhere. It then sets the inherited handler on that
	 * connection and sends: requestSdx34 for 1, querySdxA otherwise.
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
			myApp.mTradeqqNet.requestSdx34(info);
		} else {
			myApp.mTradegpNet.setHandler(handler);
			info.zjzh = myApp.gpAccountInfo.mBasicInfo.ZJZH;
			info.tradePwd = myApp.gpAccountInfo.mBasicInfo.PassWord;
			myApp.mTradegpNet.querySdxA(info);
		}
	}
}
