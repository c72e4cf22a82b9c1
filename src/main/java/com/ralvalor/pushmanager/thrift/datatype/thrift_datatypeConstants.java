/*
 * Holds the version string for the Thrift datatype definitions.
 */
package com.ralvalor.pushmanager.thrift.datatype;

public class thrift_datatypeConstants {

  public static final String VERSION = "1.2.1";

}
