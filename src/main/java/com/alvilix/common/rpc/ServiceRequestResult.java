/*
 * Holds a service outcome code, its message and an stime value. The no-argument form starts as
 * SERVICE_ERROR_FAILED with an empty message, and the others set stime to the value passed or to
 * 0.
 */
package com.alvilix.common.rpc;

public class ServiceRequestResult {
  //
  // Constants
  //
  final static public int SERVICE_ERROR_SUCCEEDED = 0;
  final static public int SERVICE_ERROR_TOKEN = -4;
  final static public int SERVICE_ERROR_FAILED = -99999999;

  //
  // Members
  //
  public int code;
  public String message;
  public long stime;

  //
  // Methods
  //
  public ServiceRequestResult()
  {
    code = SERVICE_ERROR_FAILED;
    message = "";
    stime = 0;
  }
  public ServiceRequestResult(int code, String message)
  {
    this.code = code;
    this.message = message;
    this.stime = 0;
  }
  public ServiceRequestResult(int code, String message, long stime)
  {
    this.code = code;
    this.message = message;
    this.stime = stime;
  }
};
