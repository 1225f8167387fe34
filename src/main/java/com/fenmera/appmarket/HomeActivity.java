package com.fenmera.appmarket;

/**
 * 首页: the tab host is MainActivity; this is the name the splash screens start, and its
 * screenWidth/screenHeight are MainActivity's own static fields.
 */
public class HomeActivity extends MainActivity {
}
