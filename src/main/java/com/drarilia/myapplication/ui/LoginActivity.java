/*
 * Collects an account and password on one screen that toggles between login and registration, and
 * posts them as a map through HttpUtil to a login or a register endpoint. The skip text flips
 * isRegister and relabels the screen, showing the code field only while registering, and the main
 * button checks both fields before dispatching on that flag. A channel read from the installed
 * package, when present, prefills and locks the code field and is the code register sends. On a
 * successful login the returned user id is stored in three places, this screen closes and
 * MainActivity2 starts.
 */
package com.drarilia.myapplication.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.drarilia.myapplication.R;
import com.drarilia.myapplication.request.HttpUtil;
import com.drarilia.myapplication.request.TAPPCont;
import com.meituan.android.walle.WalleChannelReader;

import java.util.HashMap;

/**
 * One screen for both login and registration; isRegister true means registration mode, and false
 * means login mode.
 */
public class LoginActivity extends BaseActivity {

    private TextView skipText;
    /**
     * Starts false, so the screen opens in login mode and the first tap on skipText switches to
     * registration.
     */
    boolean isRegister = false;
    private EditText pwdEdit, phoneEdit, codeEdit;
    private int type = 0;
    private String channel ;

    @Override
    public void initViews() {
        setContentView(R.layout.activity_login);
        // Read from the top activity's application context; a blank result leaves the code field
        // editable for manual entry.
        channel= WalleChannelReader.getChannel(ActivityUtils.getTopActivity().getApplicationContext());
        final TextView loginText = findViewById(R.id.login_text);
        skipText = findViewById(R.id.skip_text);
        pwdEdit = findViewById(R.id.pwd_edit);
        phoneEdit = findViewById(R.id.phone_edit);
        codeEdit = findViewById(R.id.code_edit);

        // A non-blank channel becomes the code and the field is disabled so the user cannot
        // replace it.
        if(StrUtil.isNotBlank(channel)){
            codeEdit.setEnabled(false);
            codeEdit.setText(channel);

        }
        skipText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The flag is flipped before relabelling, so each branch describes the new mode:
                // false restores the login labels and hides the code field, true shows it.
                isRegister = !isRegister;
                if (!isRegister) {
                    skipText.setText("注册");
                    loginText.setText("登录");
                    codeEdit.setVisibility(View.GONE);
                } else {
                    skipText.setText("已有账号，点击登录");
                    loginText.setText("注册");
                    codeEdit.setVisibility(View.VISIBLE);

                }
            }
        });


        loginText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Only emptiness is checked, so a value of spaces passes and is sent as typed; the
                // account is checked first, so with both fields empty only the account toast
                // appears.
                if(TextUtils.isEmpty(phoneEdit.getText().toString())){

                    Toast.makeText(getApplicationContext(),"账号不能为空",Toast.LENGTH_SHORT).show();
                    return;


                }
                if(TextUtils.isEmpty(pwdEdit.getText().toString())){

                    Toast.makeText(getApplicationContext(),"密码不能为空",Toast.LENGTH_SHORT).show();
                    return;


                }
                // Neither branch checks the code field, so registration can proceed with it empty.
                if(!isRegister){
                    login();




                }else{
                    register();
                }
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void register(){

        // The channel is read again, so a non-blank channel always wins over the code field's
        // text, and otherwise the field's text is sent even if empty.
        String channel= WalleChannelReader.getChannel(ActivityUtils.getTopActivity().getApplicationContext());
        HashMap<String, Object> map = new HashMap<>();
        map.put("username",phoneEdit.getText().toString());
        map.put("password",pwdEdit.getText().toString());
        map.put("code",StrUtil.isNotBlank(channel)?channel:codeEdit.getText().toString());
        map.put("appid","YOUR_APP_ID");

        new HttpUtil().req("api/newUser/register").res(map, new HttpUtil.CallBackImpl() {
            @Override
            public void onSuccess(String result) {

                // Only a code of 1 counts as success; any other code shows the server's info
                // string. A successful registration only shows a toast and leaves the screen in
                // register mode.
                if(JSONUtil.parseObj(result).getInt("code")==1){


                    Toast.makeText(getApplicationContext(),"注册成功",Toast.LENGTH_SHORT).show();
                }else{

                    Toast.makeText(getApplicationContext(),JSONUtil.parseObj(result).getStr("info"),Toast.LENGTH_SHORT).show();

                }
            }

            @Override
            public void onError(String msg) {
                // Error handling is left to the CallBackImpl default.
                super.onError(msg);
            }
        });
    }

    public void login(){

        HashMap<String, Object> map = new HashMap<>();
        map.put("username",phoneEdit.getText().toString());
        map.put("password",pwdEdit.getText().toString());
        map.put("appid","YOUR_APP_ID");

        new HttpUtil().req("api/newUser/login").res(map, new HttpUtil.CallBackImpl() {
            @Override
            public void onSuccess(String result) {

                if(JSONUtil.parseObj(result).getInt("code")==1){



                    JSONObject jsonObject=JSONUtil.parseObj(result).getJSONObject("data");

                    System.out.println(jsonObject);
                    Integer id= jsonObject.getInt("id");


                    // The id is turned into a string and saved in SPUtils, in sharedPreferencesDB
                    // and in TAPPCont.unionId, so later code can read it from any of them.
                    SPUtils.getInstance().put("unionId",""+id);

                    sharedPreferencesDB.setUserId(""+id);

                    TAPPCont.unionId=""+id;
                    ToastUtils.showShort("登录成功");

                    // finish only marks this activity to close, so the next line still runs and
                    // the user lands on MainActivity2 with the login screen gone from the back
                    // stack.
                    finish();
                    startActivity(new Intent(getApplicationContext(),MainActivity2.class));





                }else{

                    Toast.makeText(getApplicationContext(),JSONUtil.parseObj(result).getStr("info"),Toast.LENGTH_SHORT).show();

                }
            }

            @Override
            public void onError(String msg) {
                super.onError(msg);
            }
        });
    }



    /**
     * Closes this screen without starting another activity.
     */
    private void startManActivity(){


        finish();
    }




}
