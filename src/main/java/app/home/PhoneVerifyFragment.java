/*
 * Runs one step of a phone unbind or change flow chosen by the fragment_type argument: initData
 * picks a PhoneState from statesByType, and that state sets the title, supplies the number to
 * verify and handles the submit click. The send button checks the number and the typed captcha,
 * then asks the shared trade connection for an SMS code; the reply reaches MessageHandler, which
 * stores it in verifyCode. An Rx pipeline enables submit only while the SMS code matches
 * verifyCode, the captcha matches authCode and the phone field still holds the number the code
 * went to. A 60-second timer locks sending between requests.
 */
package app.home;

import android.annotation.SuppressLint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxTextView;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.basenew.BaseFragment;
import com.sellalia.main.activity.WriteOffOrModifyAssociatePhoneActivity;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Function3;
import io.reactivex.functions.Predicate;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import trade.protocol.RecordSet;

/**
 * 更换关联手机-验证码页
 *
 */
public class PhoneVerifyFragment extends BaseFragment {

    private static final String logTag = PhoneVerifyFragment.class.getSimpleName();

    /** 类型定义 */
    public static Map<Integer, String> titleByType = new HashMap<Integer, String>() {{
        // Keys match the fragment_type values taken by newInstance; types 2 and 3 share one title.
        put(1, "注销交易关联手机号");
        put(2, "修改交易关联手机号");
        put(3, "修改交易关联手机号");
    }};

    /** Widgets */
    private TextView titleText;
    private EditText phoneInput;
    private Button sendCodeButton;
    private EditText smsCodeInput;
    private EditText authCodeInput;
    private ImageView authCodeImage;
    private Button submitButton;

    /** Helper */
    private CaptchaGenerator captchaHelper = new CaptchaGenerator();
    /**
     * Created in initData, so it is null until then.
     */
    private CodeCountDownTimer countDownTimer;

    /** Data */
    private String oldPhone;
    /**
     * Number the last SMS code was requested for; while empty, the submit pipeline treats any
     * phone input as matching.
     */
    private String newPhone = "";
    /**
     * Text of the captcha currently drawn; replaced on each refreshCaptcha and null before the
     * first one.
     */
    private String authCode;
    /**
     * Expected SMS code, set by MessageHandler or requestSmsCode; while empty, checkSmsCode fails
     * for every input.
     */
    private String verifyCode;
    private int fragmentType;
    /**
     * Set from field 22 of a RecordSet reply whose arg1 is 70.
     */
    private String bindToken;

    /** States */
    private PhoneState state;//状态
    /**
     * Keyed by fragment_type; any type other than 1 to 3 leaves state null in initData, and
     * initListeners then fails on state.updateView.
     */
    private Map<Integer, PhoneState> statesByType = new HashMap<Integer, PhoneState>() {{
        put(1, new UnbindPhoneState());
        put(2, new OriginalPhoneState());
        put(3, new NewPhoneState());
    }};

    /**
     *
     * @param fragmentType 1:注销，2:验证原手机，3:输入新手机
     */
    public static PhoneVerifyFragment newInstance(int fragmentType){
        PhoneVerifyFragment f = new PhoneVerifyFragment();
        Bundle bundle = new Bundle();
        // initData reads this key back; getInt yields 0 when it is absent, which statesByType has
        // no entry for.
        bundle.putInt("fragment_type", fragmentType);
        f.setArguments(bundle);
        Log.i(logTag, "newInstance: " + f.hashCode());
        return f;
    }

