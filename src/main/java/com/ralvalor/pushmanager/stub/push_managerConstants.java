/*
 * Holds the version string for the push manager stub package.
 */
package com.ralvalor.pushmanager.stub;

public class push_managerConstants {

  public static final String VERSION = "2.6.1";

}
