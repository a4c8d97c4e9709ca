package com.alvonia.wpoconnect;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

public class LoginService {

    public LoginService(Context context, Activity activity) {
    }

    public void getVerificationCode(String phone, ProgressDialog dialog) {
    }

    public void RegistrationPhone(String phone, String factoryCode, String oldNumber, ProgressDialog dialog) {
    }
}