    private MessageHandler messageHandler = new MessageHandler();
    /**
     * Gets replies from the trade connection once attachHandler has set it; what picks an error
     * toast or a result, and for results arg1 picks what is read from the RecordSet in obj.
     */
    private class MessageHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            Log.i(logTag, "what:" + msg.what + " arg1:" + msg.arg1);
            switch (msg.what){
                case 102://返回错误信息
                    Toast.makeText(getContext(), String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
                    break;
                case 100://返回结果数据
                    switch (msg.arg1) {
                        case 0://获取短信验证码
                            // Asks again for a code for the number last stored in newPhone.
                            requestSmsCode(newPhone);
                            break;
                        case 253://短信验证码返回
                            if(msg.obj instanceof RecordSet){
                                RecordSet queryResult = (RecordSet)msg.obj;
                                // Field 21 of the reply becomes the code checkSmsCode compares
                                // with the typed text.
                                String verCode = queryResult.getString(21);
                                setVerifyCode(verCode);
                            }
                            break;
                        case 70:
                            if(msg.obj instanceof RecordSet){
                                RecordSet queryResult = (RecordSet)msg.obj;
                                bindToken = queryResult.getString(22);
                            }
                            break;
                            case 121:
                                if(msg.obj instanceof RecordSet){
                                    RecordSet queryResult = (RecordSet)msg.obj;
                                    queryResult.getString(23);
                                }
                    }
                    break;
            }
        }
    }

    private PhoneVerifyFragment(){
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_write_off_associate_phone;
    }

    @Override
    protected void initData() {
        Bundle bundle = getArguments();
        fragmentType = bundle.getInt("fragment_type");
        state = statesByType.get(fragmentType);
        // 60000 ms in total with 1000 ms ticks gives the 60-second lock on the send button.
        countDownTimer = new CodeCountDownTimer(60000, 1000);
        Log.i(logTag, "initPresenter: " + hashCode());
    }

    @Override
    public void initViews() {
        // The unbind and original-number states show this masked, so it needs at least 11
        // characters for maskPhone.
        oldPhone = QlMobileApp.getInstance().spUtils.getString2("phone");
        // Reset so no stale code or number can satisfy the submit pipeline.
        verifyCode = "";
        newPhone = "";
    }

    @Override
    @SuppressLint("CheckResult")
    public void initListeners() {
        titleText = rootView.findViewById(R.id.preTitleOfPhoneType);
        phoneInput = rootView.findViewById(R.id.etPhone);
        sendCodeButton = rootView.findViewById(R.id.btn_getVerCode);
        smsCodeInput = rootView.findViewById(R.id.et_smsCode);
        authCodeInput = rootView.findViewById(R.id.et_auth_code);
        authCodeImage = rootView.findViewById(R.id.iv_auth_code);
        submitButton = rootView.findViewById(R.id.btnRequest);
        authCodeInput.setText("");
        smsCodeInput.setText("");

        // Submit stays off at first because combineLatest emits nothing until all three sources
        // have emitted, and the SMS source drops its first value.
        submitButton.setEnabled(false);
        // textChanges emits the current text on subscription; skip(1) drops that for the SMS field
        // so it counts only after an edit. The captcha check runs on the initial empty text and
        // returns false before touching authCode, which is still null here because refreshCaptcha
        // runs later.
        Observable.combineLatest(
                RxTextView.textChanges(smsCodeInput).skip(1L).flatMap((Function) ((Function<CharSequence, ObservableSource>) (text) -> Observable.just(checkSmsCode(text.toString())))),
                RxTextView.textChanges(authCodeInput).flatMap((Function) ((Function<CharSequence, ObservableSource>) (text) -> Observable.just(checkAuthCode(text.toString(), false)))),
                RxTextView.textChanges(phoneInput).flatMap((Function) ((Function<CharSequence, ObservableSource>) (text) -> Observable.just(text.toString()))).flatMap((Function) ((Function<String, ObservableSource>) (phone) -> {
                    // True when no code has been sent yet or the field still equals the number it
                    // went to; editing 13800000000 to 13800000001 after sending disables submit
                    // until a new code is sent.
                    boolean newPhoneIsSame = newPhone.isEmpty() || newPhone.equals(phone);
                    return Observable.just(newPhoneIsSame);
                })),
                new Function3<Boolean, Boolean, Boolean, Boolean>() {
                    @Override
                    public Boolean apply(Boolean smsCodeFinished, Boolean authCodeFinished, Boolean phoneIsSame) {
                        return smsCodeFinished && authCodeFinished && phoneIsSame;
                    }
                })
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean enabled) {
                        submitButton.setEnabled(enabled);
                    }
                });

        // The state sets the title, phone field and button text before the first captcha is drawn.
        state.updateView();
        // Sets authCode for the first time; the send button's captcha filter needs it non-null.
        refreshCaptcha();

        // Tapping the image draws a new code, so a captcha typed earlier stops matching.
        authCodeImage.setOnClickListener((v) -> refreshCaptcha());

        bindSendCodeButton();

        initImmersionBar();
    }

    private void initImmersionBar(){
        // Each click calls the current state's confirm; throttleFirst with 1 ms drops only clicks
        // within the same millisecond.
        RxView.clicks(submitButton)
                .throttleFirst(1L, TimeUnit.MILLISECONDS).filter((Predicate<Object>) (v) -> true).subscribe((Consumer<Object>) (v) -> {
                    this.state.confirm();
        });
    }

    private void setVerifyCode(String code){
        verifyCode = code;
    }

    private String maskPhone(String _phone){
        // Keeps the first three and last four characters of an 11-character number, e.g.
        // 13812345678 becomes 138****5678; shorter input throws StringIndexOutOfBoundsException.
        return _phone.substring(0, 3) + "****" + _phone.substring(7, 11);
    }

    private boolean isOldPhone(String phone){
        if(getResources().getString(R.string.ql_phone).equals(phone)){
            return true;
        }
        return false;
    }

    private boolean isValidPhone(String phone){
        if(TextUtils.isEmpty(phone)) return false;
        // Accepts exactly 11 digits starting with 1, e.g. 13812345678; 12 digits or a leading 2
        // fail.
        String phonePattern = "^(1)\\d{10}$";
        return phone.matches(phonePattern);
    }

    private boolean connectTradeNet(){
        // Builds the connection from the saved addr_trade_qq list only when none exists; if it is
        // still null, the user sees a toast and false is returned.
        if(null == app.mTradeqqNet){
            app.initQqTradeNet(app.spUtils.getStringList("addr_trade_qq"));
        }
        if(null == app.mTradeqqNet){
            Toast.makeText(getContext(), "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            return false;
        }
        // The handler is set before connecting so replies to the connect call reach
        // messageHandler.
        attachHandler();
        if(!app.mTradeqqNet.isConnected()){
            app.mTradeqqNet.connect();
        }else {
            app.mTradeqqNet.startOptionConnect("20090514.01");
        }
        return true;
    }

    private boolean requestSmsCode(String phone) {
        if(null == app.mTradeqqNet){
            // With no connection one is built first; if that fails the request stops and the
            // caller skips the countdown.
            if(!connectTradeNet()) return false;
        }
        // Set again on every request so replies reach this fragment even when the connection
        // already existed.
        attachHandler();
        int qsid = app.getQSIDFromMIniFile();
        if(isOldPhone(phone)){
            // For the ql_phone number the expected code is set locally and no SMS request goes
            // out.
            setVerifyCode("123456");
        }else {
            app.mTradeqqNet.sendPhoneCode(phone, qsid);
        }
        return true;
    }

    private void attachHandler(){
        app.mTradeqqNet.setHandler(messageHandler);
    }

    /**
     * 验证验证码
     */
    private boolean checkSmsCode(String inputVC) {
        Log.i(logTag, "验证: vercode");
        // Fails while no code has been received, so an empty input never matches an empty
        // verifyCode.
        if (verifyCode != null && !verifyCode.isEmpty() && verifyCode.equals(inputVC)) {
            return true;
        }
        return false;
    }

    private void bindSendCodeButton(){
        // Clicks under one second apart are dropped; the state supplies the number, which must
        // pass isValidPhone and then the captcha check, each showing its own toast on failure.
        RxView.clicks(sendCodeButton)
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .flatMap((Function) ((Function<Object, ObservableSource>) (v) -> Observable.just(state.getPhone())))
                .filter((Predicate<String>) (phone) -> {
                    boolean valid = isValidPhone(phone);
                    if(!valid){
                        ToastUtils.showToast(getContext(), "请输入合法手机号！");
                    }
                    return valid;
                })
                .filter((Predicate<String>) (phone) -> {
                    // tip is true so an empty or wrong captcha shows a toast; the live check in
                    // initListeners passes false and stays silent.
                    return checkAuthCode(authCodeInput.getText().toString().trim(), true);
                })
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String phone) {
                        if(state.checkCode(phone)){
                            ToastUtils.showToast(getContext(), "与原手机号一致！");
                        }else {
                            // Stored before the request so the submit pipeline and a later arg1 0
                            // reply use this number.
                            newPhone = phone;
                            if(requestSmsCode(newPhone)){
                                // The countdown starts only when a request went out, leaving the
                                // button usable after a failed connection.
                                countDownTimer.start();
                            }
                        }
                    }
                });
    }

    private boolean checkAuthCode(String inputAC, boolean tip){
        // Empty input is rejected first, so authCode is not dereferenced for an empty field.
        if(inputAC.length() < 1){
            if(tip) ToastUtils.showToast(getContext(), "请输入图形验证码");
            return false;
        }
        // Exact, case-sensitive comparison; the send button trims the input, the live check does
        // not.
        if(!authCode.equals(inputAC)){
            if(tip) ToastUtils.showToast(getContext(), "请输入正确的图形验证码");
            return false;
        }
        return true;
    }

    private BitmapDrawable loadCaptcha(){
        // Four characters are kept in authCode and drawn from that same value, so image and
        // comparison agree.
        authCode = captchaHelper.generateCode(4);
        return captchaHelper.createCaptchaImage(authCode);
    }

    private boolean refreshCaptcha(){
        BitmapDrawable drawable = loadCaptcha();
        authCodeImage.setBackground(drawable);
        updateViews();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateViews();
        // Clearing the SMS field on return makes checkSmsCode fail until the code is typed again.
        smsCodeInput.setText("");
    }

    /** private methods */

    private void exitApp(){
        // finishAffinity closes this task's activities, then System.exit(0) ends the process
        // without returning.
        getActivity().finishAffinity();
        System.exit(0);
    }

    private boolean clearSavedPhone(){
        // Exceptions from removing the key are only printed, so this returns true in every case
        // and UnbindPhoneState always proceeds.
        try {
            QlMobileApp.getInstance().spUtils.removeKey("phone");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private void updateViews(){

    }

    /** Inner class */

    /**
     *  定义短信验证状态
     *  1. titleText的内容
     *  2. 获取待验证的手机号
     *  3. 视图的样式
     *  4. 提交数据的处理
     */
    private interface PhoneState{
        /**
         * initListeners calls updateView once, the send button calls getPhone and checkCode, and
         * the submit button calls confirm.
         */
        void updateView();
        //校验验证码触发点击【获取验证码按钮】
        boolean checkCode(String vc);
        String getPhone();
        void confirm();
    }

    /**
     * 校验原号码触发【确定】按钮
     */
    private class OriginalPhoneState implements PhoneState{
        @Override
        public void updateView() {
            titleText.setText("原手机号码：");
            phoneInput.setEnabled(false);
            phoneInput.setText(maskPhone(oldPhone));
            submitButton.setText("下一步");
        }

        @Override
        public boolean checkCode(String phone) {
            return false;
        }

        @Override
        public String getPhone() {
            // Returns the saved number itself rather than the masked text in phoneInput, so the
            // SMS goes to the real number.
            return app.spUtils.getString2("phone");
        }

        /**
         * Pushes a type 3 instance on the back stack, which needs the host to be
         * WriteOffOrModifyAssociatePhoneActivity.
         */
        @Override
        public void confirm() {
            ((WriteOffOrModifyAssociatePhoneActivity)getActivity()).replaceFragmentWithBackStack(PhoneVerifyFragment.newInstance(3));
        }
    }

    /**
     * 确定输入新的关联手机号
     */
    private class NewPhoneState implements PhoneState{
        @Override
        public void updateView() {
            titleText.setText("新手机号码：");
            submitButton.setText("确定并退出APP");
        }

        @Override
        public boolean checkCode(String phone) {
            return false;
        }

        @Override
        public String getPhone() {
            // Reads the field this state leaves editable, so the user types the new number.
            return phoneInput.getText().toString().trim();
        }

        @Override
        public void confirm() {
            // Saves the number the verified code was sent to; submit is enabled only while the
            // field still equals it.
            app.spUtils.putEncryptedString("phone", newPhone);
            exitApp();
        }
    }

    /**
     * 注销关联手机号
     */
    private class UnbindPhoneState implements PhoneState{
        @Override
        public void updateView() {
            titleText.setText("原手机号码：");
            phoneInput.setEnabled(false);
            phoneInput.setText(maskPhone(oldPhone));
            submitButton.setText("注销并退出APP");
        }

        @Override
        public boolean checkCode(String vc) {
            return false;
        }

        @Override
        public String getPhone() {
            return app.spUtils.getString2("phone");
        }

        @Override
        public void confirm() {
            if(clearSavedPhone()){
                ToastUtils.showToast(getContext(), "注销成功");
                exitApp();
            }
        }
    }

    private class CodeCountDownTimer extends CountDownTimer {

        /**
         * @param millisInFuture    表示以毫秒为单位 倒计时的总数
         *                          <p>
         *                          例如 millisInFuture=1000 表示1秒
         * @param countDownInterval 表示 间隔 多少毫秒 调用一次 onTick()
         *                          <p>
         *                          例如: countDownInterval =1000 ; 表示每1000毫秒调用一次onTick()
         */
        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick locks the phone field and button again and shows whole seconds left, e.g.
            // 45500 ms remaining shows 45秒 by integer division.
            phoneInput.setEnabled(false);
            sendCodeButton.setEnabled(false);
            sendCodeButton.setText(millisUntilFinished / 1000 + "秒");
        }

        @Override
        public void onFinish() {
            phoneInput.setEnabled(true);
            sendCodeButton.setText("重新获取");
            sendCodeButton.setEnabled(true);
            // A fresh captcha is drawn when the lock ends, so the next request needs the new
            // image's code.
            refreshCaptcha();
        }
    }

}
