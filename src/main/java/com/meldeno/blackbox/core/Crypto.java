/*
 * Binds to the "crypto-jni" native library for string encryption and decryption and for several
 * stored values. test runs a round trip and logs whether decrypting the encrypted sample gives
 * back the same text.
 */
package com.meldeno.blackbox.core;

import com.meldeno.blackbox.common.Common;

public class Crypto {
	public native String encrypt(String s);
	public native String decrypt(String s);
	public native String IPADDRESS();
	public native String SSIDPWD();
	public native String LOGINUID();
	public native String LOGINPWD();
	public native boolean RELEASE();
	static {
		// Runs once, when the class is first initialised, so the library is loaded before any
		// native method can be called; a missing library throws at that point.
		System.loadLibrary("crypto-jni");
	}
	public void test() {
		String plain = "id|pwd|192.168.2.155";
		String enc = encrypt(plain);
		Common.log("encrypt "+plain+" -> "+enc);
		String dec = decrypt(enc);
		Common.log("decrypt "+enc+" -> "+dec);
		// compareTo returns 0 only for identical strings, so "OK" means the round trip lost
		// nothing.
		boolean res = (plain.compareTo(dec) == 0 ? true : false);
		Common.log("res="+(res ? "OK" : "NOT OK"));
	}
}
