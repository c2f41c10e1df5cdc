package com.adventnet.sym.adsm.common.server.delayedtask;

/** A change deferred to the background queue (BGTaskUtil); run() makes it and records its outcome. */
public interface DelayedTask extends Runnable {
}
