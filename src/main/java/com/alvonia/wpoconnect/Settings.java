package com.alvonia.wpoconnect;

import android.support.v7.app.AppCompatActivity;

public class Settings extends AppCompatActivity {
}
