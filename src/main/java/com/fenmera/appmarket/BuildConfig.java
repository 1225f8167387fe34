package com.fenmera.appmarket;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
