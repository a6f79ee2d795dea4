/*
 * Holds the custom push-message permission name as a string constant.
 */
package com.ixmevan.zhaizhaiuser;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String JPUSH_MESSAGE="com.ixmevan.zhaizhaiuser.permission.JPUSH_MESSAGE";
  }
}
