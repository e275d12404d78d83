/*
 * Runs a risk-assessment questionnaire: it fetches the questions, then their options, then the
 * paper title over a trade connection, shows them in a RecyclerView, and submits the chosen
 * answers. Each request sets this activity's handler on the connection, and onMessage starts the
 * next request when a reply arrives, so the three loads always run in the same order. The adapter
 * appends a trailing submit row to the shared questions list. Submitting sends the answer string,
 * and the reply opens a result dialog that either finishes with RESULT_OK or clears the answers
 * for a retest.
 */
package com.sellalia.ui.zhongshan.sdx;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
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
import trade.protocol.RequestBuilder;

import com.datong.fz.R;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.view.RiskTestDialog;
import com.sellalia.login.RiskCheckData;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout is set in initData, and initParams looks up views in it, so initData must run first.
 * The back button and the system back key both return result 101.
 */
public class ZhongShanRiskCheckActivity extends BaseActivity {

	private static final String TAG = RiskCheckActivity.class.getSimpleName();
	private TextView titleView;
	RecyclerView recyclerView;
	private QuestionAdapter adapter;

	/**
	 * Sent unchanged as ProtocalIndex with every request this screen makes.
	 */
	private String protocolIndex = "1";
	/**
	 * Read from the "from_where" extra. The value 1 routes every request through the qq connection
	 * and account; any other value, including the 0 that getInt returns when the extra is absent,
	 * uses the gp ones.
	 */
	private int fromWhere;
	/**
	 * Filled from the type-36 reply, completed by the type-37 reply, and then handed to the
	 * adapter, which appends the submit-row sentinel to this same list.
	 */
	private List<RiskCheckData> questions = new ArrayList<>();

