package com.qualelio.wechatsdk;

/**
 * Wrapper class for generated R.
 */
public final class R {
	private R() {
	}
}
