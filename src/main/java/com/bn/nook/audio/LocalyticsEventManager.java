/*
 * Keeps login, forgot-password, create-account and search counters for analytics events. Callers
 * change the public fields directly and clear each group with its reset method, usually through
 * the one lazily created instance that getShared returns.
 */
package com.bn.nook.audio;

public class LocalyticsEventManager {

  private final static String TAG = "NookPromoManager";
  private static LocalyticsEventManager instance;

  public int logInAttempts;
  public Boolean forgotPasswordSuccess;
  public int createAccountAttempts;
  public int forgotPasswordAttempts;
  public String searchTerm;
  
  public LocalyticsEventManager () {
    logInAttempts = 0;
    forgotPasswordSuccess = false;
    createAccountAttempts = 0;
    forgotPasswordAttempts = 0;
    searchTerm = "" ;
  }

  public void resetCreateAccount() {
    createAccountAttempts = 0;
  }
  
  public void resetForgotPassword() {
    forgotPasswordAttempts = 0;
  }
  
  /**
   * Resetting login also clears the forgot-password success flag.
   */
  public void resetLogin() {
    logInAttempts = 0;
    forgotPasswordSuccess = false;
  }
  
  public void resetSearch() {
    searchTerm = "" ;
  }
  
  /**
   * The first call creates the instance, and later calls return that same object.
   */
  public static LocalyticsEventManager getShared() {
    if (instance == null) {
      instance = new LocalyticsEventManager();
    }
    return instance;
  }

}