	@Override
	protected void initParams() {
		findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeWithCancel();
			}
		});
		recyclerView = findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// Question rows (view type 0) keep no spare views. bindData only fills a radio group while
		// it is empty, so a pooled row reused for another question could show the earlier
		// question's options.
		recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
		titleView = findViewById(R.id.tv_title);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			try {
				fromWhere = bundle.getInt("from_where");
				// Starts the exam → options → paper chain. Without extras nothing is requested and
				// the list stays empty.
				sendExamRequest(protocolIndex);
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
	protected void initListener() {

	}

	@Override
	protected void initOther() {

	}

	/**
	 * Clears single-choice answers and multi-choice selections in place, then rebinds every row so
	 * the buttons show the cleared state.
	 */
	private void resetAnswers() {
		try {
			for (RiskCheckData data : adapter.items) {
				data.answer = "";
				if (data.questType == 1) {
					data.chooses.clear();
				}
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			// This also catches the case where adapter is still null because no paper was loaded;
			// the screen then closes.
			finish();
		}
	}

	private void closeWithCancel() {
		setResult(101);
		finish();
	}

	@Override
	public void onBackPressed() {
		closeWithCancel();
	}

	@Override
	public void onMessage(Message msg) {
		// A what of 100 carries a reply whose kind is in arg1 and whose RecordSet is in obj. A
		// what of 102 carries an error text.
		switch (msg.what) {
			case 100:
				int msgType = msg.arg1;
				if (msgType == 34) {
					RecordSet recordSet = (RecordSet) msg.obj;
					// Type 34 answers the submission; field 559 of the reply is shown as the
					// assessment text.
					showRiskTestDialog(recordSet.getText(559));
				} else if (msgType == 36) {
					DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
					RecordSet recordSet = (RecordSet) msg.obj;
					questions.clear();
					int count = recordSet.getCount();
					for (int i = 0; i < count; i++) {
						// Called with the row index before each row's field reads; its return
						// value is not used.
						recordSet.getNumber(i);
						int questNo = recordSet.getLength(682);
						String title = recordSet.getText(685);
						int type = recordSet.getLength(683);
						RiskCheckData data = new RiskCheckData();
						data.questNo = questNo;
						data.orderNum = i + 1;
						data.questType = type;
						// The display title gets a 1-based position prefix, so the third row with
						// text "X" becomes "3、X".
						data.title = data.orderNum + "、" + title;
						questions.add(data);
					}
					sendOptionRequest(protocolIndex);
				} else if (msgType == 37) {
					DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
					RecordSet recordSet = (RecordSet) msg.obj;
					int count = recordSet.getCount();
					for (int i = 0; i < count; i++) {
						recordSet.getNumber(i);
						String choxt = recordSet.getText(687);
						int questNo = recordSet.getLength(682);
						// Options are attached to questions by questNo. Rows with no matching
						// question are dropped, and options keep the order in which they arrive,
						// so the i-th option later carries value i+1.
						RiskCheckData data = RiskCheckData.getDataFromQuestNo(questNo, questions);
						if (data != null) {
							data.chooseItem.add(choxt);
						}
					}
					sendAnswerRequest(protocolIndex);
				} else if (msgType == 39) {
					DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
					RecordSet recordSet = (RecordSet) msg.obj;
					String paperName = recordSet.getText(693);
					titleView.setText(paperName);
					// With no questions the title is still set, but no adapter is attached and the
					// list stays empty.
					if (questions != null && questions.size() > 0) {
						adapter = new QuestionAdapter(this, questions);
						recyclerView.setAdapter(adapter);
					}
				}
				break;
			case 102:
				if(msg.obj instanceof String){
					// The error text is shown and the screen closes as cancelled.
					Toast.makeText(this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					closeWithCancel();
				}
				break;
		}
	}

	private void showRiskTestDialog(String assessment) {
		final RiskTestDialog dialog = RiskTestDialog.newInstance(assessment);
		dialog.setDialogActionListener(new RiskTestDialog.DialogActionListener() {
			@Override
			public void onConfirm() {
				dialog.dismiss();
				// Confirming reports success to the caller. Retesting keeps the screen open with
				// every answer cleared.
				setResult(Activity.RESULT_OK);
				finish();
			}

			@Override
			public void onRetest() {
				resetAnswers();
				dialog.dismiss();
			}
		});
		dialog.show(getSupportFragmentManager(), "");
	}

	/**
	 * The answer string is built in the submit row's confirm handler. The reply comes back to
	 * onMessage as type 34.
	 */
	private void submitRiskLevel(String riskAnswers) {
		QlMobileApp mApp = QlMobileApp.getInstance();
		SdxInfo sdxInfo = new SdxInfo();
		sdxInfo.ProtocalIndex = protocolIndex;
		sdxInfo.accRiskLevel = riskAnswers;
		if (fromWhere == 1) {
			mApp.mTradeqqNet.setHandler(handler);
			AccountInfo.BasicInfo basicInfo = mApp.qqAccountInfo.mBasicInfo;
			sdxInfo.zjzh = basicInfo.ZJZH;
			sdxInfo.tradePwd = basicInfo.PassWord;
			RequestBuilder.sendSdxUpdate(mApp.mTradeqqNet, sdxInfo);
		} else {
			mApp.mTradegpNet.setHandler(handler);
			AccountInfo.BasicInfo basicInfo = mApp.gpAccountInfo.mBasicInfo;
			sdxInfo.zjzh = basicInfo.ZJZH;
			sdxInfo.tradePwd = basicInfo.PassWord;
			RequestBuilder.sendSdxUpdate(mApp.mTradegpNet, sdxInfo);
		}
	}

	/**
	 * The qq path calls requestSdx36 and the gp path calls querySdxE; the reply handled is type
	 * 36. The account number and password come from the chosen account's basic info.
	 */
	private void sendExamRequest(String start) {
		QlMobileApp mApp = QlMobileApp.getInstance();
		SdxInfo sdxInfo = new SdxInfo();
		sdxInfo.ProtocalIndex = start;
		if (fromWhere == 1) {
			mApp.mTradeqqNet.setHandler(handler);
			AccountInfo.BasicInfo basicInfo = mApp.qqAccountInfo.mBasicInfo;
			sdxInfo.zjzh = basicInfo.ZJZH;
			sdxInfo.tradePwd = basicInfo.PassWord;
			mApp.mTradeqqNet.requestSdx36(sdxInfo);
		} else {
			mApp.mTradegpNet.setHandler(handler);
			AccountInfo.BasicInfo basicInfo = mApp.gpAccountInfo.mBasicInfo;
			sdxInfo.zjzh = basicInfo.ZJZH;
			sdxInfo.tradePwd = basicInfo.PassWord;
			mApp.mTradegpNet.querySdxE(sdxInfo);
		}
	}

	/**
	 * Must run after the questions are parsed, because the type-37 reply is matched against the
	 * questions list.
	 */
	private void sendOptionRequest(String start) {
		QlMobileApp mApp = QlMobileApp.getInstance();
		SdxInfo sdxInfo = new SdxInfo();
		sdxInfo.ProtocalIndex = start;
		if (fromWhere == 1) {
			mApp.mTradeqqNet.setHandler(handler);
			AccountInfo.BasicInfo basicInfo = mApp.qqAccountInfo.mBasicInfo;
			sdxInfo.zjzh = basicInfo.ZJZH;
			sdxInfo.tradePwd = basicInfo.PassWord;
			mApp.mTradeqqNet.requestSdx37(sdxInfo);
		} else {
			mApp.mTradegpNet.setHandler(handler);
			AccountInfo.BasicInfo basicInfo = mApp.gpAccountInfo.mBasicInfo;
			sdxInfo.zjzh = basicInfo.ZJZH;
			sdxInfo.tradePwd = basicInfo.PassWord;
			mApp.mTradegpNet.querySdxD(sdxInfo);
		}
	}

	/**
	 * The type-39 reply ends the load chain and creates the adapter.
	 */
	private void sendAnswerRequest(String start) {
		QlMobileApp mApp = QlMobileApp.getInstance();
		SdxInfo sdxInfo = new SdxInfo();
		sdxInfo.ProtocalIndex = start;
		if (fromWhere == 1) {
			mApp.mTradeqqNet.setHandler(handler);
			AccountInfo.BasicInfo basicInfo = mApp.qqAccountInfo.mBasicInfo;
			sdxInfo.zjzh = basicInfo.ZJZH;
			sdxInfo.tradePwd = basicInfo.PassWord;
			mApp.mTradeqqNet.requestSdx39(sdxInfo);
		} else {
			mApp.mTradegpNet.setHandler(handler);
			AccountInfo.BasicInfo basicInfo = mApp.gpAccountInfo.mBasicInfo;
			sdxInfo.zjzh = basicInfo.ZJZH;
			sdxInfo.tradePwd = basicInfo.PassWord;
			mApp.mTradegpNet.querySdxB(sdxInfo);
		}
	}

	private class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.QuestionViewHolder> {
		private List<RiskCheckData> items;

		/**
		 * The sentinel is added to the list that was passed in, so the activity's questions list
		 * also holds it, and the loops in this file skip it by its "last_item" title.
		 */
		public QuestionAdapter(Context context, List<RiskCheckData> _items) {
			this.items = _items;
			// trailing placeholder item that holds the submit button
			RiskCheckData data = new RiskCheckData();
			data.title = "last_item";
			items.add(data);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public void onBindViewHolder(QuestionViewHolder holder, int position) {
			holder.bindData(items.get(position));
		}

		@Override
		public int getItemViewType(int position) {
			// Only the last position, which is the sentinel, gets view type 1, the submit button
			// row.
			return position == items.size() - 1 ? 1 : 0;
		}

		@Override
		public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == 0)
				return new QuestionViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_item, parent, false), viewType);
			else
				return new QuestionViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, parent, false), viewType);
		}

		class QuestionViewHolder extends RecyclerView.ViewHolder {
			private TextView titleText;
			private TextView dividerText;
			private RadioGroup radioGroup;
			private RiskCheckData currentItem;
			private LinearLayout checkBoxLayout;
			private LayoutInflater inflater = getLayoutInflater();

			QuestionViewHolder(View itemView, int viewType) {
				super(itemView);
				dividerText = itemView.findViewById(R.id.tv_last_divide);
				if (viewType == 0) {
					titleText = itemView.findViewById(R.id.txt_risk_check_item_title);
					radioGroup = itemView.findViewById(R.id.rg_check_datas);
					checkBoxLayout = itemView.findViewById(R.id.line_multiple_choose);
					radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							if (currentItem != null) {
								RadioButton radioButton = group.findViewById(checkedId);
								// The tag is the 1-based option number set in bindData, so the
								// answer is stored as text such as "2".
								currentItem.answer = String.valueOf(radioButton.getTag());
								DebugLog.logDebug(TAG, "onCheckedChanged: answer = " + currentItem.answer);
							}
						}
					});
				} else {
					itemView.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							final StringBuilder errorTip = new StringBuilder();
							boolean isCompleteDone = true;
							errorTip.append("您还有第");
							// Each unanswered question adds "n,". The questions 1 and 3 give
							// "您还有第1,3,", and the trailing comma is removed below before the
							// message is shown.
							for (RiskCheckData item : items) {
								if (item.questType == 0) {
									if (TextUtils.isEmpty(item.answer) && !"last_item".equals(item.title)) {
										errorTip.append(item.orderNum).append(",");
										isCompleteDone = false;
									}
								} else if (item.questType == 1) {
									if (!"last_item".equals(item.title) && item.chooses.size() <= 0) {
										errorTip.append(item.orderNum).append(",");
										isCompleteDone = false;
									}
								}
							}
							if (isCompleteDone) {
								try {
									DialogUtils dialog = new DialogUtils(ZhongShanRiskCheckActivity.this, "提示", "您确认提交委托？", null, false);
									dialog.setonClick(new IClickCallBack() {
										@Override
										public void onClickOk() {
											// errorTip is reused as the output buffer and emptied
											// first.
											StringBuilder answers = errorTip;
											answers.replace(0, answers.length(), "");
											// Each question adds "order:answer;". Multi-choice
											// options are comma-joined, so a single answer of 2
											// followed by choices 1 and 3 gives "1:2;2:1,3;".
											for (RiskCheckData data : items) {
												if (!"last_item".equals(data.title)) {
													answers.append(data.orderNum).append(":");
													if (data.questType == 0) {
														answers.append(data.answer);
													} else if (data.questType == 1) {
														for (int i = 0; i < data.chooses.size(); ++i) {
															int chooseIndex = data.chooses.get(i);
															if (i == data.chooses.size() - 1) {
																answers.append(chooseIndex);
															} else {
																answers.append(chooseIndex).append(",");
															}
														}
													}
													answers.append(";");
												}
											}
											DebugLog.logDebug(TAG, "onClick: " + answers.toString());
											submitRiskLevel(answers.toString());
										}

										@Override
										public void onClickCancel() {

										}
									});
									dialog.show();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								// Only reached when at least one number was appended, so there is
								// always a trailing comma to delete.
								errorTip.deleteCharAt(errorTip.length() - 1).append("题没有做完.");
								Toast.makeText(ZhongShanRiskCheckActivity.this, errorTip.toString(), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}

			public void bindData(final RiskCheckData data) {
				currentItem = data;
				if (!"last_item".equals(currentItem.title)) {
					dividerText.setVisibility(View.VISIBLE);
					List<String> options = data.chooseItem;
					titleText.setText(data.title);
					if (data.questType == 0) {
						// Radio buttons are created only the first time a holder binds a question,
						// each tagged with its 1-based option number.
						if (radioGroup.getChildCount() <= 0) {
							for (int i = 0; i < options.size(); ++i) {
								RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, radioGroup, false);
								radioButton.setTag(i + 1);
								radioGroup.addView(radioButton);
								radioButton.setText(options.get(i));
							}
						}
					} else if (data.questType == 1) {
						// Each checkbox is tagged with its 1-based option number, and the click
						// handler adds that number to chooses or removes it.
						for (int i = 0; i < options.size(); i++) {
							final CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.activity_risk_check_checkbox, radioGroup, false);
							checkBox.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									if (checkBox.getTag() == null)
										return;
									int got = Integer.valueOf(checkBox.getTag().toString());
									if (checkBox.isChecked()) {
										data.chooses.add(got);
									} else {
										try {
											// Passing an Integer removes by value, not by index;
											// an unboxed int would remove the element at that
											// position instead.
											data.chooses.remove(Integer.valueOf(got));
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							});
							checkBox.setTag(i + 1);
							checkBoxLayout.addView(checkBox);
							checkBox.setText(options.get(i));
						}
					}
					// Restores the saved selection: the radio button whose 1-based position equals
					// the stored answer is checked, and an empty answer unchecks them all.
					if (data.questType == 0) {
						for (int i = 0; i < options.size(); ++i) {
							RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
							if (!TextUtils.isEmpty(data.answer)) {
								if (Integer.valueOf(data.answer) == i + 1) {
									radioButton.setChecked(true);
								}
							} else {
								radioButton.setChecked(false);
							}
						}
					} else if (data.questType == 1) {
						// Selections are 1-based, so choice n maps to child n-1 of the checkbox
						// layout.
						for (Integer chooIndex : data.chooses) {
							((CheckBox) checkBoxLayout.getChildAt(chooIndex - 1)).setChecked(true);
						}
						if (data.chooses.size() == 0) {
							int count = checkBoxLayout.getChildCount() - 1;
							for (int i = 0; i < count; ++i) {
								((CheckBox) checkBoxLayout.getChildAt(i)).setChecked(false);
							}
						}
					}
				}
			}
		}
	}

}
