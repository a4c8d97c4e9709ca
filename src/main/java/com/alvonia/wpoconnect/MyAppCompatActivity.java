/*
 * Empty AppCompatActivity subclass that adds no behavior of its own.
 */
package com.alvonia.wpoconnect;

import android.support.v7.app.AppCompatActivity;

public class MyAppCompatActivity extends AppCompatActivity {
}
