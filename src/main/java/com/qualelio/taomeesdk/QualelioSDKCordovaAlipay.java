/*
 * Empty Cordova plugin subclass that adds nothing to CordovaPlugin.
 */
package com.qualelio.taomeesdk;

import org.apache.cordova.CordovaPlugin;

public class QualelioSDKCordovaAlipay extends CordovaPlugin {
}
