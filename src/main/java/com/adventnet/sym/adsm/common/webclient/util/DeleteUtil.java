package com.adventnet.sym.adsm.common.webclient.util;

/** The directory and mailbox changes that the blocks make. */
public class DeleteUtil {
}
