package com.talredor.compensa;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talredor.pascual";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pascualcon";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.4.1";
  public static final String BASE_URL = "payportal.example";
  public static final String CERTIFICATE_AUTH_HOST = "payportal.example";
  public static final String SAML_PATH = "saml.payportal.example";
  public static final int LOGO_HOME = 74214291;
  public static final String RAW_URL_PATH = "https://www.payportal.example/login.aspx";
  public static final boolean CERTIFICATE_AUTH = false;
  public static final boolean IS_SAML = false;
  public static final boolean NOTIFICATION_ENABLED = true;
  public static final boolean ENABLE_ROOT = false;
  public static final boolean RAW_URL = false;
  public static final boolean LOGIN_ENABLED = true;
}
